/* Stand-in for the sandbox part of libarlinux (top.drararen.blackbox.core.NativeCore): no binder
 * relay, no seccomp filter, no hidden API policy to lift, no guest processes. Each function answers
 * that nothing was done or handled. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define NC(name) Java_top_drararen_blackbox_core_NativeCore_##name

JNIEXPORT jboolean JNICALL NC(disableHiddenApi)(JNIEnv *env, jclass cls) { return JNI_FALSE; }

JNIEXPORT jboolean JNICALL NC(reserveGuestRelayPage)(JNIEnv *env, jclass cls) { return JNI_FALSE; }

/* No native binder routes: an empty declaration list. */
JNIEXPORT jstring JNICALL NC(getBinderRouteDeclarations)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

/* Counts the records it was given; none is applied. */
JNIEXPORT jstring JNICALL NC(configureBinderPlatformCodes)(JNIEnv *env, jclass cls, jstring declarations) {
    const char *text = (*env)->GetStringUTFChars(env, declarations, NULL);
    int records = 0;
    for (const char *p = text; p && *p; p++) if (*p == '\n') records++;
    (*env)->ReleaseStringUTFChars(env, declarations, text);
    char report[64];
    snprintf(report, sizeof report, "nativeApplied=0;nativeRecords=%d", records);
    return (*env)->NewStringUTF(env, report);
}

JNIEXPORT jstring JNICALL NC(installChromiumSeccompCompat)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "installed=0\nreason=unsupported");
}

JNIEXPORT jstring JNICALL NC(startBinderTransportSupervisor)(JNIEnv *env, jclass cls, jstring socketPath) {
    return (*env)->NewStringUTF(env, "started=0\nreason=unsupported");
}

JNIEXPORT void JNICALL NC(publishOpenXrSurfaceGeneration)(JNIEnv *env, jclass cls, jobject page, jint generation) {}

JNIEXPORT void JNICALL NC(publishOpenXrInput)(JNIEnv *env, jclass cls, jobject page, jlong generation,
                                              jint buttons, jfloatArray axes) {}

JNIEXPORT void JNICALL NC(setNrSdkInputPage)(JNIEnv *env, jclass cls, jobject page) {}

JNIEXPORT void JNICALL NC(setNrSdkSurface)(JNIEnv *env, jclass cls, jobject surface) {}

JNIEXPORT void JNICALL NC(setNrSdkTableDrop)(JNIEnv *env, jclass cls, jfloat metres) {}
