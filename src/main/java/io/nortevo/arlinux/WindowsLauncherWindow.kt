/*
 * A panel lets the user pick a Windows executable or .lnk shortcut and launches it through the
 * host with a Wine runtime. Choices come from three sources: the system picker, a scan of
 * Downloads, and a list of installed apps plus recently opened paths. Every choice passes through
 * select and updateRun before launch hands it to a worker thread. That thread ensures the runtime,
 * calls host.launch, records the path in the recent list and polls for an exit file. The busy
 * flag, the selection and a generation counter are shared across these steps, and UI changes from
 * the worker are posted to the main looper.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import java.io.File
import java.io.IOException
import java.util.Locale

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/**
 * closeWindow is called only when the back key is released while the list is not showing
 * Downloads.
 */
class WindowsLauncherWindow(
    private val display: Context,
    private val activity: Activity,
    private val host: WindowsRuntimeHost,
    private val closeWindow: () -> Unit,
) : DesktopViews(display), AndroidViewWindow.Content {
    /**
     * Holds "pickerUri" (the last accepted picker URI), "recent" (a JSON array of at most eight
     * paths, newest first) and "runtime" (the id returned by the last successful install check).
     */
    private val preferences = activity.getSharedPreferences("windows-launcher", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    private val files = activity.filesDir
    /**
     * After loadRuntimes this holds zero or one runtime id. When it is not empty, its indices line
     * up with the spinner positions that launch reads.
     */
    private val runtimes = mutableListOf<String>()
    private val chinese = Locale.getDefault().language == "zh"
    private val panel: LinearLayout
    private val status: TextView
    private val choose: Button
    private val path: TextView
    private val listing: LinearLayout
    private val selection: TextView
    private val runtime: Spinner
    private val run: Button
    /**
     * Set only by select, after the file has passed every check.
     */
    private var selected: File? = null
    /**
     * True from the start of a launch until the worker posts back. While set, choose, browse,
     * select, refresh and a second launch are all ignored.
     */
    private var busy = false
    /**
     * Decides what the back key does: return to Installed / Recent, or close the window.
     */
    private var browsingDownloads = false
    /**
     * A picked URI that could not be used yet because shared storage access was missing.
     * refreshFileAccess replays it once access is granted.
     */
    private var pendingUri: Uri? = null

    /**
     * Volatile because the worker thread reads it. Both launch and destroy increment it, and a
     * worker compares it with the value it captured to decide whether its results still belong on
     * screen.
     */
    @Volatile private var generation = 0

    init {
        panel = column().apply {
            setPadding(dp(20), dp(12), dp(20), dp(12))
            setBackground(background(0xff101b30.toInt(), radius = 0))
        }
        panel.addView(
            row().apply {
                addView(text(tr("Windows 应用", "Windows apps"), 21, INK).apply {
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            },
        )
        panel.addView(text(tr("管理并打开设备上的 Windows 应用", "Manage and open Windows apps on this device"), 12, MUTED))
        status = text("", 11, MUTED)
        choose = button(tr("添加应用", "Add app"), primary = true).apply {
            setOnClickListener { chooseExecutable() }
        }
        val actions = row().apply {
            setPadding(0, dp(8), 0, dp(6))
            addView(choose)
            addView(button(tr("浏览 Downloads", "Browse Downloads"), false).apply {
                setOnClickListener { browseDownloads() }
            })
            addView(button(tr("已安装 / 最近使用", "Installed / Recent"), false).apply {
                setOnClickListener { showRecent() }
            })
            // If access is already granted, this replays any pending pick and re-evaluates the run
            // button. Otherwise it asks for access and shows any thrown error in the status line.
            addView(button(tr("允许访问应用文件夹", "Allow app folder access"), false).apply {
                setOnClickListener {
                    if (SharedStorageAccess.isGranted(activity)) {
                        refreshFileAccess()
                    } else try {
                        SharedStorageAccess.request(activity)
                    } catch (error: Exception) {
                        status.text = error.message
                    }
                }
            })
        }
        // The action row is wrapped in a horizontal scroller so all four buttons stay reachable on
        // a narrow window.
        panel.addView(
            HorizontalScrollView(display).apply {
                isHorizontalScrollBarEnabled = false
                addView(actions)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        path = text("", 13, MUTED).apply {
            setSingleLine(true)
            // Truncating at the start keeps the deepest folder names visible.
            ellipsize = TextUtils.TruncateAt.START
        }
        panel.addView(path)
        listing = column().apply {
            setPadding(dp(10), dp(6), dp(10), dp(6))
            setBackground(background(0xff17243c.toInt(), 12))
        }
        // Height 0 with weight 1 lets the listing take all vertical space left over by the other
        // rows.
        panel.addView(
            ScrollView(display).apply { addView(listing) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                topMargin = dp(8)
                bottomMargin = dp(12)
            },
        )
        selection = text(tr("尚未选择应用", "No application selected"), 16, INK).apply {
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        panel.addView(selection)
        runtime = Spinner(display, Spinner.MODE_DROPDOWN).apply {
            background = background(0xff17243c.toInt(), 8)
            setPopupBackgroundDrawable(background(0xff22314c.toInt(), 8))
        }
        run = button(tr("打开应用  →", "Open app  →"), true).apply {
            isEnabled = false
            setOnClickListener { launch() }
        }
        panel.addView(row().apply {
            addView(runtime, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(run)
        })
        // Reserves two lines, which fits the two-line exit-code-plus-log message that launch can
        // write.
        status.minLines = 2
        panel.addView(status)
        // Both calls write to status, runtime and run, so they must come after every view is
        // assigned. loadRuntimes also calls updateRun.
        loadRuntimes()
        showRecent()
    }

    override fun view(): View = panel

    override fun requiresVirtualDisplay(): Boolean = true

    override fun setOutputSurface(surface: Surface?, width: Int, height: Int) = Unit

    /**
     * Incrementing the generation makes any running worker drop its pending UI updates and stop
     * polling on its next check.
     */
    override fun destroy() {
        generation++
    }

    /**
     * The back key is consumed on both down and up but acts only on up, so one press triggers
     * exactly one action. Every other key returns false.
     */
    override fun forwardKey(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
        if (event.action == KeyEvent.ACTION_UP) {
            if (browsingDownloads) showRecent() else closeWindow()
        }
        return true
    }

    /**
     * Reads the runtime id and its manifest. The id is accepted only if the manifest has protocol
     * 1, libc "bionic" and an executable wine binary. Any failure leaves runtimes empty and the
     * spinner showing a single placeholder label.
     */
    private fun loadRuntimes() {
        runtimes.clear()
        val labels = mutableListOf<String>()
        try {
            val root = File(files, "arlinux-shared/windows-bionic")
            val id = File(files, "home/.local/share/arlinux/windows-bionic/runtime-id")
                .readText().trim()
            // The id must be exactly 64 lowercase hexadecimal characters. This also means it
            // cannot contain path separators when used as a child directory of root.
            if (!id.matches(Regex("[0-9a-f]{64}"))) throw IOException("Invalid Wine runtime identity")
            val directory = File(root, id)
            val manifest = JSONObject(File(directory, "bionic-runtime.json").readText())
            if (manifest.optInt("protocol") == 1 && manifest.optString("libc") == "bionic" &&
                File(directory, "files/lib/wine/aarch64-unix/wine").canExecute()
            ) {
                runtimes.add(id)
                // A missing "wine" key produces the label "Wine " with no version.
                labels.add("Wine ${manifest.optString("wine", "")}")
            }
        } catch (error: Exception) {
            // No usable runtime installed yet.
        }
        if (labels.isEmpty()) labels.add(tr("首次打开时自动安装 Wine", "Wine installs on first launch"))
        // The collapsed spinner item uses the muted colour, and dropdown rows use INK with extra
        // padding.
        val adapter = object : ArrayAdapter<String>(
            display,
            android.R.layout.simple_spinner_item,
            labels,
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    setTextColor(MUTED)
                    textSize = 13f
                }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup,
            ): View = (super.getDropDownView(position, convertView, parent) as TextView).apply {
                setTextColor(INK)
                setPadding(dp(12), dp(8), dp(12), dp(8))
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        runtime.adapter = adapter
        updateRun()
        // The hint depends on whether the next launch will install Wine first.
        status.text = if (runtimes.isEmpty()) {
            tr(
                "选择 EXE 后打开，将自动下载并安装 Wine。多个发行版共用，只需安装一次。",
                "Open an EXE to download and install Wine automatically. All distributions share one installation.",
            )
        } else {
            tr(
                "选择已解压应用目录中的 EXE，文件将在原位置运行。",
                "Choose an EXE in its extracted app folder. Files run in place.",
            )
        }
    }

    private fun chooseExecutable() {
        // Opening the picker is ignored while a launch is in progress.
        if (busy) return
        try {
            // The last accepted picker URI is passed so the picker can reopen near that location.
            activity.startActivityForResult(
                WindowsExecutablePicker.intent(preferences.getString("pickerUri", "")),
                WindowsExecutablePicker.REQUEST_CODE,
            )
        } catch (error: Exception) {
            status.text = error.message
        }
    }

    private fun browseDownloads() {
        if (busy) return
        // Downloads is read through java.io.File paths, so shared storage access is required
        // before scanning.
        if (!SharedStorageAccess.isGranted(activity)) {
            status.text = tr(
                "请先允许访问应用文件夹，再浏览 Downloads。",
                "Allow app folder access before browsing Downloads.",
            )
            return
        }
        val downloads = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        val matches = mutableListOf<File>()
        collectExecutables(downloads, 0, matches)
        // Results are sorted by file name only, ignoring case, so identical names from different
        // folders are adjacent.
        showDownloadsBrowser(matches.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }))
    }

    private fun showDownloadsBrowser(matches: List<File>) {
        browsingDownloads = true
        listing.removeAllViews()
        path.text = tr("Downloads 中的 EXE 文件", "EXE files in Downloads")
        if (matches.isEmpty()) {
            listing.addView(text(tr("没有找到 EXE 文件。", "No EXE files found."), 16, MUTED))
        } else for (file in matches) {
            addFileRow("${file.name}  ·  ${displayPath(file.parentFile!!)}", { select(file) }, file == selected)
        }
        status.text = tr(
            "选择应用后点击打开，或返回已安装 / 最近使用。",
            "Select an app to open, or return to Installed / Recent.",
        )
    }

    /**
     * Downloads itself is depth 0, and recursion stops past depth 3, so it and three levels of
     * subfolders are scanned. A directory whose listFiles returns null is skipped silently.
     */
    private fun collectExecutables(directory: File?, depth: Int, result: MutableList<File>) {
        if (depth > 3 || directory == null) return
        val children = directory.listFiles() ?: return
        for (child in children) {
            if (child.isDirectory) collectExecutables(child, depth + 1, result)
            else if (child.isFile && isExe(child)) result.add(child)
        }
    }

    /**
     * The URI is stored as pending before the permission check, so a later grant can retry it. It
     * is persisted as pickerUri and cleared only when select actually accepted the resolved file.
     * If resolve throws, the URI stays pending.
     */
    fun onExecutablePicked(uri: Uri?) {
        val value = uri ?: return
        pendingUri = value
        if (!SharedStorageAccess.isGranted(activity)) {
            status.text = tr(
                "请允许访问应用文件夹，EXE 旁边的 DLL 和资源也需要读取。",
                "Allow app folder access so the EXE can read its DLLs and resources.",
            )
            return
        }
        try {
            val executable = WindowsExecutablePicker.resolve(activity, value)
            select(executable)
            if (executable == selected) {
                preferences.edit().putString("pickerUri", value.toString()).apply()
                pendingUri = null
            }
        } catch (error: Exception) {
            status.text = tr(
                "请选择设备存储中已解压应用的 EXE 文件。",
                "Choose an EXE from an extracted app folder in device storage.",
            ) + "\n" + error.message
        }
    }

    /**
     * Does nothing while busy. A pending pick is replayed only once access is granted.
     */
    fun refreshFileAccess() {
        if (busy) return
        if (pendingUri != null && SharedStorageAccess.isGranted(activity)) {
            onExecutablePicked(pendingUri)
        }
        updateRun()
    }

    /**
     * Files inside installed apps are always accepted. Any other file needs granted shared storage
     * access and a location that isShared Storage accepts. Any exception counts as not allowed.
     */
    private fun allowed(file: File): Boolean {
        return try {
            if (!WindowsInstalledApps.contains(files, file)) {
                if (!SharedStorageAccess.isGranted(activity) ||
                    !WindowsExecutablePicker.isSharedStorage(activity, file)
                ) return false
            }
            true
        } catch (error: Exception) {
            false
        }
    }

    /**
     * Accepts a readable, allowed .exe or .lnk, compared without regard to case. On rejection the
     * previous selection stays and only the status changes.
     */
    private fun select(file: File) {
        if (busy) return
        if (!allowed(file) || !file.isFile || !file.canRead() ||
            (!isExe(file) && !file.extension.equals("lnk", true))
        ) {
            status.text = tr("请选择有效的 EXE 文件", "Choose a valid EXE file")
            return
        }
        selected = file
        // Shortcuts are shown by name without the .lnk extension.
        selection.text = if (file.extension.equals("lnk", true)) file.nameWithoutExtension else file.name
        path.text = displayPath(file.parentFile!!)
        status.text = tr("文件将在原应用目录运行", "The app will run in its original folder")
        updateRun()
    }

    /**
     * Installed apps are listed first, then recent paths. A recent path is skipped if it is no
     * longer allowed, no longer a file, or already shown as an installed shortcut. visible counts
     * both groups so the placeholder appears only when nothing was added.
     */
    private fun showRecent() {
        browsingDownloads = false
        listing.removeAllViews()
        path.text = selected?.parentFile?.let { displayPath(it) }
            ?: tr("已安装 / 最近使用", "Installed / Recent")
        val installed = WindowsInstalledApps.refresh(files)
        for (entry in installed) {
            addFileRow(entry.name, { select(entry.shortcut) }, entry.shortcut == selected)
        }
        var visible = installed.size
        try {
            val values = JSONArray(preferences.getString("recent", "[]"))
            for (index in 0 until values.length()) {
                val file = File(values.getString(index))
                if (!allowed(file) || !file.isFile) continue
                // The recent path is canonicalized before comparing it with each installed
                // shortcut.
                if (installed.any { it.shortcut == file.canonicalFile }) continue
                addFileRow("${file.name}  ·  ${displayPath(file.parentFile!!)}", { select(file) }, file == selected)
                visible++
            }
        } catch (error: Exception) {
            // An unreadable recent list is skipped.
        }
        if (visible == 0) {
            listing.addView(
                text(
                    tr("安装后的应用和最近打开的应用会显示在这里", "Installed and recently opened apps will appear here"),
                    14,
                    MUTED,
                ),
            )
        }
    }

    /**
     * Runs the whole launch on a worker thread. The generation value captured here, current, is
     * what every later UI update is checked against.
     */
    private fun launch() {
        val file = selected ?: return
        if (busy || !allowed(file)) return
        // With no runtime, id is null and the worker installs one first. With one runtime, the
        // spinner position is 0.
        val id = if (runtimes.isEmpty()) null else runtimes[runtime.selectedItemPosition]
        val current = ++generation
        busy = true
        updateRun()
        status.text = tr(
            "正在准备 Wine 和公共 Windows 组件，首次使用需要下载…",
            "Preparing Wine and shared Windows components. First use requires downloads…",
        )
        Thread(Runnable {
            try {
                val installedRuntime = WindowsRuntimeInstaller.ensure(activity)
                // If the window was destroyed or another launch started during install, only busy
                // is reset and the spinner reloaded.
                if (current != generation) {
                    main.post { busy = false; loadRuntimes() }
                    return@Runnable
                }
                // After a fresh install the spinner is reloaded on the main thread, while the
                // worker continues straight on to launching.
                if (id == null) main.post {
                    if (current == generation) {
                        loadRuntimes()
                        status.text = tr("Wine 已安装，正在打开应用…", "Wine installed. Opening app…")
                    }
                }
                val request = JSONObject()
                    .put("runtime", installedRuntime)
                    .put("prefix", WindowsInstalledApps.prefix(files).path)
                // A shortcut is opened through start.exe, with the shortcut path as its only
                // argument.
                if (file.extension.equals("lnk", true)) {
                    request.put("exe", "start.exe")
                        .put("args", JSONArray().put(file.path))
                } else request.put("exe", file.path)
                val response = host.launch(request)
                // The new path goes first, then previous entries without it, capped at eight. For
                // example, previous [a..h] and launching c gives [c,a,b,d,e,f,g,h].
                val ordered = JSONArray().put(file.path)
                val previous = JSONArray(preferences.getString("recent", "[]"))
                for (index in 0 until previous.length()) {
                    if (ordered.length() >= 8) break
                    if (file.path != previous.getString(index)) ordered.put(previous.getString(index))
                }
                preferences.edit()
                    .putString("recent", ordered.toString())
                    .putString("runtime", installedRuntime)
                    .apply()
                // busy is cleared as soon as the host accepts the launch, not when the app exits,
                // so another app can be started while this one runs.
                main.post {
                    busy = false
                    updateRun()
                    if (current == generation) status.text = tr(
                        "已启动：",
                        "Started: ",
                    ) + file.name
                }
                val exit = File(response.getString("exit"))
                // Poll the exit file for up to a minute.
                repeat(120) {
                    // A newer launch or destroy stops polling without touching the UI.
                    if (current != generation) return@Runnable
                    if (!exit.isFile) {
                        Thread.sleep(500)
                        return@repeat
                    }
                    val code = exit.readText().trim()
                    // Only the exact text "0" counts as a normal exit. Any other content is shown
                    // together with the log path.
                    val message = if (code == "0") {
                        tr("应用已退出", "App closed")
                    } else {
                        tr("应用启动失败，退出码 ", "App exited with code ") +
                            "$code\n${displayPath(File(response.getString("log")))}"
                    }
                    main.post {
                        if (current == generation) {
                            showRecent()
                            status.text = message
                        }
                    }
                    return@Runnable
                }
            } catch (error: Exception) {
                main.post {
                    busy = false
                    updateRun()
                    if (current == generation) status.text = error.message
                }
            }
        }, "arlinux-windows-launch").start()
    }

    private fun updateRun() {
        // Running requires not being busy and a selection that still passes allowed. Access may
        // have been revoked since select.
        val ready = !busy && selected?.let(::allowed) == true
        choose.isEnabled = !busy
        run.isEnabled = ready
        run.alpha = if (ready) 1f else 0.45f
        // The label warns that Wine will be installed whenever no runtime was found.
        run.text = tr(
            if (runtimes.isEmpty()) "安装 Wine 并打开 →" else "打开应用 →",
            if (runtimes.isEmpty()) "Install Wine and open →" else "Open app →",
        )
    }

    /**
     * Matches the extension case-insensitively using the root locale, so the result does not
     * depend on the device language.
     */
    private fun isExe(file: File) = file.name.lowercase(Locale.ROOT).endsWith(".exe")

    /**
     * Falls back to the bare name if resolving the canonical path throws.
     */
    private fun displayPath(file: File) = try {
        file.canonicalPath
    } catch (error: IOException) {
        file.name
    }

    /**
     * The active row, which matches the current selection, gets a lighter text colour and a
     * highlighted background.
     */
    private fun addFileRow(label: String, action: () -> Unit, active: Boolean) {
        listing.addView(
            text(label, 15, if (active) 0xff91b9ff.toInt() else INK).apply {
                setPadding(dp(16), dp(12), dp(16), dp(12))
                setSingleLine(true)
                ellipsize = TextUtils.TruncateAt.MIDDLE
                if (active) setBackground(background(0xff243e64.toInt(), 8))
                setOnClickListener { action() }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * Chooses Chinese text only when the default locale language is "zh" at construction time.
     */
    private fun tr(zh: String, en: String): String = if (chinese) zh else en

    companion object {
        const val INK = 0xffe9effc.toInt()
        const val MUTED = 0xff99a8c2.toInt()
    }
}
