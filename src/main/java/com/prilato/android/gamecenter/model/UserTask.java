package com.prilato.android.gamecenter.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small AsyncTask: onPreExecute runs on the UI thread, doInBackground on a worker thread, and
 * onPostExecute back on the UI thread with doInBackground's result. execute returns the task.
 */
public abstract class UserTask<Params, Progress, Result> {
	private static final String LOG_TAG = "UserTask";
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params) throws Exception;

	protected void onPostExecute(Result result) throws Exception {
	}

	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		EXECUTOR.execute(new Runnable() {
			public void run() {
				Result result = null;
				try {
					result = doInBackground(params);
				} catch (Exception e) {
					Log.w(LOG_TAG, "doInBackground failed", e);
				}
				final Result done = result;
				HANDLER.post(new Runnable() {
					public void run() {
						try {
							onPostExecute(done);
						} catch (RuntimeException e) {
							throw e;
						} catch (Exception e) {
							Log.w(LOG_TAG, "onPostExecute failed", e);
						}
					}
				});
			}
		});
		return this;
	}
}
