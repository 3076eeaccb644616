/*
 * Wraps two Honeycomb-level framework calls, one used for bitmap decoding and one for background
 * work.
 */
package com.draletix.mobile.bitmapcache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BitmapHelper {

    static void setInBitmap(BitmapFactory.Options options, Bitmap bm) {
        options.inBitmap = bm;
    }

    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        // Runs on the shared thread pool rather than the default serial executor, so tasks may
        // overlap.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
