/*
 * Runs HTTP requests with HttpURLConnection on a shared thread pool and reports each outcome on
 * the main thread. Every public verb funnels into send, which queues onStart, submits the blocking
 * request and files its Future under the Context, so cancel can interrupt all requests of that
 * context. request reads the whole body, error bodies included, and chooses onSuccess for 2xx or
 * onFailure otherwise. The per-context lists sit in a WeakHashMap, so a garbage-collected Context
 * drops its entry.
 */
package com.quaberix.flexcoder.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.quaberix.flexcoder2.tools.Utilities;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

// HTTP requests on a background thread; the handler's callbacks are posted to the main thread
public class HTTPManager {

	/**
	 * A cached pool creates threads as needed, so concurrent requests do not wait behind each
	 * other.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Guarded by synchronizing on the map itself in both send and cancel.
	 */
	private static final Map<Context, Vector<Future<?>>> requests = new WeakHashMap<Context, Vector<Future<?>>>();
	private static Handler mainHandler;
	// as the async http library this replaces: a request without an answer for 10 s fails
	private static final int TIMEOUT = 10 * 1000;

	public static void get(Context context, String url, String params, AsyncHttpResponseHandler handler) {
		get(context, url, params, null, handler);
	}

	public static void get(Context context, String url, String params, Header[] headers, AsyncHttpResponseHandler handler) {
		// params becomes the query string, joined with "?" or with "&" when the url already has
		// one. For example, "a?x=1" with "y=2" gives "a?x=1&y=2". Null or empty params leave the
		// url unchanged.
		send(context, "GET", params == null || params.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + params, headers, null, null, handler);
	}

	public static void post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
		send(context, "POST", url, null, entity, contentType, handler);
	}

	public static void post(Context context, String url, Header[] headers, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
		send(context, "POST", url, headers, entity, contentType, handler);
	}

	public static void put(Context context, String url, Header[] headers, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
		send(context, "PUT", url, headers, entity, contentType, handler);
	}

	public static void delete(Context context, String url, Header[] headers, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
		send(context, "DELETE", url, headers, entity, contentType, handler);
	}

	// stops the requests started for this context; their callbacks are not called any more
	public static void cancel(Context context) {
		synchronized (requests) {
			// Removing the list means later requests for the same context start a fresh one.
			Vector<Future<?>> list = requests.remove(context);
			if (list != null)
				for (Future<?> request : list)
					request.cancel(true);
		}
	}

	/**
	 * Synchronized so the main-thread Handler is created only once, even when two threads post
	 * first.
	 */
	private static synchronized void postToMain(Runnable runnable) {
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(runnable);
	}

	private static void send(final Context context, final String method, final String url, final Header[] headers,
			final HttpEntity entity, final String contentType, final AsyncHttpResponseHandler handler) {
		postToMain(new Runnable() {
			public void run() {
				// onStart is queued before the request is submitted, so on the main thread it runs
				// before that request's result callback.
				handler.onStart();
			}
		});
		synchronized (requests) {
			Vector<Future<?>> list = requests.get(context);
			if (list == null)
				requests.put(context, list = new Vector<Future<?>>());
			// Pruning finished futures on each send keeps a long-lived context's list from growing
			// without bound.
			list.removeIf(Future::isDone);
			list.add(executor.submit(new Runnable() {
				public void run() {
					request(method, url, headers, entity, contentType, handler);
				}
			}));
		}
	}

	private static void request(String method, String url, Header[] headers, HttpEntity entity, String contentType,
			final AsyncHttpResponseHandler handler) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (headers != null)
				for (Header header : headers)
					connection.addRequestProperty(header.getName(), header.getValue());
			if (entity != null) {
				// Without an explicit content type, the entity's own Content-Type header is used.
				// A Content-Type already given in headers is not overridden.
				if (contentType == null && entity.getContentType() != null)
					contentType = entity.getContentType().getValue();
				if (contentType != null && connection.getRequestProperty("Content-Type") == null)
					connection.setRequestProperty("Content-Type", contentType);
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			final int status = connection.getResponseCode();
			// For status 400 and above the body comes from the error stream. That stream may be
			// null, in which case the body stays empty.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				Utilities.copyStream(in, body);
				in.close();
			}
			final byte[] response = body.toByteArray();
			final Vector<Header> replyHeaders = new Vector<Header>();
			// The null key holds the status line and is skipped.
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet())
				if (field.getKey() != null)
					for (String value : field.getValue())
						replyHeaders.add(new BasicHeader(field.getKey(), value));
			final String message = "HTTP " + status + " " + connection.getResponseMessage();
			connection.disconnect();
			// cancel interrupts the worker thread, so no callback is posted for a cancelled
			// request. An interruption arriving after this check still delivers.
			if (Thread.currentThread().isInterrupted())
				return;
			postToMain(new Runnable() {
				public void run() {
					if (status >= 200 && status < 300)
						handler.onSuccess(status, replyHeaders.toArray(new Header[0]), response);
					else
						handler.onFailure(new IOException(message), response.length > 0 ? new String(response) : null);
				}
			});
		} catch (final Exception e) {
			if (connection != null)
				connection.disconnect();
			if (Thread.currentThread().isInterrupted())
				return;
			postToMain(new Runnable() {
				public void run() {
					// URL, connection and timeout errors end here. A connect or read taking over
					// 10 s surfaces as the failure, with null content.
					handler.onFailure(e, null);
				}
			});
		}
	}
}
