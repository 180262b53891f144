/*
 * Holds two WebViews from the layout, one with the message list and one with the compose page, and
 * shows one at a time. Each page loads once, and its reload flag is cleared after loadRead or
 * loadWrite. A flag is set again only when a page under the site's index.php finishes loading, so
 * the next switch fetches a fresh copy. The menu's write item and the Back key move between the
 * two views. MessageWebClient keeps site links in the views, hands other links to outside apps and
 * raises the shared error dialog id 2.
 */
package org.syvanor.android.symptolib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import org.syvanor.android.symptolib.R;
import org.syvanor.android.symptolib.common.Command;
import org.syvanor.android.symptolib.common.MainWebClient;
import org.syvanor.android.symptolib.common.SyvanorActivity;

public class Messages extends SyvanorActivity {

	protected View handler;
	private static final int MENU_WRITE = 1;

	private WebView mReadWebView, mWriteWebView;

	/**
	 * Both flags start true, so the calls in onCreate load each page the first time.
	 */
	private boolean reloadWrite = true;
	private boolean reloadRead = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagesview);
		
		mReadWebView = (WebView) findViewById(R.id.readwebview);
		mReadWebView.setWebViewClient(new MessageWebClient(this));
		MainWebClient.initView(mReadWebView);
		
		mWriteWebView = (WebView) findViewById(R.id.writewebview);
		mWriteWebView.setWebViewClient(new MessageWebClient(this));
		MainWebClient.initView(mWriteWebView);

		mReadWebView.setWebChromeClient(webChromeClient);
		mWriteWebView.setWebChromeClient(webChromeClient);
		
		// loadRead also shows the read view and hides the write view, so the screen opens on the
		// list while the compose page loads out of sight.
		loadRead();
		loadWrite();
		
		updateTitle(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_WRITE, Menu.NONE, getString(R.string.menu_write)).setIcon(
			android.R.drawable.ic_menu_edit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_WRITE:
			showWrite();
			return true;
		}
		return false;
	}

	public void loadRead() {
		mReadWebView.setVisibility(View.VISIBLE);
		mWriteWebView.setVisibility(View.GONE);
		if (reloadRead) {
			MainWebClient.loadPage(this, mReadWebView, "iphone-msg-read");
		}
		// Cleared even when nothing was loaded, so returning to the list does not refetch it
		// unless onPageFinished set the flag again.
		reloadRead = false;
	}

	/**
	 * Only swaps visibility; the compose page is whatever loadWrite last fetched.
	 */
	public void showWrite() {
		mReadWebView.setVisibility(View.GONE);
		mWriteWebView.setVisibility(View.VISIBLE);
	}

	public void loadWrite() {
		if (reloadWrite) {
			MainWebClient.loadPage(this, mWriteWebView, "iphone-msg-write");
		}
		reloadWrite = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is taken over only while the compose view shows. It returns to the list and reloads
		// either page if that page is flagged; otherwise the default Back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWriteWebView.getVisibility() == View.VISIBLE) {
			loadRead();
			loadWrite();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
						// Either view may have hit the error, so both are stepped back. A view with
						// no history (its first load failed) loads its page again.
						if (mWriteWebView.canGoBack()) {
							mWriteWebView.goBack();
						} else {
							mWriteWebView.reload();
						}
						if (mReadWebView.canGoBack()) {
							mReadWebView.goBack();
						} else {
							mReadWebView.reload();
						}
					}
				});
			builder.setNegativeButton(getString(R.string.message_exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
						finish();
					}
				});
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.message_error));
			builder.setMessage(getString(R.string.message_error_conection));
			return builder.create();
		}
		return null;
	}

	private class MessageWebClient extends MainWebClient {

		public MessageWebClient(Context context) {
			super(context);
		}

		@Override
		public boolean shouldOverrideUrlLoadingExtras(WebView view, String url) {
			if (Command.Debugging) {
				Log.i(TAG, url);
			}

			// Links outside the site host open in another app through ACTION_VIEW and never load
			// here.
			if (url.contains(org.syvanor.android.symptofree.utils.Command.SITE_HOST)) {
				// A link to the English compose page is not followed. The read view is shown
				// instead, and true marks the URL as handled.
				if (url.contains("iphone-msg-write_en.html")) {
					Messages.this.loadRead();
					Messages.this.loadWrite();
					return true;
				}
				// Other pages on the site host are left to load in the view.
				return false;
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					Messages.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app takes the link: the page stays as it is.
				}
				return true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (Command.Debugging) {
				Log.i("onPageStarted", url);
			}
			// Reaching index.php on the site host marks both pages stale, so the next loadRead and
			// loadWrite fetch them again.
			if (url.contains(org.syvanor.android.symptofree.utils.Command.SITE_HOST + "/index.php")) {
				reloadRead = reloadWrite = true;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// An error in either view opens the same dialog id 2.
			Messages.this.showDialogCheck(2);
		}
	}
}
