/*
 * Lets the user pick the app language from a spinner, and offers a button that sets the
 * "usingfree" preference to false. Either change stores the new value, schedules a relaunch of the
 * app's launch activity through AlarmManager 100 ms later, and ends the process with System.exit
 * so the app starts again from scratch. Spinner positions map by index to language codes held in a
 * separate string array.
 */
package org.syvanor.android.symptolib.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import dk.normero.android.user.UserSettings;

import org.syvanor.android.symptolib.R;
import org.syvanor.android.symptolib.common.Language;
import org.syvanor.android.symptolib.common.SyvanorActivity;

public class Settings extends SyvanorActivity {
	
	private UserSettings settings;
	
	/**
	 * Kept so the anonymous listener can reach Language with this activity as its context.
	 */
	private Context _context;
	
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		settings = UserSettings.getInstance(this);
		_context = this;
		setContentView(R.layout.viewsettings);

		final String[] languageCodes = getResources().getStringArray(R.array.languages_codes);
		Spinner mySpinner = (Spinner) findViewById(R.id.language);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.languages,
			android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.normal_spinner_item_style);
		mySpinner.setAdapter(adapter);
		mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
				final String storedLanguage = Language.getInstance(_context).getLanger();
				// The names and the codes are separate arrays, so a position past the end of the
				// codes is ignored.
				if(languageCodes.length > which){
					String language = languageCodes[which];
					// Picking the language already stored does nothing, which keeps the initial
					// selection below from restarting the app.
					if (!storedLanguage.equals(language)) {
						Log.i(TAG, "Language change, Restarting application: " + language + " " + which);
						Language.getInstance(_context).setLanguage(language);
						
						// schedule a relaunch of the app, then exit so the new language is applied
						PackageManager pm = getPackageManager();
						Intent mStartActivity = pm.getLaunchIntentForPackage("org.syvanor.android.symptofree");
						
						// Both restart paths use this request code, and FLAG_CANCEL_CURRENT
						// cancels a pending intent already held under it before making a new one.
						int mPendingIntentId = 123456;
						PendingIntent mPendingIntent = PendingIntent.getActivity(Settings.this, mPendingIntentId,
							mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						// RTC counts wall-clock time, so the launch fires about 100 ms from now.
						mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
						System.exit(0);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final String storedLanguage = Language.getInstance(_context).getLanger();
		// Selects the stored language's position; if no code matches, the spinner stays at its
		// default position.
		for (int i = 0; i < languageCodes.length; i++) {
			String language = languageCodes[i];
			if (language.equals(storedLanguage)) {
				mySpinner.setSelection(i);
			}
		}
		
		final View syncbutton = findViewById(R.id.button1);
		syncbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the value is saved before System.exit below ends
				// the process.
				PreferenceManager.getDefaultSharedPreferences(v.getContext()).edit().putBoolean("usingfree", false).commit();
				
				PackageManager pm = getPackageManager();
				Intent mStartActivity = pm.getLaunchIntentForPackage("org.syvanor.android.symptofree");
				int mPendingIntentId = 123456;
				PendingIntent mPendingIntent = PendingIntent.getActivity(Settings.this, mPendingIntentId,
					mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
				System.exit(0);
			}
		});
	}
}
