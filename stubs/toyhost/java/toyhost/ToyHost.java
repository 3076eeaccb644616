/*
 * The example host of the toy-side code (README: "The toy-side example host"). The toy's own
 * program is not in this tree; this class plays its part, and no more, under Robolectric: it hands
 * the toy-side code its delegates in embedded mode (Application.SMART_TOY_APP_EMBEDDED) and the
 * toy's hardware as Toy, a plain stand-in of VolumeControl that logs what it is told; it sets the
 * device parts Robolectric leaves blank (battery, storage, memory, speaker, Wi-Fi access point,
 * alarm clock); it starts the toy in the order its program would, with the client of the app's
 * login.json, and runs each job on the input given to it. The toy talks to the server stand-in
 * (toyserver.ToyServer) and, for the voice service, to toyserver.Voice. For the jobs that start on
 * the phone, Phone plays the phone's side of the relay: it hands the toy a message and reads the
 * toy's answers.
 *
 * Calls come from the test's (main) thread; waits run the main looper (await).
 */
package toyhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.draletix.AlarmManager;
import com.draletix.AsyncTaskHandler;
import com.draletix.ContentPackManager;
import com.draletix.Preferences;
import com.draletix.SocketIoManager;
import com.draletix.ToyMessenger;
import com.draletix.UserSession;
import com.draletix.VolumeControl;
import com.draletix.activity2.ActivityManager2;
import com.draletix.android.Application;
import com.draletix.audio.AudioPlaybackManager;
import com.draletix.http.HttpRequests;
import com.draletix.http.HttpResponse2;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.draletix.wifi.WifiConnectionManager;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

public final class ToyHost {

    /** The content provider of the manifest, which Robolectric starts with the app. */
    static final String PROVIDER = "com.draletix.spiderman.contentprovider.ActionProvider";
    /** How long the speaker takes for any sound (ms). */
    static final int SOUND_MS = 300;

    private static ToyHost instance;

    /** The toy's hardware, and each command it got, as "name arg arg". */
    final Toy toy = new Toy();
    /** The sound files the speaker was given, in order. */
    final List<String> played = Collections.synchronizedList(new ArrayList<String>());
    private Phone phone;
    private boolean factoryReset;

    private ToyHost() {
    }

    /** The toy, started on the first call; the device parts are set again for each test. */
    public static synchronized ToyHost get() throws Exception {
        if (instance == null) {
            ToyHost host = new ToyHost();
            host.device();
            host.start();
            instance = host;
        }
        instance.device();
        return instance;
    }

    // ---------------------------------------------------------------- the jobs

    /** A message from the phone (its JSON, e.g. {"OP":11}): the toy's answers to it. */
    public List<JSONObject> message(String json) throws Exception {
        phone.inbox.clear();
        phone.send(new JSONObject(json));
        List<JSONObject> answers = new ArrayList<>();
        for (JSONObject answer = phone.next(20); answer != null; answer = phone.next(1)) {
            answers.add(answer);
        }
        return answers;
    }

    /** An activity of the downloaded packs, by handle, run to its end: what the toy was told. */
    public List<String> activity(String handle) throws Exception {
        int from = toy.calls.size();
        ArrayList<JSONObject> pending = new ArrayList<>();
        pending.add(new JSONObject().put("handle", handle));
        ActivityManager2.getInstance().setPendingActivities(pending);
        return ran(handle, from);
    }

    /**
     * An alarm for a handle at "HH:MM": scheduled by the toy, then fired when the toy's clock
     * reaches it: "fired HH:MM", then what the handle's activity told the toy.
     */
    public List<String> alarm(String handle, String time) throws Exception {
        int from = toy.calls.size();
        AlarmManager.scheduleAlarm(handle, time, null);
        android.app.AlarmManager system = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(system).peekNextScheduledAlarm();
        if (alarm == null) {
            throw new IllegalStateException("no alarm scheduled for " + handle + " at " + time);
        }
        shadowOf(system).fireAlarm(alarm);
        List<String> result = ran(handle, from);
        result.add(0, "fired " + new SimpleDateFormat("HH:mm").format(new Date(alarm.triggerAtTime)));
        return result;
    }

