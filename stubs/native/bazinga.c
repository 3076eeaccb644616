/*
 * Stand-in for the app's native library "bazinga" (libbazinga.so, the maker's, not to be had),
 * with the six methods of com.draletix.constants.BazingaSerializer. It holds stand-in values of
 * its own, which the stand-in server and the shipped login.json are made with:
 * the xor key of the toy messages, the AES-128 and HMAC-SHA256 keys of login.json, and a default
 * account. pom.xml builds it with gcc into target/native before the tests.
 */
#include <jni.h>

static const char XOR_KEY[] = "standin-toy-xor-key";
static const char HANDLE[] = "standin-toy@localhost";
static const char PASSWORD[] = "standin-toy-password";
static const char AES_KEY[16] = "standin-aes-key!";
static const char HMAC_KEY[32] = "standin-hmac-sha256-key-32bytes!";

static jbyteArray bytes(JNIEnv *env, const char *data, jsize len)
{
    jbyteArray array = (*env)->NewByteArray(env, len);
    if (array != NULL)
        (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    return array;
}

/* the xor key, for xorEncodeBase64 and xorDecodeBase64 */
JNIEXPORT jstring JNICALL Java_com_draletix_constants_BazingaSerializer_getSerialzedString(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, XOR_KEY);
}

/* xor decodes with the key it encodes with */
JNIEXPORT jstring JNICALL Java_com_draletix_constants_BazingaSerializer_getDeserializedString(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, XOR_KEY);
}

/* the default account's password */
JNIEXPORT jstring JNICALL Java_com_draletix_constants_BazingaSerializer_getSerialzedProperty(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, PASSWORD);
}

/* the default account's handle */
JNIEXPORT jstring JNICALL Java_com_draletix_constants_BazingaSerializer_getHandle(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, HANDLE);
}

/* the AES key */
JNIEXPORT jbyteArray JNICALL Java_com_draletix_constants_BazingaSerializer_getSerialzedBytesArray(JNIEnv *env, jclass cls)
{
    return bytes(env, AES_KEY, sizeof AES_KEY);
}

/* the HMAC-SHA256 key */
JNIEXPORT jbyteArray JNICALL Java_com_draletix_constants_BazingaSerializer_getDeserialzedBytesArray(JNIEnv *env, jclass cls)
{
    return bytes(env, HMAC_KEY, sizeof HMAC_KEY);
}
