/*
 * Answers AT-SPI accessibility calls by reading snapshots of an AccessibilityTree and replying in
 * GVariant text format. onCall, which nothing in Kotlin calls, receives an object path, interface,
 * method and string arguments, and returns a reply string, or null when the call is not handled.
 * Each call resolves a node from the last path segment. The "root" application node is rebuilt
 * from the snapshot every time. A "poll" call runs events(), which diffs the current snapshot
 * against the one last reported and emits change signals. close() sets the closed flag, so later
 * calls other than "released" return null, then closes the tree and stops the native handle.
 */
package io.nortevo.arlinux

import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo

class AtspiBridge(private val tree: AccessibilityTree, runtime: String, private val applicationName: String) : AutoCloseable {
    /**
     * A handle of 0 means the native side did not start: init logs a warning, and close() skips
     * nativeStop.
     */
    private var handle = nativeStart(runtime)
    /**
     * Volatile so that a close() on another thread is seen by the next onCall.
     */
    @Volatile private var closed = false
    /**
     * Bus name from the "connected" call, used as the sender in every non-null reference that
     * ref() builds. It stays empty until that call arrives.
     */
    private var bus = ""
    private var applicationId = 0
    /**
     * Snapshot last reported by events(), keyed by node id and including the synthetic root.
     * Emptying it makes the next poll report every child as newly added.
     */
    private var announced: Map<String, LocalAccessibility.Node> = mutableMapOf()

    init {
        if (handle == 0L) Log.w("ArlinuxA11y", "Accessibility bridge unavailable for $applicationName; window remains usable")
    }

