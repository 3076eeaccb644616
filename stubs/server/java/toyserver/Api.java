/*
 * Stand-in for the toy's cloud server: its REST side. Not the real server, a small working
 * replacement that serves the endpoints the phone app and the toy's code call with the fields and
 * answer shapes their code reads. Accounts, tokens, profiles, pack activations, marketing e-mails,
 * completed packs, playthroughs, activity scores and session logs live in memory; packs (each
 * version's files under data/packs/<id>/<version>), name audio, OS images, versions, the speech
 * models, shared phrases and the speech dictionary come from the files under <dir>/data. No
 * purchase is ever paid (customer-purchase-pack answers 402). The voice service's paths go to
 * Voice. Client credentials (Basic clientSecret:accessToken, as in the app's login.json) come
 * from <dir>/clients.properties (keys clientSecret, accessToken). Errors answer
 * {"error":{"message":...}}; 401 for an unknown client or a bad token.
 */
package toyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Api {

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Any failure: becomes a {"error":{"message":...}} answer with its status. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Account {
        final String id;
        final boolean toy;
        String login, password, pushToken;

        Account(String id, String login, String password, boolean toy) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.toy = toy;
        }
    }

    private final File data;
    private final String client;
    private final Map<String, Account> byLogin = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    private final Map<String, Map<String, Boolean>> activations = new HashMap<>();
    private final Map<String, Set<String>> completed = new HashMap<>();
    private final List<String> marketingEmails = new ArrayList<>();
    private final Map<String, Set<String>> completedPacks = new HashMap<>();
    private final Map<String, JsonObject> playthroughs = new HashMap<>();
    private final Map<String, Map<String, String>> scores = new HashMap<>();
    private final List<JsonElement> sessions = new ArrayList<>();
    private final Voice voice = new Voice();
    private int lastId = 0;
    Relay relay;

    Api(File dir) throws IOException {
        this.data = new File(dir, "data").getAbsoluteFile();
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "clients.properties"))) {
            props.load(in);
        }
        client = props.getProperty("clientSecret") + ":" + props.getProperty("accessToken");
    }

    /** Form and query fields of a request, as netty decodes them ("files[]" keeps all values). */
    static Map<String, List<String>> params(String query, String body) {
        Map<String, List<String>> params = new HashMap<>(new QueryStringDecoder(query == null ? "" : query, false).parameters());
        params.putAll(new QueryStringDecoder(body, false).parameters());
        return params;
    }

    synchronized Reply handle(String path, Map<String, List<String>> q, String authorization) {
        try {
            if (path.equals("/test")) {
                return new Reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            }
            if (path.startsWith("/auth/O2/") || path.startsWith("/v20160207/")) {
                return voice.handle(path, q, authorization);
            }
            if (!client.equals(basic(authorization))) {
                throw new Failure(401, "Unknown client");
            }
            if (path.startsWith("/files/")) {
                return file(path.substring(7));
            }
            if (path.startsWith("/api/names/")) {
                return name(path.substring(11), q.containsKey("lng") ? get(q, "lng") : "en");
            }
            if (path.startsWith("/api/packs/")) {
                return packVersion(path.substring(11).split("/"));
            }
            return endpoint(path, q);
        } catch (Failure f) {
            return error(f.status, f.getMessage());
        } catch (NumberFormatException e) {
            return error(400, "Not a number: " + e.getMessage());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return error(500, e.toString());
        }
    }

    private Reply endpoint(String path, Map<String, List<String>> q) throws IOException {
        JsonObject out = new JsonObject();
        JsonObject profile;
        Account account;
        switch (path) {
        case "/api/customer-login-or-register":
            account = byLogin.get(need(q, "serial"));
            if (account == null) {
                account = newAccount(need(q, "serial"), need(q, "password"), "true".equals(get(q, "isToy")));
                out.addProperty("profileID", newProfile(account, "", "", "").get("id").getAsString());
            } else if (!account.password.equals(need(q, "password"))) {
                throw new Failure(403, "Wrong password");
            } else {
                out.add("profiles", profilesOf(account));
            }
            return Reply.json(login(account, out));
        case "/api/customer-register":
            if (byLogin.containsKey(need(q, "email"))) {
                throw new Failure(409, "An account with this e-mail exists");
            }
            return Reply.json(login(newAccount(need(q, "email"), need(q, "password"), false), out));
        case "/api/customer-login":
            account = byLogin.get(need(q, "email"));
            if (account == null || !account.password.equals(need(q, "password"))) {
                throw new Failure(403, "Wrong e-mail or password");
            }
            return Reply.json(login(account, out));
        case "/api/customer-validate-customer":
            owner(q, "customerId");
            return Reply.json(out);
        case "/api/customer-forgot-password":
            if (!byLogin.containsKey(need(q, "email"))) {
                throw new Failure(404, "No account with this e-mail");
            }
            return Reply.json(out);
        case "/api/customer-update-email":
            account = owner(q, "customerId");
            if (byLogin.containsKey(need(q, "email"))) {
                throw new Failure(409, "An account with this e-mail exists");
            }
            byLogin.remove(account.login);
            account.login = get(q, "email");
            byLogin.put(account.login, account);
            return Reply.json(out);
        case "/api/customer-update-password":
            account = owner(q, "customerId");
            account.password = need(q, "password");
            // the app stores the body as its new API token
            return new Reply(200, "text/plain", token(account).getBytes(StandardCharsets.UTF_8));
        case "/api/customer-set-push-token":
            owner(q, "customerId").pushToken = need(q, "pushToken");
            return Reply.json(out);
        case "/api/customer-delete-account":
            Account gone = owner(q, "customerID");
            byLogin.remove(gone.login);
            tokens.values().removeIf(a -> a == gone);
            for (JsonElement p : profilesOf(gone)) {
                dropProfile(p.getAsJsonObject().get("id").getAsString());
            }
            return Reply.json(out);
        case "/api/customer-get-profiles":
            return Reply.json(profilesOf(owner(q, "customerId")));
        case "/api/customer-create-profile":
            profile = newProfile(owner(q, "customerId"), get(q, "name"), get(q, "birthdate"), get(q, "gender"));
            out.addProperty("ProfileID", profile.get("id").getAsString());
            return Reply.json(out);
        case "/api/customer-edit-profile":
            profile = ownProfile(q, "profileID");
            for (String field : Arrays.asList("name", "birthdate", "gender", "json")) {
                if (q.containsKey(field)) {
                    profile.addProperty(field, get(q, field));
                }
            }
            if (q.containsKey("age")) {
                profile.addProperty("age", Integer.parseInt(get(q, "age")));
            }
            return Reply.json(profile);
        case "/api/customer-delete-profile":
            dropProfile(ownProfile(q, "profileId").get("id").getAsString());
            return Reply.json(out);
        case "/api/customer-set-coins":
            ownProfile(q, "profileId").addProperty("coins", Integer.parseInt(need(q, "coins")));
            return Reply.json(out);
        case "/api/customer-complete-activity":
            profile = ownProfile(q, "profileId");
            Set<String> done = completed.computeIfAbsent(profile.get("id").getAsString(), k -> new HashSet<>());
            done.add(need(q, "activityId"));
            profile.addProperty("progress", done.size());
            out.addProperty("progress", done.size());
            return Reply.json(out);
        case "/api/customer-activate-pack":
        case "/api/customer-deactivate-pack":
            profile = ownProfile(q, "profileId");
            String ids = need(q, "packId");
            for (JsonElement id : ids.startsWith("[") ? JsonParser.parseString(ids).getAsJsonArray() : array(ids)) {
                pack(id.getAsString());
                activations.computeIfAbsent(profile.get("id").getAsString(), k -> new HashMap<>())
                        .put(id.getAsString(), path.endsWith("-activate-pack"));
            }
            return Reply.json(out);
        case "/api/customer-get-activated-packs":
            profile = ownProfile(q, "profileId");
            JsonArray active = new JsonArray();
            for (JsonElement pack : packs(profile.get("id").getAsString())) {
                if (pack.getAsJsonObject().get("activated").getAsBoolean()) {
                    active.add(pack.getAsJsonObject().get("id"));
                }
            }
            return Reply.json(active);
        case "/api/customer-add-marketing-email":
            account(q);
            if (!need(q, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Failure(400, "Not an e-mail address");
            }
            if (!marketingEmails.contains(get(q, "email"))) {
                marketingEmails.add(get(q, "email"));
                System.out.println("toyserver: marketing e-mail added: " + get(q, "email"));
            }
            return Reply.json(out);
        case "/api/get-toy-online-status":
            account(q);
            out.addProperty("isToyOnline", relay.online(need(q, "deviceID"), true));
            return Reply.json(out);
        case "/api/get-parent-online-status":
            account(q);
            out.addProperty("isParentOnline", relay.online(need(q, "deviceID"), false));
            return Reply.json(out);
        case "/socketIO":
            // the sender's account says which side it is on; the message goes to the other side
            account = account(q);
            out.addProperty("delivered", relay.deliver(need(q, "deviceID"), need(q, "message"), !account.toy));
            return Reply.json(out);
        case "/api/packs":
            out.add("packs", packs(get(q, "profileID")));
            return Reply.json(out);
        case "/api/OSImages":
            return Reply.json(read("os-images.json"));
        case "/api/version":
            JsonObject version = read("version.json").getAsJsonObject();
            out.add("minApiVersion", version.get("minApiVersion"));
            out.add("currentVersion", version.get("currentVersion"));
            return Reply.json(out);
        case "/api/apk":
            out.add("versionCode", read("version.json").getAsJsonObject().get("apkVersionCode"));
            return Reply.json(out);
        case "/api/zip":
            return new Reply(200, "application/zip", zip(q.get("files[]")));
        case "/api/cobalt_am_files":
            for (String model : Arrays.asList("am", "amconfig")) {
                JsonObject entry = new JsonObject();
                entry.addProperty("hash", sha1(dataFile("cobalt/" + model + ".zip")));
                entry.addProperty("location", "/files/cobalt/" + model + ".zip");
                out.add(model, entry);
            }
            return Reply.json(out);
        case "/api/asr-shared-phrases":
            JsonElement phrases = read("asr-shared-phrases.json").getAsJsonObject().get(q.containsKey("lng") ? get(q, "lng") : "en");
            if (phrases == null) {
                throw new Failure(404, "No shared phrases for this language");
            }
            out.add("keywords", phrases);
            JsonArray shared = new JsonArray();
            shared.add(out);
            return Reply.json(shared);
        case "/api/dictionary":
            // each keyword's aliases by language; with lng only the keywords that language has
            JsonObject dictionary = read("dictionary.json").getAsJsonObject();
            if (!q.containsKey("lng")) {
                return Reply.json(dictionary);
            }
            for (Map.Entry<String, JsonElement> word : dictionary.entrySet()) {
                JsonElement aliases = word.getValue().getAsJsonObject().get(get(q, "lng"));
                if (aliases != null) {
                    JsonObject entry = new JsonObject();
                    entry.add(get(q, "lng"), aliases);
                    out.add(word.getKey(), entry);
                }
            }
            return Reply.json(out);
        case "/api/customer-complete-pack":
            profile = ownProfile(q, "profileId");
            Set<String> packsDone = completedPacks.computeIfAbsent(profile.get("id").getAsString(), k -> new HashSet<>());
            packsDone.add(pack(need(q, "packId")).get("id").getAsString());
            out.addProperty("completedPacks", packsDone.size());
            return Reply.json(out);
        case "/api/playthrough-start":
            profile = ownProfile(q, "profileID");
            JsonObject playthrough = new JsonObject();
            playthrough.addProperty("id", String.valueOf(++lastId));
            playthrough.add("profile", profile.get("id"));
            playthrough.add("pack", pack(need(q, "packID")).get("id"));
            playthrough.addProperty("question", 0);
            playthrough.addProperty("status", 0);
            playthroughs.put(playthrough.get("id").getAsString(), playthrough);
            // the app reads the whole body as the playthrough's id
            return new Reply(200, "text/plain", playthrough.get("id").getAsString().getBytes(StandardCharsets.UTF_8));
        case "/api/playthrough-update":
            account = account(q);
            playthrough = playthroughs.get(need(q, "playthrough"));
            if (playthrough == null) {
                throw new Failure(404, "No such playthrough");
            }
            if (!profiles.get(playthrough.get("profile").getAsString()).get("customer").getAsString().equals(account.id)) {
                throw new Failure(401, "Token does not belong to this playthrough's customer");
            }
            playthrough.addProperty("question", Integer.parseInt(need(q, "question")));
            playthrough.addProperty("status", Integer.parseInt(need(q, "status")));
            return Reply.json(playthrough);
        case "/api/activity-submit-score":
            profile = ownProfile(q, "profileId");
            Map<String, String> profileScores = scores.computeIfAbsent(profile.get("id").getAsString(), k -> new HashMap<>());
            for (Map.Entry<String, JsonElement> score : JsonParser.parseString(need(q, "scores")).getAsJsonObject().entrySet()) {
                // a score must be a number (400 otherwise): averages are taken of them
                Double.parseDouble(score.getValue().getAsString());
                profileScores.put(score.getKey(), score.getValue().getAsString());
            }
            return Reply.json(out);
        case "/api/get-profile-activity-scores":
            profile = ownProfile(q, "profileId");
            JsonArray list = new JsonArray();
            for (Map.Entry<String, String> score : scores.getOrDefault(profile.get("id").getAsString(), new HashMap<>()).entrySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("activityId", score.getKey());
                entry.addProperty("score", score.getValue());
                list.add(entry);
            }
            out.add("Scores", list);
            return Reply.json(out);
        case "/api/activity-avg-scores":
            account(q);
            // each activity's mean score over all profiles
            Map<String, double[]> sums = new HashMap<>();
            for (Map<String, String> byActivity : scores.values()) {
                for (Map.Entry<String, String> score : byActivity.entrySet()) {
                    double[] sum = sums.computeIfAbsent(score.getKey(), k -> new double[2]);
                    sum[0] += Double.parseDouble(score.getValue());
                    sum[1]++;
                }
            }
            JsonArray averages = new JsonArray();
            for (Map.Entry<String, double[]> sum : sums.entrySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("activityId", sum.getKey());
                entry.addProperty("averageScore", String.valueOf(sum.getValue()[0] / sum.getValue()[1]));
                averages.add(entry);
            }
            out.add("Scores", averages);
            return Reply.json(out);
        case "/api/log-session-json":
            owner(q, "customerID");
            try {
                sessions.add(JsonParser.parseString(need(q, "sessionJson")));
            } catch (com.google.gson.JsonParseException e) {
                throw new Failure(400, "sessionJson is not JSON");
            }
            out.addProperty("sessions", sessions.size());
            return Reply.json(out);
        case "/api/customer-purchase-pack":
            owner(q, "customerId");
            ownProfile(q, "profileId");
            pack(need(q, "packId"));
            // no store is rebuilt here: a purchase is never paid, so no pack is unlocked by it
            throw new Failure(402, "Payment required: this server takes no payment");
        default:
            throw new Failure(404, "No such endpoint: " + path);
        }
    }

    private static Reply error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.add("error", error);
        return new Reply(status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String basic(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String get(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String need(Map<String, List<String>> q, String name) {
        String value = get(q, name);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "Missing " + name);
        }
        return value;
    }

    private static JsonArray array(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private Account newAccount(String login, String password, boolean toy) {
        Account account = new Account(String.valueOf(++lastId), login, password, toy);
        byLogin.put(login, account);
        return account;
    }

    private String token(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    private JsonObject login(Account account, JsonObject out) {
        out.addProperty("id", account.id);
        out.addProperty("token", token(account));
        return out;
    }

    /** The account of the request's token, or 401. */
    private Account account(Map<String, List<String>> q) {
        Account account = tokens.get(get(q, "token"));
        if (account == null) {
            throw new Failure(401, "Invalid token");
        }
        return account;
    }

    /** The account of the token, which must be the customer the request names, or 401. */
    private Account owner(Map<String, List<String>> q, String customerField) {
        Account account = account(q);
        if (!account.id.equals(get(q, customerField))) {
            throw new Failure(401, "Token does not belong to this customer");
        }
        return account;
    }

    private JsonObject ownProfile(Map<String, List<String>> q, String field) {
        Account account = account(q);
        JsonObject profile = profiles.get(need(q, field));
        if (profile == null) {
            throw new Failure(404, "No such profile");
        }
        if (!profile.get("customer").getAsString().equals(account.id)) {
            throw new Failure(401, "Token does not belong to this profile's customer");
        }
        return profile;
    }

    /** A profile as the app reads it (Profile(JSONObject)): id, customer, fields, json, progress. */
    private JsonObject newProfile(Account account, String name, String birthdate, String gender) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", String.valueOf(++lastId));
        profile.addProperty("customer", account.id);
        profile.addProperty("name", name == null ? "" : name);
        profile.addProperty("birthdate", birthdate == null ? "" : birthdate);
        profile.addProperty("gender", gender == null ? "" : gender);
        profile.addProperty("age", 0);
        profile.addProperty("coins", 0);
        profile.addProperty("json", "");
        profile.addProperty("progress", 0);
        profiles.put(profile.get("id").getAsString(), profile);
        return profile;
    }

    private JsonArray profilesOf(Account account) {
        JsonArray out = new JsonArray();
        for (JsonObject profile : profiles.values()) {
            if (profile.get("customer").getAsString().equals(account.id)) {
                out.add(profile);
            }
        }
        return out;
    }

    private void dropProfile(String id) {
        profiles.remove(id);
        activations.remove(id);
        completed.remove(id);
        completedPacks.remove(id);
        scores.remove(id);
    }

    private File dataFile(String location) {
        Path path = data.toPath().resolve(location).normalize();
        if (!path.startsWith(data.toPath())) {
            throw new Failure(400, "Bad path: " + location);
        }
        return path.toFile();
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8));
    }

    private static String sha1(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private JsonObject pack(String id) throws IOException {
        for (JsonElement pack : read("packs.json").getAsJsonObject().getAsJsonArray("packs")) {
            if (pack.getAsJsonObject().get("id").getAsString().equals(id)) {
                return pack.getAsJsonObject();
            }
        }
        throw new Failure(404, "No such pack: " + id);
    }

    /** The files of a pack's version, data/packs/<id>/<version>. */
    private File[] packFiles(String id, String version) {
        File[] files = dataFile("packs/" + id + "/" + version).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** packs.json with each thumbnail's SHA-1, the file count and the profile's activation. */
    private JsonArray packs(String profileId) throws IOException {
        JsonArray out = read("packs.json").getAsJsonObject().getAsJsonArray("packs");
        for (JsonElement element : out) {
            JsonObject pack = element.getAsJsonObject();
            String id = pack.get("id").getAsString();
            File thumbnail = dataFile(pack.get("thumbnail").getAsString());
            if (thumbnail.isFile()) {
                pack.addProperty("thumbnailHash", sha1(thumbnail));
            }
            pack.addProperty("filesCount", packFiles(id, pack.get("versionId").getAsString()).length);
            Boolean activated = activations.getOrDefault(profileId, new HashMap<>()).get(id);
            if (activated != null) {
                pack.addProperty("activated", activated);
            }
        }
        return out;
    }

    /** /api/packs/<id>/versions/<ver>: the version's files with SHA-1 and location. */
    private Reply packVersion(String[] parts) throws IOException {
        if (parts.length != 3 || !parts[1].equals("versions")) {
            throw new Failure(404, "No such endpoint");
        }
        if (!pack(parts[0]).get("versionId").getAsString().equals(parts[2])) {
            throw new Failure(404, "No such version");
        }
        JsonArray files = new JsonArray();
        for (File file : packFiles(parts[0], parts[2])) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", file.getName());
            entry.addProperty("hash", sha1(file));
            entry.addProperty("location", "packs/" + parts[0] + "/" + parts[2] + "/" + file.getName());
            files.add(entry);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", Integer.parseInt(parts[2]));
        out.add("files", files);
        return Reply.json(out);
    }

    /** The named data files in one zip, each entry under its file name. */
    private byte[] zip(List<String> locations) throws IOException {
        if (locations == null || locations.isEmpty()) {
            throw new Failure(400, "No files[]");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Set<String> names = new HashSet<>();
            for (String location : locations) {
                File file = dataFile(location);
                if (!file.isFile()) {
                    throw new Failure(404, "No such file: " + location);
                }
                if (names.add(file.getName())) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    private Reply file(String location) throws IOException {
        File file = dataFile(location);
        if (!file.isFile()) {
            throw new Failure(404, "No such file: " + location);
        }
        return new Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** /api/names/all lists the names with audio; /api/names/<name> locates one name's audio. */
    private Reply name(String name, String lng) {
        File[] files = dataFile("names/" + lng).listFiles((dir, file) -> file.endsWith(".mp3"));
        JsonArray all = new JsonArray();
        for (File file : files == null ? new File[0] : files) {
            String fileName = file.getName().substring(0, file.getName().length() - 4);
            if (fileName.equalsIgnoreCase(name)) {
                JsonObject out = new JsonObject();
                out.addProperty("name", name);
                out.addProperty("location", "/files/names/" + lng + "/" + file.getName());
                return Reply.json(out);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("name", fileName);
            all.add(entry);
        }
        if (!name.equals("all")) {
            throw new Failure(404, "No audio for " + name);
        }
        return Reply.json(all);
    }
}
