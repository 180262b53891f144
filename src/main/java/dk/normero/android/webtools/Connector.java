/*
 * Builds an HTTP request from three string maps and returns the response as a parsed XML tree or
 * as one string. getUrl appends the get pairs to the base URL, the header pairs become request
 * properties, and a non-empty post map adds a form body. getXML and getString both open the
 * connection through getInputStream. The maps persist between calls, so pairs are sent again on
 * each later request until a reset method clears them.
 */
package dk.normero.android.webtools;

import android.util.Log;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import dk.normero.android.webtools.xml.DataHandler;
import dk.normero.android.webtools.xml.XmlNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Connector {

	private String TAG = getClass().getName();

	/**
	 * setGet, setPost and setHeader store the caller's own map, so later changes to it, and the
	 * reset calls, act on that map.
	 */
	HashMap<String, String> get = new HashMap<String, String>();
	HashMap<String, String> post = new HashMap<String, String>();
	HashMap<String, String> header = new HashMap<String, String>();
	private String url;
	private boolean debug;

	private boolean urlencode = true;

	public Connector(String url) {
		this.url = url;
	}

	public void setUrlEncode(boolean encode) {
		urlencode = encode;
	}

	public void setDebug(boolean loging) {
		debug = loging;
	}

	public void setGet(HashMap<String, String> parms) {
		get = parms;
	}

	public void addGet(String key, String value) {
		get.put(key, value);
	}

	public void addGet(String key, int value) {
		get.put(key, String.valueOf(value));
	}

	public void setPost(HashMap<String, String> parms) {
		post = parms;
	}

	public void addPost(String key, String value) {
		post.put(key, value);
	}

	public void addPost(String key, int value) {
		post.put(key, String.valueOf(value));
	}

	public void setHeader(HashMap<String, String> parms) {
		header = parms;
	}

	public void addHeader(String key, String value) {
		header.put(key, value);
	}

	public void resetGet() {
		get.clear();
	}

	public void resetPost() {
		post.clear();
	}

	public void resetHeader() {
		header.clear();
	}

	public void reset() {
		resetHeader();
		resetGet();
		resetPost();
	}

	/**
	 * Returns the tree only when DataHandler reports it valid. It returns an empty XmlNode when
	 * the tree is not valid or when no stream was obtained, and parse errors reach the caller.
	 */
	public XmlNode getXML() throws Exception {
		InputStream in = getInputStream();
		if (in != null) {
			InputSource source = new InputSource(in);
			XmlNode data;
			try {
				DataHandler dataHandler = new DataHandler();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// DataHandler reads local names and prefix mappings, so namespaces must be on;
				// Android's parser has them on by default, other parsers do not.
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// External entities resolve to nothing
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xr.setContentHandler(dataHandler);
				xr.parse(source);
				data = dataHandler.getData();
				if (data.isValid()) {
					return data;
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return new XmlNode();
	}

	/**
	 * readLine drops line terminators, so a body of "a\nb" comes back as "ab".
	 */
	public String getString() throws Exception {
		InputStream in = getInputStream();
		if (in != null) {
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in), 8192);

			String line;
			try {
				while ((line = reader.readLine()) != null)
					builder.append(line);
			} catch (IOException e) {
				throw e;
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					throw e;
				}
			}
			return builder.toString();
		}
		return null;
	}

	private String getUrl() {
		String url = this.url;
		if (!url.contains("?")) {
			url = url + "?";
		} else if (!get.isEmpty() && !url.endsWith("?") && !url.endsWith("&")) {
			url = url + "&";
		}
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		for (Map.Entry<String, String> entry : get.entrySet()) {
			nvp.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			if (debug) {
				Log.i(TAG, "Get: " + entry.getKey() + " = " + entry.getValue());
			}
		}
		url = url + URLEncodedUtils.format(nvp, "utf-8");
		if (debug) {
			Log.i(TAG, "getUrl: " + url);
		}
		return url;
	}

	/**
	 * The body is written before connect and getInputStream, because output must be sent before
	 * the response is read. On any failure, including an HTTP error status, the server's error
	 * stream is returned when one exists, so an error body can still be read; otherwise the
	 * exception is rethrown.
	 */
	private InputStream getInputStream() throws Exception {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(getUrl()).openConnection();
			for (Map.Entry<String, String> entry : header.entrySet()) {
				urlConnection.setRequestProperty(entry.getKey(),
						entry.getValue());
				if (debug) {
					Log.i(TAG, "Header: " + entry.getKey() + " = "
							+ entry.getValue());
				}
			}

			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			if (post.size() > 0) {
				urlConnection.setDoOutput(true);
				String form = "";
				for (Map.Entry<String, String> entry : post.entrySet()) {
					String key, value;
					key = entry.getKey();
					value = entry.getValue();

					// A pair with a null key or value is not encoded, and concatenation writes the
					// null as "null".
					if (urlencode && key != null && value != null) {
						value = URLEncoder.encode(value);
						key = URLEncoder.encode(key);
					}
					// Pairs are joined with "&", so a=1 then b=2 gives "a=1&b=2".
					if (form.length() > 0) {
						form += "&" + key + "=" + value;
					} else {
						form = key + "=" + value;
					}
					if (debug) {
						Log.i(TAG, "Post: " + key + " = " + value);
					}

				}
				OutputStreamWriter wr = new OutputStreamWriter(
						urlConnection.getOutputStream());
				wr.write(form);
				wr.flush();
			}

			urlConnection.connect();
			return urlConnection.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			if (urlConnection != null) {
				InputStream inputStream = urlConnection.getErrorStream();
				if (inputStream != null) {
					return inputStream;
				}
			}
			throw e;
		}
	}
}
