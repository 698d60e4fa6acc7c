/*
 * Stand-in for libar_glass_lib_3dof.so, the glasses' 3DoF tracking, sensor calibration, renderer and X1 SDK
 * binder runtime. No glasses, renderer or runtime exist here: create calls give no handle (0), status calls
 * report the runtime as unavailable, queries give nothing.
 */
#include <jni.h>
#include <stddef.h>

static const char UNAVAILABLE[] = "ar_glass_lib_3dof stand-in: not available on this host";

JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1SdkService_nativeBeginOneControlLifetime(JNIEnv *env, jobject self) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1SdkService_nativeStartSdkSingleQueue(JNIEnv *env, jclass type) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1SdkService_nativeStopSdkSingleQueue(JNIEnv *env, jclass type) {
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1SdkService_nativeStartOneControlStage(JNIEnv *env, jclass type, jboolean applyOneScreenDefaults, jboolean requireDpInputReadback) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1SdkService_nativeStopOneControlStage(JNIEnv *env, jclass type) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1SdkService_nativeCancelOneControlStartup(JNIEnv *env, jclass type) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1BinderConnection_nativeDispatchMessage(JNIEnv *env, jclass type, jlong callback, jlong connHandle, jint connectionId, jbyteArray payload) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingInput_nativeCalibratedSample(JNIEnv *env, jclass type, jlong handle, jlong correctionHandle, jlong hostTimestampNanos, jlong deviceTimestampNanos, jlong sensorTimestampNanos, jlong measurementDelayNanos, jfloatArray angularVelocity, jfloatArray acceleration, jfloatArray magneticField, jfloat temperatureCelsius, jint dataMask) {
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingInput_nativeInitialize(JNIEnv *env, jclass type, jlong handle, jbyteArray factory, jfloatArray temperature, jbyteArray factoryBias, jint hardwareKind, jbyteArray imuProtocolResponse, jint width, jint height, jint refreshHz, jboolean singleBuffer, jlong mcuTimingEndpoint, jboolean fullSbs) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingInput_nativeInitializeCalibrated(JNIEnv *env, jclass type, jlong handle, jint width, jint height, jint refreshHz, jfloat left, jfloat right, jfloat top, jfloat bottom, jdouble samplePeriod, jfloatArray sensorFromEye, jboolean singleBuffer, jlong mcuTimingEndpoint, jboolean reportsDisplayVsync, jboolean rayNeoSyncFusion, jboolean fullSbs, jfloat thundercomputeSbsAspect) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingInput_nativeInitializeDevicePose(JNIEnv *env, jclass type, jlong handle, jint width, jint height, jint refreshHz, jfloat left, jfloat right, jfloat top, jfloat bottom, jdouble samplePeriod, jboolean singleBuffer, jboolean fullSbs) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingInput_nativeReconfigureDisplay(JNIEnv *env, jclass type, jlong handle, jint width, jint height, jint refreshHz) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingInput_nativeSample(JNIEnv *env, jclass type, jlong handle, jlong hostTimestampNanos, jbyteArray report) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingInput_nativeDevicePose(JNIEnv *env, jclass type, jlong handle, jlong hostTimestampNanos, jlong deviceTimestampNanos, jfloatArray orientationXyzw) {
}
JNIEXPORT jboolean JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingInput_nativeDeviceVsyncReady(JNIEnv *env, jclass type, jlong handle) {
    return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingInput_nativeDisplayVsync(JNIEnv *env, jclass type, jlong handle, jlong hostTimestampNanos, jlong deviceTimestampNanos) {
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingInput_nativeUpdateReportCalibration(JNIEnv *env, jclass type, jlong handle, jfloatArray temperature, jbyteArray factoryBiasRecord, jfloatArray magneticMatrix, jfloatArray magneticBias) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibrarySensorCalibration_nativeCreate(JNIEnv *env, jclass type, jfloatArray accelBias, jfloatArray gyroBias, jfloatArray magBias, jfloatArray accelMatrix, jfloatArray gyroMatrix, jfloatArray magMatrix, jfloatArray sensitivity, jfloatArray temperature, jint flags, jboolean temperatureUsesVitureGrid) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibrarySensorCalibration_nativeDestroy(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jfloatArray JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibrarySensorCalibration_nativeCorrect(JNIEnv *env, jclass type, jlong handle, jfloatArray acceleration, jfloatArray gyro, jfloatArray magnetic, jfloat temperature) {
    return NULL;
}
JNIEXPORT jobjectArray JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1BinderDataRoute_nativePostMessages(JNIEnv *env, jclass type, jint handheldType) {
    return NULL;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1BinderDataRoute_nativeOnMessage(JNIEnv *env, jclass type, jint connectionId, jbyteArray message, jobject connection) {
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingSession_nativeCreate(JNIEnv *env, jclass type) {
    return 0;
}
JNIEXPORT jfloatArray JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingSession_nativeSample(JNIEnv *env, jclass type, jlong handle, jlong hostTimestampNanos, jlong deviceTimestampNanos, jlong sensorTimestampNanos, jfloatArray angularVelocity, jfloatArray acceleration, jfloatArray magneticField, jfloat temperaturecelsius, jint dataMask) {
    return NULL;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_LibraryTrackingSession_nativeDestroy(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeCreate(JNIEnv *env, jclass type, jobject context, jobject applicationContext) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeReleaseUsb(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeAttachSurface(JNIEnv *env, jclass type, jlong handle, jobject surface) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeSetProducerSurface(JNIEnv *env, jclass type, jlong handle, jobject surface) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeClearProducerSurface(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeDetachSurface(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeInitializeOne(JNIEnv *env, jclass type, jlong handle, jboolean requestedSingleBuffer, jobject eventListener) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeSignalOneDpReady(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeCancelOneStartup(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jboolean JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeIsRunning(JNIEnv *env, jclass type, jlong handle) {
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeOutputPresented(JNIEnv *env, jclass type, jlong handle) {
    return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeSetSingleBufferMode(JNIEnv *env, jclass type, jlong handle, jboolean enabled) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeSetGraphicsApi(JNIEnv *env, jclass type, jlong handle, jboolean vulkan) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeEnableGridObserver(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeSetObserverFragmentShader(JNIEnv *env, jclass type, jlong handle, jstring fragmentSource) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeSetObserverObject(JNIEnv *env, jclass type, jlong handle, jfloat x, jfloat y, jfloat z, jfloat size, jboolean anchored) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeSetPreferredDisplayRefreshRate(JNIEnv *env, jclass type, jlong handle, jint refreshRate) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeRecenter(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jboolean JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeStartImuReplay(JNIEnv *env, jclass type, jlong handle, jstring path, jint sourceHz) {
    return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeStartSitJoinCapture(JNIEnv *env, jclass type, jlong handle, jstring path, jint predictMs) {
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeGetStats(JNIEnv *env, jclass type, jlong handle) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeDumpFault(JNIEnv *env, jclass type, jlong handle, jstring reason) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeDestroy(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRenderer_nativeTimingCalibration(JNIEnv *env, jclass type, jlong value) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRendering_nativeStart(JNIEnv *env, jclass type, jlong outputHandle, jint kind, jlongArray graphics) {
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRendering_nativeVulkanCreate(JNIEnv *env, jclass type, jlong outputHandle, jint operation, jlongArray values) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRendering_nativeAcquire(JNIEnv *env, jclass type, jlong outputHandle, jlongArray metadata, jfloatArray poses) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRendering_nativeAcquireExternal(JNIEnv *env, jclass type, jlong outputHandle, jlongArray metadata, jfloatArray poses) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRendering_nativeAction(JNIEnv *env, jclass type, jlong outputHandle, jint action) {
}
JNIEXPORT jobject JNICALL Java_com_nortevo_arctrl_arglasslib3dof_NativeRendering_nativeCreateExternalSurface(JNIEnv *env, jclass type, jlong outputHandle, jint width, jint height) {
    return NULL;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1DefaultClients_nativeConnected(JNIEnv *env, jclass type, jint family, jobject connection) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_arglasslib3dof_X1DefaultClients_nativeDisconnected(JNIEnv *env, jclass type) {
}
