/*
 * Stand-in for the app's native library "keys" (libkeys.so).
 * Why: the original library is not part of the sources. This one is built with gcc for this
 * machine and answers each native key getter with empty text; no key is made up or decoded.
 * JNI looks a native method up by its declaring class, so each of the four activities that
 * declares the getters gets its own three symbols.
 */
#include <jni.h>

static jstring empty(JNIEnv *env)
{
    return (*env)->NewStringUTF(env, "");
}

#define KEY_GETTERS(CLASS) \
    JNIEXPORT jstring JNICALL Java_com_peltenix_challa_neon_##CLASS##_getGooglePlayApiKey(JNIEnv *env, jobject thiz) \
    { return empty(env); } \
    JNIEXPORT jstring JNICALL Java_com_peltenix_challa_neon_##CLASS##_getGooglePlayMerchantID(JNIEnv *env, jobject thiz) \
    { return empty(env); } \
    JNIEXPORT jstring JNICALL Java_com_peltenix_challa_neon_##CLASS##_getTestApiKey(JNIEnv *env, jobject thiz) \
    { return empty(env); }

KEY_GETTERS(MainActivity)
KEY_GETTERS(InAppPurchaceActivity)
KEY_GETTERS(InAppPurchaceDetailActivity)
KEY_GETTERS(InAppSubscribeActivity)
