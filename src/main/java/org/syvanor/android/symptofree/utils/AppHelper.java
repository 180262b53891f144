package org.syvanor.android.symptofree.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.syvanor.android.symptofree.SASApp;

/**
 * Static helpers. Most methods cast the Context to Activity and throw ClassCastException for any
 * other Context.
 */
public class AppHelper {
    private static String KEY;
    /**
     * Shared by every WebView made by createWebView. A new dialog is created only while this is
     * null.
     */
    private static ProgressDialog progressBar;

    public static WebView createWebView(Context mContext) {
        WebView webView = new WebView(mContext);
        final Activity activity = (Activity) mContext;
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.requestFocus(View.FOCUS_DOWN);
        // Taking focus on touch lets input fields in the page get keyboard input. Returning false
        // leaves the event to the WebView itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Activites and WebViews measure progress with different scales.
        // The progress meter will automatically disappear when we reach 100%
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                activity.setProgress(progress * 1000);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon){

                // Only one dialog exists at a time: page starts while it is set open nothing new.
                if(progressBar == null) {
                    progressBar = new ProgressDialog(activity);
                    progressBar.setCancelable(false);
                    progressBar.setMessage("Loading ...");
                    progressBar.setProgress(0);
                    progressBar.show();
                }

            }

            public void onPageFinished(WebView view, String url) {
                // Cleared once dismissed, so the next page start shows a new dialog.
                if(progressBar != null) {
                    progressBar.dismiss();
                    progressBar = null;
                }
            }
        });
        return webView;
    }

    /**
     * Shifts each ASCII letter 13 places within its own case and leaves every other char
     * unchanged, e.g. 'a' gives 'n' and 'N' gives 'A'. Applying it twice restores the input.
     */
    private static String decrypt(String in) {
        String p = in;
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            int x  = c&0x20;  // is lowercase
            c &= ~x;          // chyba jedino je to "preklad" do uppercase stlpca; hodnota so zmenenym case bitom v tabulke ADI (c |= x)
            if (c>='A' && c<='Z') {
                c -= 'A';           // korekcia do 0..25
                c = (char)((c + 13) % 26 + 'A');  // prelozenie na plati rot13
            }
            c |= x;           // nastavenie case bitu  -- tym uz "kod" konci
            s.append(c);
        }

        return s.toString();

    }

    /**
     * Return height of screen, in pixels
     *
     * @param mContext the current context
     * @return the height of the users screen in pixels
     */
    public static int getScreenHeight(Context mContext) {
        return ((Activity) mContext).getWindowManager()
                .getDefaultDisplay().getHeight();
    }

    /**
     * Return width of screen, in pixels
     *
     * @param mContext the current context
     * @return the width of the users screen in pixels
     */
    public static int getScreenWidth(Context mContext) {
        Display display = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * Returns each distinct value once in ascending signed order, so negatives come first, e.g.
     * {3, 1, 3, 2} gives {1, 2, 3}. Empty input gives an empty array.
     */
    public static byte[] removeDuplicateValues(byte[] srcArray) {
        Set<Byte> set = new HashSet<Byte>();

        for (int i = 0; i < srcArray.length; i++) {
            set.add(srcArray[i]);
        }

        byte[] ret = new byte[set.size()];
        int index = 0;
        for (Byte ii : set) {
            ret[index++] = ii;
        }
        Arrays.sort(ret);
        return ret;
    }

    /**
     * Turns our enumerations incidences to web in order to prepare data for upload from our db to the web database.
     *
     * @return byte array of symptom incidence values.
     */
    public static byte[] convertIncidencesToWeb(byte[] fromArray) {
        // App values up to 11 become v + 1, larger ones v + 7, e.g. 11 gives 12 and 12 gives 19.
        // Web values 13 to 18 are never produced.
        byte[] toArray = new byte[fromArray.length];
        for (int i = 0; i < fromArray.length; i++) {
            int value = fromArray[i];
            if (value > 11) {
                value = (byte) (value + 6);
            }
            value++;
            toArray[i] = (byte) value;
        }
        return toArray;
    }

    /**
     * Turns web enumerations incidences to app in order to prepare data for
     * download from our web database to the local db.
     *
     * @return byte array of symptom incidence values.
     */
    public static byte[] convertIncidencesToApp(byte[] fromArray) {
        // Inverse of convertIncidencesToWeb: 12 gives 11 and 19 gives 12. Inputs 13 to 18 land on
        // 6 to 11.
        byte[] toArray = new byte[fromArray.length];
        for (int i = 0; i < fromArray.length; i++) {
            int value = fromArray[i];
            if (value > 12) {
                value = (byte) (value - 6);
            }
            value--;
            toArray[i] = (byte) value;
        }
        return toArray;
    }

    /**
     * This is a convenience method used to import data into the app.
     */
    public static LinkedHashMap<String, String> parseResourceData(String[] resourceLines) {

        // Keeps file order. A line is used only if it splits into exactly two parts, so "a;" and
        // "a;b;c" are dropped. A repeated key keeps its first position but takes the last value.
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
        String resourceLine[];
        for (String line : resourceLines) {
            resourceLine = line.split(";");
            if (resourceLine.length == 2) {
                hashMap.put(resourceLine[0], resourceLine[1]);
            }
        }

        return hashMap;
    }

    /**
     * This implodes arrays to a delimiter separated string.
     */
    public static String implode(String separator, String[] data) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Null entries are skipped with no separator, so "," over {"a", null, "b"} gives "a,b".
        // Empty or all-null input gives "".
        for (String string : data) {
            if (string != null) {
                if (!first) {
                    sb.append(separator);
                }
                sb.append(string);
                first = false;
            }
        }
        return sb.toString();
    }

    public static String getKey() {
        // The key is derived once and cached in KEY for later calls.
        if(KEY == null || KEY.length()==0) {
            KEY = decrypt("sdfewfycvydfa");
        }
        return KEY;
    }

    /**
     * Returns 1 for portrait, 2 for landscape and 3 for a square display.
     */
    public int getScreenOrientation(Context mContext) {
        int screenOrientation;
        Display display = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay();
        // Equal sides count as square, before the portrait and landscape checks.
        if (display.getWidth() == display.getHeight())
            screenOrientation = Configuration.ORIENTATION_SQUARE;
        else if (display.getWidth() < display.getHeight())
            screenOrientation = Configuration.ORIENTATION_PORTRAIT;
        else
            screenOrientation = Configuration.ORIENTATION_LANDSCAPE;

        return screenOrientation;
    }

    public static Locale getLocale(Context mContext) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Locale loc;
        // "auto" uses the stored system language. Either way the country comes from "sys_country".
        if (sharedPref.getString("langer", "auto").equals("auto")) {
            loc = new Locale(sharedPref.getString("sys_lang", "en"), sharedPref.getString("sys_country", "US"));
        } else {
            loc = new Locale(sharedPref.getString("langer", "en"), sharedPref.getString("sys_country", "US"));
        }
        return loc;
    }

    public static boolean isConnected() {

        ConnectivityManager cm = (ConnectivityManager) SASApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as not
        // connected.
        return ni != null && ni.isConnected();
    }

    public static void forceLocale(Context mContext) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Configuration config = new Configuration();
        Locale loc = null;

        // Sets both the JVM default locale and the activity's resources, so later lookups through
        // either use the chosen language.
        if (sharedPref.getString("langer", "auto").equals("auto")) {
            loc = new Locale(sharedPref.getString("sys_lang", "en"), sharedPref.getString("sys_country", "US"));
            Locale.setDefault(loc);
            config.locale = loc;
            ((Activity) mContext).getBaseContext().getResources().updateConfiguration(config, null);
        } else {
            loc = new Locale(sharedPref.getString("langer", "en"), sharedPref.getString("sys_country", "US"));
            Locale.setDefault(loc);
            config.locale = loc;
            ((Activity) mContext).getBaseContext().getResources().updateConfiguration(config, null);
        }
    }
}
