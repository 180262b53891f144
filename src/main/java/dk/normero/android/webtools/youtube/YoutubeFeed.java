/*
 * Sets request headers for GData version 2 and the given developer key.
 */
package dk.normero.android.webtools.youtube;

import dk.normero.android.webtools.xml.Feed;

public class YoutubeFeed extends Feed {
	
	public void setKey(String key) {
		addHeader("GData-Version", "2");
		addHeader("X-GData-Key", "key="+key);
	}
}
