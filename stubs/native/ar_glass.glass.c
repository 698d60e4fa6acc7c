/*
 * Stand-in for the part of libar_glass.so that com.nortevo.arglass.NativeBridge calls: the native
 * USB session on an Android-opened file descriptor, the XREAL/IVR/RayNeo/VITURE report codecs and
 * the XREAL One control channel. No device is reached: sessions and decoders are never created,
 * transfers fail, decoders recognise nothing and queries answer "unavailable".
 */
#include <jni.h>
#include <math.h>

#define NB(name) Java_com_nortevo_arglass_NativeBridge_##name

static void unavailable(JNIEnv *env, const char *what) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (type) (*env)->ThrowNew(env, type, what);
}

static jbyteArray empty_bytes(JNIEnv *env) { return (*env)->NewByteArray(env, 0); }

/* USB session */
JNIEXPORT jlong JNICALL NB(createUsbSession)(JNIEnv *env, jobject self, jint fd, jint vid, jint pid) { return 0; }
JNIEXPORT void JNICALL NB(closeUsbSession)(JNIEnv *env, jobject self, jlong handle) {}
JNIEXPORT jboolean JNICALL NB(usbClaimInterface)(JNIEnv *env, jobject self, jlong handle, jint id) { return JNI_FALSE; }
JNIEXPORT void JNICALL NB(usbReleaseInterface)(JNIEnv *env, jobject self, jlong handle, jint id) {}
JNIEXPORT jint JNICALL NB(usbDeviceSpeed)(JNIEnv *env, jobject self, jlong handle) { return 0; }
JNIEXPORT jint JNICALL NB(usbClearHalt)(JNIEnv *env, jobject self, jlong handle, jint address) { return -1; }
JNIEXPORT jint JNICALL NB(usbEndpointTransfer)(JNIEnv *env, jobject self, jlong handle, jint address,
        jboolean interrupt, jbyteArray buffer, jint timeout, jboolean streaming) { return -1; }
JNIEXPORT void JNICALL NB(usbRecordControlInput)(JNIEnv *env, jobject self, jlong handle, jint address,
        jbyteArray buffer, jint length) {}
JNIEXPORT jint JNICALL NB(usbControlTransfer)(JNIEnv *env, jobject self, jlong handle, jint type, jint request,
        jint value, jint index, jbyteArray buffer, jint timeout) { return -1; }

/* XREAL IMU reports and MCU */
JNIEXPORT jfloatArray JNICALL NB(decodeImuReport)(JNIEnv *env, jobject self, jbyteArray report) { return NULL; }
JNIEXPORT jbyteArray JNICALL NB(xrealMcuExchange)(JNIEnv *env, jobject self, jlong handle, jint channel,
        jbyteArray payload) { return empty_bytes(env); }
JNIEXPORT jboolean JNICALL NB(xrealMcuHeartbeat)(JNIEnv *env, jobject self, jlong handle) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL NB(xrealMcuTimingEndpoint)(JNIEnv *env, jobject self, jlong handle, jint id) { return 0; }
JNIEXPORT void JNICALL NB(closeXrealMcuTimingEndpoint)(JNIEnv *env, jobject self, jlong endpoint) {}
JNIEXPORT jboolean JNICALL NB(xrealPhoneTrackingDisplayMode)(JNIEnv *env, jobject self, jlong handle,
        jboolean helen, jboolean forceUi) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL NB(xrealPhoneTrackingDisplaySettings)(JNIEnv *env, jobject self, jlong handle,
        jboolean helen, jint brightness, jboolean aiHdr) { return JNI_FALSE; }
JNIEXPORT jfloat JNICALL NB(xrealMcuDisplaySetting)(JNIEnv *env, jobject self, jlong handle, jint id,
        jboolean write, jfloat value) { return NAN; }

/* IVR (arpara, LUCI) */
JNIEXPORT jbyteArray JNICALL NB(buildIvrControlCommand)(JNIEnv *env, jobject self, jint command, jint value) {
    return empty_bytes(env);
}
JNIEXPORT jbyteArray JNICALL NB(buildIvrDiagnosticReport)(JNIEnv *env, jobject self, jint command,
        jbyteArray payload, jboolean hidOutput) { return empty_bytes(env); }
