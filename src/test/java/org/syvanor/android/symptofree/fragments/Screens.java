package org.syvanor.android.symptofree.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.Tabs;
import org.syvanor.android.symptofree.activities.GraphActivity;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;
import org.syvanor.android.symptofree.utils.EngineUtil;
import org.syvanor.android.symptofree.utils.dba.DatabaseConnection;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/** Test helper for the home, day entry and settings screens as the tabs host them. */
class Screens {

	static final short TODAY = SyvanorDay.getTodayNumber();
	private static TabLayoutActivity host;

	/** A fresh app; background tasks run at once, their results on the next idle. */
	static void reset() throws Exception {
		Tabs.reset();
		host = null;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static SyvanorDataProviderDB db() {
		return SyvanorDataProviderDB.getSimpleUniqueInstance(RuntimeEnvironment.getApplication());
	}

	/** The rows of a query, one line each, its values split by spaces. */
	static String rows(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			a[i] = "" + args[i];
		}
		Cursor c = DatabaseConnection.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, a);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				out.append(i > 0 ? " " : "").append(c.getString(i));
			}
			out.append('\n');
		}
		c.close();
		return out.toString().trim();
	}

	/** The tab's activity, started in the host; the graph tab comes to the front when the app selects it. */
	@SuppressWarnings("unchecked")
	static <T extends FragmentActivity> T open(int tab) throws Exception {
		if (host == null) {
			host = Tabs.host();
			final GraphActivity graph = Tabs.open(host, 2);
			host.getTabHost().setOnTabChangedListener(tag -> {
				if ("graph".equals(tag)) {
					shadowOf(host).setCurrentActivity(graph);
				}
			});
		}
		if (tab == 2) {
			host.getTabHost().setCurrentTab(2);
			return (T) host.getCurrentActivity();
		}
		return Tabs.open(host, tab);
	}

	/** The tab's activity shown again after another tab: the host's current one, paused and resumed. */
	static void show(FragmentActivity tab) {
		shadowOf((ActivityGroup) tab.getParent()).setCurrentActivity(tab);
		ReflectionHelpers.callInstanceMethod(android.app.Activity.class, tab, "performPause");
		ReflectionHelpers.callInstanceMethod(android.app.Activity.class, tab, "performResume",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
		idle();
	}

	static int currentTab() {
		return host.getTabHost().getCurrentTab();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(FragmentActivity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static Fragment shown(FragmentActivity a, int frame) {
		return a.getSupportFragmentManager().findFragmentById(frame);
	}

	static String text(FragmentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The message of the dialog on top, which is closed; null when none is showing. */
	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		TextView custom = (TextView) d.findViewById(R.id.message);
		String message = "" + (custom != null ? custom.getText() : shadowOf((AlertDialog) d).getMessage());
		d.dismiss();
		return message;
	}

	/** Types the temperature into the entry's temperature dialog and confirms it. */
	static void temperature(FragmentActivity a, String value) {
		click(a, R.id.tv_temp);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.tv_temprature)).setText(value);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Tabs.userWithDays (today is cycle day 11) with the given temperature method, no auto sync. */
	static void userWithDays(int tempMethod) {
		Tabs.userWithDays();
		db().setAutoSync(false);
		SyvanorCycle cycle = db().getCycle(1, false);
		cycle.tempMethod = (byte) tempMethod;
		db().updateCycle(cycle);
	}

	/**
	 * Two cycles as the day entry stores them, up to 3 days ago: bleeding starts each, mucus rises
	 * to its peak (cycle 2: 8 days ago), then three high temperatures. Today is cycle 2, day 15, in
	 * the infertile time.
	 */
	static void twoCycles() {
		db().createNewUser("user@example.org", "secret", "installation");
		db().setAutoSync(false);
		for (int d = -50; d <= -3; d++) {
			int c = d < -14 ? d + 50 : d + 14;
			int peak = d < -14 ? 12 : 6;
			SyvanorDay day = db().getDayAt((short) (TODAY + d));
			day.setInputDataField((byte) 0, (byte) (c < 2 ? 3 : 0));
			day.setInputDataField((byte) 1, (byte) (c > peak ? 4 : c > peak - 2 ? 2 : c > peak - 4 ? 1 : 0));
			day.setInputDataField((byte) 2, (byte) (c > peak ? 14 : 8));
			day.setInputDataField((byte) 3, (byte) 15);
			db().updateCalcRangeWithDay(day.dayPos);
			day.markModified();
			db().saveOrUpdateDay(day);
		}
		new EngineUtil(RuntimeEnvironment.getApplication()).calculate();
		SyvanorCycle cycle = db().getCycle(2, false);
		cycle.tempMethod = 2;
		cycle.goal = 3;
		db().updateCycle(cycle);
	}

	/** The graph tab's popup of the day (offset from today), and from it the day's entry. */
	static GraphActivity graphEntry(int offset) throws Exception {
		GraphActivity graph = open(2);
		idle();
		View cell = find(graph.findViewById(R.id.graph_frame), (short) (TODAY + offset));
		cell.performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		idle();
		return graph;
	}

	private static View find(View view, short dayPos) {
		Object day = view.getTag(R.id.syvanor_day_tag);
		if (day instanceof SyvanorDay && ((SyvanorDay) day).dayPos == dayPos && view.hasOnClickListeners()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), dayPos);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
