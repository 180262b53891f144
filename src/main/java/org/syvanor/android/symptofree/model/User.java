/*
 * Holds the user's account and settings: display and unit flags, sync and connection times, email,
 * password and installation uuid. It can be built empty, from email and password, or from a string
 * array whose values are read by fixed position. getRawPassword treats the stored password as
 * ciphertext and decrypts it with the application key.
 */
package org.syvanor.android.symptofree.model;

import android.util.Log;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import org.syvanor.android.symptofree.utils.AppHelper;
import org.syvanor.android.symptofree.utils.CryptoHelper;

// user model class
public class User {

	private int id;
	private boolean useBabyIcon;
	private boolean useFahrenheit;
	private boolean expert;
	private int timeDefault;
	private boolean modifSettings;
	private boolean conn;
	private int lastSync;
	private int lastCon;
	private int gmt;
	private boolean mustWarnPastCycle;
	private String email;
	private String password;
	private String uuid;

	public User() {
	}

	/**
	 * Takes the uuid from the AppInfo singleton, which is created on first use.
	 */
	public User(String email, String password) {

		this.password = password;
		this.email = email;
		this.uuid = AppInfo.getInstance().getInstallationID();
	}

	/**
	 * Reads positions 0 to 13 in field order. On any failure, such as a bad number or an array
	 * that is too short, it logs and records the error, then stops. The fields before the failing
	 * position keep their parsed values; the rest stay at 0, false or null. parseBoolean never
	 * throws and gives false for anything but "true" in any case, so "yes" gives false.
	 */
	public User(String[] user) {

		try {

			id = Integer.parseInt(user[0]);
			useBabyIcon = Boolean.parseBoolean(user[1]);
			useFahrenheit = Boolean.parseBoolean(user[2]);
			expert = Boolean.parseBoolean(user[3]);
			timeDefault = Integer.parseInt(user[4]);
			modifSettings = Boolean.parseBoolean(user[5]);
			conn = Boolean.parseBoolean(user[6]);
			lastSync = Integer.parseInt(user[7]);
			lastCon = Integer.parseInt(user[8]);
			gmt = Integer.parseInt(user[9]);
			mustWarnPastCycle = Boolean.parseBoolean(user[10]);
			email = user[11];
			password = user[12];
			uuid = user[13];

		} catch (Exception e) {
			Log.e(User.class.getName(), "", e);
			DefaultExceptionHandler.writeExtraStcktrace(User.class.getName(), e);
		}
	}

	public String getEmail() {
		return email;
	}

	public int getGmt() {
		return gmt;
	}

	public int getId() {
		return id;
	}

	public int getLastCon() {
		return lastCon;
	}

	public int getLastSync() {
		return lastSync;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Throws whatever CryptoHelper.decrypt throws, for example when the stored value was not
	 * encrypted with this key.
	 */
	public String getRawPassword() throws Exception {
		return CryptoHelper.decrypt(AppHelper.getKey(), password);
	}

	public int getTimeDefault() {
		return timeDefault;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isConn() {
		return conn;
	}

	public boolean isExpert() {
		return expert;
	}

	public boolean isModifSettings() {
		return modifSettings;
	}

	public boolean isMustWarnPastCycle() {
		return mustWarnPastCycle;
	}

	public boolean isUseBabyIcon() {
		return useBabyIcon;
	}

	public boolean isUseFahrenheit() {
		return useFahrenheit;
	}

	public void setConn(boolean conn) {
		this.conn = conn;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	public void setGmt(int gmt) {
		this.gmt = gmt;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLastCon(int lastCon) {
		this.lastCon = lastCon;
	}

	public void setLastSync(int lastSync) {
		this.lastSync = lastSync;
	}

	public void setModifSettings(boolean modifSettings) {
		this.modifSettings = modifSettings;
	}

	public void setMustWarnPastCycle(boolean mustWarnPastCycle) {
		this.mustWarnPastCycle = mustWarnPastCycle;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTimeDefault(int timeDefault) {
		this.timeDefault = timeDefault;
	}

	public void setUseBabyIcon(boolean useBabyIcon) {
		this.useBabyIcon = useBabyIcon;
	}

	public void setUseFahrenheit(boolean useFahrenheit) {
		this.useFahrenheit = useFahrenheit;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
