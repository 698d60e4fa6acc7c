/*
 * Loads the native gamepad libraries once per process and declares the native calls that create,
 * update and close gamepad handles.
 */
package com.nortevo.arctrl.gamepad

import java.io.File

internal object UhidNative {
    private var loaded = false

    @Synchronized
    fun load(directory: String) {
        if (loaded) {
            return
        }

        // The C++ shared runtime is loaded before the gamepad library.
        System.load(File(directory, "libc++_shared.so").absolutePath)

        System.load(File(directory, "libarctrl_gamepad.so").absolutePath)

        // The flag is set only after both loads succeed, so a failed load is tried again on the
        // next call.
        loaded = true
    }

    external fun create(slot: Int): Long

    external fun update(
        handle: Long,
        buttons: Int,
        lt: Int,
        rt: Int,
        lx: Int,
        ly: Int,
        rx: Int,
        ry: Int,
    )

    external fun close(handle: Long)
}
