/*
 * Stand-in for the XREAL One binder-route part of libar_glass_lib_3dof.so (the glasses SDK's native
 * side of X1BinderConnection, X1BinderDataRoute and X1DefaultClients). No glasses SDK runs here: it
 * takes no message, has no post-connection messages to send and keeps no connection.
 */
#include <jni.h>

#define X1(cls, name) Java_com_nortevo_arctrl_arglasslib3dof_##cls##_##name

JNIEXPORT void JNICALL X1(X1BinderConnection, nativeDispatchMessage)(JNIEnv *env, jclass cls, jlong callback, jlong connHandle, jint connectionId, jbyteArray payload) {}

JNIEXPORT jobjectArray JNICALL X1(X1BinderDataRoute, nativePostMessages)(JNIEnv *env, jclass cls, jint handheldType) {
    jclass bytes = (*env)->FindClass(env, "[B");
    return bytes == NULL ? NULL : (*env)->NewObjectArray(env, 0, bytes, NULL);
}
JNIEXPORT void JNICALL X1(X1BinderDataRoute, nativeOnMessage)(JNIEnv *env, jclass cls, jint route, jbyteArray message, jobject connection) {}

JNIEXPORT void JNICALL X1(X1DefaultClients, nativeConnected)(JNIEnv *env, jclass cls, jint family, jobject connection) {}
JNIEXPORT void JNICALL X1(X1DefaultClients, nativeDisconnected)(JNIEnv *env, jclass cls) {}
