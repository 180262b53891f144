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

/**
 * Shows the web page of the "url" argument, or the bonus page of the site when there is none.
 */
public class BonusWebFragment extends Fragment {

	private static FragmentActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();

		// Loading is deferred through post so it runs after the web view is created and returned.
		final WebView webView = AppHelper.createWebView(activity);
		webView.post(new Runnable() {

			@Override
			public void run() {
				String url = getArguments() != null ? getArguments().getString("url") : null;
				if (url == null) {
					Locale locale = AppHelper.getLocale(activity);
					String lang = locale.getLanguage();
					// For Bulgarian the three-letter ISO 639 code is sent, as on the other pages.
					if (lang.equals("bg")) {
						lang = locale.getISO3Language();
					}
					url = "https://" + Command.SITE_HOST + "/index.php?p=bonus&lang=" + lang;
				}
				webView.loadUrl(url);
			}
		});

		return webView;
	}
}
