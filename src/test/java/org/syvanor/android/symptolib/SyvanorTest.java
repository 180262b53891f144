/*
 * Drives the Syvanor activity against local stub servers through register, login, server failure,
 * menu and page-error flows. The servers start once per class. Before each test, the device id
 * file is deleted, AsyncTasks run inline and the free UI flag is set, so every start behaves like
 * a new install. Helpers fill the e-mail and password form, click a button and drain the main
 * looper before reading the latest dialog or the first child of the container. That child is the
 * form's ScrollView before a session exists and the home WebView after it.
 */
package org.syvanor.android.symptolib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.syvanor.android.stubs.LocalServers;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptolib.activity.Messages;
import org.syvanor.android.symptolib.activity.Settings;
import org.syvanor.android.symptolib.activity.Video;

@RunWith(RobolectricTestRunner.class)
public class SyvanorTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Static, so it keeps counting across tests in one run.
	 */
	private static int accounts;

	@BeforeClass
	public static void servers() throws Exception {
		LocalServers.start();
	}

	/** A new install: its own device id and no session. The account tasks run at once. */
	@Before
	public void freshInstall() throws Exception {
		// Removing this file makes the next start look like a new device.
		new File(context.getFilesDir(), "INSTALLATION").delete();
		Tabs.restart();
		// AsyncTasks run on the calling thread, so an account request finishes within the click
		// that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Without this flag the activity finishes at once, as closesUnlessUsingFree shows.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("usingfree", true).commit();
	}

	private Syvanor start() {
		// setup() drives create, start and resume, so the first account check has already run when
		// this returns.
		return Robolectric.buildActivity(Syvanor.class).setup().get();
	}

	/**
	 * Idles the main looper after the click so that results and dialogs posted back to it exist
	 * before the caller asserts.
	 */
	private void submit(Syvanor activity, String email, String pass, int button) {
		((EditText) activity.findViewById(R.id.et_email)).setText(email);
		((EditText) activity.findViewById(R.id.et_password)).setText(pass);
		activity.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Returns null while the form, or anything other than a WebView, is shown.
	 */
	private WebView home(Syvanor activity) {
		View view = ((LinearLayout) activity.findViewById(R.id.container)).getChildAt(0);
		return view instanceof WebView ? (WebView) view : null;
	}

	/**
	 * nanoTime keeps addresses apart across runs, and the counter keeps two calls within one
	 * nanosecond apart.
	 */
	private String newEmail() {
		return "sl" + System.nanoTime() + "." + (++accounts) + "@example.com";
	}

	/** Registers through the form; returns the e-mail. */
	private String register(Syvanor activity) {
		String email = newEmail();
		// Asserts that registration ends with the home WebView in place of the form.
		submit(activity, email, "secret", R.id.btn_new_account);
		assertNotNull(home(activity));
		return email;
	}

	@Test
	public void closesUnlessUsingFree() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("usingfree", false).commit();
		assertTrue(start().isFinishing());
	}

	@Test
	public void registerOpensHomeWithSession() throws Exception {
		Syvanor activity = start();
		assertFalse(activity.isFinishing());
		// no account on this device: the form, the logo gone
		assertTrue(((LinearLayout) activity.findViewById(R.id.container)).getChildAt(0) instanceof ScrollView);
		assertEquals(View.GONE, activity.findViewById(R.id.logo).getVisibility());

		// The missing "@" is caught and shown as the invalid e-mail message.
		submit(activity, "no-mail", "secret", R.id.btn_new_account);
		assertEquals(context.getString(R.string.message_invalid_email), dialogMessage());

		String email = register(activity);
		String url = shadowOf(home(activity)).getLastLoadedUrl();
		assertEquals("https://cycleapp.example/index.php?p=user-main-mobile-app&lang=en", url);
		assertTrue(home(activity).getSettings().getJavaScriptEnabled());
		// the page served for the session cookie the WebView sends
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		// The "\A" delimiter makes next() return the whole body as one token.
		assertTrue(new Scanner(page.getInputStream()).useDelimiter("\\A").next().contains("logged in as " + email));

		// the same e-mail again from another device
		freshInstall();
		activity = start();
		submit(activity, email, "other", R.id.btn_new_account);
		assertEquals(context.getString(R.string.message_email_exists), dialogMessage());
	}

	@Test
	public void loginNeedsThePassword() throws Exception {
		String email = register(start());
		freshInstall();
		Syvanor activity = start();
		submit(activity, email, "wrong", R.id.btn_existing_account);
		assertEquals(context.getString(R.string.message_login_failed), dialogMessage());
		// After the failed login the form stays and no home view appears.
		assertNull(home(activity));

		submit(activity, email, "secret", R.id.btn_existing_account);
		assertNotNull(home(activity));
		// the account check of the next start finds the device's account
		assertNotNull(home(start()));
	}

	@Test
	public void noServerOffersRetryOrExit() throws Exception {
		Syvanor activity = start();
		// Stopped after start(), so only the form requests meet the dead server; the finally block
		// restarts it for later tests.
		LocalServers.stop();
		try {
			submit(activity, newEmail(), "secret", R.id.btn_existing_account);
			assertEquals(context.getString(R.string.message_error_conection), dialogMessage());
			submit(activity, newEmail(), "secret", R.id.btn_new_account);
			assertEquals(context.getString(R.string.message_error_conection), dialogMessage());
			assertNull(home(activity));
		} finally {
			LocalServers.start();
		}
	}

	@Test
	public void menuEntries() {
		Syvanor activity = start();
		Menu menu = new RoboMenu(context);
		activity.onPrepareOptionsMenu(menu);
		shadowOf(Looper.getMainLooper()).idle();
		// Item 2 appears only once an account exists.
		assertNull(menu.findItem(2));
		register(activity);
		activity.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(2));

		// Indexed by menu id, with index 0 unused; a null means that id loads no home page. The
		// "&" in the check rules out a longer page name that starts with the same text.
		String[] pages = { null, "user-profile", null, "syvanor-easy-iphone", "syvanor-videos-mobile-android", "syvanor-intro-page" };
		for (int id = 1; id <= 5; id++) {
			assertTrue(shadowOf(activity).clickMenuItem(id));
			if (pages[id] != null) {
				assertTrue(shadowOf(home(activity)).getLastLoadedUrl().contains("/index.php?p=" + pages[id] + "&"));
			}
		}
		// The first activity started by the loop's clicks is Messages.
		Intent messages = shadowOf(activity).getNextStartedActivity();
		assertEquals(Messages.class.getName(), messages.getComponent().getClassName());
		shadowOf(activity).clickMenuItem(6);
		assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(7);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Video.class.getName(), video.getComponent().getClassName());
		// The video intent carries the URL of the English file.
		assertEquals("http://video.cycletrack.example/CycleEasyMobile_en.m4v", video.getStringExtra("url"));
	}

	@Test
	public void menuKeepsWhatTheFormHolds() {
		// Text typed into the form must survive onPrepareOptionsMenu and the looper work it posts.
		Syvanor activity = start();
		((EditText) activity.findViewById(R.id.et_email)).setText("typed@example.com");
		activity.onPrepareOptionsMenu(new RoboMenu(context));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("typed@example.com", ((EditText) activity.findViewById(R.id.et_email)).getText().toString());
	}

	@Test
	public void loadErrorOffersRetryOrExit() {
		Syvanor activity = start();
		register(activity);
		WebView view = home(activity);
		// Reports a load failure for the site root to the home view's client, which answers with
		// the connection error dialog.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", "https://cycleapp.example/");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.message_error_conection), dialogMessage());

		// retry runs the account check again: a new session, the home page anew
		String session = CookieManager.getInstance().getCookie("https://cycleapp.example/");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Retry runs the account check again, which gives a new session cookie while the same
		// WebView stays in the container.
		assertNotEquals(session, CookieManager.getInstance().getCookie("https://cycleapp.example/"));
		assertSame(view, home(activity));

		// Clears earlier kills so wasKilled reflects only the exit button.
		ShadowProcess.clearKilledProcesses();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(activity.isFinishing());
	}
}
