/*
 * Shows a web page in a WebView built by AppHelper and loads it after the view is posted. Every
 * link the user follows is handed to another activity instead of being opened inside the view.
 */
package org.syvanor.android.symptofree.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import org.syvanor.android.symptofree.activities.VideoActivity;
import org.syvanor.android.symptofree.utils.AppHelper;
import org.syvanor.android.symptofree.utils.Command;

/**
 * The class loads the tutorial web page.
 *
 */

public class ManualFragment extends Fragment {
    private FragmentActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        final WebView wv = AppHelper.createWebView(activity);
        // Posted to the view, so the load runs after onCreateView has returned and after the
        // WebViewClient below is set.
        wv.post(new Runnable() {
        	@Override
        	public void run() {
        		Locale loc =  AppHelper.getLocale(activity);
        		String lang = loc.getLanguage();
                // Language "bg" is sent as its three-letter code "bul"; every other language is
                // sent as its usual code, such as "de".
                if (lang.equals("bg")) lang = loc.getISO3Language();
                wv.loadUrl("https://" + Command.SITE_HOST + "/index.php?p=syvanor-easy&lang=" + lang);
        	}
        });
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Links containing "easy-video" open VideoActivity with a packaged resource URI,
            	// and any other link goes to an external viewer. Both branches return true, so the
            	// WebView itself never follows a clicked link.
            	if (url.contains("easy-video")) {
					Intent intent = new Intent(activity, VideoActivity.class);
	                intent.putExtra("url", "android.resource://org.syvanor.android.symptofree/2131361793");
	                ManualFragment.this.startActivity(intent);
	                return true;
            	}            	
                ManualFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        return wv;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
