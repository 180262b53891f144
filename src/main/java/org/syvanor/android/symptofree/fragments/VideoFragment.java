/*
 * Menu page whose boxes each launch something when clicked: a bundled or remote video in
 * VideoActivity, a web page in a BonusWebFragment that replaces this page in its container, or the
 * app's store listing. onStart binds the listeners each time the fragment starts, and the activity
 * captured in onCreateView is the context for the intents. Remote video addresses are built from
 * the language code returned by AppHelper.getLocale.
 */
package org.syvanor.android.symptofree.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.activities.VideoActivity;
import org.syvanor.android.symptofree.utils.AppHelper;
import org.syvanor.android.symptofree.utils.Command;

public class VideoFragment  extends Fragment{
	private FragmentActivity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		
		return inflater.inflate(R.layout.activity_video_menu, null);
	}
	
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}


	@Override
	public void onStart() {
		super.onStart();
		
		getView().findViewById(R.id.sympot_easy_box).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, VideoActivity.class);
				// Plays a resource packaged with the app through an android.resource URI instead
				// of a network address.
				intent.putExtra("url", "android.resource://org.syvanor.android.symptofree/2131361793");
				startActivity(intent);
			}
			
		});
		
		getView().findViewById(R.id.conception_box).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Locale locale = AppHelper.getLocale(activity);
				Intent intent = new Intent(activity, VideoActivity.class);
				// The locale's language code is inserted into the file name; for German this gives
				// "conception-iphone_de.m4v".
				intent.putExtra("url", "http://video.vendor.example/conception-iphone_"+locale.getLanguage()+".m4v");
				startActivity(intent);
			}
			
		});
		
		getView().findViewById(R.id.contradiction_box).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Locale locale = AppHelper.getLocale(activity);
				Intent intent = new Intent(activity, VideoActivity.class);
				intent.putExtra("url", "http://video.vendor.example/contraception-iphone_"+locale.getLanguage()+".m4v");
				startActivity(intent);
			}
			
		});
		
		getView().findViewById(R.id.pill_kills_box).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Locale locale = AppHelper.getLocale(activity);
				Intent intent = new Intent(activity, VideoActivity.class);
				// This address uses a different pattern, with the language between dashes, for
				// example "TV_long-de-iphone.m4v".
				intent.putExtra("url", "http://video.vendor.example/TV_long-"+locale.getLanguage()+"-iphone.m4v");
				startActivity(intent);
			}
			
		});
		getView().findViewById(R.id.sympot_facebook).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Replaces whatever fragment occupies this page's parent container and adds the
				// change to the back stack, so Back returns here. commitAllowingStateLoss lets the
				// commit go through even after state has been saved, though that change is then
				// lost on restore.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment fragment = new BonusWebFragment();
				Bundle args = new Bundle();
				args.putString("url", "https://www.facebook.com/VendorPage");
				fragment.setArguments(args);
				ft.replace( ((ViewGroup)getView().getParent()).getId(), fragment);
		        ft.addToBackStack(null);
		        ft.commitAllowingStateLoss();
			}
			
		});
		
		getView().findViewById(R.id.sympot_blog).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment fragment = new BonusWebFragment();
				Bundle args = new Bundle();
				// Same navigation as the previous box, with the blog address built from
				// Command.SITE_HOST.
				args.putString("url", "https://blog." + Command.SITE_HOST + "/");
				fragment.setArguments(args);
				ft.replace( ((ViewGroup)getView().getParent()).getId(), fragment);
		        ft.addToBackStack(null);
		        ft.commitAllowingStateLoss();
			}
			
		});

		getView().findViewById(R.id.sympot_google_play_ll).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens the store listing through a market: URI; the flags launch it in its own
				// task instead of on top of this activity.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW);
				goToMarket.setData(Uri.parse("market://details?id=org.syvanor.android.symptofree"));
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(goToMarket);

			}
			
		});
	}

	@Override
	public void onStop() {
		super.onStop();

	}
	
}
