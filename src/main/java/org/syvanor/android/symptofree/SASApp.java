package org.syvanor.android.symptofree;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

public class SASApp extends Application {
	private static Context appContext;
	private Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * The app's one analytics tracker, built on the first call. Synchronized so that concurrent
	 * first calls build only one.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (tracker == null) {
			tracker = new Tracker();
		}
		return tracker;
	}
}
