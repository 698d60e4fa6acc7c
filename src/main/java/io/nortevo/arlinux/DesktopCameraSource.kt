/*
 * Lists the camera background choices with their title resources; FRONT and BACK are phone
 * cameras, and those two plus BEAST need camera permission.
 */
package io.nortevo.arlinux

enum class DesktopCameraSource(val title: Int) {
    OFF(R.string.camera_background_off),
    EYE(R.string.camera_background_eye),
    BEAST(R.string.camera_background_beast),
    FRONT(R.string.camera_background_front),
    BACK(R.string.camera_background_back);

    val phone get() = this == FRONT || this == BACK
    val needsCameraPermission get() = phone || this == BEAST
}
