/*
 * Shows the message box as two WebViews in one layout, one for reading and one for writing, and
 * switches which is visible. onResume rebuilds the layout and clients each time and loads both
 * pages. loadRead and loadWrite fetch a page only while its reload flag is set and clear it
 * afterwards, and MessageWebClient sets both flags again when a page under the site's index.php
 * finishes. Links to other hosts open through an ACTION_VIEW intent, and the back key moves from
 * the write view to the read view or to the parent's first tab.
 */
package org.syvanor.android.symptofree.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.Toast;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.Command;
import org.syvanor.android.symptofree.utils.LoadUrlInWebViewAsyncTask;
import org.syvanor.android.symptolib.common.MainWebClient;
import org.syvanor.android.symptolib.common.SyvanorActivity;

public class MessageBoxActivity extends SyvanorActivity {

	private WebView mReadWebView;
	private WebView mWriteWebView;
	/**
	 * Set when a page must be fetched again on the next loadRead or loadWrite; cleared by those
	 * calls.
	 */
	private boolean reloadRead = true;
	private boolean reloadWrite = true;

	/**
	 * This activity's loading dialog. It is created only while null, and after dismiss() it stays
	 * set, so later page starts create no new dialog.
	 */
	private ProgressDialog progressBar;

	private class MessageWebClient extends MainWebClient {

		public MessageWebClient(Context c) {
			super( c );
		}

		@Override
		public void onPageFinished( WebView view, String url ) {
			//check if it is index
			if( url.contains( Command.SITE_HOST + "/index.php" ) ) {
				// After the site's index.php has finished loading, both pages are fetched again on
				// their next load call.
				reloadRead = reloadWrite = true;
			}
			progressBar.dismiss();
		}

		/**
		 * Returning false lets the WebView load an internal URL itself; true means the URL was
		 * handled here. The write page's confirmation URL switches to the read view and reloads
		 * only the pages whose flags are set.
		 */
		@Override
		public boolean shouldOverrideUrlLoadingExtras( WebView view, String url ) {
			// if is internal -> ok
			// if not internal -> browser!
			if (url.contains(Command.SITE_HOST)) {
				if (url.contains("iphone-msg-write_en.html")) {
					loadRead();
					loadWrite();

					return true;
				}
				return false;
			} else {
				// External URLs open through an ACTION_VIEW intent and are not loaded in the
				// WebView.
				Intent i = new Intent( Intent.ACTION_VIEW ,  Uri.parse( url ));
				startActivity( i );
			}

			return true;
		}

		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
			// The error description is shown as a short toast.
			Toast.makeText( MessageBoxActivity.this, description, Toast.LENGTH_SHORT ).show();
		}

		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			if( progressBar == null ) {
				progressBar = new ProgressDialog( MessageBoxActivity.this );
				progressBar.setCancelable( false );
				progressBar.setMessage( "Loading ..." );
				progressBar.setProgress( 0 );
				progressBar.show();
			}
		}

	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Shows the read view with the write button and hides the back button. post() queues the load
	 * on the view's message queue.
	 */
	public void loadRead() {
		mReadWebView.setVisibility( View.VISIBLE );
		mWriteWebView.setVisibility( View.GONE );

		findViewById( R.id.message_write ).setVisibility( View.VISIBLE );
		findViewById( R.id.message_back ).setVisibility( View.GONE );
		if ( reloadRead ) {
			mReadWebView.post( new Runnable() {
				@Override
				public void run() {
					String url = MainWebClient.generateInternalUrl( MessageBoxActivity.this, "iphone-msg-read" );
					new LoadUrlInWebViewAsyncTask( MessageBoxActivity.this, mReadWebView ).execute( url );
				}
			});
		}
		// Cleared even when no load was queued, so a later call fetches nothing until a flag is
		// set again.
		reloadRead = false;
	}

	/**
	 * Changes no visibility: it loads the write page into the view even while that view is hidden.
	 */
	public void loadWrite() {
		if ( reloadWrite ) {
			mWriteWebView.post( new Runnable() {
				@Override
				public void run() {
					String url = MainWebClient.generateInternalUrl( MessageBoxActivity.this, "iphone-msg-write" );
					new LoadUrlInWebViewAsyncTask( MessageBoxActivity.this, mWriteWebView ).execute( url );
				}
			});
		}
		reloadWrite = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume inflates new WebViews, which is why the reload flags are set again below.
		setContentView( R.layout.messagebox );

		mReadWebView = (WebView) findViewById( R.id.readwebview );
		mReadWebView.setWebViewClient( new MessageWebClient( this ) );
		MainWebClient.initView( mReadWebView );

		mWriteWebView = (WebView) findViewById( R.id.writewebview );
		mWriteWebView.setWebViewClient( new MessageWebClient( this ) );
		MainWebClient.initView( mWriteWebView );

		mReadWebView.setWebChromeClient( webChromeClient );
		mWriteWebView.setWebChromeClient( webChromeClient );

		// The new views are empty, so both pages load again (also after a failed load).
		reloadRead = reloadWrite = true;
		loadRead();
		loadWrite();
		findViewById( R.id.message_write ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWrite();
			}
		});
		findViewById( R.id.message_back ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRead();
			}
		});
	}

	/**
	 * Dialog id 2 offers "try again", which steps both WebViews back where possible, and "exit",
	 * which kills the app process.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;

		switch ( id ) {
			case 2:
				AlertDialog.Builder builder = new AlertDialog.Builder( MessageBoxActivity.this );

				builder.setPositiveButton( getString( R.string.message_try_again ), new DialogInterface.OnClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int which ) {
						if ( mWriteWebView.canGoBack() ) {
							mWriteWebView.goBack();
						}
						if( mReadWebView.canGoBack() ) {
							mReadWebView.goBack();
						}
					}
				});

				builder.setNegativeButton( getString( R.string.message_exit ), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess( android.os.Process.myPid() );
						finish();
					}
				});

				builder.setCancelable( false );
				builder.setTitle( getString( R.string.message_error ) );
				builder.setMessage( getString( R.string.message_error_conection ) );

				dialog = builder.create();
				break;
		}

		return dialog;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// The back key is always consumed: from the write view it returns to the read view,
		// otherwise it clicks the first tab of the parent, which must be a TabActivity.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if( mWriteWebView.getVisibility() == View.VISIBLE ) {
				loadRead();
				loadWrite();
			} else {
				TabHost tabHost = ((TabActivity) getParent() ).getTabHost();
				tabHost.getTabWidget().getChildAt( 0 ).performClick();
			}
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	// Stores a dummy value so the saved state bundle is never empty.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only switches visibility; the write page itself comes from loadWrite.
	 */
	public void showWrite() {
		mReadWebView.setVisibility( View.GONE );
		mWriteWebView.setVisibility( View.VISIBLE );

		findViewById( R.id.message_write ).setVisibility( View.GONE );
		findViewById( R.id.message_back ).setVisibility( View.VISIBLE );
	}
}
