/*
 * Stand-in for the toy's native offline speech recognizer "cobalt-jni" (libcobalt-jni.so, not to
 * be had), with the natives of com.calveza.cobalt.SpeechRecognizer. There is no recognition
 * engine: models load and unload as names only, audio fed to a session is dropped, and once a
 * session (or a batch run) has had audio, the next poll reports one final result that matches
 * nothing ("<unrecognized>"), so every listen ends without a keyword. pom.xml builds it with gcc
 * into target/native before the tests.
 */
#include <jni.h>

static const char NO_MATCH[] = "{\"status\":\"final\",\"nbest\":[{\"hypothesis\":[{\"value\":\"<unrecognized>\"}]}]}";

/* a session is open, and audio came since the last result */
static int listening = 0;
static int heard = 0;

JNIEXPORT void JNICALL Java_com_calveza_cobalt_SpeechRecognizer_cobaltBatchOpenNS(JNIEnv *env, jclass cls, jstring path)
{
}

JNIEXPORT void JNICALL Java_com_calveza_cobalt_SpeechRecognizer_cobaltBatchCloseNS(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_calveza_cobalt_SpeechRecognizer_cobaltBatch(JNIEnv *env, jobject self, jstring modelDir, jstring audioPath, jstring expected, jint sampleRate, jint channelCount)
{
    listening = 1;
    heard = 1;
}

JNIEXPORT void JNICALL Java_com_calveza_cobalt_SpeechRecognizer_cobaltBatchClose(JNIEnv *env, jobject self)
{
    listening = 0;
    heard = 0;
}

JNIEXPORT void JNICALL Java_com_calveza_cobalt_SpeechRecognizer_cobaltStart(JNIEnv *env, jobject self, jstring modelName, jstring sessionId)
{
    listening = 1;
    heard = 0;
}

JNIEXPORT void JNICALL Java_com_calveza_cobalt_SpeechRecognizer_cobaltLoadModel(JNIEnv *env, jobject self, jstring modelPath, jstring modelName, jint maxCachedModels)
{
}

JNIEXPORT void JNICALL Java_com_calveza_cobalt_SpeechRecognizer_cobaltFeedAudio(JNIEnv *env, jobject self, jobject buffer, jstring sessionId)
{
    if (listening)
        heard = 1;
}

/* null while nothing was heard; else {metrics, result} with the no-match result */
JNIEXPORT jobjectArray JNICALL Java_com_calveza_cobalt_SpeechRecognizer_cobaltResultPolling(JNIEnv *env, jobject self)
{
    jobjectArray results;

    if (!listening || !heard)
        return NULL;
    heard = 0;
    results = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    if (results == NULL)
        return NULL;
    (*env)->SetObjectArrayElement(env, results, 0, (*env)->NewStringUTF(env, ""));
    (*env)->SetObjectArrayElement(env, results, 1, (*env)->NewStringUTF(env, NO_MATCH));
    return results;
}

JNIEXPORT void JNICALL Java_com_calveza_cobalt_SpeechRecognizer_cobaltClose(JNIEnv *env, jobject self, jstring sessionId)
{
    listening = 0;
    heard = 0;
}

JNIEXPORT void JNICALL Java_com_calveza_cobalt_SpeechRecognizer_cobaltUnloadModel(JNIEnv *env, jobject self, jstring modelName)
{
}
