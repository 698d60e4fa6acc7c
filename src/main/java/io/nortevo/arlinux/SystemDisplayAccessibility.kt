/*
 * Exposes the accessibility node trees of windows on one display through a UiAutomation connection
 * built by reflection, and answers Bundle requests for either a paged snapshot or an action on a
 * listed node. A snapshot request at offset 0 rebuilds that display's Snapshot by walking every
 * window root. Later offsets must quote the returned snapshotId and receive further pages sized to
 * fit a Binder transaction. Node ids carry over between refreshes when an equal node is found
 * again, and the shared connection is created lazily and disconnected once the last display is
 * released.
 */
package io.nortevo.arlinux

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.UiAutomation
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

internal class SystemDisplayAccessibility(private val context: Context) {
    private var automation: UiAutomation? = null
    /**
     * Keyed by display id; each Snapshot owns the nodes in its map and recycles them when they are
     * replaced or released.
     */
    private val snapshots = mutableMapOf<Int, Snapshot>()

    /**
     * generation counts refreshes and is handed out as snapshotId; nodes maps ids to live nodes
     * for actions; values holds serialized records in walk order for paging; nextId keeps ids
     * unique across refreshes of one display.
     */
    private class Snapshot(
        var generation: Long = 0L,
        var nodes: LinkedHashMap<String, AccessibilityNodeInfo> = LinkedHashMap(),
        var values: List<Bundle> = emptyList(),
        var nextId: Long = 0L,
    )

    /**
     * Returns the cached connection or builds one; if widening serviceInfo fails, the new instance
     * is disconnected before rethrowing, so no half-configured connection is cached.
     */
    private fun connected(): UiAutomation {
        check(Build.VERSION.SDK_INT >= 30) {
            "System app accessibility requires Android 11 or newer; use desktop screenshots on this device"
        }
        automation?.let { return it }
        val type = Class.forName("android.app.IUiAutomationConnection")
        val impl = Class.forName("android.app.UiAutomationConnection").getDeclaredConstructor().newInstance()
        // UiAutomation has no public constructor; build it reflectively around a hidden connection.
        val uiAutomation = if (Build.VERSION.SDK_INT >= 34)
            UiAutomation::class.java.getConstructor(Context::class.java, type).newInstance(context, impl)
        else
            UiAutomation::class.java.getConstructor(android.os.Looper::class.java, type)
                .newInstance(android.os.Looper.getMainLooper(), impl)
        // FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES keeps the user's enabled accessibility
        // services running while this connection exists.
        UiAutomation::class.java.getMethod("connect", Int::class.javaPrimitiveType)
            .invoke(uiAutomation, UiAutomation.FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES)
        try {
            uiAutomation.serviceInfo = uiAutomation.serviceInfo.apply {
                flags = flags or AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                    AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
            }
        } catch (error: Exception) {
            UiAutomation::class.java.getMethod("disconnect").invoke(uiAutomation)
            throw error
        }
        automation = uiAutomation
        Log.i(TAG, "System accessibility connected")
        return uiAutomation
    }

    fun request(display: Int, request: Bundle): Bundle = when (request.getString("operation")) {
        "snapshot" -> page(display, request)
        "action" -> {
            // The action runs only if the id is in this display's latest snapshot, the node
            // refreshes, its window still reports the requested display, it is enabled and it
            // advertises the action; any failed check gives result=false instead of throwing.
            val snapshot = snapshots[display]
            val node = snapshot?.nodes?.get(request.getString("node"))
            val action = request.getInt("action")
            val refreshed = node?.refresh() ?: false
            val window = if (refreshed) node?.window else null
            // The window is recycled after its displayId is read, even if the read throws.
            val nodeDisplay = window?.let { try { it.displayId } finally { it.recycle() } }
            val performed = nodeDisplay == display && node?.isEnabled == true &&
                node.actionList.any { it.id == action } &&
                node.performAction(action, request.getBundle("arguments") ?: Bundle())
            if (!performed) {
                Log.w(TAG, "Node action rejected: display=$display action=$action " +
                    "refreshed=$refreshed nodeDisplay=$nodeDisplay enabled=${node?.isEnabled}")
            }
            Bundle().apply { putBoolean("result", performed) }
        }
        else -> error("Unknown accessibility operation")
    }

