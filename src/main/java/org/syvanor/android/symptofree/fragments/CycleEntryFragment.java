/*
 * Shows and edits the entry sheet for one stored day. onCreateView loads the day, using the
 * position from setArguments or today, and picks one of two layouts from the cycle's billings and
 * palpationMode flags. onStart fills the time, temperature, problems, icon groups and notes from
 * the day's input variables and wires the click handlers. On save, saveValues turns the selected
 * icons back into byte codes and runs a chain of check methods, each of which can warn once and
 * stop the save. It then writes the changed fields into the day, widens the stored day and sync
 * ranges, and saves. When input data changed, EngineRunner syncs if enabled and recalculates in
 * the background before navigating.
 */
package org.syvanor.android.symptofree.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.SASApp;
import org.syvanor.android.symptofree.activities.GraphActivity;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;
import org.syvanor.android.symptofree.utils.AppHelper;
import org.syvanor.android.symptofree.utils.CustomAlertDialogBuilder;
import org.syvanor.android.symptofree.utils.EngineUtil;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.IconSelectClickListener;
import org.syvanor.android.symptofree.utils.SyncUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class CycleEntryFragment extends Fragment {
	/**
	 * Check state per problem, indexed like items. onStart fills it from the day's incidences, the
	 * multi-choice dialog toggles it, and saveValues turns it back into incidences.
	 */
	public boolean[] checkedItems;
	/**
	 * Labels of the checked problems in order, in an array of items.length slots whose unused tail
	 * stays null; joined for the tV_problems text.
	 */
	public String[] checkedItemsStrings;
	public String[] items;
	/**
	 * Ids of the views tagged "selected" in the icon groups, rebuilt from scratch on each save.
	 */
	public List<Integer> selected;
	private SyvanorDay day;
	/**
	 * Position of the day to show, -1 until setArguments sets it. Any value of 0 or below makes
	 * onCreateView and EngineRunner load today instead.
	 */
	private short dayPos = -1;
	private TextView tvTime;
	public static int NORMAL_ENTRY = 0;
	public static int FIRST_ENTRY = 1;
	/**
	 * With FIRST_ENTRY, onStart clicks blood_GU3 after loading the stored values, so that button
	 * overrides the stored blood value.
	 */
	public int mode = NORMAL_ENTRY;
	int height;

	/**
	 * Read in onStart. When true, showWarning shows nothing and saveValues ignores every failed
	 * check.
	 */
	private boolean expertMode;
	/**
	 * Each m_alreadyWarned flag lets its check stop the save only the first time, so the next save
	 * with the same input passes. The elixir and JS flags reset when their condition clears; the
	 * time and blood flags are never reset within this instance.
	 */
	private boolean m_alreadyWarnedElixir;
	private boolean m_alreadyWarnedTime;
	private boolean m_alreadyWarnedBlood;
	private boolean m_alreadyWarnedBloodAtBlue;
	private boolean m_alreadyWarnedJS;

	boolean palpation;
	/**
	 * Set in onStart when the day two or three positions back has output variable 3 equal to 1;
	 * checkElxKillsJS does nothing unless it is true.
	 */
	private boolean elxCancelsJS;
	/**
	 * True when the day's phase is 2 or 4 and its cycle day is at least 5; checkElixirRequired
	 * always passes unless it is true.
	 */
	private boolean elixirRequired;
	private ProgressDialog progressBar;
	AlertDialog problemDialog = null;
	/**
	 * Current temperature in Celsius, with 0 meaning none. It is set from the day, by the dialog's
	 * text watcher, or zeroed by time_temp_NONE, and saveValues converts it to a byte code.
	 */
	double temp = 0;
	/**
	 * Formatted form of temp; the temperature dialog's OK copies it into tv_temp when the value is
	 * in range.
	 */
	String temperatureText = "0.00°C";
	/**
	 * Stored time code from input variable 3, where 0 means none; zeroed by time_temp_NONE.
	 */
	byte time = 0;
	private EditText tvNotes;
	/**
	 * A value of 1 selects Fahrenheit for display and entry. It is read from the database
	 * preferences and becomes 2 when that lookup throws a NullPointerException.
	 */
	private int useFahrenheit;
	/**
	 * Temperature byte as loaded. checkTempChanged warns once when a save carries a different
	 * value and then sets this to 0.
	 */
	private byte m_temperatureOnLoad = 0;
	/**
	 * Set by onTextChanged when one character was replaced. afterTextChanged then deletes a
	 * character instead of appending a decimal point.
	 */
	private boolean backPressed = false;
	private FragmentActivity activity;
	public int hour;
	public int minute;
	/**
	 * Set when the shown breastfeeding value is 1, 2 or 4. setAdvice then uses advice 2238 if the
	 * cycle's baseline count is above 0.
	 */
	private boolean showWarningAboutBaseline = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so dayPos, day, the warning flags and
		// the temperature fields survive.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// EngineRunner and the dialogs use activity.
		activity = getActivity();
		height = AppHelper.getScreenHeight(activity);

		// The day is loaded again on every view creation; dayPos 0 or -1 falls back to today's
		// position.
		if (dayPos > 0) {
			day = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getDayAt(dayPos);
		} else {
			day = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getDayAt(SyvanorDay.getTodayNumber());
		}
		SyvanorCycle cycle = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getCycle(day.getCycleNumber(), false);

		// The layout choice sets palpation, which decides whether onStart and saveValues use the
		// separate elixir and feel buttons or the combined elix_feel buttons.
		if (cycle.billings || cycle.palpationMode) {
			palpation = true;
			return inflater.inflate(R.layout.zyklusblatt, container, false);
		} else {
			palpation = false;
			return inflater.inflate(R.layout.zyklusblatt2, container, false);
		}
	}

	@Override
	public void onPause() {
		// Dismisses a progress dialog left showing by EngineRunner so it does not stay on screen
		// while the fragment is paused.
		if (progressBar != null && progressBar.isShowing()) {
			progressBar.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds one fixed entry before the superclass saves its state, so outState is never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Prefers the database preferences and falls back to the default shared preferences only
		// when those are null.
		if (SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getPreferences() != null) {
			expertMode = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getPreferences().getInt("expert") == 1;
		} else {
			expertMode = PreferenceManager.getDefaultSharedPreferences(activity).getInt("expert", 0) == 1;
		}
		// A press outside the focused notes field clears its focus and hides the keyboard.
		// Returning false lets the scroll view still handle the same touch.
		getView().findViewById(R.id.scrollView1).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && v.findViewById(R.id.tv_notes).isFocused()) {
					Rect outRect = new Rect();
					v.findViewById(R.id.tv_notes).getGlobalVisibleRect(outRect);
					if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
						v.findViewById(R.id.tv_notes).clearFocus();
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
				return false;
			}
		});

		TextView tv = (TextView) getView().findViewById(R.id.day_date);
		// The header shows the date, the cycle number and the cycle day, and shows 1 where either
		// number is 0.
		tv.setText(HelperUtil.getDateForDay(dayPos, true) + ", " + getString(R.string.s1149) + " " + (day.getCycleNumber() == 0 ? "1" : day.getCycleNumber())
		        + ", " + getString(R.string.s2361) + " " + (day.getCycleDay() == 0 ? "1" : day.getCycleDay()));

		getView().findViewById(R.id.infoBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The info button copies the current cycle_hints text, set by setAdvice or
				// selectTemperature, into a popup built on the parent activity's context.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity.getParent());
				LayoutInflater inflater = activity.getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.cycle_entry_popup, null);
				builder.setTitle("");
				CharSequence text = ((TextView) getView().findViewById(R.id.cycle_hints)).getText();
				((TextView) dialogView.findViewById(R.id.tv_daymessage)).setText(text);
				builder.setInverseBackgroundForced(true);
				builder.setView(dialogView);
				builder.show();
			}
		});
		// timeDefault stays 0 when the database preferences are null. It is copied into a final so
		// the listeners below can capture it.
		int time1 = 0;
		if (SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getPreferences() != null) {
			time1 = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getPreferences().getInt("timeDefault");
		}
		final int timeDefault = time1;
		if (day != null) {
			time = day.getInputVar(3);
		}

		tvTime = (TextView) getView().findViewById(R.id.tv_Time);
		// Text already in the field, such as a picked time, is kept. An empty or "-" field shows
		// the stored time, or timeDefault when the stored time is 0.
		if (tvTime.getText().equals("") || tvTime.getText().equals("-")) {
			String formattedTime = time > 0 ? SyvanorDay.getTimeHuman(time, true) : SyvanorDay.getTimeHuman(timeDefault, true);
			tvTime.setText(formattedTime);
		}
		tvTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Seeds the picker from the stored time, or from timeDefault, when the field is
				// empty or "-". Otherwise it splits the shown text at the colon, so "7:30" gives
				// hour 7 and minutes 30; text without a colon leaves hour and minutes unset here.
				TimePickerFragment newFragment = new TimePickerFragment();
				if (tvTime.getText().equals("") || tvTime.getText().equals("-")) {

					if (time > 0) {
						newFragment.hour = HelperUtil.getHour(time);
						newFragment.minutes = HelperUtil.getMinute(time);
					} else {
						newFragment.hour = HelperUtil.getHour(timeDefault);
						newFragment.minutes = HelperUtil.getMinute(timeDefault);
					}
				} else {
					String formattedTime = (String) tvTime.getText();
					if (formattedTime.contains(":")) {
						String[] timeStamp = formattedTime.split(":");
						int hours = Integer.valueOf(timeStamp[0]);
						int minutes = Integer.valueOf(timeStamp[1]);
						newFragment.hour = hours;
						newFragment.minutes = minutes;
					}
				}
				newFragment.show(getFragmentManager(), "timePicker");
			}
		});
		// Repeats the tvTime listener, so tapping either the icon or the text opens the same
		// seeded picker.
		getView().findViewById(R.id.imageView_time).setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerFragment newFragment = new TimePickerFragment();
				if (tvTime.getText().equals("") || tvTime.getText().equals("-")) {

					if (time > 0) {
						newFragment.hour = HelperUtil.getHour(time);
						newFragment.minutes = HelperUtil.getMinute(time);
					} else {
						newFragment.hour = HelperUtil.getHour(timeDefault);
						newFragment.minutes = HelperUtil.getMinute(timeDefault);
					}
				} else {
					String formattedTime = (String) tvTime.getText();
					if (formattedTime.contains(":")) {
						String[] timeStamp = formattedTime.split(":");
						int hours = Integer.valueOf(timeStamp[0]);
						int minutes = Integer.valueOf(timeStamp[1]);
						newFragment.hour = hours;
						newFragment.minutes = minutes;
					}
				}
				newFragment.show(getFragmentManager(), "timePicker");
			}
		});

		items = getResources().getStringArray(R.array.problems);
		checkedItemsStrings = new String[items.length];
		checkedItems = new boolean[items.length];
		// The day's incidences are converted with convertIncidencesToApp, the inverse of the
		// convertIncidencesToWeb call in saveValues, and deduplicated. Each resulting index marks
		// checkedItems and fills checkedItemsStrings in order. For example, {2, 5} sets
		// checkedItems[2] and checkedItems[5] and gives labels items[2], items[5].
		byte[] incidences = day.getAllIncidences();
		if (incidences != null) {
			incidences = AppHelper.convertIncidencesToApp(incidences);
			incidences = AppHelper.removeDuplicateValues(incidences);
		}
		if (incidences != null && incidences.length > 0) {

			for (int i = 0; i < incidences.length; i++) {
				checkedItemsStrings[i] = items[incidences[i]];
				checkedItems[incidences[i]] = true;
			}

			tv = (TextView) getView().findViewById(R.id.tV_problems);
			tv.setText(getResources().getString(R.string.s2136) + ": " + AppHelper.implode(", ", checkedItemsStrings));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
		builder.setTitle(R.string.s2136);
		// The listener writes straight into checkedItems, so toggles made before the dialog is
		// dismissed without OK still reach the next save.
		builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedItems[which] = isChecked;
			}
		});
		builder.setIcon(getResources().getDrawable(R.drawable.gris_nuage));
		builder.setPositiveButton(R.string.s2422, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK rebuilds the label list from checkedItems in item order, leaving unused slots
				// null, and refreshes tV_problems.
				String tempProblems[] = new String[items.length];
				int counter = 0;
				for (int i = 0; i < items.length; i++) {
					if (checkedItems[i]) {
						tempProblems[counter] = items[i];
						counter++;
					}
				}
				checkedItemsStrings = tempProblems;
				TextView tv = (TextView) getView().findViewById(R.id.tV_problems);
				tv.setText(getResources().getString(R.string.s2136) + ": " + AppHelper.implode(", ", checkedItemsStrings));
				dialog.dismiss();
			}
		});
		// The dialog is built once per onStart and shown again on each tap, so it keeps its check
		// state between taps.
		problemDialog = builder.create();
		getView().findViewById(R.id.tV_problems).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				problemDialog.show();
			}
		});
		// Children 2 to 7 of cycle_all_ll are the icon groups. Every child gets an
		// IconSelectClickListener, and saveValues later reads the views tagged "selected" in the
		// same groups.
		for (int i = 2; i < 8; i++) {
			ViewGroup grpView = (ViewGroup) ((ViewGroup) getView().findViewById(R.id.cycle_all_ll)).getChildAt(i);
			for (int j = 0; j < grpView.getChildCount(); j++) {
				grpView.getChildAt(j).setOnClickListener(new IconSelectClickListener());
			}
		}

		try {
			useFahrenheit = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getPreferences().getInt("useFahrenheit");
		} catch (NullPointerException npe) {
			useFahrenheit = 2;
			Log.e(CycleEntryFragment.class.getName(), "", npe);
			DefaultExceptionHandler.writeExtraStcktrace(CycleEntryFragment.class.getName(), npe);
		}
		temperatureText = "-";
		if (day != null) {
			// getTemperature turns the stored byte into degrees. A result of 0 or below leaves the
			// field at "-".
			double temp1 = HelperUtil.getTemperature(day.getInputVar(2));
			if (temp1 > 0) {
				temp = temp1;
				temperatureText = HelperUtil.formatTemprature(temp, useFahrenheit == 1);
			}
		}
		final TextView tvTemp = (TextView) getView().findViewById(R.id.tv_temp);
		tvTemp.setText(temperatureText);
		tvTemp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTemperature(tvTemp, timeDefault);
			}
		});
		getView().findViewById(R.id.imageView_temperature).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTemperature(tvTemp, timeDefault);
			}
		});
		// time_temp_NONE clears both time and temperature and marks itself; the temperature
		// dialog's OK makes its background transparent again.
		getView().findViewById(R.id.time_temp_NONE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				tvTime.setText("-");
				tvTemp.setText("-");
				temp = 0;
				time = 0;
				v.setBackgroundResource(R.drawable.icon_selected);
			}
		});

		// Auto-selects the option for no time or temperature when neither a time nor a temperature
		// is stored.
		if (temp <= 0 && time <= 0) {
			getView().findViewById(R.id.time_temp_NONE).performClick();
		}
		getView().findViewById(R.id.tv_pers_settings).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens personal settings for this day's cycle in place of this fragment's
				// container, added to the back stack.
				PersSettingsFragment pers = new PersSettingsFragment();
				Bundle args = new Bundle();
				args.putShort("cyclenr", day.getCycleNumber());
				pers.setArguments(args);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(((View) getView().getParent()).getId(), pers);
				transaction.addToBackStack(null);
				transaction.commitAllowingStateLoss();
			}
		});

		// select the "none" option of every group by default
		getView().findViewById(R.id.blood_NONE).performClick();
		if (palpation) {
			getView().findViewById(R.id.elixir_NONE).performClick();
			getView().findViewById(R.id.feel_NONE).performClick();
		} else {
			getView().findViewById(R.id.elix_feel_none).performClick();
		}
		getView().findViewById(R.id.sex_NONE).performClick();
		getView().findViewById(R.id.breastfeeding_NONE).performClick();

		// select the stored values
		if (day != null) {
			// Input variable 0 maps values 1 to 3 onto the blood buttons; any other value keeps
			// blood_NONE selected.
			byte inputValue = day.getInputVar(0);
			switch (inputValue) {
				case 1:
					getView().findViewById(R.id.blood_GU1).performClick();
					break;
				case 2:
					getView().findViewById(R.id.blood_GU2).performClick();
					break;
				case 3:
					getView().findViewById(R.id.blood_GU3).performClick();
					break;
			}

			// In the palpation layout, variable 1 picks an elixir button for values 1 to 4, and
			// variable 4 picks a feel button for 1 to 3 or 11 to 13.
			if (palpation) {
				inputValue = day.getInputVar(1);
				switch (inputValue) {
					case 1:
						getView().findViewById(R.id.elixir_ELX).performClick();
						break;
					case 2:
						getView().findViewById(R.id.elixir_ELM).performClick();
						break;
					case 3:
						getView().findViewById(R.id.elixir_NOY).performClick();
						break;
					case 4:
						getView().findViewById(R.id.elixir_NOX).performClick();
						break;
				}
				inputValue = day.getInputVar(4);
				switch (inputValue) {
					case 1:
						getView().findViewById(R.id.feel_FDRY).performClick();
						break;
					case 2:
						getView().findViewById(R.id.feel_FWET).performClick();
						break;

					case 3:
						getView().findViewById(R.id.feel_FWAV).performClick();
						break;
					case 11:
						getView().findViewById(R.id.feel_PLOW).performClick();
						break;
					case 12:
						getView().findViewById(R.id.feel_PMID).performClick();
						break;
					case 13:
						getView().findViewById(R.id.feel_PHI).performClick();
						break;
				}

			} else {
				// In the combined layout, variables 1 and 4 together pick one button. For 1 and 2,
				// any nonzero variable 4 picks the FWAV variant. For 4, only variable 4 values 0
				// to 2 map to a button. For 3, the parent of elixir_NOY is clicked and variable 4
				// is ignored.
				inputValue = day.getInputVar(1);
				byte feeledMucus = day.getInputVar(4);
				switch (inputValue) {
					case 1:
						switch (feeledMucus) {
							case 0:
								getView().findViewById(R.id.elix_feel_ELX_NONE).performClick();
								break;
							default:
								getView().findViewById(R.id.elix_feel_ELX_FWAV).performClick();
								break;
						}
						break;
					case 2:
						switch (feeledMucus) {
							case 0:
								getView().findViewById(R.id.elix_feel_ELM_NONE).performClick();
								break;
							default:
								getView().findViewById(R.id.elix_feel_ELM_FWAV).performClick();
								break;
						}
						break;
					case 3:
						View yeahButton = getView().findViewById(R.id.elixir_NOY);
						((View) yeahButton.getParent()).performClick();
						break;
					case 4:
						switch (feeledMucus) {
							case 0:
								getView().findViewById(R.id.elix_feel_NOX_none).performClick();
								break;
							case 1:
								getView().findViewById(R.id.elix_feel_NOX_FDRY).performClick();
								break;
							case 2:
								getView().findViewById(R.id.elix_feel_NOX_FWET).performClick();
								break;
						}
						break;

				}

			}

			inputValue = day.getInputVar(5);
			switch (inputValue) {
				case 1:
					getView().findViewById(R.id.sex_SEX).performClick();
					break;
				case 2:
					getView().findViewById(R.id.sex_SEP).performClick();
					break;
			}

			// A stored 0 shows a previous day's breastfeeding value of 1, 2 or 4 instead. Values
			// 1, 2 and 4 also set showWarningAboutBaseline for setAdvice.
			inputValue = day.getInputVar(6);
			if (inputValue == 0) {
				// check last value before!
				byte lastValue = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getLastBreastfeedingValue(day.getDayPos());
				if (lastValue == 1 || lastValue == 2 || lastValue == 4) {
					inputValue = lastValue;
				}
			}
			switch (inputValue) {
				case 1:
					getView().findViewById(R.id.breastfeeding_TOTAL).performClick();
					showWarningAboutBaseline = true;
					break;
				case 2:
					getView().findViewById(R.id.breasfeeding_PARTIAL).performClick();
					showWarningAboutBaseline = true;
					break;
				case 3:
					getView().findViewById(R.id.breastfeeding_NONE).performClick();
					break;
				case 4:
					getView().findViewById(R.id.breasfeeding_PREMENO).performClick();
					showWarningAboutBaseline = true;
					break;
			}
		}
		tvNotes = (EditText) getView().findViewById(R.id.tv_notes);

		// A remark of "", "null" or "0" leaves the notes empty. A remark starting "#:" selects a
		// smiley for a following "(", ")" or "|" and loses its first three characters in every
		// case, so "#:)tired" selects smiley_happy and shows "tired". saveValues writes the same
		// prefix back.
		String remark = day.getRemark();
		getView().findViewById(R.id.smiley_none).performClick();
		if (remark != null && !"".equals(remark) && !"null".equals(remark) && !"0".equals(remark)) {
			if (remark.startsWith("#:") && remark.length() > 2) {
				switch (remark.charAt(2)) {
					case '(':
						getView().findViewById(R.id.smiley_sad).performClick();
						break;
					case ')':
						getView().findViewById(R.id.smiley_happy).performClick();
						break;
					case '|':
						getView().findViewById(R.id.smiley_mhm).performClick();
						break;
				}
				remark = remark.substring(3);
			}
			tvNotes.setText(remark);
		}

		getView().findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveValues();
			}
		});
		// This runs after the stored values are loaded, so in first-entry mode blood_GU3 replaces
		// any stored blood value.
		if (mode == FIRST_ENTRY) {
			getView().findViewById(R.id.blood_GU3).performClick();
		}
		// Must follow the breastfeeding switch, because setAdvice reads showWarningAboutBaseline.
		setAdvice();
		SyvanorDay threeDaysBefore = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getDayAt((short) (day.dayPos - 3));
		elxCancelsJS = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getDayAt((short) (day.dayPos - 2)).getOutputVar(3) == 1
		        || threeDaysBefore.getOutputVar(3) == 1;

		short phase = day.getPhase();
		// Snapshots taken here feed the checks in saveValues: elixirRequired for
		// checkElixirRequired and m_temperatureOnLoad for checkTempChanged.
		elixirRequired = (phase == 2 || phase == 4) && day.getCycleDay() >= 5;
		m_temperatureOnLoad = day.getInputVar(2);
	}

	/**
	 * Opens the temperature dialog and first switches cycle_hints to a temperature hint. OK keeps
	 * a value from 35.8 to 37.6 °C and fills an empty time field with timeDefault when that is
	 * positive. For example, typing 38.0 and pressing OK shows the high warning and puts temp back
	 * to its value on opening; pressing OK on an empty field leaves temp at 0, which shows the low
	 * warning.
	 */
	private void selectTemperature(final TextView tvTemp, final int timeDefault) {
		TextView tvDetails = (TextView) getView().findViewById(R.id.cycle_hints);
		tvDetails.setText(R.string.s2142);
		final AlertDialog.Builder b = new AlertDialog.Builder(activity);
		// The watcher below takes up each typed value; a cancel puts back the one shown.
		final double tempOnOpen = temp;
		LayoutInflater inflater = getLayoutInflater(null);
		View view = inflater.inflate(R.layout.dialog_temp, null);
		b.setView(view);
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getView().findViewById(R.id.time_temp_NONE).setBackgroundColor(getResources().getColor(R.color.transparent));
				dialog.dismiss();
				// temp is in Celsius here, so only 35.8 to 37.6 °C is accepted. Values outside
				// that range put back the temperature shown and show a warning instead of updating
				// the field.
				if (temp > 37.6) {
					temp = tempOnOpen;
					AlertDialog.Builder b = new AlertDialog.Builder(activity);
					b.setTitle(R.string.s1719);
					b.setMessage(R.string.s2217);
					b.setNeutralButton(android.R.string.ok, new AlertDialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					b.show();
				} else if (temp < 35.8) {
					temp = tempOnOpen;
					AlertDialog.Builder b = new AlertDialog.Builder(activity);
					b.setTitle(R.string.s1719);
					b.setMessage(R.string.s2218);
					b.setNeutralButton(android.R.string.ok, new AlertDialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					b.show();
				} else {
					tvTemp.setText(temperatureText);
					if (tvTime.getText().equals("") || tvTime.getText().equals("-")) {
						if (timeDefault > 0) {
							String formattedTime = SyvanorDay.getTimeHuman(timeDefault, true);
							tvTime.setText(formattedTime);
						}
					}
				}
			}
		};
		DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		b.setPositiveButton(android.R.string.ok, buttonListener);
		b.setNegativeButton(android.R.string.cancel, negativeClickListener);
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				temp = tempOnOpen;
			}
		});
		b.setIcon(R.drawable.gris_fonce_temperature);
		b.setTitle(R.string.s2407);
		AlertDialog dialog = b.show();
		// The unit label is set on the shown dialog, because findViewById on the dialog needs its
		// view inflated, which b.show() does.
		if (useFahrenheit == 1) {
			((TextView) dialog.findViewById(R.id.tv_degree)).setText(" °F");
		} else {
			((TextView) dialog.findViewById(R.id.tv_degree)).setText(" °C");

		}

		if (useFahrenheit == 1) {
			temp = temp * 1.8 + 32;
		}
		final EditText editTemp = (EditText) dialog.findViewById(R.id.tv_temprature);
		if (useFahrenheit == 1) {
			temp = (temp - 32) / 1.8;
		}
		// Rounds to the nearest 0.05 before prefilling, e.g. 36.53 × 20 = 730.6, rounded to 731,
		// divided by 20 = 36.55.
		temp = (double) Math.round(temp * 20) / 20;
		temperatureText = HelperUtil.formatTemprature(temp, useFahrenheit == 1);
		// The field is prefilled only when a temperature exists, so an empty field stands for
		// none.
		if (temp > 0)
			editTemp.setText(temperatureText);

		editTemp.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus, a zero entry in either scale ("0.00" °C or "32.00" °F) is cleared and
				// the cursor moves to the end of the text.
				if (hasFocus) {
					EditText ed = (EditText) v;
					if (ed.getText().toString().equals("0.00") || ed.getText().toString().equals("32.00")) {
						ed.setText("");

					}
					String string = ed.getText().toString();

					if (string.length() > 0)
						ed.setSelection(string.length());

				}
			}
		});
		editTemp.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A value of 1 for before means one character was replaced, which while typing is
				// a deletion.
				if (before == 1) {
					backPressed = true;
				} else {
					backPressed = false;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// After two typed characters a point is appended, so typing 3, 6 and 5 gives
				// "36.5". When the length drops to two by a deletion, such as "36." back to "36",
				// the second digit goes too, leaving "3".
				if (s.length() == 2 && !backPressed) {
					s.append(".");
				} else if (s.length() == 2 && backPressed) {
					s.delete(1, 2);
				}
				try {
					// Parsing "36." works and gives 36.0. Input that cannot be parsed, such as an
					// empty field, leaves temp unchanged.
					temp = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
					// keep the previous value on unparsable input, which is already in Celsius
					return;
				}
				// Fahrenheit entries are converted to Celsius before rounding, e.g. 98.6 °F gives
				// (98.6 − 32) / 1.8 = 37.0.
				if (useFahrenheit == 1) {
					temp = temp - 32;
					temp = temp / 1.8;
				}
				temp = (double) Math.round(temp * 20) / 20;
				temperatureText = HelperUtil.formatTemprature(temp, useFahrenheit == 1);

			}
		});
	}

	/**
	 * Fills cycle_hints. Expert mode always uses advice 1432. Otherwise, a baseline count above 0
	 * together with showWarningAboutBaseline uses 2238 as plain text, advice id 0 uses 1162, and
	 * any other id uses the day's own advice. The text with images from insertImagesIntoText is
	 * shown, or the plain string when that returns null.
	 */
	private void setAdvice() {
		String stringWithPics;
		SpannableString s;
		if (expertMode) {
			stringWithPics = HelperUtil.getStringResource((short) 1432, getResources());
			s = HelperUtil.insertImagesIntoText(stringWithPics, getResources());
			if (s != null) {
				TextView textView = (TextView) getView().findViewById(R.id.cycle_hints);
				textView.setText(s);
			} else {
				TextView textView = (TextView) getView().findViewById(R.id.cycle_hints);
				textView.setText(stringWithPics);
			}
		} else {
			int countBaseline = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getBaselineCount(day.getCycleNumber(), day.getDayPos());
			String str;
			if (countBaseline > 0 && showWarningAboutBaseline) {
				str = HelperUtil.getStringResource((short) 2238, getResources());
				TextView textView = (TextView) getView().findViewById(R.id.cycle_hints);
				textView.setText(str);
			} else if (day.getAdviceID() == 0) {
				stringWithPics = HelperUtil.getStringResource((short) 1162, getResources());
				s = HelperUtil.insertImagesIntoText(stringWithPics, getResources());
				if (s != null) {
					TextView textView = (TextView) getView().findViewById(R.id.cycle_hints);
					textView.setText(s);
				} else {
					TextView textView = (TextView) getView().findViewById(R.id.cycle_hints);
					textView.setText(stringWithPics);
				}
			} else {
				stringWithPics = HelperUtil.getStringResource(day.getAdviceID(), getResources());
				s = HelperUtil.insertImagesIntoText(stringWithPics, getResources());
				if (s != null) {
					TextView textView = (TextView) getView().findViewById(R.id.cycle_hints);
					textView.setText(s);
				} else {
					TextView textView = (TextView) getView().findViewById(R.id.cycle_hints);
					textView.setText(stringWithPics);
				}
			}
		}
	}

	public void checkEmptyTime(byte tempValue, byte time, boolean neglectOldTime) {
		if (tempValue != 0 && time != 0 && tempValue > 0 && time == 0) {
			int timeDefault = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getPreferences().getInt("timeDefault");
			if (timeDefault > 0) {
				day.getInputVar(3);
				day.setInputDataField((byte) 3, (byte) timeDefault);
			}
		}
	}

	/**
	 * Warns and returns false only on a save where elixir is required but neither elixir nor blood
	 * is entered and no warning was given yet. Entering either resets the flag, so a later
	 * omission warns again.
	 */
	boolean checkElixirRequired(byte elixir, byte blood) {

		if (!elixirRequired) {
			// not required
			return true;
		}
		if (elixir > 0 || blood > 0) {
			m_alreadyWarnedElixir = false;
			return true;
		}
		if (!m_alreadyWarnedElixir) {
			m_alreadyWarnedElixir = true;
			showWarning(2176);
			return false;
		}
		return true;
	}

	/**
	 * A temperature without a time warns once.
	 */
	boolean checkTempTime(byte tempValue, byte time) {

		if (tempValue <= 0 || time > 0) {
			// no temperature entered
			// or time filled
			return true;
		}

		if (!m_alreadyWarnedTime) {
			m_alreadyWarnedTime = true;
			showWarning(2200);
			return false;
		}

		return true;
	}

	/**
	 * A warning is needed when the first two arguments sum above 0 and either blood is above 0 or
	 * this is cycle day 1 to 4. The flag stays set after the first warning, so this warns at
	 * most once per fragment instance.
	 */
	boolean checkBlood(byte elixir, byte fluid, byte blood) {
		boolean needVarBlood = false;
		short cycleDay = day.getCycleDay();
		// The byte sum is computed as an int. For example, elixir 1 and fluid 0 with blood 0 gives
		// true on cycle day 3 and false on cycle day 6.
		needVarBlood = elixir + fluid > 0 && ((blood > 0) || ((cycleDay <= 4) && (cycleDay >= 1)));
		if (!needVarBlood) {
			return true;
		}

		if (!m_alreadyWarnedBlood) {
			m_alreadyWarnedBlood = true;
			showWarning(2192);
			return false;
		}

		m_alreadyWarnedBlood = true;
		return true;
	}

	/**
	 * Warns once when blood is entered in phase 2 or 4, but only while checkBlood has not warned.
	 * Once checkBlood has warned, this check always passes.
	 */
	boolean checkBloodAtBluePhase(byte blood) {
		boolean needVarBlood;
		short phase = day.getPhase();
		needVarBlood = blood > 0 && (phase == 2 || phase == 4) && !m_alreadyWarnedBlood;
		if (!needVarBlood) {
			return true;
		}

		if (!m_alreadyWarnedBloodAtBlue) {
			m_alreadyWarnedBloodAtBlue = true;
			showWarning(1157);
			return false;
		}

		m_alreadyWarnedBloodAtBlue = true;

		return true;
	}

	/**
	 * Only applies when elxCancelsJS was set in onStart. It triggers on elixir 1 or 2, fluid 3 or
	 * 13, or breastfeeding 2 or 4 together with blood above 0.
	 */
	boolean checkElxKillsJS(byte elixir, byte fluid, short breastfeeding, byte blood) {
		if (!elxCancelsJS) {
			return true;

		}

		// need if elixir, blood, fluid or breastfeeding
		boolean needVarJS;
		// For example, elixir 3 and fluid 0 fail the first rule, but breastfeeding 2 with blood 1
		// still makes the warning needed.
		needVarJS = elixir == 1 || elixir == 2 || (fluid == 13 || fluid == 3);
		if (!needVarJS) {
			needVarJS = (breastfeeding == 4 || breastfeeding == 2) && blood > 0;
		}

		if (!needVarJS) {
			m_alreadyWarnedJS = false;
			return true;
		}

		if (!m_alreadyWarnedJS) {
			m_alreadyWarnedJS = true;
			showWarning(2262);
			return false;
		}
		return true;
	}

	/**
	 * Warns once when a temperature was stored on load and the save carries a different byte,
	 * including 0 for a cleared temperature. Zeroing m_temperatureOnLoad makes every later save
	 * pass.
	 */
	boolean checkTempChanged(byte tempValue) {
		if (m_temperatureOnLoad > 0 && tempValue != m_temperatureOnLoad) {
			showWarning(2257);
			m_temperatureOnLoad = 0;
			return false;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinearLayout relLayout = (LinearLayout) getView().findViewById(R.id.buttonlayout);
		Rect rect = new Rect();
		getView().findViewById(R.id.tV_problems).getGlobalVisibleRect(rect);
		if (relLayout != null) {
			// Left padding of half the screen width pushes the button row's content to the right;
			// the step is skipped when the inflated layout has no buttonlayout.
			relLayout.setPadding(AppHelper.getScreenWidth(activity) / 2, 4, 4, 4);
		}
	}

	/**
	 * Collects the screen's state into byte codes, runs the checks, writes what changed into the
	 * day, updates the day and sync ranges, saves, and then either starts EngineRunner or
	 * navigates directly.
	 */
	private void saveValues() {
		Tracker t = ((SASApp) activity.getApplication()).getDefaultTracker();
		t.setScreenName("CycleEntry");
		// The analytics event is sent on every tap, before any check can stop the save.
		t.send(new HitBuilders.EventBuilder()
		    .setCategory("ui_event")
		    .setAction("save_values")
		    .setLabel("user_enter_day")
		    .build());
		byte temp, time;
		boolean someChange = false;
		boolean filledInputData = false;

		byte newInt = 0;
		byte elixir = 0;
		byte blood = 0;
		byte fluid = 0;
		byte sex = 0;
		byte breastfeeding = 0;
		String newRemark = "";

		String timeString = tvTime.getText().toString();
		time = HelperUtil.parseTime(timeString);

		// this.temp is the Celsius double; from here on, the local byte temp shadows it.
		temp = HelperUtil.parseTempearture(this.temp);

		selected = new ArrayList<Integer>();
		// Walks the same groups 2 to 7 that onStart wired. In the combined layout, the children of
		// groups 3 and 4 are containers whose first two children carry their own tags, so those
		// ids are collected too.
		for (int i = 2; i < 8; i++) {
			ViewGroup grpView = (ViewGroup) ((ViewGroup) getView().findViewById(R.id.cycle_all_ll)).getChildAt(i);
			for (int j = 0; j < grpView.getChildCount(); j++) {
				if ("selected".equals(grpView.getChildAt(j).getTag()))
					selected.add(grpView.getChildAt(j).getId());
				if (!palpation) {
					if ((i == 3 || i == 4) && grpView.getChildAt(j) != null) {
						if (((ViewGroup) grpView.getChildAt(j)).getChildAt(0).getTag().equals("selected")) {
							selected.add(((ViewGroup) grpView.getChildAt(j)).getChildAt(0).getId());
						}
						if (((ViewGroup) grpView.getChildAt(j)).getChildAt(1).getTag().equals("selected")) {
							selected.add(((ViewGroup) grpView.getChildAt(j)).getChildAt(1).getId());
						}
					}
				}
			}
		}

		if (selected.contains(R.id.blood_GU1))
			blood = 1;
		else if (selected.contains(R.id.blood_GU2))
			blood = 2;
		else if (selected.contains(R.id.blood_GU3))
			blood = 3;
		newInt = blood;
		// Each chain takes the first matching id in the listed order, so elixir_NOX wins when
		// several are tagged. Groups with no matching id keep 0.
		if (selected.contains(R.id.elixir_NOX))
			elixir = 4;
		else if (selected.contains(R.id.elixir_ELX))
			elixir = 1;
		else if (selected.contains(R.id.elixir_ELM))
			elixir = 2;
		else if (selected.contains(R.id.elixir_NOY))
			elixir = 3;
		else
			elixir = 0;
		if (selected.contains(R.id.feel_FDRY))
			fluid = 1;
		else if (selected.contains(R.id.feel_FWET))
			fluid = 2;
		else if (selected.contains(R.id.feel_FWAV))
			fluid = 3;
		else if (selected.contains(R.id.feel_PLOW))
			fluid = 11;
		else if (selected.contains(R.id.feel_PMID))
			fluid = 12;
		else if (selected.contains(R.id.feel_PHI))
			fluid = 13;
		
		if (selected.contains(R.id.sex_SEX))
			sex = 1;
		else if (selected.contains(R.id.sex_SEP))
			sex = 2;

		// NONE saves 3 only when a previous day holds 1, 2 or 4. Otherwise it saves 0, for which
		// onStart would show the carried-forward value again.
		if (selected.contains(R.id.breastfeeding_TOTAL))
			breastfeeding = 1;
		else if (selected.contains(R.id.breasfeeding_PARTIAL ))
			breastfeeding = 2;
		else if (selected.contains(R.id.breasfeeding_PREMENO))
			breastfeeding = 4;
		else if (selected.contains(R.id.breastfeeding_NONE)) {
			byte lastValue = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getLastBreastfeedingValue(day.getDayPos());
			if (lastValue == 1 || lastValue == 2 || lastValue ==4 ) {
				breastfeeding = 3;
			} else {
				breastfeeding = 0;
			} 
		}
		// The smiley is stored as "#" plus this string in front of the notes, the "#:" form that
		// onStart parses.
		String smileychar = "";
		if (selected.contains(R.id.smiley_happy)) {
			smileychar = ":)";
		} else if (selected.contains(R.id.smiley_mhm)) {
			smileychar = ":|";
		} else if (selected.contains(R.id.smiley_sad)) {
			smileychar = ":(";
		}

		checkEmptyTime(temp, time, false);

		// Checks run in this order, and the first failing one ends the save with its warning. Each
		// check that has already warned passes on the next save. In expert mode, failures are
		// ignored and showWarning shows nothing.
		if (!checkElixirRequired(elixir, blood) && !expertMode) {
			return;
		}

		if (!checkTempTime(temp, time) && !expertMode) {
			return;
		}
		if (!checkBlood(elixir, fluid, newInt) && !expertMode) {
			return;
		}
		if (!checkBloodAtBluePhase(newInt) && !expertMode) {
			return;
		}
		if (!checkElxKillsJS(elixir, fluid, breastfeeding, blood) && !expertMode) {
			return;
		}
		if (!checkTempChanged(temp) && !expertMode) {
			return;
		}

		// An input variable is written only when it differs, and any such change sets both flags.
		// Remark and incidence changes set only someChange, so they are saved without running the
		// engine.
		if (day.getInputVar(3) != time) {
			day.setInputDataField((byte) 3, time);
			someChange = true;
			filledInputData = true;
		}
		if (day.getInputVar(2) != temp) {
			day.setInputDataField((byte) 2, temp);
			filledInputData = true;
			someChange = true;
		}

		if (day.getInputVar(0) != newInt) {
			day.setInputDataField((byte) 0, newInt);
			filledInputData = true;
			someChange = true;
		}

		if (day.getInputVar(1) != elixir) {
			day.setInputDataField((byte) 1, elixir);
			filledInputData = true;
			someChange = true;
		}

		if (day.getInputVar(4) != fluid) {
			day.setInputDataField((byte) 4, fluid);
			filledInputData = true;
			someChange = true;
		}

		if (day.getInputVar(5) != sex) {
			day.setInputDataField((byte) 5, sex);
			filledInputData = true;
			someChange = true;
		}
		
		if (day.getInputVar(6) != breastfeeding) {
			day.setInputDataField((byte) 6, breastfeeding);
			filledInputData = true;
			someChange = true;
		}

		newRemark = tvNotes.getText().toString();
		if (!"".equals(smileychar)) {
			newRemark = "#" + smileychar + newRemark;
		}
		if (!HelperUtil.compareString(day.getRemark(), newRemark)) {
			day.setRemark(newRemark);
			someChange = true;
		}
		if (checkedItems != null) {
			// Checked problems go back to web numbering and are stored only when compareIncidences
			// reports a difference.
			byte[] incidences = HelperUtil.getAllIncidences(checkedItems);
			if (incidences != null) {
				incidences = AppHelper.convertIncidencesToWeb(incidences);
				if (!HelperUtil.compareIncidences(incidences, day.getAllIncidences())) {
					day.setAllIncidences(incidences);
					someChange = true;
				}
			}
		}

		try {
			// Adjust synchronization range
			int firstAbsolute = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getFirstDayAbsolute();
			int lastAbsolute = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getLastDayAbsolute();
			// The stored first and last day and the sync start and end are widened to include this
			// day, with -1 meaning an unset sync bound. For example, sync start 120 and dayPos 100
			// make the start 100. A day position of 0 or below changes none of them.
			if (day.dayPos > 0 && day.dayPos < firstAbsolute) {
				SyvanorDataProviderDB.getSimpleUniqueInstance(activity).setFirstDayAbsolute(day.dayPos);
			}
			if (day.dayPos > 0 && day.dayPos > lastAbsolute) {
				SyvanorDataProviderDB.getSimpleUniqueInstance(activity).setLastDayAbsolute(day.dayPos);
			}
			int firstSync = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getSyncStartDay();
			int lastSync = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getSyncEndDay();
			if (day.dayPos > 0 && (day.dayPos < firstSync || firstSync == -1)) {
				SyvanorDataProviderDB.getSimpleUniqueInstance(activity).setSyncStartDay(day.dayPos);
			}
			if (day.dayPos > 0 && (day.dayPos > lastSync || lastSync == -1)) {
				SyvanorDataProviderDB.getSimpleUniqueInstance(activity).setSyncEndDay(day.dayPos);
			}
			// The calculation range is updated even when nothing changed.
			SyvanorDataProviderDB.getSimpleUniqueInstance(activity).updateCalcRangeWithDay(day.dayPos);
			if (someChange) {
				day.markModified();
				SyvanorDataProviderDB.getSimpleUniqueInstance(activity).saveOrUpdateDay(day);
			}
			// When input data changed, EngineRunner recalculates and navigates in onPostExecute.
			// Otherwise, inside a TabLayoutActivity, a GraphActivity goes back and any other
			// activity shows the graph at this day.
			if (filledInputData) {
				new EngineRunner().execute("");
			} else {
				if (activity.getParent() instanceof TabLayoutActivity) {

					if (!(activity instanceof GraphActivity)) {
						((TabLayoutActivity) activity.getParent()).showGraphAtDaypos(day.dayPos);
					} else {
						activity.onBackPressed();
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged and written as an extra stack trace; the fragment then stays
			// open, and changes already written to day remain in that object.
			Log.e("CycleEntryFragment", "saveValues", e);
			DefaultExceptionHandler.writeExtraStcktrace(CycleEntryFragment.class.getName(), e);
		}
	}

	/**
	 * Reads "dayPos" as soon as arguments are set, before onCreateView needs it. A missing key
	 * reads as 0, which means today.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		dayPos = args.getShort("dayPos");
	}

	/**
	 * Shows the advice string for adviceId, formatted with the day, in a dialog styled with
	 * AlertDialogCustom with an OK button. It uses the version with images when
	 * insertImagesIntoText returns a non-null result. In expert mode it shows nothing, but the
	 * calling check still returns false.
	 */
	private void showWarning(int adviceId) {
		if (expertMode) {
			return;
		}
		String stringWithPics;
		stringWithPics = HelperUtil.getStringResource((short) adviceId, day, getResources());
		SpannableString s = HelperUtil.insertImagesIntoText(stringWithPics, getResources());
		if (s != null) {
			CustomAlertDialogBuilder b = new CustomAlertDialogBuilder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
			b.setInverseBackgroundForced(true);
			b.setMessage(s);
			b.setTitle(R.string.s1719);
			b.setNeutralButton(android.R.string.ok, new AlertDialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			b.show();
		} else {
			CustomAlertDialogBuilder b = new CustomAlertDialogBuilder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
			b.setInverseBackgroundForced(true);
			b.setMessage(stringWithPics);
			b.setTitle(R.string.s1719);
			b.setNeutralButton(android.R.string.ok, new AlertDialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			b.show();
		}
	}

	/**
	 * doInBackground syncs first when auto sync is on, then recalculates through EngineUtil.
	 * onPreExecute shows a progress dialog that cannot be cancelled, and onPostExecute dismisses
	 * it, reloads day so day.dayPos reflects the new data, and navigates.
	 */
	private class EngineRunner extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			if (SyvanorDataProviderDB.getSimpleUniqueInstance(activity).isAutoSync()) {
				new SyncUtil().runSync(activity);
			}
			publishProgress("50");
			new EngineUtil(activity).calculate();

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.dismiss();
			// The day is reloaded the same way as in onCreateView, so the calculated outputs are
			// read back.
			if (dayPos > 0) {
				day = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getDayAt(dayPos);
			} else {
				day = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getDayAt(SyvanorDay.getTodayNumber());
			}

			// With no parent activity, inside a GraphActivity, or with the view detached, this
			// simply goes back. Otherwise the container is replaced by a HomeFragment and the tab
			// activity shows the graph at this day. A parent of any other type leaves the screen
			// as it is.
			if (activity != null) {
				Activity parent = activity.getParent();
				if (parent != null) {
					if (parent instanceof TabLayoutActivity) {
						if (activity instanceof GraphActivity) {

							if (activity != null) {
								activity.onBackPressed();
							}
						} else {
							if (getView() == null || getView().getParent() == null) {
								if (activity != null)
									activity.onBackPressed();
							} else {
								FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
								transaction.replace(((View) getView().getParent()).getId(), new HomeFragment(), "HomeFragment");
								transaction.addToBackStack(null);
								transaction.commitAllowingStateLoss();
								((TabLayoutActivity) parent).showGraphAtDaypos(day.dayPos);
							}

						}

					}
				} else
				if (activity != null)
					activity.onBackPressed();
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is built and shown only while the fragment is added and no progressBar
			// exists yet; its context comes from the fragment's view.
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
