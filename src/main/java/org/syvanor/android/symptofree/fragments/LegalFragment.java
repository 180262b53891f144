/*
 * Fills the screen with a web view that loads the legal page from Command.SITE_HOST, passing the
 * app locale's language. Loading is posted to the view's queue rather than started at once.
 */
package org.syvanor.android.symptofree.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import org.syvanor.android.symptofree.utils.AppHelper;
import org.syvanor.android.symptofree.utils.Command;

public class LegalFragment extends Fragment {

	View v;
	/**
	 * Static, so every instance shares the last activity assigned in onCreateView.
	 */
	private static FragmentActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();

		final WebView webView = AppHelper.createWebView(activity);
		webView.post(new Runnable() {

			@Override
			public void run() {
				Locale locale = AppHelper.getLocale(activity);
				String lang = locale.getLanguage();
				// Bulgarian is sent as its three-letter ISO code, "bul"; other languages keep the
				// two-letter code.
				if (lang.equals("bg")) {
					lang = locale.getISO3Language();
				}
				webView.loadUrl("https://" + Command.SITE_HOST + "/index.php?p=legal&lang=" + lang);
			}
		});

		return webView;
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

}
