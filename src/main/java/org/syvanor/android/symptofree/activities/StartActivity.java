package org.syvanor.android.symptofree.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Started once a new account has been created. The new user has no cycles yet, so the home tab
 * shows the new-user screen and a tap on a calendar day opens the first cycle settings.
 */
public class StartActivity extends SyvanorTrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, TabLayoutActivity.class));
		// Back from the tabs then returns to the login screen, not to this empty one.
		finish();
	}
}
