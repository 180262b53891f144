package org.syvanor.android.symptofree.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.syvanor.android.stubs.LocalServers;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.activities.MoreActivity;
import org.syvanor.android.symptofree.activities.VideoActivity;
import org.syvanor.android.symptofree.utils.Command;
import org.syvanor.android.symptofree.utils.DataBox;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/** The pages and videos of the more tab, as the menu and the preferences open them. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private static final String SITE = "https://" + Command.SITE_HOST + "/index.php?p=";
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void servers() throws Exception {
		LocalServers.start();
	}

	/** Signed in as a user the server does not know. */
	@Before
	public void user() throws Exception {
		SignInTest.newInstall();
		SyvanorDataProviderDB.getSimpleUniqueInstance(app).createNewUser("nobody@example.org", "secret", "installation");
	}

	@After
	public void reset() throws Exception {
		SignInTest.newInstall();
	}

	/** The app language as the preferences store it: its id in the account and its code. */
	private void language(int id, String code) {
		DataBox data = new DataBox();
		data.setInt("languageId", id);
		SyvanorDataProviderDB.getSimpleUniqueInstance(app).updatePreferences(data);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("langer", code).commit();
	}

	private static Fragment shown(MoreActivity more) {
		return more.getSupportFragmentManager().findFragmentById(R.id.frame_more);
	}

	/** The URL the shown page's web view got, once the loading tasks are done. */
	private static String loaded(MoreActivity more) throws Exception {
		Tabs.settle();
		return shadowOf((WebView) shown(more).getView()).getLastLoadedUrl();
	}

	private String startedUrl(MoreActivity more) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("url");
	}

	/** The menu's seven entries open their screens; the version shows under the menu. */
	@Test
	public void menuEntries() throws Exception {
		MoreActivity more = PreferencesFragmentTest.openEntry(0);
		Class<?>[] screens = { VideoFragment.class, PreferencesFragment.class, ReminderFragment.class,
				BonusFragment.class, GameFragment.class, ManualFragment.class, SyncFragment.class };
		for (int i = 0; i < screens.length; i++) {
			if (i > 0) {
				more.onBackPressed();
				assertEquals("V1.20", ((TextView) more.findViewById(R.id.sas_version)).getText().toString());
				((ListView) more.findViewById(R.id.more_list_view)).performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(screens[i], shown(more).getClass());
		}
	}

	/** Each video box plays its clip in the app's language; the links open a page or the store. */
	@Test
	public void videos() throws Exception {
		language(2, "fr");
		MoreActivity more = PreferencesFragmentTest.openEntry(0);
		more.findViewById(R.id.sympot_easy_box).performClick();
		assertEquals("android.resource://org.syvanor.android.symptofree/" + R.raw.easy_video, startedUrl(more));
		more.findViewById(R.id.conception_box).performClick();
		assertEquals("http://video.vendor.example/conception-iphone_fr.m4v", startedUrl(more));
		more.findViewById(R.id.contradiction_box).performClick();
		assertEquals("http://video.vendor.example/contraception-iphone_fr.m4v", startedUrl(more));
		more.findViewById(R.id.pill_kills_box).performClick();
		assertEquals("http://video.vendor.example/TV_long-fr-iphone.m4v", startedUrl(more));
		more.findViewById(R.id.sympot_google_play_ll).performClick();
		assertEquals("market://details?id=org.syvanor.android.symptofree", shadowOf(app).getNextStartedActivity().getDataString());
		more.findViewById(R.id.sympot_facebook).performClick();
		assertEquals("https://www.facebook.com/VendorPage", loaded(more));
	}

	/**
	 * The manual and the legal page load in the app's language (Bulgarian by its three letters);
	 * the manual's links open outside, its easy-video link plays the built-in clip.
	 */
	@Test
	public void manualAndLegal() throws Exception {
		language(5, "bg");
		MoreActivity more = PreferencesFragmentTest.openEntry(5);
		WebView manual = (WebView) shown(more).getView();
		assertEquals(SITE + "syvanor-easy&lang=bul", loaded(more));
		ShadowWebView web = shadowOf(manual);
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(manual, SITE + "easy-video"));
		assertEquals("android.resource://org.syvanor.android.symptofree/" + R.raw.easy_video, startedUrl(more));
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(manual, "https://www.example.org/"));
		assertEquals("https://www.example.org/", shadowOf(app).getNextStartedActivity().getDataString());

		more.onBackPressed();
		((ListView) more.findViewById(R.id.more_list_view)).performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		more.findViewById(R.id.legal).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SITE + "legal&lang=bul", loaded(more));
	}

	/** The legal page shows the loading dialog for each page it starts, until that page has finished. */
	@Test
	public void loadingDialogForEachPage() throws Exception {
		MoreActivity more = PreferencesFragmentTest.openEntry(1);
		more.findViewById(R.id.legal).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView legal = (WebView) shown(more).getView();
		WebViewClient client = shadowOf(legal).getWebViewClient();
		for (String page : new String[] { "legal", "user-profile" }) {
			client.onPageStarted(legal, SITE + page, null);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			client.onPageFinished(legal, SITE + page);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** Bonus months open the bonus page; the game opens its page only where a flash player exists. */
	@Test
	public void bonusAndGame() throws Exception {
		MoreActivity more = PreferencesFragmentTest.openEntry(3);
		more.findViewById(R.id.bonus_syvanor_org).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SITE + "bonus&lang=en", loaded(more));

		more.onBackPressed();
		more.onBackPressed();
		((ListView) more.findViewById(R.id.more_list_view)).performItemClick(null, 4, 4);
		shadowOf(Looper.getMainLooper()).idle();
		more.findViewById(R.id.IV_lovegame).performClick();
		assertEquals(View.VISIBLE, more.findViewById(R.id.TV_lovegame_noflash).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.IV_lovegame).getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());

		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.htc.flash";
		flash.applicationInfo = new ApplicationInfo();
		flash.applicationInfo.packageName = flash.packageName;
		shadowOf(app.getPackageManager()).installPackage(flash);
		more.findViewById(R.id.IV_lovegame).performClick();
		assertEquals(SITE + "lovegame&lang=en", shadowOf(app).getNextStartedActivity().getDataString());
	}

	/**
	 * The profile page needs a web session: when the stored user cannot sign in it shows s2300;
	 * otherwise the device signs in with the stored user first, and the page loads with the session.
	 */
	@Test
	public void profileSession() throws Exception {
		MoreActivity more = PreferencesFragmentTest.openEntry(1);
		more.findViewById(R.id.profile).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(loaded(more));
		assertEquals(more.getString(R.string.s2300), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// An account made on another device, stored here as after a login.
		String email = SignInTest.newEmail();
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("email", email);
		fields.put("pass", "secret");
		fields.put("gmt", "1");
		assertTrue(Command.getInstance(app).create(fields));
		SignInTest.newInstall();
		SyvanorDataProviderDB.getSimpleUniqueInstance(app).createNewUser(email, "secret", "installation");

		more = PreferencesFragmentTest.openEntry(1);
		more.findViewById(R.id.profile).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SITE + "user-profile&lang=en", loaded(more));
		String session = Command.getInstance(app).sessionid;
		assertFalse(session == null);
		assertTrue(CookieManager.getInstance().getCookie("https://" + Command.SITE_HOST).contains("session=" + session));
	}
}
