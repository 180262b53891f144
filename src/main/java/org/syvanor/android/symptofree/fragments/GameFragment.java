/*
 * Shows an image that, when tapped, checks whether either of two flash player packages is
 * installed. If one is present, it opens a web page for the game in the app's language. Otherwise
 * it swaps the image for a no-flash message and a bonus link.
 */
package org.syvanor.android.symptofree.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.AppHelper;
import org.syvanor.android.symptofree.utils.Command;

public class GameFragment extends Fragment {

	private FragmentActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		return inflater.inflate(R.layout.lovegame, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A fixed key/value pair is added so the saved bundle always holds an entry before the
		// superclass saves.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		getView().findViewById(R.id.IV_lovegame).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Is flash available ?
				boolean flashInstalled = true;

				// pm is assigned before the first lookup that can throw, so the fallback lookup in
				// the catch block can reuse it.
				PackageManager pm = null;
				try {
					pm = activity.getPackageManager();
					// getApplicationInfo throws NameNotFoundException for a package that is not
					// installed, so the second package is tried only when the first is missing,
					// and flashInstalled ends false only when both lookups throw.
					flashInstalled = pm.getApplicationInfo("com.adobe.flashplayer", 0) != null;
				} catch (PackageManager.NameNotFoundException e) {
					try {
						flashInstalled = pm.getApplicationInfo("com.htc.flash", 0) != null;
					} catch (PackageManager.NameNotFoundException e2) {
						flashInstalled = false;
					}
				}
				if (flashInstalled) {
					Locale locale = AppHelper.getLocale(activity);
					String language = locale.getLanguage();
					if (language.equals("bg") ) {
						// Bulgarian uses the three-letter language code
						language = locale.getISO3Language();
					}

					// The language code is passed as the lang query parameter. The device's view
					// intent picks the app that opens the page.
					Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse("https://"+ Command.SITE_HOST + "/index.php?p=lovegame&lang="
							+ language));
					startActivity(intent);
				} else {
					// Without flash the tappable image is removed and replaced by the explanation
					// and the bonus link, so this listener cannot fire again until the view is
					// rebuilt.
					getView().findViewById(R.id.TV_lovegame_noflash).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.bonus_syvanor_org).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.IV_lovegame).setVisibility(View.GONE);
				}

			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
