package org.syvanor.android.symptolib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app language, stored as the code in the default preference "langer", the same key the new
 * UI reads. "auto", the default, means the system language.
 */
public class Language {

	private SharedPreferences preferences;

	private Language(Context context) {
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
	 * The locale sent to the server, e.g. "de_DE": the chosen language with the system country.
	 */
	public String getLocal() {
		return getLocale().toString();
	}

	Locale getLocale() {
		Locale system = Resources.getSystem().getConfiguration().locale;
		String language = getLanger();
		if (language.equals("auto")) {
			return system;
		}
		return new Locale(language, system.getCountry());
	}
}
