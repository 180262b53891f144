package org.syvanor.android.symptolib.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import org.syvanor.android.symptolib.R;

/**
 * Base of the symptolib screens. onCreate sets no content view, so subclasses may still request
 * window features before their own setContentView.
 */
public class SyvanorActivity extends Activity {

	protected final String TAG = getClass().getSimpleName();

	protected LayoutInflater mInflater;

	/**
	 * Set on the screens' WebViews; with it the pages' JavaScript alerts show.
	 */
	protected WebChromeClient webChromeClient = new WebChromeClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
	}

	/**
	 * Called from web and task callbacks, which may arrive after the activity closed; then the
	 * dialog is skipped.
	 */
	protected void showDialogCheck(int id) {
		if (!isFinishing()) {
			try {
				showDialog(id);
			} catch (WindowManager.BadTokenException e) {
				Log.e(TAG, "showDialogCheck " + id, e);
			}
		}
	}

	/**
	 * Hides the logo that the root layout shows until the first view is in place.
	 */
	protected void hideLogo() {
		findViewById(R.id.logo).setVisibility(View.GONE);
	}

	/**
	 * Shows the title alone; the count is not shown.
	 */
	protected void updateTitle(int count) {
		setTitle(getTitle());
	}
}
