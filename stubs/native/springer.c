/*
 * Stand-in for libspringer, the native game (Cocos2d-x), which is not rebuilt here.
 * It holds the native side's one call into Java-declared native code: CoreActivity.getDefines()
 * answers the Java system property "springer.defines" ("" when unset).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_zenvira_library_CoreActivity_getDefines(JNIEnv *env, jclass cls)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "springer.defines");
    jstring fallback = (*env)->NewStringUTF(env, "");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key, fallback);
}
