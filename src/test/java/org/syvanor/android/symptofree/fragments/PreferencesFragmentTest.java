/*
 * Drives the preferences and sync screens of the More tab under Robolectric and checks what they
 * write to the app database and to the default shared preferences. Each test opens a menu entry
 * through openEntry, works the views and the dialogs they raise through choose and password, and
 * then leaves the screen with Back or the save button, because that is when the values are stored.
 * The main looper is idled after each click that shows a dialog or swaps a fragment, so posted
 * work has run before the next step. A new user is created before each test, and the default
 * locale is put back after it.
 */
package org.syvanor.android.symptofree.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.activities.LoginActivity;
import org.syvanor.android.symptofree.activities.MoreActivity;
import org.syvanor.android.symptofree.utils.DataBox;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Default locale captured before any test runs, so that restore can undo the language switch
	 * that storedOnLeaving makes to Locale.getDefault.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void reset() throws Exception {
		Tabs.reset();
		// Every test then works on a signed-in account that still has its default settings.
		SyvanorDataProviderDB.getSimpleUniqueInstance(context).createNewUser("user@example.org", "secret", "installation");
	}

	@After
	public void restore() throws Exception {
		Locale.setDefault(locale);
		Tabs.reset();
	}

	/** The more tab with the given menu entry opened in frame_more. */
	static MoreActivity openEntry(int position) throws Exception {
		// Tab 4 holds MoreActivity; position is the row of its menu list, which the tests use as 1
		// for preferences, 2 for the reminder and 6 for sync.
		MoreActivity more = Tabs.open(Tabs.host(), 4);
		((ListView) more.findViewById(R.id.more_list_view)).performItemClick(null, position, position);
		// The fragment change caused by the click is posted, so frame_more holds the new fragment
		// only after the looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		return more;
	}

	/** Taps an entry of the latest single-choice dialog. */
	private static void choose(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem takes the item index; in storedOnLeaving the stored values equal the chosen
		// indexes, for example choose(15) gives timeDefault 15.
		shadowOf(dialog).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Enters the two password fields of the password dialog and presses OK. */
	private static AlertDialog password(String first, String second) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is a LinearLayout whose first two children are the password and
		// its repetition.
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText(first);
		((EditText) fields.getChildAt(1)).setText(second);
		// The neutral button acts as OK; the dialog stays open unless both fields match, as the
		// tests check.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Language, auto-sync, unit, default time and app password are stored when the screen is left. */
	@Test
	public void storedOnLeaving() throws Exception {
		MoreActivity more = openEntry(1);
		assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.frame_more) instanceof PreferencesFragment);

		more.findViewById(R.id.language).performClick();
		// Language item 3 is expected back as languageId 3, as "de" under langer and as the
		// default locale.
		choose(3);
		// A new account syncs automatically; ticking the box itself turns it off.
		more.findViewById(R.id.checkBoxAutoSync).performClick();
		more.findViewById(R.id.tempFormatDesc).performClick();
		choose(1);
		more.findViewById(R.id.defaultTime).performClick();
		choose(15);

		more.findViewById(R.id.checkbox_pw_enable).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Different entries give the not-valid toast and keep the dialog open, so the second call
		// works on the same dialog.
		AlertDialog dialog = password("1234", "4321");
		assertEquals(more.getString(R.string.password_not_valid), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		password("1234", "1234");
		assertFalse(dialog.isShowing());

		// Nothing is asserted before Back, because the screen writes its values only when it is
		// left.
		more.onBackPressed();
		DataBox stored = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getPreferences();
		assertEquals(3, stored.getInt("languageId"));
		assertEquals(0, stored.getInt("autoSync"));
		assertEquals(1, stored.getInt("useFahrenheit"));
		assertEquals(15, stored.getInt("timeDefault"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals("de", prefs.getString("langer", null));
		assertTrue(prefs.getBoolean("pwEnabled", false));
		assertEquals("1234", prefs.getString("password", null));
		assertEquals("de", Locale.getDefault().getLanguage());

		// The next start shows the app in the stored language.
		Tabs.reset();
		// A new LoginActivity reads the stored language, so its configuration is in "de" without
		// the test setting it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		assertEquals("de", login.getResources().getConfiguration().locale.getLanguage());
	}

	/** Two passwords that differ keep none, also when the dialog is left with Back. */
	@Test
	public void passwordsThatDiffer() throws Exception {
		MoreActivity more = openEntry(1);
		more.findViewById(R.id.checkbox_pw_enable).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Back on the still open dialog leaves without a valid pair; the stored password is then
		// the empty string, not absent.
		password("2222", "3333").onBackPressed();
		more.onBackPressed();
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("password", null));
	}

	/**
	 * The save button stores at once and goes back to the menu; the label also ticks the box. The
	 * personal settings open from here.
	 */
	@Test
	public void saveButton() throws Exception {
		// A new account has auto-sync on, so it is switched off first to make the box start
		// unticked.
		SyvanorDataProviderDB.getSimpleUniqueInstance(context).setAutoSync(false);
		MoreActivity more = openEntry(1);
		assertFalse(((CheckBox) more.findViewById(R.id.checkBoxAutoSync)).isChecked());
		// A click on the auto_sync label, not on the box, is expected to tick it.
		more.findViewById(R.id.auto_sync).performClick();
		more.findViewById(R.id.saveBtn).performClick();

		DataBox stored = SyvanorDataProviderDB.getSimpleUniqueInstance(context).getPreferences();
		assertEquals(1, stored.getInt("autoSync"));
		// The unit was not touched, so 2 is what is stored for useFahrenheit by default.
		assertEquals(2, stored.getInt("useFahrenheit"));
		assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.frame_more) instanceof MoreFragment);

		((ListView) more.findViewById(R.id.more_list_view)).performItemClick(null, 1, 1);
		more.findViewById(R.id.persSettings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.frame_more) instanceof PersSettingsFragment);
	}

	/** The sync screen tells when the last sync was, and its box switches the auto-sync. */
	@Test
	public void syncScreen() throws Exception {
		MoreActivity more = openEntry(6);
		assertEquals("Not synchronised yet.", ((TextView) more.findViewById(R.id.syncText)).getText().toString());
		CheckBox box = (CheckBox) more.findViewById(R.id.cb_sync);
		// A new account syncs automatically, so the sync box starts ticked.
		assertTrue(box.isChecked());
		box.performClick();
		more.onBackPressed();
		assertFalse(SyvanorDataProviderDB.getSimpleUniqueInstance(context).isAutoSync());

		// Three hours and one minute back in epoch seconds, so the elapsed time is clearly past
		// three hours and the text reads "3 hours ago".
		SyvanorDataProviderDB.getSimpleUniqueInstance(context).updateSyncTime((int) (System.currentTimeMillis() / 1000 - 3 * 3600 - 60));
		((ListView) more.findViewById(R.id.more_list_view)).performItemClick(null, 6, 6);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Last synchronisation:\n3 hours ago", ((TextView) more.findViewById(R.id.syncText)).getText().toString());
		assertFalse(((CheckBox) more.findViewById(R.id.cb_sync)).isChecked());
	}
}
