/*
 * Signs in through LoginActivity against account and sync servers that LocalServers runs locally,
 * started once for the class, and checks what the app stores and which activity it starts. Each
 * test begins and ends as a new install through newInstall, which removes the database, the
 * installation file and the preferences; Tabs.restart alone keeps them, which is how the tests
 * model a restart on the same device. submit fills the login form, presses a button and hands over
 * to outcome, which idles the main looper until the login task has started an activity or shown a
 * result dialog. The server keeps accounts between tests, so newEmail gives each use its own
 * address.
 */
package org.syvanor.android.symptofree.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.widget.EditText;


import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.syvanor.android.stubs.LocalServers;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.activities.LoginActivity;
import org.syvanor.android.symptofree.activities.StartActivity;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;
import org.syvanor.android.symptofree.model.User;
import org.syvanor.android.symptofree.utils.Command;
import org.syvanor.android.symptofree.utils.dba.DatabaseConnection;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/** Sign-in through LoginActivity and its LoginFragment against the local account and sync servers. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Counter for newEmail, static so that addresses stay distinct across test instances;
	 * System.nanoTime is added as well.
	 */
	private static int accounts;
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void servers() throws Exception {
		// Started once for the class; noServer stops the servers and restarts them in a finally
		// block so that later tests still find them.
		LocalServers.start();
	}

	@Before
	@After
	public void reset() throws Exception {
		newInstall();
	}

	/** A new install on another device: no database, its own device id, no session. */
	static void newInstall() throws Exception {
		Tabs.restart();
		Context context = RuntimeEnvironment.getApplication();
		context.deleteDatabase("syvanor.sqlite");
		// Deleting the INSTALLATION file gives the next start its own device id, as on another
		// device.
		context.getFileStreamPath("INSTALLATION").delete();
		// Preferences are cleared and syvanorPlusWarningCount is then written back as 4, so every
		// test starts with that value present.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().putInt("syvanorPlusWarningCount", 4).commit();
	}

	static String newEmail() {
		// For example, the third call gives "user3-" followed by the current nanoTime and
		// "@example.org".
		return "user" + (++accounts) + "-" + System.nanoTime() + "@example.org";
	}

	/** Starts the app; with no stored user it shows the login form. */
	static LoginActivity start() {
		// setup takes the activity through create, start and resume, where it either shows the
		// form or goes on to an automatic login.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static void press(LoginActivity login, String email, String pass, int button) {
		((EditText) login.findViewById(R.id.login_user)).setText(email);
		((EditText) login.findViewById(R.id.login_pw)).setText(pass);
		login.findViewById(button).performClick();
	}

	/** Fills the form, presses the button and waits for the login task's outcome. */
	static Intent submit(LoginActivity login, String email, String pass, int button) throws Exception {
		// The latest dialog before the click is remembered so that outcome counts only a dialog
		// shown afterwards.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		press(login, email, pass, button);
		return outcome(login, before);
	}

	/** Waits until the task has started an activity or shown a dialog after before; returns the started intent. */
	static Intent outcome(Activity activity, AlertDialog before) throws Exception {
		// At most 300 rounds of 50 ms, about 15 seconds, for the network task to finish.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A progress dialog shown while the task runs is no outcome; only a new, showing
			// dialog of another kind ends the wait with null. With before null and no dialog yet,
			// the reference test fails first, so isShowing is never called on null.
			if (dialog != before && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				return null;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no outcome");
	}

	private String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private User storedUser() {
		return SyvanorDataProviderDB.getSimpleUniqueInstance(context).getUser();
	}

	/** An account made on a device that is then left; returns its e-mail (password "secret"). */
	static String accountElsewhere() throws Exception {
		String email = newEmail();
		submit(start(), email, "secret", R.id.new_user);
		newInstall();
		return email;
	}

	@Test
	public void createAccount() throws Exception {
		String email = newEmail();
		LoginActivity login = start();
		Intent next = submit(login, email, "secret", R.id.new_user);
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(email, storedUser().getEmail());
		assertEquals("secret", storedUser().getPassword());
		// The stored login id of the device is expected to be 32 characters long.
		assertEquals(32, SyvanorDataProviderDB.getSimpleUniqueInstance(context).getLoginMobile().length());
		// The session id the app received is also set as a session cookie for the site host.
		assertTrue(CookieManager.getInstance().getCookie("https://" + Command.SITE_HOST).contains("session=" + Command.getInstance(context).sessionid));

		// Creating an account for the same address again fails with a dialog and starts nothing.
		assertNull(submit(login, email, "other", R.id.new_user));
		assertEquals(login.getString(R.string.s1373), dialogText());
	}

	@Test
	public void logIn() throws Exception {
		// The account exists only on the server; this install has no user yet.
		String email = accountElsewhere();
		LoginActivity login = start();
		assertNull(submit(login, email, "wrong", R.id.login_ok));
		assertEquals(login.getString(R.string.s1327), dialogText());
		// A rejected login stores no user.
		assertNull(storedUser());

		// Empty fields are refused at once with a toast, for both buttons.
		press(login, "", "secret", R.id.login_ok);
		assertEquals(login.getString(R.string.emailPasswordEmpty), ShadowToast.getTextOfLatestToast());
		// Resetting the toasts makes sure the next assertion sees a new toast and not the first
		// one.
		ShadowToast.reset();
		press(login, email, "", R.id.new_user);
		assertEquals(login.getString(R.string.emailPasswordEmpty), ShadowToast.getTextOfLatestToast());

		Intent next = submit(login, email, "secret", R.id.login_ok);
		// Logging in to an existing account opens the tabs directly, while creating one goes to
		// StartActivity.
		assertEquals(TabLayoutActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(email, storedUser().getEmail());
		assertNotNull(SyvanorDataProviderDB.getSimpleUniqueInstance(context).getLoginMobile());
		// The first sync ran (the server had nothing for the account).
		assertTrue(SyvanorDataProviderDB.getSimpleUniqueInstance(context).getLastSyncTime() > System.currentTimeMillis() / 1000 - 60);
	}

	@Test
	public void noServer() throws Exception {
		String email = accountElsewhere();
		LoginActivity login = start();
		// Stopped after the activity has started, so only the login request finds no server.
		LocalServers.stop();
		try {
			assertNull(submit(login, email, "secret", R.id.login_ok));
			assertEquals(login.getString(R.string.s2300), dialogText());
			assertNull(storedUser());
		} finally {
			LocalServers.start();
		}
	}

	@Test
	public void autoLogin() throws Exception {
		String email = newEmail();
		submit(start(), email, "secret", R.id.new_user);
		// Tabs.restart keeps the database, so the stored user is logged in without the form; null
		// means no dialog existed before.
		Tabs.restart();
		assertEquals(TabLayoutActivity.class.getName(), outcome(start(), null).getComponent().getClassName());
	}

	@Test
	public void autoLoginWithAppPassword() throws Exception {
		String email = newEmail();
		submit(start(), email, "secret", R.id.new_user);
		Tabs.restart();
		// With the app password enabled, the start asks for it before the automatic login.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pwEnabled", true).putString("password", "1234").commit();
		LoginActivity login = start();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.s2362), shadowOf(ask).getTitle().toString());
		((EditText) shadowOf(ask).getView()).setText("9999");
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(android.R.string.no), ShadowToast.getTextOfLatestToast());
		// A wrong entry shows the platform's "no" text as a toast and a new ask dialog, and
		// nothing is started.
		assertTrue(again != ask && again.isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) shadowOf(again).getView()).setText("1234");
		again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// again is passed as before, so the password dialog itself is not taken for a result.
		assertEquals(TabLayoutActivity.class.getName(), outcome(login, again).getComponent().getClassName());
	}

	/** The password was changed on another device: the start fails with it, the form takes the new one, the next start uses it. */
	@Test
	public void changedPassword() throws Exception {
		String email = newEmail();
		submit(start(), email, "secret", R.id.new_user);
		ContentValues stale = new ContentValues();
		stale.put("password", "old");
		// A null selection overwrites the stored password in every sy_abo row, so the start logs
		// in with a password the server no longer accepts.
		DatabaseConnection.getInstance(context).executeUpdate("sy_abo", stale, null, null);
		Tabs.restart();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		LoginActivity login = start();
		// The automatic login fails with the same dialog as a wrong password, and no activity
		// starts.
		assertNull(outcome(login, before));
		assertEquals(login.getString(R.string.s1327), dialogText());
		// The dialog's neutral button leads to the form, which is filled with the stored, now
		// stale password.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("old", ((EditText) login.findViewById(R.id.login_pw)).getText().toString());
		// Logging in with the right password replaces the stored one, so the restart after it
		// succeeds again.
		assertEquals(TabLayoutActivity.class.getName(), submit(login, email, "secret", R.id.login_ok).getComponent().getClassName());
		assertEquals("secret", storedUser().getPassword());

		Tabs.restart();
		assertEquals(TabLayoutActivity.class.getName(), outcome(start(), null).getComponent().getClassName());
	}
}
