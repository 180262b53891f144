/*
 * Sets the app language, records a trial expiry on first start, then logs the stored user in and
 * opens TabLayoutActivity. onCreate saves the device language and country to preferences and
 * applies a language from the database when one is set. It runs initFirstStart once and may show a
 * warning dialog that counts how often it has been shown. When AppInfo has a current user,
 * runLogin either asks for a local password first (showPassword) or starts LoginRunner directly;
 * without a user the login layout is shown. LoginRunner reports its outcome as a string that
 * onPostExecute turns into navigation or an error dialog, and the progressBar field is shared by
 * both AsyncTasks and onPause.
 */
package org.syvanor.android.symptofree.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.model.AppInfo;
import org.syvanor.android.symptofree.model.User;
import org.syvanor.android.symptofree.utils.Command;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class LoginActivity extends SyvanorTrackedActivity {

	/**
	 * Context handed to Command, the database helper and dialogs from inside the inner classes.
	 */
	private Activity currentActivity = this;

	// Stores a dummy value so the saved state bundle is never empty.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs the server login off the UI thread with a map holding "email", "pass" and optionally
	 * "gmt", and returns one of "OK", "NOT_CONNECTED", "WRONG" or "ERROR".
	 */
	private class LoginRunner extends AsyncTask<HashMap<String, String>, String, String> {

		@Override
		protected String doInBackground( HashMap<String, String>... args ) {
			try {
				Command c = Command.getInstance(currentActivity);
				// b is reused, so the account check runs only after a successful login; a login
				// that succeeds but fails the account check falls through to "ERROR".
				boolean  b = c.login( args[0] );
				if( b ) {
					b = c.checkaccountnew();
				}
				else if( c.hasConnectionError() ) {
					return "NOT_CONNECTED";
				} else if ("WRONG".equals(c.getLastResponce())) {
					return "WRONG";
				}
				if(b ) {
					// The session is started only after both login and account check succeeded.
					c.session();
					return "OK";
				}
			} catch( Exception e ) {
				Log.e( "LoginActivity", "LoginRunner", e );
				DefaultExceptionHandler.writeExtraStcktrace( LoginActivity.class.getName(), e );
			}
			return "ERROR";
		}

		@Override
		protected void onPostExecute( String result ) {
			// Dismisses the dialog set up in onPreExecute (or one left over from an earlier task)
			// before any navigation or dialog.
			progressBar.dismiss();
			if( "OK".equals( result ) ) {
				Intent in = new Intent( currentActivity, TabLayoutActivity.class );
				startActivity( in );
			} else if( "NOT_CONNECTED".equals( result ) && AppInfo.getInstance() != null &&  AppInfo.getInstance().getCurrentUser() != null ) {
				Intent in = new Intent( currentActivity, TabLayoutActivity.class );
				startActivity( in );
			} else if ("WRONG".equals(result)) {
				// On a rejected login, OK switches to the login layout and pre-fills it with the
				// stored user's email and password.
				AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
				alert.setMessage(R.string.s1327);
				alert.setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss(); 
						setContentView(R.layout.activity_login);
						User u = AppInfo.getInstance().getCurrentUser();
						((EditText) currentActivity.getWindow().findViewById( R.id.login_user ) ).setText( u.getEmail() );
						((EditText) currentActivity.getWindow().findViewById( R.id.login_pw ) ).setText( u.getPassword() );
					}
				});
				alert.show();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
				alert.setMessage(R.string.s2300);
				alert.setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss(); 
						setContentView(R.layout.activity_login);
						User u = AppInfo.getInstance().getCurrentUser();
						((EditText) currentActivity.getWindow().findViewById( R.id.login_user ) ).setText( u.getEmail() );
						((EditText) currentActivity.getWindow().findViewById( R.id.login_pw ) ).setText( u.getPassword() );
					}
				});
				alert.show();
			}
		}

		@Override
		protected void onPreExecute() {
			// A new dialog is made only while the field is null; if show() throws, the failure is
			// ignored and the task goes on.
			if( progressBar == null ) {
				progressBar = new ProgressDialog( currentActivity);
				progressBar.setCancelable( false );
				progressBar.setMessage( "Login ..." );
				progressBar.setProgress( 0 );
				try {
					progressBar.show();
				} catch ( Exception e ) {
					// ignore
				}
			}
		}

		@Override
		protected void onProgressUpdate( String... values ) {
		}

	}

	/**
	 * With "pwEnabled" set, the local password prompt decides whether login runs; otherwise login
	 * starts at once. "gmt" is the raw offset in whole hours with integer division: 7,200,000 ms
	 * gives "2", 19,800,000 ms (+5:30) gives "5", -18,000,000 ms gives "-5".
	 */
	private void runLogin( AppInfo appInfo ) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );
		boolean pwEnabled = sp.getBoolean( "pwEnabled", false );
		if( pwEnabled ) {
			showPassword( sp );
		} else {
			User u = appInfo.getCurrentUser();
			HashMap<String, String> loginDataMap = new HashMap<String, String>();
			loginDataMap.put( "email", u.getEmail() );
			loginDataMap.put( "pass",  u.getPassword() );
			loginDataMap.put( "gmt", ""+(TimeZone.getDefault().getRawOffset() / 1000 / 3600 )  );
			new LoginRunner().execute( loginDataMap );
		}
	}

	@Override
	public void onPause() {
		// Dismissing before the pause keeps the dialog from outliving the window; the field stays
		// non-null afterwards.
		if( progressBar != null && progressBar.isShowing() ) {
			progressBar.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );

		// Empty country or language fall back to "US" and "en" below.
		Locale l = getResources().getConfiguration().locale;

		String country = l.getCountry();
		if( "".equals( country ) ) {
			country = "US"; // default country when none is set
		}

		String lang = l.getLanguage();

		if( "".equals( lang ) ) {
			lang = "en";
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
		// These keys keep the device values, since they are written before any language from the
		// database replaces lang.
		preferences.edit().putString( "sys_lang", lang ).apply();
		preferences.edit().putString( "sys_country", country ).apply();

		final AppInfo ai = AppInfo.getInstance();

		//init state consistent with user language
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// A positive language id from the database picks the language while the device country is
		// kept; otherwise the device locale is applied unchanged. Updating the configuration here
		// makes later resource lookups, such as the warning text, use that locale.
		long langId = SyvanorDataProviderDB.getSimpleUniqueInstance( currentActivity ).getLanguageId();
		if (langId > 0) {
			lang = HelperUtil.getLanguageForId((int)langId);
			l = new Locale(lang , country);
		}
		conf.locale = l;
		res.updateConfiguration( conf, dm );

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );
		// A missing key counts as the first start.
		boolean firstStart = sp.getBoolean( "firstStart", true );
		if ( firstStart ) {
			initFirstStart( sp );
		}

		// Shown while the stored count is below 4, that is for counts 0, 1, 2 and 3; the count is
		// raised before the dialog appears.
		int syvanorPlusWarningCount = sp.getInt("syvanorPlusWarningCount", 0);
		if (syvanorPlusWarningCount < 4) {
			String spMsg = getResources().getString(R.string.syvanorPlusWarning);

			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("");
			ab.setMessage(spMsg);
			ab.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();

					// Login or the login layout follows only after OK is pressed, the same choice
					// as the branch without a dialog.
					if( ai.getCurrentUser() != null ) {
						runLogin( ai );
					} else {
						setContentView(R.layout.activity_login);
					}
				}
			});
			sp.edit().putInt("syvanorPlusWarningCount", syvanorPlusWarningCount + 1).apply();
			ab.show();
		} else {
			if( ai.getCurrentUser() != null ) {
				runLogin( ai );
			} else {
				setContentView( R.layout.activity_login );
			}
		}
	}


	/**
	 * Set only when the expiry date is written to external storage.
	 */
	private File file;

	/**
	 * Clears firstStart first, so this runs once even if the rest fails. The expiry date comes
	 * from preferences, else from the file in the hsk directory on external storage, else it is
	 * set to now plus 15 days.
	 */
	private void initFirstStart( SharedPreferences sp ) {
		sp.edit().putBoolean( "firstStart", false ).apply();

		long expireDate = sp.getLong( "expireDate", 0 );
		if( expireDate == 0) {
			//try to get it from the file
			FileInputStream fIn = null;
			// When the file exists the buffer is resized to its available byte count; if it does
			// not, nothing is read into it.
			byte[] buffer = new byte[13];
			try {
				File sdDir = Environment.getExternalStorageDirectory();
				sdDir = new File(sdDir.getAbsolutePath() + "/hsk");
				// The directory is created here even when only reading.
				sdDir.mkdirs();
				File tFile = new File(sdDir, "nadji");
				if (tFile.exists()) {
					fIn = new FileInputStream(tFile);
					buffer = new byte[fIn.available()];

				}
			} catch( FileNotFoundException e ) {
				Log.e( "LoginActivity", "onCreate", e );
				DefaultExceptionHandler.writeExtraStcktrace( LoginActivity.class.getName(), e );
			} catch( IOException e ) {
				Log.e( "LoginActivity", "onCreate", e );
				DefaultExceptionHandler.writeExtraStcktrace( LoginActivity.class.getName(), e );
			}
			try {
				if (fIn != null) {
					fIn.read(buffer);
					fIn.close();
				}
			} catch( Exception e ) {
				Log.e( "LoginActivity", "onCreate", e );
				DefaultExceptionHandler.writeExtraStcktrace( LoginActivity.class.getName(), e );
			}
			try {
				// The file holds a millisecond timestamp as decimal text, as written below; text
				// that does not parse leaves expireDate at 0.
				expireDate = Long.parseLong(new String(buffer));
			} catch (NumberFormatException ex) {
				// ignore.
			}
		}
		// A date found in the file is copied into preferences. On API 23 and later without
		// WRITE_EXTERNAL_STORAGE granted, a new date goes only to preferences; otherwise it is
		// also written to the file.
		if (expireDate > 0) {
			sp.edit().putLong( "expireDate", expireDate ).apply();
		} else if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				Calendar c = Calendar.getInstance();
				// Adding 15 days rolls over month and year ends, so the stored value is about
				// 1,296,000,000 ms after now.
				c.add(Calendar.DAY_OF_MONTH, 15);
				sp.edit().putLong("expireDate", c.getTimeInMillis()).apply();
		} else {
			Calendar c = Calendar.getInstance();
			c.add( Calendar.DAY_OF_MONTH, 15 );
			sp.edit().putLong( "expireDate", c.getTimeInMillis() ).apply();
			//save the new date to file
			try {
				File sdDir = Environment.getExternalStorageDirectory();
				sdDir = new File(sdDir.getAbsolutePath() + "/hsk");
				sdDir.mkdirs();
				file = new File(sdDir, "nadji");

				// Overwrites any existing file with the new timestamp text.
				FileOutputStream out = new FileOutputStream(file);
				out.write( Long.toString( c.getTimeInMillis() ).getBytes() );
				out.close();
			}catch( Exception e ) {
				Log.e( "LoginActivity", "onCreate", e );
				DefaultExceptionHandler.writeExtraStcktrace( LoginActivity.class.getName(), e );
			}
		}
	}

	/**
	 * Shared by LoginRunner, BgTask and onPause; it is created only while null and never reset.
	 */
	private ProgressDialog progressBar;

	/**
	 * Applies the database language with the country passed as args[0] in the background, then
	 * either logs in or shows the login layout.
	 */
	private class BgTask extends AsyncTask<String, String , AppInfo > {

		@Override
		protected AppInfo doInBackground( String... args ) {
			AppInfo ai = AppInfo.getInstance();
			long langId = SyvanorDataProviderDB.getSimpleUniqueInstance( currentActivity ).getLanguageId();
			Resources res = currentActivity.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			// A language id of 0 or less leaves the configuration as it is.
			if (langId > 0 ) {
				String lang = HelperUtil.getLanguageForId((int)langId);
				Locale l = new Locale( lang, args[0] );
				conf.locale = l;
				res.updateConfiguration( conf, dm );
			}

			return ai;
		}

		@Override
		protected void onPreExecute() {
			if( progressBar == null ) {
				progressBar = new ProgressDialog( currentActivity);
				progressBar.setCancelable( false );
				progressBar.setMessage( "Loading ..." );
				progressBar.setProgress( 0 );
				try {
					progressBar.show();
				} catch ( Exception e ) {
					// ignore
				}
			}
		}

		@Override
		protected void onPostExecute(AppInfo appInfo) {
			// With a user the dialog is left showing; LoginRunner's onPostExecute dismisses it.
			if( appInfo.getCurrentUser() != null ) {
				runLogin( appInfo );
			} else {
				progressBar.dismiss();
				setContentView( R.layout.activity_login );
			}
		}
	}

	/**
	 * Asks for the local password stored under "password", with "0000" when none is stored. A
	 * match starts LoginRunner with email and pass only; a mismatch shows a toast and opens a
	 * fresh prompt, and the negative button finishes the activity.
	 */
	void showPassword( final SharedPreferences sp ) {
		AlertDialog.Builder alert = new AlertDialog.Builder( this );

		final EditText pwfield = new EditText( this );
		pwfield.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
		alert.setView( pwfield );
		alert.setTitle( R.string.s2362 );

		alert.setNeutralButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String p = pwfield.getText().toString();
				String cp = sp.getString( "password", "0000" );
				if( p.equals( cp ) ) {
					User u = AppInfo.getInstance().getCurrentUser();
					HashMap<String, String> loginDataMap = new HashMap<String, String>();
					loginDataMap.put( "email", u.getEmail() );
					loginDataMap.put( "pass",  u.getPassword() );

					new LoginRunner().execute( loginDataMap );
					dialog.dismiss();
				} else {
					Toast.makeText( LoginActivity.this, android.R.string.no, Toast.LENGTH_SHORT ).show();
					showPassword( sp );
				}
			}
		});

		alert.setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// Not cancelable, so the back key cannot skip the prompt.
		alert.setCancelable( false );
		AlertDialog ad = alert.create();
		// Shows the wallpaper behind the dialog's window.
		ad.getWindow().addFlags( WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER );
		ad.show();
	}


}
