/*
 * Keeps one list of comment entries per video id, ordered newest first by updated time, skipping
 * entries that repeat a stored etag or comment id. Instances are created on demand in a static
 * map, and parsed dates are cached in a second static map keyed by comment id and shared across
 * all videos. The static getters read a field by searching an entry node for the first element
 * with that name.
 */
package dk.normero.android.webtools.youtube;

import dk.normero.android.webtools.xml.Entry;
import dk.normero.android.webtools.xml.XmlNode;

import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentEntry extends Entry {
	private static HashMap<String, CommentEntry> instance = new HashMap<String, CommentEntry>();
	private static HashMap<String, Date> entryDates = new HashMap<String, Date>();
	
	public static CommentEntry getInstance(String videoid) {
		if(!instance.containsKey(videoid)) {
			instance.put(videoid, new CommentEntry());
		}
		
		return instance.get(videoid);
	}
	
	/**
	 * An entry without a parsable updated time is dropped, and a repeat of a stored etag or
	 * comment id is ignored, so the stored copy stays. Otherwise it goes before the first stored
	 * entry with an equal or older date: stored 12:00 and 10:00 with a new 11:00 gives index 1.
	 */
	public void add(XmlNode entry) {
		Date entryUpdatedDate = getUpdatedDate(entry);
		String entryEtag = getEtag(entry);
		String entryCommentID = getCommentID(entry);
		
		if(entryUpdatedDate != null) {
			for(int i=0; i < entrys.size(); i++) {
				XmlNode currentEntry = entrys.get(i);
				String currentEntryEtag = getEtag(currentEntry);
				String currentEntryCommentID = getCommentID(currentEntry);
				
				if(currentEntryEtag != null && currentEntryEtag.equals(entryEtag)) {
					return;
				}
				
				if(currentEntryCommentID != null && currentEntryCommentID.equals(entryCommentID)) {
					return;
				}
			}
			
			// No exact entry found, don't overwrite any.
			for(int i=0; i < entrys.size(); i++) {
				XmlNode currentEntry = entrys.get(i);
				String currentEntryCommentID = getCommentID(currentEntry);
				
				if(currentEntryCommentID != null) {
					Date currentEntryUpdatedDate = getUpdatedDate(currentEntry);
					
					if(currentEntryUpdatedDate != null) {
						if(currentEntryUpdatedDate.compareTo(entryUpdatedDate) <= 0) {
							entrys.add(i, entry);
							return;
						}	
					}
				}
			}
			
			entrys.add(entry);
		}
	}
	
	public static String getAuthor(XmlNode entry) {
		return entry.findNode("name").getContent();
	}
	
	public static String getTitle(XmlNode entry) {
		return entry.findNode("title").getContent();
	}
	
	public static String getComment(XmlNode entry) {
		return entry.findNode("content").getContent();
	}
	
	public static String getCommentID(XmlNode entry) {
		return entry.findNode("id").getContent();
	}
	
	/**
	 * Read from the entry's own attribute; null when it has none.
	 */
	public static String getEtag(XmlNode entry) {
		return entry.getAttribute("etag").get((String)null);
	}
	
	public static String getUpdated(XmlNode entry) {
		return entry.findNode("updated").getContent();
	}
	
	/**
	 * Once a date is cached for a comment id, later calls return it without reading the entry
	 * again.
	 */
	public static Date getUpdatedDate(XmlNode entry) {
		String key = getCommentID(entry);
		Date updated = null;
		
		if(entryDates.containsKey(key)) {
			return entryDates.get(key);
		}
		
		String updatedString = getUpdated(entry);
		if(updatedString != null) {
			// Takes the first yyyy-MM-ddTHH:mm:ss found. Any zone suffix is ignored, and the
			// fields are set in local time, from the 1st of a month so no day overflows.
			Pattern patt = Pattern.compile("([0-9]{4,4})-([0-9]{2,2})-([0-9]{2,2})T([0-9]{2,2}):([0-9]{2,2}):([0-9]{2,2})", Pattern.DOTALL);
			Matcher matcher = patt.matcher(updatedString);
			
			// Month is set 0-based and year as an offset from 1900, so a matched 03 becomes 2; no
			// match leaves null, which is not cached, so parsing is tried again on the next call.
			if(matcher.find()) {
				updated = new Date(0, 0, 1);
				updated.setYear(Integer.valueOf(matcher.group(1)) - 1900);
				updated.setMonth(Integer.valueOf(matcher.group(2)) - 1);
				updated.setDate(Integer.valueOf(matcher.group(3)));
				updated.setHours(Integer.valueOf(matcher.group(4)));
				updated.setMinutes(Integer.valueOf(matcher.group(5)));
				updated.setSeconds(Integer.valueOf(matcher.group(6)));
			}
		}
		
		if(updated != null) {
			entryDates.put(key, updated);
		}
		
		return updated;
	}
}
