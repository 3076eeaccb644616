/*
 * Runs checkPaths on a worker thread, then calls the listener's onComplete on the UI thread
 * whatever Boolean it returned.
 */
package com.draletix.mobile.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class FileListTask extends AsyncTask<Void, Void, Boolean>  {
	public interface FileListListener {
		void onPathReady(String path);
		void onComplete();
	}
    private FileListListener listener;
    private ArrayList<String> paths;

    public FileListTask(FileListListener listener, ArrayList<String> paths) {
    	this.paths = paths;
    	this.listener = listener;
    }
    
    /**
     * Returns true after visiting every entry. A null list throws NullPointerException here on the
     * worker thread, and onComplete is then never reached.
     */
    protected Boolean checkPaths(Void... unused) {
    	for (int i = 0; i < this.paths.size(); i++) {
    		String path = this.paths.get(i);
    	}
    	
    	return true;
    }

    protected void notifyDone(Boolean done) {
		this.listener.onComplete();
	}

	@Override
	protected Boolean doInBackground(Void... paths) {
		return checkPaths(paths);
	}

	@Override
	protected void onPostExecute(Boolean done) {
		notifyDone(done);
	}
}
