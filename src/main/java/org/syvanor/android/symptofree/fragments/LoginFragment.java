/*
 * Shows the login form and turns its two buttons into background account requests. Each button
 * reads the e-mail and password fields, rejects empty input with a toast, and starts a LoginRunner
 * with a map whose "action" key chooses between login and account creation. LoginRunner calls
 * Command on a worker thread, stores the session locally and, for a login, syncs data. It then
 * returns a status word that onPostExecute turns into the next activity or an error dialog. The
 * static activity set in onCreateView and the lazily built progressBar are shared by the listeners
 * and every runner.
 */
package org.syvanor.android.symptofree.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.util.HashMap;
import java.util.TimeZone;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.SASApp;
import org.syvanor.android.symptofree.activities.StartActivity;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;
import org.syvanor.android.symptofree.utils.Command;
import org.syvanor.android.symptofree.utils.EngineUtil;
import org.syvanor.android.symptofree.utils.Installation;
import org.syvanor.android.symptofree.utils.SyncUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/**
 * Fragment for logging in with an existing account or creating a new one.
 */
public class LoginFragment extends Fragment {

	/**
	 * Log tag used when LoginRunner catches an exception.
	 */
	private static String TAG = "LoginFragment";
	/**
	 * Static, so it is shared by every instance and holds whichever activity last created a view.
	 * onCreateView sets it, and the toasts, Command, the database, the sync and the dialogs all
	 * read it.
	 */
	private static FragmentActivity activity;
	/**
	 * Built lazily by the first runner's onPreExecute and reused by later runs; it stays null
	 * until a request starts, which is why onPause checks it.
	 */
	private ProgressDialog progressBar;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructs the
	 * fragment; onProgressUpdate sends its message changes through it.
	 */
	private final Handler progressBarHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        return inflater.inflate(R.layout.login, container, false);
    }

    @Override
    public void onPause()
    {
        // Hides a running login dialog when the fragment leaves the foreground; the runner keeps
        // working, and onPostExecute touches the dialog again only if the fragment is still added.
        if (progressBar != null)
        {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
        }
        super.onPause();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Puts one fixed entry into outState, so the bundle handed to the superclass is never
        // empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStart() {
    	super.onStart();

        View loginView = getView().findViewById(R.id.login_view);
        // Uses whichever root the inflated layout provides: login_view if present, otherwise
        // login_fragment.
        View loginOuterView = (loginView == null ? getView().findViewById(R.id.login_fragment) : loginView);

        loginOuterView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // When a touch begins outside the focused e-mail or password field, that field
                // loses focus and the soft keyboard is hidden; a touch inside the field leaves it
                // alone.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    View v = view.findViewById(R.id.login_user);
                    if (v.isFocused()) {
                        Rect outRect = new Rect();
                        v.getGlobalVisibleRect(outRect);
                        if(!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
                        {
                            v.clearFocus();
                            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    v = view.findViewById(R.id.login_pw);
                    if(v.isFocused()) {
                        Rect outRect = new Rect();
                        v.getGlobalVisibleRect(outRect);
                        if(!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
                        {
                            v.clearFocus();
                            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }});

    	getView().findViewById(R.id.login_ok).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
		    	EditText eMail = (EditText)getView().findViewById(R.id.login_user);
		    	EditText pass = (EditText)getView().findViewById(R.id.login_pw);
		    	String email = eMail.getText().toString();
		    	String password = pass.getText().toString();
		    	// Both fields must be non-empty, but whitespace-only input passes this check and
		    	// is sent on.
		    	if(!email.equals("") && !password.equals(""))
		    	{
		    		HashMap<String, String> args = new HashMap<>();
		    		args.put("email", email);
		    		args.put("pass", password);
		    		args.put("action", "login");

		    		new LoginRunner().execute(args);
		    	}
		    	else
		    	{
		    		Toast.makeText(activity, R.string.emailPasswordEmpty, Toast.LENGTH_LONG).show();
		    	}
			}});
    	
    	getView().findViewById(R.id.new_user).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
		    	EditText eMail = (EditText)getView().findViewById(R.id.login_user);
		    	EditText pass = (EditText)getView().findViewById(R.id.login_pw);
		    	String email = eMail.getText().toString();
		    	String password = pass.getText().toString();
		    	if(!email.equals("") && !password.equals(""))
		    	{

		    		HashMap<String, String> args = new HashMap<>();
		    		args.put("email", email);
		    		args.put("pass", password);
		    		args.put("action", "create");
		    		// Whole hours from UTC, without daylight saving, since getRawOffset excludes
		    		// it. Integer division truncates toward zero: UTC+5:30 is 19,800,000 ms, then
		    		// 19,800 s, then 5, and UTC−3:30 gives −3.
		    		int gmt = TimeZone.getDefault().getRawOffset()/1000/3600;
		    		args.put("gmt", "" + gmt);
		    		new LoginRunner().execute(args);
		    	}
		    	else
		    	{
		    		Toast.makeText(activity, R.string.emailPasswordEmpty, Toast.LENGTH_LONG).show();
		    	}
			}});
    }
    
	/**
	 * Runs one account request. The parameter is the argument map, the progress values are the
	 * marker strings "30" and "60", and the result is a status word read by onPostExecute.
	 */
	private class LoginRunner extends AsyncTask<HashMap<String, String>, String, String> {

		@Override
		protected String doInBackground(HashMap<String, String>... list) {
			try
			{
				Command c = Command.getInstance(activity);
				HashMap<String, String> args = list[0];
				boolean failed = false;
				boolean login = false;
				
				// Any action other than "login", including a missing one, is treated as account
				// creation.
				if("login".equals(args.get("action")))
				{
					failed = !c.login(args);
					login = true;
				}
				else
				{
					failed = !c.create(args);
				}
				
				if(failed)
				{
					if(c.hasConnectionError())
					{
						return "NOT_CONNECTED";
					}
					
					// A failure without a connection error passes the server's last response
					// straight through; onPostExecute recognises "EMAILEXISTS" and "WRONG" and
					// shows the generic error dialog for any other text.
					return c.getLastResponce();
				}
				
				// If checkaccountnew returns false after a successful call, the method falls
				// through and reports "ERROR".
				if(c.checkaccountnew())
				{
					// Opens the session, records the user locally together with the installation
					// id, then fetches the mobile login value and saves it.
					c.session();
					SyvanorDataProviderDB.getSimpleUniqueInstance(activity).createNewUser(args.get("email"), args.get("pass"), Installation.id(SASApp.getAppContext()));
					String lgm = c.loginMobile(args);
					SyvanorDataProviderDB.getSimpleUniqueInstance(activity).saveLoginMobile(lgm);
					// Only a login syncs; a newly created account returns "NEW" without syncing.
					if (login)
					{
						publishProgress("30");
						SyncUtil su = new SyncUtil();
						su.runSync(activity);
						// The engine runs only when the sync result contains the "needRunEngine"
						// key, whatever its value.
						if (su.getSyncResult().containsKey("needRunEngine")) {
							publishProgress("60");
							new EngineUtil(activity).calculate();
						}
						return "EXISTING";
					}
					return "NEW";
				}
			}
			catch(Exception e)
			{
				// Any exception, including one from the database, the sync or the engine, is
				// logged and written through DefaultExceptionHandler, and the task then reports
				// "ERROR".
				Log.e(TAG, "LoginRunner", e);
                DefaultExceptionHandler.writeExtraStcktrace(LoginFragment.class.getName(), e);
			}
			return  "ERROR";
		}

		@Override
		protected void onPostExecute(String status) {
            // Skips all UI work when the fragment is no longer attached, so a result that arrives
            // after navigation is dropped.
            if(isAdded()) {
                progressBar.dismiss();
                if ("EXISTING".equals(status)) {
                    startActivity(new Intent(activity, TabLayoutActivity.class));
                }
                else if ("NEW".equals(status)) {
                    startActivity(new Intent(activity, StartActivity.class));
                }
                else if("NOT_CONNECTED".equals(status))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.s2300);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                    builder.show();
                }
                else if("EMAILEXISTS".equals(status))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.s1373);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                    builder.show();
                }
                else if("WRONG".equals(status))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.s1327);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                    builder.show();
                }
                else //ERROR
                {
                    // Any unrecognised status ends here, including "ERROR" and unexpected server
                    // text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.s1719);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                    builder.show();
                }
            }
		}

		@Override
		protected void onPreExecute() {
            if(isAdded()) {
                if (progressBar == null) {
                    // The dialog is bound to the view's context at the first run and is kept for
                    // later runs.
                    progressBar = new ProgressDialog(getView().getContext());
                }

                // Not cancelable, so back cannot close it while the request runs; it closes in
                // onPostExecute or onPause.
                progressBar.setCancelable(false);
                progressBar.setMessage("Login ...");
                progressBar.setProgress(0);
                progressBar.show();
            }
		}

		@Override
		protected void onProgressUpdate(String... values) {
            if(isAdded()) {
                // Values other than "30" and "60" change nothing; each message change is posted
                // through the handler rather than applied directly.
                if (values[0].equals("30")) {
                    progressBarHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setMessage(getString(R.string.s2413));
                        }
                    });
                } else if (values[0].equals("60")) {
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
