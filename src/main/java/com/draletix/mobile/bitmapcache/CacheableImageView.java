/*
 * Calls setBeingUsed on the drawable being shown and on the one being replaced whenever the image
 * changes, and clears the shown one when the view leaves its window. The instanceof checks pass
 * over null and drawables of other types.
 */
package com.draletix.mobile.bitmapcache;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * ImageView that keeps each CacheableBitmapDrawable's in-use flag matching whether this view is
 * showing it.
 */
public class CacheableImageView extends ImageView
{
    private static void markInUse(Drawable d) {
        if (d instanceof CacheableBitmapDrawable) {
            ((CacheableBitmapDrawable)d).setBeingUsed(true);
        }

    }

    private static void markUnused(Drawable d) {
        if (d instanceof CacheableBitmapDrawable) {
            ((CacheableBitmapDrawable)d).setBeingUsed(false);
        }

    }

    public CacheableImageView(Context context) {
        super(context);
    }

    public CacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CacheableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable newD = drawable;
        Drawable oldD = this.getDrawable();
        super.setImageDrawable(drawable);
        // Skipped when the same drawable is set again. Marking it used and then unused would leave
        // its flag false while it is still on screen.
        if (newD != oldD) {
            markInUse(newD);
            markUnused(oldD);
        }

    }

    @Override
    public void setImageResource(int resId) {
        Drawable oldD = this.getDrawable();
        // A resource or URI image is not a CacheableBitmapDrawable, so only the old drawable's flag
        // is cleared.
        super.setImageResource(resId);
        markUnused(oldD);
    }

    @Override
    public void setImageURI(Uri uri) {
        Drawable oldD = this.getDrawable();
        super.setImageURI(uri);
        markUnused(oldD);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Setting null goes through the override above, so the drawable shown last is marked
        // unused once the view is detached.
        this.setImageDrawable(null);
    }
}
