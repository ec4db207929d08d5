package com.valrenix.musica;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and answers on the main thread: execute(path).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener {
		void onResult(boolean deleted);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		// With a null listener the result is dropped.
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// False when the file could not be deleted or was already gone.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (listener != null) {
			// Runs on the main thread; deleted is never null, as doInBackground returns a boolean.
			listener.onResult(deleted);
		}
	}
}
