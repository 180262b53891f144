/*
 * Copies a URL's bytes into a cache directory under a name made from the MD5 of the URL. Instances
 * are shared per URL and keyed by url only. Image and Sound use the same cacheName, so all three
 * resolve the same file for the same directory and URL. makeDirectory builds such a directory
 * path.
 */
package dk.normero.android.webtools.file;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class RemoteFile {

	private static HashMap<String, RemoteFile> instance = new HashMap<String, RemoteFile>();

	public static RemoteFile getInstance(String path,String url){
		if(instance.containsKey(url)){
			return instance.get(url);
		}
		instance.put(url,new RemoteFile(path,url));
		return instance.get(url);
	}
	public String TAG = getClass().getName();
	private boolean isLoading = false;
	private String path;
	private String url;
	public RemoteFile(String path, String url){
		this.path = path;
		this.url = url;
	}

	/**
	 * Writes nothing when the directory cannot be written to. Errors are logged, not thrown, so
	 * callers learn of success only through exists().
	 */
	public void load() {
		isLoading = true;
		try {
			InputStream input = new URL(url).openStream();
			File path_dir = new File(path);
			if(path_dir.isDirectory() == false){
				path_dir.mkdirs();
			}
			if(path_dir.canWrite()){
				byte buffer[] = new byte[1024];
				// Written under a temporary name and renamed once complete, so a download that
				// breaks off is never taken for the cached file.
				File file = new File(getCasheFile(true) + ".part");
				FileOutputStream out = new FileOutputStream(file);
				int n;
				try {
					while (( n = input.read(buffer)) > 0){
						out.write(buffer,0,n);
					}
				} finally {
					out.close();
				}
				file.renameTo(new File(getCasheFile(true)));
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to load File: " + url, e);
		}
		isLoading = false;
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

	public boolean isLoading(){
		return isLoading;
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

	/**
	 * Hex-encodes the 16-byte MD5 digest of the string's default-charset bytes as 32 lowercase
	 * digits, high nibble first, so a byte 0x3F becomes "3f". Returns null if MD5 is unavailable.
	 */
	public static String cacheName(String name) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(name.getBytes());
			byte[] resultByte = messageDigest.digest();
			int l = resultByte.length;
			final StringBuilder buf = new StringBuilder(l << 1);
			for (int i = 0; i < l; ++i) {
				buf.append(Character.forDigit((resultByte[i] & 0xF0) >> 4, 16));
				buf.append(Character.forDigit(resultByte[i] & 0x0F, 16));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}



	/**
	 * Uses external storage when it is mounted. Otherwise it uses the app cache directory and
	 * always drops the package folder. When mounted, name "img" with package_dir true gives
	 * "<external>/<package name>/img", and a null name adds no last segment. The path is only
	 * built, never created.
	 */
	public static String makeDirectory(Context context,String name,boolean package_dir){
		String path;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}else{
			path = context.getCacheDir().getAbsolutePath();
			package_dir = false;
		}

		String part = "";
		if(name != null){
			part = "/" + name;
		}

		if(package_dir){
			return path + "/" + context.getPackageName() + part;
		}else{
			return path + part;
		}
	}
}
