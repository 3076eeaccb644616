package a.a.a.a;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the crash-reporting SDK's obfuscated start-up entry (Fabric.with(Context, kits),
 * served by no registry): starts the given kit.
 */
public class d {
    public static void a(Context context, Crashlytics kit) {
        Crashlytics.start(kit);
    }
}
