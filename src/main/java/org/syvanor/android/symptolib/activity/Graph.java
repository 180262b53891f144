/*
 * Shows the "graph" page full screen in one WebView that the activity builds in code and puts into
 * the root layout. When a page fails to load, the client logs the error code and URL and asks for
 * dialog id 2. onCreateDialog builds that dialog as a retry-or-exit prompt, and retry acts on the
 * same WebView through its history.
 */
package org.syvanor.android.symptolib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.syvanor.android.symptolib.R;
import org.syvanor.android.symptolib.common.MainWebClient;
import org.syvanor.android.symptolib.common.SyvanorActivity;

public class Graph extends SyvanorActivity {

	private RelativeLayout mRootView;
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.root);
		mRootView = (RelativeLayout) findViewById(R.id.root);
		// Anything the root layout already holds is dropped, so the new WebView is its only child.
		mRootView.removeAllViews();
		mWebView = new WebView(this);
		// GraphWebClient routes load errors back to this activity's dialog.
		mWebView.setWebViewClient(new GraphWebClient(this));
		mWebView.setWebChromeClient(webChromeClient);
		mRootView.addView(mWebView);

		// The view is set up through MainWebClient before the first load is requested.
		MainWebClient.initView(mWebView);
		MainWebClient.loadPage(this, mWebView, "graph");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(getString(R.string.message_try_again),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry steps back in the WebView history; with none to step back into (the
						// first load failed) it loads the failing page again.
						if (mWebView.canGoBack()) {
							mWebView.goBack();
						} else {
							mWebView.reload();
						}
					}
				});
			builder.setNegativeButton(getString(R.string.message_exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Exit ends the app's whole process, not only this activity.
						android.os.Process.killProcess(android.os.Process.myPid());
						finish();
					}
				});
			// Not cancelable, so Back cannot dismiss it and the user must choose retry or exit.
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.message_error));
			builder.setMessage(getString(R.string.message_error_conection));
			return builder.create();
		}
		// Any other id yields no dialog.
		return null;
	}

	private class GraphWebClient extends MainWebClient {

		public GraphWebClient(Context context) {
			super(context);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The log tag carries the error code, so code -2 gives the tag "error-2".
			Log.e("error" + errorCode, description + "on URL: " + failingUrl);
			Graph.this.showDialogCheck(2);
		}
	}

}
