/*
 * Turns AsyncRequest's callback into a blocking POST: the caller waits on a lock, and the listener
 * on the main thread stores the response and notifies that lock.
 */
package com.welrerio.wifi.WebService;

import android.content.Context;

import com.google.gson.JsonElement;

import java.util.Map;

public class SyncRequest {
	AsyncRequest httpClient;
	ApiResponse2 response;
	Object lock = new Object();

	public SyncRequest(Context context, String url) {
		httpClient = new AsyncRequest(context, url);
		httpClient.setListener(new AsyncRequest.ResponseHandler() {

			@Override
			public void onResult(ApiResponse2 response) {
				synchronized (lock) {
					SyncRequest.this.response = response;
					lock.notify();
				}
			}
		});
	}

	public ApiResponse2 sendAndWait(JsonElement jsonBody) throws InterruptedException {
		// Synchronizing on this lets only one call wait at a time, so the shared response field
		// belongs to that one call.
		synchronized (this) {
			ApiResponse2 ret = null;
			// the request is sent while holding the lock so the result cannot be delivered before waiting starts
			synchronized (lock) {
				httpClient.sendPost(jsonBody);
				// wait releases lock so onResult can take it. The result arrives through a
				// main-looper Handler, so this must not run on the main thread, or nothing could
				// deliver the notify.
				lock.wait();
			}
			ret = response;
			// Cleared so a later call never returns this result.
			response = null;
			return ret;
		}
	}

	public void setQueryParams(Map<String, String> pairs) {
		httpClient.appendQuery(pairs);
	}
}
