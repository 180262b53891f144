/*
 * Builds the expected reminder text from today's computed day after Tabs.userWithDays has stored
 * days and run the engine. It then starts PopUpActivity and checks its text, that the vibrator is
 * running, and that OK finishes the activity.
 */
package org.syvanor.android.symptofree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import com.ixdalio.syengine.SyvanorDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

@RunWith(RobolectricTestRunner.class)
public class PopUpActivityTest {

	@Before
	@After
	public void reset() throws Exception {
		Tabs.reset();
	}

	/** The reminder pop-up shows today's text as the notification would, and OK closes it. */
	@Test
	public void todaysReminder() throws Exception {
		// Stores the eleven days from 10 days ago to today and runs the engine, so today has
		// motive ids.
		Tabs.userWithDays();
		Context context = RuntimeEnvironment.getApplication();
		SyvanorDay today = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getDayAt(SyvanorDay.getTodayNumber());
		String expected = HelperUtil.getStringResource(today.getMotivID(), today, context.getResources());
		// The second text is appended only when its id differs, so an equal pair shows its text
		// once.
		if (today.getMotivBID() != today.getMotivID()) {
			expected += HelperUtil.getStringResource(today.getMotivBID(), today, context.getResources());
		}

		PopUpActivity popUp = Robolectric.buildActivity(PopUpActivity.class).setup().get();
		// Keeps the test from passing when both the expected and the shown text are empty.
		assertFalse(expected.isEmpty());
		assertEquals(expected, ((TextView) popUp.findViewById(R.id.popup_text)).getText().toString());
		// The shadow vibrator reports whether vibrate was called and is still running.
		assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		popUp.findViewById(R.id.popup_ok).performClick();
		assertTrue(popUp.isFinishing());
	}
}
