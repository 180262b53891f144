package org.syvanor.android.symptolib.common;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.syvanor.android.symptofree.utils.AppHelper;
import org.syvanor.android.symptofree.utils.Command;

/**
 * WebViewClient for the site's pages. Subclasses decide about followed links in
 * shouldOverrideUrlLoadingExtras; the static helpers set up a WebView and build the page URLs.
 */
public class MainWebClient extends WebViewClient {

	/**
	 * The context is not kept: the subclasses reach their own activity.
	 */
	public MainWebClient(Context context) {
		super();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return shouldOverrideUrlLoadingExtras(view, url);
	}

	/**
	 * Returning true keeps the WebView from loading the url. By default every url loads.
	 */
	public boolean shouldOverrideUrlLoadingExtras(WebView view, String url) {
		return false;
	}

	/**
	 * The pages' forms and links need JavaScript.
	 */
	public static void initView(WebView view) {
		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
	}

	public static void loadPage(Context context, WebView view, String page) {
		view.loadUrl(generateInternalUrl(context, page));
	}

	/**
	 * The page on the site host in the app language, e.g.
	 * https://SITE_HOST/index.php?p=graph&lang=de. The session reaches it as the host's cookie.
	 */
	public static String generateInternalUrl(Context context, String page) {
		Locale locale = AppHelper.getLocale(context);
		String lang = locale.getLanguage();
		if (lang.equals("bg")) {
			lang = locale.getISO3Language();
		}
		return "https://" + Command.SITE_HOST + "/index.php?p=" + page + "&lang=" + lang;
	}
}
