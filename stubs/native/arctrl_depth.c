/*
 * Stand-in for libarctrl_depth.so: the depth-estimation and hand-landmark networks run on ONNX Runtime, QNN,
 * HiAI, MTK or ncnn, and the Vulkan tensor builder. No NPU or GPU runtime exists here: create calls give no
 * handle (0), status calls report the runtime as unavailable, inference gives empty results.
 */
#include <jni.h>
#include <stddef.h>

static const char UNAVAILABLE[] = "arctrl_depth stand-in: not available on this host";

JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeCreate(JNIEnv *env, jclass type, jstring htpModelPath, jstring qnnRuntimeDir, jint modelWidth, jint modelHeight) {
    return 0;
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeCreateHiAiZipDepth(JNIEnv *env, jclass type, jstring blobPath, jstring onnxPath, jstring cachePath, jint modelWidth, jint modelHeight) {
    return 0;
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeCreateQnnDirectZipDepth(JNIEnv *env, jclass type, jstring modelLibraryPath, jstring weightsPath, jstring contextCachePath, jstring graphName, jstring qnnRuntimeDir, jint modelWidth, jint modelHeight) {
    return 0;
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeCreateInputSlot(JNIEnv *env, jclass type, jlong handle) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeReleaseInputSlot(JNIEnv *env, jclass type, jlong slotHandle) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeCompileZipDepthMtk(JNIEnv *env, jclass type, jstring onnxPath, jstring cachePath, jstring platform, jstring nativeLibDir, jint modelWidth, jint modelHeight) {
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeCreateMtkZipDepth(JNIEnv *env, jclass type, jstring dlaPath, jstring nativeLibDir, jint modelWidth, jint modelHeight, jint boostHint) {
    return 0;
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeCreateNcnnZipDepth(JNIEnv *env, jclass type, jstring paramPath, jstring weightsPath, jstring spirvCachePath, jint modelWidth, jint modelHeight) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeRelease(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jfloatArray JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeInferForDebug(JNIEnv *env, jclass type, jlong handle, jfloatArray inputNhwc) {
    return (*env)->NewFloatArray(env, 0);
}
JNIEXPORT jfloatArray JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeInferInputSlotForDebug(JNIEnv *env, jclass type, jlong handle, jlong slotHandle) {
    return (*env)->NewFloatArray(env, 0);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeBenchmark(JNIEnv *env, jclass type, jlong handle, jint warmupRuns, jint measureRuns) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeProbeWhiteFrame(JNIEnv *env, jclass type, jlong handle) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeBuildInputSlot(JNIEnv *env, jclass type, jlong tensorBuilderHandle, jlong slotHandle, jobject buffer) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativePrepareLayeredInputSlot(JNIEnv *env, jclass type, jlong rendererHandle, jlong frameId, jlong slotHandle, jobject baseBuffer, jobject layerBuffer, jint layerLeft, jint layerTop, jint layerRight, jint layerBottom, jboolean retainSourceForRender) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeProcessInputSlot(JNIEnv *env, jclass type, jlong handle, jlong rendererHandle, jlong frameId, jlong slotHandle) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_ZipDepthProcessor_nativeSubmitInputSlotDepthFrame(JNIEnv *env, jclass type, jlong handle, jlong rendererHandle, jlong frameId, jlong slotHandle) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_QnnHandLandmarkModel_nativeCreate(JNIEnv *env, jobject self, jstring modelDir, jstring runtimeDir) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_QnnHandLandmarkModel_nativeRun(JNIEnv *env, jobject self, jlong handle, jboolean runPalm, jobject input, jbyteArray output) {
}
JNIEXPORT jfloatArray JNICALL Java_com_nortevo_arctrl_QnnHandLandmarkModel_nativeFit(JNIEnv *env, jobject self, jlong handle, jint slot, jboolean restart, jfloat rightScore, jfloatArray points, jlong timestamp) {
    return (*env)->NewFloatArray(env, 0);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_QnnHandLandmarkModel_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
}
JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_VulkanDepthTensorBuilder_nativeCreate(JNIEnv *env, jclass type, jint modelWidth, jint modelHeight) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_VulkanDepthTensorBuilder_nativeRelease(JNIEnv *env, jclass type, jlong handle) {
}
JNIEXPORT jstring JNICALL Java_com_nortevo_arctrl_VulkanDepthTensorBuilder_nativeProbeHardwareBuffer(JNIEnv *env, jclass type, jlong handle, jobject buffer) {
    return (*env)->NewStringUTF(env, UNAVAILABLE);
}
JNIEXPORT jfloatArray JNICALL Java_com_nortevo_arctrl_VulkanDepthTensorBuilder_nativeBuildInputTensor(JNIEnv *env, jclass type, jlong handle, jobject buffer) {
    return (*env)->NewFloatArray(env, 0);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_VulkanDepthTensorBuilder_nativeBuildInputTensorInto(JNIEnv *env, jclass type, jlong handle, jobject buffer, jfloatArray output) {
}
JNIEXPORT jfloatArray JNICALL Java_com_nortevo_arctrl_VulkanDepthTensorBuilder_nativeCaptureFrame(JNIEnv *env, jclass type, jlong handle, jlong frameId, jobject buffer) {
    return (*env)->NewFloatArray(env, 0);
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_VulkanDepthTensorBuilder_nativeReleaseFrame(JNIEnv *env, jclass type, jlong handle, jlong frameId) {
}
