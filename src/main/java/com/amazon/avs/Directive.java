package com.amazon.avs;

import com.google.gson.Gson;

/**
 * One directive of a voice-service response part, {"directive":{"header":{...},"payload":{...}}}:
 * the header name says what to do, a Speak payload points at its audio part ("cid:..."), a Play
 * payload at a stream URL.
 */
public class Directive {
    public Header header;
    public Payload payload;

    /**
     * Returns null for JSON that holds no directive; malformed JSON throws a JsonParseException.
     */
    public static Directive parse(String json) {
        Envelope envelope = new Gson().fromJson(json, Envelope.class);
        return envelope == null ? null : envelope.directive;
    }

    private static class Envelope {
        Directive directive;
    }

    public static class Header {
        public String name;
    }

    public static class Payload {
        public String url;
        public AudioItem audioItem;
    }

    public static class AudioItem {
        public Stream stream;
    }

    public static class Stream {
        public String url;
    }
}
