/*
 * Mirrors an accessibility tree held by a remote host, reached only through the request callback,
 * and sends text, selection and other actions back to it. snapshot pulls the tree in pages and
 * keeps them together with a snapshot id, then adds a synthetic window node, links children to
 * parents and gives clickable or editable nodes names taken from their children. The result is
 * cached for a short time. Every public method except close is synchronized on the instance.
 * Callers work with offsets counted in code points, which are converted to and from the UTF-16
 * indices the host uses.
 */
package io.nortevo.arlinux

import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo

internal class RemoteAccessibility(
    private val request: (Bundle) -> Bundle?,
    private val windowName: String,
    private val mapBounds: (Rect) -> Unit = {},
) : AccessibilityTree {
    @Volatile private var closed = false
    private var nodes: Map<String, LocalAccessibility.Node> = emptyMap()
    private var refreshed = 0L

    @Synchronized
    override fun snapshot(force: Boolean): Map<String, LocalAccessibility.Node> {
        if (closed) return emptyMap()
        val now = SystemClock.uptimeMillis()
        // A non-empty cache is returned unless the call is forced and the cache has aged past 250
        // ms, or 5 s for trees with more than 512 nodes. A forced call 100 ms after a refresh of
        // 300 nodes still gets the cache. An empty cache is always refetched.
        if (nodes.isNotEmpty() && (!force || now - refreshed < if (nodes.size > 512) 5_000 else 250)) return nodes
        val loaded = linkedMapOf<String, LocalAccessibility.Node>()
        var offset = 0
        var snapshotId = 0L
        var more: Boolean
        do {
            val reply =
                request(Bundle().apply {
                    putString("operation", "snapshot")
                    putInt("offset", offset)
                    putLong("snapshotId", snapshotId)
                }) ?: return if (offset == 0) emptyMap<String, LocalAccessibility.Node>().also { nodes = it }.also { refreshed = now } else error("Hosted accessibility disconnected mid-snapshot")
            val page = checkNotNull(reply.getParcelableArrayList<Bundle>("nodes")) { "Hosted accessibility page has no nodes" }
            // Every page must carry the id of the first page, so the pages cannot mix two
            // different trees.
            if (offset == 0) snapshotId = reply.getLong("snapshotId") else check(snapshotId == reply.getLong("snapshotId")) { "Hosted accessibility snapshot changed mid-read" }
            more = reply.getBoolean("hasMore")
            // An empty page that claims more would leave the offset unchanged and loop forever.
            check(page.isNotEmpty() || !more) { "Invalid hosted accessibility page" }
            page.forEach { value ->
                val node = LocalAccessibility.Node().apply {
                    id = value.getString("id", "")
                    parent = value.getString("parent", "root")
                    name = value.getString("name", "")
                    text = value.getString("text", "")
                    description = value.getString("description", "")
                    className = value.getString("class", "")
                    viewId = value.getString("viewId", "")
                    enabled = value.getBoolean("enabled")
                    visible = value.getBoolean("visible")
                    editable = value.getBoolean("editable")
                    password = value.getBoolean("password")
                    focusable = value.getBoolean("focusable")
                    focused = value.getBoolean("focused")
                    checked = value.getBoolean("checked")
                    checkable = value.getBoolean("checkable")
                    selected = value.getBoolean("selected")
                    // Bounds are set only from exactly four ints, and mapBounds may change them in
                    // place.
                    value.getIntArray("bounds")?.takeIf { it.size == 4 }?.let {
                        bounds.set(it[0], it[1], it[2], it[3])
                        mapBounds(bounds)
                    }
                    value.getIntegerArrayList("actions")?.let { actions.addAll(it) }
                    value.getStringArrayList("actionNames")?.let { actionNames.addAll(it) }
                    // A host UTF-16 index becomes a code-point count, so in "a😀b" index 3 becomes
                    // 2. Missing or out-of-range values become -1.
                    selectionStart = codePointOffset(text, value.getInt("selectionStart", -1))
                    selectionEnd = codePointOffset(text, value.getInt("selectionEnd", -1))
                    role = role(this)
                }
                loaded[node.id] = node
            }
            offset += page.size
        } while (more)
        // The window is visible if any node is visible, and its bounds cover all visible nodes.
        // Top-level nodes are moved under it.
        if (loaded.isNotEmpty()) {
            val window = LocalAccessibility.Node().apply {
                id = "window"
                parent = "root"
                name = windowName
                role = "frame"
                enabled = true
            }
            loaded.values.forEach { node ->
                window.visible = window.visible or node.visible
                if (node.visible) window.bounds.union(node.bounds)
                if (node.parent == "root") node.parent = window.id
            }
            loaded[window.id] = window
        }
        // Children are linked only after the nodes are moved under the window. A node whose parent
        // is not loaded stays unlinked.
        loaded.values.forEach { node -> loaded[node.parent]?.children?.add(node.id) }
        loaded.values.forEach { node ->
            if (node.editable || node.actions.contains(AccessibilityNodeInfo.ACTION_CLICK)) {
                val name =
                    buildString {
                        node.children.forEach { child ->
                            loaded[child]?.takeIf { it.visible && !it.password && !it.editable }?.let { value ->
                                if (value.name.isNotEmpty()) {
                                    if (isNotEmpty()) append(' ')
                                    append(value.name)
                                }
                                if (node.role == "panel" && value.role == "push button") node.role = "push button"
                            }
                        }
                    }
                if (node.name.isEmpty()) node.name = name
            }
        }
        nodes = loaded
        // The time recorded is when loading finished, not when it started.
        refreshed = SystemClock.uptimeMillis()
        return nodes
    }

    override fun unavailable() = ""

    @Synchronized
    override fun action(node: LocalAccessibility.Node, action: Int, args: Bundle) =
        if (!closed && node.enabled && node.id != "window") {
            val result =
                request(Bundle().apply {
                    putString("operation", "action")
                    putString("node", node.id)
                    putInt("action", action)
                    putBundle("arguments", args)
                })
            // Resetting the time makes the next forced snapshot refetch the tree.
            refreshed = 0L
            // A missing reply or a missing result counts as failure.
            result?.getBoolean("result") == true
        } else false

    @Synchronized
    override fun text(node: LocalAccessibility.Node, text: String, start: Int, end: Int): Boolean {
        if (!node.editable) return false
        val content =
            if (start >= 0) {
                val total = node.text.codePointCount(0, node.text.length)
                if (end < start || end > total) return false
                node.text.substring(0, node.text.offsetByCodePoints(0, start)) + text + node.text.substring(node.text.offsetByCodePoints(0, end))
            } else text
        return action(node, AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, content) })
    }

    @Synchronized
    override fun selection(node: LocalAccessibility.Node, start: Int, end: Int): Boolean {
        val total = node.text.codePointCount(0, node.text.length)
        // Password fields and ranges outside the code-point length are rejected before the range
        // is turned into UTF-16 indices.
        if (node.password || start < 0 || end < start || end > total) return false
        return action(
            node,
            AccessibilityNodeInfo.ACTION_SET_SELECTION,
            Bundle().apply {
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, node.text.offsetByCodePoints(0, start))
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, node.text.offsetByCodePoints(0, end))
            },
        )
    }

    override fun close() {
        // Only sets the flag, not synchronized; the volatile write is seen by later calls.
        closed = true
    }

    @Synchronized
    override fun release() {
        // Clearing the cache makes the next snapshot fetch the tree again, whether forced or not.
        nodes = emptyMap()
    }

    private companion object {
        fun codePointOffset(text: String, offset: Int) = if (offset < 0 || offset > text.length) -1 else text.codePointCount(0, offset)

        /**
         * Order matters: password comes before editable, and RadioButton and ToggleButton are
         * checked before the plain Button suffix. So "android.widget.RadioButton" becomes a radio
         * button, not a push button.
         */
        fun role(node: LocalAccessibility.Node) =
            when {
                node.password -> "password text"
                node.editable -> "entry"
                node.className.endsWith("CheckBox") -> "check box"
                node.className.endsWith("RadioButton") -> "radio button"
                node.className.endsWith("Switch") || node.className.endsWith("ToggleButton") -> "toggle button"
                node.className.endsWith("Button") -> "push button"
                node.className.endsWith("WebView") -> "document web"
                node.className.endsWith("ProgressBar") -> "progress bar"
                node.className.endsWith("ImageView") -> "image"
                node.text.isEmpty() -> "panel"
                else -> "text"
            }
    }
}
