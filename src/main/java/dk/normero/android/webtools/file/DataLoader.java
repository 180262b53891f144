/*
 * Downloads RemoteFile objects one at a time on an AsyncTask, from a FIFO queue per named loader.
 * load skips a file whose cache name is already queued and starts a task only when nothing is
 * loading. When a task ends, onPostExecute drops the queue head, runs the callback and calls
 * load(null) to start the next entry.
 */
package dk.normero.android.webtools.file;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

public class DataLoader {
	private static HashMap<String, DataLoader> instance = new HashMap<String, DataLoader>();

	/**
	 * For a name already registered, the stored loader is returned and the new runnable is
	 * ignored.
	 */
	public static DataLoader getInstance(String name, Runnable runnable) {
		if(instance.containsKey(name)){
			return instance.get(name);
		}
		instance.put(name, new DataLoader(runnable));
		return instance.get(name);
	}

	private ArrayList<RemoteFile> queue = new ArrayList<RemoteFile>();
	private Runnable run;
	private RemoteFile loading;
	

	public DataLoader(Runnable runnable) {
		run = runnable;
	}

	public void load(RemoteFile file){
		if(file != null){
			for(int i = 0; i < queue.size(); i++){
				if(queue.get(i).getCasheName().equals(file.getCasheName())){
					return;
				}
			}

			queue.add(file);
		}
		if(queue.size() == 0 || loading != null){
			return;			
		}
		loading = queue.get(0);
		new DataLoaderTask().execute();

	}

	private class DataLoaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			loading.load();
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			queue.remove(0);
			loading = null;
			run.run();
			load(null);
		}

		@Override
		protected void onPreExecute() {
		}
	}
}
