/*
 * Runs a local control server for a desktop session and hosts Android content as windows on its
 * Wayland display. A background thread accepts one-line requests over a filesystem socket in the
 * runtime directory, only from callers with this app's uid. Each request goes either to the task
 * or desktop handlers or to the main-looper thread, which opens app, store, browser, panel or
 * system-display windows. The window maps and per-window state are changed on the main thread, and
 * the socket thread waits up to 20 seconds for a reply there. close() must be called to stop the
 * loop, delete the socket file and close every window.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import com.nortevo.arglass.IvrDisplaySetting
import com.nortevo.arglass.XrealDisplaySetting
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import top.drararen.blackbox.BlackBoxCore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CompletionStage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.roundToInt

class HostedAppHost(
    private val activity: Activity,
    runtime: String,
    private val settingsHandler: SettingsHandler,
    private val tasks: RunningTasks,
    macApps: MacAppsController,
    showSequoiaMenu: Boolean,
    private val desktopRequest: (JSONObject) -> JSONObject,
    replayControlGuide: () -> Unit,
    private val wirelessAudio: () -> Boolean,
    private val systemAudioAppsChanged: (ISystemDisplayService?, Set<String>) -> Unit,
    private val systemInputFocus: (Boolean) -> Unit,
) : AutoCloseable {
    interface SettingsHandler {
        fun displaySetting(setting: XrealDisplaySetting, value: Float?): CompletionStage<Float>
        fun ivrDisplaySetting(setting: IvrDisplaySetting, value: Int?): CompletionStage<Int>
        @Throws(JSONException::class)
        fun apply(request: JSONObject): JSONObject
    }

    /**
     * Every window, panel and menu connects here; for example, runtime "/r" gives "/r/wayland-0".
     */
    private val wayland = "$runtime/wayland-0"

    /**
     * One per hosted package. view stays null until the window builds it, so an intent that
     * arrives earlier waits in pendingIntent and is launched and cleared by the view factory.
     */
    private class Entry {
        var view: HostedAppView? = null
        var window: AndroidViewWindow? = null
        var pendingIntent: Intent? = null
    }

    private val socketFile = File(runtime, "hosted.sock")
    /**
     * The socket is bound first and the server wraps its descriptor; close() closes both.
     */
    private val binding = LocalSocket()
    private val server: LocalServerSocket
    private val shellActions = DesktopShellActions(activity, wayland, replayControlGuide)
    /**
     * Built only when showSequoiaMenu is set; if construction throws, the error is logged and the
     * host runs without a menu bar. "guide" and "about" go straight to shellActions, while other
     * actions run on their own thread, where failures are only logged.
     */
    private val sequoiaMenu = if (showSequoiaMenu) try {
        SequoiaMenuBar(activity, wayland) { action ->
            if (action == "guide" || action == "about") {
                shellActions.request(JSONObject().put("operation", action))
            } else {
                thread(name = "arlinux-desktop-menu-action") {
                    try {
                        tasks.activeWindowAction(action)
                    } catch (error: Throwable) {
                        Log.w("ArlinuxMacMenu", "Desktop menu action failed", error)
                    }
                }
            }
        }
    } catch (error: Throwable) {
        Log.w("ArlinuxMacMenu", "Cannot open the Sequoia menu bar", error)
        null
    } else null
    private val padApps = PadApps(activity)
    /**
     * When the requested package is in the PadApps list but has no launch intent on the phone, its
     * APK is prepared first (reporting progress) and opened from that file; otherwise the
     * installed package is opened.
     */
    private val desktopPanel = DesktopPanel(activity, wayland, settingsHandler, macApps) { packageName, progress, ready ->
        val padApp = PadApps.applications.firstOrNull { it.packageName == packageName }
        if (padApp != null && activity.packageManager.getLaunchIntentForPackage(packageName) == null) {
            padApps.prepare(padApp, progress) { apk, error ->
                if (error != null) ready(error) else open(packageName, null, apk, padApp.title, ready)
            }
        } else {
            open(packageName, null, ready)
        }
    }
    /**
     * Hosted app windows keyed by package name; an entry is added before its window exists, so
     * repeat requests reuse it.
     */
    private val windows = HashMap<String, Entry>()
    private val systemWindows = HashMap<String, AndroidViewWindow>()
    /**
     * Keeps insertion order, and a copy is passed to systemAudioAppsChanged after each change.
     */
    private val systemAudioPackages = LinkedHashSet<String>()
    private var systemAudioService: ISystemDisplayService? = null
    /**
     * Packages whose system-display connection is still pending, so a second request cannot start
     * a second connection.
     */
    private val openingSystem = HashSet<String>()
    private var store: AndroidViewWindow? = null
    /**
     * Volatile because the task predicate registered in openBrowser reads it.
     */
    @Volatile private var browser: AndroidViewWindow? = null
    private var browserView: DesktopBrowserView? = null
    /**
     * Read by the browser view factory when the window is first built, so it must be set before
     * the window is created.
     */
    private var browserUrl = "about:blank"
    /**
     * Last system window seen with desktop focus; systemFocusChanged only reports when this
     * changes.
     */
    private var imeWindow: AndroidViewWindow? = null
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Set once by close(); the accept loop and posted main-thread work check it.
     */
    @Volatile private var closed = false

    init {
        // A leftover socket file from an earlier run is deleted, because binding to an existing
        // path fails.
        if (socketFile.exists() && !socketFile.delete()) throw IOException("Cannot replace hosted socket")
        try {
            binding.bind(LocalSocketAddress(socketFile.path, LocalSocketAddress.Namespace.FILESYSTEM))
            server = LocalServerSocket(binding.fileDescriptor)
        } catch (error: IOException) {
            binding.close()
            throw error
        }
        // Connections are served one at a time, and use closes each one. IOExceptions, including
        // read timeouts and rejected requests, are logged only while the host is open.
        thread(name = "arlinux-hosted-control") {
            while (!closed) try {
                server.accept().use(::serveRequest)
            } catch (error: IOException) {
                if (!closed) Log.w("ArlinuxHosted", "Hosted request failed", error)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return@thread
            }
        }
    }

    fun openDesktopPanel(page: String = "apps", toggle: Boolean = false) =
        desktopPanel.open(page, toggle)

    fun setDesktopPanelControlInset(pixels: Int) {
        desktopPanel.controlInset = pixels
    }

    /**
     * Posted to the main thread and skipped once closed.
     */
    fun settingsChanged() {
        ui.post { if (!closed) desktopPanel.settingsChanged() }
    }

    /**
     * The order sets priority: panel, store, browser, shell windows, then app windows, then system
     * windows; focusedWindow and desktopFocusedWindow take the first match.
     */
    private fun hostedWindows() = listOfNotNull(
        desktopPanel.window(),
        store,
        browser,
        shellActions.window(),
    ) + windows.values.mapNotNull { it.window } + systemWindows.values

    private fun focusedWindow() = hostedWindows().firstOrNull { it.isFocused() }

    fun systemWindowFocused() = systemWindows.values.any { it.hasDesktopFocus() }

    /**
     * True only when the system window holding desktop focus targets the given input display.
     */
    fun systemEditorSelected(display: Int) =
        systemWindows.values.any { it.hasDesktopFocus() && it.systemInputDisplay() == display }

    fun ownsAndroidKeyboardFocus() =
        systemWindows.isNotEmpty() && SystemDisplayConnection.ownsKeyboardFocus(activity)

    /**
     * Runs on the main thread. After close, focused becomes null, so a window that had focus leads
     * to one last report of false.
     */
    internal fun systemFocusChanged() {
        ui.post {
            val focused = if (closed) null else systemWindows.values.firstOrNull { it.hasDesktopFocus() }
            if (imeWindow == focused) return@post
            imeWindow = focused
            systemInputFocus(!closed && systemWindowFocused())
        }
    }

    /**
     * These input helpers return false when no window claims the input, leaving the event to the
     * caller.
     */
    fun sendBack() = desktopFocusedWindow()?.sendBack() ?: false

    fun controllerKey(event: KeyEvent) = focusedWindow()?.controllerKey(event) ?: false

    fun controllerMotion(event: MotionEvent) = focusedWindow()?.controllerMotion(event) ?: false

    fun gamepadState(slot: Int, buttons: Int, axes: IntArray) =
        focusedWindow()?.gamepadState(slot, buttons, axes) ?: false

    fun setHostFocus(focused: Boolean) {
        hostedWindows().forEach { it.setHostFocus(focused) }
    }

    /**
     * Uses desktop focus rather than isFocused, so IME and back go to the window the desktop
     * selected.
     */
    private fun desktopFocusedWindow() = hostedWindows().firstOrNull { it.hasDesktopFocus() }

    fun prepareIme() {
        desktopFocusedWindow()?.prepareIme()
    }

    /**
     * Returns null when no window has desktop focus.
     */
    fun editIme(operation: String, text: String, cursor: Int, anchor: Int) =
        desktopFocusedWindow()?.editIme(operation, text, cursor, anchor)

    // A request is a single line: the target, a tab, then the payload.
    private fun serveRequest(client: LocalSocket) {
        // Connections from another uid are dropped with no reply.
        if (client.peerCredentials.uid != android.os.Process.myUid()) return
        // A stalled client makes read throw after 5 seconds, which ends this connection in the
        // accept loop.
        client.soTimeout = 5000
        val request = ByteArrayOutputStream()
        // Reads byte by byte up to the newline. End of stream before a newline returns with no
        // reply, and a carriage return or a line past 8450 bytes is rejected with an IOException.
        while (true) {
            val value = client.inputStream.read()
            if (value < 0) return
            if (value == '\n'.code) break
            if (value == '\r'.code || request.size() >= 8450) {
                throw IOException("Invalid hosted request")
            }
            request.write(value)
        }
        val text = request.toString("UTF-8")
        val separator = text.indexOf('\t')
        val packageName = if (separator < 0) text else text.substring(0, separator)
        val value = if (separator < 0) "" else text.substring(separator + 1)
        // These two run synchronously on the socket thread, not the main thread. Any exception
        // becomes an "ERR" reply with newlines replaced so the reply stays one line.
        if (packageName == "@tasks" || packageName == "@desktop") {
            var response: String
            try {
                val result = if (packageName == "@tasks") tasks.request(JSONObject(value))
                else desktopRequest(JSONObject(value))
                response = "OK $result\n"
            } catch (error: Exception) {
                response = "ERR ${error.message?.replace('\n', ' ')}\n"
            }
            client.outputStream.write(response.toByteArray(Charsets.UTF_8))
            return
        }
        // For "@apk" the value is a file path. Archive info is null when the file cannot be
        // parsed. An installed package of the same name throws an IOException, which becomes the
        // reply; NameNotFoundException means it is not installed, so the info is kept.
        var apk: File? = null
        var info: PackageInfo? = null
        if (packageName == "@apk") {
            try {
                apk = workspaceApk(value)
                info = activity.packageManager.getPackageArchiveInfo(
                    apk.path, 0
                )?.takeIf {
                    try {
                        activity.packageManager.getApplicationInfo(it.packageName, 0)
                        throw IOException(
                            "Use a separate development package name; this app is installed on the phone"
                        )
                    } catch (error: PackageManager.NameNotFoundException) {
                        true
                    }
                }
            } catch (error: IOException) {
                client.outputStream.write(
                    "ERR ${error.message?.replace('\n', ' ')}\n"
                        .toByteArray(Charsets.UTF_8),
                )
                return
            }
        }
        // All other targets run on the main thread. The latch makes the socket thread wait for the
        // reply, and it makes the response written there visible after await returns.
        val latch = CountDownLatch(1)
        var response = "ERR Hosted app did not respond\n"
        ui.post {
            try {
                // error() throws IllegalStateException, which the RuntimeException handler below
                // turns into an "ERR" reply.
                if (closed) error("Desktop stopped")
                // Passed on as the ready callback and may fire much later, for example once an app
                // view loads. A call after the 20-second timeout only changes a response that is
                // no longer sent.
                val finish: (String?) -> Unit = { error ->
                    response = if (error == null) "OK\n"
                    else "ERR ${error.replace('\n', ' ')}\n"
                    latch.countDown()
                }
                // Here the value is JSON with a required "url" field; a missing field throws
                // JSONException.
                if (packageName == "@browser") {
                    val url = JSONObject(value).getString("url")
                    openBrowser(url)
                    finish(null)
                    return@post
                }
                // Here the value is the raw URL. openExternalBrowser returns null on success or an
                // error message.
                if (packageName == "@external-browser") {
                    finish(openExternalBrowser(value))
                    return@post
                }
                // Page defaults to "apps" and toggle to false when missing.
                if (packageName == "@panel") {
                    val request = JSONObject(value)
                    desktopPanel.open(
                        request.optString("page", "apps"),
                        request.optBoolean("toggle"),
                    )
                    finish(null)
                    return@post
                }
                // "@shell" and "@settings" reply with their result JSON instead of a bare "OK".
                if (packageName == "@shell") {
                    response = "OK ${shellActions.request(JSONObject(value))}\n"
                    latch.countDown()
                    return@post
                }
                if (packageName == "@settings") {
                    response = "OK ${settingsHandler.apply(JSONObject(value))}\n"
                    latch.countDown()
                    return@post
                }
                // Points the archive's application info at the workspace file so the label loads
                // from it. Any open window for the same package is closed first, so the new build
                // gets a fresh window.
                apk?.also { file ->
                    val packageInfo = requireNotNull(info) { "Invalid APK" }
                    val application = packageInfo.run {
                        applicationInfo!!.apply {
                            sourceDir = file.path
                            publicSourceDir = file.path
                        }
                    }
                    val appName = activity.packageManager.getApplicationLabel(application).toString()
                    windows[packageInfo.packageName]?.let {
                        close(packageInfo.packageName, it)
                    }
                    open(packageInfo.packageName, null, file, appName, finish)
                    return@post
                }
                // A non-empty value is treated as a web link for the app; an empty value just
                // opens or activates it.
                val intent = value.takeIf { it.isNotEmpty() }?.let { viewIntent(packageName, it) }
                open(packageName, intent, finish)
            } catch (error: RuntimeException) {
                response = "ERR ${error.message}\n"
                Log.e("ArlinuxHosted", "Cannot open $packageName", error)
                latch.countDown()
            } catch (error: JSONException) {
                response = "ERR ${error.message}\n"
                Log.e("ArlinuxHosted", "Cannot open $packageName", error)
                latch.countDown()
            }
        }
        // A timeout replaces any response, so a late finish cannot change what is sent.
        if (!latch.await(20, TimeUnit.SECONDS)) response = "ERR Hosted app timed out\n"
        client.outputStream.write(response.toByteArray(Charsets.UTF_8))
    }

    private fun open(packageName: String, intent: Intent?, ready: (String?) -> Unit) {
        // "@spark" is a built-in store window, created once and activated on later requests. ready
        // is called at once, without waiting for the view.
        if (packageName == "@spark") {
            if (store == null) {
                store = AndroidViewWindow(
                    activity, wayland,
                    activity.getString(R.string.spark_store_name),
                    "io.nortevo.arlinux.spark",
                    { context ->
                        SparkStoreView(
                            context, activity, { store?.close() },
                            { density ->
                                store?.setDensityDpi(
                                    (160.0 * density).roundToInt(),
                                )
                            },
                            { desktop, title ->
                                tasks.request(
                                    JSONObject()
                                        .put("operation", "launch")
                                        .put("desktop", desktop)
                                        .put("desktopId", desktop.substringAfterLast('/'))
                                        .put("title", title),
                                )
                            },
                        )
                    },
                    { store = null },
                )
            } else {
                store?.activate()
            }
            ready(null)
            return
        }
        // The system-display path needs a launchable intent and an enabled connection; otherwise
        // the app is hosted in its own window under its label.
        val nativeIntent = intent
            ?: activity.packageManager.getLaunchIntentForPackage(packageName)
        if (SystemDisplayConnection.enabled(activity) && nativeIntent != null) {
            openSystem(packageName, nativeIntent, ready)
        } else {
            open(
                packageName, intent, null, label(packageName), ready,
            )
        }
    }

    /**
     * An existing system window is activated again. A request while a connection is pending fails
     * with a message instead of connecting twice.
     */
    private fun openSystem(packageName: String, intent: Intent, ready: (String?) -> Unit) {
        systemWindows[packageName]?.let {
            it.activate()
            ready(null)
            return
        }
        if (!openingSystem.add(packageName)) {
            ready("Android app is already opening")
            return
        }
        SystemDisplayConnection.connect(activity).whenComplete { service, error ->
            ui.post {
                openingSystem.remove(packageName)
                if (closed) {
                    ready("Desktop closed")
                    return@post
                }
                if (error != null) {
                    // When the ADB client is missing, the app falls back to a hosted window; other
                    // connection errors go back to the caller.
                    if (NativeAdb.isMissingClient(error)) {
                        open(packageName, intent, null, label(packageName), ready)
                    } else ready(error.message ?: "ADB display service unavailable")
                    return@post
                }
                try {
                    val title = activity.packageManager.getApplicationLabel(
                        activity.packageManager.getApplicationInfo(packageName, 0),
                    ).toString()
                    val appId = "io.nortevo.arlinux.system.$packageName"
                    val window = AndroidViewWindow(
                        activity, wayland, title, appId,
                        { context ->
                            SystemAppView(
                                context, service!!, intent, ::systemFocusChanged, {
                                    // Audio is tracked only with wireless audio on and while this
                                    // window is still registered. ready is called here, once the
                                    // view reports ready, not when the window is created.
                                    if (wirelessAudio() && systemWindows.containsKey(packageName)) {
                                        systemAudioService = service
                                        systemAudioPackages += packageName
                                        systemAudioAppsChanged(
                                            service,
                                            systemAudioPackages.toSet(),
                                        )
                                    }
                                    ready(null)
                                },
                            ) { systemWindows[packageName]?.close() }
                        },
                        {
                            // On close the window is unregistered, and the audio set is published
                            // again only if the package was in it.
                            systemWindows.remove(packageName)
                            if (systemAudioPackages.remove(packageName)) {
                                systemAudioAppsChanged(systemAudioService, systemAudioPackages.toSet())
                            }
                        },
                        240,
                    )
                    window.activate()
                    systemWindows[packageName] = window
                    // The close and activate callbacks post to the main thread, where
                    // systemWindows is changed.
                    tasks.register(
                        "system-android:$packageName",
                        title,
                        "android",
                        { systemWindows.containsKey(packageName) },
                        { ui.post { systemWindows[packageName]?.close() } },
                        { ui.post { systemWindows[packageName]?.activate() } },
                        appId,
                    )
                } catch (failure: Exception) {
                    // Failures such as an uninstalled package while loading the label go to ready;
                    // the pending mark has already been cleared.
                    ready(failure.message ?: failure.javaClass.simpleName)
                }
            }
        }
    }

    private fun openExternalBrowser(url: String): String? {
        val parsed = Uri.parse(url)
        if (!DesktopBrowserView.isWebUrl(url) || parsed.host.isNullOrEmpty() ||
            parsed.userInfo != null || url.any { it.isISOControl() || it.isWhitespace() }
        ) return "Invalid browser URL"
        val intent = Intent(Intent.ACTION_VIEW, parsed)
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return try {
            activity.startActivity(intent)
            null
        } catch (_: ActivityNotFoundException) {
            "No Android browser is available"
        } catch (_: SecurityException) {
            "Android denied the browser launch"
        }
    }

    /**
     * Only one browser window exists. An open one loads the new URL and is activated; otherwise a
     * window is built, whose view starts at browserUrl, and the "browser" task is registered.
     */
    private fun openBrowser(url: String) {
        if (!DesktopBrowserView.isWebUrl(url)) throw IllegalArgumentException("Only HTTP and HTTPS pages are supported")
        browserUrl = url
        browser?.let {
            browserView?.load(url)
            it.activate()
            return
        }
        val title = activity.getString(R.string.browser_name)
        browser = AndroidViewWindow(
            activity,
            wayland,
            title,
            "io.nortevo.arlinux.browser",
            { context ->
                DesktopBrowserView(
                    context,
                    browserUrl,
                    ::openApplicationLink,
                ).also { browserView = it }
            },
            {
                // Clears both references so the next request builds a new window and view.
                browser = null
                browserView = null
            },
            240,
        )
        tasks.register(
            "browser",
            title,
            "browser",
            { browser != null },
            { ui.post { browser?.close() } },
            { ui.post { browser?.activate() } },
            "io.nortevo.arlinux.browser",
        )
    }

    /**
     * Only custom schemes are forwarded; an empty scheme and the listed web, file, content and
     * script schemes are ignored. For example "mailto:a" starts the guest browser script with
     * "--external mailto:a" on its own thread, and failures are only logged.
     */
    internal fun openApplicationLink(value: String) {
        val scheme = Uri.parse(value).scheme.orEmpty().lowercase(Locale.ROOT)
        if (scheme.isEmpty() || scheme in setOf(
                "http", "https", "file", "content", "javascript", "data", "intent",
                "about", "blob",
            )
        ) return
        thread(name = "arlinux-browser-link") {
            try {
                tasks.request(
                    JSONObject()
                        .put("operation", "launch")
                        .put("title", activity.getString(R.string.browser_name))
                        .put("arguments", JSONArray(listOf(
                            "python3", "/usr/lib/arlinux/guest/browser.py", "--external", value,
                        ))),
                )
            } catch (error: Exception) {
                Log.w("ArlinuxBrowser", "Application link dispatch failed", error)
            }
        }
    }

    /**
     * Paths under the app data directory are used as given. Any other absolute path is resolved
     * inside the distribution rootfs, so "/home/u/a.apk" becomes rootfs/home/u/a.apk. Canonical
     * paths resolve ".." and symlinks before the prefix check. The result must be a regular file
     * under the rootfs or data/home.
     */
    private fun workspaceApk(path: String): File {
        if (!path.startsWith("/")) throw IOException("APK path must be absolute")
        val data = activity.filesDir.canonicalFile
        val root = DistributionInstances.rootfsTarget(data).canonicalFile
        val file = (if (path.startsWith("${data.path}/")) File(path) else File(root, path.substring(1)))
            .canonicalFile
        val home = File(data, "home").canonicalFile
        if ((!file.path.startsWith("${root.path}/") && !file.path.startsWith("${home.path}/")) || !file.isFile) {
            throw IOException("APK is outside the active workspace or does not exist")
        }
        return file
    }

    private fun open(
        packageName: String,
        intent: Intent?,
        apk: File?,
        label: String,
        ready: (String?) -> Unit,
    ) {
        // Package names may only use letters, digits, dots and underscores, which also keeps the
        // app id built from them simple.
        if (packageName.isEmpty() || !packageName.matches(Regex("[A-Za-z0-9._]+"))) {
            throw IllegalArgumentException("Use an installed Android package name")
        }
        val entry = windows[packageName]
        // For an existing entry the intent is launched in the view, or a copy is queued if the
        // view is not built yet. The window is then activated and ready is called at once.
        if (entry != null) {
            intent?.let {
                entry.view?.launch(it) ?: run { entry.pendingIntent = Intent(it) }
            }
            entry.window?.activate()
            ready(null)
            return
        }
        // The entry goes into the map before its window is built, so a request that arrives during
        // construction finds it.
        val value = Entry()
        windows[packageName] = value
        value.window = AndroidViewWindow(
            activity, wayland, label, "io.nortevo.arlinux.app.$packageName",
            { context ->
                HostedAppView(
                    context, packageName, intent, apk,
                    { error ->
                        if (error == null) tasks.android(packageName, label) {
                            // Once the app loads without error it is registered as an Android
                            // task, and activating that task reopens the package through open with
                            // an empty ready callback.
                            ui.post { open(packageName, null) {} }
                        }
                        ready(error)
                    },
                    { close(packageName, value) },
                    { value.window?.requestWindowPolicy(it) },
                    { value.window?.mapAccessibilityBounds(it) },
                    wirelessAudio(),
                ).also {
                    value.view = it
                    value.pendingIntent?.let { queued -> it.launch(queued) }
                    value.pendingIntent = null
                }
            },
            { windows.remove(packageName, value) },
            240,
        )
    }

    private fun viewIntent(packageName: String, value: String): Intent {
        val uri = Uri.parse(value)
        // Allows only http and https, compared ignoring case.
        if (!uri.scheme.equals("http", true) && !uri.scheme.equals("https", true)) throw IllegalArgumentException("Only http and https URLs are supported")
        val selected = Intent(Intent.ACTION_VIEW, uri).setPackage(packageName)
        val resolved = activity.packageManager.resolveActivity(selected, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        // The link must resolve to an activity in the same package. The component is then set
        // explicitly, so the intent cannot go to another app.
        if (resolved == null || resolved.packageName != packageName) throw IllegalArgumentException("The selected Android app cannot open web links")
        selected.component = ComponentName(resolved.packageName, resolved.name)
        selected.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return selected
    }

    /**
     * Closes the window only if the map still holds this entry, so a late callback from a replaced
     * entry leaves the newer window open.
     */
    private fun close(packageName: String, expected: Entry) {
        if (windows.remove(packageName, expected)) expected.window?.close()
    }

    /**
     * Checks the BlackBox package manager first, then the phone's. It falls back to the package
     * name when the app is missing or its label is empty.
     */
    private fun label(packageName: String): String {
        BlackBoxCore.getBPackageManager().getApplicationInfo(packageName, 0, 0)?.let {
            return it.loadLabel(activity.packageManager).toString()
        }
        return try {
            val application = activity.packageManager.getApplicationInfo(packageName, 0)
            activity.packageManager.getApplicationLabel(application).takeIf { it.isNotEmpty() }?.toString()
                ?: packageName
        } catch (_: PackageManager.NameNotFoundException) {
            packageName
        }
    }

    override fun close() {
        // close() is idempotent. Shared UI goes first, then the server and the socket file.
        if (closed) return
        closed = true
        sequoiaMenu?.close()
        desktopPanel.close()
        shellActions.close()
        padApps.close()
        store?.close()
        browser?.close()
        try {
            server.close()
        } catch (_: IOException) {
        }
        try {
            binding.close()
        } catch (_: IOException) {
        }
        socketFile.delete()
        // Iterates over copies, because each window's close callback removes it from the map
        // during the loop.
        windows.values.toList().forEach { it.window?.close() }
        windows.clear()
        systemWindows.values.toList().forEach { it.close() }
        systemWindows.clear()
    }
}