    /**
     * Any nonzero offset must quote the current generation, so a newer snapshot invalidates the
     * old continuation; with 10 records, offset 10 returns an empty page with hasMore false and
     * offset 11 fails require.
     */
    private fun page(display: Int, request: Bundle): Bundle {
        val offset = request.getInt("offset")
        require(offset >= 0)
        val snapshot = snapshots.getOrPut(display) { Snapshot() }
        if (offset == 0) refresh(display, snapshot)
        else check(request.getLong("snapshotId") == snapshot.generation) { "System accessibility snapshot expired" }
        require(offset <= snapshot.values.size)

        fun encodedSize(value: Bundle): Int {
            // Measure the record as Binder will write it.
            val parcel = Parcel.obtain()
            try {
                parcel.writeBundle(value)
                return parcel.dataSize()
            } finally {
                parcel.recycle()
            }
        }

        val nodes = arrayListOf<Bundle>()
        var size = 0
        // The first record is always taken once it passes the size check, and later ones are added
        // while the summed per-record sizes stay within the limit; two 100000-byte records
        // therefore come back as two pages of one record each.
        for (index in offset until snapshot.values.size) {
            val value = snapshot.values[index]
            val valueSize = encodedSize(value)
            // A single oversized record fails the whole request rather than being skipped.
            check(valueSize <= MAXIMUM_PAGE_BYTES) {
                "Android accessibility node exceeds Binder page size"
            }
            if (nodes.isNotEmpty() && size + valueSize > MAXIMUM_PAGE_BYTES) break
            nodes.add(value)
            size += valueSize
        }
        return Bundle().apply {
            putLong("snapshotId", snapshot.generation)
            putParcelableArrayList("nodes", nodes)
            putBoolean("hasMore", offset + nodes.size < snapshot.values.size)
        }
    }

    /**
     * The new map and records are built depth-first, then old nodes are recycled and generation is
     * bumped; if the walk throws, gathered nodes are recycled and the previous snapshot stays
     * untouched.
     */
    private fun refresh(display: Int, snapshot: Snapshot) {
        val next = LinkedHashMap<String, AccessibilityNodeInfo>()
        val values = arrayListOf<Bundle>()
        // This reverse map lets an equal node keep its old id; it is presized for the 0.75 load
        // factor, so 100 old nodes give capacity 134.
        val previous = LinkedHashMap<AccessibilityNodeInfo, String>(
            (snapshot.nodes.size / 0.75f + 1f).toInt().coerceAtLeast(16)
        ).apply { snapshot.nodes.forEach { (id, node) -> put(node, id) } }
        val seen = hashSetOf<AccessibilityNodeInfo>()

        fun walk(node: AccessibilityNodeInfo, parent: String, depth: Int) {
            // walk owns each node it receives and either stores it in next or recycles it; nodes
            // deeper than 40, beyond 4000 in total, or equal to one already visited are dropped.
            if (depth > MAXIMUM_DEPTH || next.size >= MAXIMUM_NODES || !seen.add(node)) {
                node.recycle(); return
            }
            // Before API 34 the clearCache call below is skipped, so each node is refreshed here
            // and nodes that fail to refresh are discarded.
            if (Build.VERSION.SDK_INT < 34 && !node.refresh()) {
                node.recycle(); return
            }
            // New ids are "n" plus the incremented counter, such as n1 and n2.
            val id = previous[node] ?: "n${++snapshot.nextId}"
            next[id] = node
            values.add(node.serialize(id, parent))
            for (index in 0 until node.childCount) {
                if (next.size >= MAXIMUM_NODES) break
                node.getChild(index)?.let { walk(it, id, depth + 1) }
            }
        }

        val uiAutomation = connected()
        // Drop cached nodes before fetching the window graph.
        if (Build.VERSION.SDK_INT >= 34) uiAutomation.clearCache()
        // The result is keyed by display id; windows on every display are recycled in finally,
        // including those not walked.
        val windowsByDisplay = uiAutomation.windowsOnAllDisplays
        try {
            windowsByDisplay.get(display)?.forEach { window -> window.root?.let { walk(it, "root", 0) } }
        } catch (error: Exception) {
            next.values.forEach { it.recycle() }
            throw error
        } finally {
            repeat(windowsByDisplay.size()) { index ->
                windowsByDisplay.valueAt(index).forEach { it.recycle() }
            }
        }
        snapshot.nodes.values.forEach { it.recycle() }
        snapshot.nodes = next
        snapshot.values = values
        snapshot.generation++
    }

