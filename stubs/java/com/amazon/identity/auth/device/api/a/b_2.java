package com.amazon.identity.auth.device.api.a;

import android.app.Activity;
import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.c_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the sign-in SDK (not served by any registry), under the name the app calls it by:
 * the request context of an activity, holding the listeners that get the outcome of its authorize
 * requests.
 */
public class b_2 {
    private final Activity activity;
    private final CopyOnWriteArrayList<c_2> listeners = new CopyOnWriteArrayList<>();

    private b_2(Activity activity) {
        this.activity = activity;
    }

    public static b_2 a(Activity activity) {
        return new b_2(activity);
    }

    /**
     * No sign-in page is left open by this stand-in, so nothing waits for the activity to resume.
     */
    public void onResume() {
    }

    /** Registers a listener once. */
    public void a(c_2 listener) {
        listeners.addIfAbsent(listener);
    }

    /** Unregisters a listener. */
    public void b(c_2 listener) {
        listeners.remove(listener);
    }

    public Context getContext() {
        return activity;
    }

    /**
     * A listener may unregister itself while the list is walked.
     */
    public List<c_2> getListeners() {
        return listeners;
    }
}
