/*
 * Declares the contract for a source of accessibility nodes: snapshot returns nodes keyed by
 * string, and action, text and selection act on one such node, each reporting a Boolean result and
 * possibly throwing.
 */
package io.nortevo.arlinux

import android.os.Bundle

interface AccessibilityTree : AutoCloseable {
    fun unavailable(): String?
    fun release()
    override fun close()
    @Throws(Exception::class)
    fun snapshot(force: Boolean): Map<String, LocalAccessibility.Node>
    @Throws(Exception::class)
    fun action(node: LocalAccessibility.Node, action: Int, args: Bundle): Boolean
    @Throws(Exception::class)
    fun text(node: LocalAccessibility.Node, text: String, start: Int, end: Int): Boolean
    @Throws(Exception::class)
    fun selection(node: LocalAccessibility.Node, start: Int, end: Int): Boolean
}
