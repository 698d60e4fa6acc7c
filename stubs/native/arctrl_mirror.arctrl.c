/*
 * Stand-in for the USB display and USB video parts of libarctrl_mirror.so: the adapters' USB
 * transports (NativeUsb), the AVC encoder session that feeds them (NativeAvcSession) and the USB-C
 * H.264 link (NativeUsbVideo). No adapter or peer is attached on this host: nothing opens, handles
 * stay 0, probes find nothing and sessions report that they have ended.
 */
#include <jni.h>

#define USB(name) Java_com_nortevo_usbdisplay_nativeio_NativeUsb_##name
#define AVC(name) Java_com_nortevo_usbdisplay_nativeio_NativeAvcSession_##name
#define VIDEO(name) Java_com_nortevo_usbvideo_NativeUsbVideo_##name

JNIEXPORT jlong JNICALL USB(createActions)(JNIEnv *env, jclass cls, jint fd, jint controlIn, jint controlOut, jint videoOut) { return 0; }
JNIEXPORT jlong JNICALL USB(createSage)(JNIEnv *env, jclass cls, jint fd) { return 0; }
JNIEXPORT jint JNICALL USB(readControl)(JNIEnv *env, jclass cls, jlong handle, jbyteArray buffer, jint timeoutMs) { return 0; }
JNIEXPORT void JNICALL USB(sendControl)(JNIEnv *env, jclass cls, jlong handle, jbyteArray bytes) {}
JNIEXPORT void JNICALL USB(finishVideo)(JNIEnv *env, jclass cls, jlong handle) {}
JNIEXPORT jstring JNICALL USB(metrics)(JNIEnv *env, jclass cls, jlong handle) { return (*env)->NewStringUTF(env, "no USB transport"); }
JNIEXPORT void JNICALL USB(close)(JNIEnv *env, jclass cls, jlong handle) {}

JNIEXPORT jlong JNICALL AVC(nativeCreate)(JNIEnv *env, jclass cls, jlong usbHandle, jint width, jint height, jint frameRate, jint bitrate, jboolean hidTransport, jint appMagic) { return 0; }
JNIEXPORT jobject JNICALL AVC(nativeSurface)(JNIEnv *env, jclass cls, jlong handle) { return NULL; }
JNIEXPORT void JNICALL AVC(nativeStart)(JNIEnv *env, jclass cls, jlong handle) {}
JNIEXPORT void JNICALL AVC(nativeRequestSyncFrame)(JNIEnv *env, jclass cls, jlong handle) {}
JNIEXPORT jlongArray JNICALL AVC(nativeCounters)(JNIEnv *env, jclass cls, jlong handle) { return (*env)->NewLongArray(env, 3); }
JNIEXPORT jstring JNICALL AVC(nativeLastError)(JNIEnv *env, jclass cls, jlong handle) { return NULL; }
JNIEXPORT void JNICALL AVC(nativeCapture)(JNIEnv *env, jclass cls, jlong handle) {}
JNIEXPORT jbyteArray JNICALL AVC(nativeCaptured)(JNIEnv *env, jclass cls, jlong handle) { return (*env)->NewByteArray(env, 0); }
JNIEXPORT void JNICALL AVC(nativeClose)(JNIEnv *env, jclass cls, jlong handle) {}

JNIEXPORT jboolean JNICALL VIDEO(switchAccessory)(JNIEnv *env, jclass cls, jint fd, jstring model, jstring description) { return JNI_FALSE; }
JNIEXPORT jintArray JNICALL VIDEO(probe)(JNIEnv *env, jclass cls, jint fd, jint input, jint output) { return NULL; }
JNIEXPORT jlong JNICALL VIDEO(sender)(JNIEnv *env, jclass cls, jint fd, jint output, jint width, jint height, jint fps, jstring encoder, jboolean audio) { return 0; }
JNIEXPORT jobject JNICALL VIDEO(inputSurface)(JNIEnv *env, jclass cls, jlong handle) { return NULL; }
JNIEXPORT void JNICALL VIDEO(pushPcm)(JNIEnv *env, jclass cls, jlong handle, jobject pcm, jint offset, jint size, jlong captureUs) {}
JNIEXPORT jlong JNICALL VIDEO(receiver)(JNIEnv *env, jclass cls, jint fd, jint input, jint output, jobject surface, jint width, jint height, jint fps, jobjectArray tuning) { return 0; }
JNIEXPORT jint JNICALL VIDEO(state)(JNIEnv *env, jclass cls, jlong handle) { return -1; }
JNIEXPORT void JNICALL VIDEO(close)(JNIEnv *env, jclass cls, jlong handle) {}
