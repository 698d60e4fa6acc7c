/*
 * Stand-in for libar_glass.so, the AR-glasses driver library (here: the camera of the Beast glasses).
 * No glasses are attached: start gives no handle (0), a frame read gives no bytes.
 */
#include <jni.h>
#include <stddef.h>

JNIEXPORT jlong JNICALL Java_com_nortevo_arglass_BeastCameraNative_start(JNIEnv *env, jobject self, jint javaFd) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_arglass_BeastCameraNative_stop(JNIEnv *env, jobject self, jlong handle) {
}
JNIEXPORT jbyteArray JNICALL Java_com_nortevo_arglass_BeastCameraNative_readFrame(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewByteArray(env, 0);
}
