/*
 * Robolectric tests of Connector against a Served server, which starts on a fresh port before each
 * test and stops after it. Each test registers canned answers and drives a Connector. It then
 * checks the parsed result and the requests the server recorded: query and form encoding, headers,
 * and answers that carry an error status.
 */
package dk.normero.android.webtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.normero.android.webtools.xml.XmlNode;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

	/**
	 * Holds a default-namespace title and an m-prefixed title, an attribute and two items.
	 * getString is expected to return this text with the newlines removed.
	 */
	private static final String ANSWER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<answer xmlns:m=\"urn:example:meta\" status=\"ok\">\n"
			+ "  <title>Today</title>\n"
			+ "  <m:title lang=\"en\">Meta</m:title>\n"
			+ "  <items><item id=\"1\">one</item><item id=\"2\">two</item></items>\n"
			+ "</answer>\n";

	private final Served served = new Served();
	private String base;

	@Before
	public void start() throws Exception {
		base = served.start();
	}

	@After
	public void stop() {
		served.stop();
	}

	/**
	 * findNode("title") must pick the unprefixed title and not m:title. get("") yields an
	 * attribute as text, while get(0) yields it as the number 2.
	 */
	private void assertAnswer(XmlNode root) {
		assertEquals("answer", root.getName());
		assertEquals("ok", root.getAttribute("status").get(""));
		assertEquals("Today", root.findNode("title").getContent());
		assertTrue(root.hasChild("m", "title"));
		assertEquals("Meta", root.findNode("m", "title").getContent());
		assertEquals("en", root.findNode("m", "title").getAttribute("lang").get(""));
		List<XmlNode> items = root.findNode("items").getChildNodes("item");
		assertEquals(2, items.size());
		assertEquals(2, items.get(1).getAttribute("id").get(0));
		assertEquals("two", items.get(1).getContent());
	}

	/**
	 * Splits a query or form body on & and sorts the pairs, so the checks do not depend on the
	 * order in which Connector writes them.
	 */
	private static List<String> sorted(String form) {
		List<String> pairs = new ArrayList<String>(Arrays.asList(form.split("&")));
		Collections.sort(pairs);
		return pairs;
	}

	@Test
	public void getSendsKeysAndHeadersAndReadsXmlAndText() throws Exception {
		served.answer("/api/today", 200, ANSWER);
		Connector connector = new Connector(base + "/api/today");
		// Expected as q=a+b%26c: form encoding turns the space into + and the & into %26, so the &
		// cannot split the pair.
		connector.addGet("q", "a b&c");
		connector.addGet("n", 5);
		connector.addHeader("X-Key", "k1");
		assertAnswer(connector.getXML());
		assertEquals(ANSWER.replace("\n", ""), connector.getString());
		// getXML and getString each send their own request, so two requests are recorded.
		assertEquals(2, served.requests.size());
		Served.Request request = served.requests.get(0);
		assertEquals("GET", request.method);
		assertEquals(Arrays.asList("n=5", "q=a+b%26c"), sorted(request.uri.substring(request.uri.indexOf('?') + 1)));
		// The server's Headers normalises the case of names, so the X-Key that was sent is found
		// under X-key.
		assertEquals("k1", request.headers.get("X-key").get(0));
	}

	@Test
	public void getKeysFollowAQuery() throws Exception {
		served.answer("/api/today", 200, "ok");
		Connector connector = new Connector(base + "/api/today?x=1");
		connector.addGet("q", "z");
		assertEquals("ok", connector.getString());
		assertEquals("/api/today?x=1&q=z", served.requests.get(0).uri);
		// A URL that already ends in ? gets the key with no extra separator.
		connector = new Connector(base + "/api/today?");
		connector.addGet("q", "z");
		connector.getString();
		assertEquals("/api/today?q=z", served.requests.get(1).uri);
	}

	@Test
	public void postSendsAFormAndReadsXmlAndText() throws Exception {
		served.answer("/api/save", 200, ANSWER);
		Connector connector = new Connector(base + "/api/save?c=w");
		connector.addPost("email", "a@b.example");
		connector.addPost("days", 3);
		assertAnswer(connector.getXML());
		assertEquals(ANSWER.replace("\n", ""), connector.getString());
		// Both calls post, and the second is checked. c=w stays in the URL, only the form fields
		// go in the body, and @ is encoded as %40.
		Served.Request request = served.requests.get(1);
		assertEquals("POST", request.method);
		assertEquals("/api/save?c=w", request.uri);
		assertEquals(Arrays.asList("days=3", "email=a%40b.example"), sorted(request.body));
		assertEquals("application/x-www-form-urlencoded", request.headers.get("Content-type").get(0));
	}

	@Test
	public void errorAnswersAreReadAndNoServerThrows() throws Exception {
		served.answer("/api/missing", 404, "<error><code>404</code></error>");
		assertEquals("404", new Connector(base + "/api/missing").getXML().findNode("code").getContent());
		// With the server stopped, the connection is refused and must surface as ConnectException.
		// The AssertionError fails the test if nothing is thrown.
		served.stop();
		try {
			new Connector(base + "/api/today").getString();
			throw new AssertionError("no exception");
		} catch (ConnectException expected) {
		}
		// Starts a new server on a new port, so the @After stop has a running server to stop.
		served.start();
	}
}
