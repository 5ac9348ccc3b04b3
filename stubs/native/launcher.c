/*
 * Stand-in for the launcher's own native library "launcher", which NativeLauncher loads and whose
 * one member here, NativeLoader.decodeInfoJson, decodes the hidden bundled config (egret.mc).
 * That part is hidden and is not rebuilt: this stand-in decodes nothing and returns an empty array,
 * so a bundled config is refused as a broken one.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_org_egret_launcher_egret_1android_1launcher_NativeLoader_decodeInfoJson(JNIEnv *env, jclass cls, jbyteArray info)
{
    return (*env)->NewByteArray(env, 0);
}
