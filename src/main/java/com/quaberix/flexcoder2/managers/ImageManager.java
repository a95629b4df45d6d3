/*
 * Serves bitmaps for image items. App-state resources are read from their per-key PNG files into
 * the Resource object and reused from there. Url images are fetched over HTTP. load decodes any
 * source on a worker thread and hands the result to a TouchImageView on the UI thread.
 * getCacheName, getCachedBitmap, getBitmap and getDrawable form one chain that ends at the same
 * Resource.bitmap field, so a bitmap read once is shared by later callers. These methods reach the
 * activity through DynamicActivity.instance, which must be set before they are called.
 */
package com.quaberix.flexcoder2.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.ImageItemListener;
import com.quaberix.flexcoder2.items.ImageSource;
import com.quaberix.flexcoder2.items.TouchImageView;

import app.data.Resource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Bitmaps of the AppState resources (kept in memory once read from their files) and of urls. */
public class ImageManager {

	private static ImageManager instance = null;

	/**
	 * Lazily creates the one instance; synchronized so two threads calling at once still get the
	 * same object.
	 */
	public synchronized static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	// file of the resource; a bitmap held only in memory is written there first
	public String getCacheName(int cacheKey) {
		// One PNG per key in the app's private files folder, e.g. key 7 gives res7.png.
		File file = DynamicActivity.instance.getFileStreamPath("res" + cacheKey + ".png");
		Resource resource = DynamicActivity.instance.appState.findResource(cacheKey);
		// The file is written only when it is missing and the resource holds a bitmap in memory;
		// otherwise the returned path may name a file that does not exist.
		if (!file.exists() && resource != null && resource.bitmap != null)
			FileStorage.getInstance(DynamicActivity.instance).writeBitmap(file.getAbsolutePath(), resource.bitmap);
		return file.getAbsolutePath();
	}

	public Bitmap getCachedBitmap(int cacheKey) {
		Resource resource = DynamicActivity.instance.appState.findResource(cacheKey);
		if (resource == null) return null;
		// The result is stored on the resource, so the file is read again only while the field
		// stays null.
		if (resource.bitmap == null)
			resource.bitmap = FileStorage.getInstance(DynamicActivity.instance).readBitmap(getCacheName(cacheKey));
		return resource.bitmap;
	}

	public Bitmap getBitmap(int cacheKey) {
		return getCachedBitmap(cacheKey);
	}

	public Drawable getDrawable(int cacheKey) {
		Bitmap bitmap = getCachedBitmap(cacheKey);
		if (bitmap == null) return null;
		return new BitmapDrawable(DynamicActivity.instance.getResources(), bitmap);
	}

	// synchronous: call it off the UI thread
	public Bitmap getUrlBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			if (!url.contains("://")) url = "http://" + url;
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(true);
			InputStream in = connection.getInputStream();
			// decodeStream gives null when the bytes are not an image, and that null is returned
			// as is.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// Any failure, such as a malformed url or a network or read error, gives null instead
			// of throwing.
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	// loads the source (url, cache key source or "[*!" file) in the background (placeholder is always null)
	public void load(final TouchImageView view, final String source, Drawable placeholder, int width, int height, boolean showIndicator, final ImageItemListener listener) {
		// onStart fires only when the indicator is wanted; the other callbacks fire whatever
		// showIndicator is.
		if (showIndicator && listener != null) listener.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap loaded = null;
				try {
					// Errors are swallowed, so a failed load reaches the listener only as a null
					// bitmap, through onLoadFailed.
					loaded = new ImageSource(source).getBitmap();
				} catch (Exception e) {
				}
				final Bitmap bitmap = loaded;
				// The view and the listener are touched only on the UI thread.
				DynamicActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bitmap == null) {
							if (listener != null) listener.onLoadFailed();
							return;
						}
						view.setImageBitmap(bitmap);
						if (listener != null) {
							// onBitmapLoaded always comes before onLoadComplete.
							listener.onBitmapLoaded(bitmap);
							listener.onLoadComplete();
						}
					}
				});
			}
		}).start();
	}
}
