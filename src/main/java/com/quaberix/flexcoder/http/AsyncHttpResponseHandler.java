package com.quaberix.flexcoder.http;

import org.apache.http.Header;

// callbacks of one request made by HTTPManager; all run on the main thread
public class AsyncHttpResponseHandler {

	public void onStart() {
	}

	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	}

	// content is the reply body of a failed (non-2xx) reply, null when there was no reply
	public void onFailure(Throwable error, String content) {
	}
}
