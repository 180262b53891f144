package org.syvanor.android.symptofree.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import org.syvanor.android.symptofree.SASApp;
import org.syvanor.android.symptofree.utils.Installation;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

/* This is a singleton object which holds the current state of the application,
 * more specifically, the User, Cycle and cycle day number that are most important for
 * the application */
public final class AppInfo {
	
	/**
	 * Created lazily on the first getInstance call; the constructor already reads the installation
	 * id, the stored user and the package version.
	 */
	private static AppInfo instance;
	
	private Cycle currentCycle;
	/**
	 * 0 means "not set yet": getCurrentCycleDayNr then derives it from the current cycle's first
	 * day.
	 */
	private int currentCycleDayNr;
	private User currentUser;

	private String appVersion="";
	private String installation_id;	

	
	/**
	 * Synchronized so concurrent first calls cannot build two instances.
	 */
	public static synchronized AppInfo getInstance(){
		if(instance == null){
			instance = new AppInfo();
		}
		return instance;
	}
	
	private AppInfo() {
		initApp(SASApp.getAppContext());
	}

	public String getAppVersion() {
		return appVersion;
	}
	
	public Cycle getCurrentCycle() {
		return currentCycle;
	}

	public int getCurrentCycleDayNr() {
		if (currentCycleDayNr == 0 && currentCycle != null) {
			// if the current cycle day number was not set, lets calculate it per
			// the first given day
			// Not kept, so a new cycle or a new day gives a new number.
			double delta = (System.currentTimeMillis() - currentCycle.getFirstDay() * 1000L);
			return (int) Math.ceil(delta / DateUtils.DAY_IN_MILLIS); // ceil rounds upwards
		}
		return currentCycleDayNr;
	}

	public User getCurrentUser() {
		return currentUser;
	}
	
	public String getInstallationID()
	{
		return installation_id;
	}
	
	/**
	 * Can be called again to reload the user and version. It replaces currentUser with whatever
	 * the database returns.
	 */
	public final void initApp(Context context){
		
		installation_id = Installation.id(context);
	
		// get the user
		setCurrentUser(SyvanorDataProviderDB.getSimpleUniqueInstance(context)
				.getUser());
	
		String appV;
		try {
			appV="V"+context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package leaves the version empty rather than failing startup.
			appV ="";
		}			
		setAppVersion(appV);
		
	}
	
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	public void setCurrentCycle(Cycle currentCycle) {
		this.currentCycle = currentCycle;
	}

	public void setCurrentCycleDayNr(int currentCycleDayNr) {
		this.currentCycleDayNr = currentCycleDayNr;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}
}
