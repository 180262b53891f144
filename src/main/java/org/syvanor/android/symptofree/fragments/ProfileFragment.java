/*
 * Shows the user's profile web page. A WebView built by AppHelper is the whole fragment view, and
 * a task posted to it builds a URL from the app's current locale. LoadUrlInWebViewAsyncTask then
 * loads that URL into the view.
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
import org.syvanor.android.symptofree.utils.LoadUrlInWebViewAsyncTask;

public class ProfileFragment extends Fragment {

    View v;
    private FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        final WebView wv = AppHelper.createWebView(activity);

        // Posted so the URL is built and loaded after the view is handed back, not while
        // onCreateView is still running.
        wv.post(new Runnable() {
            @Override
            public void run() {
                Locale current = AppHelper.getLocale(activity);
                String lang = current.getLanguage();
                // For Bulgarian, the three-letter ISO 639 code ("bul") is sent instead of "bg";
                // every other language sends its two-letter code.
                if(lang.equals("bg")) lang = current.getISO3Language();
                final String url = "https://" + Command.SITE_HOST + "/index.php?p=user-profile&lang=" + lang;
                new LoadUrlInWebViewAsyncTask(activity, wv).execute(url);
            }
        });

        return wv;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds one fixed string entry before the superclass stores its state, as
        // PreferencesFragment does.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
