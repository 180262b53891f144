/*
 * Shows a loading screen, then on each resume counts in the background the days of the cycle given
 * in the arguments. It shows that count with the cycle number, then replaces itself in graph_frame
 * with a GraphFragment that gets the same arguments.
 */
package org.syvanor.android.symptofree.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.HelperUtil;

public class LoadingFragment extends Fragment{
	/**
	 * Static, shared by all instances and read by both the task and updateTextView.
	 */
	private static FragmentActivity activity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		// A null parent means no layout parameters come from the container.
		return inflater.inflate(R.layout.loading, null);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bundle.getInt gives 0 when "cycle" is absent.
		int cycle = getArguments().getInt("cycle");
		new BgTask().execute(cycle, getView());
	}

	private class BgTask extends AsyncTask<Object, String, Integer>{

		View currentView;
		int cycleNumber = 0;
		@Override
		protected Integer doInBackground(Object... params) {
			// Saved in fields so onPostExecute can pass the same cycle and view on.
			cycleNumber = (Integer) params[0];
			currentView = (View) params[1];
			return (int) HelperUtil.getCycleDays(cycleNumber, activity);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			updateTextView(result, cycleNumber, currentView);
		}
		
	}

	private void updateTextView(int result, int cycleNumber, View view) {
		String loadingText = "Loading...";
		
		try {
			// The cycle is shown one-based: argument 2 with 28 days gives "<loading> <s1149> 3
			// (28 <s1542>)...". Any failure, such as a detached fragment, keeps "Loading...".
			loadingText = getResources().getString(R.string.loading) + " "
						+ getResources().getString(R.string.s1149) + " "
						+ String.valueOf(cycleNumber+1) + "  (" + String.valueOf(result) + " "
						+ getResources().getString(R.string.s1542) + ")...";			 
		}
		catch ( Exception e ) {	}
		
		try {
			// A null view or a missing TextView is ignored, and the graph replacement still runs.
			TextView tv = (TextView) view.findViewById(R.id.loadingTV);
			tv.setText(loadingText);
		}
		catch ( Exception e ) {	}
		
		if ( activity != null ) { 
			view.post(new Runnable() {
				@Override
				public void run() {
						FragmentManager fragmentManager = activity.getSupportFragmentManager();
						GraphFragment currentFragment = new GraphFragment();
						// GraphFragment receives the same arguments bundle, including "cycle".
						currentFragment.setArguments(getArguments());
						
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(R.id.graph_frame, currentFragment);
						fragmentTransaction.commitAllowingStateLoss();
				}
			});
		}		
	}


}
