/*
 * Stand-in for the toy's native library "rubik" (librubik.so, the maker's, not to be had). No
 * Java class declares natives from it: the embedded toy only loads it, before "cobalt-jni",
 * "webrtc-jni", "wwm-jni" and "bazinga" (Application.loadNativeLibs), so this one only loads.
 * pom.xml builds it with gcc into target/native before the tests.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
