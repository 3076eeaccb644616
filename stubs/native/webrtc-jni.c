/*
 * Stand-in for the toy's native audio-processing library "webrtc-jni" (libwebrtc-jni.so, not to
 * be had), with the natives of com.quavito.WebRtcWrapper. No echo cancelling and no noise
 * suppression: the echo canceller passes the near-end audio through unchanged, the far end and
 * the settings are taken and dropped, and noise suppression leaves the audio as it is. pom.xml
 * builds it with gcc into target/native before the tests.
 */
#include <jni.h>

static jint instances = 0;

JNIEXPORT void JNICALL Java_com_quavito_WebRtcWrapper_init(JNIEnv *env, jclass cls, jint sampleRate, jint channelCount)
{
}

JNIEXPORT void JNICALL Java_com_quavito_WebRtcWrapper_release(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_quavito_WebRtcWrapper_noiseSuppressionByBytes(JNIEnv *env, jclass cls, jbyteArray near)
{
}

/* a new handle for each instance */
JNIEXPORT jint JNICALL Java_com_quavito_WebRtcWrapper_nativeCreateAecmInstance(JNIEnv *env, jclass cls)
{
    return instances++;
}

JNIEXPORT jint JNICALL Java_com_quavito_WebRtcWrapper_nativeBufferFarend(JNIEnv *env, jclass cls, jint handle, jshortArray far, jint samples)
{
    return 0;
}

/* copies the near end into out, at most frames samples */
JNIEXPORT jint JNICALL Java_com_quavito_WebRtcWrapper_nativeAecmProcess(JNIEnv *env, jclass cls, jint handle, jshortArray near, jshortArray nearHigh, jshortArray out, jshort frames, jshort delay)
{
    jsize count;
    jshort *samples;

    if (near == NULL || out == NULL)
        return -1;
    count = frames;
    if ((*env)->GetArrayLength(env, near) < count)
        count = (*env)->GetArrayLength(env, near);
    if ((*env)->GetArrayLength(env, out) < count)
        count = (*env)->GetArrayLength(env, out);
    samples = (*env)->GetShortArrayElements(env, near, NULL);
    if (samples == NULL)
        return -1;
    (*env)->SetShortArrayRegion(env, out, 0, count, samples);
    (*env)->ReleaseShortArrayElements(env, near, samples, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavito_WebRtcWrapper_nativeInitializeAecmInstance(JNIEnv *env, jclass cls, jint handle, jint sampleRate)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavito_WebRtcWrapper_nativeSetConfig(JNIEnv *env, jclass cls, jint handle, jshort echoMode, jshort enable)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavito_WebRtcWrapper_nativeFreeAecmInstance(JNIEnv *env, jclass cls, jint handle)
{
    return 0;
}
