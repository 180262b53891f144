/*
 * Keeps one ordered list of video entries per ordering type, created on demand in a static map.
 * With type published the list runs newest first by publish time; with any other type it runs by
 * view count, highest first. Publish dates are parsed once and cached by video id in a static map
 * shared by all types. The static getters pull fields out of an entry node, mostly through
 * prefixed lookups, with defaults when a field is missing.
 */
package dk.normero.android.webtools.youtube;

import dk.normero.android.webtools.xml.Entry;
import dk.normero.android.webtools.xml.XmlNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoEntry extends Entry {
	private static HashMap<String, VideoEntry> instance = new HashMap<String, VideoEntry>();
	private static HashMap<String, Date> entryDates = new HashMap<String, Date>();
	/**
	 * published selects date ordering in add; any other value selects view-count ordering.
	 */
	private String type;
	
	public static VideoEntry getInstance(String type) {
		if(!instance.containsKey(type)) {
			instance.put(type, new VideoEntry(type));
		}
		
		return instance.get(type);
	}
	
	public VideoEntry(String type) {
		super();
		this.type = type;
	}
	
	/**
	 * A repeat of a stored etag is ignored, while a stored entry with the same video id is
	 * replaced in place and keeps its position. Entries lacking the field used for ordering are
	 * dropped.
	 */
	public void add(XmlNode entry) {		
		String entryVideoID = getVideoID(entry);
		String entryEtag = getEtag(entry);
		
		if(type.equals("published") == true) {
			Date entryPublishedDate = getPublishedDate(entry);
			
			if(entryPublishedDate != null) {
				for(int i=0; i < entrys.size(); i++) {
					XmlNode currentEntry = entrys.get(i);
					String currentEntryEtag = getEtag(currentEntry);
					String currentEntryVideoID = getVideoID(currentEntry);
					
					if(currentEntryEtag != null && currentEntryEtag.equals(entryEtag)) {
						return;
					}
					
					if(currentEntryVideoID != null && currentEntryVideoID.equals(entryVideoID)) {
						entrys.set(i, entry);
						return;
					}
				}
				
				// No exact entry found, don't overwrite any.
				for(int i=0; i < entrys.size(); i++) {
					XmlNode currentEntry = entrys.get(i);
					String currentEntryVideoID = getVideoID(currentEntry);
					
					if(currentEntryVideoID != null) {
						Date currentEntryPublishedDate = getPublishedDate(currentEntry);
						
						if(currentEntryPublishedDate != null) {
							// The new entry goes before the first stored one published at the same
							// time or earlier, so ties put the newer arrival first.
							if(currentEntryPublishedDate.compareTo(entryPublishedDate) <= 0) {
								entrys.add(i, entry);
								return;
							}	
						}
					}
				}
				
				entrys.add(entry);
			}
		} else {
			String entryViewCount = getViewCount(entry);
			
			if(entryViewCount != null) {
				for(int i=0; i < entrys.size(); i++) {
					XmlNode currentEntry = entrys.get(i);
					String currentEntryEtag = getEtag(currentEntry);
					String currentEntryVideoID = getVideoID(currentEntry);
					
					if(currentEntryEtag != null && currentEntryEtag.equals(entryEtag)) {
						return;
					}
					
					if(currentEntryVideoID != null && currentEntryVideoID.equals(entryVideoID)) {
						entrys.set(i, entry);
						return;
					}
				}
				
				// No exact entry found, don't overwrite any.
				for(int i=0; i < entrys.size(); i++) {
					XmlNode currentEntry = entrys.get(i);
					String currentEntryVideoID = getVideoID(currentEntry);
					
					if(currentEntryVideoID != null) {
						String currentEntryViewCount = getViewCount(currentEntry);
						
						if(currentEntryViewCount != null) {
							// Counts are compared as integers, so stored 500 and 200 with a new
							// 300 give index 1, and a new 200 goes after the stored 200;
							// non-numeric text throws NumberFormatException.
							if(Integer.valueOf(entryViewCount) > Integer.valueOf(currentEntryViewCount)) {
								entrys.add(i, entry);
								return;
							}	
						}
					}
				}
				
				entrys.add(entry);
			}
		}
	}
	
	public static String getTitle(XmlNode entry) {
		return entry.findNode("title").getContent();
	}
	
	public static String getDescription(XmlNode entry) {
		return entry.findNode("description").getContent();
	}
	
	/**
	 * Reads the seconds attribute (0 when absent) and formats it as a GMT time of day: 3725 gives
	 * 01:02:05; the hour field wraps at 24, so 90000 gives 01:00:00.
	 */
	public static String getDuration(XmlNode entry) {
		int duration = entry.findNode("duration").getAttribute("seconds").get(0);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(duration * 1000));
	}
	
	public static String getVideoUrl(XmlNode entry) {
		return entry.findNode("player").getAttribute("url").get((String)null);
	}
	
	public static String getLikes(XmlNode entry) {
		// Returns the text 0 when no yt rating element or attribute is found.
		return entry.findNode("yt" ,"rating").getAttribute("numLikes").get("0");
	}
	
	public static String getDislikes(XmlNode entry) {
		return entry.findNode("yt" ,"rating").getAttribute("numDislikes").get("0");
	}
	
	public static String getThumbnail(XmlNode entry) {
		return entry.findNode("media", "thumbnail").getAttribute("url").get("");
	}
	
	/**
	 * An empty or missing videoid yields null, which the checks in add rely on.
	 */
	public static String getVideoID(XmlNode entry) {		
		String videoID = entry.findNode("yt", "videoid").getContent();
		
		if(videoID.length() > 0) {
			return videoID;
		}
		
		return null;
	}
	
	public static String getViewCount(XmlNode entry) {
		return entry.findNode("yt", "statistics").getAttribute("viewCount").get((String)null);
	}
	
	public static String getFavoritCount(XmlNode entry) {
		return entry.findNode("yt", "statistics").getAttribute("favoriteCount").get((String)null);
	}
	
	public static String getEtag(XmlNode entry) {
		return entry.getAttribute("etag").get((String)null);
	}
	
	public static String getPublished(XmlNode entry) {
		return entry.findNode("published").getContent();
	}
	
	/**
	 * Cached by video id; once stored, the cached date is returned without reading the entry.
	 */
	public static Date getPublishedDate(XmlNode entry) {
		String key = getVideoID(entry);
		Date updated = null;
		
		if(entryDates.containsKey(key)) {
			return entryDates.get(key);
		}
		
		String updatedString = getPublished(entry);
		if(updatedString != null) {
			Pattern patt = Pattern.compile("([0-9]{4,4})-([0-9]{2,2})-([0-9]{2,2})T([0-9]{2,2}):([0-9]{2,2}):([0-9]{2,2})", Pattern.DOTALL);
			Matcher matcher = patt.matcher(updatedString);
			
			// Month is set 0-based and year as an offset from 1900, with fields in local time
			// starting from the 1st so no day overflows; no match leaves null, which is not
			// cached.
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