JNIEXPORT jint JNICALL NB(decodeIvrControlReply)(JNIEnv *env, jobject self, jbyteArray packet, jint length) { return -1; }
JNIEXPORT jlong JNICALL NB(createIvrImuDecoder)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jbyteArray JNICALL NB(decodeIvrImu)(JNIEnv *env, jobject self, jlong decoder, jbyteArray packet,
        jint length) { return NULL; }
JNIEXPORT void JNICALL NB(closeIvrImuDecoder)(JNIEnv *env, jobject self, jlong decoder) {}

/* RayNeo display VSync */
JNIEXPORT jlong JNICALL NB(createRayneoVsyncDecoder)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlongArray JNICALL NB(observeRayneoVsync)(JNIEnv *env, jobject self, jlong handle, jbyteArray packet,
        jlong tick, jlong host) { return NULL; }
JNIEXPORT void JNICALL NB(closeRayneoVsyncDecoder)(JNIEnv *env, jobject self, jlong handle) {}

/* VITURE Carina configuration */
JNIEXPORT jobject JNICALL NB(decodeVitureCarinaConfiguration)(JNIEnv *env, jobject self, jbyteArray protobuf) {
    unavailable(env, "VITURE Carina configuration decoder unavailable");
    return NULL;
}
JNIEXPORT jfloatArray JNICALL NB(decodeVitureCarinaSensorCoefficients)(JNIEnv *env, jobject self,
        jbyteArray protobuf) { return NULL; }

/* XREAL One control channel */
JNIEXPORT void JNICALL NB(setOneUsbBrokerAddress)(JNIEnv *env, jobject self, jstring address) {}
/* ENETUNREACH: no route to the glasses. */
JNIEXPORT jint JNICALL NB(xrealOneProbeSystemNetwork)(JNIEnv *env, jobject self, jint timeout) { return 101; }
JNIEXPORT jobjectArray JNICALL NB(xrealOneUsbInterfaceDrivers)(JNIEnv *env, jobject self, jint fd, jintArray ids) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}
JNIEXPORT jfloat JNICALL NB(xrealOneDisplaySetting)(JNIEnv *env, jobject self, jint id, jboolean write,
        jfloat value) { return NAN; }
JNIEXPORT jstring JNICALL NB(xrealOneApplyBrightnessPolicy)(JNIEnv *env, jobject self, jboolean lowPersistence,
        jobject cancelled, jint refresh, jfloat luminance, jfloat duty) {
    unavailable(env, "XREAL One control channel unavailable");
    return NULL;
}
JNIEXPORT jint JNICALL NB(xrealOneDpGetCurrentEdid)(JNIEnv *env, jobject self, jstring host, jint port,
        jint connectTimeout, jint readTimeout) { return -1; }
JNIEXPORT jint JNICALL NB(xrealOneDpGetInputMode)(JNIEnv *env, jobject self, jstring host, jint port,
        jint connectTimeout, jint readTimeout) { return -1; }
JNIEXPORT jintArray JNICALL NB(xrealOneDpGetTiming)(JNIEnv *env, jobject self, jstring host, jint port) {
    return (*env)->NewIntArray(env, 0);
}
JNIEXPORT jboolean JNICALL NB(xrealOneDpSetEdid)(JNIEnv *env, jobject self, jstring host, jint port,
        jint edid) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL NB(xrealOneDpSetInputMode)(JNIEnv *env, jobject self, jstring host, jint port,
        jint input, jint connectTimeout, jint readTimeout) { return JNI_FALSE; }
JNIEXPORT jint JNICALL NB(xrealOneOledRefresh)(JNIEnv *env, jobject self, jstring host, jint port,
        jboolean write, jint mode) { return -1; }
JNIEXPORT jstring JNICALL NB(xrealOneSoftwareVersion)(JNIEnv *env, jobject self, jstring host, jint port) {
    unavailable(env, "XREAL One control channel unavailable");
    return NULL;
}
