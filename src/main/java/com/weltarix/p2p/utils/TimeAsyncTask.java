package com.weltarix.p2p.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A task whose doInBackground_() runs on a TaskExecutor and whose onPostExecute_() then runs on the
 * main thread.
 */
public abstract class TimeAsyncTask<Params, Progress, Result> {
	private final TaskExecutor executor;

	public TimeAsyncTask(TaskExecutor executor) {
		this.executor = executor;
	}

	protected abstract Result doInBackground_();

	protected abstract void onPostExecute_(Result result);

	public void executeOnExecutor() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground_();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute_(result);
					}
				});
			}
		});
	}
}
