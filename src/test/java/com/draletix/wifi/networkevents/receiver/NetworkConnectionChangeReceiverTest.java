package com.draletix.wifi.networkevents.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draletix.android.Application;
import com.draletix.wifi.networkevents.NetworkState;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * On mobile data the connectivity check's ping decides between MOBILE_CONNECTED (which the app
 * takes as online) and MOBILE_CONNECTED_HAS_NO_INTERNET (offline). (Wi-Fi: NoInternetDialogTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionChangeReceiverTest {

    private final AtomicReference<NetworkState> state = new AtomicReference<>();

    @Test
    public void onMobileDataThePingDecidesWhetherTheAppIsOnline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the host's part (MainActivity's on the phone): its context; nothing else is asked here
        Application.getInstance().initialize((Application.SmartToyDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Application.SmartToyDelegate.class}, (proxy, method, args) ->
                        method.getName().equals("getApplicationContext") ? app : null),
                Application.SMART_TOY_PARENT);
        toyserver.ToyServer.ensureRunning();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkConnectionChangeReceiver receiver = new NetworkConnectionChangeReceiver(event -> state.set(event.getStatus()));

        assertEquals(NetworkState.MOBILE_CONNECTED, check(receiver));
        // the server stand-in (this JVM's only child, a java) stops: the ping fails
        assertTrue(ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("java"))
                .peek(ProcessHandle::destroy).map(p -> p.onExit().join()).count() > 0);
        assertEquals(NetworkState.MOBILE_CONNECTED_HAS_NO_INTERNET, check(receiver));
    }

    /** A connectivity broadcast, then the state the receiver hands the app on the main thread. */
    private NetworkState check(NetworkConnectionChangeReceiver receiver) throws InterruptedException {
        state.set(null);
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (long end = System.currentTimeMillis() + 15000; state.get() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return state.get();
    }
}
