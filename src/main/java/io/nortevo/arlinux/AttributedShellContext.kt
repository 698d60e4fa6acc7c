package io.nortevo.arlinux

import android.content.AttributionSource
import android.content.Context

// Attributes calls to the shell uid (2000).
internal class AttributedShellContext(base: Context) : ShellContext(base) {
    /**
     * Keeps this context's package name alongside the shell uid.
     */
    override fun getAttributionSource(): AttributionSource =
        AttributionSource.Builder(2000).setPackageName(packageName).build()
}
