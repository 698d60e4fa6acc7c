package top.drararen.blackbox.app.hosted

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import java.util.WeakHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Answers the desktop's accessibility requests for one hosted session from the Android
 * accessibility nodes of its windows. "snapshot" pages through the whole tree: offset 0 takes a new
 * snapshot with a new snapshotId, later offsets read the same snapshot while their snapshotId
 * matches it. "action" performs an accessibility action on a node of the latest snapshot. Node
 * bounds are in hosted-surface pixels. The views are read on the main thread.
 */
internal object HostedAccessibility {
    private const val PAGE_SIZE = 256
    private val main = Handler(Looper.getMainLooper())
    private val snapshots = WeakHashMap<HostedInputWindows, Snapshot>()
    private var nextSnapshot = 0L

    private class Target(val view: View, val virtualId: Int)

    private class Snapshot(val id: Long, val nodes: List<Bundle>, val targets: Map<String, Target>)

    fun handle(activity: Activity?, window: HostedInputWindows, request: Bundle): Bundle = onMain {
        when (request.getString("operation")) {
            "snapshot" -> page(activity, window, request.getInt("offset"), request.getLong("snapshotId"))
            "action" -> Bundle().apply {
                val target = snapshots[window]?.targets?.get(request.getString("node"))
                val action = request.getInt("action")
                val arguments = request.getBundle("arguments")
                putBoolean(
                    "result",
                    target != null && target.view.isAttachedToWindow && if (target.virtualId == View.NO_ID) {
                        target.view.performAccessibilityAction(action, arguments)
                    } else {
                        target.view.accessibilityNodeProvider?.performAction(target.virtualId, action, arguments) == true
                    },
                )
            }
            else -> throw IllegalArgumentException("Unknown accessibility operation")
        }
    }

    private fun page(activity: Activity?, window: HostedInputWindows, offset: Int, snapshotId: Long): Bundle {
        require(offset >= 0)
        val cached = snapshots[window]
        // A later page of a snapshot that was replaced meanwhile gets the new snapshot's id, which
        // the reader takes as a changed tree.
        val snapshot = if (offset > 0 && cached != null && cached.id == snapshotId) cached
            else collect(activity, window).also { snapshots[window] = it }
        val end = minOf(snapshot.nodes.size, offset + PAGE_SIZE)
        return Bundle().apply {
            putLong("snapshotId", snapshot.id)
            putParcelableArrayList("nodes", ArrayList(snapshot.nodes.subList(minOf(offset, end), end)))
            putBoolean("hasMore", end < snapshot.nodes.size)
        }
    }

    private fun collect(activity: Activity?, window: HostedInputWindows): Snapshot {
        val nodes = ArrayList<Bundle>()
        val targets = HashMap<String, Target>()
        // Without a foreground Activity the session shows nothing to describe.
        if (activity != null) {
            for (root in window.views()) {
                if (!root.isShown) continue
                val origin = window.bounds(root)
                val screen = IntArray(2).also(root::getLocationOnScreen)
                val shift = intArrayOf(origin.left.toInt() - screen[0], origin.top.toInt() - screen[1])
                walk(root, "root", shift, nodes, targets)
            }
        }
        return Snapshot(++nextSnapshot, nodes, targets)
    }