    /**
     * Password fields never expose text or selection: text is blank, selection is -1 and editable
     * is false; name falls back from content description to hint text to non-password text.
     */
    private fun AccessibilityNodeInfo.serialize(id: String, parent: String): Bundle {
        val bounds = Rect().also { getBoundsInScreen(it) }
        return Bundle().apply {
            putString("id", id); putString("parent", parent)
            val password = isPassword
            putString("text", if (password) "" else text?.toString().orEmpty())
            putString("description", contentDescription?.toString().orEmpty())
            putString("name", (contentDescription?.toString().orEmpty().ifEmpty { hintText?.toString().orEmpty() })
                .ifEmpty { if (password) "" else text?.toString().orEmpty() })
            putString("class", className?.toString().orEmpty())
            putString("viewId", viewIdResourceName.orEmpty())
            putBoolean("password", password)
            putBoolean("enabled", isEnabled); putBoolean("visible", isVisibleToUser)
            putBoolean("editable", isEditable && !password); putBoolean("focusable", isFocusable)
            putBoolean("focused", isFocused); putBoolean("checked", isChecked)
            putBoolean("checkable", isCheckable); putBoolean("selected", isSelected)
            putIntArray("bounds", intArrayOf(bounds.left, bounds.top, bounds.right, bounds.bottom))
            putInt("selectionStart", if (password) -1 else textSelectionStart)
            putInt("selectionEnd", if (password) -1 else textSelectionEnd)
            // Only actions that actionName maps are reported, so actions and actionNames stay
            // index-aligned.
            val actions = arrayListOf<Int>(); val names = arrayListOf<String>()
            actionList.forEach { action ->
                actionName(action.id)?.let { actions.add(action.id); names.add(it) }
            }
            putIntegerArrayList("actions", actions); putStringArrayList("actionNames", names)
        }
    }

    private fun actionName(id: Int): String? = when (id) {
        AccessibilityNodeInfo.ACTION_CLICK -> "click"
        AccessibilityNodeInfo.ACTION_LONG_CLICK -> "long-click"
        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> "scroll-forward"
        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> "scroll-backward"
        AccessibilityNodeInfo.ACTION_EXPAND -> "expand"
        AccessibilityNodeInfo.ACTION_COLLAPSE -> "collapse"
        else -> null
    }

    /**
     * When no snapshots remain, automation is cleared even if disconnect throws, so the next
     * connected() call builds a fresh connection.
     */
    fun release(display: Int) {
        snapshots.remove(display)?.nodes?.values?.forEach { it.recycle() }
        if (snapshots.isEmpty()) try {
            automation?.let { UiAutomation::class.java.getMethod("disconnect").invoke(it) }
        } finally { automation = null }
    }

    private companion object {
        private const val TAG = "ArlinuxSystemDisplay"
        private const val MAXIMUM_DEPTH = 40
        private const val MAXIMUM_NODES = 4000
        /**
         * 196608 bytes is 192 × 1024 and bounds each page of serialized nodes.
         */
        private const val MAXIMUM_PAGE_BYTES = 196608
    }
}
