/*
 * Draws an application menu bar, and its drop-down popups, straight onto a window surface, and
 * turns taps, drags and wheel scrolls into menu actions. Menu entries come from DbusAppMenus
 * through asynchronous requests ("root", "open", "activate"). When no application menu is
 * available, a small built-in View/Help menu with negative ids is shown instead, and its actions
 * go to invokeDesktopAction. Each state change redraws the whole bar, rebuilds the hit-test lists
 * used by click, and narrows the window's input region to the bar unless a popup is showing.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

internal class SequoiaMenuBar(
    activity: Activity,
    socket: String,
    private val invokeDesktopAction: (String) -> Unit,
) : AutoCloseable {
    /**
     * The D-Bus helper gets the socket path with its last segment removed, so a socket at
     * "/run/x/wayland-0" gives "/run/x".
     */
    private val menus = DbusAppMenus(socket.substringBeforeLast('/'))
    private val window =
        AndroidViewWindow(
            activity = activity,
            socket = socket,
            title = "Application menu",
            appId = "org.arlinux.SequoiaMenu",
            factory = { context -> Content(context) },
            onClose = menus::close,
            initialWidth = 960,
            initialHeight = 540,
            acceptsKeyboardFocus = true,
            directOutput = true,
            desktopLayer = true,
        )

    /**
     * Closes the menu source before the window; the window's onClose also points at menus::close,
     * so that call can run twice.
     */
    override fun close() {
        menus.close()
        window.close()
    }

    /**
     * One hit-test target: a menu item and the pixel rectangle it occupied in the last draw.
     */
    private data class Button(
        val item: DbusAppMenus.Item,
        val bounds: Rect,
    )

    private inner class Content(context: Context) : AndroidViewWindow.Content {
        private val view: View = View(context).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var surface: Surface? = null
        private var width = 0
        private var height = 0
        /**
         * tops and popup are cleared and refilled by every draw, so clicks always test against
         * what was last painted.
         */
        private val tops = mutableListOf<Button>()
        private var selection: Button? = null
        private val popup = mutableListOf<Button>()
        private var items: List<DbusAppMenus.Item> = emptyList()
        /**
         * Index of the first popup row drawn; scroll changes it and each newly opened popup resets
         * it to 0.
         */
        private var firstRow = 0
        private var activeMenu: DbusAppMenus.Address? = null

        // Bumped on every state change so that replies to superseded requests are ignored.
        private var generation = 0L
        private var roots: List<DbusAppMenus.Item> = emptyList()
        /**
         * Y of the current press, or null when none is tracked; it becomes the new reference point
         * after each scroll step.
         */
        private var downY: Float? = null
        /**
         * Set once a drag has scrolled, so the matching ACTION_UP does not also count as a click.
         */
        private var scrolled = false
        /**
         * Last input region sent to the window, kept so an unchanged region is not sent again on
         * every redraw.
         */
        private var previousRegion = IntArray(0)

        override fun view(): View = view

        override fun destroy() {
            surface = null
        }

        override fun setOutputSurface(
            surface: Surface?,
            width: Int,
            height: Int,
        ) {
            this.surface = surface
            this.width = width
            this.height = height
            view.layout(0, 0, width, height)
            draw()
        }

        /**
         * Switching applications drops any open popup and the old roots at once, so the built-in
         * menu shows until the new root reply arrives; a reply for an address that has since been
         * replaced fails the generation check.
         */
        override fun activeMenuChanged(address: DbusAppMenus.Address?) {
            if (activeMenu == address) return
            activeMenu = address
            val id = ++generation
            resetPopup()
            roots = emptyList()
            if (address != null) {
                menus.request(address, "root") { result ->
                    if (id == generation) {
                        roots = result.filterNot(DbusAppMenus.Item::separator)
                        draw()
                    }
                }
            }
            draw()
        }

        private fun resetPopup() {
            selection = null
            items = emptyList()
            firstRow = 0
        }

        private fun open(button: Button) {
            val item = button.item
            firstRow = 0
            selection = button
            items = emptyList()
            // Negative ids are the built-in desktop entries, served locally with no D-Bus round
            // trip: -1 opens View, any other negative id opens Help.
            if (item.id < 0L) {
                items = if (item.id == -1L) desktopView else desktopHelp
                draw()
                return
            }
            val id = ++generation
            val active = activeMenu ?: return
            menus.request(active, "open", item.id) { result ->
                if (id != generation) return@request
                items = result
                // An empty submenu reply closes the popup rather than leaving a selected button
                // with nothing under it.
                if (result.isEmpty()) resetPopup()
                draw()
            }
            draw()
        }

        /**
         * Bumping the generation first means a pending "open" reply cannot reopen a popup after an
         * item has been chosen.
         */
        private fun activate(item: DbusAppMenus.Item) {
            ++generation
            resetPopup()
            draw()
            if (item.id < 0L) {
                desktopActions[item.id]?.let(invokeDesktopAction)
            } else {
                val active = activeMenu
                if (active != null) menus.request(active, "activate", item.id) {}
            }
        }

        private fun click(
            x: Int,
            y: Int,
        ) {
            // A hit on an enabled top button returns early, and pressing the button that is
            // already selected closes its popup. A disabled top button falls through to the popup
            // test and, if that misses too, dismisses the popup.
            tops.firstOrNull { it.bounds.contains(x, y) }?.takeIf { it.item.enabled }?.let { button ->
                if (selection?.item?.id == button.item.id) {
                    ++generation
                    resetPopup()
                    draw()
                } else if (button.item.submenu) {
                    open(button)
                } else {
                    activate(button.item)
                }
                return
            }
            popup.firstOrNull { it.bounds.contains(x, y) }?.let { button ->
                if (button.item.enabled && !button.item.separator) {
                    if (button.item.submenu) {
                        // Nested submenus reuse the current selection's bounds, so the new popup
                        // stays under the same top button and draw still highlights it through the
                        // bounds match.
                        open(Button(button.item, selection!!.bounds))
                    } else {
                        activate(button.item)
                    }
                }
            } ?: run {
                ++generation
                resetPopup()
                draw()
            }
        }

        override fun forwardMotion(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = event.y
                    scrolled = false
                }

                MotionEvent.ACTION_MOVE -> {
                    downY?.let { previous ->
                        val distance = previous - event.y
                        // Drags scroll by whole rows and only while a popup is open; dragging up
                        // 70 px gives a distance of 70 and scrolls 70 / 31 = 2 rows forward.
                        if (abs(distance) >= ROW_HEIGHT && selection != null) {
                            scroll((distance / ROW_HEIGHT).toInt())
                            downY = event.y
                            scrolled = true
                        }
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if (downY != null && !scrolled) click(event.x.toInt(), event.y.toInt())
                    downY = null
                }

                MotionEvent.ACTION_CANCEL -> downY = null
                MotionEvent.ACTION_SCROLL -> {
                    // The wheel axis is negated so that scrolling down, a negative AXIS_VSCROLL,
                    // moves two rows forward in the list.
                    val value = -event.getAxisValue(MotionEvent.AXIS_VSCROLL)
                    if (value != 0f) scroll(if (value > 0) 2 else -2)
                }
            }
            // Every event counts as consumed, including action types that are not handled here.
            return true
        }

        private fun scroll(rows: Int) {
            // The upper limit is the item count minus the rows drawn last time; with 20 items and
            // 10 rows on screen, firstRow stays within 0..10.
            val next = (firstRow + rows).coerceIn(0, (items.size - popup.size).coerceAtLeast(0))
            if (firstRow == next) return
            firstRow = next
            draw()
        }

        private fun text(
            canvas: Canvas,
            value: String,
            x: Float,
            baseline: Float,
            color: Int,
            bold: Boolean = false,
        ) {
            paint.color = color
            paint.textSize = 18f
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            canvas.drawText(value, x, baseline, paint)
        }

        private fun draw() {
            val target = surface
            // Drawing is skipped until a valid surface with a positive size exists;
            // setOutputSurface calls draw again once one arrives.
            if (target == null || width <= 0 || height <= 0 || !target.isValid) return
            val canvas = target.lockHardwareCanvas()
            try {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                // With no application roots the built-in View/Help entries fill the bar, and their
                // titles also become the view's accessibility description.
                val top = roots.ifEmpty { desktopRoots }
                view.contentDescription = top.joinToString(", ") { it.title }
                tops.clear()
                popup.clear()
                var x = 32
                for ((index, item) in top.withIndex()) {
                    paint.textSize = 18f
                    // The first application root is drawn bold; the built-in fallback entries
                    // never are.
                    paint.typeface = if (index == 0 && roots.isNotEmpty()) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    // Each button is its title width plus 28 px, with the text placed 14 px in.
                    // Buttons run left to right from x = 32, and the first one that would pass the
                    // right edge ends the row, along with every button after it.
                    val right = x + paint.measureText(item.title).roundToInt() + 28
                    if (right > width) break
                    val bounds = Rect(x, 0, right, BAR_HEIGHT)
                    // A button counts as selected by id match or by identical bounds; the bounds
                    // check keeps it highlighted while one of its nested submenus is open.
                    val selected = selection?.item?.id == item.id || selection?.bounds == bounds
                    if (selected) {
                        paint.color = ACCENT
                        canvas.drawRect(bounds, paint)
                    }
                    text(canvas, item.title, (x + 14).toFloat(), 26f, if (selected) Color.WHITE else INK, index == 0 && roots.isNotEmpty())
                    tops += Button(item, bounds)
                    x = right
                }
                val popupBounds = selection?.let { drawPopup(canvas, it) }
                // Only the bar itself takes input unless a popup is open.
                val region = if (popupBounds == null) intArrayOf(32, 0, x - 32, BAR_HEIGHT) else intArrayOf(0, 0, width, height)
                if (!previousRegion.contentEquals(region)) {
                    previousRegion = region
                    window.setInputRegion(region)
                }
            } finally {
                // The canvas is posted even if drawing throws, so the surface is never left
                // locked.
                target.unlockCanvasAndPost(canvas)
            }
        }

        private fun drawPopup(
            canvas: Canvas,
            selection: Button,
        ): Rect? {
            // Returns null, so that no popup is drawn, when there are no items or the surface is
            // too short for the bar plus one row.
            if (items.isEmpty() || height < BAR_HEIGHT + ROW_HEIGHT) return null
            paint.textSize = 18f
            paint.typeface = Typeface.DEFAULT
            // The popup width is the widest title plus 62 px of room for the check mark and arrow,
            // clamped to 210..530 px.
            val natural = items.maxOf { paint.measureText(it.title) }.roundToInt() + 62
            val contentWidth = natural.coerceIn(210, 530)
            // The popup lines up with its top button but moves left to stay on screen; with a
            // width of 960, a content width of 300 and a button at 800, left becomes min(800, 660)
            // = 660.
            val left = selection.bounds.left.coerceAtMost((width - contentWidth).coerceAtLeast(0))
            val availableHeight = (height - BAR_HEIGHT - 14).coerceAtLeast(ROW_HEIGHT)
            // The number of visible items is the available height divided by ROW_HEIGHT, so 12 px
            // separators count as full rows and the popup may end short of the space it has.
            val visible = items.drop(firstRow).take(availableHeight / ROW_HEIGHT)
            val popupHeight = 14 + visible.sumOf { if (it.separator) 12 else ROW_HEIGHT }
            val bounds = Rect(left, BAR_HEIGHT, left + contentWidth, BAR_HEIGHT + popupHeight)
            paint.color = -526604
            canvas.drawRoundRect(RectF(bounds), 9f, 9f, paint)
            var y = BAR_HEIGHT + 7
            visible.forEach { item ->
                val rowHeight = if (item.separator) 12 else ROW_HEIGHT
                val row = Rect(left + 5, y, left + contentWidth - 5, y + rowHeight)
                popup += Button(item, row)
                if (item.separator) {
                    paint.color = -2566703
                    canvas.drawRect((left + 10).toFloat(), y + 5f, (left + contentWidth - 10).toFloat(), y + 6f, paint)
                } else {
                    val color = if (item.enabled) INK else -7698299
                    canvas.save()
                    // Titles are clipped between the check-mark column and the submenu arrow so
                    // that long text cannot overlap either.
                    canvas.clipRect(left + 33, y, left + contentWidth - 24, y + rowHeight)
                    text(canvas, item.title, (left + 34).toFloat(), (y + 22).toFloat(), color)
                    canvas.restore()
                    if (item.checked) text(canvas, "✓", (left + 12).toFloat(), (y + 22).toFloat(), color)
                    if (item.submenu) text(canvas, "›", (left + contentWidth - 20).toFloat(), (y + 22).toFloat(), color)
                }
                y += rowHeight
            }
            return bounds
        }
    }

    private companion object {
        const val BAR_HEIGHT = 38
        const val ROW_HEIGHT = 31
        private val ACCENT = 0xff3478dc.toInt()
        private val INK = 0xff24211f.toInt()
        /**
         * The built-in fallback menu uses negative ids, the range open and activate treat as
         * local.
         */
        private val desktopRoots =
            listOf(
                DbusAppMenus.Item(-1, "View", submenu = true),
                DbusAppMenus.Item(-2, "Help", submenu = true),
            )
        private val desktopView =
            listOf(
                DbusAppMenus.Item(-3, "Toggle Full Screen"),
                DbusAppMenus.Item(-4, "Close Window"),
            )
        private val desktopHelp =
            listOf(
                DbusAppMenus.Item(-5, "Quick Tour"),
                DbusAppMenus.Item(-6, "About"),
            )
        /**
         * Maps each built-in leaf id to the action name passed to invokeDesktopAction; ids not in
         * the map do nothing.
         */
        private val desktopActions =
            mapOf(
                -3L to "maximize",
                -4L to "close",
                -5L to "guide",
                -6L to "about",
            )
    }
}