    /**
     * A content pack synced and downloaded: each file of the version it got, where the toy keeps
     * it, under the toy's data directory (sounds go to the shared sounds directory).
     */
    public List<String> pack(String packId) throws Exception {
        Application.getInstance().runOnExecutor(ContentPackManager::startVersionCheckIfNotParent);
        String task = String.format(com.draletix.PackDownloadTask.TAG_FORMAT, packId);
        await("pack " + packId, 60, () -> !TextUtils.isEmpty(ContentPackManager.getPacksJson().optString(packId))
                && AsyncTaskHandler.getInstance().findTask(task, AsyncTaskHandler.TaskPriority.Sleep) == null);
        String directory = ContentPackManager.getPackDirectory(packId, ContentPackManager.getPacksJson().optString(packId));
        List<String> files = new ArrayList<>();
        JSONArray snapshot = new JSONObject(ContentPackManager.readPackSnapshot(packId)).getJSONArray("files");
        for (int i = 0; i < snapshot.length(); i++) {
            String name = snapshot.getJSONObject(i).getString("name");
            File file = new File(name.endsWith(".mp3") ? ContentPackManager.getPacksAudioDirectory() : directory, name);
            if (file.isFile()) {
                files.add(file.getPath().substring(ContentPackManager.dataDirectory.length()));
            }
        }
        return files;
    }

    /** A pack sound by name, played to its end: the file the speaker played. */
    public String sound(String name) throws Exception {
        int from = played.size();
        AudioPlaybackManager.getInstance().queueOrPlayFile(name, null, null);
        await("sound " + name, 10, () -> played.size() > from && !AudioPlaybackManager.getInstance().isAudioPlaying());
        return played.get(from);
    }

