package org.syvanor.android.symptofree.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.syengine.SyvanorDay;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.syvanor.android.stubs.LocalServers;
import org.syvanor.android.stubs.SyncServer;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.activities.GraphActivity;
import org.syvanor.android.symptofree.activities.HomeActivity;
import org.syvanor.android.symptofree.activities.MoreActivity;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;
import org.syvanor.android.symptofree.utils.DataBox;
import org.syvanor.android.symptofree.utils.SyncUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/** Days entered on one device reach a second device with the same account through the sync server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final short today = SyvanorDay.getTodayNumber();

	@BeforeClass
	public static void servers() throws Exception {
		LocalServers.start();
	}

	@Before
	@After
	public void reset() throws Exception {
		SignInTest.newInstall();
	}

	private SyvanorDataProviderDB db() {
		return SyvanorDataProviderDB.getSimpleUniqueInstance(context);
	}

	/** Puts the current device's database and id aside and takes up the other's (a new install the first time). */
	private void switchTo(String device, String other) throws Exception {
		File databases = context.getDatabasePath("syvanor.sqlite").getParentFile();
		File id = context.getFileStreamPath("INSTALLATION");
		Tabs.restart();
		new File(databases.getPath() + "-" + other).delete();
		databases.renameTo(new File(databases.getPath() + "-" + other));
		id.renameTo(new File(id.getPath() + "-" + other));
		new File(databases.getPath() + "-" + device).renameTo(databases);
		new File(id.getPath() + "-" + device).renameTo(id);
	}

	/** Bleeding and notes entered on the day entry screen and saved; with auto-sync on, the save syncs. */
	private void enterBleeding(short dayPos, String notes) throws Exception {
		final TabLayoutActivity host = Tabs.host();
		final GraphActivity graph = Tabs.open(host, 2);
		HomeActivity home = Tabs.open(host, 0);
		// After the save the tab host shows the day in the graph tab.
		host.getTabHost().setOnTabChangedListener(tag -> {
			if ("graph".equals(tag)) {
				shadowOf(host).setCurrentActivity(graph);
			}
		});
		CycleEntryFragment entry = new CycleEntryFragment();
		Bundle args = new Bundle();
		args.putShort("dayPos", dayPos);
		entry.setArguments(args);
		home.getSupportFragmentManager().beginTransaction().replace(R.id.home_frame, entry).commit();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.blood_GU3).performClick();
		((EditText) home.findViewById(R.id.tv_notes)).setText(notes);
		home.findViewById(R.id.saveBtn).performClick();
		// The save's sync and engine run end with the day shown in the graph tab.
		Tabs.settle(() -> host.getTabHost().getCurrentTab() == 2);
		Tabs.settle();
	}

	@Test
	public void daysReachTheSecondDevice() throws Exception {
		String email = SignInTest.newEmail();
		SignInTest.submit(SignInTest.start(), email, "secret", R.id.new_user);
		db().setAutoSync(true);
		DataBox expert = new DataBox();
		expert.setInt("expert", 1);
		db().updatePreferences(expert);
		enterBleeding((short) (today - 2), "");
		assertEquals(3, db().getDayAt((short) (today - 2)).getInputVar(0));

		// The second device logs in: its first sync brings the day, and the settings.
		switchTo("B", "A");
		assertEquals(TabLayoutActivity.class.getName(),
				SignInTest.submit(SignInTest.start(), email, "secret", R.id.login_ok).getComponent().getClassName());
		assertEquals(3, db().getDayAt((short) (today - 2)).getInputVar(0));
		assertEquals(1, db().getPreferences().getInt("expert"));
		assertEquals(0, db().getDayAt((short) (today - 1)).getInputVar(0));
		// Only days changed after the last sync are sent, both in whole seconds.
		Thread.sleep(1000);

		// Another day on the first device, then the second device's sync button.
		switchTo("A", "B");
		enterBleeding((short) (today - 1), "");
		switchTo("B", "A");
		db().updateSyncTime((int) (System.currentTimeMillis() / 1000 - 3 * 86400));
		MoreActivity more = Tabs.open(Tabs.host(), 4);
		((ListView) more.findViewById(R.id.more_list_view)).performItemClick(null, 6, 6);
		shadowOf(Looper.getMainLooper()).idle();
		TextView text = (TextView) more.findViewById(R.id.syncText);
		String before = text.getText().toString();
		assertEquals(SyncUtil.getLastSyncText(more.getResources(), more), before);
		more.findViewById(R.id.syncGet).performClick();
		for (int i = 0; i < 200 && text.getText().toString().equals(before); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(3, db().getDayAt((short) (today - 1)).getInputVar(0));
		assertNotEquals(before, text.getText().toString());
		assertEquals(SyncUtil.getLastSyncText(more.getResources(), more), text.getText().toString());
	}

	/** The sync page left while its sync runs: the sync ends and closes its dialog. */
	@Test
	public void syncPageLeftDuringSync() throws Exception {
		SignInTest.submit(SignInTest.start(), SignInTest.newEmail(), "secret", R.id.new_user);
		MoreActivity more = Tabs.open(Tabs.host(), 4);
		((ListView) more.findViewById(R.id.more_list_view)).performItemClick(null, 6, 6);
		shadowOf(Looper.getMainLooper()).idle();
		more.findViewById(R.id.syncGet).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		more.onBackPressed();
		Tabs.settle(() -> !progress.isShowing());
		assertFalse(progress.isShowing());
	}

	/** A day saved while the server cannot be reached goes up with the next sync. */
	@Test
	public void daySavedOfflineIsSentLater() throws Exception {
		String email = SignInTest.newEmail();
		SignInTest.submit(SignInTest.start(), email, "secret", R.id.new_user);
		db().setAutoSync(true);
		Thread.sleep(1000);
		LocalServers.stop();
		try {
			enterBleeding(today, "");
		} finally {
			LocalServers.start();
		}
		new SyncUtil().runSync(context);

		switchTo("B", "A");
		SignInTest.submit(SignInTest.start(), email, "secret", R.id.login_ok);
		assertEquals(3, db().getDayAt(today).getInputVar(0));
	}

	/**
	 * A day whose upload the server refused goes up with the next sync; its long note cut to the
	 * whole characters within the upload's 255 bytes.
	 */
	@Test
	public void refusedUploadIsSentLater() throws Exception {
		String email = SignInTest.newEmail();
		SignInTest.submit(SignInTest.start(), email, "secret", R.id.new_user);
		db().setAutoSync(true);
		SyncServer.refuseUploads = true;
		try {
			enterBleeding(today, "\u00fc".repeat(150));
		} finally {
			SyncServer.refuseUploads = false;
		}
		new SyncUtil().runSync(context);

		switchTo("B", "A");
		SignInTest.submit(SignInTest.start(), email, "secret", R.id.login_ok);
		assertEquals(3, db().getDayAt(today).getInputVar(0));
		assertEquals("\u00fc".repeat(127), db().getDayAt(today).getRemark());
	}

	/** A reply that breaks off in its days keeps the last sync time: the next sync brings the day. */
	@Test
	public void brokenReplyIsFetchedAgain() throws Exception {
		String email = SignInTest.newEmail();
		SignInTest.submit(SignInTest.start(), email, "secret", R.id.new_user);
		db().setAutoSync(true);
		enterBleeding(today, "");
		Thread.sleep(1000);

		switchTo("B", "A");
		SyncServer.cutDays = true;
		try {
			SignInTest.submit(SignInTest.start(), email, "secret", R.id.login_ok);
		} finally {
			SyncServer.cutDays = false;
		}
		Tabs.restart();
		new SyncUtil().runSync(context);
		assertEquals(3, db().getDayAt(today).getInputVar(0));
	}
}
