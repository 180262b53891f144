/*
 * Shows and edits the reminder settings kept in the default shared preferences: ringtone,
 * vibration, the on/off switch, the time of day, and notification versus popup. onStart binds the
 * views, fills them from the stored values, and wires clicks that open a time picker, the system
 * ringtone picker, or a test run of NotificationService. Every save goes through putPreferences,
 * which writes the current view state back. onActivityResult and the test click call it at once,
 * while onStop calls it before starting SchedulingService and arming a repeating alarm for it.
 * putPreferences reads the bound views, so onStart must have run first.
 */
package org.syvanor.android.symptofree.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.util.Calendar;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.services.NotificationService;
import org.syvanor.android.symptofree.services.SchedulingService;

public class ReminderFragment extends Fragment{
	
	/**
	 * Static, so one value is shared by every instance; it is set in onCreateView and used as the
	 * context for preferences, ringtones and services.
	 */
	private static FragmentActivity activity;
	
	TextView tv_ringtone;
	
	CheckBox vibrate;
	
	CheckBox reminderOn;

	TextView reminderTime;

	RadioButton notification;
	RadioButton popup;

	TextView testReminder;

	CheckBox useSystemAlarm;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The picker returns a null URI when silence is chosen, so silent is derived from that
			// null and the label shows a dash.
			ringtone_uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			silent = (ringtone_uri == null);
			if(!silent) {
				ringtone = RingtoneManager.getRingtone(activity, ringtone_uri);
				tv_ringtone.setText(ringtone.getTitle(activity));
			}else{
				tv_ringtone.setText("-");
			}
			// Saved at once instead of waiting for onStop.
			putPreferences();
        }
	}
	
	/**
	 * These three fields carry the chosen sound between onStart, the picker result and
	 * putPreferences. After onStart, ringtone_uri can still hold a stored URI while silent is
	 * true, because putPreferences only overwrites the ringtone key and never clears it.
	 */
	Ringtone ringtone;
	boolean silent;
	Uri ringtone_uri;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		return inflater.inflate(R.layout.reminder_settings, null);
	}
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The label rows two levels above tv_Time and tv_ringtone receive the click listeners
		// below.
		tv_ringtone = (TextView)getView().findViewById(R.id.tv_ringtone);
		//init vibrate
		vibrate = (CheckBox)getView().findViewById(R.id.cb_vibrate);

		reminderOn = (CheckBox)getView().findViewById(R.id.cb_reminder_on);
		reminderTime = (TextView)getView().findViewById(R.id.tv_Time);
		notification = (RadioButton)getView().findViewById(R.id.rb_notification);
		popup = (RadioButton)getView().findViewById(R.id.rb_popup);
		
		testReminder = (TextView)getView().findViewById(R.id.tv_test_reminder);

		//read old values
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Defaults are silent, vibrate off, reminder off (as SchedulingService assumes), "10:00" and
		// notification rather than popup.
		silent = defaultPreferences.getBoolean("silent", true);
		String ringtone_string = defaultPreferences.getString("ringtone"    , null);
		if(ringtone_string!=null) {
			ringtone_uri = Uri.parse(ringtone_string);
			ringtone = RingtoneManager.getRingtone(activity, ringtone_uri);
		}
		if(silent) {
			tv_ringtone.setText("-");
		}else{
			tv_ringtone.setText(ringtone.getTitle(activity));
		}
		vibrate.setChecked(defaultPreferences.getBoolean("vibrate", false));
		reminderOn.setChecked(defaultPreferences.getBoolean("reminderon", false));
		reminderTime.setText(defaultPreferences.getString("remindertime", "10:00"));
		// Both radio buttons are set from the same flag, so exactly one of them is checked.
		notification.setChecked(!defaultPreferences.getBoolean("usepopup",false));
		popup.setChecked(defaultPreferences.getBoolean("usepopup", false));

		((View)reminderTime.getParent().getParent()).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Parses the label as HH:MM and falls back to 10:00 when it does not split into
				// exactly two parts. For example, "07:30" gives 7 and 30. If the hour parses but
				// the minutes do not, the parsed hour is kept with 0 minutes.
				String time = (String)reminderTime.getText();
				int hour = 10;
				int minutes = 0;
				if(time!=null){
					String[] hourMinutes = time.split(":");
					if(hourMinutes.length==2){
						try {
							hour = Integer.valueOf(hourMinutes[0]);
							minutes = Integer.valueOf(hourMinutes[1]);
						} catch (Exception e) {
							Log.e(ReminderFragment.class.getName(), "", e);
							DefaultExceptionHandler.writeExtraStcktrace(ReminderFragment.class.getName(), e);
						}
					}
				}
				// TimePickerFragment writes the chosen time straight into tv_Time; putPreferences
				// stores it later.
				DialogFragment newFragment = new TimePickerFragment();
				Bundle args = new Bundle();
				args.putBoolean("reminderTimePicker", true);
				args.putInt("hour", hour);
				args.putInt("minutes", minutes);
				newFragment.setArguments(args);
				newFragment.show(getFragmentManager(), "timePicker");
			}
		});

		testReminder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// put preferences before running the test!
				// otherwise we might run the old settings
				putPreferences();
				Intent intent = new Intent(activity, NotificationService.class);
				activity.startService(intent);
			}
		});
		
		
		((View)tv_ringtone.getParent().getParent()).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION );
				intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.s2388) );
				intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true );
				intent.putExtra( RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI );
				// The current sound is passed as the existing selection only when the setting is
				// not silent.
				if(!silent) {
					intent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone_uri);
				}
				// Request code 0 is used; onActivityResult checks only the result code.
				startActivityForResult(intent, 0);
				
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		//save preferences
		putPreferences();

		// run the scheduling service
		PendingIntent pendingService = PendingIntent.getService(activity, 0, new Intent(activity, SchedulingService.class), 0);
		AlarmManager myAlarm = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		activity.startService(new Intent(activity, SchedulingService.class));
		myAlarm.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				Calendar.getInstance().getTimeInMillis()+2000,
				AlarmManager.INTERVAL_HALF_HOUR,
				pendingService);

	}
	
	/**
	 * Writes the whole screen state in a single apply. The usesystemalarm key is always written as
	 * false, and the ringtone key is written only when a URI exists.
	 */
	private void putPreferences() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		if(ringtone_uri != null) {
			editor.putString("ringtone", ringtone_uri.toString());
		}
		editor.putBoolean("silent", silent);
		editor.putBoolean("reminderon", reminderOn.isChecked());
		editor.putBoolean("usesystemalarm", false);
		editor.putString("remindertime", (String)reminderTime.getText());
		editor.putBoolean("usepopup", popup.isChecked());
		editor.putBoolean("vibrate", vibrate.isChecked());
		editor.apply();
	}
	
}
