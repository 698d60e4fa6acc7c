/*
 * Stand-in for libarlinux.so, the app's own native library: the Wayland compositor that draws the Linux desktop,
 * the guest runtime launcher, window, clipboard, menu, accessibility and gamepad bridges to the guests, and the
 * Zstandard streams used by instance export and import (also the WPS accessibility bridge of the sandbox).
 * The compositor, guests and bridges are not rebuilt: each function does the neutral thing (nothing started, no
 * handle, empty result). The Zstandard streams compress and decompress for real through Debian's libzstd.
 */
#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <zstd.h>

JNIEXPORT jbyteArray JNICALL Java_top_drararen_blackbox_app_hosted_WpsAccessibility_nativeSnapshot(JNIEnv *env, jclass type) {
    return NULL;
}
JNIEXPORT jboolean JNICALL Java_top_drararen_blackbox_app_hosted_WpsAccessibility_nativeReplaceText(JNIEnv *env, jclass type, jint nodeId, jbyteArray text) {
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_top_drararen_blackbox_app_hosted_WpsAccessibility_nativeAction(JNIEnv *env, jclass type, jint nodeId, jint action) {
    return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_WindowIcons_nativeConfigure(JNIEnv *env, jclass type) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_WindowIcons_nativeResolve(JNIEnv *env, jclass type, jlong id, jstring appId, jintArray pixels, jint width, jint height) {
}
JNIEXPORT jlong JNICALL Java_io_nortevo_arlinux_DbusAppMenus_nativeConnect(JNIEnv *env, jclass type, jstring address) {
    return 0;
}
JNIEXPORT jobjectArray JNICALL Java_io_nortevo_arlinux_DbusAppMenus_nativeRequest(JNIEnv *env, jclass type, jlong bus, jstring service, jstring path, jint operation, jint id) {
    return NULL;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_DbusAppMenus_nativeClose(JNIEnv *env, jclass type, jlong bus) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeStart(JNIEnv *env, jclass type, jobject surface, jint width, jint height, jstring runtimeDir, jstring nativeLibDir, jstring compositor, jstring compositorConfig, jint restoreWidth, jint restoreHeight) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeStop(JNIEnv *env, jclass type) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeResize(JNIEnv *env, jclass type, jint width, jint height) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeSetRefreshRate(JNIEnv *env, jclass type, jint millihertz) {
}
JNIEXPORT jboolean JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeTaskbarContains(JNIEnv *env, jclass type, jfloat x, jfloat y) {
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeOpenApps(JNIEnv *env, jclass type) {
    return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeConfigureControls(JNIEnv *env, jclass type, jint rightPadding, jboolean chinese) {
}
JNIEXPORT jboolean JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeRestoreWindows(JNIEnv *env, jclass type) {
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeControlsVisible(JNIEnv *env, jclass type, jboolean visible) {
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeFullscreen(JNIEnv *env, jclass type) {
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeToggleFullscreen(JNIEnv *env, jclass type) {
    return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeSetSurface(JNIEnv *env, jclass type, jobject surface, jint width, jint height) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeTouch(JNIEnv *env, jclass type, jint id, jint action, jfloat x, jfloat y) {
}
JNIEXPORT jlong JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeCursorState(JNIEnv *env, jclass type) {
    return 0;
}
JNIEXPORT jintArray JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeCursorImage(JNIEnv *env, jclass type) {
    return NULL;
}
JNIEXPORT jboolean JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativePointerLocked(JNIEnv *env, jclass type) {
    return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeRelativePointer(JNIEnv *env, jclass type, jfloat dx, jfloat dy, jint button, jint pressed) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativePointer(JNIEnv *env, jclass type, jfloat x, jfloat y, jint button, jint pressed) {
}
JNIEXPORT jlong JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeCursorPosition_00024arlinux(JNIEnv *env, jclass type) {
    return -1; /* no cursor: no compositor runs here */
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeAxis_00024arlinux(JNIEnv *env, jclass type, jfloat dx, jfloat dy) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeKey_00024arlinux(JNIEnv *env, jclass type, jint evdev, jint pressed) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_ArlinuxActivity_nativeUnicode_00024arlinux(JNIEnv *env, jclass type, jint codepoint) {
}
JNIEXPORT jlong JNICALL Java_io_nortevo_arlinux_AtspiBridge_nativeStart(JNIEnv *env, jobject self, jstring runtime) {
    return 0;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_AtspiBridge_nativeStop(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jlong JNICALL Java_io_nortevo_arlinux_AndroidViewWindow_nativeOpen(JNIEnv *env, jobject self, jstring socket, jstring title, jstring appId, jint initialWidth, jint initialHeight, jboolean acceptsKeyboardFocus, jboolean desktopLayer) {
    return 0;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_AndroidViewWindow_nativeOrientation(JNIEnv *env, jobject self, jstring appId, jint axis) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_AndroidViewWindow_nativeCrop(JNIEnv *env, jclass type, jlong handle, jint x, jint y, jint width, jint height) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_AndroidViewWindow_nativeMinimized(JNIEnv *env, jclass type, jlong handle, jboolean minimized) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_AndroidViewWindow_nativeInputRegion(JNIEnv *env, jclass type, jlong handle, jintArray rectangles) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_AndroidViewWindow_nativeActivate(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jobject JNICALL Java_io_nortevo_arlinux_AndroidViewWindow_nativeSurface(JNIEnv *env, jclass type, jlong handle, jint width, jint height, jint transform) {
    return NULL;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_AndroidViewWindow_nativeClose(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jboolean JNICALL Java_io_nortevo_arlinux_GamepadInput_nativeStart(JNIEnv *env, jclass type, jstring files) {
    return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_GamepadInput_nativeConnect(JNIEnv *env, jclass type, jint slot, jboolean connected) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_GamepadInput_nativeState(JNIEnv *env, jclass type, jint slot, jint buttons, jintArray axes) {
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_GamepadInput_nativeStop(JNIEnv *env, jclass type) {
}
JNIEXPORT jobject JNICALL Java_io_nortevo_arlinux_SandboxDisplayMirror_nativeRootSurface(JNIEnv *env, jobject self, jobject attachedSurfaceControl) {
    return NULL;
}
JNIEXPORT jint JNICALL Java_io_nortevo_arlinux_GuestRuntimeService_nativeStartGuests(JNIEnv *env, jclass type, jstring runtime, jstring nativeLib, jint width, jint height, jstring profileCwd, jobjectArray profileArgv, jobjectArray profileEnv) {
    return -1;
}
JNIEXPORT jint JNICALL Java_io_nortevo_arlinux_GuestRuntimeService_nativeWaitForProfile(JNIEnv *env, jclass type, jint pid) {
    return -1;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_GuestRuntimeService_nativeStopGuests(JNIEnv *env, jclass type) {
}
JNIEXPORT jlong JNICALL Java_io_nortevo_arlinux_RunningTasks_nativeAuthorizeActivation(JNIEnv *env, jclass type, jintArray pids) {
    return 0;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_RunningTasks_nativeRevokeActivation(JNIEnv *env, jclass type, jlong token) {
}
JNIEXPORT jobjectArray JNICALL Java_io_nortevo_arlinux_RunningTasks_nativeWindowRequest(JNIEnv *env, jclass type, jlong handle, jint mode) {
    return NULL;
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_DesktopClipboard_nativeRun(JNIEnv *env, jobject self, jstring socketPath, jint controlFd) {
}

/* Zstandard streams (NativeZstdOutputStream / NativeZstdInputStream), done for real by libzstd. */

JNIEXPORT jlong JNICALL Java_io_nortevo_arlinux_NativeZstdOutputStream_nativeCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) ZSTD_createCCtx();
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_NativeZstdOutputStream_nativeFree(JNIEnv *env, jobject self, jlong encoder) {
    ZSTD_freeCCtx((ZSTD_CCtx *) (intptr_t) encoder);
}
/* Feeds input[offset, offset + length) to the encoder; counts gets {consumed, produced}. Returns what is left to
 * flush (0 once a finish is complete) or -1 on error. */
JNIEXPORT jint JNICALL Java_io_nortevo_arlinux_NativeZstdOutputStream_nativeEncode(JNIEnv *env, jobject self, jlong encoder, jbyteArray input, jint offset, jint length, jbyteArray output, jintArray counts, jboolean finish) {
    jsize capacity = (*env)->GetArrayLength(env, output);
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
    if (in == NULL) return -1;
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, output, NULL);
    if (out == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, input, in, JNI_ABORT);
        return -1;
    }
    ZSTD_inBuffer source = { in + offset, (size_t) length, 0 };
    ZSTD_outBuffer target = { out, (size_t) capacity, 0 };
    size_t status = ZSTD_compressStream2((ZSTD_CCtx *) (intptr_t) encoder, &target, &source,
                                         finish ? ZSTD_e_end : ZSTD_e_continue);
    (*env)->ReleasePrimitiveArrayCritical(env, output, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, input, in, JNI_ABORT);
    if (ZSTD_isError(status)) return -1;
    jint done[2] = { (jint) source.pos, (jint) target.pos };
    (*env)->SetIntArrayRegion(env, counts, 0, 2, done);
    return (jint) status;
}

JNIEXPORT jlong JNICALL Java_io_nortevo_arlinux_NativeZstdInputStream_nativeCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) ZSTD_createDCtx();
}
JNIEXPORT void JNICALL Java_io_nortevo_arlinux_NativeZstdInputStream_nativeFree(JNIEnv *env, jobject self, jlong ctx) {
    ZSTD_freeDCtx((ZSTD_DCtx *) (intptr_t) ctx);
}
/* Decodes input[inOff, inOff + inLen) into output[outOff, outOff + outLen); io gets {consumed, produced}. Returns 0
 * when a frame is complete, a positive hint while more is to come, or -1 on error. */
JNIEXPORT jint JNICALL Java_io_nortevo_arlinux_NativeZstdInputStream_nativeDecompress(JNIEnv *env, jobject self, jlong ctx, jbyteArray input, jint inOff, jint inLen, jbyteArray output, jint outOff, jint outLen, jintArray io) {
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
    if (in == NULL) return -1;
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, output, NULL);
    if (out == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, input, in, JNI_ABORT);
        return -1;
    }
    ZSTD_inBuffer source = { in + inOff, (size_t) inLen, 0 };
    ZSTD_outBuffer target = { out + outOff, (size_t) outLen, 0 };
    size_t status = ZSTD_decompressStream((ZSTD_DCtx *) (intptr_t) ctx, &target, &source);
    (*env)->ReleasePrimitiveArrayCritical(env, output, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, input, in, JNI_ABORT);
    if (ZSTD_isError(status)) return -1;
    jint done[2] = { (jint) source.pos, (jint) target.pos };
    (*env)->SetIntArrayRegion(env, io, 0, 2, done);
    return status > 0x7fffffff ? 0x7fffffff : (jint) status;
}
