/*
 * Plays a video full screen from the URL in the intent's "url" extra, and finishes at once when no
 * URL was passed. Before playing it checks the Wi-Fi connection. Without Wi-Fi it shows a
 * non-cancelable warning: Play starts the already prepared VideoView, and Cancel closes the
 * activity.
 */
package org.syvanor.android.symptolib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import org.syvanor.android.symptolib.R;
import org.syvanor.android.symptolib.common.SyvanorActivity;

public class Video extends SyvanorActivity {

	private static final int DIALOG_WIFI_WARNING = 1;
	private VideoView videoView;
	private String url = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
 
		// hide title bar of Android
		// You have to do this before calling setContentView
		requestWindowFeature(Window.FEATURE_NO_TITLE);
 
		// Set the application layout
		setContentView(R.layout.viewvideo);
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (intent.hasExtra("url")) {
			// hasExtra being true means extras is not null here; getString still yields null when
			// the value is not a String, which the check below handles.
			url = extras.getString("url");
		}
		if (url != null) {
			try {
				// get the xml object for VideoView in the layout
				videoView = (VideoView) findViewById(R.id.video);
				// instantiate the media controller
				MediaController mc = new MediaController(this);
				mc.setAnchorView(videoView);
				
				// you have to parse the Uri using Uri.parse
				Uri uri = Uri.parse(url);
				// assign the Uri to VideoView
				videoView.setMediaController(mc);
				videoView.setVideoURI(uri);
				// close the activity when playback completes
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						finish();
					}
				});
				
				// checks if wifi is connected
				ConnectivityManager connManager = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				// Stays null when no connectivity service is returned or the device reports no
				// Wi-Fi network info.
				NetworkInfo mWifi = null;
				if (connManager != null){
					mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				}
				
				// An unknown Wi-Fi state counts as not connected, so the user is asked before
				// streaming.
				if(mWifi == null || !mWifi.isConnected()){
					showDialog(DIALOG_WIFI_WARNING);
				}
				else{
					// play the video start the Video View
					videoView.start();
				}
			} catch (Exception e) {
				// A failure during setup is only printed, and the activity stays open without
				// playback.
				e.printStackTrace();
			}
		} else {
			finish();
		}
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_WIFI_WARNING:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(getString(R.string.message_play),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							// videoView is assigned in onCreate before this dialog is first
							// requested.
							videoView.start();
						}
					});
			builder.setNegativeButton(getString(R.string.message_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							finish();
						}
					});
			// Not cancelable, so Back cannot skip the choice between playing and closing.
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.message_notification));
			builder.setMessage(getString(R.string.message_notification_wifi));
			return builder.create();
		}
		return null;
	}

}
