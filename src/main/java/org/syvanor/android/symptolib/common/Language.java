package org.syvanor.android.symptolib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.syvanor.android.symptofree.utils.AppHelper;

/**
 * The app language, stored as the code in the default preference "langer", the same key the new
 * UI reads. "auto", the default, means the system language.
 */
public class Language {

	private Context context;
	private SharedPreferences preferences;

	private Language(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Nothing is cached, so every instance reads the value stored last.
	 */
	public static Language getInstance(Context context) {
		return new Language(context);
	}

	public String getLanger() {
		return preferences.getString("langer", "auto");
	}

	/**
	 * commit() writes synchronously, because callers restart the process right after.
	 */
	public void setLanguage(String language) {
		preferences.edit().putString("langer", language).commit();
	}

	/**
	 * The locale sent to the server, e.g. "de_DE": the app's locale, as the new UI works it out.
	 */
	public String getLocal() {
		return AppHelper.getLocale(context).toString();
	}
}
