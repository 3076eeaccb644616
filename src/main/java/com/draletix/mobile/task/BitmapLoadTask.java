/*
 * Loads one image file into a BitmapLruCache off the UI thread, then announces the drawable
 * through NotificationCenter under the given tag. Both the cache key and the file read come from
 * the constructor's path, not from the execute arguments. On a cache miss, the file stream is
 * handed to the cache, which decodes and stores the image. Any exception produces a null result.
 */
package com.draletix.mobile.task;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.draletix.NotificationCenter;
import com.draletix.util.AppLog;

import java.io.FileInputStream;
import java.io.InputStream;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class BitmapLoadTask extends AsyncTask<String, Void, CacheableBitmapDrawable>  {
	private final BitmapLruCache cache;
	private final BitmapFactory.Options options;
	private final String path;
	private final String tag;

	public BitmapLoadTask(String path, String tag, BitmapLruCache cache, BitmapFactory.Options options) {
		this.cache = cache;
		this.options = options;
		this.path = path;
		this.tag = tag;
	}

	@Override
	protected CacheableBitmapDrawable doInBackground(String... paths) {
		return loadBitmap(paths);
	}

	protected CacheableBitmapDrawable loadBitmap(String... paths) {
		CacheableBitmapDrawable result = null;
		try {
			result = this.cache.get(this.path, this.options);
			if (result == null) {
				AppLog.debug("ImageUrlAsyncTask", "Downloading: " + this.path);
				InputStream is = new FileInputStream(this.path);
				result = this.cache.put(this.path, is, this.options);
			} else {
				AppLog.debug("ImageUrlAsyncTask", "Got from Cache: " + this.path);
			}
		} catch (Exception e) {
			AppLog.error("ImageUrlAsyncTask", e.toString());
			result = null;
		}

		return result;
	}

	@Override
	protected void onPostExecute(CacheableBitmapDrawable bitmap) {
		deliverResult(bitmap);
	}

	protected void deliverResult(CacheableBitmapDrawable bitmap) {
		super.onPostExecute(bitmap);
		// Posts even when the bitmap is null, so observers of the tag must handle a failed load.
		// An empty or null tag skips the post.
		if (!TextUtils.isEmpty(tag)) {
			NotificationCenter.getInstance().postNotification(tag, bitmap);
		}
	}
}
