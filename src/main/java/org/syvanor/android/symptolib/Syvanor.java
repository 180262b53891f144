/*
 * Runs the app's start screen. On creation it asks the server, in a background task, whether the
 * device already has an account, then shows either the home page in an embedded web view or a
 * login and registration form. Login and account creation go through the same task, which chains
 * the account check and session setup and then picks the next screen or an error dialog. A flag
 * shared by the task, the form and the options menu stops a second request from starting while one
 * is pending. The options menu is rebuilt each time it opens, with messaging and profile entries
 * only once a session id exists.
 */
package org.syvanor.android.symptolib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.syvanor.android.symptolib.activity.Messages;
import org.syvanor.android.symptolib.activity.Settings;
import org.syvanor.android.symptolib.activity.Video;
import org.syvanor.android.symptolib.common.Command;
import org.syvanor.android.symptolib.common.Language;
import org.syvanor.android.symptolib.common.MainWebClient;
import org.syvanor.android.symptolib.common.SyvanorActivity;

public class Syvanor extends SyvanorActivity {
	public static final String SYVANOR_HOST = "cycleapp.example";
	public static final String SYMPTOS_HOST = "cycleapps.example";
	public static final String SYVANOR_SYNC_HOST = "mopx.cycletrack.example";
	public static final String SYVANOR_VIDEO_HOST = "video.cycletrack.example";
	
	/**
	 * Menu item ids. Each is given to menu.add in onPrepareOptionsMenu and matched in
	 * onOptionsItemSelected, so the values must stay distinct.
	 */
	private static final int MENU_PROFILE = 1;
	private static final int MENU_MESSAGE = 2;
	private static final int MENU_BOOK = 3;
	private static final int MENU_VIDEO = 4;
	private static final int MENU_SYMPTOM = 5;
	private static final int MENU_SETTINGS = 6;
	private static final int MENU_EASY = 7;
	
	/**
	 * Managed dialog ids that one switch in onCreateDialog selects on, so the values must stay
	 * distinct.
	 */
	private static final int DIALOG_LOADING_ID = 1;
	private static final int DIALOG_ERRORDIALOG_ID = 2;
	private static final int DIALOG_ERRORMESSAGE_CREATE_FAILED = 3;
	private static final int DIALOG_ERRORMESSAGE_LOGIN_FAILED = 4;
	private static final int DIALOG_ERRORMESSAGE_DEVICE_EXISTS = 5;
	private static final int DIALOG_ERRORMESSAGE_EMAIL_EXISTS = 6;
	private static final int DIALOG_ERROR_INVALID_EMAIL = 7;
	
	/**
	 * Created once in onCreate but attached to the container only by setViewHome; menu entries
	 * load pages into it whether or not it is attached.
	 */
	private WebView mWebView;	
	/**
	 * Holds either the web view or the login form, never both, because each view setter clears it
	 * first.
	 */
	private LinearLayout mContainerView;
	
	/**
	 * False from the start of doInBackground until the end of onPostExecute.
	 */
	private boolean backgroundTaskFinished = false;
	/**
	 * True between onPreExecute and onPostExecute; submit and onPrepareOptionsMenu start no new
	 * request while it is set.
	 */
	protected boolean requestruning = false;

	/**
	 * The map holds only the task key, which DoTask reads to choose the server call.
	 */
	private void checkAccountNew() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("task", "checkaccountnew");
		
