/*
 * Stand-in for the toy's native wake-word library "wwm-jni" (libwwm-jni.so, not to be had). Its
 * Java side is the stand-in stubs/java/com/wwm/WWMWrapper.java, which declares no natives, so the
 * embedded toy only loads this library (Application.loadNativeLibs). pom.xml builds it with gcc
 * into target/native before the tests.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
