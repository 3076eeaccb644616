package toyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server stand-in through the app's URLs (hosts file and trust store from the build) and the
 * app's HTTP and socket.io libraries.
 */
public class ToyServerTest {

    private static final String API = "https://www.toyserver.example";
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static String client;

    @BeforeClass
    public static void startServer() throws Exception {
        ToyServer.ensureRunning();
        Properties clients = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("toyserver.dir"), "clients.properties"))) {
            clients.load(in);
        }
        client = Credentials.basic(clients.getProperty("clientSecret"), clients.getProperty("accessToken"));
    }

    private static Response call(String url, String... form) throws IOException {
        Request.Builder request = new Request.Builder().url(url).header("Authorization", client);
        if (form.length > 0) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i < form.length; i += 2) {
                body.add(form[i], form[i + 1]);
            }
            request.post(body.build());
        }
        return HTTP.newCall(request.build()).execute();
    }

    private static JsonElement json(String url, String... form) throws IOException {
        try (Response response = call(url, form)) {
            assertEquals(url, 200, response.code());
            return JsonParser.parseString(response.body().string());
        }
    }

    private static void error(int status, String url, String... form) throws IOException {
        try (Response response = call(url, form)) {
            assertEquals(url, status, response.code());
            assertFalse(JsonParser.parseString(response.body().string()).getAsJsonObject()
                    .getAsJsonObject("error").get("message").getAsString().isEmpty());
        }
    }

    private static JsonObject login(String serial, String isToy) throws IOException {
        return json(API + "/api/customer-login-or-register", "serial", serial, "password", "pw", "isToy", isToy)
                .getAsJsonObject();
    }

    @Test
    public void accountsKeepTheirProfilesBehindTheirTokens() throws Exception {
        String serial = UUID.randomUUID().toString();
        JsonObject created = login(serial, "false");
        String id = created.get("id").getAsString();
        String token = created.get("token").getAsString();
        json(API + "/api/customer-edit-profile", "token", token, "profileID", created.get("profileID").getAsString(),
                "name", "Max", "age", "7", "json", "{\"team\":\"1\"}");

        JsonObject profile = login(serial, "false").getAsJsonArray("profiles").get(0).getAsJsonObject();
        assertEquals("Max", profile.get("name").getAsString());
        assertEquals(7, profile.get("age").getAsInt());
        assertEquals("{\"team\":\"1\"}", profile.get("json").getAsString());

        error(403, API + "/api/customer-login-or-register", "serial", serial, "password", "wrong");
        String other = login(UUID.randomUUID().toString(), "false").get("token").getAsString();
        error(401, API + "/api/customer-get-profiles", "customerId", id, "token", other);
        Request stranger = new Request.Builder().url(API + "/api/version").header("Authorization", Credentials.basic("a", "b")).build();
        try (Response response = HTTP.newCall(stranger).execute()) {
            assertEquals(401, response.code());
        }
        json(API + "/api/customer-delete-account", "customerID", id, "token", token);
        error(401, API + "/api/customer-get-profiles", "customerId", id, "token", token);
    }

    @Test
    public void packsThumbnailsAndNamesComeFromItsData() throws Exception {
        JsonObject account = login(UUID.randomUUID().toString(), "false");
        String profileId = account.get("profileID").getAsString();
        String packs = API + "/api/packs?appVersion=1.0&lng=en&productID=1&profileID=" + profileId;
        JsonObject pack = json(packs).getAsJsonObject().getAsJsonArray("packs").get(0).getAsJsonObject();
        assertTrue(pack.get("activated").getAsBoolean());
        json(API + "/api/customer-deactivate-pack", "packId", "[\"" + pack.get("id").getAsString() + "\"]",
                "profileId", profileId, "token", account.get("token").getAsString());
        assertFalse(json(packs).getAsJsonObject().getAsJsonArray("packs").get(0).getAsJsonObject()
                .get("activated").getAsBoolean());

        try (Response response = call(API + "/api/zip?files[]=" + pack.get("thumbnail").getAsString());
             ZipInputStream zip = new ZipInputStream(response.body().byteStream())) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("thumbnail.png", entry.getName());
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(zip.readAllBytes())) {
                hash.append(String.format("%02x", b));
            }
            assertEquals(pack.get("thumbnailHash").getAsString(), hash.toString());
        }
        error(404, API + "/api/zip?files[]=packs/none.png");

        String location = json(API + "/api/names/Max?lng=en").getAsJsonObject().get("location").getAsString();
        try (Response audio = call(API + location)) {
            assertEquals(200, audio.code());
            assertTrue(audio.body().bytes().length > 0);
        }
        error(404, API + "/api/names/Nobody?lng=en");
    }

    @Test
    public void relayPassesMessagesBetweenPhoneAndToy() throws Exception {
        String room = UUID.randomUUID().toString();
        String parentToken = login(UUID.randomUUID().toString(), "false").get("token").getAsString();
        String toyToken = login(UUID.randomUUID().toString(), "true").get("token").getAsString();
        BlockingQueue<Object> toPhone = new LinkedBlockingQueue<>();
        BlockingQueue<Object> toToy = new LinkedBlockingQueue<>();
        Socket phone = join(room, "isParent", toPhone);
        Socket toy = join(room, "isToy", toToy);
        try {
            String online = API + "/api/get-toy-online-status";
            for (int i = 0; i < 50 && !json(online, "token", toyToken, "deviceID", room).getAsJsonObject().get("isToyOnline").getAsBoolean(); i++) {
                Thread.sleep(100);
            }
            assertTrue(json(API + "/api/get-parent-online-status", "token", toyToken, "deviceID", room)
                    .getAsJsonObject().get("isParentOnline").getAsBoolean());

            json(API + ":3443/socketIO", "token", parentToken, "message", "to toy", "deviceID", room);
            assertEquals("to toy", toToy.poll(10, TimeUnit.SECONDS));
            json(API + ":3443/socketIO", "token", toyToken, "message", "to phone", "deviceID", room);
            Object message;
            do {
                message = toPhone.poll(10, TimeUnit.SECONDS);
            } while (message != null && !message.equals("to phone"));
            assertEquals("to phone", message);
            error(401, API + ":3443/socketIO", "token", "none", "message", "x", "deviceID", room);
        } finally {
            phone.close();
            toy.close();
        }
        for (String test : new String[] {"https://www.service.example:3443/test", "https://www.vendor-org.example/test"}) {
            try (Response response = HTTP.newCall(new Request.Builder().url(test).build()).execute()) {
                assertEquals(test, 200, response.code());
            }
        }
    }

    private static Socket join(String room, String side, BlockingQueue<Object> messages) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        Socket socket = IO.socket(API + ":3443", options);
        socket.on("message", args -> messages.add(args[0]));
        socket.on("connect", args -> socket.emit("join", "{\"deviceID\":\"" + room + "\",\"" + side + "\":true}", null));
        socket.connect();
        return socket;
    }
}
