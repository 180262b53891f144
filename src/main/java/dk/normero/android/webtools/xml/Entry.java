/*
 * Holds a list of XmlNode entries, filled one at a time or from a feed's direct entry children,
 * with get returning an empty invalid node for an index past the end.
 */
package dk.normero.android.webtools.xml;

import java.util.ArrayList;

public class Entry {
	public ArrayList<XmlNode> entrys = new ArrayList<XmlNode>();
	
	public void add(XmlNode entry) {
		entrys.add(entry);
	}
	
	/**
	 * Goes through add, so a subclass's ordering and duplicate rules apply to each entry.
	 */
	public void addFromFeed(XmlNode feedData) {
		ArrayList<XmlNode> children = feedData.getChildNodes();
		for(XmlNode child : children) {
			if(child.isValid() && child.getName().equalsIgnoreCase("entry")) {
				add(child);
			}
		}
	}
	
	public static ArrayList<XmlNode> getFromFeed(XmlNode feedData) {
		return feedData.getChildNodes("entry");
	}
	
	public int count() {
		return entrys.size();
	}
	
	public void clear() {
		entrys.clear();
	}
	
	public XmlNode get(int id) {
		if(entrys.size() < 1 || entrys.size() - 1 < id) {
			return new XmlNode();
		}
		
		return entrys.get(id);
	}
	
	public ArrayList<XmlNode> getAll() {
		return entrys;
	}
}
