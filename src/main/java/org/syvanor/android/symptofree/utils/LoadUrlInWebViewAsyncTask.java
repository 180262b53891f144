/*
 * AsyncTask that makes sure a server session exists through Command, then loads a URL in a
 * WebView. It is started with execute(url). doInBackground first tries command.session(). If that
 * throws, it logs in again with the current user's stored email and password and retries the
 * session. It returns either the URL or "ERROR". onPostExecute runs on the UI thread and either
 * loads the URL or shows an alert with R.string.s2300.
 */
package org.syvanor.android.symptofree.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.util.HashMap;
import java.util.TimeZone;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.model.AppInfo;
import org.syvanor.android.symptofree.model.User;

public class LoadUrlInWebViewAsyncTask extends AsyncTask<String, String, String> {
	Context context;
	WebView webView;
	public LoadUrlInWebViewAsyncTask(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}

	@Override
	protected String doInBackground(String... params) {
		// Only the first parameter is used. Calling execute with no arguments throws
		// ArrayIndexOutOfBoundsException.
		String url=params[0];
		Command command = Command.getInstance(context);

		try{
            command.session();
        }catch(Exception e) {
            AppInfo appInfo = AppInfo.getInstance();
            if(appInfo.getCurrentUser() != null) {
				User user = appInfo.getCurrentUser();
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("email", user.getEmail());
				args.put("pass", user.getPassword());
				// The offset is sent in whole hours. Integer division truncates, so a +5:30 zone
				// sends 5. Daylight saving is not included in the raw offset.
				args.put("gmt", "" + TimeZone.getDefault().getRawOffset() / 1000 / 3600);
				try {
					if (command.login(args)) {
						// If this second session call throws, the catch below turns it into
						// "ERROR".
						command.session();
					} else {
						return "ERROR";
					}
				}
				catch(Exception ex) {
					Log.e("CheckOrGetSessionRunner", "ProfileFragment", ex);
					DefaultExceptionHandler.writeExtraStcktrace(LoadUrlInWebViewAsyncTask.class
                            .getName(), ex);
					return "ERROR";
				}
            } else {
				DefaultExceptionHandler.writeExtraStcktrace(LoadUrlInWebViewAsyncTask.class
						.getName(), e);
                return "ERROR";
            }
        }
		return url;
	}


	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(String... progress) {	
	}

	@Override
	protected void onPostExecute(String result) {
		// A result that does not start with "http" is treated as a failure too, so a relative or
		// non-web URL shows the alert instead of loading.
		if("ERROR".equals(result) || !result.startsWith("http")){
			// start failed alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage( R.string.s2300 )
			  	.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
			           @Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
			           }
			       });
			builder.show();
		} else {
			webView.loadUrl(result);
		}
		
	}
}
