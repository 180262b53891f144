/*
 * Hosts the home screen in the first tab of a parent TabActivity. It shows NewUserHomeFragment
 * while the database holds no cycles and HomeFragment otherwise, and onResume swaps to
 * HomeFragment once a cycle appears. Back is routed by the fragment in home_frame. On the home
 * root it goes to the parent activity. On cycle settings it either jumps a first-start user to the
 * calendar or pops one or two entries. A CalendarFragment ignores it, and anything else pops one
 * entry. Each onStart sends an analytics screen view tagged with the cycle count. From the first
 * back stack change, a touch handler on the first tab treats a touch release as back away from
 * both root fragments.
 */
package org.syvanor.android.symptofree.activities;

import android.app.TabActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.SASApp;
import org.syvanor.android.symptofree.fragments.CalendarFragment;
import org.syvanor.android.symptofree.fragments.CycleSettingsFragment;
import org.syvanor.android.symptofree.fragments.HomeFragment;
import org.syvanor.android.symptofree.fragments.NewUserHomeFragment;
import org.syvanor.android.symptofree.model.AppInfo;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class HomeActivity extends SyvanorTrackedActivity {
	/****************************** INSTANCE.ATTRIBUTES ********************************/
	public Calendar selectedCalendar;
	private FragmentManager.OnBackStackChangedListener backStackListener;

	/****************************** INSTANCE.METHODS *******************************/
	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
		// Both home variants count as roots here, so a new user's screen is not replaced by
		// HomeFragment.
		if ((!(getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof HomeFragment))
				&& (!(getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof NewUserHomeFragment))) {

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.home_frame, new HomeFragment()).commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {

		if (getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof HomeFragment) {
			// Passes back to the parent activity, which handles the tab host as a whole.
			getParent().onBackPressed();
		} else if (getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof CycleSettingsFragment) {
			if (((CycleSettingsFragment) getSupportFragmentManager().findFragmentById(
					R.id.home_frame)).firstStartNewUser) {
				// A first-start user leaving cycle settings lands on the calendar, replacing the
				// frame without a back stack entry.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.home_frame, new CalendarFragment()).commit();
			} else {
				// With two or more back stack entries, two pops close settings and the screen it
				// was opened from. For example, a count of 2 leaves no entries and returns to the
				// root.
				if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
					super.onBackPressed();
					super.onBackPressed();
				} else {
					super.onBackPressed();
				}
			}
		} else if (!(getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof CalendarFragment)) {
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
		selectedCalendar = Calendar.getInstance();

		setContentView(R.layout.activity_home);

		// A count below 1 means no cycle is stored yet, so the new-user screen is added under the
		// tag "NewUserHome".
		if (SyvanorDataProviderDB.getSimpleUniqueInstance(this).getCycleCount() < 1) {

			FragmentManager fm = getSupportFragmentManager();
			if (fm.findFragmentById(R.id.home_frame) == null) {
				FragmentTransaction ft = fm.beginTransaction();

				NewUserHomeFragment fragment = new NewUserHomeFragment();
				ft.add(R.id.home_frame, fragment, "NewUserHome");
				ft.commitAllowingStateLoss();
			}

		} else {
			FragmentManager fm = getSupportFragmentManager();
			// On recreation the restored fragment is kept, even if the cycle count has changed
			// since, and onResume then corrects a stale new-user screen.
			if (fm.findFragmentById(R.id.home_frame) == null) {
				FragmentTransaction ft = fm.beginTransaction();

				HomeFragment fragment = new HomeFragment();
				ft.add(R.id.home_frame, fragment);
				ft.commitAllowingStateLoss();
			}
		}
	}

	@Override
	protected void onPause() {

		((TabActivity) this.getParent()).getTabHost().getTabWidget().getChildAt(0)
				.setOnTouchListener(null);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once the first cycle exists, the new-user screen gives way to today's status.
		if (getSupportFragmentManager().findFragmentById(R.id.home_frame) instanceof NewUserHomeFragment
				&& SyvanorDataProviderDB.getSimpleUniqueInstance(this).getCycleCount() > 0) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.home_frame, new HomeFragment()).commitAllowingStateLoss();
		}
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

		// The screen view is sent before super.onStart. Custom dimension 2 carries the count as
		// text, so for example 3 cycles give "cycle_nr__3".
		Tracker t = ((SASApp) getApplication()).getDefaultTracker();
		t.setScreenName("Home");
		t.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2,
				"cycle_nr__" + SyvanorDataProviderDB.getSimpleUniqueInstance(this).getCycleCount())
				.build());
		super.onStart();
		this.getSupportFragmentManager()
				.addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						((TabActivity) HomeActivity.this.getParent()).getTabHost().getTabWidget()
								.getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent e) {
										final int action = e.getAction();
										// Only a touch release triggers back. Returning false
										// keeps the tab's own click behaviour.
										if (action == MotionEvent.ACTION_UP) {

											Fragment currFrag = HomeActivity.this
													.getSupportFragmentManager().findFragmentById(
															R.id.home_frame);
											if ((!(currFrag instanceof HomeFragment))
													&& (!(currFrag instanceof NewUserHomeFragment)))
												HomeActivity.this.onBackPressed();

										}
										return false;
									}
								});
					}
				});
	}

	@Override
	public void onStop() {
		((TabActivity) this.getParent()).getTabHost().getTabWidget().getChildAt(0)
				.setOnTouchListener(null);
		// The next start adds its own listener.
		getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);

		super.onStop();
	}

	/**
	 * Makes the same fragment choice as onCreate, but reads the cycle count off the UI thread. The
	 * first parameter must be a Context, and AppInfo.getInstance runs first with its result
	 * discarded.
	 */
	private class BgTask extends AsyncTask<Object, String, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {

			AppInfo.getInstance();
			Context c = (Context) params[0];
			return SyvanorDataProviderDB.getSimpleUniqueInstance(c).getCycleCount();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Fragments are only added to an empty frame, so a fragment already placed by onCreate
			// or a restore is left as it is.
			if (result.intValue() < 1) {

				FragmentManager fm = getSupportFragmentManager();
				if (fm.findFragmentById(R.id.home_frame) == null) {
					FragmentTransaction ft = fm.beginTransaction();

					NewUserHomeFragment fragment = new NewUserHomeFragment();
					ft.add(R.id.home_frame, fragment, "NewUserHome");
					ft.commitAllowingStateLoss();
				}

			} else {
				FragmentManager fm = getSupportFragmentManager();
				if (fm.findFragmentById(R.id.home_frame) == null) {
					FragmentTransaction ft = fm.beginTransaction();

					HomeFragment fragment = new HomeFragment();
					ft.add(R.id.home_frame, fragment);
					ft.commitAllowingStateLoss();
				}
			}
		}

	}
}
