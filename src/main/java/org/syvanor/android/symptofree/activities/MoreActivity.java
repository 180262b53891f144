package org.syvanor.android.symptofree.activities;

import android.app.TabActivity;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.fragments.MoreFragment;

/**
 * The "more" tab: the menu of further screens. MoreFragment puts each chosen screen into
 * frame_more and onto the back stack.
 */
public class MoreActivity extends SyvanorTrackedActivity {

	@Override
	public void onBackPressed() {
		// On the menu itself, back selects the first tab, as in the other tabs.
		if (getSupportFragmentManager().findFragmentById(R.id.frame_more) instanceof MoreFragment) {
			((TabActivity) this.getParent()).getTabHost().getTabWidget().getChildAt(0)
					.performClick();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_more);

		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.frame_more) == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.frame_more, new MoreFragment());
			ft.commitAllowingStateLoss();
		}
	}
}
