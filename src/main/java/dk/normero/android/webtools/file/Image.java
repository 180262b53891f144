/*
 * Downloads an image, saves it as a JPEG under an MD5-based name and serves it back as a Bitmap.
 * Instances are shared per URL. load fills both the file and a soft-reference memory cache, and
 * getImage tries memory first and then decodes the file.
 */
package dk.normero.android.webtools.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

public class Image {

	private static HashMap<String, Image> instance = new HashMap<String, Image>();

	/**
	 * Keyed by url only, so a later call with another path gets the first instance and its path.
	 */
	public static Image getInstance(String path,String url){
		if(instance.containsKey(url)){
			return instance.get(url);
		}
		instance.put(url,new Image(path,url));
		return instance.get(url);
	}
	public String TAG = getClass().getName();
	HashMap<String, SoftReference<Bitmap>> myCache = new HashMap<String, SoftReference<Bitmap>>();
	private boolean isLoading = false;
	private String path;
	private String url;
	public Image(String path, String url){
		this.path = path;
		this.url = url;
	}


	/**
	 * Does blocking network and file work. The bitmap is re-encoded as JPEG at quality 100, so the
	 * saved file can differ from the downloaded bytes. Failures are logged, not thrown.
	 */
	public void load() {
		isLoading = true;
		try {
			URL newurl = new URL(url);
			new File(path).mkdirs();
			// Written under a temporary name and renamed once complete, as in RemoteFile, so a load
			// that fails on the way (no bitmap decoded) leaves no cached file.
			File file = new File(getCasheFile(true) + ".part");
			Bitmap bitmap = BitmapFactory.decodeStream(newurl.openStream());
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			file.renameTo(new File(getCasheFile(true)));
			putImage(url, bitmap);
		} catch (Exception e) {
			Log.e(TAG, "Failed to load image: " + url, e);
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

	public void putImage(String url, Bitmap data) {
		myCache.put(url, new SoftReference<Bitmap>(data));
	}

	/**
	 * The system may clear soft references, so a miss falls back to the file. If the file is
	 * missing, decodeFile returns null, and that null is cached and returned.
	 */
	public Bitmap getImage() {
		// Is the bitmap in our cache?
		SoftReference<Bitmap> softRef = myCache.get(url);
		Bitmap image = (softRef != null) ? softRef.get() : null;
		if (image == null) {
			// Not cached; decode it from the cache file
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];

			image = BitmapFactory.decodeFile(getCasheFile(true), options);

			putImage(url, image);
		}
		return image;
	}
}
