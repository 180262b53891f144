package org.syvanor.android.symptofree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.syvanor.android.symptofree.activities.LoginActivity;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;

/**
 * Starts the app as its host does and prints what its screens show (the texts of the visible
 * views). Not a test: run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * and add -Dstart.tabs=true to walk on from the login screen into the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		org.syvanor.android.stubs.LocalServers.start();

		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Tabs.settle();
		show("LoginActivity", login);
		if (!Boolean.getBoolean("start.tabs")) {
			return;
		}

		// Past the notice (shown on every start) to the login form, then on into the tabs, as
		// after a login.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL)
				.performClick();
		Tabs.settle();
		show("LoginActivity", login);
		TabLayoutActivity host = Tabs.host();
		for (int tab = 0; tab < host.getTabWidget().getChildCount(); tab++) {
			Activity child = Tabs.open(host, tab);
			Tabs.settle();
			show("Tab " + tab + " \"" + texts(host.getTabWidget().getChildAt(tab)).trim() + "\": "
					+ child.getClass().getSimpleName(), child);
		}
	}

	/** Prints the screen's texts, then those of a dialog shown over it. */
	private static void show(String title, Activity activity) {
		System.out.println("=== " + title);
		System.out.print(texts(activity.getWindow().getDecorView()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && (dialog.getOwnerActivity() == activity
				|| dialog.getOwnerActivity() == activity.getParent())) {
			System.out.println("--- dialog");
			System.out.print(texts(dialog.getWindow().getDecorView()));
		}
	}

	/** One line per shown text view: its text, or for an empty field its hint in brackets. */
	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (!view.isShown()) {
			return "";
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			if (tv.getText().length() > 0) {
				out.append(tv.getText()).append('\n');
			} else if (tv instanceof EditText && tv.getHint() != null) {
				out.append('[').append(tv.getHint()).append("]\n");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.append(texts(group.getChildAt(i)));
			}
		}
		return out.toString();
	}
}
