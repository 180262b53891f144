/*
 * Loads one page of the public video list as XML, with one shared instance per orderby value,
 * storing either the feed or the error element that comes back.
 */
package dk.normero.android.webtools.youtube;

import android.util.Log;

import dk.normero.android.webtools.Connector;
import dk.normero.android.webtools.xml.XmlNode;

import java.util.HashMap;

public class VideoFeed extends YoutubeFeed {
	private static HashMap<String, VideoFeed> instance = new HashMap<String, VideoFeed>();
	private String orderby;
	
	public static VideoFeed getInstance(String orderby) {
		if(!instance.containsKey(orderby)) {
			instance.put(orderby, new VideoFeed(orderby));
		}
		
		return instance.get(orderby);
	}
	
	public VideoFeed(String orderby) {
		super();
		this.orderby = orderby;
		init();
	}
	
	/**
	 * Feed.reset puts start back to 1 and clears both nodes before the parent's init and the query
	 * keys, so calling init restarts paging.
	 */
	public void init() {
		super.reset();
		
		super.init();
		addKey("safeSearch", "none");
		addKey("orderby", orderby);
		addKey("fields", "@gd:etag,entry(@gd:etag,published,title,media:group(media:description,media:player,media:thumbnail[@yt:name='default'],yt:duration,yt:videoid),yt:statistics,yt:rating)");
	}
	
	public void load() {
		if(canLoad()) {
			// Both nodes start empty; a failed request or a caught exception, which is logged,
			// leaves isDone false.
			feedData = errorData = new XmlNode();
						
			Connector connector = new Connector("https://gdata.youtube.com/feeds/api/videos?");
			
			addKey("start-index", getStart());
			addKey("max-results", getCount());
			connector.setGet(request);
			connector.setHeader(header);
			
			try {
				XmlNode data = connector.getXML();
				if(data.isValid() && data.findNode("feed").isValid()) {
					this.feedData = data;
				} else if(data.isValid() && data.findNode("error").isValid()) {
					this.errorData = data.findNode("error");
				}
			} catch(Exception e) {
				Log.e("tag", "msg", e);
			}
		}
	}
}
