/*
 * Serves a small binder interface identified by the descriptor arbox.IWindowPolicy and answers
 * seven numbered transaction codes. Codes 1, 5, 6 and 7 compute a reply from display overrides,
 * orientation rules, task descriptions or hosted-token checks. Codes 2, 3 and 4 forward activity
 * finish, resume and destroy events for a token to BActivityManager and
 * ArboxActivityLifecycleCallbacks. Every handled code writes writeNoException first, then its
 * values in a fixed order the caller must read back the same way.
 */
package top.drararen.blackbox.core

import android.app.ActivityManager
import android.graphics.Point
import android.os.Binder
import android.os.Parcel

import top.drararen.blackbox.app.ArctrlSandboxMirrorProjection
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.HostedActivities
import top.drararen.blackbox.fake.frameworks.BActivityManager
import top.drararen.blackbox.fake.service.ArboxActivityLifecycleCallbacks
import top.drararen.blackbox.utils.compat.TaskDescriptionCompat

class ArboxWindowPolicyBinder : Binder() {

    init {
        // A null owner makes queryLocalInterface return null, so callers go through transact, and
        // the descriptor set here is what enforceInterface checks.
        attachInterface(null, DESCRIPTOR)
    }

    /**
     * Returns false for any unknown code so the transaction is reported as unhandled.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Throws SecurityException when the caller wrote a different interface token.
        data.enforceInterface(DESCRIPTOR)
        when (code) {
            // Display size override and the pinned direct output display id
            1 -> {
                // Starts at -1,-1 so only a real override yields positive values; left untouched,
                // hasSize is false and 0,0 is sent.
                val displaySize = Point(-1, -1)
                ArctrlSandboxMirrorProjection.patchDisplaySizePointIfNeeded(displaySize)
                val hasSize = displaySize.x > 0 && displaySize.y > 0
                reply!!.writeNoException()
                reply.writeBoolean(hasSize)
                reply.writeInt(if (hasSize) displaySize.x else 0)
                reply.writeInt(if (hasSize) displaySize.y else 0)
                // This boolean is always true; the display id that follows is -1 when there is no
                // app config or pin state.
                reply.writeBoolean(true)
                reply.writeInt(BActivityThread.getAppConfig()?.sandboxPinState?.directOutputDisplayId ?: -1)
                return true
            }

            2 -> {
                val token = data.readStrongBinder()
                // The token is forwarded as read, without a null check.
                BActivityManager.get().onFinishActivity(token)
                reply!!.writeNoException()
                return true
            }

            3 -> {
                val token = data.readStrongBinder()
                BActivityManager.get().onActivityResumed(token)
                // BActivityManager is told before the lifecycle callbacks here.
                ArboxActivityLifecycleCallbacks.onResumed(token)
                reply!!.writeNoException()
                return true
            }

            4 -> {
                val token = data.readStrongBinder()
                // On destroy the lifecycle callbacks run before BActivityManager, the reverse of
                // code 3.
                ArboxActivityLifecycleCallbacks.onDestroyed(token)
                BActivityManager.get().onActivityDestroyed(token)
                reply!!.writeNoException()
                return true
            }

            5 -> {
                val token = data.readStrongBinder()
                val requested = data.readInt()
                reply!!.writeNoException()
                // The reply is the sanitized orientation for this token, which may differ from the
                // requested value.
                reply.writeInt(
                    ArctrlSandboxMirrorProjection.sanitizeHostRequestedOrientation(
                        token,
                        requested
                    )
                )
                return true
            }

            6 -> {
                // The description may be null; the reply carries whatever
                // TaskDescriptionCompat.fix returns for it.
                val description = data.readTypedObject(ActivityManager.TaskDescription.CREATOR)
                reply!!.writeNoException()
                reply.writeTypedObject(TaskDescriptionCompat.fix(description), 0)
                return true
            }

            // Hides tokens that belong to locally hosted activities
            7 -> {
                val token = data.readStrongBinder()
                reply!!.writeNoException()
                // A locally hosted token is answered with null, any other token is echoed back
                // unchanged.
                reply.writeStrongBinder(if (HostedActivities.usesLocalToken(token)) null else token)
                return true
            }

            else -> return false
        }
    }

    companion object {
        private const val DESCRIPTOR = "arbox.IWindowPolicy"
    }
}
