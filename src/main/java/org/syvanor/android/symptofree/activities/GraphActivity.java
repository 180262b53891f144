/*
 * Hosts a graph screen inside the third tab of a parent TabActivity, using graph_frame for its
 * fragments. On first creation it reads today's record from the database and shows a
 * LoadingFragment, passing the cycle and day to open. Back on a GraphFragment switches to the
 * first tab, and back on anything else pops the fragment back stack. From the first back stack
 * change after onStart, a touch handler on the third tab treats a touch release there as back
 * while a non-graph fragment is shown. onPause clears that handler and onStop removes the
 * listener. getFragment exposes the graph only when it is the fragment currently shown.
 */
package org.syvanor.android.symptofree.activities;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdalio.syengine.SyvanorDay;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.fragments.GraphFragment;
import org.syvanor.android.symptofree.fragments.LoadingFragment;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class GraphActivity extends SyvanorTrackedActivity {
	/****************************** INSTANCE.ATTRIBUTES ********************************/
	private FragmentManager.OnBackStackChangedListener backStackListener;

	/****************************** INSTANCE.METHODS *******************************/
	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
		if (!(getSupportFragmentManager().findFragmentById(R.id.graph_frame)
				instanceof GraphFragment)) {
			// Restores the graph as the frame's only content without adding a back stack entry.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.graph_frame, new GraphFragment()).commitAllowingStateLoss();

		}
	}

	@Override
	public void onBackPressed() {

		// This also holds for GraphFragment subclasses, since it uses instanceof rather than an
		// exact class match.
		if (getSupportFragmentManager().findFragmentById(R.id.graph_frame) instanceof GraphFragment) {
			((TabActivity) this.getParent()).getTabHost().getTabWidget().getChildAt(0)
					.performClick();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Called when the activity is first created.
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.activity_graph);
		FragmentManager fm = getSupportFragmentManager();

		// Today's data is only read when the frame is empty, so a restored fragment keeps the
		// arguments it had.
		if (fm.findFragmentById(R.id.graph_frame) == null) {

			// Looks up today's record by its day number through the shared database instance.
			SyvanorDay today = SyvanorDataProviderDB.getSimpleUniqueInstance(this).getDayAt(
					SyvanorDay.getTodayNumber());
			FragmentTransaction ft = fm.beginTransaction();

			LoadingFragment fragment = new LoadingFragment();

			Bundle data = new Bundle();
			// The argument is one less than the current cycle number. For example, today in cycle
			// 3 passes "cycle" = 2, and "day" is today's cycle day, which the graph scrolls to.
			data.putInt("cycle", today.getCycleNumber() - 1);
			data.putInt("day", today.getCycleDay());
			fragment.setArguments(data);
			ft.add(R.id.graph_frame, fragment);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onPause() {

		((TabActivity) this.getParent()).getTabHost().getTabWidget().getChildAt(2)
				.setOnTouchListener(null);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Puts a placeholder entry into the state bundle so it is never empty.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {

		super.onStart();
		this.getSupportFragmentManager()
				.addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						((TabActivity) GraphActivity.this.getParent()).getTabHost().getTabWidget()
								.getChildAt(2).setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent e) {
										final int action = e.getAction();
										// Only a touch release counts. Returning false lets the
										// tab's normal click still switch tabs.
										if (action == MotionEvent.ACTION_UP) {
											Fragment currFrag = GraphActivity.this
													.getSupportFragmentManager().findFragmentById(
															R.id.graph_frame);
											if (!(currFrag instanceof GraphFragment))
												GraphActivity.this.onBackPressed();
										}
										return false;
									}
								});
					}
				});
	}

	@Override
	public void onStop() {
		// The next start adds its own listener.
		getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
		super.onStop();
	}

	public GraphFragment getFragment() {

		FragmentManager fm = getSupportFragmentManager();
		// Returns null while the LoadingFragment or any other non-graph fragment occupies the
		// frame, so callers must check for null.
		if (fm.findFragmentById(R.id.graph_frame) instanceof GraphFragment)
			return (GraphFragment) fm.findFragmentById(R.id.graph_frame);

		else return null;
	}
}
