/*
 * Holds the one registered shell display service and the challenge that authorizes registering it.
 * Every state change goes through a method synchronized on the object. prepare issues a challenge,
 * accepts checks it and a successful register consumes it. A death link clears the service when
 * its process dies.
 */
package io.nortevo.arlinux

import android.os.Binder
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.UUID

object SystemDisplayRegistry {
    /**
     * Local binder that is handed to each registered service through attachHost.
     */
    private val host = Binder()
    private var challenge: String? = null
    private var deadline = 0L
    private var service: ISystemDisplayService? = null

    @Synchronized fun current(): ISystemDisplayService? =
        service?.takeIf { it.asBinder().isBinderAlive }

    // Hands out a one-time challenge that stays valid for 30 seconds
    @Synchronized fun prepare(): String {
        // Reuses the unexpired value, so repeated calls within 30 seconds return the same
        // challenge.
        if (challenge == null || SystemClock.elapsedRealtime() >= deadline) {
            challenge = UUID.randomUUID().toString()
            deadline = SystemClock.elapsedRealtime() + 30_000
        }
        return challenge!!
    }

    @Synchronized fun accepts(value: String?) =
        value != null && value == challenge && SystemClock.elapsedRealtime() < deadline

    @Synchronized fun register(value: String?, binder: IBinder) {
        check(accepts(value)) { "No matching display-service request" }
        val next = ISystemDisplayService.Stub.asInterface(binder)
        check(next.uid() == Process.SHELL_UID) { "Display service must run as shell" }
        next.attachHost(host)
        // The identity check keeps the death of a replaced service from clearing a newer one.
        binder.linkToDeath({ synchronized(this) { if (service?.asBinder() === binder) service = null } }, 0)
        service = next
        // Consuming the challenge makes it single-use, so a new launch needs a fresh prepare.
        challenge = null
        Log.i("ArlinuxSystemDisplay", "Connected shell display service uid=2000")
    }

    @Synchronized fun close() {
        try {
            // Shutting down an already dead service is ignored, and the state is reset either way.
            current()?.shutdown()
        } catch (e: DeadObjectException) {
        } finally {
            service = null
            challenge = null
        }
    }
}
