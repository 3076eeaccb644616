package com.amazon.avs;

import android.text.TextUtils;

import b.ab;
import b.ac;
import b.ad;
import b.ae;
import b.r;
import b.w;
import b.x;
import b.y;

import c.d;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.draletix.android.Application;
import com.draletix.AsyncTaskHandler;
import com.draletix.ToyMessenger;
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

import org.apache.commons.a.n;
import org.apache.commons.b.p;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps OAuth tokens, posts recorded speech to the events endpoint and plays the returned
 * directives. The refresh token and client id persist through Preferences; the access token lives
 * only in memory.
 */
public class AvsClient {
    public static final String REFRESH_TOKEN_KEY = "rtk";
    public static final String CLIENT_ID_KEY = "cik";
    private static AvsClient instance = null;
    private final String baseUrl = "https://avs-alexa-na.amazon.com/v20160207";
    private final String tokenUrl = "https://api.amazon.com/auth/O2/token";
    private String clientId = null;
    private String refreshToken = null;
    private String accessToken = null;
    private long expireTime = 0;
    private Boolean aborted = false;
    private ArrayList<Directive> directives = new ArrayList <>();
    private y httpClient;

    private AvsClient() {
        refreshToken = Preferences.getString(REFRESH_TOKEN_KEY);
        clientId = Preferences.getString(CLIENT_ID_KEY);
        httpClient = new y.a_2().g(40, TimeUnit.SECONDS).i(60, TimeUnit.SECONDS).h(60, TimeUnit.SECONDS).Hv();

        // The first access-token refresh is handed to Application.runOnExecutor instead of running
        // in the constructor.
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                refreshAccessToken();
            }
        });
    }

    /**
     * Created on first call; stored credentials are read at that point.
     */
    public static AvsClient getInstance() {
        if (instance == null) {
            instance = new AvsClient();
        }
        return instance;
    }

    public boolean isActivated() {
        // May send a token refresh request when the cached access token is empty or expired.
        return !TextUtils.isEmpty(getValidAccessToken());
    }

    public boolean isAuthorized() {
        // Local check only: no request is sent, and an expired access token does not change the
        // result.
        return !TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(clientId);
    }

    public void authorize(final String oauth2Code, final String redirectUri, final String clientId, final String codeVerifier) {

        try {
            // Stored before the code exchange, so it stays saved even when the exchange fails.
            this.clientId = clientId;
            Preferences.putString(CLIENT_ID_KEY, this.clientId);
            r.a_2 formUrlEncodedBody = new r.a_2();
            formUrlEncodedBody.ca("grant_type", "authorization_code");
            formUrlEncodedBody.ca("code", oauth2Code);
            formUrlEncodedBody.ca("redirect_uri", redirectUri);
            formUrlEncodedBody.ca("client_id", clientId);
            formUrlEncodedBody.ca("code_verifier", codeVerifier);

            ab.a_2 request = new ab.a_2();
            request.jy(tokenUrl);
            request.c(formUrlEncodedBody.GS());

            String response = httpClient.d(request.HI()).Gr().HJ().AT();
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
                    // expiresIn is in seconds; e.g. 3600 gives now + 3,600,000 ms. A response
                    // without expiresIn keeps the previous expiry.
                    expireTime = System.currentTimeMillis() + tokens.expiresIn * 1000;
                    AppLog.debug("AVS - New expire time: " + expireTime + ", " + tokens.expiresIn + " seconds from now.");
                }
            } else {
                AppLog.debug("AVS - Tokens is null: " + tokens);
            }
        } catch (Exception e) {
            // Every failure, including an unparsable body, is only logged; the outcome is reported
            // through ToyMessenger below.
            AppLog.warn(e);
        }

        // Decided from the field, so an access token already held before this call also counts as
        // enabled.
        if (accessToken != null) {
            ToyMessenger.getInstance().send(ToyMessenger.MessageType.AVS_ENABLED, "");
        } else {
            AppLog.debug("AVS - Failed to get Tokens");
            ToyMessenger.getInstance().send(ToyMessenger.MessageType.ENABLE_AVS_FAILED, "");
        }
    }

    public void logout() {
        // Clears memory and Preferences only; no request goes to the token endpoint.
        clientId = null;
        refreshToken = null;
        accessToken = null;
        Preferences.remove(REFRESH_TOKEN_KEY);
        Preferences.remove(CLIENT_ID_KEY);
        AppLog.debug("AVS - Disabled, tokens cleared");
    }

    private String refreshAccessToken() {
        // Without both stored values no request is made and null is returned.
        if (!TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(clientId)) {
            AppLog.debug("AVS - Refresh the access token");

            try {
                r.a_2 formUrlEncodedBody = new r.a_2();
                formUrlEncodedBody.ca("grant_type", "refresh_token");
                formUrlEncodedBody.ca("refresh_token", refreshToken);
                formUrlEncodedBody.ca("client_id", clientId);

                ab.a_2 request = new ab.a_2();
                request.jy(tokenUrl);
                request.c(formUrlEncodedBody.GS());

                String response = httpClient.d(request.HI()).Gr().HJ().AT();
                AppLog.debug("AVS - Auth response received");
                TokenResponse tokens = new Gson().fromJson(response, TokenResponse.class);
                if (tokens != null) {
                    if (tokens.accessToken != null) {
                        accessToken = tokens.accessToken;
                        AppLog.debug("AVS - Re access token received");
                    }
                    if (tokens.refreshToken != null) {
                        refreshToken = tokens.refreshToken;
                        AppLog.debug("AVS - Re refresh token received");
                    }
                    if (tokens.expiresIn != 0) {
                        expireTime = System.currentTimeMillis() + tokens.expiresIn * 1000;
                        AppLog.debug("AVS - Re expire time: " + expireTime + ", " + tokens.expiresIn + " seconds from now.");
                    }
                } else {
                    AppLog.debug("AVS - Tokens is null: " + tokens);
                    // A response that parses to null drops the cached access token.
                    accessToken = null;
                }

                // Returns the field, so a response without accessToken hands back the previous
                // one.
                return accessToken;
            } catch (Exception e) {
                // On any exception the old tokens and expiry stay unchanged and null is returned.
                AppLog.error(e);
            }

        }
        AppLog.debug("AVS - Failed to refresh access token");

        return null;
    }

    private String getValidAccessToken() {
        // Until a token response sets expireTime it is 0, so every call refreshes.
        return !TextUtils.isEmpty(accessToken) && expireTime > System.currentTimeMillis() ? accessToken : refreshAccessToken();
    }


    /**
     * Returns true when directives were processed or ExpectSpeech started a new turn; false for no
     * token, no connection, an Exception directive or no usable response. A missing token is only
     * logged, the other false cases play a sound.
     */
    public Boolean sendSpeech(final ByteBuffer audio) {
        AppLog.debug("AVS - Check access token");
        String accessToken = getValidAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            AppLog.error("AVS access token invalid");
        } else if (!AsyncTaskHandler.getInstance().isConnected()) {
            AppLog.debug("AVS not connected to internet");

            // Play random sound
            if (new Random().nextInt(2) == 1) {
                com.draletix.audio.AudioPlayer.getInstance().playSound(com.draletix.audio.AudioPlayer.SOUND_OFFLINE_1, null);
            } else {
                com.draletix.audio.AudioPlayer.getInstance().playSound(com.draletix.audio.AudioPlayer.SOUND_OFFLINE_2, null);
            }
        } else {
            /*
            Send speech
             */
            AppLog.debug("Send speech to AVS voice assistant");
            // Reset per call so an abort from an earlier turn does not cancel this one; an abort
            // during this call is seen only at the checks below.
            aborted = false;
            ab.a_2 request = new ab.a_2();
            request.jy(baseUrl + "/events");
            request.cn("Authorization", "Bearer " + accessToken);

            // Both IDs are new for every request.
            String messageId = UUID.randomUUID().toString();
            String dialogRequestId = UUID.randomUUID().toString();
            try {
                JSONObject metadata = new JSONObject();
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
                // Declares the audio as 16 kHz mono 16-bit linear PCM; the buffer must hold
                // exactly that.
                payload.put("format", "AUDIO_L16_RATE_16000_CHANNELS_1");
                event.put("payload", payload);
                metadata.put("event", event);

                x.a_2 formBody = new x.a_2();
                formBody.a(x.bge);
                formBody.a("metadata", "metadata", ac.a(w.jv("application/json; charset=UTF-8"), metadata.toString() + "\n"));
                formBody.a("audio", "audio", new ac() {
                    @Override
                    public w fF() {
                        return w.jv("application/octet-stream");
                    }
                    @Override
                    public void a(d sink) throws IOException {
                        AppLog.debug("AVS - Write audio to HTTP/2 sink");
                        // Writes the whole backing array, ignoring position and limit; the buffer
                        // must be array-backed or array() throws.
                        sink.H(audio.array());
                        sink.flush();
                    }
                });

                request.c(formBody.He());

                String boundary = "";

                // Last abort check before the request; once sent, the request runs to completion.
                if (aborted) {
                    return false;
                }
                ad response = httpClient.d(request.HI()).Gr();
                String contentType = response.HB().get("content-type");
                ae responseBody = response.HJ();
                ArrayList<Directive> cmds = new ArrayList <>();
                HashMap<String, ByteArrayInputStream> attaches = new HashMap <>();

                try {
                    if (contentType != null) {
                        // Matches only when another parameter follows the boundary, since the
                        // pattern needs a closing semicolon; otherwise boundary stays empty.
                        Matcher matcher = Pattern.compile("boundary=(.*?);").matcher(contentType);
                        if (matcher.find())
                            boundary = matcher.group(1);

                        // The whole body is held in memory; the string copy serves logging and the
                        // single-JSON fallback, while parts are read from the raw bytes.
                        byte[] responseBodyBytes = p.D(responseBody.AQ());
                        String responseString = new String(responseBodyBytes, Charset.forName("UTF-8"));
                        AppLog.debug("AVS - Response Body: \n" + responseString);

                        n multiparts = new n(new ByteArrayInputStream(responseBodyBytes), boundary.getBytes(), 100_000, null);
                        Pattern p1 = Pattern.compile("<(.*?)>");

                        if (multiparts.Kf()) {
                            for (int i = 0; i < 1 || multiparts.Kb(); i++) {
                                String headers = multiparts.Kc();
                                ByteArrayOutputStream data = new ByteArrayOutputStream();
                                multiparts.g(data);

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
                                        // The header name match is case-sensitive.
                                        if (line.startsWith("Content-ID:")) {
                                            contentId = line.substring("Content-ID:".length()).trim();
                                            break;
                                        }
                                        line = bufReader.readLine();
                                    }
                                    if (contentId != null) {
                                        Matcher m1 = p1.matcher(contentId);
                                        if (m1.find()) {
                                            // Keyed to match the cid: reference a Speak directive
                                            // carries, e.g. "Content-ID: <abc>" is stored as
                                            // "cid:abc".
                                            attaches.put("cid:" + m1.group(1), new ByteArrayInputStream(data.toByteArray()));
                                        }
                                    }
                                }
                            }
                        } else {
                            // A body that is not multipart is parsed as one JSON directive.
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
                        // directives is a field, so entries left by an earlier call run along with
                        // this turn's unless REPLACE_ALL or abort() clears them.
                        for (Directive cmd : cmds) {
                            String command = cmd.header.name;
                            if (command.equalsIgnoreCase("REPLACE_ALL") || command.equalsIgnoreCase("REPLACE_ALL")) {
                                directives.clear();
                            }
                            directives.add(cmd);
                        }

                    } else {
                        AppLog.debug("AVS - Response content type is NULL: \n" + response);
                    }
                } catch (Exception e) {
                    AppLog.warn(e);
                } finally {
                    try {
                        responseBody.close();
                    } catch (Exception e) {
                        AppLog.warn(e);
                    }
                }


                if (directives.size() > 0) {
                    while (directives.size() > 0 && !aborted) {
                        Directive cmd = directives.remove(0);
                        AppLog.debug("AVS Process Directive: " + cmd.header.name);
                        switch (cmd.header.name) {
                            case "Play":
                                AppLog.debug("AVS - check 9");
                                if (!com.draletix.audio.AudioPlayer.getInstance().isPlaying()) {
                                    com.draletix.audio.AudioPlayer.getInstance().play(cmd.payload.audioItem.stream.url);
                                    // Wait till audio finish
                                    while (com.draletix.audio.AudioPlayer.getInstance().isPlaying() && !aborted) {
                                        Thread.sleep(250);
                                    }
                                } else {
                                    // Put this back in the list
                                    if (!aborted) {
                                        // With the player busy the directive goes back to the head
                                        // and is retried after the 250 ms pause below, so the
                                        // queue waits for the current playback.
                                        directives.add(0, cmd);
                                    }
                                }
                                break;
                            case "Speak":
                                AppLog.debug("AVS - Process speak directive");
                                if (!com.draletix.audio.AudioPlayer.getInstance().isPlaying()) {
                                    try {
                                        AppLog.debug("AVS - Check if response audio is attached");
                                        AppLog.debug("AVS - " + cmd.payload.url);
                                        // A Speak whose audio part is missing is dropped without
                                        // sound.
                                        if (attaches.containsKey(cmd.payload.url)) {
                                            AppLog.debug("AVS - Response exists; write it to disk");
                                            ByteArrayInputStream bis = attaches.get(cmd.payload.url);
                                            File storageDir = Application.getInstance().getApplicationContext().getCacheDir();
                                            // Audio parts are written to the cache dir as .mp3
                                            // files for the player.
                                            File tempAudioFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".mp3", storageDir);
                                            OutputStream os = new FileOutputStream(tempAudioFile);
                                            p.e(bis, os);
                                            os.close();

                                            // Wait until the player is free
                                            Thread.sleep(25L);
                                            while (com.draletix.audio.AudioPlayer.getInstance().isPlaying() && !aborted) {
                                                Thread.sleep(25L);
                                            }
                                            com.draletix.audio.AudioPlayer.getInstance().play(tempAudioFile.getAbsolutePath());

                                            // Wait till audio finish
                                            long playStart = System.currentTimeMillis();
                                            // The first isPlaying check comes 500 ms after play,
                                            // and this pause counts toward the 4-second threshold
                                            // below.
                                            Thread.sleep(500L);
                                            while (com.draletix.audio.AudioPlayer.getInstance().isPlaying() && !aborted) {
                                                Thread.sleep(250);
                                            }
                                            // After a playback longer than four seconds, play a follow-up sound
                                            if (System.currentTimeMillis() - playStart > 4000L) {
                                                Thread.sleep(500L);
                                                com.draletix.audio.AudioPlayer.getInstance().playSound(com.draletix.audio.AudioPlayer.SOUND_AFTER_SPEECH, null);
                                            }
                                            AppLog.debug("Audio playing: " + com.draletix.audio.AudioPlayer.getInstance().isPlaying() + ", aborted: " + aborted);
                                        }
                                    } catch (Exception e) {
                                        AppLog.error(e);
                                    }
                                } else {
                                    // Put this back in the list
                                    if (!aborted) {
                                        directives.add(0, cmd);
                                    }
                                }
                                break;
                            case "SetMute":
                                break;
                            case "ExpectSpeech":
                                com.draletix.activity2.ActivityManager2.getInstance().stopCurrent();
                                com.draletix.activity2.ActivityManager2.getInstance().start("voice.assistant");
                                // Returns at once; directives after this one stay queued for the
                                // next call.
                                return true;
                            case "Exception":
                                if (!aborted) {
                                    AppLog.error("AVS Error - Exception message");
                                    com.draletix.audio.AudioPlayer.getInstance().playSound(com.draletix.audio.AudioPlayer.SOUND_ERROR, null);
                                }
                                // Remaining directives stay queued here as well.
                                return false;
                            default:
                                AppLog.error("AVS Error - Directive not handled");
                        }
                        // Every directive, including a requeued one, is followed by this pause;
                        // abort() is noticed within about one pause.
                        Thread.sleep(250);
                    }

                    // True even if abort() ended the loop early.
                    return true;
                }
            } catch (Exception e) {
                AppLog.error("AVS - " + e);
            }

            // Reached when nothing was queued or an exception, including an interrupted sleep,
            // escaped the processing.
            if (!aborted) {
                // No usable response
                try {
                    Thread.sleep(1000);
                    // Play random sound
                    if (new Random().nextInt(2) == 1) {
                        com.draletix.audio.AudioPlayer.getInstance().playSound(com.draletix.audio.AudioPlayer.SOUND_NO_RESPONSE_1, null);
                    } else {
                        com.draletix.audio.AudioPlayer.getInstance().playSound(com.draletix.audio.AudioPlayer.SOUND_NO_RESPONSE_2, null);
                    }
                } catch (Exception e) {
                    AppLog.warn(e);
                }

            }
        }

        return false;
    }

    /**
     * Stops the waits and queue processing of a running sendSpeech; a request already sent is not
     * cancelled.
     */
    public void abort() {
        aborted = true;
        directives.clear();
    }

    /**
     * Client state sent with every Recognize event: no alerts, audio player idle, speech finished,
     * stored volume, never muted.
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

        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "Speaker");
            header.put("name", "VolumeState");
            event.put("header", header);
            JSONObject payload = new JSONObject();
            // The reported volume comes from the Preferences key "VOL".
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
     * Gson fills these by field name; fields absent from the response stay null or 0, which the
     * callers treat as not sent. expiresIn is in seconds.
     */
    public static class TokenResponse {
        public String accessToken;
        public String refreshToken;
        public String tokenType;
        public long expiresIn;
    }

}
