/*
 * Owns one native gamepad handle for a slot: construction loads the libraries and creates it,
 * update forwards input, and close frees it.
 */
package com.nortevo.arctrl.gamepad

internal class UhidGamepad(nativeLibraryDirectory: String, slot: Int) : AutoCloseable {
    private var handle: Long

    init {
        UhidNative.load(nativeLibraryDirectory)

        handle = UhidNative.create(slot)
    }

    fun update(buttons: Int, lt: Int, rt: Int, lx: Int, ly: Int, rx: Int, ry: Int) {
        check(handle != 0L)

        UhidNative.update(handle, buttons, lt, rt, lx, ly, rx, ry)
    }

    override fun close() {
        if (handle != 0L) {
            UhidNative.close(handle)

            // Zeroing the handle makes a later close do nothing and makes update fail its check.
            handle = 0
        }
    }
}
