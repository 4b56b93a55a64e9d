/*
 * Stand-in for the native graphics engine library (libaltiagraphics.so) that SeltedorNativeLib
 * loads. It is not the engine: it draws nothing and calls nothing back. Each native method only
 * logs its name and arguments through android.util.Log under the tag "SeltedorEngine", so a run
 * shows what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void engineLog(JNIEnv *env, const char *format, ...)
{
    char message[256];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "SeltedorEngine"), (*env)->NewStringUTF(env, message));
}

#define ENGINE(name) JNIEXPORT void JNICALL Java_com_seltedor_opengles_GL20_SeltedorNativeLib_##name

ENGINE(nativeInit)(JNIEnv *env, jclass c, jint pollingPeriod, jint skinFlag) { engineLog(env, "nativeInit %d %d", pollingPeriod, skinFlag); }
ENGINE(nativeInitDisplayExtents)(JNIEnv *env, jclass c, jint x, jint y) { engineLog(env, "nativeInitDisplayExtents %d %d", x, y); }
ENGINE(nativeInitViewportOffset)(JNIEnv *env, jclass c, jint x, jint y) { engineLog(env, "nativeInitViewportOffset %d %d", x, y); }
ENGINE(nativeAdjustViewportOffset)(JNIEnv *env, jclass c, jint x, jint y) { engineLog(env, "nativeAdjustViewportOffset %d %d", x, y); }
ENGINE(nativeRender)(JNIEnv *env, jclass c) { engineLog(env, "nativeRender"); }
ENGINE(nativePause)(JNIEnv *env, jclass c) { engineLog(env, "nativePause"); }
ENGINE(nativeTouchInput)(JNIEnv *env, jclass c, jint action, jint x, jint y) { engineLog(env, "nativeTouchInput %d %d %d", action, x, y); }
ENGINE(nativeKeyboardInput)(JNIEnv *env, jclass c, jint key) { engineLog(env, "nativeKeyboardInput %d", key); }
ENGINE(nativeCache)(JNIEnv *env, jclass c, jint flag) { engineLog(env, "nativeCache %d", flag); }
ENGINE(nativeDefocusTextios)(JNIEnv *env, jclass c) { engineLog(env, "nativeDefocusTextios"); }

ENGINE(nativeSetSkin)(JNIEnv *env, jclass c, jstring skinName)
{
    const char *name = (*env)->GetStringUTFChars(env, skinName, NULL);
    engineLog(env, "nativeSetSkin %s", name);
    (*env)->ReleaseStringUTFChars(env, skinName, name);
}
