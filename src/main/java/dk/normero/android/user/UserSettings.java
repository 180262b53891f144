package dk.normero.android.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's stored settings, kept in the application's default SharedPreferences.
 */
public class UserSettings {

	private SharedPreferences preferences;

	private UserSettings(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each call wraps the preferences of the given context, so the stored values are shared and
	 * nothing is cached here.
	 */
	public static UserSettings getInstance(Context context) {
		return new UserSettings(context);
	}
}
