/*
 * Robolectric tests of the video and comment feeds: loading a page, the query parameters and
 * headers sent, ordering entries by a sort key, the field readers, paging and the error state.
 * Before each test the Served handler is mounted on the LocalServers HTTPS server, and that server
 * is stopped after the test.
 */
package dk.normero.android.webtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.normero.android.webtools.xml.XmlNode;
import dk.normero.android.webtools.youtube.CommentEntry;
import dk.normero.android.webtools.youtube.CommentFeed;
import dk.normero.android.webtools.youtube.VideoEntry;
import dk.normero.android.webtools.youtube.VideoFeed;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvanor.android.stubs.LocalServers;

/**
 * The feeds' fixed host https://gdata.youtube.com reaches the local HTTPS stand-in through the
 * hosts file; its certificate names gdata.youtube.com.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	/**
	 * Declares the Atom default namespace and the media, gd and yt prefixes that the entry markup
	 * uses, so the prefixed elements resolve.
	 */
	private static final String NS = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\""
			+ " xmlns:gd=\"http://schemas.google.com/g/2005\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\"";

	/**
	 * Used only as a handler. Its own start is never called, so requests reach it through
	 * LocalServers.
	 */
	private final Served served = new Served();

	@Before
	public void start() throws Exception {
		// Contexts match by path prefix, so the comment feed paths below this one reach the same
		// handler.
		LocalServers.start().createContext("/feeds/api/videos", served);
	}

	@After
	public void stop() {
		LocalServers.stop();
	}

	/**
	 * Builds one video entry. The etag is written with &quot; entities, which the parser turns
	 * back into quotes. The time gets .000Z appended. Views and likes differ per entry so that the
	 * two sort orders differ.
	 */
	private static String video(String id, String published, int views, int likes) {
		return "<entry gd:etag=\"W/&quot;" + id + "&quot;\"><published>" + published + ".000Z</published><title>Title " + id
				+ "</title><media:group><media:description>About " + id + "</media:description><media:player url=\"https://www.youtube.com/watch?v="
				+ id + "\"/><media:thumbnail url=\"https://i.ytimg.com/vi/" + id + "/default.jpg\" yt:name=\"default\"/><yt:duration seconds=\"3725\"/>"
				+ "<yt:videoid>" + id + "</yt:videoid></media:group><gd:rating average=\"4.5\" max=\"5\" min=\"1\" numRaters=\"9\"/>"
				+ "<yt:statistics favoriteCount=\"1\" viewCount=\"" + views + "\"/><yt:rating numDislikes=\"2\" numLikes=\"" + likes + "\"/></entry>";
	}

	private static String comment(String id, String updated, String author) {
		return "<entry gd:etag=\"W/&quot;" + id + "&quot;\"><id>tag:youtube.com,2008:video:v1:comment:" + id + "</id><updated>" + updated
				+ ".000Z</updated><title>On " + id + "</title><content>Text " + id + "</content><author><name>" + author + "</name></author></entry>";
	}

	private static List<String> ids(List<XmlNode> entries) {
		List<String> ids = new ArrayList<String>();
		for (XmlNode entry : entries) {
			ids.add(VideoEntry.getVideoID(entry));
		}
		return ids;
	}

	/**
	 * The month argument here counts from 1, while GregorianCalendar counts from 0. The expected
	 * dates read the feed's clock times in the default time zone, not as UTC.
	 */
	private static Date local(int year, int month, int day, int hour, int minute, int second) {
		return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
	}

	@Test
	public void videoFeedLoadsAndSortsEntries() {
		// The entries are out of order: wtv3 from 2011 with 500 views, wtv1 from March 2012 with
		// 900, and wtv2 from November 2012 with 100.
		served.answer("/feeds/api/videos", 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed" + NS + " gd:etag=\"W/&quot;f&quot;\">"
				+ video("wtv3", "2011-12-31T23:59:00", 500, 3) + video("wtv1", "2012-03-04T10:20:30", 900, 9)
				+ video("wtv2", "2012-11-20T08:00:00", 100, 1) + "</feed>");
		VideoFeed feed = VideoFeed.getInstance("published");
		feed.setKey("K");
		assertFalse(feed.isDone());
		feed.load();
		assertTrue(feed.isDone());
		assertTrue(feed.isValid());
		Served.Request request = served.requests.get(0);
		// The order of the parameters is not fixed, so each one is checked with contains.
		assertTrue(request.uri, request.uri.startsWith("/feeds/api/videos?"));
		assertTrue(request.uri, request.uri.contains("orderby=published") && request.uri.contains("start-index=1")
				&& request.uri.contains("max-results=10") && request.uri.contains("safeSearch=none"));
		assertEquals("2", request.headers.get("GData-version").get(0));
		// The key given to setKey goes out in this header as key=K.
		assertEquals("key=K", request.headers.get("X-gdata-key").get(0));

		VideoEntry byDate = VideoEntry.getInstance("published");
		byDate.addFromFeed(feed.getFeed());
		// Newest first: November 2012, then March 2012, then 2011.
		assertEquals("[wtv2, wtv1, wtv3]", ids(byDate.getAll()).toString());
		VideoEntry byViews = VideoEntry.getInstance("viewCount");
		byViews.addFromFeed(feed.getFeed());
		// Most views first: 900, then 500, then 100.
		assertEquals("[wtv1, wtv3, wtv2]", ids(byViews.getAll()).toString());

		XmlNode entry = byDate.get(1);
		assertEquals("Title wtv1", VideoEntry.getTitle(entry));
		assertEquals("About wtv1", VideoEntry.getDescription(entry));
		// 3725 seconds is 1 h, 2 min and 5 s.
		assertEquals("01:02:05", VideoEntry.getDuration(entry));
		assertEquals("https://www.youtube.com/watch?v=wtv1", VideoEntry.getVideoUrl(entry));
		assertEquals("https://i.ytimg.com/vi/wtv1/default.jpg", VideoEntry.getThumbnail(entry));
		assertEquals("9", VideoEntry.getLikes(entry));
		assertEquals("2", VideoEntry.getDislikes(entry));
		assertEquals("900", VideoEntry.getViewCount(entry));
		assertEquals("1", VideoEntry.getFavoritCount(entry));
		assertEquals("W/\"wtv1\"", VideoEntry.getEtag(entry));
		assertEquals(local(2012, 3, 4, 10, 20, 30), VideoEntry.getPublishedDate(entry));

		feed.next();
		// next moves the start by the page size of 10, from 1 to 11. After a valid load there is
		// still more to load.
		assertEquals(11, feed.getStart());
		assertTrue(feed.canLoad());
	}

	@Test
	public void commentFeedLoadsNewestFirstAndErrorsStopPaging() {
		// The comments are stored as c1, c3, c2, updated on May 1, 3 and 2, so newest first gives
		// the authors of c3, c2 and c1.
		served.answer("/feeds/api/videos/wtc1/comments", 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed" + NS + ">"
				+ comment("c1", "2012-05-01T08:00:00", "anna") + comment("c3", "2012-05-03T09:30:00", "carl")
				+ comment("c2", "2012-05-02T12:00:00", "bea") + "</feed>");
		// The video ID selects the path /feeds/api/videos/wtc1/comments answered above.
		CommentFeed feed = CommentFeed.getInstance("wtc1");
		feed.load();
		assertTrue(feed.isValid());
		CommentEntry comments = CommentEntry.getInstance("wtc1");
		comments.addFromFeed(feed.getFeed());
		assertEquals(3, comments.count());
		List<String> authors = new ArrayList<String>();
		for (XmlNode entry : comments.getAll()) {
			authors.add(CommentEntry.getAuthor(entry));
		}
		assertEquals("[carl, bea, anna]", authors.toString());
		XmlNode newest = comments.get(0);
		assertEquals("On c3", CommentEntry.getTitle(newest));
		assertEquals("Text c3", CommentEntry.getComment(newest));
		assertEquals("tag:youtube.com,2008:video:v1:comment:c3", CommentEntry.getCommentID(newest));
		assertEquals(local(2012, 5, 3, 9, 30, 0), CommentEntry.getUpdatedDate(newest));

		// A 404 whose body is an errors document. The feed keeps this document as its error
		// instead of entries.
		served.answer("/feeds/api/videos/wtc0/comments", 404, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<errors xmlns=\"http://schemas.google.com/g/2005\"><error><domain>GData</domain>"
				+ "<code>ResourceNotFoundException</code></error></errors>");
		CommentFeed missing = CommentFeed.getInstance("wtc0");
		missing.load();
		assertTrue(missing.isError());
		assertEquals("ResourceNotFoundException", missing.getError().findNode("code").getContent());
		// An error stops paging: canLoad is false, and next leaves the start at 1.
		assertFalse(missing.canLoad());
		missing.next();
		assertEquals(1, missing.getStart());
	}
}
