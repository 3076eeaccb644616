/*
 * Talks to a voice-assistant service: it keeps OAuth tokens, sends recorded speech as a Recognize
 * event and acts on the directives that come back. The refresh token and client id persist in
 * Preferences, while the access token and its expiry stay in memory; getValidAccessToken reuses
 * the cached token until expireTime and otherwise calls refreshAccessToken. sendSpeech posts JSON
 * metadata plus raw audio as multipart and splits the multipart reply into JSON directives and
 * binary attachments keyed by their "cid:" ids. It then handles the directives in order on the
 * calling thread, blocking while audio plays. abort may be called from another thread; it sets a
 * volatile flag and clears the queue, and the polling loops in sendSpeech check both.
 */
package com.amazon.avs;

import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.draletix.android.Application;
import com.draletix.AsyncTaskHandler;
import com.draletix.ToyMessenger;
import com.draletix.audio.AudioPlaybackManager;
import com.draletix.Preferences;
import com.draletix.util.AppLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AvsClient {
    /**
     * Preference keys under which the refresh token and client id survive restarts.
     */
    public static final String REFRESH_TOKEN_KEY = "rtk";
    public static final String CLIENT_ID_KEY = "cik";
    private static AvsClient instance = null;
    private final String baseUrl = "https://avs-alexa-na.amazon.com/v20160207";
    private final String tokenUrl = "https://api.amazon.com/auth/O2/token";
    private String clientId = null;
    private String refreshToken = null;
    private String accessToken = null;
    /**
     * Epoch milliseconds after which the cached access token is treated as stale; while this is 0,
     * getValidAccessToken always refreshes.
     */
    private long expireTime = 0;
    /**
     * Volatile so that a call to abort on another thread is seen by the polling loops in
     * sendSpeech.
     */
    private volatile Boolean aborted = false;
    /**
     * Directives waiting to be handled, guarded by their own monitor because abort clears them
     * while sendSpeech takes them from the front.
     */
    private ArrayList<Directive> directives = new ArrayList <>();
    private OkHttpClient httpClient;

    private AvsClient() {
        refreshToken = Preferences.getString(REFRESH_TOKEN_KEY);
        clientId = Preferences.getString(CLIENT_ID_KEY);
        // The network calls below use execute(), which blocks, so these timeouts bound how long a
        // caller can wait: 40 s to connect and 60 s per read or write.
        httpClient = new OkHttpClient.Builder().connectTimeout(40, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();

        // The first refresh is handed to the application's executor instead of being made inside
        // the constructor.
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                refreshAccessToken();
            }
        });
    }

    /**
     * Lazily creates the one instance on the first call; the constructor reads Preferences and
     * schedules a token refresh.
     */
    public static AvsClient getInstance() {
        if (instance == null) {
            instance = new AvsClient();
        }
        return instance;
    }

    /**
     * Can make a blocking refresh request when the cached access token is missing or past
     * expireTime.
     */
    public boolean isActivated() {
        return !TextUtils.isEmpty(getValidAccessToken());
    }

    /**
     * Checks only the stored credentials and makes no request.
     */
    public boolean isAuthorized() {
        return !TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(clientId);
    }

    /**
     * Trades an authorization code and its PKCE code verifier for tokens at the token endpoint,
     * then reports the outcome through ToyMessenger. The client id is stored before the request,
     * so it is kept even when the exchange fails.
     */
    public void authorize(final String oauth2Code, final String redirectUri, final String clientId, final String codeVerifier) {

        try {
            this.clientId = clientId;
            Preferences.putString(CLIENT_ID_KEY, this.clientId);
            accessToken = null;
            FormBody.Builder formUrlEncodedBody = new FormBody.Builder();
            formUrlEncodedBody.add("grant_type", "authorization_code");
            formUrlEncodedBody.add("code", oauth2Code);
            formUrlEncodedBody.add("redirect_uri", redirectUri);
            formUrlEncodedBody.add("client_id", clientId);
            formUrlEncodedBody.add("code_verifier", codeVerifier);

            Request.Builder request = new Request.Builder();
            request.url(tokenUrl);
            request.post(formUrlEncodedBody.build());

            // Blocks the caller until the response arrives; a missing body or unparsable JSON
            // throws, and the catch below handles it.
            String response = httpClient.newCall(request.build()).execute().body().string();
            AppLog.debug("AVS - Auth response received");
            TokenResponse tokens = new Gson().fromJson(response, TokenResponse.class);
            if (tokens != null) {
                if (tokens.accessToken != null) {
                    accessToken = tokens.accessToken;
                    AppLog.debug("AVS - New access token received");
                }
                if (tokens.refreshToken != null) {
                    refreshToken = tokens.refreshToken;
                    Preferences.putString(REFRESH_TOKEN_KEY, refreshToken);
                    AppLog.debug("AVS - New refresh token received");
                }
                if (tokens.expiresIn != 0) {
                    // expiresIn is in seconds, so a value of 3600 sets expireTime to now plus
                    // 3,600,000 ms.
                    expireTime = System.currentTimeMillis() + tokens.expiresIn * 1000;
                    AppLog.debug("AVS - New expire time: " + expireTime + ", " + tokens.expiresIn + " seconds from now.");
                }
            } else {
                AppLog.debug("AVS - Tokens is null: " + tokens);
            }
        } catch (Exception e) {
            AppLog.warn(e);
        }

        // Decided from the field, which is cleared above, so only a token from this exchange
        // counts as enabled.
        if (accessToken != null) {
            ToyMessenger.getInstance().sendMessage(ToyMessenger.MessageType.AVS_ENABLED, "");
        } else {
            AppLog.debug("AVS - Failed to get Tokens");
            ToyMessenger.getInstance().sendMessage(ToyMessenger.MessageType.ENABLE_AVS_FAILED, "");
        }
    }

    /**
     * expireTime is left as it is, but with accessToken null, getValidAccessToken goes to
     * refreshAccessToken, which returns null because refreshToken is now null.
     */
    public void logout() {
        clientId = null;
        refreshToken = null;
        accessToken = null;
        Preferences.remove(REFRESH_TOKEN_KEY);
        Preferences.remove(CLIENT_ID_KEY);
        AppLog.debug("AVS - Disabled, tokens cleared");
    }

    /**
     * Uses the stored refresh token to get a new access token, also updating any rotated refresh
     * token and the expiry, and returns the access token or null. If the reply parses but lacks
     * access_token, the previous value is kept and returned. An empty reply makes Gson return
     * null, which clears the token.
     */
    private String refreshAccessToken() {
        if (!TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(clientId)) {
            AppLog.debug("AVS - Refresh the access token");

            try {
                FormBody.Builder formUrlEncodedBody = new FormBody.Builder();
                formUrlEncodedBody.add("grant_type", "refresh_token");
                formUrlEncodedBody.add("refresh_token", refreshToken);
                formUrlEncodedBody.add("client_id", clientId);

                Request.Builder request = new Request.Builder();
                request.url(tokenUrl);
                request.post(formUrlEncodedBody.build());

                String response = httpClient.newCall(request.build()).execute().body().string();
                AppLog.debug("AVS - Auth response received");
                TokenResponse tokens = new Gson().fromJson(response, TokenResponse.class);
                if (tokens != null) {
                    if (tokens.accessToken != null) {
                        accessToken = tokens.accessToken;
                        AppLog.debug("AVS - Re access token received");
                    }
                    if (tokens.refreshToken != null) {
                        refreshToken = tokens.refreshToken;
                        Preferences.putString(REFRESH_TOKEN_KEY, refreshToken);
                        AppLog.debug("AVS - Re refresh token received");
                    }
                    if (tokens.expiresIn != 0) {
                        expireTime = System.currentTimeMillis() + tokens.expiresIn * 1000;
                        AppLog.debug("AVS - Re expire time: " + expireTime + ", " + tokens.expiresIn + " seconds from now.");
                    }
                } else {
                    AppLog.debug("AVS - Tokens is null: " + tokens);
                    accessToken = null;
                }

                return accessToken;
            } catch (Exception e) {
                // On a network or parse failure, the cached access token is left untouched but
                // null is returned.
                AppLog.error(e);
            }

        }
        AppLog.debug("AVS - Failed to refresh access token");

        return null;
    }

    private String getValidAccessToken() {
        // For example, with expireTime one second in the past, the cached token is ignored and a
        // refresh request is made.
        return !TextUtils.isEmpty(accessToken) && expireTime > System.currentTimeMillis() ? accessToken : refreshAccessToken();
    }


    /**
     * Sends one utterance and handles the reply on the calling thread, which blocks through both
     * the network call and playback. Returns true after a non-empty directive list has been worked
     * through (even if abort ends that loop early) or on ExpectSpeech. Every other path returns
     * false, including a missing token, no connection, an Exception directive or any thrown error.
     */
    public Boolean sendSpeech(final ByteBuffer audio) {
        AppLog.debug("AVS - Check access token");
        // This local shadows the field, so the token used for this request stays fixed even if a
        // refresh replaces the field meanwhile.
        String accessToken = getValidAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            AppLog.error("AVS access token invalid");
        } else if (!AsyncTaskHandler.getInstance().isActive()) {
            AppLog.debug("AVS not connected to internet");

            // Play random sound
            if (new Random().nextInt(2) == 1) {
                AudioPlaybackManager.getInstance().playAsset(AudioPlaybackManager.voiceAssistWifiErrorSound, null);
            } else {
                AudioPlaybackManager.getInstance().playAsset(AudioPlaybackManager.voiceAssistWifiErrorSound, null);
            }
        } else {
            /*
            Send speech
             */
            AppLog.debug("Send speech to AVS voice assistant");
            // Reset before each request so that an abort from an earlier call does not cancel this
            // one, and leftovers from an earlier reply are dropped.
            aborted = false;
            synchronized (directives) {
                directives.clear();
            }
            Request.Builder request = new Request.Builder();
            request.url(baseUrl + "/events");
            request.addHeader("Authorization", "Bearer " + accessToken);

            // Each request gets new random message and dialog request ids.
            String messageId = UUID.randomUUID().toString();
            String dialogRequestId = UUID.randomUUID().toString();
            try {
                JSONObject metadata = new JSONObject();
                // The context array reports the device's alert, player, volume and speech state
                // along with the event.
                metadata.put("context", buildContext());
                JSONObject event = new JSONObject();
                JSONObject header = new JSONObject();
                header.put("namespace", "SpeechRecognizer");
                header.put("name", "Recognize");
                header.put("messageId", messageId);
                header.put("dialogRequestId", dialogRequestId);
                event.put("header", header);
                JSONObject payload = new JSONObject();
                payload.put("profile", "CLOSE_TALK");
                // Declares 16-bit linear PCM at 16 kHz with one channel; the buffer passed in must
                // hold audio in that format.
                payload.put("format", "AUDIO_L16_RATE_16000_CHANNELS_1");
                event.put("payload", payload);
                metadata.put("event", event);

                MultipartBody.Builder formBody = new MultipartBody.Builder();
                formBody.setType(MultipartBody.FORM);
                formBody.addFormDataPart("metadata", "metadata", RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), metadata.toString() + "\n"));
                formBody.addFormDataPart("audio", "audio", new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return MediaType.parse("application/octet-stream");
                    }
                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        AppLog.debug("AVS - Write audio to HTTP/2 sink");
                        // Writes the whole buffer from 0 to capacity, ignoring position and limit,
                        // through a duplicate, so direct buffers from the recorder work too.
                        sink.write((ByteBuffer) audio.duplicate().clear());
                        sink.flush();
                    }
                });

                request.post(formBody.build());

                String boundary = "";

                // Checked just before the blocking call; an abort that arrives during the call
                // takes effect only after the call returns.
                if (aborted) {
                    return false;
                }
                Response response = httpClient.newCall(request.build()).execute();
                String contentType = response.headers().get("content-type");
                ResponseBody responseBody = response.body();
                ArrayList<Directive> cmds = new ArrayList <>();
                HashMap<String, ByteArrayInputStream> attaches = new HashMap <>();

                try {
                    if (contentType != null) {
                        // The boundary value runs to the next semicolon or to the end of the
                        // header.
                        Matcher matcher = Pattern.compile("boundary=(.*?)(;|$)").matcher(contentType);
                        if (matcher.find())
                            boundary = matcher.group(1);

                        // The whole body is read into memory once and used both for the debug log
                        // and for multipart parsing.
                        byte[] responseBodyBytes = IOUtils.toByteArray(responseBody.byteStream());
                        String responseString = new String(responseBodyBytes, Charset.forName("UTF-8"));
                        AppLog.debug("AVS - Response Body: \n" + responseString);

                        // 100_000 is the parser's buffer size in bytes, and the progress notifier
                        // is null.
                        MultipartStream multiparts = new MultipartStream(new ByteArrayInputStream(responseBodyBytes), boundary.getBytes(), 100_000, null);
                        // Takes the id between angle brackets, so a Content-ID of <abc> is stored
                        // under cid:abc, the form that the Speak payload url is compared with.
                        Pattern p1 = Pattern.compile("<(.*?)>");

                        if (multiparts.skipPreamble()) {
                            // skipPreamble has already consumed the first boundary, so the first
                            // pass (i = 0) reads a part without calling readBoundary. From i = 1
                            // on, each pass first needs readBoundary to find another part, and the
                            // closing boundary ends the loop.
                            for (int i = 0; i < 1 || multiparts.readBoundary(); i++) {
                                String headers = multiparts.readHeaders();
                                ByteArrayOutputStream data = new ByteArrayOutputStream();
                                multiparts.readBodyData(data);

                                // Parts whose headers mention application/json hold directives;
                                // any other part is kept as a binary attachment, such as reply
                                // audio.
                                if (headers.contains("application/json")) {
                                    Directive cmd = Directive.parse(data.toString("UTF-8"));
                                    if (cmd != null) {
                                        cmds.add(cmd);
                                    }
                                } else {
                                    String contentId = null;
                                    BufferedReader bufReader = new BufferedReader(new StringReader(headers));
                                    String line = bufReader.readLine();
                                    while (line != null) {
                                        // The header name match is case-sensitive, and a part with
                                        // no Content-ID line, or with no angle brackets in it, is
                                        // dropped.
                                        if (line.startsWith("Content-ID:")) {
                                            contentId = line.substring("Content-ID:".length()).trim();
                                            break;
                                        }
                                        line = bufReader.readLine();
                                    }
                                    if (contentId != null) {
                                        Matcher m1 = p1.matcher(contentId);
                                        if (m1.find()) {
                                            attaches.put("cid:" + m1.group(1), new ByteArrayInputStream(data.toByteArray()));
                                        }
                                    }
                                }
                            }
                        } else {
                            // With no boundary found, the whole body is treated as one JSON
                            // directive.
                            try {
                                Directive cmd = Directive.parse(responseString);
                                if (cmd != null) {
                                    cmds.add(cmd);
                                }
                            } catch (JsonParseException e) {
                                AppLog.error("AVS response invalid");
                                e.printStackTrace();
                            }
                        }
                        // directives is a field; entries left by an earlier call are cleared when
                        // this call starts.
                        synchronized (directives) {
                            for (Directive cmd : cmds) {
                                String command = cmd.header.name;
                                // A REPLACE_ALL directive, in any letter case, drops the
                                // directives queued before it from this reply and is then queued
                                // itself.
                                if (command.equalsIgnoreCase("REPLACE_ALL") || command.equalsIgnoreCase("REPLACE_ALL")) {
                                    directives.clear();
                                }
                                directives.add(cmd);
                            }
                        }

                    } else {
                        // Without a content type nothing is parsed, so the queue stays empty and
                        // the call ends in the no-response path below.
                        AppLog.debug("AVS - Response content type is NULL: \n" + response);
                    }
                } catch (Exception e) {
                    AppLog.warn(e);
                } finally {
                    try {
                        // Closed in finally so the connection is released even when parsing fails.
                        responseBody.close();
                    } catch (Exception e) {
                        AppLog.warn(e);
                    }
                }


                // size() is read outside the lock, so the queue is checked again under the lock
                // before removing, since abort may have emptied it in between.
                if (directives.size() > 0) {
                    while (directives.size() > 0 && !aborted) {
                        Directive cmd;
                        synchronized (directives) {
                            if (directives.isEmpty()) {
                                break;
                            }
                            cmd = directives.remove(0);
                        }
                        AppLog.debug("AVS Process Directive: " + cmd.header.name);
                        switch (cmd.header.name) {
                            case "Play":
                                AppLog.debug("AVS - check 9");
                                // Plays the stream URL only when the player is idle, then polls
                                // every 250 ms until playback stops or abort is called.
                                if (!AudioPlaybackManager.getInstance().isAudioPlaying()) {
                                    AudioPlaybackManager.getInstance().playFile(cmd.payload.audioItem.stream.url);
                                    // Wait till audio finish
                                    while (AudioPlaybackManager.getInstance().isAudioPlaying() && !aborted) {
                                        Thread.sleep(250);
                                    }
                                } else {
                                    // Put this back in the list
                                    if (!aborted) {
                                        // Putting the directive back at the front keeps the order;
                                        // together with the 250 ms pause at the end of the loop,
                                        // this polls until the player is free.
                                        synchronized (directives) {
                                            directives.add(0, cmd);
                                        }
                                    }
                                }
                                break;
                            case "Speak":
                                AppLog.debug("AVS - Process speak directive");
                                // The reply audio is looked up by the payload url; when no
                                // attachment has that key, the directive is skipped without
                                // playing anything.
                                if (!AudioPlaybackManager.getInstance().isAudioPlaying()) {
                                    try {
                                        AppLog.debug("AVS - Check if response audio is attached");
                                        AppLog.debug("AVS - " + cmd.payload.url);
                                        if (attaches.containsKey(cmd.payload.url)) {
                                            AppLog.debug("AVS - Response exists; write it to disk");
                                            ByteArrayInputStream bis = attaches.get(cmd.payload.url);
                                            File storageDir = Application.getInstance().getApplicationContext().getCacheDir();
                                            // The attachment is written to a temp file in the
                                            // cache directory with an .mp3 suffix so that playFile
                                            // can open it by path.
                                            File tempAudioFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".mp3", storageDir);
                                            OutputStream os = new FileOutputStream(tempAudioFile);
                                            try {
                                                IOUtils.copy(bis, os);
                                            } finally {
                                                os.close();
                                            }

                                            // Wait until the player is free
                                            Thread.sleep(25L);
                                            while (AudioPlaybackManager.getInstance().isAudioPlaying() && !aborted) {
                                                Thread.sleep(25L);
                                            }
                                            AudioPlaybackManager.getInstance().playFile(tempAudioFile.getAbsolutePath());

                                            // Wait till audio finish
                                            long playStart = System.currentTimeMillis();
                                            // Without this pause, a player that has not yet
                                            // reported playing would end the wait loop below at
                                            // once.
                                            Thread.sleep(500L);
                                            while (AudioPlaybackManager.getInstance().isAudioPlaying() && !aborted) {
                                                Thread.sleep(250);
                                            }
                                            // After a playback longer than four seconds, play a follow-up sound
                                            if (System.currentTimeMillis() - playStart > 4000L) {
                                                // playStart is taken before the 500 ms pause, so the
                                                // follow-up sound comes after about 3.5 s of
                                                // reported playback.
                                                Thread.sleep(500L);
                                                AudioPlaybackManager.getInstance().playAsset(AudioPlaybackManager.voiceAssistReactionSound, null);
                                            }
                                            AppLog.debug("Audio playing: " + AudioPlaybackManager.getInstance().isAudioPlaying() + ", aborted: " + aborted);
                                        }
                                    } catch (Exception e) {
                                        AppLog.error(e);
                                    }
                                } else {
                                    // Put this back in the list
                                    if (!aborted) {
                                        synchronized (directives) {
                                            directives.add(0, cmd);
                                        }
                                    }
                                }
                                break;
                            // Ignored; only the 250 ms pause below follows.
                            case "SetMute":
                                break;
                            case "ExpectSpeech":
                                // Hands control to the voice.assistant activity, interrupting the
                                // current one.
                                com.draletix.activity2.ActivityManager2.getInstance().interruptActivity();
                                com.draletix.activity2.ActivityManager2.getInstance().loadActivity("voice.assistant");
                                // Returns at once; directives after this one are dropped when the
                                // next call starts.
                                return true;
                            // Plays the error sound unless aborted and returns false, leaving any
                            // later directives queued until the next call or abort clears them.
                            case "Exception":
                                if (!aborted) {
                                    AppLog.error("AVS Error - Exception message");
                                    AudioPlaybackManager.getInstance().playAsset(AudioPlaybackManager.voiceAssistErrorSound, null);
                                }
                                return false;
                            default:
                                // Unknown directives are logged and skipped, and the loop goes on.
                                AppLog.error("AVS Error - Directive not handled");
                        }
                        // Pause between directives, which is also the retry interval for a Play or
                        // Speak that was put back because the player was busy.
                        Thread.sleep(250);
                    }

                    return true;
                }
            } catch (Exception e) {
                // Thrown errors, including an interrupted sleep or a directive with missing
                // payload fields, end up here and fall through to the no-response sound.
                AppLog.error("AVS - " + e);
            }

            // Reached when the reply gave no directives or processing threw; after one second the
            // no-response sound plays, unless aborted.
            if (!aborted) {
                // No usable response
                try {
                    Thread.sleep(1000);
                    // Play random sound
                    if (new Random().nextInt(2) == 1) {
                        AudioPlaybackManager.getInstance().playAsset(AudioPlaybackManager.voiceAssistNoResponseSound, null);
                    } else {
                        AudioPlaybackManager.getInstance().playAsset(AudioPlaybackManager.voiceAssistNoResponseSound, null);
                    }
                } catch (Exception e) {
                    AppLog.warn(e);
                }

            }
        }

        return false;
    }

    /**
     * Ends the directive loop and the playback waits in sendSpeech within one poll interval (25 or
     * 250 ms); a request that has already been sent is not cancelled.
     */
    public void abort() {
        aborted = true;
        synchronized (directives) {
            directives.clear();
        }
    }

    /**
     * Builds the device state sent with each Recognize event; only the volume is read live, and
     * every other value is fixed.
     */
    private JSONArray buildContext() {
        JSONArray context = new JSONArray();
        context.put(buildAlertsStateEvent());
        context.put(buildPlaybackStateEvent());
        context.put(buildVolumeStateEvent());
        context.put(buildSpeechStateEvent());
        return context;
    }

    private JSONObject buildAlertsStateEvent() {
        JSONObject event = new JSONObject();

        // Each builder catches JSONException from put and returns whatever was built so far,
        // possibly without a payload.
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "Alerts");
            header.put("name", "AlertsState");
            event.put("header", header);
            JSONObject payload = new JSONObject();
            JSONArray allAlerts = new JSONArray();
            JSONArray activeAlerts = new JSONArray();
            payload.put("allAlerts", allAlerts);
            payload.put("activeAlerts", activeAlerts);
            event.put("payload", payload);
        } catch (Exception e) {
            AppLog.error(e);
        }

        return event;
    }

    private JSONObject buildPlaybackStateEvent() {
        JSONObject event = new JSONObject();

        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "AudioPlayer");
            header.put("name", "PlaybackState");
            event.put("header", header);
            JSONObject payload = new JSONObject();
            payload.put("token", "");
            payload.put("offsetInMilliseconds", "0");
            payload.put("playerActivity", "IDLE");
            event.put("payload", payload);
        } catch (Exception e) {
            AppLog.error(e);
        }

        return event;
    }

    private JSONObject buildVolumeStateEvent() {
        JSONObject event = new JSONObject();

        // JSONObject.put rejects a NaN or infinite number, so a stored volume with such a value
        // would leave this event with its header but no payload.
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "Speaker");
            header.put("name", "VolumeState");
            event.put("header", header);
            JSONObject payload = new JSONObject();
            payload.put("volume", Preferences.getFloat("VOL"));
            payload.put("muted", false);
            event.put("payload", payload);
        } catch (Exception e) {
            AppLog.error(e);
        }

        return event;
    }

    private JSONObject buildSpeechStateEvent() {
        JSONObject event = new JSONObject();

        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechSynthesizer");
            header.put("name", "SpeechState");
            event.put("header", header);
            JSONObject payload = new JSONObject();
            payload.put("token", "");
            payload.put("offsetInMilliseconds", "0");
            payload.put("playerActivity", "FINISHED");
            event.put("payload", payload);
        } catch (Exception e) {
            AppLog.error(e);
        }

        return event;
    }


    /**
     * Gson fills these from the token endpoint's OAuth 2 names; fields absent from the response stay
     * null or 0, which the callers treat as not sent. expiresIn is in seconds.
     */
    public static class TokenResponse {
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("refresh_token")
        public String refreshToken;
        @SerializedName("token_type")
        public String tokenType;
        @SerializedName("expires_in")
        public long expiresIn;
    }

}