    private fun walk(view: View, parent: String, shift: IntArray, nodes: MutableList<Bundle>, targets: MutableMap<String, Target>) {
        if (!view.isShown) return
        val provider = view.accessibilityNodeProvider
        val id = Integer.toHexString(System.identityHashCode(view))
        if (provider != null) {
            virtual(view, provider, AccessibilityNodeProvider.HOST_VIEW_ID, id, parent, shift, nodes, targets, 0)
            return
        }
        val info = view.createAccessibilityNodeInfo()
        nodes += describe(info, id, parent, shift)
        targets[id] = Target(view, View.NO_ID)
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) walk(view.getChildAt(index), id, shift, nodes, targets)
        }
    }

    private fun virtual(
        host: View,
        provider: AccessibilityNodeProvider,
        virtualId: Int,
        hostId: String,
        parent: String,
        shift: IntArray,
        nodes: MutableList<Bundle>,
        targets: MutableMap<String, Target>,
        depth: Int,
    ) {
        // Providers describe their own trees; a deep or cyclic one is cut off.
        if (depth > 64) return
        val info = provider.createAccessibilityNodeInfo(virtualId) ?: return
        val id = if (virtualId == AccessibilityNodeProvider.HOST_VIEW_ID) hostId else "$hostId:$virtualId"
        nodes += describe(info, id, parent, shift)
        targets[id] = Target(host, virtualId)
        for (index in 0 until info.childCount) {
            // The upper half of a child's node id holds its virtual id.
            val child = (info.getChildId(index) ushr 32).toInt()
            if (child == virtualId) continue
            virtual(host, provider, child, hostId, id, shift, nodes, targets, depth + 1)
        }
    }

    private fun describe(info: AccessibilityNodeInfo, id: String, parent: String, shift: IntArray) = Bundle().apply {
        val text = info.text?.toString().orEmpty()
        val description = info.contentDescription?.toString().orEmpty()
        putString("id", id)
        putString("parent", parent)
        putString("name", description.ifEmpty { text })
        putString("text", text)
        putString("description", info.hintText?.toString().orEmpty())
        putString("class", info.className?.toString().orEmpty())
        putString("viewId", info.viewIdResourceName.orEmpty())
        putBoolean("enabled", info.isEnabled)
        putBoolean("visible", info.isVisibleToUser)
        putBoolean("editable", info.isEditable)
        putBoolean("password", info.isPassword)
        putBoolean("focusable", info.isFocusable)
        putBoolean("focused", info.isFocused)
        putBoolean("checked", info.isChecked)
        putBoolean("checkable", info.isCheckable)
        putBoolean("selected", info.isSelected)
        val bounds = Rect().also(info::getBoundsInScreen)
        bounds.offset(shift[0], shift[1])
        putIntArray("bounds", intArrayOf(bounds.left, bounds.top, bounds.right, bounds.bottom))
        putIntegerArrayList("actions", ArrayList(info.actionList.map { it.id }))
        putStringArrayList("actionNames", ArrayList(info.actionList.map { it.label?.toString() ?: actionName(it.id) }))
        putInt("selectionStart", info.textSelectionStart)
        putInt("selectionEnd", info.textSelectionEnd)
    }

    private fun actionName(action: Int) = when (action) {
        AccessibilityNodeInfo.ACTION_CLICK -> "click"
        AccessibilityNodeInfo.ACTION_LONG_CLICK -> "long click"
        AccessibilityNodeInfo.ACTION_FOCUS -> "focus"
        AccessibilityNodeInfo.ACTION_CLEAR_FOCUS -> "clear focus"
        AccessibilityNodeInfo.ACTION_SELECT -> "select"
        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> "scroll forward"
        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> "scroll backward"
        AccessibilityNodeInfo.ACTION_SET_TEXT -> "set text"
        AccessibilityNodeInfo.ACTION_SET_SELECTION -> "set selection"
        AccessibilityNodeInfo.ACTION_EXPAND -> "expand"
        AccessibilityNodeInfo.ACTION_COLLAPSE -> "collapse"
        AccessibilityNodeInfo.ACTION_DISMISS -> "dismiss"
        AccessibilityNodeInfo.ACTION_COPY -> "copy"
        AccessibilityNodeInfo.ACTION_PASTE -> "paste"
        AccessibilityNodeInfo.ACTION_CUT -> "cut"
        else -> "action $action"
    }

    /** Binder threads wait up to 5 s for the main thread; the main thread runs the block inline. */
    private fun <T> onMain(block: () -> T): T =
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else FutureTask(block).also(main::post).get(5, TimeUnit.SECONDS)
}
