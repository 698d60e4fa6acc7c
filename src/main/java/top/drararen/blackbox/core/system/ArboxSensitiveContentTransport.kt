/*
 * Consumes transaction 1 without writing any reply. It checks the interface token, reads and drops
 * a binder, a string and a boolean, and reports the code as handled.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel

import java.util.function.IntSupplier

internal class ArboxSensitiveContentTransport(
    private val descriptor: String,
    private val transactionCounter: IntSupplier,
) {
    fun onTransact(code: Int, data: Parcel): Boolean {
        if (code != 1) return false
        data.enforceInterface(descriptor)
        data.readStrongBinder()
        data.readString()
        data.readBoolean()
        transactionCounter.asInt
        return true
    }
}
