/*
 * Stand-in for libarctrl_mirror.so: the Vulkan mirror and stereo-depth renderers, the sandbox audio capture,
 * the Miracast sink and the AirPlay sender. No GPU, peer or audio source exists here: create calls give no
 * handle (0) (the AirPlay screen mirror's throws the stand-in's own error), status calls report the renderer
 * as unavailable, reads give nothing.
 */
#include <jni.h>
#include <stddef.h>

static const char UNAVAILABLE[] = "arctrl_mirror stand-in: not available on this host";

static jobject unavailable(JNIEnv *env) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (type != NULL) (*env)->ThrowNew(env, type, UNAVAILABLE);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_VulkanMirrorRenderer_nativeCreate(JNIEnv *env, jobject self) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_VulkanMirrorRenderer_nativeRelease(JNIEnv *env, jobject self, jlong handle) {
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanMirrorRenderer_nativeSetSurface(JNIEnv *env, jobject self, jlong handle, jobject surface) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanMirrorRenderer_nativeSetOutputRotation(JNIEnv *env, jobject self, jlong handle, jint degrees) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanMirrorRenderer_nativeSetCropToFill(JNIEnv *env, jobject self, jlong handle, jboolean cropToFill, jfloat cropScaleX, jfloat cropScaleY) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanMirrorRenderer_nativeRenderWaitingFrame(JNIEnv *env, jobject self, jlong handle, jint tick) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanMirrorRenderer_nativeRenderHardwareBuffer(JNIEnv *env, jobject self, jlong handle, jobject hardwareBuffer, jint left, jint top, jint right, jint bottom, jint matrix, jint range, jint transfer) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_SandboxAudioPcmSource_nativeStart(JNIEnv *env, jobject self) {
}
JNIEXPORT jint JNICALL Java_com_nortevo_arctrl_SandboxAudioPcmSource_nativeReadPcm16(JNIEnv *env, jobject self, jobject buffer, jint sampleRate, jint channelCount, jint frameCount, jint timeoutMs) {
    return -1;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_SandboxAudioPcmSource_nativeStop(JNIEnv *env, jobject self) {
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeCreate(JNIEnv *env, jobject self, jint modelWidth, jint modelHeight, jint maxFps, jfloat maxDisparity) {
    return 0;
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeSetSurface(JNIEnv *env, jobject self, jlong handle, jobject surface) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeSetDecoderFrame(JNIEnv *env, jobject self, jlong handle, jlong frameId, jint cropLeft, jint cropTop, jint cropRight, jint cropBottom, jint matrix, jint range, jint transfer) {
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeCaptureSourceFrame(JNIEnv *env, jobject self, jlong handle, jlong frameId, jobject hardwareBuffer) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeRenderFlatStartupFrame(JNIEnv *env, jobject self, jlong handle, jlong frameId, jobject hardwareBuffer) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeReleaseSourceFrame(JNIEnv *env, jobject self, jlong handle, jlong frameId) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeReleaseFrame(JNIEnv *env, jobject self, jlong handle, jlong frameId) {
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeRenderDepthFrame(JNIEnv *env, jobject self, jlong handle, jlong frameId) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeSubmitDepthRender(JNIEnv *env, jobject self, jlong handle, jlong frameId) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeRedrawDepthFrame(JNIEnv *env, jobject self, jlong handle, jlong frameId) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeSubmitDepthForDeviceTest(JNIEnv *env, jobject self, jlong handle, jlong frameId, jfloatArray depth) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeRenderFlatFrame(JNIEnv *env, jobject self, jlong handle, jlong frameId) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeSetStereoDepthEffect(JNIEnv *env, jobject self, jlong handle, jint renderMode) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeSetContentFormat(JNIEnv *env, jobject self, jlong handle, jint contentFormat) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeSetCropToFill(JNIEnv *env, jobject self, jlong handle, jboolean cropToFill, jfloat horizontalPackingCompression, jfloat cropScaleX, jfloat cropScaleY) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_VulkanStereoDepthRenderer_nativeRelease(JNIEnv *env, jobject self, jlong handle) {
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_miracast_MiracastScreenMirror_nativeCreate(JNIEnv *env, jobject self, jstring host, jint port, jboolean wifiDirect) {
    return 0;
}
JNIEXPORT jobject JNICALL Java_com_nortevo_arctrl_miracast_MiracastScreenMirror_nativeStart(JNIEnv *env, jobject self, jlong handle) {
    return unavailable(env);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_miracast_MiracastScreenMirror_nativePcm(JNIEnv *env, jobject self, jlong handle, jobject buffer, jint bytes, jlong captureTimeUs) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_miracast_MiracastScreenMirror_nativeFormat(JNIEnv *env, jobject self, jlong handle, jintArray result) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_miracast_MiracastScreenMirror_nativeCancel(JNIEnv *env, jobject self, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_miracast_MiracastScreenMirror_nativeRelease(JNIEnv *env, jobject self, jlong handle) {
}
JNIEXPORT jlong JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeCreateClient(JNIEnv *env, jclass type, jstring host, jint port) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeDestroyClient(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeConnect(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeSetIoTimeoutSeconds(JNIEnv *env, jclass type, jlong handle, jint seconds) {
}
JNIEXPORT void JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeClose(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeStartScreenMirror(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeStopScreenMirror(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeDestroyScreenMirror(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jobject JNICALL Java_com_nortevo_airplay_AirPlayNative_nativePrepareScreenMirror(JNIEnv *env, jclass type, jlong handle, jboolean requireNonPersistent) {
    return NULL;
}
JNIEXPORT jintArray JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeScreenMirrorVideoFormat(JNIEnv *env, jclass type, jlong handle) {
    return NULL;
}
JNIEXPORT void JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeSendScreenMirrorAudio(JNIEnv *env, jclass type, jlong handle, jbyteArray data, jint offset, jint length) {
}
JNIEXPORT void JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeSendScreenMirrorAudioBuffer(JNIEnv *env, jclass type, jlong handle, jobject data, jint offset, jint length, jlong pts) {
}
JNIEXPORT jlong JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeCreateScreenMirror(JNIEnv *env, jclass type, jstring host, jint port, jint width, jint height, jint bitRate, jint fps, jfloat iFrameIntervalSeconds, jint bitRateMode, jboolean disableBFrames, jboolean prependSpsPpsToIdrFrames, jboolean allowLowLatencyHints, jboolean encoderPriorityEnabled, jboolean operatingRateEnabled, jfloat operatingRateFps, jint statsIntervalFrames, jstring receiverProfile, jstring pairingPin, jstring savedPairingId, jstring savedEd25519PublicHex, jstring savedEd25519SeedHex, jstring handshakeTracePath, jstring receiverName, jstring receiverModel, jstring receiverRmodel, jstring receiverRaopModel, jstring receiverSourceVersion, jstring receiverFeaturesText, jstring receiverRaopFeaturesText, jint receiverSelectedPort, jint receiverRaopPort, jint receiverMirrorPort, jobject pairingPinProvider, jobject pairingCredentialsListener, jobject statsListener, jobject errorListener) {
    unavailable(env);
    return 0;
}
JNIEXPORT jbyteArray JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeGetInfo(JNIEnv *env, jclass type, jlong handle) {
    return NULL;
}
JNIEXPORT jbyteArray JNICALL Java_com_nortevo_airplay_AirPlayNative_nativePairTransientRaw(JNIEnv *env, jclass type, jlong handle) {
    return NULL;
}
JNIEXPORT void JNICALL Java_com_nortevo_airplay_AirPlayNative_nativeStartHapPinPairing(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jbyteArray JNICALL Java_com_nortevo_airplay_AirPlayNative_deriveHappyCastVideoKey(JNIEnv *env, jclass type, jbyteArray channelBind, jlong handle) {
    return NULL;
}
