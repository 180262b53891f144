// Stands in for the site's account script https://cycleapp.example/code/mobile.php, which the app's
// utils.Command calls: accounts per e-mail, the device that belongs to each, web sessions.
package org.syvanor.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Form fields: cmd (login, create, checkaccountnew, session, loginmobile), device, email, pass.
 * Answers OK, "OK &lt;session id&gt;", "OK &lt;sync id&gt;", WRONG, EMAILEXISTS or NOACCOUNT.
 */
public class AccountServer implements HttpHandler {

	private static class Account {
		String email;
		String pass;
		// The sync id, the same for every device of the account.
		String uid = UUID.randomUUID().toString().replace("-", "");
	}

	private final Map<String, Account> byEmail = new HashMap<String, Account>();
	private final Map<String, Account> byDevice = new HashMap<String, Account>();
	private final Map<String, Account> bySession = new HashMap<String, Account>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = LocalServers.params(new String(LocalServers.body(exchange), StandardCharsets.UTF_8));
		String answer = answer(form);
		LocalServers.reply(exchange, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
	}

	private synchronized String answer(Map<String, String> form) {
		String cmd = form.get("cmd");
		String device = form.get("device");
		Account account = byEmail.get(form.get("email"));
		if ("create".equals(cmd)) {
			if (account != null) {
				return "EMAILEXISTS";
			}
			account = new Account();
			account.email = form.get("email");
			account.pass = form.get("pass");
			byEmail.put(account.email, account);
			byDevice.put(device, account);
			return "OK";
		}
		if ("login".equals(cmd) || "loginmobile".equals(cmd)) {
			if (account == null || !account.pass.equals(form.get("pass"))) {
				return "WRONG";
			}
			if ("loginmobile".equals(cmd)) {
				return "OK " + account.uid;
			}
			byDevice.put(device, account);
			return "OK";
		}
		account = byDevice.get(device);
		if (account == null) {
			return "NOACCOUNT";
		}
		if ("session".equals(cmd)) {
			String session = UUID.randomUUID().toString().replace("-", "");
			bySession.put(session, account);
			return "OK " + session;
		}
		return "checkaccountnew".equals(cmd) ? "OK" : "UNKNOWN";
	}

	/**
	 * The e-mail of the account of a session cookie value, or null.
	 */
	synchronized String emailOfSession(String session) {
		Account account = bySession.get(session);
		return account == null ? null : account.email;
	}
}
