package com.garvalix.maktaba.sawtiya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file in the background and hands the outcome to its callback.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final CachedFileCallback callback;

	FileDeleteTask(CachedFileCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
