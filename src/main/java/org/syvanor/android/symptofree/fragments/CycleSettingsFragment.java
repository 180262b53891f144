/*
 * Edits one cycle's goal, temperature method and free-text comment. onStart loads the cycle by the
 * cyclenr argument and fills missing goal or method from the previous cycle. It then highlights
 * the matching buttons through performClick, which routes through the shared click listener that
 * records goalNew and tempMethodNew. onResume reads the navigation flags, and saveValues compares
 * the pending values with the loaded cycle and writes only on a difference. It then either opens
 * the first cycle entry, reruns the engine on a background task, or goes back.
 */
package org.syvanor.android.symptofree.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdalio.syengine.SyvanorCycle;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.EngineUtil;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class CycleSettingsFragment extends Fragment {

	/**
	 * Number of the cycle to edit, read from the arguments in onStart.
	 */
	short cyclenr;
	/**
	 * Pending goal choice (1 to 4), set by the click listener and compared with cycle.goal in
	 * saveValues.
	 */
	byte goalNew;
	/**
	 * Pending temperature method (1 to 3), set like goalNew and compared with cycle.tempMethod.
	 */
	byte tempMethodNew;
	private EditText cycleComments;
	private FragmentActivity activity;
	private ProgressDialog progressBar;
	/**
	 * Day position handed on to CycleEntryFragment when this screen is part of a first entry.
	 */
	short dayPos;
	private SyvanorCycle cycle;
	boolean fromCalendar = false;
	/**
	 * When set from the arguments, saving always continues to CycleEntryFragment instead of
	 * returning.
	 */
	boolean firstEntry = false;
	public boolean firstStartNewUser = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		return inflater.inflate(R.layout.cycle_settings, container, false);
	}

	/**
	 * Each of the three fields that differs is copied into the cycle and marked modified, and a
	 * single updateCycle call covers all of them. Example: only the comment changed, so the row is
	 * written but the engine is not rerun and the screen simply goes back.
	 */
	public void saveValues() {
		boolean changed = false;
		boolean changedGoalOrTemp = false; // Only then we need to run the engine again

		if (cycle.goal != goalNew) {
			cycle.goal = goalNew;
			cycle.markAsModified();
			changed = true;
			changedGoalOrTemp = true;
		}

		if (cycle.tempMethod != tempMethodNew) {
			cycle.tempMethod = tempMethodNew;
			cycle.markAsModified();
			changed = true;
			changedGoalOrTemp = true;
		}

		String descriptionTemp = cycleComments.getText().toString();
		// A literal "null" text is stored as empty, mirroring onStart, which never displays such a
		// description.
		if (descriptionTemp == null || "null".equalsIgnoreCase(descriptionTemp)) {
			descriptionTemp = "";
		}

		if (!HelperUtil.compareString(cycle.description, descriptionTemp)) {
			cycle.description = descriptionTemp;
			cycle.markAsModified();
			changed = true;
		}

		// Nothing is written to the database when all three values match the loaded cycle.
		if (changed) {
			SyvanorDataProviderDB.getSimpleUniqueInstance(activity).updateCycle(cycle);
		}

		// The branches are exclusive and checked in this order. A first entry always moves on to
		// CycleEntryFragment and skips the engine run, even if goal or method changed.
		if (firstEntry) {
			FragmentManager fragmentManager = ((FragmentActivity) getView().getContext()).getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			CycleEntryFragment f = new CycleEntryFragment();
			Bundle args = new Bundle();
			args.putShort("dayPos", dayPos);
			args.putBoolean("firstStartNewUser", firstStartNewUser);
			// The mode is set on the fragment field rather than in the arguments bundle; the
			// arguments carry only dayPos and firstStartNewUser.
			f.mode = CycleEntryFragment.FIRST_ENTRY; 
			f.setArguments(args);
			ft.addToBackStack(null);
			// The "CycleEntry" tag lets the entry fragment be found later by tag.
			ft.replace(((View) getView().getParent()).getId(), f, "CycleEntry");
			ft.commitAllowingStateLoss();
		} else if (changedGoalOrTemp) {
			// The engine task navigates back itself once it finishes; the string argument is not
			// read.
			new EngineRunner().execute("");
		} else {
			activity.onBackPressed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle arguments = this.getArguments();
		// getShort yields 0 when the key is absent.
		cyclenr = arguments.getShort("cyclenr");
		cycleComments = (EditText) getView().findViewById(R.id.cycle_comments);

		InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// The keyboard is hidden each time the screen starts, even if the comment field held focus
		// before.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		// Allows you to hide the keyboard by clicking anywhere else except text area
		getView().findViewById(R.id.scrollView1).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only the first touch of a gesture is examined, and only while the comment field
				// is focused. A press outside its on-screen rectangle, compared in raw screen
				// coordinates, drops focus and hides the keyboard.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (cycleComments.isFocused()) {
						Rect outRect = new Rect();
						cycleComments.getGlobalVisibleRect(outRect);
						if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
							cycleComments.clearFocus();
							InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
					}
				}
				//Note: OnTouch return false in order to not to block click events (up...)
				return false;
			}
		});

		getView().findViewById(R.id.cycle_set_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveValues();
			}
		});

		// The cycle is reloaded on every onStart, so pending choices are rebuilt from stored
		// values each time the screen restarts.
		cycle = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getCycle(cyclenr, false);

		if (cycle.description != null && !"null".equalsIgnoreCase(cycle.description)) {
			cycleComments.setText(cycle.description);
		}

		// Each case resets the sibling buttons of its group to the background colour, highlights
		// the clicked one and records its number. The goal and temperature groups are handled
		// independently.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.cycle_goal1:
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal2).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal3).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal4).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.icon_selected));
					goalNew = 1;
					break;
				case R.id.cycle_goal2:
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal1).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal3).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal4).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.icon_selected));
					goalNew = 2;
					break;
				case R.id.cycle_goal3:
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal2).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal1).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal4).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.icon_selected));
					goalNew = 3;
					break;
				case R.id.cycle_goal4:
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal2).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal3).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.cycle_goal1).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.icon_selected));
					goalNew = 4;
					break;
				case R.id.tempmeasure1:
					((ViewGroup) v.getParent()).findViewById(R.id.tempmeasure2).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.tempmeasure3).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.icon_selected));
					tempMethodNew = 1;
					break;
				case R.id.tempmeasure2:
					((ViewGroup) v.getParent()).findViewById(R.id.tempmeasure1).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.tempmeasure3).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.icon_selected));
					tempMethodNew = 2;
					break;
				case R.id.tempmeasure3:
					((ViewGroup) v.getParent()).findViewById(R.id.tempmeasure2).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					((ViewGroup) v.getParent()).findViewById(R.id.tempmeasure1).setBackgroundColor(
							v.getResources().getColor(R.color.bg_color));
					v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.icon_selected));
					tempMethodNew = 3;
					break;
				}
			}
		};

		getView().findViewById(R.id.cycle_goal1).setOnClickListener(onClickListener);
		getView().findViewById(R.id.cycle_goal2).setOnClickListener(onClickListener);
		getView().findViewById(R.id.cycle_goal3).setOnClickListener(onClickListener);
		getView().findViewById(R.id.cycle_goal4).setOnClickListener(onClickListener);

		getView().findViewById(R.id.tempmeasure1).setOnClickListener(onClickListener);
		getView().findViewById(R.id.tempmeasure2).setOnClickListener(onClickListener);
		getView().findViewById(R.id.tempmeasure3).setOnClickListener(onClickListener);

		// The comment field shares the listener, but its id matches no case, so a click on it
		// changes nothing here.
		getView().findViewById(R.id.cycle_comments).setOnClickListener(onClickListener);

		// A goal of 0 means unset and is copied from cycle cycle_nb - 1 in memory only. The
		// preselection below then sets goalNew to the same value, so saveValues sees no change.
		// Example: previous goal 3 makes cycle.goal 3 and goalNew 3, and nothing is written unless
		// the user picks another goal.
		if (cycle.goal == 0) {
			//We use the value of the previous cycle
			cycle.goal = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getCycle(cycle.cycle_nb - 1, false).goal;
		}
		
		if (cycle.tempMethod == 0) {
			//We use the value of the previous cycle
			cycle.tempMethod = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getCycle(cycle.cycle_nb - 1, false).tempMethod;
		}

		// performClick runs the shared listener, which both highlights the button and sets
		// goalNew. Any value outside 1 to 4, e.g. 0 inherited from a previous cycle that was also
		// unset, selects goal 2. goalNew then differs from cycle.goal, so the next save stores it.
		switch (cycle.goal) {
		case 1:
			getView().findViewById(R.id.cycle_goal1).performClick();
			break;
		case 2:
			getView().findViewById(R.id.cycle_goal2).performClick();
			break;
		case 3:
			getView().findViewById(R.id.cycle_goal3).performClick();
			break;
		case 4:
			getView().findViewById(R.id.cycle_goal4).performClick();
			break;
		default:
			//We put something
			getView().findViewById(R.id.cycle_goal2).performClick();
		}

		// Same preselection for the method; a value outside 1 to 3 selects method 1.
		switch (cycle.tempMethod) {
		case 1:
			getView().findViewById(R.id.tempmeasure1).performClick();
			break;
		case 2:
			getView().findViewById(R.id.tempmeasure2).performClick();
			break;
		case 3:
			getView().findViewById(R.id.tempmeasure3).performClick();
			break;
		default:
			//We put something
			getView().findViewById(R.id.tempmeasure1).performClick();
		}
	}

	/**
	 * These flags are read after onStart and are used only by saveValues, which a click can
	 * trigger only once the screen is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		dayPos = getArguments().getShort("dayPos");
		firstEntry = getArguments().getBoolean("firstEntry");
		firstStartNewUser = getArguments().getBoolean("firstStartNewUser");
	}


	/**
	 * onPreExecute shows a non-cancellable progress dialog on the UI thread. doInBackground runs
	 * the engine calculation off it, and onPostExecute, back on the UI thread, closes the dialog
	 * and leaves the screen.
	 */
	private class EngineRunner extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			new EngineUtil(activity).calculate();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog of an activity destroyed meanwhile (rotated or closed) went with its window.
			if (!activity.isDestroyed()) {
				progressBar.dismiss();
			}
			// Return to cycle Page when calculations are done, unless this page was left meanwhile
			if (isAdded()) {
				activity.onBackPressed();
			}
		}

		@Override
		protected void onPreExecute() {
			// A dialog is built only while the fragment is attached, since getView and getString
			// need it, and only if none exists yet.
			if (isAdded() && progressBar == null) {
				progressBar = new ProgressDialog(getView().getContext());
				progressBar.setCancelable(false);
				progressBar.setMessage(getString(R.string.s2326));
				progressBar.setProgress(0);
				progressBar.show();
			}
		}
	}
}
