/*
 * Wraps a base context as a ShellContext whose attribution source pairs the shell uid with this
 * package's name.
 */
package io.nortevo.arlinux

import android.content.AttributionSource
import android.content.Context
import android.os.Process

// Attributes calls to the shell uid.
internal class AttributedShellContext(base: Context) : ShellContext(base) {
    /**
     * A fresh source is built on every call.
     */
    override fun getAttributionSource(): AttributionSource =
        AttributionSource.Builder(Process.SHELL_UID).setPackageName(packageName).build()
}
