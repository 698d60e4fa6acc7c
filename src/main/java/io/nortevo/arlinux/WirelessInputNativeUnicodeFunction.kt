/*
 * Forwards one Unicode code point to the activity's static native unicode call.
 */
package io.nortevo.arlinux

internal class WirelessInputNativeUnicodeFunction : (Int) -> Unit {
    override fun invoke(unicode: Int) {
        ArlinuxActivity.nativeUnicode(unicode)
    }
}
