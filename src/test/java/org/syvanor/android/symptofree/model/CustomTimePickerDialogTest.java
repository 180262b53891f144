/*
 * Checks the minute wheel of CustomTimePickerDialog in its two modes: a day-entry dialog whose
 * wheel offers only half-hour slots, and a reminder dialog that keeps every minute. Each test
 * opens the dialog at 07:mm, moves the wheel one step, presses OK and reads what the listener
 * stored in set.
 */
package org.syvanor.android.symptofree.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTimePickerDialogTest {

	/**
	 * Written by the listener on OK: index 0 the hour, index 1 the minute; it stays 0, 0 if OK
	 * never reaches the listener.
	 */
	private final int[] set = new int[2];

	/** Shows the dialog, turns the minute wheel one step down and presses OK. */
	private NumberPicker pickNextMinute(int minute, boolean reminder) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomTimePickerDialog dialog = new CustomTimePickerDialog(activity,
				new CustomTimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						set[0] = hourOfDay;
						set[1] = minute;
					}
				}, 7, minute, true, reminder);
		dialog.show();
		// The dialog lays out the platform TimePicker, so the wheel is found by the system's own
		// "minute" id.
		NumberPicker wheel = (NumberPicker) dialog.findViewById(
				Resources.getSystem().getIdentifier("minute", "id", "android"));
		// One step moves one entry. In half-hour mode that goes from index 0 ("00") to index 1
		// ("30"), so the listener gets 30. In reminder mode it goes from 16 to 17.
		wheel.setValue(wheel.getValue() + 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, so set is filled before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return wheel;
	}

	/** A day's time is kept in half-hour slots: the wheel offers :00 and :30 only. */
	@Test
	public void dayEntryHalfHours() {
		NumberPicker wheel = pickNextMinute(0, false);
		assertArrayEquals(new String[] { "00", "30" }, wheel.getDisplayedValues());
		assertEquals(7, set[0]);
		assertEquals(30, set[1]);
	}

	@Test
	public void reminderAnyMinute() {
		pickNextMinute(16, true);
		assertEquals(7, set[0]);
		assertEquals(17, set[1]);
	}
}
