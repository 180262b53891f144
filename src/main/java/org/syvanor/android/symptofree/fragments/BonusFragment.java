/*
 * Shows a static bonus screen and, in onStart, wires one link view so that a click swaps in a
 * BonusWebFragment in the same container. The saved-state override adds a fixed entry before the
 * superclass saves.
 */
package org.syvanor.android.symptofree.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.syvanor.android.symptofree.R;

public class BonusFragment extends Fragment {
	
	private FragmentActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		return inflater.inflate(R.layout.activity_bonus_months, null);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // A fixed key/value pair is put first, so the saved bundle always holds at least one entry
	    // before the superclass adds its own state.
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
				
		getView().findViewById(R.id.bonus_syvanor_org).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				BonusWebFragment f = new BonusWebFragment();

				// The parent view's id is used as the container id, so the web fragment takes this
				// screen's place, and the back-stack entry lets Back return here.
				// commitAllowingStateLoss commits even after state has been saved.
				ft.replace(((ViewGroup) getView().getParent()).getId(), f);
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();				
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

}
