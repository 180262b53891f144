package org.syvanor.android.symptofree.activities;

import androidx.fragment.app.FragmentActivity;

/**
 * Common base of the app's fragment screens (login and the home, calendar, graph and more tabs).
 * The screens send their own analytics hits, so nothing is added to FragmentActivity here.
 */
public class SyvanorTrackedActivity extends FragmentActivity {
}
