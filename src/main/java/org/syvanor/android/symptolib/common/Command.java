package org.syvanor.android.symptolib.common;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

/**
 * The older UI's name for the account commands. Every call is handed on to symptofree's Command,
 * so both UIs share one session.
 */
public class Command {

	public static boolean Debugging = org.syvanor.android.symptofree.utils.Command.Debugging;

	// The shared session as of getInstance or the last session() call, null when there is none.
	public String sessionid;

	private org.syvanor.android.symptofree.utils.Command command;

	private Command(org.syvanor.android.symptofree.utils.Command command) {
		this.command = command;
		sessionid = command.sessionid;
	}

	public static Command getInstance(Context context) {
		return new Command(org.syvanor.android.symptofree.utils.Command.getInstance(context));
	}

	public boolean login(HashMap<String, String> data) throws Exception {
		return answered(command.login(data));
	}

	public boolean create(HashMap<String, String> data) throws Exception {
		return answered(command.create(data));
	}

	/**
	 * Throws when the server did not answer the last call.
	 */
	private boolean answered(boolean success) throws Exception {
		if (command.hasConnectionError()) {
			throw new IOException("No answer");
		}
		return success;
	}

	/**
	 * Throws when the server does not answer; false when this device has no account.
	 */
	public boolean checkaccountnew() throws Exception {
		return command.checkaccountnew();
	}

	public boolean session() throws Exception {
		try {
			return command.session();
		} finally {
			sessionid = command.sessionid;
		}
	}

	public String getLastResponce() {
		return command.getLastResponce();
	}
}
