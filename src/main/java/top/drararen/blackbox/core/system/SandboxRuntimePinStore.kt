/*
 * Keeps the one runtime pin state that all live sandbox processes must share. While processes are
 * live, a request for a different state throws; otherwise the requested state, or the inherited
 * one, is adopted. Stored and returned states pass through ArctrlSandboxPinState.copyOf. The class
 * does no locking of its own.
 */
package top.drararen.blackbox.core.system

import android.content.Intent

import top.drararen.blackbox.app.ArctrlSandboxPinState

class SandboxRuntimePinStore {
    private var state: ArctrlSandboxPinState? = null

    /**
     * Returns the empty state until something has been stored.
     */
    fun current(): ArctrlSandboxPinState =
        state?.let { ArctrlSandboxPinState.copyOf(it) } ?: ArctrlSandboxPinState.empty()

    fun resolveLaunch(
        intent: Intent?,
        inherited: ArctrlSandboxPinState?,
        hasLiveProcesses: Boolean,
    ): ArctrlSandboxPinState {
        val requested = ArctrlSandboxPinState.snapshotFromIntent(intent)
        // With live processes, an unset state is first seeded from the inherited one; then a
        // differing request throws, while an equal or absent request returns the active state.
        if (hasLiveProcesses) {
            ensureInitialized(inherited)
            val active = checkNotNull(state)
            if (requested != null && active != requested) throw conflict(requested)
            return ArctrlSandboxPinState.copyOf(active)
        }
        // With no live processes, a request replaces the state outright.
        if (requested != null) state = ArctrlSandboxPinState.copyOf(requested)
        else ensureInitialized(inherited)
        return current()
    }

    fun claimForProcess(
        requested: ArctrlSandboxPinState?,
        hasLiveProcesses: Boolean,
    ): ArctrlSandboxPinState {
        // A null request goes through copyOf before the comparison as well.
        val normalized = ArctrlSandboxPinState.copyOf(requested)
        val active = state
        // Only an existing state with live processes can conflict; otherwise the request
        // overwrites the state even if it differs.
        if (active != null && hasLiveProcesses) {
            if (active != normalized) throw conflict(normalized)
        } else {
            state = normalized
        }
        return current()
    }

    private fun ensureInitialized(persisted: ArctrlSandboxPinState?) {
        if (state == null) state = ArctrlSandboxPinState.copyOf(persisted)
    }

    /**
     * The message carries both the active and the requested state.
     */
    private fun conflict(requested: ArctrlSandboxPinState?): IllegalStateException {
        return IllegalStateException(
            "Sandbox runtime mode is already active; close all sandbox apps before switching; " +
                "active=$state; requested=$requested"
        )
    }
}
