/*
 * Dialog fragment that opens a CustomTimePickerDialog preset from its arguments and writes the
 * chosen time, zero-padded as HH:MM, into the activity's tv_Time view. Without all three arguments
 * it starts at 00:00 with the reminder flag off, and the 24-hour mode follows the system setting.
 */
package org.syvanor.android.symptofree.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.activities.MoreActivity;
import org.syvanor.android.symptofree.model.CustomTimePickerDialog;

public class TimePickerFragment extends DialogFragment implements CustomTimePickerDialog.OnTimeSetListener {
	/**
	 * Static and set in onCreateDialog; onTimeSet looks up views through it, so it refers to the
	 * activity of the most recently created dialog.
	 */
	private static FragmentActivity activity;

	public int hour  = 0;
	public int minutes  = 0;
	private boolean reminderTimePicker = false;

	public TimePickerFragment() {
		this.reminderTimePicker = false;
	}

	@Override
	     public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();
		if(getArguments()!=null){
			// All three keys must be present; otherwise the field defaults stay in place.
			if(getArguments().containsKey("reminderTimePicker")
					&& getArguments().containsKey("hour")
					&& getArguments().containsKey("minutes")) {
				this.reminderTimePicker = getArguments().getBoolean("reminderTimePicker");
				this.hour = getArguments().getInt("hour");
				this.minutes = getArguments().getInt("minutes");
			}
		}
		return new CustomTimePickerDialog(activity, this, hour, minutes, DateFormat.is24HourFormat(activity), reminderTimePicker);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Formats the picked time with two digits each, so hour 7 and minute 5 become "07:05".
	 */
	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		((TextView)activity.findViewById(R.id.tv_Time)).setText(String.format("%02d:%02d", hour, minute));
		//inform the activity!
		if(!(activity instanceof MoreActivity)){
			// Only outside MoreActivity is the background of time_temp_NONE set to the transparent
			// colour.
			activity.findViewById(R.id.time_temp_NONE).setBackgroundColor(getResources().getColor(R.color.transparent));
		}
	}
}
