/*
 * Reads the hosted app's accessibility tree through paged requests on the hosted surface, turns
 * each entry into a node and caches the result. snapshot keeps fetching pages until the host
 * reports no more, requiring every page to carry the first page's snapshot id. It then adds a
 * frame node for the window, links children to parents and fills empty names of clickable or
 * editable nodes from their children. action, text and selection go through the same channel and
 * reset the refresh time, so the next forced snapshot reads again.
 */
package io.nortevo.arlinux

import android.os.Bundle
import android.os.RemoteException
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import top.drararen.blackbox.app.hosted.HostedSurfaceView

/** Exports an app's normal Android accessibility tree through its hosted SurfaceView. */
internal class HostedAccessibility(
    private val hosted: HostedSurfaceView,
    private val windowName: String,
) : AccessibilityTree {
    /**
     * Volatile so close can stop snapshot and action without taking the lock.
     */
    @Volatile private var closed = false
    /**
     * Uptime in milliseconds when the cache was last filled; zero makes the next forced snapshot
     * read again.
     */
    private var refreshed = 0L
    private var nodes: Map<String, LocalAccessibility.Node> = emptyMap()

    @Synchronized
    @Throws(RemoteException::class)
    override fun snapshot(force: Boolean): Map<String, LocalAccessibility.Node> {
        if (closed) return emptyMap()
        val now = SystemClock.uptimeMillis()
        // A non-empty cache is returned unless force is set and it is older than 250 ms, or 5000
        // ms above 512 nodes. For example, a forced call with 600 nodes read 1 s ago still gets
        // the cache.
        if (nodes.isNotEmpty() &&
            (!force ||
                now - refreshed < if (nodes.size > 512) 5_000 else 250)
        )
            return nodes
        val exported = linkedMapOf<String, LocalAccessibility.Node>()
        // Taken from the first page; any later page with another id throws.
        var snapshot = 0L
        var offset = 0
        while (true) {
            val page = Bundle().apply {
                putString("operation", "snapshot")
                putInt("offset", offset)
                putLong("snapshotId", snapshot)
            }
            // A null reply on the first page caches an empty tree, while a null reply after some
            // pages throws rather than returning a partial tree.
            val response = hosted.accessibility(page) ?: if (offset == 0) return emptyMap<String, LocalAccessibility.Node>().also {
                nodes = it; refreshed = now
            } else throw IllegalStateException("Hosted accessibility disconnected mid-snapshot")
            val bundles = response.getParcelableArrayList<Bundle>("nodes")
                ?: throw IllegalStateException("Hosted accessibility page has no nodes")
            if (offset == 0) snapshot = response.getLong("snapshotId") else if (snapshot != response.getLong("snapshotId")) throw IllegalStateException("Hosted accessibility snapshot changed mid-read")
            val hasMore = response.getBoolean("hasMore")
            // An empty page that claims more would never advance the offset, so it throws.
            if (bundles.isEmpty() && hasMore) throw IllegalStateException("Invalid hosted accessibility page")
            for (b in bundles) {
            val n = LocalAccessibility.Node()
            n.id = b.getString("id", ""); n.parent = b.getString("parent", "root")
            n.name = b.getString("name", ""); n.text = b.getString("text", "")
            n.description = b.getString("description", ""); n.className = b.getString("class", "")
            n.viewId = b.getString("viewId", "")
            n.enabled = b.getBoolean("enabled"); n.visible = b.getBoolean("visible")
            n.editable = b.getBoolean("editable"); n.password = b.getBoolean("password")
            n.focusable = b.getBoolean("focusable"); n.focused = b.getBoolean("focused")
            n.checked = b.getBoolean("checked"); n.checkable = b.getBoolean("checkable")
            n.selected = b.getBoolean("selected")
            // Bounds are set only when exactly four ints arrive.
            b.getIntArray("bounds")?.takeIf { it.size == 4 }?.let { n.bounds.set(it[0], it[1], it[2], it[3]) }
            b.getIntegerArrayList("actions")?.let(n.actions::addAll)
            b.getStringArrayList("actionNames")?.let(n.actionNames::addAll)
            // The host sends UTF-16 indexes, which are stored as code point counts: in "a😀b",
            // UTF-16 offset 3 becomes 2.
            n.selectionStart = codePointOffset(n.text, b.getInt("selectionStart", -1))
            n.selectionEnd = codePointOffset(n.text, b.getInt("selectionEnd", -1))
            // role runs last because it reads the password, editable, class and text fields set
            // above.
            n.role = role(n); exported[n.id] = n
            }
            offset += bundles.size
            if (!hasMore) break
        }
        // The frame is added only when something was exported; it is visible if any node is, with
        // bounds spanning all visible nodes.
        if (exported.isNotEmpty()) {
            // Synthetic frame node that adopts every top-level node of the hosted window.
            val app = LocalAccessibility.Node()
            app.id = "window"; app.parent = "root"; app.name = windowName; app.role = "frame"
            app.enabled = true
            for (n in exported.values) {
                app.visible = app.visible || n.visible; if (n.visible) app.bounds.union(n.bounds)
                // Top-level nodes move under the frame, so the tree has one child of root.
                if (n.parent == "root") n.parent = app.id
            }
            exported[app.id] = app
        }
        // Children are linked after reparenting; a node whose parent id was not exported stays
        // unattached.
        for (n in exported.values) exported[n.parent]?.children?.add(n.id)
        for (n in exported.values) {
            if (!n.editable && !n.actions.contains(AccessibilityNodeInfo.ACTION_CLICK)) continue
            val label = StringBuilder()
            for (id in n.children) {
                val child = exported[id] ?: continue
                // Hidden, password and editable children are skipped, so their text never becomes
                // part of a parent's name.
                if (!child.visible || child.password || child.editable) continue
                if (child.name.isNotEmpty()) label.append(if (label.isEmpty()) "" else " ").append(child.name)
                // A panel holding a push button is promoted to a push button.
                if (n.role == "panel" && child.role == "push button") n.role = "push button"
            }
            // An existing name is kept; joined child names are used only when it is empty.
            if (n.name.isEmpty()) n.name = label.toString()
        }
        // The time is read again here, so the cache age counts from the end of the read.
        nodes = exported; refreshed = SystemClock.uptimeMillis(); return nodes
    }

    override fun unavailable() = ""

    @Synchronized
    @Throws(RemoteException::class)
    override fun action(node: LocalAccessibility.Node, action: Int, args: Bundle): Boolean {
        // The frame node has no counterpart in the host, so actions on it return false.
        if (closed || !node.enabled || node.id == "window") return false
        val request = Bundle().apply {
            putString("operation", "action")
            putString("node", node.id)
            putInt("action", action)
            putBundle("arguments", args)
        }
        val result = hosted.accessibility(request)?.getBoolean("result") == true
        // Clearing refreshed lets the next forced snapshot show the action's effect.
        refreshed = 0
        return result
    }

    @Synchronized
    @Throws(RemoteException::class)
    override fun text(node: LocalAccessibility.Node, text: String, start: Int, end: Int): Boolean {
        if (!node.editable) return false
        // Positions are code points; a negative start replaces the whole text. For "hello" with
        // start 1, end 3 and "XY", the result is "hXYlo".
        val value = if (start < 0) text else {
            val size = node.text.codePointCount(0, node.text.length)
            // Bad ranges return false without contacting the host.
            if (end < start || end > size) return false
            node.text.substring(0, node.text.offsetByCodePoints(0, start)) +
                text + node.text.substring(node.text.offsetByCodePoints(0, end))
        }
        return action(node, AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply { putCharSequence(
            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value) })
    }

    @Synchronized
    @Throws(RemoteException::class)
    override fun selection(node: LocalAccessibility.Node, start: Int, end: Int): Boolean {
        val size = node.text.codePointCount(0, node.text.length)
        if (node.password || start < 0 || end < start || end > size) return false
        return action(node, AccessibilityNodeInfo.ACTION_SET_SELECTION, Bundle().apply {
            // Converts code point positions back to UTF-16 indexes, the inverse of
            // codePointOffset.
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, node.text.offsetByCodePoints(0, start))
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, node.text.offsetByCodePoints(0, end))
        })
    }

    /**
     * Only stops further calls; the cache is cleared by release.
     */
    override fun close() { closed = true }
    @Synchronized
    override fun release() { nodes = emptyMap() }
    companion object {
        /**
         * Any index outside the text, including the -1 default, yields -1.
         */
        private fun codePointOffset(text: String, utf16: Int): Int =
            if (utf16 in 0..text.length) text.codePointCount(0, utf16) else -1

        // Maps Android widget state and class names to accessibility role names.
        private fun role(node: LocalAccessibility.Node): String = when {
            node.password -> "password text"
            node.editable -> "entry"
            node.className.endsWith("CheckBox") -> "check box"
            node.className.endsWith("RadioButton") -> "radio button"
            // These suffixes are tested before "Button", because "RadioButton" and "ToggleButton"
            // also end with it.
            node.className.endsWith("Switch") || node.className.endsWith("ToggleButton") -> "toggle button"
            node.className.endsWith("Button") -> "push button"
            node.className.endsWith("WebView") -> "document web"
            node.className.endsWith("ProgressBar") -> "progress bar"
            node.className.endsWith("ImageView") -> "image"
            // An unmatched class becomes a panel when it has no text, otherwise text.
            node.text.isEmpty() -> "panel"
            else -> "text"
        }
    }
}
