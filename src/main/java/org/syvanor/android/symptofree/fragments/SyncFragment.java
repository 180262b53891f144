/*
 * Shows the last sync text, an auto-sync checkbox, and a button that runs a manual sync off the
 * main thread. onResume loads the checkbox from SyvanorDataProviderDB and onPause writes it back,
 * so cb_sync is bound in onResume before onPause reads it. SyncRunner shows a blocking progress
 * dialog and runs SyncUtil in the background. It runs EngineUtil when the sync result asks for it,
 * then either reports the missing connection or refreshes the last sync text.
 */
package org.syvanor.android.symptofree.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.EngineUtil;
import org.syvanor.android.symptofree.utils.SyncUtil;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class SyncFragment extends Fragment {

	private FragmentActivity activity;
	
	private CheckBox cb_sync;
	
	private boolean auto_sync;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		return inflater.inflate(R.layout.sync, null);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		auto_sync = cb_sync.isChecked();
		SyvanorDataProviderDB.getSimpleUniqueInstance(this.activity).setAutoSync(this.auto_sync);
	}



	@Override
	public void onResume() {
		super.onResume();

		String syncText = SyncUtil.getLastSyncText(getResources(), activity);
		((TextView)getView().findViewById(R.id.syncText)).setText(syncText);
		
		auto_sync = SyvanorDataProviderDB.getSimpleUniqueInstance(this.activity).isAutoSync();
		cb_sync = (CheckBox)getView().findViewById(R.id.cb_sync);
		cb_sync.setChecked(auto_sync);
		
		getView().findViewById(R.id.syncGet).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click starts a new task. onPreExecute creates no second dialog while one is
				// already showing, but the sync of that task still runs.
				new SyncRunner().execute("");
			}
		});
	}
	
	
	
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}



	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Shared by every SyncRunner of this fragment; a dialog that is already showing is reused.
	 */
	private ProgressDialog progressBar;
    private final Handler progressBarHandler = new Handler();
	private class SyncRunner extends AsyncTask<String,String,String>
   {
		@Override
		protected void onPreExecute() {
			//show progress bar
			if(!SyncFragment.this.isAdded() || (progressBar != null && progressBar.isShowing())){
				return;
			}
			progressBar = new ProgressDialog(getView().getContext());
			// The dialog is not cancelable, so it stays until onPostExecute dismisses it.
			progressBar.setCancelable(false);
			progressBar.setMessage(getString(R.string.s2413));
			progressBar.setProgress(0);
			progressBar.show();
		}
	   @Override
	   protected String doInBackground(String... params) {
		   	SyncUtil syncUtil = new SyncUtil();
		   	syncUtil.runSync(activity);
		   	Map<String, String> syncResult = syncUtil.getSyncResult();
			// Maps the keys of SyncUtil's result to a return value: "NOT_CONNECTED" when offline,
			// otherwise null. The engine calculation runs only when both syncOK and needRunEngine
			// are present, and the "50" step is published before it.
			if( syncResult.containsKey("not_connected") ){
				return "NOT_CONNECTED";
			} else  if( syncResult.containsKey("syncOK") && syncResult.containsKey("needRunEngine") ){
				publishProgress("50");
				new EngineUtil(activity).calculate();
			}
			return null;
	   }
	   
	   

	@Override
		protected void onProgressUpdate(String... values) {
			if(values[0].equals("50")){
	            // The handler belongs to the thread that created the fragment, so the message
	            // change runs on a later pass of that thread's queue.
	            progressBarHandler.post(new Runnable() {
	                public void run() {
	                	progressBar.setMessage(getString(R.string.s2326));
	                }
	            });
			}
		}

		@Override
	   protected void onPostExecute(String result) {
			// The dialog of an activity destroyed meanwhile (rotated or closed) went with its window.
			if(!activity.isDestroyed()){
				progressBar.dismiss();
			}
			// A page left during the sync has no text to refresh.
			if(!SyncFragment.this.isAdded()){
				return;
			}
			// Any other result, including null, refreshes the last sync text from SyncUtil.
			if("NOT_CONNECTED".equals(result)){
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
				dlgBuilder.setMessage(R.string.sync_connetion_failed);
				dlgBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                 dialog.dismiss();
	                }
	            });

				dlgBuilder.show();
			} else {
				String syncText = SyncUtil.getLastSyncText(getResources(), activity);
				((TextView)getView().findViewById(R.id.syncText)).setText(syncText);
			}
	   }

	}
}
