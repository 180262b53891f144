/*
 * Holds two string maps, request fields and headers, that callers fill with the add methods and
 * empty with the reset methods. setRequest and setHeader store the caller's own map, so later
 * changes to it show here.
 */
package dk.normero.android.webtools;

import java.util.HashMap;

public class Data {
	protected HashMap<String, String> request = new HashMap<String, String>();
	protected HashMap<String, String> header = new HashMap<String, String>();

	public void setRequest(HashMap<String, String> request){
		this.request = request;
	}

	public void addKey(String key,String field){
		request.put(key,field);
	}
	public void addKey(String key,int field){
		request.put(key,String.valueOf(field));
	}
	public void setHeader(HashMap<String, String> header){
		this.header = header;
	}
	public void addHeader(String key,String field){
		header.put(key,field);
	}
	public void reset(){
		resetHeader();
		resetKey();

	}
	public void resetKey(){
		request.clear();
	}
	
	public void resetHeader(){
		header.clear();
	}
}