    @Suppress("unused")
    private fun onCall(path: String, iface: String, method: String, args: Array<String>): String? {
        // Checked before the closed flag, so a release is still honoured after close().
        if (method == "released") {
            tree.release()
            announced = emptyMap()
            return "()"
        }
        if (closed) return null
        if (iface == "bridge" && method == "poll") return events()
        if (iface == "bridge" && method == "connected") {
            bus = args[0]
            return "()"
        }
        if (iface == "org.a11y.atspi.Application" && method == "Set" && args[0] == "Id") {
            // Numeric arguments arrive with a type prefix. The text after the last space is
            // parsed, so "int32 7" becomes 7.
            applicationId = args[1].substringAfterLast(' ').toInt()
            return "true"
        }
        // The whole tree is returned for any Cache method, whatever its arguments.
        if (iface == "org.a11y.atspi.Cache") return cacheItems(tree.snapshot(true))
        val nodes = tree.snapshot(false)
        val id = path.substringAfterLast('/')
        // The root is not in the snapshot. Its children are the nodes whose parent is "root", in
        // map order, and its description carries tree.unavailable().
        val node = if (id == "root") LocalAccessibility.Node().apply {
            this.id = "root"
            name = applicationName
            description = tree.unavailable().orEmpty()
            role = "application"
            className = "Android View"
            enabled = true
            visible = true
            nodes.values.filter { it.parent == "root" }.forEach { children.add(it.id) }
        } else nodes[id] ?: return null
        // CaretOffset clamps a negative selectionEnd to 0. CharacterCount counts code points, so
        // an emoji counts as one.
        if (method == "Get") return when (args[0]) {
            "Name" -> quote(node.name)
            "Description" -> quote(node.description)
            "HelpText" -> "''"
            "Parent" -> if (node.id == "root") "('org.a11y.atspi.Registry', objectpath '/org/a11y/atspi/accessible/root')" else ref(node.parent)
            "ChildCount" -> node.children.size.toString()
            "AccessibleId" -> quote(node.viewId.ifEmpty { node.id })
            "ToolkitName" -> "'Android View'"
            "AtspiVersion" -> "'2.1'"
            "Version" -> "'1'"
            "Id" -> applicationId.toString()
            "Locale" -> "'en'"
            "NActions" -> node.actions.size.toString()
            "CaretOffset" -> maxOf(0, node.selectionEnd).toString()
            "CharacterCount" -> node.text.codePointCount(0, node.text.length).toString()
            else -> null
        }
        // Nodes directly under root report the role "frame" whatever their own role is.
        // GetIndexInParent gives -1 for root, the position among root's children for top-level
        // nodes, and otherwise the index in the parent's child list, or 0 if the parent is not in
        // the snapshot.
        if (iface.endsWith(".Accessible")) return when (method) {
            "GetRole" -> tuple("uint32 ${role(if (node.parent == "root") "frame" else node.role)}")
            "GetLocalizedRoleName",
            "GetRoleName" -> tuple(quote(if (node.parent == "root") "frame" else node.role))
            "GetChildren" -> tuple(refs(node.children))
            "GetChildAtIndex" -> tuple(ref(node.children.getOrNull(args[0].substringAfterLast(' ').toInt())))
            "GetIndexInParent" -> tuple((if (node.id == "root") -1 else if (node.parent == "root") nodes.values.filter { it.parent == "root" }.indexOfFirst { it.id == id } else nodes[node.parent]?.children?.indexOf(id) ?: 0).toString())
            "GetState" -> state(node).let { "(@au [${it and 0xffff_ffff},${it ushr 32}],)" }
            "GetAttributes" -> "(@a{ss} {'class':${quote(node.className)},'id':${quote(node.viewId)}},)"
            "GetRelationSet" -> "(@a(ua(so)) [],)"
            "GetApplication" -> tuple(ref("root"))
            "GetInterfaces" -> tuple(strings(interfaces(node)))
            else -> null
        }
        if (iface.endsWith(".Application") && method == "GetLocale") return "('en',)"
        if (iface.endsWith(".Action")) {
            // Every other Action method takes an index argument. An index outside node.actions
            // returns null.
            if (method == "GetActions") return "(@a(sss) [${node.actionNames.joinToString(",") { "(${quote(it)},'','')" }}],)"
            val index = args[0].substringAfterLast(' ').toInt()
            if (index !in node.actions.indices) return null
            return when (method) {
                "GetName",
                "GetLocalizedName" -> tuple(quote(node.actionNames[index]))
                "GetDescription" -> "('',)"
                "GetKeyBinding" -> "('',)"
                "DoAction" -> tuple(tree.action(node, node.actions[index].toInt(), android.os.Bundle()).toString())
                else -> null
            }
        }
        // All offsets are in code points and pass through slice(), where an end of -1 means the
        // end of the text. Only selection number 0 is supported, so SetSelection and
        // RemoveSelection answer false for any other number. RemoveSelection collapses the
        // selection to the clamped selectionEnd.
        if (iface.endsWith(".Text")) return when (method) {
            "GetText" -> tuple(quote(slice(node.text, args[0].substringAfterLast(' ').toInt(), args[1].substringAfterLast(' ').toInt())))
            "GetCharacterAtOffset" -> tuple(slice(node.text, args[0].substringAfterLast(' ').toInt(), args[0].substringAfterLast(' ').toInt() + 1).codePointAt(0).toString())
            "SetCaretOffset" -> tuple(tree.selection(node, args[0].substringAfterLast(' ').toInt(), args[0].substringAfterLast(' ').toInt()).toString())
            "GetSelection" -> "(${node.selectionStart},${node.selectionEnd})"
            "SetSelection" -> tuple((args[0].substringAfterLast(' ').toInt() == 0 && tree.selection(node, args[1].substringAfterLast(' ').toInt(), args[2].substringAfterLast(' ').toInt())).toString())
            "GetNSelections" -> tuple(if (node.selectionStart >= 0 && node.selectionEnd > node.selectionStart) "1" else "0")
            "AddSelection" -> tuple(tree.selection(node, args[0].substringAfterLast(' ').toInt(), args[1].substringAfterLast(' ').toInt()).toString())
            "RemoveSelection" -> tuple((args[0].substringAfterLast(' ').toInt() == 0 && tree.selection(node, maxOf(0, node.selectionEnd), maxOf(0, node.selectionEnd))).toString())
            else -> null
        }
        // InsertText inserts at a collapsed range (start equals end), taking the first length code
        // points of the string, or all of it when length is -1. DeleteText replaces the range with
        // "".
        if (iface.endsWith(".EditableText")) return when (method) {
            "SetTextContents" -> tuple(tree.text(node, args[0], -1, -1).toString())
            "InsertText" -> args[2].substringAfterLast(' ').toInt().let { length ->
                tuple(tree.text(node, if (length == -1) args[1] else slice(args[1], 0, length), args[0].substringAfterLast(' ').toInt(), args[0].substringAfterLast(' ').toInt()).toString())
            }
            "DeleteText" -> tuple(tree.text(node, "", args[0].substringAfterLast(' ').toInt(), args[1].substringAfterLast(' ').toInt()).toString())
            else -> null
        }
        // Coordinate type 0 (screen) gives -1 positions or no match. Type 1 uses the bounds as
        // they stand. Type 2 is relative to the parent's top-left corner. For example, bounds.left
        // 120 under a parent at left 100 reports 20 for type 2.
        if (iface.endsWith(".Component")) {
            val parent = nodes[node.parent]
            val offsetX = parent?.bounds?.left ?: 0
            val offsetY = parent?.bounds?.top ?: 0
            return when (method) {
                "GetExtents" -> args[0].substringAfterLast(' ').toInt().let { type ->
                    "((${if (type == 0) -1 else node.bounds.left - if (type == 2) offsetX else 0},${if (type == 0) -1 else node.bounds.top - if (type == 2) offsetY else 0},${node.bounds.width()},${node.bounds.height()}),)"
                }
                "GetPosition" -> args[0].substringAfterLast(' ').toInt().let { type ->
                    if (type == 0) "(-1,-1)" else "(${node.bounds.left - if (type == 2) offsetX else 0},${node.bounds.top - if (type == 2) offsetY else 0})"
                }
                "GetSize" -> "(${node.bounds.width()},${node.bounds.height()})"
                "GetLayer" -> "(uint32 3,)"
                "GetMDIZOrder" -> "(int16 0,)"
                "GetAlpha" -> "(1.0,)"
                "Contains" -> args[2].substringAfterLast(' ').toInt().let { type ->
                    (type != 0 && node.bounds.contains(args[0].substringAfterLast(' ').toInt() + if (type == 2) offsetX else 0,
                        args[1].substringAfterLast(' ').toInt() + if (type == 2) offsetY else 0)).toString()
                }.let { tuple(it) }
                "ScrollTo" -> tuple(tree.action(node, AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.id, android.os.Bundle()).toString())
                "GrabFocus" -> tuple(tree.action(node, AccessibilityNodeInfo.ACTION_FOCUS, android.os.Bundle()).toString())
                "GetAccessibleAtPoint" -> args[2].substringAfterLast(' ').toInt().let { type ->
                    if (type == 0) ref(null) else {
                        val x = args[0].substringAfterLast(' ').toInt() + if (type == 2) offsetX else 0
                        val y = args[1].substringAfterLast(' ').toInt() + if (type == 2) offsetY else 0
                        // Picks the last visible node, in snapshot order, that contains the point
                        // and whose parent chain reaches the queried node, the node itself
                        // included.
                        val child = nodes.values.filter { it.visible && it.bounds.contains(x, y) }.lastOrNull { candidate ->
                            var ancestor: LocalAccessibility.Node? = candidate
                            // The walk ends at the queried node or at the first parent id missing
                            // from the snapshot.
                            while (ancestor != null && ancestor.id != node.id) ancestor = nodes[ancestor.parent]
                            ancestor != null
                        }
                        ref(child?.id)
                    }
                }.let { tuple(it) }
                else -> null
            }
        }
        return null
    }

