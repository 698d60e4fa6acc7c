/*
 * Stand-in for libairplay_receiver.so, the AirPlay receiver protocol stack. Nothing is started here: start gives
 * no handle (0), stop does nothing.
 */
#include <jni.h>
#include <stddef.h>

JNIEXPORT jlong JNICALL Java_io_nortevo_airplayreceiver_AirPlayReceiver_start(JNIEnv *env, jobject self, jstring name, jstring deviceId, jstring keyPath, jint width, jint height, jboolean hevc, jobject surface) {
    return 0;
}
JNIEXPORT void JNICALL Java_io_nortevo_airplayreceiver_AirPlayReceiver_stop(JNIEnv *env, jobject self, jlong handle) {
}
