/*
 * Tracks a 1-based page window (start, count) and the result of one load: feedData when a feed
 * arrived, errorData when an error did, each counted as present once its node is valid.
 */
package dk.normero.android.webtools.xml;

import dk.normero.android.webtools.Data;

public class Feed extends Data {
	protected XmlNode feedData;
	protected XmlNode errorData;
	private int start;
	private int count;
	
	public Feed() {
		feedData = new XmlNode();
		errorData = new XmlNode();
		
		start = 1;
		count = 10;
	}
	
	public void setStart(int start) {
		if(start > 0) {
			this.start = start;
		} else {
			this.start = 1;
		}
	}
	
	public int getStart() {
		return this.start;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public int getCount() {
		return this.count;
	}
	
	public void next() {
		if(!isError()) {
			start += count;
		}
	}
	
	@Override
	public void reset() {
		start = 1;
		feedData = new XmlNode();
		errorData = new XmlNode();
	}
	
	/**
	 * Calls the parent class's reset, not the override above, so paging and loaded nodes stay as
	 * they are.
	 */
	public void init() {
		super.reset();
	}

	public boolean canLoad() {
		// With count 10, start 990 passes (1000) and 991 fails (1001); any error also blocks
		// loading.
		if(start + count <= 1000 && !isError()) {
			return true;
		}
		return false;
	}
	
	public boolean isDone() {
		if(isValid() || isError()) {
			return true;
		}
		
		return false;
	}
	
	public boolean isValid() {
		return feedData.isValid();
	}
	
	public boolean isError() {
		return errorData.isValid();
	}
	
	public XmlNode getFeed() {
		return feedData;
	}
	
	public XmlNode getError() {
		return errorData;
	}
}
