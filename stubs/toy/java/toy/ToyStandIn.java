/*
 * Stand-in for the toy device the phone app pairs with (a device is not rebuilt). It runs beside
 * the app under Robolectric: over BLE through ToyPeripheral, and, once it is on a Wi-Fi network
 * with internet, through the server stand-in (stubs/server): it logs in with a toy account
 * (customer-login-or-register, isToy=true), joins its team's room on the socket relay and posts to
 * /socketIO. It answers the phone's messages ({"OP":<ToyMessenger.MessageType ordinal>,"DT":...,
 * "ID":...,"ACC":...}, xor+Base64 as util/AppUtils encodes them) with the messages
 * mobile/app/ToyMessageHandler handles, computed from what it received and from its state below,
 * which the start command and tests set before powerOn(). received(type) tells what it got,
 * receivedOn(type) on which channel.
 */
package toy;

import com.draletix.Profile;
import com.draletix.SetupStage;
import com.draletix.ToyMessenger.LoginFailureReason;
import com.draletix.ToyMessenger.MessageType;
import com.draletix.ToyMessenger.UpdateResult;
import com.draletix.android.Application;
import com.draletix.util.AppUtils;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ToyStandIn {

    enum Channel { BLE, RELAY }

    /** A Wi-Fi network the toy sees: open when password is null. */
    public static final class Network {
        public final String ssid, password;
        public final int level;
        public final boolean internet;

        Network(String ssid, String password, int level, boolean internet) {
            this.ssid = ssid;
            this.password = password;
            this.level = level;
            this.internet = internet;
        }
    }

    /** Serial number, toy id (CRC32 of the serial, as the toy's app makes it), BLE name and address. */
    public final String serial, id, bleName, address;
    // state; the start command and tests set it
    public final Map<String, Network> networks = new LinkedHashMap<>();
    public volatile String connectedSsid;
    public volatile String team = "";
    public volatile int rssi = -35;
    public volatile float battery = 0.8f;
    public volatile boolean charging;
    public volatile boolean setupMode = true;
    public volatile SetupStage setupStage = SetupStage.SETUP_COMPLETE;
    public volatile int setupProgress = 100;
    public volatile boolean updateAvailable;
    public volatile float volume = 0.5f;
    public volatile boolean autoVolume, dsp;
    public volatile String productId = "1", version = "1.0", firmware = "1";
    public volatile int versionCode = 1;
    volatile boolean powered;

    private final ExecutorService thread = Executors.newSingleThreadExecutor(ToyStandIn::daemon);
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final OkHttpClient http = new OkHttpClient();
    private ToyPeripheral peripheral;
    private Socket relay;
    private String token, account, profileId, profileName = "";
    private final JSONObject profileJson = new JSONObject();
    private int profileVersion = 1;
    private int introScreen;

    public ToyStandIn(String serial) {
        this.serial = serial;
        id = AppUtils.crc32Hex(serial);
        bleName = AppUtils.TOY_PREFIX + id.substring(2);
        address = ("5A:" + id.replaceAll("(..)", "$1:") + "00").toUpperCase();
    }

    /** The toy of the start command's steps. */
    private static ToyStandIn shown;

    /**
     * A "toy ..." step of the start command (start.Phone.step): on | off |
     * network SSID PASSWORD|open LEVEL [nointernet] | battery PERCENT [charging] |
     * setup STAGE PERCENT (a SetupStage) | setupmode on|off | update (one is available) | press (its button).
     */
    public static void step(String line) {
        String[] w = line.trim().split("\\s+");
        if (shown == null) {
            shown = new ToyStandIn("TOY-0001");
        }
        switch (w[0]) {
        case "on":
            shown.powerOn();
            break;
        case "off":
            shown.powerOff();
            break;
        case "network":
            shown.network(w[1], w[2].equals("open") ? null : w[2], Integer.parseInt(w[3]), w.length < 5);
            break;
        case "battery":
            shown.battery = Integer.parseInt(w[1]) / 100f;
            shown.charging = w.length > 2;
            break;
        case "setup":
            shown.setup(SetupStage.valueOf(w[1]), Integer.parseInt(w[2]));
            break;
        case "setupmode":
            shown.setupMode = w[1].equals("on");
            break;
        case "update":
            shown.updateAvailable = true;
            break;
        case "press":
            shown.press();
            break;
        default:
            throw new IllegalArgumentException("unknown toy step: " + line);
        }
    }

    /** Its setup goes on to this stage and percent; when on, it tells the phone, as it does while setting up. */
    public void setup(SetupStage stage, int progress) {
        setupStage = stage;
        setupProgress = progress;
        run(() -> {
            try {
                if (powered) {
                    send(Channel.RELAY, MessageType.SETUP_STATUS, json("STS", stage.ordinal(), "STP", progress));
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        });
    }

    /** Adds a network it sees: open when password is null; level 0..4. */
    public ToyStandIn network(String ssid, String password, int level, boolean internet) {
        networks.put(ssid, new Network(ssid, password, level, internet));
        return this;
    }

    /** Turns it on: it advertises, and goes online if it is on a network with internet. */
    public ToyStandIn powerOn() {
        powered = true;
        run(() -> {
            if (peripheral == null) {
                peripheral = new ToyPeripheral(this);
            }
            peripheral.advertise();
            if (online()) {
                goOnline();
            }
        });
        return this;
    }

    public void powerOff() {
        powered = false;
        run(() -> {
            goOffline();
            if (peripheral != null) {
                peripheral.stopAdvertising();
                peripheral.disconnect();
            }
        });
    }

    /** The data (DT) of each message of this type the toy received, in order. */
    public List<String> received(MessageType type) {
        List<String> data = new ArrayList<>();
        for (String message : received) {
            if (message.startsWith(type.name() + " ")) {
                data.add(message.split(" ", 3)[2]);
            }
        }
        return data;
    }

    /** The channel (BLE or RELAY) each message of this type came on, in order. */
    public List<String> receivedOn(MessageType type) {
        List<String> channels = new ArrayList<>();
        for (String message : received) {
            if (message.startsWith(type.name() + " ")) {
                channels.add(message.split(" ", 3)[1]);
            }
        }
        return channels;
    }

    /** Runs on the toy's thread, where all it does happens (network calls included). */
    void run(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** An encoded message of the phone's, on the toy's thread. */
    void receive(String encoded, Channel from) {
        try {
            JSONObject message = new JSONObject(AppUtils.xorDecodeBase64(encoded));
            MessageType op = MessageType.values()[message.getInt("OP")];
            String dt = message.optString("DT");
            received.add(op.name() + " " + from + " " + dt);
            JSONObject in = dt.startsWith("{") ? new JSONObject(dt) : new JSONObject();
            answer(op, dt, in, from);
        } catch (JSONException | IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void answer(MessageType op, String dt, JSONObject in, Channel from) throws JSONException, IOException {
        switch (op) {
        case GET_TOY_INFO:
            send(from, MessageType.INFO, json("CHG", charging, "PER", battery, "TSI", team, "TCI", AppUtils.DEFAULT_API_VERSION,
                    "TPI", productId, "SSID", connectedSsid, "ICS", online() ? "ON" : "OFF", "VOL", volume, "STM", setupMode));
            if (team.isEmpty()) {
                // the phone takes the toy's id as the team of a toy without one
                team = id;
            }
            if (in.has("SSID")) {
                connect(from, in.optString("SSID"), in.optString("PWD"));
            }
            break;
        case GET_NETWORK_SSIDS:
            JSONArray all = new JSONArray();
            for (Network n : networks.values()) {
                all.put(json("SSID", n.ssid, "NS", n.password == null ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]", "WSS", "" + n.level));
            }
            send(from, MessageType.PROCESS_NETWORK_SSIDS, json("SEL", connectedSsid, "ALL", all, "MAC", address));
            break;
        case CONNECT_TO_SSID:
            connect(from, in.optString("SSID"), in.optString("PWD"));
            break;
        case TEST_INTERNET_REACHABILITY:
            if (online()) {
                send(from, MessageType.SSID_CONNECTION_STATUS, json("ST", "connected", "SSID", connectedSsid));
            } else {
                send(from, MessageType.NETWORK_WITHOUT_INTERNET, "");
            }
            break;
        case REMOVE_ALL_WIFI_NETWORKS:
            goOffline();
            connectedSsid = null;
            break;
        case GET_BATTERY_STATUS:
            send(from, MessageType.BATTERY_STATUS, json("CHG", charging, "PER", battery));
            break;
        case GET_TOY_STATS:
            send(from, MessageType.TOY_STATS, json("VER", version, "AVC", versionCode, "FW", firmware, "VOL", volume, "SER", serial,
                    "AVE", autoVolume, "ATOK", token, "ACC", account, "SEL", connectedSsid, "PJV", profileVersion,
                    "MAC", address, "DSP", dsp));
            break;
        case GET_SETUP_STATE:
            JSONArray results = new JSONArray();
            if (setupStage == SetupStage.SETUP_COMPLETE) {
                results.put(UpdateResult.COMPLETE.ordinal());
            } else if (!online()) {
                results.put(UpdateResult.NO_INTERNET.ordinal());
            }
            if (setupStage != SetupStage.SETUP_COMPLETE && battery < 0.2f && !charging) {
                results.put(UpdateResult.LOW_POWER.ordinal());
            }
            // where it is, then what holds it up (the phone's dialogs for it outlast a status)
            send(from, MessageType.SETUP_STATUS, json("STS", setupStage.ordinal(), "STP", setupProgress));
            send(from, MessageType.SETUP_STATE, json("SSS", true, "ODS", !setupMode, "SSR", results));
            break;
        case GET_API_TOKEN:
            if (token != null) {
                send(from, MessageType.API_TOKEN, json("ATOK", token, "ACC", account));
            }
            break;
        case START_PLAY:
            setupMode = false;
            send(from, MessageType.PLAY_STARTED, "");
            if (!profileJson.has(Profile.TIMES_RAN_KEY)) {
                // its first play starts its intro (intro.screen.1..3); the button moves it on: press()
                introScreen = 1;
                send(from, MessageType.CURRENT_ACTIVITY, json("CAP", "intro.screen.1", "AAI", true));
            }
            break;
        case PLAY_ACTIVITY:
            String handle = new JSONArray(dt).getJSONObject(0).optString("handle");
            send(from, MessageType.CURRENT_ACTIVITY, json("CAP", handle, "AAI", true));
            // as the toy's activity2/ActivityManager2 does, a phrase played is unlocked in its profile's
            // "_phrases" (its index in the app's phrase list, the same list on the toy)
            int phrase = Application.getInstance().getSmartToyApplicationDelegate().defaultActivityPhrases().indexOf(handle);
            String phrases = profileJson.optString(Profile.PHRASES_KEY, "[]");
            if (phrase >= 0 && !phrases.contains("\"" + phrase + "\"")) {
                profileJson.put(Profile.PHRASES_KEY, new JSONArray(phrases).put("" + phrase).toString());
                profileVersion++;
                send(from, MessageType.PROFILE_JSON_VERSION, json("VER", profileVersion));
            }
            break;
        case CHANGE_VOLUME:
            volume = (float) in.optDouble("VOL", volume);
            send(from, MessageType.TOY_VOLUME_UPDATED, json("VOL", volume));
            break;
        case TOGGLE_VOLUME_CONTROL:
            autoVolume = in.optBoolean("AVE");
            break;
        case SET_SENSOR_STATE:
            dsp = in.optBoolean("DSP");
            send(from, MessageType.SET_SENSOR_STATE, json("DSP", dsp));
            break;
        case UPDATE_PROFILE_NAME:
        case UPDATE_PROFILE_JSON:
            if (op == MessageType.UPDATE_PROFILE_NAME) {
                profileName = dt;
            }
            for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String key = keys.next();
                profileJson.put(key, in.get(key));
            }
            profileVersion++;
            send(from, MessageType.PROFILE_JSON_VERSION, json("VER", profileVersion));
            break;
        case GET_PROFILE:
            sendProfile(from);
            break;
        case CHECK_AND_UPDATE_TOY:
            JSONArray blocking = new JSONArray();
            if (!online()) {
                blocking.put(UpdateResult.NO_INTERNET.ordinal());
            } else if (battery < 0.2f && !charging) {
                blocking.put(UpdateResult.LOW_POWER.ordinal());
            }
            send(from, MessageType.TOY_UPDATE_STATUS, json("TUA", updateAvailable, "SSR", blocking));
            break;
        case START_TOY_UPDATE:
            updateAvailable = false;
            send(from, MessageType.START_TOY_UPDATE, "");
            // it installs the update and starts again, in setup mode until the phone starts its play
            setupMode = true;
            powerOff();
            powerOn();
            break;
        case ENABLE_AVS:
            send(from, MessageType.AVS_ENABLED, "");
            break;
        case CLEAR_ACCOUNT:
            send(from, MessageType.CLEAR_ACCOUNT, id);
            goOffline();
            team = "";
            token = account = null;
            break;
        case SHUTDOWN_TOY:
            // it tells the phones in its room that it is going off
            send(from, MessageType.SHUTDOWN_TOY, "");
            powerOff();
            break;
        default:
            // PLAY_BEEP_SOUND, SET_TIME_ZONE, ATTACK, SET_ALARM, ...: only kept in received()
            break;
        }
    }

    private void sendProfile(Channel to) throws JSONException, IOException {
        profileJson.put("version", "" + profileVersion);
        send(to, MessageType.UPDATE_PROFILE, new JSONArray().put(json("id", profileId, "name", profileName,
                "customer", account, "json", profileJson.toString())).toString());
    }

    /** The button on its chest pressed: moves its first-run intro on a screen; after the last one it has run once. */
    public void press() {
        run(() -> {
            try {
                if (introScreen > 0 && introScreen < 3) {
                    introScreen++;
                    send(Channel.RELAY, MessageType.CURRENT_ACTIVITY, json("CAP", "intro.screen." + introScreen, "AAI", true));
                } else if (introScreen == 3) {
                    introScreen = 0;
                    profileJson.put(Profile.TIMES_RAN_KEY, "1");
                    profileVersion++;
                    sendProfile(Channel.RELAY);
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        });
    }

    /** Joins a network as the phone asked: a wrong password or an unknown network fails. */
    private void connect(Channel from, String ssid, String password) throws JSONException, IOException {
        Network network = networks.get(ssid);
        if (network == null || !(network.password == null ? "" : network.password).equals(password)) {
            LoginFailureReason reason = network == null ? LoginFailureReason.DEFAULT : LoginFailureReason.AUTH_FAILURE;
            send(from, MessageType.NETWORK_CONNECTION_FAILURE, json("NF", "" + reason.ordinal()));
            return;
        }
        goOffline();
        connectedSsid = ssid;
        if (!network.internet) {
            send(from, MessageType.NETWORK_WITHOUT_INTERNET, "");
            return;
        }
        goOnline();
        send(from, MessageType.SSID_CONNECTION_STATUS, json("ST", "connected", "SSID", ssid));
        send(from, MessageType.API_TOKEN, json("ATOK", token, "ACC", account));
    }

    private boolean online() {
        Network network = connectedSsid == null ? null : networks.get(connectedSsid);
        return network != null && network.internet;
    }

    /** Logs in with its toy account and joins its team's room on the relay. */
    private void goOnline() {
        try {
            if (token == null) {
                JSONObject login = new JSONObject(post(AppUtils.SERVER_URL + "/api/customer-login-or-register",
                        "serial", serial, "password", "toy-" + serial, "isToy", "true", "appVersion", version));
                token = login.getString("token");
                account = login.getString("id");
                profileId = login.has("profileID") ? login.getString("profileID") : profileId;
            }
            if (relay == null) {
                if (team.isEmpty()) {
                    team = id;
                }
                IO.Options options = new IO.Options();
                options.forceNew = true;
                relay = IO.socket(AppUtils.SERVER_URL + ":" + AppUtils.SERVER_PORT, options);
                final String room = team;
                final String join = AppUtils.xorEncodeBase64(json("deviceID", room, "isToy", true).toString());
                relay.on(Socket.EVENT_CONNECT, args -> relay.emit("join", join));
                relay.on("message", args -> run(() -> receive(String.valueOf(args[0]), Channel.RELAY)));
                relay.connect();
                // online once the server has it in the room
                for (int i = 0; i < 100 && !new JSONObject(post(AppUtils.SERVER_URL + "/api/get-toy-online-status",
                        "token", token, "deviceID", room)).optBoolean("isToyOnline"); i++) {
                    Thread.sleep(100);
                }
            }
        } catch (IOException | JSONException | InterruptedException | URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void goOffline() {
        if (relay != null) {
            relay.off();
            relay.disconnect();
            relay = null;
        }
    }

    /** Sends on the channel the request came on, else on the other one. */
    private void send(Channel to, MessageType type, Object data) throws JSONException, IOException {
        String encoded = AppUtils.xorEncodeBase64(json("OP", type.ordinal(), "DT", data.toString(), "ID", id, "ACC", account).toString());
        boolean ble = peripheral != null && peripheral.isLinked();
        if (relay != null && (to == Channel.RELAY || !ble)) {
            post(AppUtils.SERVER_URL + ":" + AppUtils.SERVER_PORT + "/socketIO", "token", token, "message", encoded, "deviceID", team);
        } else if (ble) {
            peripheral.send(encoded);
        }
    }

    private String post(String url, String... form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request request = new Request.Builder().url(url).header("Authorization", client()).post(body.build()).build();
        try (Response response = http.newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** The app's client credentials, as the server stand-in knows them. */
    private static String client() throws IOException {
        Properties clients = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("toyserver.dir", "stubs/server"), "clients.properties"))) {
            clients.load(in);
        }
        return Credentials.basic(clients.getProperty("clientSecret"), clients.getProperty("accessToken"));
    }

    static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "toy");
        thread.setDaemon(true);
        return thread;
    }

    private static JSONObject json(Object... pairs) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.putOpt((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }
}
