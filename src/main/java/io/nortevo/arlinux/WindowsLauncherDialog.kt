/*
 * Shows a dialog for picking a Windows executable or shortcut and starting it under a Wine runtime
 * through a WindowsRuntimeHost. The constructor builds the whole view tree once; each show() sizes
 * the window and reloads the runtime spinner and the installed/recent list. Every selection, from
 * the picker, the Downloads browser or the list, goes through select(), and updateRun() recomputes
 * the run button from selected, busy, runtimes and storage access. launch() hands work to a
 * background thread, and the generation counter and busy flag keep results of superseded or
 * dismissed runs off the UI. onExecutablePicked and refreshFileAccess are the public ways to feed
 * back a picked URI and a change in storage access.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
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

class WindowsLauncherDialog(
    private val activity: Activity,
    private val host: WindowsRuntimeHost
) : Dialog(activity) {

    /**
     * Holds "pickerUri" (the last URI that produced a valid selection), "recent" (a JSON array of
     * at most 8 paths, newest first) and the last runtime id written by launch().
     */
    private val preferences = activity.getSharedPreferences("windows-launcher", Context.MODE_PRIVATE)
    /**
     * Used by the launch thread to post every UI change back to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val files = activity.filesDir
    /**
     * Parallel to the spinner labels when non-empty; when empty the spinner shows one placeholder
     * label and launch() passes no runtime, which triggers an install.
     */
    private val runtimes = mutableListOf<String>()
    /**
     * Fixed at construction, so a locale change while the dialog exists does not switch languages.
     */
    private val chinese = Locale.getDefault().language == "zh"
    private val status: TextView
    private val choose: Button
    private val path: TextView
    private val listing: LinearLayout
    private val selection: TextView
    private val runtime: Spinner
    private val run: Button
    /**
     * Set only by select() after validation; null keeps the run button disabled.
     */
    private var selected: File? = null
    /**
     * A picked URI that could not be resolved yet, kept so refreshFileAccess can retry it after
     * access is granted; cleared once it yields the current selection.
     */
    private var pendingUri: Uri? = null
    /**
     * True from launch() until the thread posts completion or failure; while set, choose, browse,
     * select and launch do nothing.
     */
    private var busy = false

    // Bumped on dismiss and on each launch so stale background work stops updating the UI.
    @Volatile private var generation = 0

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = column().apply {
            setPadding(dp(20), dp(12), dp(20), dp(12))
            background = background(0xFF101B30.toInt(), 22)
        }

        root.addView(row().apply {
            addView(text(tr("Windows 应用", "Windows apps"), 21, INK).apply {
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button(tr("返回", "Back"), false).apply { setOnClickListener { dismiss() } })
        })
        root.addView(text(
            tr("管理并打开设备上的 Windows 应用", "Manage and open Windows apps on this device"),
            12,
            MUTED
        ))

        status = text("", 11, MUTED)
        choose = button(tr("添加应用", "Add app"), true).apply { setOnClickListener { chooseExecutable() } }
        root.addView(row().apply {
            setPadding(0, dp(8), 0, dp(6))
            addView(choose)
            addView(button(tr("浏览 Downloads", "Browse Downloads"), false).apply {
                setOnClickListener { browseDownloads() }
            })
            addView(button(tr("已安装 / 最近使用", "Installed / Recent"), false).apply { setOnClickListener { showRecent() } })
            addView(button(tr("允许访问应用文件夹", "Allow app folder access"), false).apply {
                setOnClickListener {
                    // When access is already granted there is nothing to request, so only the
                    // pending URI and run button are refreshed.
                    if (SharedStorageAccess.isGranted(activity)) {
                        refreshFileAccess()
                        return@setOnClickListener
                    }
                    try {
                        SharedStorageAccess.request(activity)
                    } catch (error: Exception) {
                        status.text = error.message
                    }
                }
            })
        })

        path = text("", 13, MUTED).apply {
            setSingleLine(true)
            // Start ellipsis keeps the innermost folder names visible for long paths.
            ellipsize = TextUtils.TruncateAt.START
        }
        root.addView(path)

        listing = column().apply {
            setPadding(dp(10), dp(6), dp(10), dp(6))
            background = background(0xFF17243C.toInt(), 12)
        }
        // Zero height with weight 1 lets the list take the leftover height, so the header and the
        // run row stay on screen however long the list grows.
        root.addView(
            ScrollView(activity).apply { addView(listing) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                topMargin = dp(8)
                bottomMargin = dp(12)
            }
        )

        selection = text(tr("尚未选择应用", "No application selected"), 16, INK).apply {
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        root.addView(selection)

        runtime = Spinner(activity, Spinner.MODE_DROPDOWN).apply {
            background = background(0xFF17243C.toInt(), 8)
            setPopupBackgroundDrawable(background(0xFF22314C.toInt(), 8))
        }
        run = button(tr("打开应用  →", "Open app  →"), true).apply {
            // Stays disabled until select() accepts a file and updateRun() runs.
            isEnabled = false
            setOnClickListener { launch() }
        }
        root.addView(row().apply {
            addView(runtime, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(run)
        })
        // Created early but added last, so the status text sits below the run row; two lines
        // reserve room for error messages.
        status.minLines = 2
        root.addView(status)

        setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Bumping the counter makes a running launch thread stop polling and drop its status
        // updates.
        setOnDismissListener { generation++ }
    }

    /**
     * The early return keeps a second call from reloading runtimes and the list. Width is the
     * smaller of 920dp and 92% of the screen: at 1080px wide and density 2.625, 920dp is 2415px
     * and 92% is 993px, so 993px wins.
     */
    override fun show() {
        if (isShowing) return
        super.show()
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            val metrics = activity.resources.displayMetrics
            setLayout(
                minOf(dp(920), (metrics.widthPixels * 0.92).toInt()),
                (metrics.heightPixels * 0.90).toInt()
            )
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.35f)
        }
        loadRuntimes()
        showRecent()
    }

    /**
     * Accepts at most one runtime: the id in current.json must be 64 lowercase hex characters, its
     * metadata must say protocol 1 and libc bionic, and its wine binary must be executable. Any
     * exception, such as a missing file or bad JSON, is swallowed and leaves the list empty. The
     * hex check also means the id can only name one plain directory under the family folder.
     */
    private fun loadRuntimes() {
        runtimes.clear()
        val labels = mutableListOf<String>()
        try {
            val family = File(files, "shared/windows-bionic")
            val current = JSONObject(File(family, "current.json").readText()).getString("sha256")
            if (!current.matches(Regex("[0-9a-f]{64}"))) throw IOException("Invalid Wine runtime identity")
            val metadata = JSONObject(File(family, "$current/bionic-runtime.json").readText())
            val wine = File(family, "$current/files/lib/wine/aarch64-unix/wine")
            if (metadata.optInt("protocol") == 1 && metadata.optString("libc") == "bionic" && wine.canExecute()) {
                runtimes.add(current)
                labels.add("Wine ${metadata.optString("wine", "")} · latest")
            }
        } catch (_: Exception) {
        }
        if (labels.isEmpty()) labels.add(tr("首次打开时自动安装 Wine", "Wine installs on first launch"))

        // A new adapter on every load, so the spinner always matches runtimes; the closed view
        // uses muted 13sp text and the dropdown rows use INK with padding.
        runtime.adapter = object : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply { setTextColor(MUTED); textSize = 13f }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getDropDownView(position, convertView, parent) as TextView).apply {
                    setTextColor(INK)
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                }
        }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // The run label depends on whether a runtime exists, so it is refreshed here.
        updateRun()
        status.text = if (runtimes.isEmpty()) {
            tr("选择 EXE 后打开，将自动下载并安装 Wine。多个发行版共用，只需安装一次。", "Open an EXE to download and install Wine automatically. All distributions share one installation.")
        } else {
            tr("选择已解压应用目录中的 EXE，文件将在原位置运行。", "Choose an EXE in its extracted app folder. Files run in place.")
        }
    }

    /**
     * Starts the picker with the last successful URI as its starting point, or an empty string if
     * none; failures such as no activity able to handle the intent are shown in the status line.
     */
    private fun chooseExecutable() {
        if (busy) return
        try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(
                WindowsExecutablePicker.intent(preferences.getString("pickerUri", "")),
                WindowsExecutablePicker.REQUEST_CODE
            )
        } catch (error: Exception) {
            status.text = error.message
        }
    }

    /**
     * Needs shared storage access, because the scan reads the Download folder directly with File
     * APIs; results are sorted by name ignoring case.
     */
    private fun browseDownloads() {
        if (busy) return
        if (!SharedStorageAccess.isGranted(activity)) {
            status.text = tr("请先允许访问应用文件夹，再浏览 Downloads。", "Allow app folder access before browsing Downloads.")
            return
        }
        val downloads = mutableListOf<File>()
        collectExecutables(File(Environment.getExternalStorageDirectory(), "Download"), 0, downloads)
        downloads.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        showDownloadsBrowser(downloads)
    }

    /**
     * Opens a second, full-screen dialog; tapping a row selects that file and closes the browser,
     * and the row matching the current selection is highlighted.
     */
    private fun showDownloadsBrowser(downloads: List<File>) {
        val browser = Dialog(activity).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val root = column().apply {
            setPadding(dp(28), dp(20), dp(28), dp(20))
            background = background(0xFF101B30.toInt(), 0)
        }
        root.addView(row().apply {
            addView(text(tr("选择 Windows 应用", "Choose Windows app"), 21, INK).apply {
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button(tr("返回", "Back"), false).apply { setOnClickListener { browser.dismiss() } })
        })
        root.addView(text(tr("Downloads 中的 EXE 文件", "EXE files in Downloads"), 13, MUTED))

        val list = column().apply {
            setPadding(dp(10), dp(12), dp(10), dp(12))
            background = background(0xFF17243C.toInt(), 12)
        }
        // The list wraps its height so the ScrollView can scroll it.
        val scrollable = ScrollView(activity).apply { addView(list, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        root.addView(scrollable, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(16)
            bottomMargin = dp(12)
        })
        if (downloads.isEmpty()) {
            list.addView(text(tr("没有找到 EXE 文件。", "No EXE files found."), 16, MUTED))
        } else {
            for (file in downloads) {
                // Files come from listFiles() of a directory, so each has a parent.
                addFileRow(list, "${file.name}  ·  ${displayPath(file.parentFile!!)}", {
                    select(file)
                    browser.dismiss()
                }, file == selected)
            }
        }
        root.addView(text(
            if (downloads.isEmpty()) {
                tr("请把已解压的 Windows 应用放进 Downloads。", "Place an extracted Windows app in Downloads.")
            } else {
                tr("点击应用即可返回并准备启动。", "Tap an app to return and prepare it.")
            },
            13,
            MUTED
        ))
        // Window attributes are applied from the show listener and again right after show(), so
        // the transparent, undimmed full-screen layout is set once the window exists.
        fun fit() {
            browser.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        browser.setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        browser.setOnShowListener { fit() }
        browser.show()
        fit()
    }

    /**
     * Depth starts at 0 for Download and any directory deeper than 3 is skipped:
     * Download/a/b/c/x.exe is found, Download/a/b/c/d/x.exe is not. A directory whose listFiles()
     * returns null contributes nothing.
     */
    private fun collectExecutables(directory: File?, depth: Int, result: MutableList<File>) {
        if (depth > 3 || directory == null) return
        directory.listFiles()?.forEach { child ->
            if (child.isDirectory) {
                collectExecutables(child, depth + 1, result)
            } else if (child.isFile && isExe(child)) {
                result.add(child)
            }
        }
    }

    /**
     * A null URI, such as a cancelled pick, is ignored. The URI is stored first so that, without
     * access, it can be retried later. select() may reject the file, so the URI is remembered and
     * the pending one cleared only when the file actually became the selection.
     */
    fun onExecutablePicked(uri: Uri?) {
        uri ?: return
        pendingUri = uri
        if (!SharedStorageAccess.isGranted(activity)) {
            status.text = tr("请允许访问应用文件夹，EXE 旁边的 DLL 和资源也需要读取。", "Allow app folder access so the EXE can read its DLLs and resources.")
            return
        }
        try {
            val executable = WindowsExecutablePicker.resolve(activity, uri)
            select(executable)
            if (executable == selected) {
                preferences.edit().putString("pickerUri", uri.toString()).apply()
                pendingUri = null
            }
        } catch (error: Exception) {
            status.text = tr("请选择设备存储中已解压应用的 EXE 文件。", "Choose an EXE from an extracted app folder in device storage.") + "\n" + error.message
        }
    }

    /**
     * allowed() depends on storage access, so the run button is recomputed even when no URI is
     * pending.
     */
    fun refreshFileAccess() {
        if (busy) return
        pendingUri?.takeIf { SharedStorageAccess.isGranted(activity) }?.let(::onExecutablePicked)
        updateRun()
    }

    /**
     * A file is allowed if it is one of the installed apps, or if access is granted and it lies in
     * shared storage; any exception counts as not allowed.
     */
    private fun allowed(file: File): Boolean = try {
        WindowsInstalledApps.contains(files, file) ||
            (
                SharedStorageAccess.isGranted(activity) &&
                    WindowsExecutablePicker.isSharedStorage(activity, file)
                )
    } catch (_: Exception) {
        false
    }

    /**
     * Rejected while busy, or when the file is not allowed, not a readable regular file, or not an
     * .exe or .lnk. A rejection leaves the previous selection untouched.
     */
    private fun select(file: File) {
        if (busy) return
        if (!allowed(file) || !file.isFile || !file.canRead() ||
            (!isExe(file) && !file.extension.equals("lnk", ignoreCase = true))
        ) {
            status.text = tr("请选择有效的 EXE 文件", "Choose a valid EXE file")
            return
        }
        selected = file
        // Shortcuts are shown by name without the .lnk extension.
        selection.text = if (file.extension.equals("lnk", ignoreCase = true)) {
            file.nameWithoutExtension
        } else {
            file.name
        }
        path.text = displayPath(file.parentFile!!)
        status.text = tr("文件将在原应用目录运行", "The app will run in its original folder")
        updateRun()
    }

    /**
     * Installed shortcuts come first, then recent paths that still exist, are allowed and are not
     * the same canonical file as a shortcut. A malformed recent entry ends the recent rows
     * silently; with no rows at all a placeholder text is shown.
     */
    private fun showRecent() {
        listing.removeAllViews()
        var rows = 0
        val shortcuts = WindowsInstalledApps.refresh(files)
        for (entry in shortcuts) {
            addFileRow(listing, entry.name, { select(entry.shortcut) }, entry.shortcut == selected)
            rows++
        }
        try {
            val recent = JSONArray(preferences.getString("recent", "[]"))
            for (index in 0 until recent.length()) {
                val file = File(recent.getString(index))
                if (!allowed(file) || !file.isFile ||
                    shortcuts.any { it.shortcut == file.canonicalFile }
                ) continue
                addFileRow(listing, "${file.name}  ·  ${displayPath(file.parentFile!!)}", { select(file) }, file == selected)
                rows++
            }
        } catch (_: Exception) {
        }
        if (rows == 0) {
            listing.addView(text(tr("安装后的应用和最近打开的应用会显示在这里", "Installed and recently opened apps will appear here"), 14, MUTED))
        }
    }

    /**
     * The spinner position indexes runtimes only when it is non-empty; otherwise version is null
     * and the thread installs Wine first. The captured generation identifies this run.
     */
    private fun launch() {
        val file = selected ?: return
        if (busy || !allowed(file)) return
        val version = if (runtimes.isEmpty()) null else runtimes[runtime.selectedItemPosition]
        val run = ++generation
        busy = true
        updateRun()
        status.text = if (version == null) {
            tr("正在下载并安装 Wine，请稍候…安装完成后会打开应用。", "Downloading and installing Wine… Your app will open when ready.")
        } else {
            tr("正在打开，首次启动可能需要一些时间…", "Opening app. First launch may take a moment…")
        }

        Thread({
            try {
                // Blocks on the background thread until a runtime id is available. If the dialog
                // was dismissed or another launch started meanwhile, the spinner is reloaded to
                // show any new install and nothing is launched.
                val resolvedRuntime = version ?: WindowsRuntimeInstaller.ensure(activity)
                if (run != generation) {
                    main.post { busy = false; loadRuntimes() }
                    return@Thread
                }
                // After a fresh install the spinner is reloaded so it lists the new runtime.
                if (version == null) {
                    main.post {
                        if (run == generation) {
                            loadRuntimes()
                            status.text = tr("Wine 已安装，正在打开应用…", "Wine installed. Opening app…")
                        }
                    }
                }
                // Shortcuts are opened through start.exe with the .lnk path as its argument;
                // executables are passed by path directly.
                val launch = JSONObject()
                    .put("runtime", resolvedRuntime)
                    .put("prefix", WindowsInstalledApps.prefix(files).path)
                if (file.extension.equals("lnk", ignoreCase = true)) {
                    launch.put("exe", "start.exe").put("args", JSONArray().put(file.path))
                } else {
                    launch.put("exe", file.path)
                }
                // The returned plan supplies the exit-code file and log paths read below.
                val plan = host.launch(launch)
                // New path first, then older entries with it removed, capped at 8. Example: old
                // [A, B, C] launching B gives [B, A, C].
                val newRecent = JSONArray().put(file.path)
                val old = JSONArray(preferences.getString("recent", "[]"))
                var kept = 0
                while (kept < old.length() && newRecent.length() < 8) {
                    if (file.path != old.getString(kept)) newRecent.put(old.getString(kept))
                    kept++
                }
                preferences.edit().putString("recent", newRecent.toString()).putString("runtime", resolvedRuntime).apply()
                // busy is cleared even for a superseded run so the buttons recover; the status
                // text changes only for the current run.
                main.post {
                    busy = false
                    updateRun()
                    if (run == generation) status.text = tr("已启动：", "Started: ") + file.name
                }

                // Polls up to 120 times at 500 ms, about one minute; an exit file reading "0"
                // means a normal close, any other content is shown with the log path. If no exit
                // file appears in that time the thread ends and the last status remains.
                val exit = File(plan.getString("exit"))
                for (ignored in 0 until 120) {
                    if (run != generation) return@Thread
                    if (exit.isFile) {
                        val code = exit.readText().trim()
                        val message = if (code == "0") {
                            tr("应用已退出", "App closed")
                        } else {
                            tr("应用启动失败，退出码 ", "App exited with code ") + code + "\n" + displayPath(File(plan.getString("log")))
                        }
                        main.post { if (run == generation) { showRecent(); status.text = message } }
                        return@Thread
                    }
                    Thread.sleep(500)
                }
            } catch (error: Exception) {
                // Any failure, including install or host errors, clears busy and shows the message
                // if this run is still current.
                main.post {
                    busy = false
                    updateRun()
                    if (run == generation) status.text = error.message
                }
            }
        }, "arlinux-windows-launch").start()
    }

    /**
     * The run button is enabled only when not busy and the selected file is still allowed; a
     * disabled button is dimmed to 0.45 alpha, and its label says Wine will be installed when no
     * runtime exists.
     */
    private fun updateRun() {
        val file = selected
        val enabled = !busy && file != null && allowed(file)
        choose.isEnabled = !busy
        run.isEnabled = enabled
        run.alpha = if (enabled) 1f else 0.45f
        run.text = tr(
            if (runtimes.isEmpty()) "安装 Wine 并打开 →" else "打开应用 →",
            if (runtimes.isEmpty()) "Install Wine and open →" else "Open app →"
        )
    }

    /**
     * Lowercasing with Locale.ROOT keeps the check independent of the device language, for example
     * Turkish dotless i.
     */
    private fun isExe(file: File) = file.name.lowercase(Locale.ROOT).endsWith(".exe")

    /**
     * Falls back to the bare folder name when the canonical path cannot be resolved.
     */
    private fun displayPath(directory: File) = try {
        directory.canonicalPath
    } catch (_: IOException) {
        directory.name
    }

    /**
     * The active row gets a lighter text color and a highlighted background.
     */
    private fun addFileRow(target: LinearLayout, label: String, action: () -> Unit, active: Boolean) {
        target.addView(text(label, 15, if (active) 0xFF91B9FF.toInt() else INK).apply {
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.MIDDLE
            if (active) background = background(0xFF243E64.toInt(), 8)
            setOnClickListener { action() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun button(label: String, primary: Boolean) = Button(activity).apply {
        text = label
        setTextColor(INK)
        textSize = 12f
        isAllCaps = false
        minHeight = dp(32)
        minimumHeight = dp(32)
        // Clearing the tint keeps the theme from recoloring the rounded background set next.
        backgroundTintList = null
        background = background(if (primary) 0xFF3268DC.toInt() else 0xFF22314C.toInt(), 10)
        setPadding(dp(12), dp(4), dp(12), dp(4))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, dp(8), 0)
        }
    }

    private fun text(value: String, size: Int, color: Int) = TextView(activity).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color)
    }

    private fun background(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    private fun column() = row().apply { orientation = LinearLayout.VERTICAL }

    private fun row() = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Converts dp to pixels with rounding: 20dp at density 2.625 is 52.5, which rounds to 53px.
     */
    fun dp(value: Int) = (value * activity.resources.displayMetrics.density).roundToInt()

    private fun tr(zh: String, en: String) = if (chinese) zh else en

    companion object {
        /**
         * Primary text color; MUTED is used for secondary text.
         */
        val INK = 0xFFE9EFFC.toInt()
        val MUTED = 0xFF99A8C2.toInt()
    }
}
