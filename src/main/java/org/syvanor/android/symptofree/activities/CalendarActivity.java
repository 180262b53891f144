/*
 * Hosts a calendar screen inside one tab of a parent TabActivity and keeps a single fragment in
 * calendar_frame, starting with a CalendarFragment. Back on the calendar root switches to the
 * first tab. Back on a CycleSettingsFragment flagged for a first-start new user is ignored, and
 * back elsewhere pops the fragment back stack. From the first back stack change after onStart, a
 * touch handler on the second tab turns a touch release there into a back press whenever a
 * non-calendar fragment is shown. onPause and onStop clear that handler, and onStop drops the
 * listener.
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

import java.util.Calendar;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.fragments.CalendarFragment;
import org.syvanor.android.symptofree.fragments.CycleSettingsFragment;

public class CalendarActivity extends SyvanorTrackedActivity {
	/****************************** INSTANCE.ATTRIBUTES ********************************/
	public Calendar selectedCalendar;
	/**
	 * Keeps the listener added in onStart so that onStop can remove that same instance.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener;

	/****************************** INSTANCE.METHODS *******************************/
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
		// Any other fragment is replaced with a fresh calendar without a back stack entry.
		// commitAllowingStateLoss lets this run even after state is saved, though the change may
		// then not survive a restore.
		if (!(getSupportFragmentManager().findFragmentById(R.id.calendar_frame)
				instanceof CalendarFragment)) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.calendar_frame, new CalendarFragment()).commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {

		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.calendar_frame);

		// This compares the exact class, so a subclass of CalendarFragment would take the last
		// branch instead.
		if (frag.getClass() == CalendarFragment.class) {
			((TabActivity) this.getParent()).getTabHost().getTabWidget().getChildAt(0)
					.performClick();
		} else if (frag instanceof CycleSettingsFragment) {
			// While the new-user flag is set, back does nothing, so the user must finish cycle
			// settings first.
			if (!((CycleSettingsFragment) frag).firstStartNewUser) super.onBackPressed();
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
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		selectedCalendar = Calendar.getInstance();

		setContentView(R.layout.activity_calendar);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager restores the previous fragment, so a calendar is
		// only added when the frame is empty.
		if (fm.findFragmentById(R.id.calendar_frame) == null) {
			FragmentTransaction ft = fm.beginTransaction();

			CalendarFragment fragment = new CalendarFragment();
			ft.add(R.id.calendar_frame, fragment);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onPause() {

		((TabActivity) this.getParent()).getTabHost().getTabWidget().getChildAt(1)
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
						((TabActivity) CalendarActivity.this.getParent()).getTabHost()
								.getTabWidget().getChildAt(1)
								.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent e) {
										final int action = e.getAction();
										// Only a touch release is handled. Returning false leaves
										// the event to the tab's own click handling, so the tab
										// still switches as usual.
										if (action == MotionEvent.ACTION_UP) {

											Fragment currFrag = CalendarActivity.this
													.getSupportFragmentManager().findFragmentById(
															R.id.calendar_frame);
											if (!(currFrag instanceof CalendarFragment))
												CalendarActivity.this.onBackPressed();

										}
										return false;

									}

								});
					}
				});
	}

	@Override
	public void onStop() {
		((TabActivity) this.getParent()).getTabHost().getTabWidget().getChildAt(1)
				.setOnTouchListener(null);
		// The next start adds its own listener.
		getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);

		super.onStop();
	}
}
