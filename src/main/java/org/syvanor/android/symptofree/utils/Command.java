package org.syvanor.android.symptofree.utils;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import dk.normero.android.webtools.Connector;

import java.io.IOException;
import java.util.HashMap;

/**
 * Account commands against the site: login, account creation, the account check of this device,
 * the web session and the sync id of the account. Each call posts "cmd", the caller's fields and
 * the device id to code/mobile.php; the answer starts with "OK" or names the failure ("WRONG",
 * "EMAILEXISTS", "NOACCOUNT" ...).
 */
public class Command {

	private static final String TAG = "Command";

	// The same site as symptolib's Syvanor.SYVANOR_HOST.
	public static final String SITE_HOST = "cycleapp.example";

	// Logs every request (Connector debug output).
	public static boolean Debugging = false;

	private static Command instance;

	// The current web session, null when there is none.
	public String sessionid;

	private String device;
	private String lastResponce = "";
	private boolean connectionError = false;

	private Command(String device) {
		this.device = device;
	}

	/**
	 * One instance for the app, so both UIs share the session.
	 */
	public static synchronized Command getInstance(Context context) {
		if (instance == null) {
			instance = new Command(Installation.id(context));
		}
		return instance;
	}

	/**
	 * Throws when no answer arrives; hasConnectionError() then tells so.
	 */
	private String call(String cmd, HashMap<String, String> args) throws Exception {
		HashMap<String, String> post = new HashMap<String, String>(args);
		post.put("cmd", cmd);
		post.put("device", device);
		Connector connector = new Connector("https://" + SITE_HOST + "/code/mobile.php");
		connector.setDebug(Debugging);
		connector.setPost(post);
		lastResponce = "";
		connectionError = true;
		String answer = connector.getString();
		connectionError = false;
		if (answer != null) {
			lastResponce = answer.trim();
		}
		return lastResponce;
	}

	/**
	 * False when the server refuses or does not answer.
	 */
	private boolean ok(String cmd, HashMap<String, String> args) {
		try {
			return "OK".equals(call(cmd, args));
		} catch (Exception e) {
			Log.e(TAG, cmd, e);
			return false;
		}
	}

	/**
	 * Fields email, pass and optionally gmt. On success this device belongs to that account.
	 */
	public boolean login(HashMap<String, String> args) {
		return ok("login", args);
	}

	/**
	 * Fields email, pass, gmt and optionally local. On success this device belongs to the new
	 * account.
	 */
	public boolean create(HashMap<String, String> args) {
		return ok("create", args);
	}

	/**
	 * True when this device belongs to an account.
	 */
	public boolean checkaccountnew() throws Exception {
		return "OK".equals(call("checkaccountnew", new HashMap<String, String>()));
	}

	/**
	 * Opens a web session for this device's account and hands it to the WebView pages as a cookie
	 * for SITE_HOST. Throws when there is none.
	 */
	public boolean session() throws Exception {
		String[] answer = call("session", new HashMap<String, String>()).split(" ");
		if (!"OK".equals(answer[0]) || answer.length < 2) {
			sessionid = null;
			throw new IOException("No session: " + lastResponce);
		}
		sessionid = answer[1];
		CookieManager.getInstance().setCookie("https://" + SITE_HOST, "session=" + sessionid);
		return true;
	}

	/**
	 * The sync id of the account of email and pass, the same on all its devices.
	 */
	public String loginMobile(HashMap<String, String> args) throws Exception {
		String[] answer = call("loginmobile", args).split(" ");
		if (!"OK".equals(answer[0]) || answer.length < 2) {
			throw new IOException("No sync id: " + lastResponce);
		}
		return answer[1];
	}

	public boolean hasConnectionError() {
		return connectionError;
	}

	/**
	 * The server's last answer, "" when there was none.
	 */
	public String getLastResponce() {
		return lastResponce;
	}
}
