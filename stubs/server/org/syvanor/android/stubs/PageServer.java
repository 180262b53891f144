// Stands in for the site's pages https://cycleapp.example/index.php?p=<page>&lang=<lang> that the
// app's WebViews load: plain HTML naming the page, and the account of the session cookie.
package org.syvanor.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PageServer implements HttpHandler {

	private final AccountServer accounts;

	PageServer(AccountServer accounts) {
		this.accounts = accounts;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = LocalServers.params(exchange.getRequestURI().getRawQuery());
		String email = null;
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";\\s*")) {
				if (cookie.startsWith("session=")) {
					email = accounts.emailOfSession(cookie.substring(8));
				}
			}
		}
		String page = escape(query.get("p"));
		String html = "<html><head><title>" + page + "</title></head><body><h1>" + page + "</h1><p>lang "
				+ escape(query.get("lang")) + "</p><p>" + (email == null ? "not logged in" : "logged in as " + escape(email))
				+ "</p></body></html>";
		LocalServers.reply(exchange, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
