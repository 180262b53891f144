/*
 * Covers the secondary screens, Messages, Settings, Graph and Video, each built through
 * Robolectric and checked by the URLs its WebViews load, the dialogs it shows and the activities
 * or alarms it starts. Settings ends the process after it stores a change, so those steps run
 * inside expectExit, which turns System.exit into an exception. assertRelaunch then reads the
 * alarm set just before the exit. Video decides between a Wi-Fi warning and playing at once from
 * the connectivity state, which one test sets to a connected Wi-Fi network.
 */
package org.syvanor.android.symptolib.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.VideoView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.syvanor.android.symptofree.activities.LoginActivity;
import org.syvanor.android.symptolib.R;
import org.syvanor.android.symptolib.common.Language;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Base URL that every WebView page in these tests is built on.
	 */
	private static final String SITE = "https://cycleapp.example/";
	private final Context context = RuntimeEnvironment.getApplication();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Runs the step; the System.exit it ends with throws instead of ending the test JVM. */
	@SuppressWarnings("removal")
	private static void expectExit(Runnable step) {
		// Allows every permission check except exit, which throws so that control returns to the
		// test.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			step.run();
			// fail throws an AssertionError, which the SecurityException catch does not swallow,
			// so a step without an exit fails the test.
			fail("no exit");
		} catch (SecurityException e) {
			// the app's exit
		} finally {
			// Restored in finally so later tests run with no security manager.
			System.setSecurityManager(null);
		}
	}

	/** The relaunch of the launcher that the screen scheduled before its exit. */
	private void assertRelaunch(Settings settings) {
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent holds the intent it will fire, which must start LoginActivity.
		Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), relaunch.getComponent().getClassName());
	}

	@Test
	public void messagesReadAndWrite() {
		Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
		WebView read = (WebView) messages.findViewById(R.id.readwebview);
		WebView write = (WebView) messages.findViewById(R.id.writewebview);
		String readUrl = SITE + "index.php?p=iphone-msg-read&lang=en";
		assertEquals(readUrl, shadowOf(read).getLastLoadedUrl());
		assertEquals(SITE + "index.php?p=iphone-msg-write&lang=en", shadowOf(write).getLastLoadedUrl());
		assertEquals(View.VISIBLE, read.getVisibility());

		// Menu item 1 swaps the read view for the write view.
		shadowOf(messages).clickMenuItem(1);
		assertEquals(View.VISIBLE, write.getVisibility());
		assertEquals(View.GONE, read.getVisibility());
		// back while writing returns to reading
		assertTrue(messages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, read.getVisibility());

		// a sent message lands on the write page's result: back to reading, in the app
		shadowOf(messages).clickMenuItem(1);
		WebViewClient client = shadowOf(write).getWebViewClient();
		// Returning true means the write view does not load the result page; the screen returns to
		// reading.
		assertTrue(client.shouldOverrideUrlLoading(write, SITE + "iphone-msg-write_en.html"));
		assertEquals(View.VISIBLE, read.getVisibility());
		// Stays in the app: no activity was started.
		assertNull(shadowOf(messages).getNextStartedActivity());

		// a page of the site stays in the view; reaching the index reloads the read page next time
		assertFalse(client.shouldOverrideUrlLoading(read, SITE + "index.php?p=user-profile"));
		read.loadUrl(SITE + "index.php?p=user-profile");
		shadowOf(read).getWebViewClient().onPageFinished(read, SITE + "index.php?p=user-profile");
		messages.loadRead();
		assertEquals(readUrl, shadowOf(read).getLastLoadedUrl());

		// other sites open in the browser
		assertTrue(client.shouldOverrideUrlLoading(read, "https://example.org/"));
		Intent browser = shadowOf(messages).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/", browser.getDataString());
	}

	/** The message pages name Bulgarian by its three letters, as the app's other pages do. */
	@Test
	public void messagesInBulgarian() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("langer", "bg").commit();
		Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
		WebView read = (WebView) messages.findViewById(R.id.readwebview);
		assertEquals(SITE + "index.php?p=iphone-msg-read&lang=bul", shadowOf(read).getLastLoadedUrl());
	}

	@Test
	public void settingsStoresTheLanguageAndRestarts() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Spinner spinner = (Spinner) settings.findViewById(R.id.language);
		// Lets the spinner's posted selection callback run; for position 0 it must neither store
		// anything nor restart.
		idle();
		// the stored "auto" is the first entry: no change, no restart
		assertEquals(0, spinner.getSelectedItemPosition());
		assertEquals("auto", Language.getInstance(context).getLanger());

		expectExit(() -> {
			// The fourth entry stores "de", and the screen then schedules the relaunch and exits.
			spinner.setSelection(3);
			idle();
		});
		assertEquals("de", Language.getInstance(context).getLanger());
		assertRelaunch(settings);
	}

	@Test
	public void settingsSyncLeavesTheFreeUi() {
		// Set first, so the test can show button1 clears it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("usingfree", true).commit();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		expectExit(() -> settings.findViewById(R.id.button1).performClick());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usingfree", true));
		assertRelaunch(settings);
	}

	@Test
	public void graphPageAndRetry() {
		Graph graph = Robolectric.buildActivity(Graph.class).setup().get();
		RelativeLayout root = (RelativeLayout) graph.findViewById(R.id.root);
		// The WebView is the only child of the root layout.
		assertEquals(1, root.getChildCount());
		WebView view = (WebView) root.getChildAt(0);
		assertEquals(SITE + "index.php?p=graph&lang=en", shadowOf(view).getLastLoadedUrl());
		assertTrue(view.getSettings().getJavaScriptEnabled());

		// a followed link fails; retry steps back to the graph
		shadowOf(view).pushEntryToHistory(SITE + "index.php?p=graph&lang=en");
		shadowOf(view).pushEntryToHistory(SITE + "index.php?p=help");
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", SITE + "index.php?p=help");
		assertEquals(graph.getString(R.string.message_error_conection), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Retry goes back once, leaving the view on the graph URL.
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertEquals(SITE + "index.php?p=graph&lang=en", view.getUrl());
	}

	/** The first load fails: with no page to step back to, retry loads it again. */
	@Test
	public void retryAfterAFailedFirstLoad() {
		Graph graph = Robolectric.buildActivity(Graph.class).setup().get();
		WebView view = (WebView) ((RelativeLayout) graph.findViewById(R.id.root)).getChildAt(0);
		Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
		WebView read = (WebView) messages.findViewById(R.id.readwebview);
		// With no history to step back to, retry reloads the page, for both Graph and the Messages
		// read view.
		for (WebView failed : new WebView[] { view, read }) {
			shadowOf(failed).getWebViewClient().onReceivedError(failed, -2, "host lookup", failed.getUrl());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(1, shadowOf(failed).getReloadInvocations());
		}
	}

	/**
	 * Leaves the extra off when url is null, to test the no-URL case.
	 */
	private Video video(String url) {
		Intent intent = new Intent(context, Video.class);
		if (url != null) {
			intent.putExtra("url", url);
		}
		return Robolectric.buildActivity(Video.class, intent).setup().get();
	}

	@Test
	public void videoAsksOffWifiThenPlays() {
		String url = "http://video.cycletrack.example/CycleEasyMobile_en.m4v";
		Video video = video(url);
		ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video));
		assertEquals(url, player.getVideoURIString());
		// With no Wi-Fi set up, the screen asks first and does not start playback.
		assertEquals(video.getString(R.string.message_notification_wifi), message());
		assertNotEquals(ShadowVideoView.START, player.getCurrentVideoState());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		// The end of playback finishes the activity.
		player.getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());

		// declined
		video = video(url);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(video.isFinishing());
		// nothing to play
		assertTrue(video(null).isFinishing());
	}

	@Test
	public void videoOnWifiPlaysAtOnce() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network, so the screen skips the warning.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
			NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Video video = video("http://video.cycletrack.example/CycleEasyMobile_en.m4v");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Accepts either no dialog at all or one that is not showing.
		assertTrue(dialog == null || !dialog.isShowing());
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) video.findViewById(R.id.video)).getCurrentVideoState());
	}
}