    /**
     * closed is set first so that calls arriving during teardown return null. Zeroing the handle
     * keeps a second close() from stopping it again.
     */
    override fun close() {
        closed = true
        tree.close()
        if (handle != 0L) {
            nativeStop(handle)
            handle = 0L
        }
    }
    private external fun nativeStart(runtime: String): Long
    companion object {
        private const val PREFIX = "/org/a11y/atspi/accessible/"; private const val NULL = "/org/a11y/atspi/null"
        @JvmStatic private external fun nativeStop(handle: Long)
        @JvmStatic
        fun quote(text: String): String = buildString {
            append('\'')
            for (character in text) {
                if (character == '\'' || character == '\\') append('\\')
                when (character) {
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> if (character.code < 0x20) append(' ') else append(character)
                }
            }
            append('\'')
        }
        /**
         * A one-element GVariant tuple needs the trailing comma.
         */
        private fun tuple(value: String) = "($value,)"
        private fun strings(values: Iterable<String>) = "@as [${values.joinToString(",") { quote(it) }}]"
        /**
         * Offsets count code points. For "a😀b", slice(1, 2) returns "😀". Bad offsets make require
         * throw IllegalArgumentException.
         */
        private fun slice(value: String, start: Int, endExclusive: Int): String {
            val length = value.codePointCount(0, value.length)
            val end = if (endExclusive == -1) length else endExclusive
            require(start in 0..end && end <= length) { "Invalid text offsets" }
            return value.substring(value.offsetByCodePoints(0, start), value.offsetByCodePoints(0, end))
        }
        /**
         * Root gets Application. Other nodes get Component, plus Action when they have actions,
         * Text when they have text or are editable, and EditableText when editable.
         */
        private fun interfaces(node: LocalAccessibility.Node) = buildList {
            add("org.a11y.atspi.Accessible")
            if (node.id == "root") add("org.a11y.atspi.Application")
            else {
                add("org.a11y.atspi.Component")
                if (node.actions.isNotEmpty()) add("org.a11y.atspi.Action")
                if (node.text.isNotEmpty() || node.editable) add("org.a11y.atspi.Text")
                if (node.editable) add("org.a11y.atspi.EditableText")
            }
        }
        /**
         * Names not listed fall back to 39.
         */
        private fun role(value: String) = when (value) {
            "frame" -> 23; "image" -> 27; "link" -> 88; "heading" -> 83; "progress bar" -> 42
            "check box" -> 7; "radio button" -> 44; "push button" -> 43; "toggle button" -> 62
            "text" -> 61; "password text" -> 40; "entry" -> 79; "document web" -> 95; "application" -> 75
            else -> 39
        }
        // AT-SPI state set as a 64-bit mask, sent as two uint32 words.
        private fun state(node: LocalAccessibility.Node): Long {
            var value = if (node.enabled) 0x1000100L else 0L
            if (node.visible) value = value or 0x42000000L
            if (node.focusable) value = value or 0x800L
            if (node.focused) value = value or 0x1000L
            // This mask spans both words: 0x80 lands in the low uint32 and 0x40 in the high one.
            if (node.editable) value = value or 0x4000000080L
            if (node.checked) value = value or 0x10L
            if (node.checkable) value = value or 0x20000000000L
            if (node.selected) value = value or 0x800000L
            return value
        }
    }

