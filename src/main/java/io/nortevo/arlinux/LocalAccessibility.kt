/*
 * Builds a flat, id-keyed snapshot of the accessibility tree under the app's own root view, and
 * performs click, text and selection actions on its nodes. On API 34 and later it walks
 * AccessibilityNodeInfo children queried from the app process. On older builds it uses reflection
 * to switch the AccessibilityManager on while walking views and their node providers. If that
 * reflection fails, it walks plain views only. Snapshots are cached for 250 ms. Each Node keeps
 * its info, view and provider until the next snapshot or release(), because action() dispatches
 * through them.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider

/**
 * Accessibility tree of the app's own views: in-process node queries on Android 14+,
 * reflection over AccessibilityManager and node providers on older builds.
 */
class LocalAccessibility(
  private var root: View,
  private val activeRoot: (() -> View)? = null,
) : AccessibilityTree {
  /**
   * Handler on the main looper; onUi posts view and node work through it.
   */
  private val ui = Handler(Looper.getMainLooper())

  private var enabledField: java.lang.reflect.Field? = null
  private var childrenField: java.lang.reflect.Field? = null
  private var childAt: java.lang.reflect.Method? = null

  @Volatile private var closed = false

  /**
   * Runs the task on the main thread and returns its result, waiting at most 3 seconds when called
   * from another thread. The closed flag is checked again inside the posted task, so work queued
   * before close() still fails instead of touching the window. A task exception is rethrown as
   * itself; a non-Exception throwable is wrapped in IllegalStateException.
   */
  private fun <T> onUi(task: () -> T): T {
    check(!closed) { "Window closed" }
    if (Looper.myLooper() == Looper.getMainLooper()) return task()
    val work = java.util.concurrent.FutureTask { check(!closed) { "Window closed" }; task() }
    ui.post(work)
    return try {
      work[3, java.util.concurrent.TimeUnit.SECONDS]
    } catch (error: java.util.concurrent.ExecutionException) {
      val cause = error.cause
      throw if (cause is Exception) cause else IllegalStateException(cause)
    } catch (error: InterruptedException) {
      // Cancelling without interrupting drops the task if it has not started yet, so it cannot run
      // after the caller has given up.
      work.cancel(false)
      Thread.currentThread().interrupt()
      throw error
    } catch (error: java.util.concurrent.TimeoutException) {
      work.cancel(false)
      throw error
    }
  }


  // Temporarily forces the accessibility manager on so views build their node trees.
  private fun <T> legacy(task: () -> T): T = onUi {
    // The three reflective handles are looked up once and cached together, since enabledField is
    // assigned last and gates the lookup.
    if (enabledField == null) {
      val enabled = AccessibilityManager::class.java.getDeclaredField("mIsEnabled")
      enabled.isAccessible = true
      val children = AccessibilityNodeInfo::class.java.getDeclaredField("mChildNodeIds")
      children.isAccessible = true
      childrenField = children
      childAt = Class.forName("android.util.LongArray").getMethod("get", Int::class.javaPrimitiveType)
      enabledField = enabled
    }
    val manager = root.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    val enabled = enabledField!!
    val previous = enabled.getBoolean(manager)
    try {
      enabled.setBoolean(manager, true)
      task()
    } finally {
      // The finally block restores the manager's previous flag even when the task throws, so the
      // forced state never outlives one walk.
      enabled.setBoolean(manager, previous)
    }
  }


  /**
   * Counter shared by the "n" ids of connected nodes and the "v" ids of views, so the two never
   * collide.
   */
  private var nextId = 0
  private var refreshed = 0L
  private var nodes = linkedMapOf<String, Node>()
  /**
   * Maps each info from the previous snapshot to its id, so an equal info in the next walk keeps
   * the same id.
   */
  private var identities: Map<AccessibilityNodeInfo, String> = hashMapOf()
  /**
   * Keyed by identity, so two views that compare equal still get separate ids; it is pruned to the
   * views in the latest snapshot.
   */
  private val viewIds = java.util.IdentityHashMap<View, Int>()
  private var unavailable = ""

  @Synchronized
  override fun snapshot(force: Boolean): Map<String, Node> {
    if (closed) return linkedMapOf()
    // A changed active root resets the cache time, so the new root is walked even when force is
    // false.
    activeRoot?.let { current -> onUi { val view = current(); if (view !== root) { root = view; refreshed = 0L } } }
    val now = SystemClock.uptimeMillis()
    // Returns the same cached map within 250 ms of the last walk; action() sets refreshed to 0, so
    // the next call always re-walks.
    if (!force && now - refreshed < 250) return nodes
    val fresh = linkedMapOf<String, Node>()
    val freshIds = hashMapOf<AccessibilityNodeInfo, String>()
    try {
      if (Build.VERSION.SDK_INT >= 34) {
        val accessibilityRoot = onUi {
          if (!root.isAttachedToWindow) null else root.createAccessibilityNodeInfo()
            .also { it.setQueryFromAppProcessEnabled(root, true) }
        }
        if (accessibilityRoot != null) walkConnected(accessibilityRoot, "root", fresh, freshIds, 0)
      } else {
        try {
          legacy { walkView(root, "root", fresh, 0) }
          unavailable = ""
        } catch (error: ReflectiveOperationException) {
          fallback(error, fresh)
        } catch (error: SecurityException) {
          fallback(error, fresh)
        }
      }
    } catch (error: Exception) {
      // On failure only the partial walk is recycled, so the previous snapshot and its infos stay
      // usable.
      recycle(fresh)
      throw error
    }
    // The old infos are recycled only after the new walk succeeds, because actions on old nodes
    // may still need them until then.
    recycle(nodes)
    nodes = fresh
    identities = freshIds
    refreshed = now
    val live = java.util.IdentityHashMap<View, Boolean>()
    fresh.values.forEach { node -> node.view?.let { live[it] = true } }
    viewIds.keys.retainAll(live.keys)
    return nodes
  }

  /**
   * Sets unavailable before walking, which makes walkNative skip every node provider for the rest
   * of this walk.
   */
  private fun fallback(error: Exception, fresh: MutableMap<String, Node>) {
    unavailable = "WebView accessibility unavailable on this Android build: ${error.javaClass.simpleName}"
    recycle(fresh)
    fresh.clear()
    onUi { walkNative(root, "root", fresh, 0) }
  }

  override fun unavailable() = unavailable

  private fun walkConnected(
    info: AccessibilityNodeInfo,
    parent: String,
    fresh: MutableMap<String, Node>,
    ids: MutableMap<AccessibilityNodeInfo, String>,
    depth: Int,
  ) {
    // The containsKey check stops revisiting an info already seen in this walk, guarding against
    // cycles. Any info that is not stored is recycled here, since nothing else holds it.
    if (fresh.size >= LIMIT || depth > 40 || ids.containsKey(info)) {
      info.recycle()
      return
    }
    val id = identities[info] ?: "n${++nextId}"
    val node = describe(info, id, parent)
    // An unnamed field or focusable control borrows text from the node labelling it, for example
    // an empty EditText labelled by a TextView reading "Email".
    if (node.name.isEmpty() && (node.editable || node.focusable)) {
      info.labeledBy?.let { label -> try { node.name = labelText(label, 0) } finally { label.recycle() } }
    }
    fresh[id] = node
    ids[info] = id
    attach(fresh, parent, id)
    for (index in 0 until info.childCount) if (fresh.size < LIMIT) info.getChild(index)?.let { walkConnected(it, id, fresh, ids, depth + 1) }
  }

  /**
   * Example: the first view seen when nextId is 6 becomes "v7" and keeps that id in every later
   * snapshot while it stays live.
   */
  private fun viewId(view: View) = "v" + viewIds.getOrPut(view) { ++nextId }

  private fun walkView(view: View, parent: String, fresh: MutableMap<String, Node>, depth: Int) {
    if (fresh.size >= LIMIT || depth > 40 || view.visibility == View.GONE) return
    val provider = view.accessibilityNodeProvider
    if (provider == null) walkNative(view, parent, fresh, depth) else walkProvider(view, provider, AccessibilityNodeProvider.HOST_VIEW_ID, parent, fresh, depth)
  }

  private fun walkNative(view: View, parent: String, fresh: MutableMap<String, Node>, depth: Int) {
    if (fresh.size >= LIMIT || depth > 40 || view.visibility == View.GONE) return
    val info = view.createAccessibilityNodeInfo()
    val node = describe(info, viewId(view), parent)
    node.view = view
    fresh[node.id] = node
    attach(fresh, parent, node.id)
    if (view is ViewGroup) for (index in 0 until view.childCount) if (fresh.size < LIMIT) {
      val child = view.getChildAt(index)
      // Provider-backed children are reached through walkView only while reflection has worked; in
      // fallback mode every child is treated as a plain view.
      if (unavailable.isEmpty()) walkView(child, node.id, fresh, depth + 1) else walkNative(child, node.id, fresh, depth + 1)
    }
  }

  private fun walkProvider(
    view: View,
    provider: AccessibilityNodeProvider,
    virtualId: Int,
    parent: String,
    fresh: MutableMap<String, Node>,
    depth: Int,
  ) {
    // Ids look like "v7_host" for the host or "v7_n5" for virtual id 5. toUnsignedString keeps
    // negative virtual ids free of a minus sign.
    val id = "${viewId(view)}_${if (virtualId == AccessibilityNodeProvider.HOST_VIEW_ID) "host" else "n" + Integer.toUnsignedString(virtualId)}"
    // containsKey skips a virtual node already reached through another parent.
    if (fresh.size >= LIMIT || depth > 40 || fresh.containsKey(id)) return
    val info = provider.createAccessibilityNodeInfo(virtualId) ?: return
    val node = describe(info, id, parent)
    node.view = view
    node.provider = provider
    node.virtualId = virtualId
    fresh[id] = node
    attach(fresh, parent, id)
    // Child node ids are packed longs whose upper 32 bits hold the virtual id.
    val array = childrenField!!.get(info)
    for (index in 0 until info.childCount) if (fresh.size < LIMIT) walkProvider(view, provider, ((childAt!!.invoke(array, index) as Long) ushr 32).toInt(), id, fresh, depth + 1)
  }

  @Synchronized
  override fun action(node: Node, action: Int, args: Bundle): Boolean {
    if (closed || !node.enabled) return false
    // API 34+ acts through the stored info; the legacy path first checks that the view is still
    // attached, then prefers the provider over the view.
    val result = if (Build.VERSION.SDK_INT >= 34) node.info!!.performAction(action, args) else legacy {
      if (!node.view!!.isAttachedToWindow) false else
        node.provider?.performAction(node.virtualId, action, args) ?: node.view!!.performAccessibilityAction(action, args)
    }
    refreshed = 0L
    return result
  }

  @Synchronized
  override fun text(node: Node, text: String, start: Int, end: Int): Boolean {
    if (!node.editable) return false
    // A negative start replaces the whole text. Otherwise start and end count code points: for
    // "a😀b", start 1 and end 2 map to UTF-16 offsets 1 and 3, giving "a" + text + "b". Password
    // nodes are never editable, so they are refused.
    val value = if (start < 0) text else {
      val length = node.text.codePointCount(0, node.text.length)
      if (end < start || end > length) return false
      node.text.substring(0, node.text.offsetByCodePoints(0, start)) + text +
        node.text.substring(node.text.offsetByCodePoints(0, end))
    }
    val args = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value) }
    return action(node, AccessibilityNodeInfo.ACTION_SET_TEXT, args)
  }

  @Synchronized
  override fun selection(node: Node, start: Int, end: Int): Boolean {
    val length = node.text.codePointCount(0, node.text.length)
    // Bounds are checked in code points and then converted to UTF-16 offsets for the action
    // arguments.
    if (node.password || start < 0 || end < start || end > length) return false
    val args = Bundle().apply {
      putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, node.text.offsetByCodePoints(0, start))
      putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, node.text.offsetByCodePoints(0, end))
    }
    return action(node, AccessibilityNodeInfo.ACTION_SET_SELECTION, args)
  }

  /**
   * Only raises the flag; onUi refuses new and queued work, and snapshot returns an empty map from
   * then on.
   */
  override fun close() { closed = true }

  @Synchronized
  override fun release() {
    // The identities and view id maps are emptied too, so no later snapshot reuses ids from before
    // the release.
    recycle(nodes)
    nodes.clear()
    identities = emptyMap()
    viewIds.clear()
  }

  companion object {
    /**
     * Maximum number of nodes in one snapshot; every walk stops adding nodes once the map reaches
     * it.
     */
    const val LIMIT = 4000

    @JvmStatic fun str(value: CharSequence?): String = value?.toString() ?: ""

    private fun attach(nodes: Map<String, Node>, parent: String, id: String) { nodes[parent]?.children?.add(id) }

    private fun recycle(nodes: Map<String, Node>) {
      nodes.values.forEach { it.info?.recycle() }
    }

    /**
     * Uses the node's description, then its text. If both are empty it joins, with spaces, the
     * labels of at most 32 children, down to 4 levels below the starting node. Editable and
     * password children are skipped so that typed input never becomes a label.
     */
    private fun labelText(info: AccessibilityNodeInfo, depth: Int): String {
      var text = str(info.contentDescription)
      if (text.isEmpty()) text = str(info.text)
      if (text.isNotEmpty() || depth >= 4) return text
      var label = StringBuilder()
      for (index in 0 until minOf(info.childCount, 32)) info.getChild(index)?.let { child -> try {
        if (!child.isEditable && !child.isPassword) labelText(child, depth + 1).takeIf(String::isNotEmpty)?.let {
          if (label.isNotEmpty()) label.append(' ')
          label.append(it)
        }
      } finally { child.recycle() } }
      return label.toString()
    }

    /**
     * Name prefers the description, then the hint, then the text. Role takes the first matching
     * branch, so a ToggleButton becomes "toggle button" rather than "push button". The chrome link
     * extra overrides any role.
     */
    private fun describe(info: AccessibilityNodeInfo, id: String, parent: String): Node = Node().apply {
      this.info = info
      this.id = id
      this.parent = parent
      password = info.isPassword
      text = if (password) "" else str(info.text)
      description = str(info.contentDescription)
      name = description.ifEmpty { str(info.hintText) }.ifEmpty { text }
      className = str(info.className)
      viewId = str(info.viewIdResourceName); enabled = info.isEnabled; visible = info.isVisibleToUser; editable = info.isEditable && !password
      focusable = info.isFocusable; focused = info.isFocused; checked = info.isChecked; checkable = info.isCheckable; selected = info.isSelected
      role = when { password -> "password text"; editable -> "entry"; className.endsWith("CheckBox") -> "check box"; className.endsWith("RadioButton") -> "radio button"; className.endsWith("Switch") || className.endsWith("ToggleButton") -> "toggle button"; className.endsWith("Button") -> "push button"; className.endsWith("WebView") -> "document web"; className.endsWith("ProgressBar") -> "progress bar"; className.endsWith("ImageView") -> "image"; info.isHeading -> "heading"; text.isEmpty() -> "panel"; else -> "text" }
      if (info.extras.getString("AccessibilityNodeInfo.chromeRole", "") == "link") role = "link"
      info.getBoundsInScreen(bounds)
      val start = info.textSelectionStart
      val end = info.textSelectionEnd
      // Selection ends are converted from UTF-16 offsets to code points, with -1 for a missing or
      // out-of-range offset.
      selectionStart = if (start in 0..text.length) text.codePointCount(0, start) else -1
      selectionEnd = if (end in 0..text.length) text.codePointCount(0, end) else -1
      // Only seven actions are exposed; any other action id is left out of both lists, which stay
      // index-aligned.
      for (entry in info.actionList) {
        val name = when (entry.id) {
          AccessibilityNodeInfo.ACTION_CLICK -> "click"
          AccessibilityNodeInfo.ACTION_LONG_CLICK -> "long-click"
          AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK.id -> "context-click"
          AccessibilityNodeInfo.ACTION_COLLAPSE -> "collapse"
          AccessibilityNodeInfo.ACTION_EXPAND -> "expand"
          AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> "scroll-backward"
          AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> "scroll-forward"
          else -> ""
        }
        if (name.isNotEmpty()) { actions.add(entry.id); actionNames.add(name) }
      }
    }
  }

  /**
   * Mutable record for one snapshot entry; children holds ids, in walk order, of nodes present in
   * the same map.
   */
  class Node {
    @JvmField var id = ""
    @JvmField var parent = ""
    @JvmField val children = ArrayList<String>()
    @JvmField var name = ""
    @JvmField var text = ""
    @JvmField var description = ""
    @JvmField var role = ""
    @JvmField var className = ""
    @JvmField var viewId = ""
    @JvmField var enabled = false
    @JvmField var visible = false
    @JvmField var editable = false
    @JvmField var focusable = false
    @JvmField var focused = false
    @JvmField var checked = false
    @JvmField var checkable = false
    @JvmField var selected = false
    @JvmField var password = false
    @JvmField var selectionStart = 0
    @JvmField var selectionEnd = 0
    @JvmField val actions = ArrayList<Int>()
    @JvmField val actionNames = ArrayList<String>()
    @JvmField val bounds = Rect()
    /**
     * Stays HOST_VIEW_ID unless the node came from a node provider walk.
     */
    @JvmField var virtualId = AccessibilityNodeProvider.HOST_VIEW_ID
    @JvmField var view: View? = null
    @JvmField var provider: AccessibilityNodeProvider? = null
    /**
     * Owned by the snapshot and recycled when it is replaced or released, so it must not be used
     * after either.
     */
    @JvmField var info: AccessibilityNodeInfo? = null
  }
}
