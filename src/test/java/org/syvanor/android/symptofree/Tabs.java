package org.syvanor.android.symptofree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.ixdalio.syengine.SyvanorDay;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;
import org.syvanor.android.symptofree.model.AppInfo;
import org.syvanor.android.symptofree.utils.Command;
import org.syvanor.android.symptofree.utils.EngineUtil;
import org.syvanor.android.symptofree.utils.Installation;
import org.syvanor.android.symptofree.utils.dba.DbReset;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/**
 * Test helper: does the tab host's part that Robolectric's TabHost leaves out (it records the
 * tabs but puts no indicator into the tab widget and starts no child activity).
 */
public class Tabs {

	/** A fresh application each time: the database and the app state singletons start anew. */
	public static void reset() throws Exception {
		DbReset.reset();
		Field instance = AppInfo.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The app is started anew: the database, the device id and the session are read again. */
	public static void restart() throws Exception {
		reset();
		for (Class<?> c : new Class<?>[] { Installation.class, Command.class }) {
			Field f = c.getDeclaredField(c == Command.class ? "instance" : "sID");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * A user with days entered as the day entry saves them: bleeding from 10 days ago, then the
	 * engine run.
	 */
	public static void userWithDays() {
		SyvanorDataProviderDB db = SyvanorDataProviderDB.getSimpleUniqueInstance(RuntimeEnvironment.getApplication());
		db.createNewUser("user@example.org", "secret", "installation");
		for (int d = -10; d <= 0; d++) {
			SyvanorDay day = db.getDayAt((short) (SyvanorDay.getTodayNumber() + d));
			day.setInputDataField((byte) 0, (byte) (d < -7 ? 3 : 0));
			day.setInputDataField((byte) 2, (byte) 8);
			day.setInputDataField((byte) 3, (byte) 15);
			db.updateCalcRangeWithDay(day.dayPos);
			day.markModified();
			db.saveOrUpdateDay(day);
		}
		new EngineUtil(RuntimeEnvironment.getApplication()).calculate();
	}

	/** TabLayoutActivity shown, with its tab indicators in the tab widget as TabHost.addTab puts them. */
	public static TabLayoutActivity host() {
		TabLayoutActivity host = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
		TabHost tabHost = host.getTabHost();
		TabWidget widget = tabHost.getTabWidget();
		while (tabHost.getChildCount() > 0) {
			View indicator = tabHost.getChildAt(0);
			tabHost.removeViewAt(0);
			widget.addView(indicator);
		}
		return host;
	}

	/** Selects the tab and starts its activity as the host's child, shown and resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(TabLayoutActivity host, int tab) throws Exception {
		host.getTabHost().setCurrentTab(tab);
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> child = Robolectric.buildActivity(type, intent);
		shadowOf(child.get()).setParent(host);
		child.setup();
		shadowOf(host).setCurrentActivity(child.get());
		shadowOf(Looper.getMainLooper()).idle();
		return child.get();
	}

	/** Lets background tasks finish and the main thread run what they posted. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The same, until done (at most 20 s), for tasks that may go over the network. */
	public static void settle(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