		new DoTask().execute(data);		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.root);
		// The menu button exists only in some layouts, so the lookup can return null; when
		// present, it opens the same options menu as the menu key.
		if(findViewById(R.id.menubutton)!=null){
			Log.v("sh found","yeah");
			findViewById(R.id.menubutton).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Log.v("sh clicke","absolutley");
					Syvanor.this.openOptionsMenu();
				}
			});
		}
		mContainerView = (LinearLayout)findViewById(R.id.container);
		// Not added to the container here; setViewHome adds it once an account check succeeds.
		mWebView = new WebView(this);		
	   	mWebView.setWebViewClient(new SyvanorWebClient(this));
	   	mWebView.setWebChromeClient(webChromeClient);
	   	// Starts the first request, whose result decides between the home page and the login form.
	   	checkAccountNew();
	}

	/**
	 * The framework calls this the first time each id is shown and reuses the dialog after that.
	 * DoTask's removeDialog drops the loading dialog, so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case DIALOG_ERRORDIALOG_ID:
			AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
			// Retry reruns the account check from the start; this dialog also appears when a web
			// page fails to load.
			errorDialog.setPositiveButton(getString(R.string.message_try_again), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					checkAccountNew();
				}
			});
			errorDialog.setNegativeButton(getString(R.string.message_exit),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					android.os.Process.killProcess(android.os.Process.myPid());
					finish();
				}
			});
	
			// Not cancelable, so the user must choose retry or exit.
			errorDialog.setCancelable(false);
			errorDialog.setTitle(getString(R.string.message_error));
			errorDialog.setMessage(getString(R.string.message_error_conection));
			dialog = errorDialog.create();
			break;			
		case DIALOG_LOADING_ID:
			ProgressDialog progressdialog =  new ProgressDialog(this);
			progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressdialog.setTitle(R.string.ui_messages_loading);
			progressdialog.setIndeterminate(true);
			
			// Returned at once instead of through the shared return below.
			return progressdialog;
		case DIALOG_ERRORMESSAGE_CREATE_FAILED:
		case DIALOG_ERRORMESSAGE_LOGIN_FAILED:
		case DIALOG_ERRORMESSAGE_DEVICE_EXISTS:
		case DIALOG_ERRORMESSAGE_EMAIL_EXISTS:
			AlertDialog.Builder errorMessageDialog = new AlertDialog.Builder(this);
			// The button only closes the dialog; the form and its input stay as they were.
			errorMessageDialog.setNegativeButton(getString(R.string.message_ok), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});

			errorMessageDialog.setCancelable(true);
			errorMessageDialog.setTitle(getString(R.string.message_error));
			
			// The nested switch picks the message for the four ids that share this builder.
			switch(id) {
			case DIALOG_ERRORMESSAGE_CREATE_FAILED:
				errorMessageDialog.setMessage(getString(R.string.message_create_failed));			
				break;
			case DIALOG_ERRORMESSAGE_LOGIN_FAILED:
				errorMessageDialog.setMessage(getString(R.string.message_login_failed));
				break;
			case DIALOG_ERRORMESSAGE_DEVICE_EXISTS:
				errorMessageDialog.setMessage(getString(R.string.message_device_exists));
				break;
			case DIALOG_ERRORMESSAGE_EMAIL_EXISTS:
				errorMessageDialog.setMessage(getString(R.string.message_email_exists));
				break;
			}
			
			dialog = errorMessageDialog.create();
			break;
			
		case DIALOG_ERROR_INVALID_EMAIL:
			AlertDialog.Builder invalidEmailDialog = new AlertDialog.Builder(this);
			invalidEmailDialog.setNegativeButton(getString(R.string.message_ok), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
	
			invalidEmailDialog.setCancelable(true);
			invalidEmailDialog.setTitle(getString(R.string.message_error));
			invalidEmailDialog.setMessage(getString(R.string.message_invalid_email));
			dialog = invalidEmailDialog.create();
			break;
			
		default:
			// An unknown id yields no dialog.
			dialog = null;
		}
		
		return dialog;
	}
	private class SyvanorWebClient extends MainWebClient{

		public SyvanorWebClient(Context c) {
			super(c);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			 super.onReceivedError(view, errorCode, description, failingUrl);
			 // Any load error in the web view leads to the retry-or-exit dialog.
			 Syvanor.this.showDialogCheck(DIALOG_ERRORDIALOG_ID);  
		}
	}
	/**
	 * One instance per request: the server calls run off the UI thread and the result is handled
	 * on it. The map's "task" entry chooses the call. Login and create also carry "email" and
	 * "pass", and create adds "local" and "gmt".
	 */
	public class DoTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {
		private String task;
		private Exception exception = null;
		private String responce = null;
		@Override
		protected Boolean doInBackground(HashMap<String, String>... data) {
			backgroundTaskFinished = false;
			Command command = Command.getInstance(Syvanor.this);
			boolean success = false;
			
			try {
				// For login or create, the account check runs only if that call succeeded, and the
				// session is set up only if the whole chain succeeded. An unrecognized task leaves
				// success false and makes no call.
				task = data[0].get("task");
				
				if(task.equals("checkaccountnew")) {
					success = command.checkaccountnew();
				} else {
					if(task.equals("login")) {
						success = command.login(data[0]);					
					} else if(task.equals("create")) {
						success = command.create(data[0]);
					}
					
					if(success)
						success  = command.checkaccountnew();
				}
				if(success)
					success  = command.session();
				// The last response is read even after a failure, because onPostExecute uses it to
				// tell why a create failed.
				responce = command.getLastResponce();
			} catch (Exception e) {
				Log.e(TAG, "DoTask.doInBackground", e);
				exception = e;
			} 
			
			return success;
		}
		@Override
		protected void onPostExecute(Boolean success) {
			Syvanor.this.removeDialog(DIALOG_LOADING_ID);
			Syvanor.this.requestruning = false;
			// Checks run in this order: exception, success, then task. A failed plain account
			// check falls through to the last branch and shows the login form.
			if(exception != null) {
				Syvanor.this.showDialogCheck(DIALOG_ERRORDIALOG_ID);				
			} else if(success) {
				Syvanor.this.setViewHome();
			} else if(task.equals("login")) {
				Syvanor.this.showDialogCheck(DIALOG_ERRORMESSAGE_LOGIN_FAILED);
			} else if(task.equals("create")) {
				// For example, a response of "EMAILEXISTS" selects the email-exists message, and
				// any other text selects the generic create-failed one.
				if(responce.equals("DEVICEEXISTS")) {
					Syvanor.this.showDialogCheck(DIALOG_ERRORMESSAGE_DEVICE_EXISTS);
				} else if(responce.equals("EMAILEXISTS")) {
					Syvanor.this.showDialogCheck(DIALOG_ERRORMESSAGE_EMAIL_EXISTS);
				} else {
					Syvanor.this.showDialogCheck(DIALOG_ERRORMESSAGE_CREATE_FAILED);
				}
			} else {
				Syvanor.this.setViewLoginRegister();
			}
			backgroundTaskFinished = true;
		}
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts.
			Syvanor.this.requestruning = true;
			Syvanor.this.showDialog(DIALOG_LOADING_ID);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back steps through the web view's history before leaving the activity.
		if(mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case MENU_SETTINGS:
            startActivity(new Intent(Syvanor.this, Settings.class));
            return true;
        case MENU_MESSAGE:
            startActivity(new Intent(Syvanor.this, Messages.class));
        	return true;
        case MENU_PROFILE:
        	MainWebClient.loadPage(Syvanor.this, mWebView, "user-profile");
        	return true;
        case MENU_BOOK:
        	MainWebClient.loadPage(Syvanor.this, mWebView, "syvanor-easy-iphone");
        	return true;
        case MENU_SYMPTOM:
        	MainWebClient.loadPage(Syvanor.this, mWebView, "syvanor-intro-page");
        	return true;
        case MENU_VIDEO:
            MainWebClient.loadPage(Syvanor.this, mWebView, "syvanor-videos-mobile-android");
            return true;
        case MENU_EASY:
        	// The video plays in a separate activity; the easy button on the login form starts the
        	// same one with the same address.
        	Intent intent = new Intent(Syvanor.this, Video.class);
        	intent.putExtra("url","http://"+SYVANOR_VIDEO_HOST+"/CycleEasyMobile_en.m4v");
        	startActivity(intent);
            return true;
        default:
        	return false;
        }
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch each time it opens, so its entries follow the current
		// login state.
		menu.clear();
		
		boolean loggedin = false;		

		Command command = Command.getInstance(this);
		// The task runs asynchronously, so the check below still sees the session id from before
		// it; the menu reflects a new login only when it is prepared again. Not while a request
		// is pending or the login form is shown: the form's own tasks check the account, and a
		// failed check here would build the form anew and drop what was typed.
		if(command.sessionid == null && !requestruning && mContainerView.findViewById(R.id.et_email) == null) {
			try {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("task", "checkaccountnew");
				
				new DoTask().execute(data);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}			
		}
		
		// Login state comes only from whether a session id is present.
		if(command.sessionid == null) {
			loggedin = false;
		} else {
			loggedin = true;
		}


		menu.add(0, MENU_VIDEO, 0, "Video").setIcon(R.drawable.video);
		menu.add(0, MENU_EASY, 0, "easy").setIcon(R.drawable.easy);
		if(loggedin){
			menu.add(0, MENU_MESSAGE, 0, "Message").setIcon(R.drawable.msg);
		}
		menu.add(0, MENU_SYMPTOM, 0, getString(R.string.menu_symptosm)).setIcon(R.drawable.symptosm);
		menu.add(0, MENU_BOOK, 0, getString(R.string.menu_book)).setIcon(R.drawable.book);
		
		// When logged in, settings and profile sit in a submenu; otherwise settings alone is a
		// top-level entry.
		if(loggedin) {
			SubMenu submenu = menu.addSubMenu(getString(R.string.menu_profile));
			submenu.setIcon(R.drawable.profile);
			submenu.add(0, MENU_SETTINGS, 0, getString(R.string.menu_settings)).setIcon(android.R.drawable.ic_menu_preferences);
			submenu.add(0, MENU_PROFILE, 0, getString(R.string.menu_profile)).setIcon(R.drawable.profile);
		} else {
			menu.add(0, MENU_SETTINGS, 0, getString(R.string.menu_settings)).setIcon(android.R.drawable.ic_menu_preferences);			
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference counts as false, so the activity closes unless "usingfree" has been
		// set to true.
		if(!pref.getBoolean("usingfree", false)){
			finish();
		}
	}
	
	private void setViewHome() {
		Log.i(TAG, "setViewHome");
		
		hideLogo();
		// Removing every child first also detaches the web view if it is already shown, so adding
		// it again does not fail because it already has a parent.
		mContainerView.removeAllViews();
		mContainerView.addView(mWebView);
		MainWebClient.initView(mWebView);
		MainWebClient.loadPage(this, mWebView, "user-main-mobile-app");
	}
	private void setViewLoginRegister() {
		Log.i(TAG, "setViewLoginRegister");
		
		hideLogo();
		mContainerView.removeAllViews();
		// A new form is inflated on every call, so anything typed before is discarded.
		ScrollView loginregisterlayout = (ScrollView) mInflater.inflate(R.layout.loginregister, null);
		
		ImageView easyButton = (ImageView) loginregisterlayout.findViewById(R.id.btn_symptoeasy);
		easyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Syvanor.this, Video.class);
				i.putExtra("url", "http://"+Syvanor.SYVANOR_VIDEO_HOST+"/CycleEasyMobile_en.m4v");
        		startActivity(i);
			}
		});

		Button existingaccount = (Button) loginregisterlayout
				.findViewById(R.id.btn_existing_account);
		Button newaccount = (Button) loginregisterlayout
				.findViewById(R.id.btn_new_account);
		
		
		existingaccount.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				submit("login");
			}
		});

		newaccount.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				submit("create");
			}
		});
		mContainerView.addView(loginregisterlayout);

	}

	private void submit(String task) {
		// The keyboard is hidden before the pending-request check, so a tap during a request still
		// closes it.
		View focus = getCurrentFocus();
		if(focus != null) {
			IBinder token = focus.getWindowToken();
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if(token != null && mgr != null) {
				mgr.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
			}		
		}
		
		if(!requestruning) {
			EditText emailEditText = (EditText) mContainerView
			.findViewById(R.id.et_email);
			EditText pwEditText = (EditText) mContainerView
					.findViewById(R.id.et_password);
			
			String email = "";
			String pass = "";
			// If the fields are absent, the email stays empty and fails the check below, which
			// shows the invalid-email dialog.
			if(emailEditText != null && pwEditText != null) {
				email = emailEditText.getText().toString();
				pass = pwEditText.getText().toString();
			}
			
			Pattern emailPattern = Pattern.compile("^([a-zA-Z0-9_.-])+" + "@" + "([a-zA-Z0-9_.-])+" + "\\." + "([a-zA-Z])+([a-zA-Z])+");
			
		    if (!(email.contains("@")) || !(emailPattern.matcher(email).matches())) {
		    	showDialog(DIALOG_ERROR_INVALID_EMAIL);
		    } else {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("task", task);
				data.put("email", email);
				data.put("pass", pass);
				
				if(task.equals("create")) {
					data.put("local", Language.getInstance(this).getLocal());
					// Whole hours of the raw UTC offset, ignoring daylight saving time. Integer
					// division truncates toward zero: 19800000 ms gives 5, and -12600000 ms gives
					// -3.
					data.put("gmt", "" + (TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60));
				}
				
				new DoTask().execute(data);
		    }
		}
	}
}
