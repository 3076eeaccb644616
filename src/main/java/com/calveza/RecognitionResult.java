/*
 * Plain mutable holder for one recognition result; clear resets every field except text.
 */
package com.calveza;

public class RecognitionResult {
    public String text;
    public float confidence;
    public String sessionId;
    public long timestamp;
    public String language;

    public void clear() {
        confidence = 0.0f;
        sessionId = null;
        timestamp = 0;
        language = null;
    }
}
