/*
 * Runnable that holds its target only weakly, so a queued task does not keep the target alive; run
 * skips onTarget once the target is collected.
 */
package com.draletix.mobile.bitmapcache;

import java.lang.ref.WeakReference;

abstract class WeakTargetRunnable<T> implements Runnable {
    private final WeakReference<T> targetRef;

    public WeakTargetRunnable(T target) {
        targetRef = new WeakReference<T>(target);
    }

    @Override
    public final void run() {
        T target = targetRef.get();
        if (target != null) {
            onTarget(target);
        }
    }

    public abstract void onTarget(T target);
}
