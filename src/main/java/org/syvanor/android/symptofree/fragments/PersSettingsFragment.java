/*
 * Edits the settings of one cycle and, when they change, runs the engine recalculation before
 * leaving the page. onResume picks the cycle from the "cyclenr" argument or from the last recorded
 * day, then loads it and the stored preferences. It fills the two checkboxes, the number field and
 * the icon choice, and wires each control to show its help text in the title view. The OK button
 * calls saveValues, which writes changed fields back into the cycle and stores the icon
 * preference. If any cycle field changed, it saves the cycle and runs EngineRunner, otherwise it
 * goes back at once. saveValues relies on cycle and dBox, which are only set in onResume.
 */
package org.syvanor.android.symptofree.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.DataBox;
import org.syvanor.android.symptofree.utils.EngineUtil;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class PersSettingsFragment extends Fragment {

	/**
	 * The activity of this fragment, set on each onCreateView; EngineRunner uses it after the
	 * calculation.
	 */
	private FragmentActivity activity;
	/**
	 * Created in EngineRunner.onPreExecute only while it is null, and dismissed in onPostExecute.
	 */
	private ProgressDialog progressBar;
	/**
	 * Loaded in onResume and changed in place by saveValues.
	 */
	private SyvanorCycle cycle;
	private short cyclenr;
	/**
	 * Stays true unless the stored "useBabyIcon" preference is 2, and is saved back as 1 for true
	 * and 2 for false.
	 */
	private boolean iconIsBaby = true;
	/**
	 * Preferences read in onResume; saveValues changes only "useBabyIcon" before writing them
	 * back.
	 */
	private DataBox dBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		return inflater.inflate(R.layout.pers_settings, container, false);
	}

	/**
	 * Compares each control with the loaded cycle, copies differing values into it and marks it
	 * modified, collecting in mustRecalc whether any cycle field changed.
	 */
	public void saveValues() {

		boolean mustRecalc = false;

		boolean checked;

		checked = ((CheckBox) getView().findViewById(R.id.cb_billings))
				.isChecked();

		if (cycle.billings != checked) {
			mustRecalc = true;
			cycle.billings = checked;
			cycle.markAsModified();
			// The calculation range is updated from the cycle's first day only when that position
			// is positive.
			if (cycle.firstdayPos > 0) {
				SyvanorDataProviderDB.getSimpleUniqueInstance(activity)
						.updateCalcRangeWithDay(cycle.firstdayPos);
			}
		}

		checked = ((CheckBox) getView().findViewById(R.id.cb_mumu))
				.isChecked();
		if (checked != cycle.palpationMode) {
			mustRecalc = true;
			cycle.palpationMode = checked;
			cycle.markAsModified();
		}

		// An empty field, text that is not a number, or one outside -32768..32767 keeps the
		// accepted value unchanged.
		short doering = cycle.doeringAccepted;

		String doeringText = ((EditText) getView().findViewById(R.id.editText1))
				.getText().toString();
		if (doeringText != null && !doeringText.equals(""))
			try {
				doering = Short.parseShort(doeringText);
			} catch (NumberFormatException e) {
				// keeps the accepted value
			}

		// The field shows doeringDesired but is compared with doeringAccepted. For example, with
		// desired 15, accepted 13 and the field left at "15", both become 15 and a recalculation
		// runs.
		if (cycle.doeringAccepted != doering) {
			mustRecalc = true;
			cycle.doeringAccepted = doering;
			cycle.doeringDesired = doering;
			cycle.markAsModified();
			if (cycle.firstdayPos > 0) {
				SyvanorDataProviderDB.getSimpleUniqueInstance(activity)
						.updateCalcRangeWithDay(cycle.firstdayPos);
			}
		}
	
		// The icon choice is stored on every save, whether or not the cycle changed.
		if (iconIsBaby) {
			dBox.setInt("useBabyIcon", 1);
			SyvanorDataProviderDB.getSimpleUniqueInstance(activity).updatePreferences(dBox);
		} else {
			dBox.setInt("useBabyIcon", 2);
			SyvanorDataProviderDB.getSimpleUniqueInstance(activity).updatePreferences(dBox);
		}

		// The cycle is stored before the engine runs. With a recalculation the page is left in
		// onPostExecute, otherwise it is left right away.
		if (mustRecalc) {
			SyvanorDataProviderDB.getSimpleUniqueInstance(activity).updateCycle(cycle);
			new EngineRunner().execute("");
		} else
			activity.onBackPressed();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    	super.onSaveInstanceState(outState);
    }
	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title doubles as a help line, and each control replaces its text.
		final TextView perTitle = ((TextView) getView().findViewById(R.id.persSettingsTitle));
		final SyvanorDataProviderDB db = SyvanorDataProviderDB
				.getSimpleUniqueInstance(activity);
		// A missing argument or a cycle number of 0 falls back to the cycle of the day at
		// db.getLastDay().
		if (getArguments() != null && getArguments().getShort("cyclenr") != 0)
			cyclenr = getArguments().getShort("cyclenr");
		else {
			SyvanorDay lastDay = db.getDayAt(db.getLastDay());
			cyclenr = lastDay.getCycleNumber();
		}
		((CheckBox) getView().findViewById(R.id.cb_mumu))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					// Toggling the checkbox shows help string 2266. The spanned version with
					// images is used when available, plain text otherwise, and a null string
					// leaves the title as it is.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
                    	String text = HelperUtil
    							.getStringResource((short) 2266, getResources());
    					if (text != null) {
    						SpannableString spannedText = HelperUtil.insertImagesIntoText(
    								text, getResources());
    						if (spannedText != null) perTitle.setText(spannedText);
    						else perTitle.setText(text);
    					}						
                        
					}
				});
		((View) ((CheckBox) getView().findViewById(R.id.cb_mumu)).getParent())
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
                    	String text = HelperUtil
    							.getStringResource((short) 2266, getResources());
    					if (text != null) {
    						SpannableString spannedText = HelperUtil.insertImagesIntoText(
    								text, getResources());
    						if (spannedText != null) perTitle.setText(spannedText);
    						else perTitle.setText(text);
    					}
					}
				});

		((CheckBox) getView().findViewById(R.id.cb_billings))
		.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
            	String text = HelperUtil
						.getStringResource((short) 2268, getResources());
				if (text != null) {
					SpannableString spannedText = HelperUtil.insertImagesIntoText(
							text, getResources());
					if (spannedText != null) perTitle.setText(spannedText);
					else perTitle.setText(text);
				}						
			}
		});
		((View) ((CheckBox) getView().findViewById(R.id.cb_billings)).getParent())
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
            	String text = HelperUtil
						.getStringResource((short) 2268, getResources());
				if (text != null) {
					SpannableString spannedText = HelperUtil.insertImagesIntoText(
							text, getResources());
					if (spannedText != null) perTitle.setText(spannedText);
					else perTitle.setText(text);
				}				
			}
		});
		
		
		View okButton = getView().findViewById(R.id.cycle_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveValues();
			}
		});
		// The soft keyboard is hidden each time the page resumes.
		InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(),0);

		
		View iconButtonBaby = getView().findViewById(R.id.imageView1);
		
		
		// Selecting an icon highlights it, clears the other icon's background and shows string
		// s2264.
		iconButtonBaby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                iconIsBaby = true;
                v.setBackgroundResource(R.drawable.icon_selected);
        		getView().findViewById(R.id.imageView2)
				.setBackgroundColor(getResources().getColor(R.color.transparent));
                perTitle.setText(R.string.s2264);
			}
		});
		
		
		View iconButtonMum = getView().findViewById(R.id.imageView2);
		iconButtonMum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                iconIsBaby = false;
				v.setBackgroundResource(R.drawable.icon_selected);
				getView().findViewById(R.id.imageView1)
				.setBackgroundColor(getResources().getColor(R.color.transparent));
                perTitle.setText(R.string.s2264);
			}
		});

        
		// Preferences are read after the click listeners exist but before performClick, so the
		// icon click below sees the stored choice.
		dBox = SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getPreferences();
		if (dBox.getInt("useBabyIcon") == 1) iconIsBaby=true;
		if (dBox.getInt("useBabyIcon") == 2) iconIsBaby=false;
		
		// The cycle is loaded after the listeners are set, so the setChecked calls below may fire
		// onCheckedChanged and change the title.
		cycle = SyvanorDataProviderDB.getSimpleUniqueInstance(activity)
				.getCycle(cyclenr, false);

		EditText et = ((EditText) getView().findViewById(R.id.editText1));
		
		et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					perTitle.setText(R.string.s2269);
				}
			}
		});
		// The field is filled with the desired value, which saveValues compares with the accepted
		// value.
		et.setText(Short.toString(cycle.doeringDesired));

		((CheckBox) getView().findViewById(R.id.cb_billings)).setChecked(cycle.billings);
			
		((CheckBox) getView().findViewById(R.id.cb_mumu))
				.setChecked(cycle.palpationMode);
		
		// Touching outside the focused edit field clears its focus and hides the keyboard
		View scroll = getView().findViewById(R.id.scroll_pres_settings);
		// Returns false so the scroll view still handles the touch itself.
		scroll.setOnTouchListener(new OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (v.findViewById(R.id.editText1).isFocused()) {
						Rect outRect = new Rect();
						v.findViewById(R.id.editText1).getGlobalVisibleRect(outRect);
						// Raw screen coordinates are compared with the field's on-screen
						// rectangle, so only a touch outside the field clears its focus.
						if(!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
							v.findViewById(R.id.editText1).clearFocus();
							InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(
							      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(),0);
						}
					}
				}
				return false;
			}
		});
		
		
		// Replays the stored icon choice through its click handler to set the highlight. That
		// handler also sets the title, which the next line overwrites with s2255, as it does any
		// text the setChecked calls left.
		if (iconIsBaby)
			getView().findViewById(R.id.imageView1).performClick();
		else
			getView().findViewById(R.id.imageView2).performClick();
		perTitle.setText(R.string.s2255);

		
		View homeButton = getView().findViewById(R.id.textView1);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces whatever this page's parent container holds with ProfileFragment, and
				// adds the step to the back stack so Back returns here. The commit is allowed
				// after state has been saved.
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(((View) getView().getParent()).getId(),
						new ProfileFragment());
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();
			}
		});

	}

	/**
	 * The string argument passed to execute is not read; the task only runs the engine and then
	 * leaves the page.
	 */
	private class EngineRunner extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... cNr) {
			// Runs the full engine calculation off the UI thread.
			new EngineUtil(activity).calculate();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog of an activity destroyed meanwhile (rotated or closed) went with its window.
			if (!activity.isDestroyed()) {
				progressBar.dismiss();
			}
			// Back only from a page that is still shown.
			if (isAdded()) {
				activity.onBackPressed();
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is only created while the fragment is attached, since it needs the view's
			// context.
			if (isAdded()) {
				if (progressBar == null) {
					progressBar = new ProgressDialog(getView().getContext());
					progressBar.setCancelable(false);
					progressBar.setMessage(getString(R.string.s2326));
					progressBar.setProgress(0);
					progressBar.show();
				}
			}
		}

	}
	
}
