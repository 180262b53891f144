package org.syvanor.android.symptofree.activities;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixdalio.syengine.SyvanorDay;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.fragments.GraphFragment;
import org.syvanor.android.symptofree.fragments.LoadingFragment;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/**
 * The main screen after login: one tab per activity. The children rely on the order home 0,
 * calendar 1, graph 2 (they select or click those tab indicators), then messages and more.
 */
public class TabLayoutActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "home", R.string.tab_home, HomeActivity.class);
		addTab(tabHost, "calendar", R.string.tab_calendar, CalendarActivity.class);
		addTab(tabHost, "graph", R.string.tab_graph, GraphActivity.class);
		addTab(tabHost, "messages", R.string.tab_messages, MessageBoxActivity.class);
		addTab(tabHost, "more", R.string.tab_more, MoreActivity.class);
	}

	private void addTab(TabHost tabHost, String tag, int label, Class<?> activity) {
		View indicator = getLayoutInflater().inflate(R.layout.tab_indicator,
				tabHost.getTabWidget(), false);
		((TextView) indicator.findViewById(R.id.tab_label)).setText(label);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new Intent(this, activity)));
	}

	/**
	 * Switches to the graph tab and shows the cycle of the given day, scrolled to that day.
	 */
	public void showGraphAtDaypos(short dayPos) {
		// The tab the day was saved in starts over at its first screen: the month view, or Home.
		Activity saving = getCurrentActivity();
		if (saving instanceof FragmentActivity) {
			((FragmentActivity) saving).getSupportFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		getTabHost().setCurrentTab(2);

		SyvanorDay day = SyvanorDataProviderDB.getSimpleUniqueInstance(this).getDayAt(dayPos);
		GraphActivity graphActivity = (GraphActivity) getCurrentActivity();
		GraphFragment graph = graphActivity.getFragment();
		// The graph takes a 0-based cycle index and a cycle day.
		if (graph != null) {
			graph.reloadGraph(day.getCycleNumber() - 1, day.getCycleDay());
		} else {
			// Another screen (for example the loading screen of a just started tab) fills the
			// frame: it is replaced by the loading screen of the wanted cycle.
			LoadingFragment loading = new LoadingFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("cycle", day.getCycleNumber() - 1);
			bundle.putInt("day", day.getCycleDay());
			loading.setArguments(bundle);
			graphActivity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.graph_frame, loading).commitAllowingStateLoss();
		}
	}

	/**
	 * The graph asks for the storage permission through this activity. Once it is granted, the
	 * graph shows the waiting PDF when it resumes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		if (requestCode == GraphFragment.GRAPH_PDF_PERMISSION_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			GraphFragment.showPdfAfterPermissionDialog = true;
		}
	}
}
