/*
 * Drives the calendar tab through Tabs. cell finds a day's view in the month the flipper shows,
 * and tapToday clicks today's cell after checking its column. The tests check the moon icons, what
 * a tap on today opens for a new user and for one with days, and that the next month is shown but
 * refuses entries. Tabs.reset runs before and after each test, so stored users and days never
 * carry over.
 */
package org.syvanor.android.symptofree.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.activities.CalendarActivity;
import org.syvanor.android.symptofree.fragments.CalendarFragment;
import org.syvanor.android.symptofree.fragments.CycleEntryFragment;
import org.syvanor.android.symptofree.fragments.CycleSettingsFragment;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewFlipperTest {

	@Before
	@After
	public void reset() throws Exception {
		Tabs.reset();
	}

	/** The shown month's cell of that day of the month. */
	private static View cell(CalendarActivity calendar, int dayOfMonth) {
		// The flipper's shown child is one month, and its children are the week rows.
		ViewGroup month = (ViewGroup) ((CalendarViewFlipper) calendar.findViewById(R.id.viewFlipper1)).getCurrentView();
		for (int r = 0; r < month.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) month.getChildAt(r);
			// Only the first seven children of a row are looked at. A cell matches when it is a
			// ViewGroup whose first TextView reads the day number. The first match in row order is
			// returned, and null when there is none, so callers then fail on the cast or the
			// click.
			for (int c = 0; c < 7; c++) {
				View cell = row.getChildAt(c);
				if (cell instanceof ViewGroup
						&& ((TextView) ((ViewGroup) cell).getChildAt(0)).getText().equals("" + dayOfMonth)) {
					return cell;
				}
			}
		}
		return null;
	}

	private static void tapToday(CalendarActivity calendar) {
		// Uses the device's current date. The column check relies on Calendar numbering Sunday 1
		// to Saturday 7, so (d + 5) % 7 maps Monday (2) to 0 and Sunday (1) to 6.
		View today = cell(calendar, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		// Monday-first: today's column follows from its weekday.
		assertEquals((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7,
				((ViewGroup) today.getParent()).indexOfChild(today));
		today.performClick();
	}

	/** Each moon event of the month shows its icon: 1 new, 2 first quarter, 3 full, 4 last quarter. */
	@Test
	public void moonPhases() throws Exception {
		// Tab index 1 is the calendar, matching the CalendarActivity cast.
		CalendarActivity calendar = Tabs.open(Tabs.host(), 1);
		int[] icons = { R.drawable.moon_new, R.drawable.moon_first_quarter, R.drawable.moon_full, R.drawable.moon_last_quarter };
		Calendar month = Calendar.getInstance();
		int shown = 0;
		// The month key is year * 100 + zero-based month, so March 2024 gives 202402. Events
		// outside the shown month are skipped by the month check below.
		for (CalendarMoon moon : SyvanorDataProviderDB.getSimpleUniqueInstance(calendar)
				.getMonthMoons(month.get(Calendar.YEAR) * 100 + month.get(Calendar.MONTH))) {
			Calendar day = Calendar.getInstance();
			// moon.date is read as seconds, and Calendar takes milliseconds.
			day.setTimeInMillis(moon.date * 1000);
			if (day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
				ImageView icon = (ImageView) ((ViewGroup) cell(calendar, day.get(Calendar.DAY_OF_MONTH))).getChildAt(1);
				// Codes 1 to 4 index the icon array through moon - 1.
				assertEquals(icons[moon.moon - 1], shadowOf(icon.getDrawable()).getCreatedFromResId());
				shown++;
			}
		}
		// Requiring at least three icons shows the moons were drawn, without depending on which
		// phases fall in the current month.
		assertTrue(shown >= 3);
	}

	@Test
	public void newUserStartsFirstCycleOnTappedDay() throws Exception {
		CalendarActivity calendar = Tabs.open(Tabs.host(), 1);
		// With no stored days, a tap on today opens the first cycle's settings instead of a day
		// entry.
		tapToday(calendar);

		CycleSettingsFragment settings = (CycleSettingsFragment) calendar.getSupportFragmentManager()
				.findFragmentById(R.id.calendar_frame);
		Bundle args = settings.getArguments();
		assertEquals(1, args.getShort("cyclenr"));
		assertEquals(SyvanorDay.getTodayNumber(), args.getShort("dayPos"));
		assertTrue(args.getBoolean("firstEntry"));
		assertTrue(settings.firstStartNewUser);
	}

	/** As on the home screen: a cycle without temperature method opens its settings first. */
	@Test
	public void userWithDaysEntersTappedDay() throws Exception {
		// Tabs.userWithDays stores cycle 1 without a temperature method, which is why the first
		// tap opens CycleSettingsFragment with firstEntry false.
		Tabs.userWithDays();
		CalendarActivity calendar = Tabs.open(Tabs.host(), 1);
		tapToday(calendar);
		Fragment settings = calendar.getSupportFragmentManager().findFragmentById(R.id.calendar_frame);
		assertTrue(settings instanceof CycleSettingsFragment);
		assertEquals(1, settings.getArguments().getShort("cyclenr"));
		assertFalse(settings.getArguments().getBoolean("firstEntry"));

		// Back returns to the calendar. Setting tempMethod to 1 and saving the cycle makes the
		// next tap on today open CycleEntryFragment.
		calendar.onBackPressed();
		SyvanorDataProviderDB db = SyvanorDataProviderDB.getSimpleUniqueInstance(calendar);
		SyvanorCycle cycle = db.getCycle(1, false);
		cycle.tempMethod = 1;
		db.updateCycle(cycle);
		tapToday(calendar);
		CycleEntryFragment entry = (CycleEntryFragment) calendar.getSupportFragmentManager()
				.findFragmentById(R.id.calendar_frame);
		assertEquals(SyvanorDay.getTodayNumber(), entry.getArguments().getShort("dayPos"));
	}

	@Test
	public void nextMonthIsShownAndItsDaysRefused() throws Exception {
		CalendarActivity calendar = Tabs.open(Tabs.host(), 1);
		calendar.findViewById(R.id.but_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Calendar next = Calendar.getInstance();
		// Setting the day to 1 before adding a month keeps the result on the start of the next
		// month.
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		assertEquals(next.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + next.get(Calendar.YEAR),
				((TextView) calendar.findViewById(R.id.monats_tv)).getText().toString());

		// Day 1 of next month lies after today. It is refused with the s2222 notice, and the frame
		// keeps CalendarFragment instead of opening an entry.
		cell(calendar, 1).performClick();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals(calendar.getString(R.string.s2222),
				((TextView) notice.findViewById(R.id.tv_daymessage)).getText().toString());
		assertTrue(calendar.getSupportFragmentManager().findFragmentById(R.id.calendar_frame) instanceof CalendarFragment);

		// Back to this month (today marked): only the month shown before is kept besides it.
		notice.dismiss();
		calendar.findViewById(R.id.but_prev).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After going back, the flipper keeps two month views: the current month and the next
		// month shown before it.
		assertEquals(2, ((CalendarViewFlipper) calendar.findViewById(R.id.viewFlipper1)).getChildCount());
		TextView today = (TextView) ((ViewGroup) cell(calendar, Calendar.getInstance().get(Calendar.DAY_OF_MONTH))).getChildAt(0);
		// Today's day number is marked by the underline paint flag.
		assertTrue((today.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
	}
}
