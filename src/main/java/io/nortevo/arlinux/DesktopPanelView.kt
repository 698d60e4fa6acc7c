package io.nortevo.arlinux

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

import io.nortevo.arlinux.WindowsLauncherWindow.Companion.INK
import io.nortevo.arlinux.WindowsLauncherWindow.Companion.MUTED

/**
 * The desktop panel's content: a tab row for the shortcuts, apps, settings and tasks pages and the
 * chosen page below it. Linux apps, their launch, the tasks and the shortcuts go through
 * DesktopPanelBackend; pad apps open through [launchAndroid] and Mac apps through [macApps];
 * settings are read and changed through [settings]. A tap opens an app, a long press pins it to
 * the shortcuts page or, there, unpins it.
 */
class DesktopPanelView(
    private val display: Context,
    private val activity: Activity,
    private val settings: HostedAppHost.SettingsHandler,
    private val launchAndroid: (String, (String) -> Unit, (String?) -> Unit) -> Unit,
    private val macApps: MacAppsController,
    private val closePanel: () -> Unit,
) : DesktopViews(display), AndroidViewWindow.Content {
    private val backend = DesktopPanelBackend(activity)
    private val chinese = Locale.getDefault().language == "zh"
    private val root = column().apply { setBackground(background(0xff101b30.toInt(), 0)) }
    private val tabs = row()
    private val status = text("", 11, MUTED)
    private val page = column()
    private var current = "apps"
    private var macState = MacAppsController.State()
    /** Bumped on every render, so a backend answer for a page no longer shown is dropped. */
    private var generation = 0
    private val macObserver: AutoCloseable

    init {
        PAGES.forEach { (name, zh, en) ->
            tabs.addView(button(tr(zh, en), false).apply { setOnClickListener { showPage(name) } })
        }
        tabs.addView(button("×", false).apply { setOnClickListener { closePanel() } })
        root.addView(HorizontalScrollView(display).apply {
            isHorizontalScrollBarEnabled = false
            addView(tabs)
        })
        root.addView(status)
        root.addView(
            ScrollView(display).apply { addView(page) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        setControlInset(0)
        macObserver = macApps.observe {
            macState = it
            if (current == "apps") render()
        }
    }

    /** Keeps the pages clear of the desktop control rail, [width] pixels wide on the right. */
    fun setControlInset(width: Int) = root.setPadding(dp(12), dp(8), dp(12) + width, dp(8))

    fun showPage(name: String) {
        current = name
        render()
    }

    fun settingsChanged() {
        if (current == "settings") render()
    }

    private fun render() {
        val run = ++generation
        PAGES.forEachIndexed { index, entry ->
            tabs.getChildAt(index).background =
                background(if (entry.first == current) 0xff3268dc.toInt() else 0xff22314c.toInt(), 10)
        }
        page.removeAllViews()
        status.text = ""
        when (current) {
            "shortcuts" -> request(run, "shortcuts", JSONObject().put("action", "list")) {
                apps(it.getJSONArray("shortcuts"), pinned = true)
            }
            "apps" -> {
                macState.library.apps.forEach { app ->
                    page.addView(entry(app.name, null) { macApps.launch(app) })
                }
                macState.error?.let { status.text = it }
                apps(JSONArray(PadApps.entries(activity)), pinned = false)
                request(run, "apps") { apps(it.optJSONArray("apps") ?: JSONArray(), pinned = false) }
            }
            "settings" -> settingsPage(run)
            "tasks" -> request(run, "tasks") { result ->
                val tasks = result.optJSONArray("tasks") ?: JSONArray()
                if (tasks.length() == 0) page.addView(text(tr("没有运行中的任务", "No running tasks"), 13, MUTED))
                for (index in 0 until tasks.length()) {
                    val task = tasks.getJSONObject(index)
                    page.addView(row().apply {
                        addView(text(task.optString("title"), 14, INK),
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        addView(button(tr("结束", "Stop"), false).apply {
                            setOnClickListener {
                                request(generation, "stop", JSONObject().put("id", task.getString("id"))) { render() }
                            }
                        })
                    })
                }
            }
        }
    }

    /** Lists app entries ({id, title, kind, androidPackage, icon}); [pinned] lists shortcuts. */
    private fun apps(entries: JSONArray, pinned: Boolean) {
        for (index in 0 until entries.length()) {
            val app = entries.getJSONObject(index)
            val icon = app.optString("icon").takeIf { it.isNotEmpty() }?.let {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            page.addView(entry(app.getString("title"), icon) { open(app) }.apply {
                setOnLongClickListener {
                    val fields = if (pinned) JSONObject().put("action", "remove").put("id", app.getString("id"))
                        else JSONObject().put("action", "add")
                            .put("app", JSONObject().put("id", app.getString("id")).put("title", app.getString("title")))
                    request(generation, "shortcuts", fields) {
                        if (pinned) render() else status.text = tr("已添加到快捷方式", "Added to shortcuts")
                    }
                    true
                }
            })
        }
    }

    /** Pad apps open in the sandbox (shortcuts keep only their "pad:" id); others in the guest. */
    private fun open(app: JSONObject) {
        val id = app.getString("id")
        val androidPackage = app.optString("androidPackage").ifEmpty { id.removePrefix("pad:").takeIf { id.startsWith("pad:") } }
        if (androidPackage != null) {
            launchAndroid(androidPackage, { progress -> status.text = progress }) { error ->
                if (error != null) status.text = error else closePanel()
            }
        } else {
            request(generation, "launch", JSONObject().put("id", id)) { closePanel() }
        }
    }

    private fun settingsPage(run: Int) {
        val values = try {
            settings.apply(JSONObject())
        } catch (error: Exception) {
            status.text = error.message
            return
        }
        val methods = values.getJSONArray("inputMethods")
        choice(tr("输入法", "Input method"), (0 until methods.length()).map {
            methods.getJSONObject(it).let { method -> method.getString("id") to method.getString("label") }
        }, values.getString("inputMethod"), "inputMethod")
        choice(tr("交互方式", "Interaction mode"), InteractionMode.values().map { it.name to it.name.lowercase() },
            values.getString("interactionMode"), "interactionMode")
        choice(tr("长按操作", "Hold action"), ControlHoldAction.values().map { it.name to it.label(activity) },
            values.getString("controlHoldAction"), "controlHoldAction")
        val speed = values.getInt("pointerSpeed")
        page.addView(text(tr("指针速度", "Pointer speed"), 13, MUTED))
        page.addView(row().apply {
            addView(button("−", false).apply {
                isEnabled = speed > PointerSpeed.MIN
                setOnClickListener { change("pointerSpeed", speed - PointerSpeed.STEP) }
            })
            addView(text("$speed%", 14, INK))
            addView(button("+", false).apply {
                isEnabled = speed < PointerSpeed.MAX
                setOnClickListener { change("pointerSpeed", speed + PointerSpeed.STEP) }
            })
        })
        if (values.optBoolean("screenRotationAvailable")) {
            val rotated = values.getBoolean("screenRotated")
            page.addView(button(tr("旋转屏幕", "Rotate screen"), rotated).apply {
                setOnClickListener { change("screenRotated", !rotated) }
            })
        }
        request(run, "debian-mirror") { mirrors ->
            if (!mirrors.optBoolean("available")) return@request
            page.addView(text(tr("Debian 镜像", "Debian mirror"), 13, MUTED))
            page.addView(row().apply {
                listOf("official", "tuna", "ustc").forEach { mirror ->
                    addView(button(mirror, mirror == mirrors.optString("selected")).apply {
                        setOnClickListener {
                            request(generation, "debian-mirror", JSONObject().put("mirror", mirror)) { render() }
                        }
                    })
                }
            })
        }
    }

    private fun choice(label: String, options: List<Pair<String, String>>, selected: String, key: String) {
        page.addView(text(label, 13, MUTED))
        page.addView(HorizontalScrollView(display).apply {
            addView(row().apply {
                options.forEach { (id, name) ->
                    addView(button(name, id == selected).apply { setOnClickListener { change(key, id) } })
                }
            })
        })
    }

    private fun change(key: String, value: Any) {
        try {
            settings.apply(JSONObject().put(key, value))
            render()
        } catch (error: Exception) {
            status.text = error.message
        }
    }

    /** Runs a backend operation; its answer reaches [done] only while page [run] is shown. */
    private fun request(run: Int, operation: String, fields: JSONObject = JSONObject(), done: (JSONObject) -> Unit) {
        backend.request(operation, fields) { response, failure ->
            if (run != generation) return@request
            if (response != null) done(response) else status.text = failure
        }
    }

    private fun entry(title: String, icon: android.graphics.Bitmap?, open: () -> Unit) = row().apply {
        setPadding(0, dp(4), 0, dp(4))
        isClickable = true
        setOnClickListener { open() }
        if (icon != null) addView(ImageView(context).apply { setImageBitmap(icon) },
            LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(10) })
        addView(text(title, 14, INK))
    }

    override fun view(): View = root

    override fun requiresVirtualDisplay(): Boolean = true

    override fun setOutputSurface(surface: Surface?, width: Int, height: Int) = Unit

    override fun destroy() {
        generation++
        macObserver.close()
        backend.close()
    }

    private fun tr(zh: String, en: String): String = if (chinese) zh else en

    private companion object {
        val PAGES = listOf(
            Triple("shortcuts", "快捷方式", "Shortcuts"),
            Triple("apps", "应用", "Apps"),
            Triple("settings", "设置", "Settings"),
            Triple("tasks", "任务", "Tasks"),
        )
    }
}
