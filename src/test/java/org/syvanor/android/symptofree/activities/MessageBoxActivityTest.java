/*
 * Drives the messages tab, tab 3, against LocalServers started once for the class: an account is
 * made on the server through Command.create, the tab is opened through Tabs, and the assertions
 * read which URL each web view last loaded and which views are visible. The INSTALLATION file, the
 * database and the Installation, Command and AppInfo singletons are cleared around every test, so
 * each test starts as a new device. The tests cover switching between the read and write pages,
 * the back key, link handling in the WebViewClient, the loading dialog of each opening, and a
 * missing session followed by recovery.
 */
package org.syvanor.android.symptofree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.syvanor.android.stubs.LocalServers;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.utils.Command;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/** The messages tab: the read and write pages of the site with the web session. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxActivityTest {

	/**
	 * Prefix of every site page URL; tests append the page name and language, as in SITE +
	 * "iphone-msg-read&lang=en".
	 */
	private static final String SITE = "https://" + Command.SITE_HOST + "/index.php?p=";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Started once before any test, because every test's tab asks the server for a session through
	 * Command.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		LocalServers.start();
	}

	/** A new device each time: its own id, no account and no session yet. */
	@Before
	@After
	public void reset() throws Exception {
		// Both the file and Installation's cached sID are cleared, so the device id of the
		// previous test is not carried over.
		app.getFileStreamPath("INSTALLATION").delete();
		Tabs.restart();
	}

	/**
	 * Gives null when the web view has loaded nothing, which noSession checks for.
	 */
	private static String loaded(MessageBoxActivity box, int id) {
		return shadowOf((WebView) box.findViewById(id)).getLastLoadedUrl();
	}

	private static boolean shown(MessageBoxActivity box, int id) {
		return box.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * With the signed-in user both pages load with a session; write, back and the back key switch
	 * between them; off-site links open outside, site links load in place.
	 */
	@Test
	public void readAndWrite() throws Exception {
		// The nanoTime suffix makes the address new on each run, because the servers keep their
		// accounts for the whole class.
		String email = "messages-" + System.nanoTime() + "@example.org";
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("email", email);
		fields.put("pass", "secret");
		fields.put("gmt", "1");
		// The server account must exist before the local user with the same address and password
		// is stored, so that the tab's session request succeeds.
		assertTrue(Command.getInstance(app).create(fields));
		SyvanorDataProviderDB.getSimpleUniqueInstance(app).createNewUser(email, "secret", "installation");

		TabLayoutActivity host = Tabs.host();
		MessageBoxActivity box = Tabs.open(host, 3);
		// Idles the main looper for about two seconds, so the background session request can
		// finish and the page loads it posts can run.
		Tabs.settle();
		assertEquals(SITE + "iphone-msg-read&lang=en", loaded(box, R.id.readwebview));
		assertEquals(SITE + "iphone-msg-write&lang=en", loaded(box, R.id.writewebview));
		assertTrue(shown(box, R.id.readwebview) && !shown(box, R.id.writewebview));
		// A non-null sessionid shows that the session request succeeded.
		assertFalse(Command.getInstance(app).sessionid == null);

		box.findViewById(R.id.message_write).performClick();
		assertTrue(shown(box, R.id.writewebview) && shown(box, R.id.message_back));
		assertFalse(shown(box, R.id.readwebview) || shown(box, R.id.message_write));
		box.findViewById(R.id.message_back).performClick();
		assertTrue(shown(box, R.id.readwebview) && shown(box, R.id.message_write));
		assertFalse(shown(box, R.id.writewebview));
		// Back leaves the write page for the read page, then the tab for the home tab.
		box.findViewById(R.id.message_write).performClick();
		// onKeyDown returns true in both steps: first it switches from the write page to the read
		// page, then it hands over to the home tab.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(box.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(shown(box, R.id.readwebview) && !shown(box, R.id.writewebview));
		final boolean[] home = new boolean[1];
		// The listener only records the click; the indicator is in the tab widget only because
		// Tabs.host moved it there.
		host.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				home[0] = true;
			}
		});
		assertTrue(box.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(home[0]);

		WebView read = (WebView) box.findViewById(R.id.readwebview);
		WebViewClient client = shadowOf(read).getWebViewClient();
		// False means the web view loads the site URL itself, so no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(read, SITE + "iphone-msg-read&lang=en&m=2"));
		assertNull(shadowOf(app).getNextStartedActivity());
		// True, plus an ACTION_VIEW intent for the same URL, shows that an off-site link leaves
		// the app.
		assertTrue(client.shouldOverrideUrlLoading(read, "https://www.example.org/"));
		Intent outside = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://www.example.org/", outside.getDataString());
	}

	/** The tab opened anew shows its own loading dialog while a page loads. */
	@Test
	public void loadingDialogOfEachOpening() throws Exception {
		SyvanorDataProviderDB.getSimpleUniqueInstance(app).createNewUser("nobody@example.org", "secret", "installation");
		TabLayoutActivity host = Tabs.host();
		// Both openings use the same host; each new MessageBoxActivity must show its own
		// ProgressDialog, so the dialog of the first opening cannot satisfy the second.
		for (int i = 0; i < 2; i++) {
			MessageBoxActivity box = Tabs.open(host, 3);
			Tabs.settle();
			WebView read = (WebView) box.findViewById(R.id.readwebview);
			// The client's page callbacks are called directly, because the test drives page
			// loading through them.
			shadowOf(read).getWebViewClient().onPageStarted(read, SITE + "iphone-msg-read", null);
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading instanceof ProgressDialog && loading.isShowing());
			shadowOf(read).getWebViewClient().onPageFinished(read, SITE + "iphone-msg-read");
			assertFalse(loading.isShowing());
		}
	}

	/**
	 * A user the server does not know gets no session: s2300 and no page. Once the account
	 * exists, coming back to the tab loads the pages.
	 */
	@Test
	public void noSession() throws Exception {
		SyvanorDataProviderDB.getSimpleUniqueInstance(app).createNewUser("nobody@example.org", "secret", "installation");
		TabLayoutActivity host = Tabs.host();
		// The child is built by hand rather than through Tabs.open, so the ActivityController is
		// kept for driving pause through resume later.
		host.getTabHost().setCurrentTab(3);
		ActivityController<MessageBoxActivity> tab = Robolectric.buildActivity(MessageBoxActivity.class,
				shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
		shadowOf(tab.get()).setParent(host);
		MessageBoxActivity box = tab.setup().get();
		Tabs.settle();
		// Without a session no URL is loaded; instead the alert with message s2300 is shown.
		assertNull(loaded(box, R.id.readwebview));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(box.getString(R.string.s2300), shadowOf(dialog).getMessage().toString());

		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("email", "nobody-" + System.nanoTime() + "@example.org");
		fields.put("pass", "secret");
		assertTrue(Command.getInstance(app).create(fields));
		// Takes the activity from paused back to resumed, as when the user returns to the tab; the
		// pages must load on this path, not only on first creation.
		tab.pause().stop().restart().start().resume();
		Tabs.settle();
		assertEquals(SITE + "iphone-msg-read&lang=en", loaded(box, R.id.readwebview));
		assertEquals(SITE + "iphone-msg-write&lang=en", loaded(box, R.id.writewebview));
	}
}
