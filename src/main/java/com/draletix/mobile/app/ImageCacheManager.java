/*
 * Wraps one bitmap LRU cache with both memory and disk levels, placing the disk part under an
 * Android-BitmapCache folder on external storage when it is mounted and in the app's files folder
 * otherwise. loadImage hands decoding to a BitmapLoadTask that fills the shared cache in the
 * background, while getImage reads from or fills the cache on the calling thread and returns the
 * drawable. Both paths build decode options the same way: when scaling, only the image bounds are
 * read and a power-of-two sample size is chosen; otherwise a fixed density is set. Paths for files
 * that do not exist are skipped.
 */
package com.draletix.mobile.app;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.bravelio.spiderman.MainActivity;
import com.draletix.ContentPackManager;
import com.draletix.mobile.bitmapcache.BitmapHelper;
import com.draletix.mobile.task.BitmapLoadTask;
import com.draletix.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ImageCacheManager
{
	/**
	 * Created lazily on first getInstance; construction reads MainActivity.getInstance(), so that
	 * activity must already exist.
	 */
	private static ImageCacheManager instance = null;
	
	public static ImageCacheManager getInstance()
	{
		if(instance == null)
		{
			instance = new ImageCacheManager();
		}
		
		return instance;
	}
	
	private BitmapLruCache cache;
	
	private ImageCacheManager()
	{
		File cacheLocation;
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
		    cacheLocation = new File(Environment.getExternalStorageDirectory() + "/Android-BitmapCache");
		}
		else
		{
		    cacheLocation = new File(MainActivity.getInstance().getFilesDir() + "/Android-BitmapCache");
		}
			
		// The mkdirs result is ignored; an already existing folder is left as it is.
		cacheLocation.mkdirs();
		
		BitmapLruCache.Builder cacheBuilder = new BitmapLruCache.Builder(MainActivity.getInstance().getApplicationContext());
		cacheBuilder.setDiskCacheEnabled(true).setDiskCacheLocation(cacheLocation);
		// The memory cache's limit is derived from the heap size rather than set to a fixed
		// number.
		cacheBuilder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
		cache = cacheBuilder.build();
	
	}
	
	public BitmapLruCache getCache() {
		return cache;
	}
	
	/**
	 * Returns at once; the bitmap lands in the cache later, and a missing file means nothing is
	 * queued.
	 */
	public void loadImage(String filepath, String idString, boolean shouldScale, int exactDim) {
	
		if (ContentPackManager.fileExists(filepath)) {
		
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	
        	if (shouldScale) {
	    		int sampleSize = 1;
	    	    
	    	    // First decode with inJustDecodeBounds=true to check dimensions
	    	    final BitmapFactory.Options img_options = new BitmapFactory.Options();
	    	    
	    	    // Bounds-only decode: no pixels are allocated, only outWidth and outHeight are
	    	    // filled in.
	    	    img_options.inJustDecodeBounds = true;
	    	    FileInputStream boundsStream = null;
	    	    try {
					boundsStream = new FileInputStream(filepath);
					BitmapFactory.decodeStream(boundsStream, null, img_options);
				} catch (FileNotFoundException e) {
					AppLog.error(e);
				} finally {
					// The stream is closed on every path, including when opening it failed.
					closeQuietly(boundsStream);
				}
	    	    
	    	    // Raw height and width of image
	    	    final int image_width = img_options.outWidth;
            	final int image_height = img_options.outHeight;
	    	
            	int width = image_width, height = image_height;
            	// Halves while both halves stay at least exactDim; e.g. 1024x768 with exactDim 200
            	// becomes 512x384 (sample 2), then stops because 192 < 200, so inSampleSize is 2.
            	while((width / 2) >= exactDim && (height / 2) >= exactDim) {
        			width = width / 2;
        			height = height / 2;
        			
        			sampleSize *= 2;
        		}
            	
	    	    // Calculate inSampleSize
	            options.inSampleSize = sampleSize;
        	} else {
        		// Unscaled path only sets inDensity to 320, leaving inSampleSize at its default.
        		options.inDensity = 320;
        	}
			
        	BitmapLoadTask task = new BitmapLoadTask(filepath, idString, cache, options);
	        // A RejectedExecutionException drops this load without retrying, so the image is
	        // simply not cached.
	        try
	        {
		        // From API 11 on run the task on an executor,
	        	// otherwise use the old execute.
		        if(Build.VERSION.SDK_INT >= 11)
		        {
		            BitmapHelper.executeAsyncTask(task, filepath);
	            }
		        else
		        {
		        	task.execute();
		        }
	        }
	        catch(RejectedExecutionException ree)
	        {
	        	// Nothing we can do
	        }
		}
		
	}
	
	/**
	 * Synchronous counterpart of loadImage; returns null when the file is missing or the cache
	 * read or decode throws.
	 */
	public CacheableBitmapDrawable getImage(String filepath, boolean shouldScale, int exactDim) {
		
		CacheableBitmapDrawable cacheDrawable = null;
		if (ContentPackManager.fileExists(filepath)) {
        	
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	
        	if (shouldScale) {
	    		int sampleSize = 1;
	    	    
	    	    // First decode with inJustDecodeBounds=true to check dimensions
	    	    final BitmapFactory.Options img_options = new BitmapFactory.Options();
	    	    
	    	    img_options.inJustDecodeBounds = true;
	    	    FileInputStream boundsStream = null;
	    	    try {
					boundsStream = new FileInputStream(filepath);
					BitmapFactory.decodeStream(boundsStream, null, img_options);
				} catch (FileNotFoundException e) {
					AppLog.error(e);
				} finally {
					closeQuietly(boundsStream);
				}
	    	    
	    	    // Raw height and width of image
	    	    final int image_width = img_options.outWidth;
            	final int image_height = img_options.outHeight;
	    	
            	int width = image_width, height = image_height;;
            	while((width / 2) >= exactDim && (height / 2) >= exactDim) {
        			width = width / 2;
        			height = height / 2;
        			
        			sampleSize *= 2;
        		}
            	
	    	    // Calculate inSampleSize
	            options.inSampleSize = sampleSize;
        	} else {
        		options.inDensity = 320;
        		options.inSampleSize = 1;
        	}
        	
        	try {
        		
        		// The cache key is the file path alone, so a later call with a different exactDim
        		// gets whatever size was cached first.
        		cacheDrawable = cache.get(filepath, options);
        		
        		if (cacheDrawable == null) {
        			// On a miss the file is decoded with the options above and stored; put returns
        			// the drawable that was stored.
        			cacheDrawable = cache.put(filepath, new FileInputStream(filepath), options);
        		} else {
        			AppLog.debug("ImageUrlAsyncTask", "Got from Cache: " + filepath);
        		}
        		
	        } catch (Exception e) {
	        	AppLog.error("ImageUrlAsyncTask", e.toString());
	        }
		}
		
		return cacheDrawable;
		
	}
	
	/**
	 * Accepts null and ignores close failures, so it can run in finally blocks whether or not the
	 * stream opened.
	 */
	private static void closeQuietly(FileInputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignored
			}
		}
	}

}
