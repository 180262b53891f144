/*
 * Checks LoginActivity's first start under Robolectric: what it writes into the default shared
 * preferences, the notice dialog it shows before the login form appears, and how many starts show
 * that notice. Tabs.reset runs around every test, clearing the database and the AppInfo singleton,
 * so starts made in one test do not count toward another.
 */
package org.syvanor.android.symptofree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Runs both before and after each test, so no test begins with the database or the AppInfo
	 * instance left by an earlier one.
	 */
	@Before
	@After
	public void reset() throws Exception {
		Tabs.reset();
	}

	/** The first start: locale stored, trial stamped 15 days ahead, the notice, then the form. */
	@Test
	public void firstStart() {
		// The expected expiry is taken before the activity starts, so it is earlier than the
		// stored stamp by the test's run time; the 60000 ms delta below covers that gap.
		Calendar in15Days = Calendar.getInstance();
		in15Days.add(Calendar.DAY_OF_MONTH, 15);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(login);
		// Robolectric's default locale is en_US, so these are the values the activity reads from
		// the locale and stores.
		assertEquals("en", sp.getString("sys_lang", null));
		assertEquals("US", sp.getString("sys_country", null));
		assertFalse(sp.getBoolean("firstStart", true));
		assertEquals(in15Days.getTimeInMillis(), sp.getLong("expireDate", 0), 60000);

		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals(login.getString(R.string.syvanorPlusWarning),
				((TextView) notice.findViewById(android.R.id.message)).getText().toString());
		// The login field is absent while the notice is up; the form only exists once the notice
		// is dismissed.
		assertEquals(null, login.findViewById(R.id.login_user));

		notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper runs the work the click queued before the form's views are looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(login.findViewById(R.id.login_user));
		assertNotNull(login.findViewById(R.id.login_pw));
		assertTrue(login.findViewById(R.id.login_ok).isShown());
	}

	/** The notice shows on the first four starts only. */
	@Test
	public void noticeOnFourStarts() {
		// Five starts in one test share one database and one set of preferences, so the start
		// count carries over from each start to the next; four shown dialogs means the fifth start
		// shows none.
		for (int start = 0; start < 5; start++) {
			Robolectric.buildActivity(LoginActivity.class).setup();
		}
		assertEquals(4, ShadowDialog.getShownDialogs().size());
	}
}
