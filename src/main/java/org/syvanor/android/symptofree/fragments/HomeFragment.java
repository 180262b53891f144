/*
 * Shows today's cycle status and decides on each resume whether a background sync and/or engine
 * calculation must run first. onResume compares the current time in seconds with the stored
 * last-sync and last-engine-run times. When neither is due, it calls updateView directly.
 * Otherwise it runs EngineRunner, which shows a progress dialog, optionally syncs, then
 * calculates, and redraws the view if the fragment is still visible. onPause and onPostExecute
 * coordinate through the dialog field and the user-visible hint, and syncCalcMsg must be set
 * before the task starts.
 */
package org.syvanor.android.symptofree.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.EngineUtil;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.SyncUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class HomeFragment extends Fragment {
	private FragmentActivity activity;
	private ProgressDialog progressBar;
	private final Handler progressBarHandler = new Handler();
	/**
	 * Set in onResume just before the task starts; onPreExecute reads it as the dialog's first
	 * message.
	 */
	private String syncCalcMsg = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();

		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	/**
	 * Dismisses any open dialog and clears the visible hint, so a task that finishes after this
	 * point skips updateView.
	 */
	public void onPause() {
		if ( progressBar != null ) {
			if ( progressBar.isShowing() ) {
				progressBar.dismiss();
			}
		}
		setUserVisibleHint(false);
		super.onPause();
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts a fixed key/value pair into the saved state before the framework adds its own;
		// nothing in these files reads it back.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	public void onResume() {
		super.onResume();
		setUserVisibleHint(true);

		// Seconds, the unit the 86400 (one day) thresholds below assume.
		long unixTime = System.currentTimeMillis() / 1000L;

		final SyvanorDay day = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getDayAt(SyvanorDay.getTodayNumber());

		// The engine runs unless today has both a cycle number and a cycle day and the last run is
		// at most 86400 s old; for example, a run 3600 s ago gives runEngine 0.
		int runEngine = 1;
		if ( day.getCycleNumber() == 0 || day.getCycleDay() == 0 ) {
			runEngine = 1;
		} else {
			long lastEngineRuntime = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getLastEngineRunTime();
			if ( unixTime - lastEngineRuntime <= 86400 ) {
				runEngine = 0;
			}
		}

		boolean syncMode = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).isAutoSync();
		long lastSyncTime = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getLastSyncTime();
		int runSync = 0;
		// A sync is due only with auto-sync on and more than 86400 s since the last one, so
		// exactly one day does not trigger it.
		if ( syncMode && unixTime - lastSyncTime > 86400 ) {
			runSync = 1;
		}

		// A due sync takes priority; the "sync" task still runs the engine afterwards, even when
		// runEngine is 0.
		if ( runEngine == 0 && runSync == 0 ) {
			updateView();
		}
		else if ( runSync != 0 ) {
			syncCalcMsg = getString(R.string.s2413);
			new EngineRunner().execute("sync");
		}
		else {
			syncCalcMsg = getString(R.string.s2326);
			new EngineRunner().execute("");
		}
	}

	/*
	 * Update the current view, according to current data
	 */
	private void updateView() {
		// Used below to count the days since the last observation.
		short todayCode = SyvanorDay.getTodayNumber();

		final SyvanorDay cycleDay = SyvanorDataProviderDB
				.getSimpleUniqueInstance(activity).getDayAt(SyvanorDay.getTodayNumber());
		boolean babyIconMode = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).useBabyIcon();

		// With no record for today, only the home_ll2 container is revealed.
		if (cycleDay != null) {
			final SyvanorCycle cycle = SyvanorDataProviderDB.getSimpleUniqueInstance(activity)
					.getCycle(cycleDay.getCycleNumber(), true);

			Button enterDayData = (Button) activity.findViewById(R.id.enterDayData);
			if (enterDayData != null) {
				enterDayData.setText(R.string.s1215);
				// A cycle with tempMethod 0 opens its settings, keyed by cycle number; otherwise
				// the entry screen opens for this day's position.
				enterDayData.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						Fragment fragment;
						if (cycle.tempMethod == 0) {
							fragment = new CycleSettingsFragment();
							bundle.putShort("cyclenr", cycleDay.getCycleNumber());
						} else {
							fragment = new CycleEntryFragment();
							bundle.putShort("dayPos", cycleDay.dayPos);
						}
						fragment.setArguments(bundle);
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager
								.beginTransaction();
						fragmentTransaction.replace(
							R.id.home_frame, fragment);
						fragmentTransaction.addToBackStack(null);
						// Allows the commit after state has been saved instead of throwing.
						fragmentTransaction.commitAllowingStateLoss();

					}
				});
			}

			// Output 1 and 5 show the pink sun. For 2, 4 and 3 with a special flag, babyIconMode
			// picks the baby or condom drawing. Any other value leaves the previous image.
			short output = cycleDay.getOutputVar(1);
			ImageView sun = (ImageView) activity.findViewById(R.id.fertile_img);
			if ( babyIconMode ) {
				switch ( output ) {
				case 1:
					sun.setImageResource(R.drawable.pink_sun);
					break;
				case 2:
					sun.setImageResource(R.drawable.blue_baby);
					break;
				case 3:
					if ( cycleDay.getSpecial() > 0 ) {
						sun.setImageResource(R.drawable.blue_yellow_baby_sun);
					}
					else {
						sun.setImageResource(R.drawable.yellow_sun);
					}
					break;
				case 4:
					sun.setImageResource(R.drawable.darkblue_baby);
					break;
				case 5:
					sun.setImageResource(R.drawable.pink_sun);
					break;
				}
			} else {
				switch ( output ) {
				case 1:
					sun.setImageResource(R.drawable.pink_sun);
					break;
				case 2:
					sun.setImageResource(R.drawable.blue_condom);
					break;
				case 3:
					if ( cycleDay.getSpecial() > 0 ) {
						sun.setImageResource(R.drawable.blue_yellow_condom_sun);
					}
					else {
						sun.setImageResource(R.drawable.yellow_sun);
					}
					break;
				case 4:
					sun.setImageResource(R.drawable.darkblue_condom);
					break;
				case 5:
					sun.setImageResource(R.drawable.pink_sun);
					break;
				}
			}

			// Always opens the settings of today's cycle, whatever its tempMethod.
			getView().findViewById(R.id.home_cycle_set).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment fragment = new CycleSettingsFragment();
					Bundle bundle = new Bundle();
					bundle.putShort("cyclenr", cycleDay.getCycleNumber());
					fragment.setArguments(bundle);
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.replace(
							R.id.home_frame, fragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commitAllowingStateLoss();

				}
			});

			TextView cycleDayDisplay = (TextView) activity.findViewById(R.id.cycle_day_text);
			// For cycle 3, day 12 this reads "<s1149> 3, <s2361> 12".
			cycleDayDisplay.setText(this.getString(R.string.s1149) + " "
					+ (cycleDay.getCycleNumber()) + ", "
					+ this.getString(R.string.s2361)
					+ " "
					+ (cycleDay.getCycleDay()));

			TextView dailyMessage = (TextView) activity.findViewById(R.id.day_message);
			String message = HelperUtil.getStringResource(cycleDay.getMotivID(), cycleDay, getResources());
			SpannableString messageText = HelperUtil.insertImagesIntoText(message, getResources());
			// insertImagesIntoText may return null; the plain string is shown then.
			if ( messageText != null ) {
				dailyMessage.setText(messageText);
			}
			else {
				dailyMessage.setText(message);
			}

			TextView missingDataText = (TextView) activity.findViewById(R.id.lastObservation);
			int lastObservDay = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getLastInputDay();
			// With today 500 and the last input on day 497, it reads "<s1491> 3 <s1542>"; an input
			// today or later hides the line.
			if (lastObservDay < todayCode) {
				missingDataText.setText(getString(R.string.s1491) + " "
						+ (todayCode - lastObservDay) + " " + getString(R.string.s1542));
				missingDataText.setVisibility(View.VISIBLE);
			} else {
				missingDataText.setVisibility(View.GONE);
			}

			ImageView tempMethod = (ImageView) activity.findViewById(R.id.tempMethod);
			// A tempMethod outside 1 to 3 leaves the image as it was.
			switch (cycle.tempMethod) {
			case 1:
				tempMethod.setImageResource(R.drawable.nb_bucale);
				break;
			case 2:
				tempMethod.setImageResource(R.drawable.nb_rectale);
				break;
			case 3:
				tempMethod.setImageResource(R.drawable.nb_vaginale);
				break;
			}

			TextView tempMethodLabel = (TextView) activity.findViewById(R.id.TextView02);
			tempMethodLabel.setText(R.string.s1490);

			// Cycle goal
			ImageView cycleGoal = (ImageView) activity.findViewById(R.id.goal);
			switch (cycle.goal) {
			case 1:
				cycleGoal.setImageResource(R.drawable.objectif_bb);
				break;
			case 2:
				cycleGoal.setImageResource(R.drawable.objectif_observation);
				break;
			case 3:
				cycleGoal.setImageResource(R.drawable.objectif_contraception);
				break;
			case 4:
				cycleGoal.setImageResource(R.drawable.objectif_fleur);
				break;
			}

			TextView goalLabel = (TextView) activity.findViewById(R.id.TextView03);
			goalLabel.setText(R.string.s1405);
		}

		// Shown whether or not today's record exists.
		activity.findViewById(R.id.home_ll2).setVisibility(View.VISIBLE);

	}

	/**
	 * Runs once per start from onResume. The argument "sync" adds a sync before the calculation,
	 * and the progress value "50" marks the switch from sync to calculation.
	 */
	private class EngineRunner extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... sync) {

			// Callers pass either "sync" or "", so sync[0] is never null here.
			if ( sync[0].equals("sync")) {
				SyncUtil syncUtil = new SyncUtil();
				syncUtil.runSync(activity);
			}

			// Published even without a sync, so the dialog always ends with the calculation
			// message.
			publishProgress("50");

			EngineUtil engineUtil = new EngineUtil(activity);
			engineUtil.calculate();

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.dismiss();
			// The view is redrawn only while the fragment is visible and onPause has not cleared
			// the hint.
			if (isVisible()) {
				if (getUserVisibleHint()) {
					updateView();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// No dialog is created once the fragment is detached from its activity.
			if ( isAdded() ) {
				if ( progressBar == null || !progressBar.isShowing() ) {
					// a new one unless one is showing: onPause dismisses it
					progressBar = new ProgressDialog(activity);
					progressBar.setCancelable(false);
					progressBar.setMessage(syncCalcMsg);
					progressBar.setProgress(0);
					progressBar.show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if ( progressBar.isShowing() ) {
				if ( values[0].equals("50") ) {
					// The handler was created with the fragment, so the message change runs on its
					// thread.
					progressBarHandler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setMessage(getString(R.string.s2326));
						}

					});
				}
			}
		}

	}

}
