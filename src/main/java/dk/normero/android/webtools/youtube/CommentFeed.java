/*
 * Loads one page of a video's comments as XML, with one shared instance per video id, storing
 * either the feed or the error element that comes back.
 */
package dk.normero.android.webtools.youtube;

import dk.normero.android.webtools.Connector;
import dk.normero.android.webtools.xml.XmlNode;

import java.util.HashMap;

public class CommentFeed extends YoutubeFeed {
	private static HashMap<String, CommentFeed> instance = new HashMap<String, CommentFeed>();
	private String videoid;
	
	public static CommentFeed getInstance(String videoid) {
		if(!instance.containsKey(videoid)) {
			instance.put(videoid, new CommentFeed(videoid));
		}
		
		return instance.get(videoid);
	}
	
	public CommentFeed(String videoid) {
		super();
		this.videoid = videoid;
		init();
	}
	
	/**
	 * Feed.init leaves paging and loaded nodes alone; only the fields key is added here.
	 */
	public void init() {
		super.init();
		addKey("fields", "@gd:etag,entry(@gd:etag,id,updated,title,content,author(name))");
	}
	
	public void load() {
		if(canLoad()) {
			// Both nodes start empty, so a failed request or a swallowed exception leaves isDone
			// false.
			feedData = errorData = new XmlNode();
						
			Connector connector = new Connector("https://gdata.youtube.com/feeds/api/videos/"+videoid+"/comments?");
			
			// Paging keys are set on each load so they follow next().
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
				
			}
		}
	}
}