    /**
     * A null id gives an empty bus name with the null object path. Any other id is paired with the
     * connected bus.
     */
    private fun ref(id: String?) = "(${quote(if (id == null) "" else bus)}, objectpath ${quote(if (id == null) NULL else PREFIX + id)})"
    private fun refs(values: Iterable<String>) = "@a(so) [${values.joinToString(",") { ref(it) }}]"

    /**
     * Field order follows the cache signature built in cacheItems: self, application, parent,
     * index in parent, child count, interfaces, name, role, description, state words.
     */
    private fun cacheItem(node: LocalAccessibility.Node, parent: LocalAccessibility.Node?, index: Int): String {
        val state = state(node)
        return "(${ref(node.id)},${ref("root")},${ref(parent?.id)},$index,${node.children.size}," +
            "${strings(interfaces(node))},${quote(node.name)},uint32 ${role(if (parent?.id == "root") "frame" else node.role)},${quote(node.description)}," +
            "@au [${state and 0xffff_ffff},${state ushr 32}] )"
    }
    private fun cacheItems(nodes: Map<String, LocalAccessibility.Node>): String {
        val root = LocalAccessibility.Node().apply {
            id = "root"; name = applicationName; role = "application"; enabled = true; visible = true
            nodes.values.filter { it.parent == "root" }.forEach { children.add(it.id) }
        }
        // Maps each child id to its position in its parent's child list. Root's entries are added
        // last and win on a clash. Ids with no entry get index -1.
        val siblings = nodes.values.flatMap { item -> item.children.withIndex().map { it.value to it.index } }.toMap() +
            root.children.withIndex().associate { it.value to it.index }
        return tuple("@a((so)(so)(so)iiassusau) [${(listOf(cacheItem(root, null, -1)) + nodes.values.map { item ->
            val parent = if (item.parent == "root") root else nodes[item.parent]
            cacheItem(item, parent, siblings[item.id] ?: -1)
        }).joinToString(",")}]")
    }
    /**
     * Builds one signal entry: object path, signal name, then detail, two integers, a variant
     * value and an empty property map.
     */
    private fun event(node: String, name: String, subject: String, argument1: Int, argument2: Int, value: String) =
        "(objectpath ${quote("/org/a11y/atspi/accessible/$node")},${quote(name)},(${quote(subject)},$argument1,$argument2,<$value>,@a{sv} {}))"

    /**
     * Removals are listed first: each old child whose index changed or that vanished emits remove
     * at its old index, and vanished nodes emit defunct. For example, children [a, b] becoming [b]
     * give remove a@0, remove b@1 and then add b@0.
     */
    private fun events(): String {
        val nodes = LinkedHashMap(tree.snapshot(true))
        // This root carries only id, name and children, so root changes are reported only for its
        // children and name.
        nodes["root"] = LocalAccessibility.Node().apply { id = "root"; name = applicationName; nodes.values.filter { it.parent == "root" }.forEach { children.add(it.id) } }
        val result = ArrayList<String>()
        for (old in announced.values) {
            val current = nodes[old.id]
            old.children.forEachIndexed { index, child -> if (current?.children?.indexOf(child) != index) result += event(old.id, "ChildrenChanged", "remove", index, 0, ref(child)) }
            if (current == null) result += event(old.id, "StateChanged", "defunct", 1, 0, "0")
        }
        for (node in nodes.values) {
            val old = announced[node.id]
            node.children.forEachIndexed { index, child -> if (old?.children?.indexOf(child) != index) result += event(node.id, "ChildrenChanged", "add", index, 0, ref(child)) }
            // Nodes seen for the first time report only their children. Property diffs need a
            // previous copy.
            if (old == null) continue
            if (node.name != old.name) result += event(node.id, "PropertyChange", "accessible-name", 0, 0, quote(node.name))
            if (node.description != old.description) result += event(node.id, "PropertyChange", "accessible-description", 0, 0, quote(node.description))
            // Any text change is reported as deleting the whole old text and inserting the whole
            // new text, with lengths in code points.
            if (node.text != old.text) {
                if (old.text.isNotEmpty()) result += event(node.id, "TextChanged", "delete", 0, old.text.codePointCount(0, old.text.length), quote(old.text))
                if (node.text.isNotEmpty()) result += event(node.id, "TextChanged", "insert", 0, node.text.codePointCount(0, node.text.length), quote(node.text))
            }
            if (node.selectionEnd != old.selectionEnd) result += event(node.id, "TextCaretMoved", "", maxOf(0, node.selectionEnd), 0, "0")
            if (node.focused != old.focused) result += event(node.id, "StateChanged", "focused", if (node.focused) 1 else 0, 0, "0")
            if (node.checked != old.checked) result += event(node.id, "StateChanged", "checked", if (node.checked) 1 else 0, 0, "0")
            if (node.enabled != old.enabled) result += event(node.id, "StateChanged", "enabled", if (node.enabled) 1 else 0, 0, "0")
            if (node.visible != old.visible) result += event(node.id, "StateChanged", "showing", if (node.visible) 1 else 0, 0, "0")
            // The new position is not sent: it is -1,-1, followed by the new width and height.
            if (node.bounds != old.bounds) result += event(node.id, "BoundsChanged", "", 0, 0, "(-1,-1,${node.bounds.width()},${node.bounds.height()})")
        }
        // The full new snapshot, root included, becomes the baseline for the next poll.
        announced = nodes
        return "@a(os(siiva{sv})) [${result.joinToString(",")}]"
    }
}