    /**
     * A Wi-Fi network joined by the toy's own joiner. The access point in range is the one named,
     * and it takes the password given: the SSID the toy is connected to afterwards (null if none).
     */
    public String wifi(String ssid, String password) throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.BSSID = "02:00:00:00:00:01";
        network.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(network));
        int enabled = shadowOf(wifi).getLastEnabledNetwork() == null ? -1 : shadowOf(wifi).getLastEnabledNetwork().first;
        WifiConnectionManager.getInstance().connectTo(ssid, password, false);

        // the access point: it answers the network the toy enables
        await("the toy to enable a network", 10, () -> shadowOf(wifi).getLastEnabledNetwork() != null
                && shadowOf(wifi).getLastEnabledNetwork().first != enabled);
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        String key = password.matches("[0-9A-Fa-f]{64}") ? password : "\"" + password + "\"";
        boolean joined = ("\"" + ssid + "\"").equals(config.SSID) && key.equals(config.preSharedKey);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo state = ShadowNetworkInfo.newInstance(joined ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.FAILED, ConnectivityManager.TYPE_WIFI, 0, true, joined);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, state);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, state));
        await("the toy's joiner", 10, () -> WifiConnectionManager.getInstance().getWifiState() == WifiConnectionManager.STATE_CONNECTED
                || WifiConnectionManager.getInstance().getWifiState() == WifiConnectionManager.STATE_FAILED);
        return WifiConnectionManager.getInstance().getConnectedSsid();
    }

    /** The voice-service link: an authorization code from the phone, redeemed by the toy: its answer. */
    public String avs(String code) throws Exception {
        phone.inbox.clear();
        phone.send(new JSONObject().put("OP", ToyMessenger.MessageType.ENABLE_AVS.ordinal())
                .put("DT", new JSONObject().put("AAC", code).put("ARU", "amzn://com.bravelio.spiderman")
                        .put("ACI", "toyhost-voice-client").put("ACV", "toyhost-code-verifier").toString()));
        for (JSONObject answer = phone.next(20); answer != null; answer = phone.next(20)) {
            ToyMessenger.MessageType type = ToyMessenger.MessageType.values()[answer.optInt("OP")];
            if (type == ToyMessenger.MessageType.AVS_ENABLED || type == ToyMessenger.MessageType.ENABLE_AVS_FAILED) {
                return type.name();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the toy's program

    /** Start-up, in the order of the toy's program. */
    private void start() throws Exception {
        toyserver.ToyServer.ensureRunning();
        Application.getInstance().initialize(program(Application.SmartToyDelegate.class), Application.SMART_TOY_APP_EMBEDDED);
        if (factoryReset) {
            throw new IllegalStateException("the toy's native libraries did not load (see the log)");
        }
        JSONObject login = new JSONObject(AppUtils.decryptAes(ContentPackManager.readAssetText("login.json")));
        AppUtils.initialize(login.optString("toy"), login.optString("user"), login.optString("password"), "10",
                login.optString("productID"));
        AsyncTaskHandler.getInstance().setSleepEnabled(true);
        AsyncTaskHandler.getInstance().setActive(true);
        ContentPackManager.init();
        ActivityManager2.getInstance().setToyDevice(toy.device);

        UserSession.loginWithStoredCredentials();
        await("the toy's login", 30, () -> !TextUtils.isEmpty(Preferences.getString(UserSession.apiTokenKey)));
        if (TextUtils.isEmpty(AppUtils.getTeamSocketId())) {
            AppUtils.setTeamSocketId(AppUtils.getDeviceIdChecksum());
        }
        phone = new Phone(AppUtils.getTeamSocketId());
        Application.getInstance().runOnExecutor(SocketIoManager.getInstance()::connect);
        await("the toy's socket", 30, () -> SocketIoManager.getInstance().isConnected()
                && SocketIoManager.getInstance().isParentOnline());

        Application.getInstance().onResume();
        await("the toy's start-up sync", 90, () -> !AsyncTaskHandler.getInstance().hasPendingTasks());
    }

    /** One of the delegates the toy's program hands in. */
    private <T> T program(Class<T> delegate) {
        return delegate.cast(Proxy.newProxyInstance(ToyHost.class.getClassLoader(), new Class<?>[] {delegate},
                (proxy, method, args) -> program(method, args)));
    }

    /** The toy program's part of both delegates; what it does not play is logged. */
    private Object program(Method method, Object[] args) throws Exception {
        switch (method.getName()) {
        case "getApplicationContext":
            return app();
        case "getContentProviderAuthority":
            return PROVIDER;
        case "getProductId":
            return AppUtils.getProductId();
        case "getCharacterId":
            return AppUtils.getApiVersion();
        case "getString":
            return app().getString((Integer) args[0]);
        case "getCommunicationDelegate":
            return program(ToyMessenger.CommunicationDelegate.class);
        case "getVolumePercent":
            return 1f;
        case "keysToPersist":
        case "defaultActivityPhrases":
            return new ArrayList<String>();
        case "shouldDisableToySleep":
            return true;
        case "performFactoryReset":
            factoryReset = true;
            return null;
        // the phone's requests
        case "getToyBatteryStatus":
            ToyMessenger.getInstance().sendBatteryStatus();
            return null;
        case "getToyInfo":
            ToyMessenger.getInstance().sendInfo(false);
            return null;
        case "connectToSsid":
            JSONObject network = new JSONObject((String) args[0]);
            WifiConnectionManager.getInstance().connectTo(network.optString(ToyMessenger.SSID_KEY),
                    network.optString(ToyMessenger.PASSWORD_KEY), false);
            return null;
        case "playOnboardingAudio":
            AudioPlaybackManager.getInstance().queueOrPlayFile((String) args[0], null, null);
            return null;
        default:
            AppLog.debug("toyhost: %s%s", method.getName(), args == null ? "" : Arrays.toString(args));
            return zero(method.getReturnType());
        }
    }

    /** What an unplayed call answers: false, zero or null. */
    static Object zero(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        return type == float.class ? (Object) 0f : type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
    }

    /** The device parts Robolectric leaves blank, set again in each test's fresh Android. */
    private void device() {
        // 1 GB of storage (4 kB blocks) and of memory, half of each free
        ShadowStatFs.registerStats(app().getFilesDir(), 262144, 131072, 131072);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 1L << 30;
        memory.availMem = memory.totalMem / 2;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // the speaker: which of the toy's pack sounds it was given, and it plays any sound
            String sound = source.toString();
            File[] sounds = new File(ContentPackManager.getPacksAudioDirectory()).listFiles();
            for (File file : sounds == null ? new File[0] : sounds) {
                if (DataSource.toDataSource(file.getPath()).equals(source)) {
                    sound = file.getPath();
                }
            }
            played.add(sound);
            toy.calls.add("speaker " + new File(sound).getName());
            return new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0);
        });
    }

    /** Waits for an activity that has been handed to the toy to start and to end. */
    private List<String> ran(String handle, int from) throws Exception {
        await("activity " + handle + " to start", 20, () -> handle.equals(ActivityManager2.getInstance().getCurrentActivity()));
        await("activity " + handle + " to end", 30, () -> !handle.equals(ActivityManager2.getInstance().getCurrentActivity()));
        synchronized (toy.calls) {
            return new ArrayList<>(toy.calls.subList(from, toy.calls.size()));
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, as the toy's main thread would, until the condition holds. */
    static void await(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The toy's hardware: logs each command; it is never busy, muted or recording. */
    static final class Toy implements java.lang.reflect.InvocationHandler {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final VolumeControl device = (VolumeControl) Proxy.newProxyInstance(ToyHost.class.getClassLoader(),
                new Class<?>[] {VolumeControl.class}, this);

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getReturnType() == void.class) {
                StringBuilder call = new StringBuilder(method.getName());
                for (Object arg : args == null ? new Object[0] : args) {
                    call.append(' ').append(arg);
                }
                calls.add(call.toString());
            }
            switch (method.getName()) {
            case "isReady":
            case "isConnected":
                return true;
            default:
                return zero(method.getReturnType());
            }
        }
    }

    /** The phone's side of the relay, in the toy's room: sends messages, reads the toy's answers. */
    static final class Phone {
        final String room;
        final String token;
        final HashMap<String, String> auth = new HashMap<>();
        final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        final Socket socket;

        Phone(String room) throws Exception {
            this.room = room;
            auth.put("Authorization", "Basic " + android.util.Base64.encodeToString(
                    (AppUtils.getClientSecret() + ":" + AppUtils.getAccessToken()).getBytes(), android.util.Base64.NO_WRAP));
            HashMap<String, String> form = new HashMap<>();
            form.put("serial", "toyhost-phone-" + room);
            form.put("password", room);
            form.put("isToy", "false");
            token = new JSONObject(post("/api/customer-login-or-register", form)).getString("token");

            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(AppUtils.SERVER_URL + ":" + AppUtils.SERVER_PORT, options);
            socket.on("message", args -> {
                // the toy's messages are xor+Base64 JSON; the relay's own (no OP) are skipped
                JSONObject message = decode(String.valueOf(args[0]));
                if (message != null && message.has(ToyMessenger.OPERATION_KEY)) {
                    inbox.add(message);
                }
            });
            socket.on(Socket.EVENT_CONNECT, args -> socket.emit("join", "{\"deviceID\":\"" + room + "\",\"isParent\":true}"));
            socket.connect();
            HashMap<String, String> status = new HashMap<>();
            status.put("token", token);
            status.put("deviceID", room);
            await("the phone to join the relay", 30, () -> post("/api/get-parent-online-status", status).contains("true"));
        }

        void send(JSONObject message) {
            HashMap<String, String> form = new HashMap<>();
            form.put("token", token);
            form.put("message", AppUtils.xorEncodeBase64(message.toString()));
            form.put("deviceID", room);
            post(":" + AppUtils.SERVER_PORT + "/socketIO", form);
        }

        /** The toy's next message, or null after the given seconds. */
        JSONObject next(int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            JSONObject message;
            while ((message = inbox.poll()) == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            return message;
        }

        private String post(String path, HashMap<String, String> form) {
            HttpResponse2 response = HttpRequests.post(AppUtils.SERVER_URL + path, auth, null, form);
            if (response == null || response.getCode() != 200) {
                throw new IllegalStateException("phone: " + path + " answered " + (response == null ? "nothing" : response.getCode()));
            }
            return response.getBody();
        }

        private static JSONObject decode(String text) {
            try {
                return new JSONObject(AppUtils.xorDecodeBase64(text));
            } catch (Exception e) {
                return null;
            }
        }
    }
}
