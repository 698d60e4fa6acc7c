/*
 * Temporarily makes the host's `SystemInputMethodService` component the system default keyboard,
 * then restores the prior one. It uses `cmd input_method` and `settings get secure`. `configure`
 * with `active` true records the caller-supplied prior id and enabled flag, then enables and
 * selects the component. `active` false, or `close`, reverses this. Every command is checked by
 * rereading the settings.
 */
package io.nortevo.arlinux

import android.os.Bundle
import java.util.concurrent.TimeUnit

internal class SystemImeLease(hostPackage: String) {
    private val component = SystemInputMethodService.component(hostPackage)
    /**
     * Non-null only while the lease holds the selection; it is the id to restore.
     */
    private var previous: String? = null
    private var previouslyEnabled = false

    fun state(): Bundle = Bundle().apply {
        putString("selected", selected())
        putBoolean("enabled", enabled())
    }

    private fun enabled(): Boolean =
        setting("enabled_input_methods").split(':').any { it.substringBefore(';') == component }

    private fun selected(): String = setting("default_input_method")

    fun configure(prior: String, enabled: Boolean, active: Boolean) {
        // The prior id must be real and must not be the component itself, or restoring would be
        // meaningless.
        require(prior.isNotEmpty() && prior != component) { "Missing previous system input method" }
        if (!active) {
            restore(prior, enabled)
            previous = null
            return
        }
        // A repeat activation while held and still selected is a no-op, keeping the first recorded
        // prior.
        if (previous != null && selected() == component) return
        previous = prior
        previouslyEnabled = enabled
        try {
            command("enable", component)
            command("set", component)
        } catch (e: Exception) {
            try {
                close()
            } catch (suppressed: Exception) {
                e.addSuppressed(suppressed)
            }
            throw e
        }
    }

    private fun restore(prior: String, wasEnabled: Boolean) {
        // The prior is reselected only while the component is still selected. The component is
        // disabled only if it was not enabled before.
        if (selected() == component) command("set", prior)
        if (!wasEnabled) command("disable", component)
    }

    fun close() {
        previous?.let { restore(it, previouslyEnabled) }
        previous = null
    }

    private fun setting(name: String): String =
        execute("/system/bin/settings", "get", "secure", name).trim().takeUnless { it == "null" }.orEmpty()

    private fun command(operation: String, id: String) {
        execute("/system/bin/cmd", "input_method", "ime", operation, id)
        // The result is verified by rereading settings. An unrecognised operation always fails the
        // check.
        val ok = when (operation) {
            "enable" -> enabled()
            "set" -> selected() == id
            "disable" -> !enabled()
            else -> false
        }
        check(ok) { "System input method $operation was not applied" }
    }

    private fun execute(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        try {
            // Output is read only after the process exits within 5 seconds. The `finally` block
            // kills it on timeout or on any other failure.
            check(process.waitFor(5, TimeUnit.SECONDS)) { "System keyboard command timed out" }
            val output = process.inputStream.bufferedReader().use { it.readText() }
            check(process.exitValue() == 0) { "System keyboard command failed: $output" }
            return output
        } finally {
            if (process.isAlive) process.destroyForcibly()
        }
    }
}
