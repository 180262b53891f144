/*
 * Locates a sound's cached file without downloading it. The path is the directory plus
 * RemoteFile.cacheName of the URL, so a RemoteFile loaded with the same directory and URL produces
 * the file found here. getSound returns the File whether or not it exists yet.
 */
package dk.normero.android.webtools.file;

import android.net.Uri;

import java.io.File;
import java.util.HashMap;

public class Sound {
	private static HashMap<String, Sound> instance = new HashMap<String, Sound>();

	public static Sound getInstance(String path,String url){
		if(instance.containsKey(url)){
			return instance.get(url);
		}
		instance.put(url,new Sound(path,url));
		return instance.get(url);
	}
	private String path;
	private String url;

	public Sound(String path, String url){
		this.path = path;
		this.url = url;
	}

	public boolean exists(){
		File file = new File(getCasheFile(true));
		if(file.isFile()){
			return true;
		}
		return false;
	}

	public Uri getURI(){
		return Uri.parse(getCasheFile(true));
	}

	public String getCasheFile(boolean addPath) {
		if(addPath){
			return path + "/" + getCasheName();
		}
		return getCasheName();    
	}

	public String getCasheName(){
		return RemoteFile.cacheName(url);
	}

	public File getSound(){
		return new File(getCasheFile(true));
	}
}
