/*
 * Stand-in for libarctrl_gamepad.so, which creates virtual gamepads through /dev/uhid. No uhid device is
 * opened here: create gives no handle (0), updates and close do nothing.
 */
#include <jni.h>
#include <stddef.h>

JNIEXPORT jlong JNICALL Java_com_nortevo_arctrl_gamepad_UhidNative_create(JNIEnv *env, jobject self, jint slot) {
    return 0;
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_gamepad_UhidNative_update(JNIEnv *env, jobject self, jlong handle, jint buttons, jint lt, jint rt, jint lx, jint ly, jint rx, jint ry) {
}
JNIEXPORT void JNICALL Java_com_nortevo_arctrl_gamepad_UhidNative_close(JNIEnv *env, jobject self, jlong handle) {
}
