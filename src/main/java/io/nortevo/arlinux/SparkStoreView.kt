/*
 * Hosts a store web UI in a WebView that loads from a local pseudo-origin, serving bundled assets
 * itself and fetching catalog GETs natively. Page scripts reach the app through the Bridge object.
 * Zoom and close calls are posted to the UI thread. Store requests run one at a time on a
 * background executor, which builds a SparkStoreBackend whose commands run as guest processes
 * through executeGuest. Progress lines, results and errors return to the page through emit. The
 * volatile closed flag is set first in destroy, and posted work checks it so that nothing touches
 * the WebView after teardown.
 */
package io.nortevo.arlinux

import android.content.Context
import android.util.Log
import android.view.Surface
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.function.DoubleConsumer
import kotlin.concurrent.thread
import org.json.JSONObject
import top.drararen.blackbox.app.hosted.HostedEditor

/**
 * The display context creates the WebView, while owner supplies only the application context used
 * for files, cache, assets and the profile.
 */
class SparkStoreView(
    display: Context,
    owner: Context,
    private val closeWindow: Runnable,
    private val zoomWindow: DoubleConsumer,
    private val launchDesktop: (String, String) -> Unit,
) : AndroidViewWindow.Content {
    /**
     * This flag is volatile because JavaScript bridge threads and the executor read it, while
     * destroy writes it.
     */
    @Volatile private var closed = false
    private val web = WebView(display)
    private val editor = HostedEditor()
    private val app = owner.applicationContext
    /**
     * The single thread runs store requests strictly in arrival order, so two operations never run
     * guest commands at the same time.
     */
    private val queue = Executors.newSingleThreadExecutor()

    /**
     * Exposed to the page as "Spark". Its methods run on a WebView binder thread rather than the
     * UI thread, which is why they post their UI work.
     */
    inner class Bridge {
        @JavascriptInterface fun setZoomFactor(factor: Double): Boolean {
            if (closed || !factor.isFinite()) return false
            // For example, 5.0 becomes 3.0 and 0.2 becomes 0.5; NaN or infinite factors were
            // already rejected with false.
            val clamped = factor.coerceIn(0.5, 3.0)
            web.post { if (!closed) zoomWindow.accept(clamped) }
            return true
        }
        @JavascriptInterface fun closeWindow() {
            web.post(this@SparkStoreView.closeWindow)
        }

        @JavascriptInterface
        fun request(id: String, operation: String, payload: String) {
            // Oversized ids or payloads are dropped with no reply, so the page never hears back
            // about that id.
            if (closed || id.length > 64 || payload.length > 8192) return
            queue.execute {
                try {
                    // The payload must be a JSON object; a parse failure lands in the catch and is
                    // reported as an error for this id.
                    val argument = JSONObject(payload)
                    val profile = AppProfile.load(app)
                    // The profile is reloaded and a backend built for every request; both
                    // callbacks forward lines as progress messages tagged with the same id.
                    val backend = SparkStoreBackend(
                        File(app.cacheDir, "spark-store"),
                        { command, stdin, streaming ->
                            executeGuest(profile, command, stdin, streaming) { line ->
                                emit(id, "progress", line)
                            }
                        },
                        { line -> emit(id, "progress", line) },
                        launchDesktop,
                    )
                    // The page sees zero or more progress messages, then a result, or an error if
                    // any step threw.
                    emit(id, "result", backend.request(operation, argument))
                } catch (exception: Exception) {
                    Log.e("ArlinuxSpark", "Store operation failed: $operation", exception)
                    emit(id, "error", exception.message ?: exception.toString())
                }
            }
        }
    }

    /**
     * `sh -c` runs the posix script with "spark-store" as $0, so "$@" expands to exactly the given
     * arguments, executed under the C locale.
     */
    private fun executeGuest(
        profile: AppProfile,
        arguments: List<String>,
        input: File?,
        streaming: Boolean,
        progress: (String) -> Unit,
    ): String {
        val posix = "export LC_ALL=C; exec \"\$@\""
        val command = profile.guestCommand(
            app,
            arrayOf(File(app.filesDir, "rootfs/bin/sh").path, "-c", posix, "spark-store") + arguments,
        )
        // When streaming, stderr is merged into stdout so progress shows it too; the error stream
        // then reaches end at once and error stays empty.
        val process = ProcessBuilder(command).redirectErrorStream(streaming).start()
        val error = StringBuilder()
        val errorThread = thread(name = "spark-stderr") {
            process.errorStream.bufferedReader().use { reader ->
                reader.forEachLine { line ->
                    error.append(line).append('\n')
                    // Only the most recent 262144 characters of stderr are kept; older text is
                    // trimmed from the front.
                    if (error.length > 262144) error.delete(0, error.length - 262144)
                }
            }
        }
        var stdinError: Exception? = null
        // Stdin is fed on its own thread so a large input file cannot block while output goes
        // unread. With null input, stdin is simply closed.
        val stdinThread = thread(name = "spark-stdin") {
            try {
                process.outputStream.use { output -> input?.inputStream()?.use { it.copyTo(output) } }
            } catch (exception: Exception) {
                stdinError = exception
            }
        }
        val output = StringBuilder()
        try {
            process.inputStream.bufferedReader().use { reader ->
                if (streaming) reader.forEachLine { line ->
                    progress(line)
                    output.append(line).append('\n')
                    // Streaming output keeps only the last 256 KiB, whereas buffered output below
                    // fails outright past 8388608 characters.
                    if (output.length > 262144) output.delete(0, output.length - 262144)
                }
                else {
                    val buffer = CharArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = reader.read(buffer)
                        if (count < 0) break
                        output.append(buffer, 0, count)
                        if (output.length > 8 * 1024 * 1024) throw IOException("Store command output exceeds 8 MiB")
                    }
                }
            }
            // Joining both helper threads after exit ensures error and stdinError are complete
            // before they are inspected.
            val code = process.waitFor(); stdinThread.join(); errorThread.join()
            // A nonzero exit takes precedence over a stdin failure, and its message carries stderr
            // followed by stdout.
            if (code != 0) throw IOException("操作失败 ($code)\n$error$output")
            stdinError?.let { throw it }
            return output.toString()
        } finally {
            // This destroy also runs when reading throws, for example at the 8 MiB limit, so the
            // guest process is not left running.
            process.destroy()
        }
    }

    /**
     * JSONObject.quote turns each argument into a JavaScript string literal. The call is posted
     * because evaluateJavascript belongs to the UI thread, and replies after close are dropped.
     */
    private fun emit(id: String, kind: String, value: String) {
        web.post {
            if (!closed) web.evaluateJavascript(
                "storeReply(${JSONObject.quote(id)},${JSONObject.quote(kind)},${JSONObject.quote(value)})",
                null,
            )
        }
    }

    init {
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // File and content URLs are disabled; local content arrives only through
            // shouldInterceptRequest.
            allowFileAccess = false
            allowContentAccess = false
        }
        web.webChromeClient = WebChromeClient()
        web.addJavascriptInterface(Bridge(), "Spark")
        web.webViewClient = object : WebViewClient() {
            // Returning true blocks navigation, so only URLs beginning with the store index page
            // may load in the view.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                !request.url.toString().startsWith("${ORIGIN}upstream/index.html")

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                // Catalog GETs are fetched here and returned with a CORS header for the local
                // origin; other methods fall through and reach the network normally.
                if (url.startsWith(CATALOG_ORIGIN) && request.method == "GET") {
                    try {
                        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 15_000; readTimeout = 30_000
                        }
                        val code = connection.responseCode
                        // For status 400 or above the error body is used, and a missing body
                        // becomes an empty stream.
                        val input = (if (code < 400) connection.inputStream else connection.errorStream)
                            ?: ByteArrayInputStream(ByteArray(0))
                        return WebResourceResponse(
                            connection.contentType?.substringBefore(';') ?: "application/json",
                            "UTF-8",
                            code,
                            if (code < 400) "OK" else "Error",
                            corsHeaders,
                            object : FilterInputStream(input) {
                                // Closing the response stream also disconnects the connection.
                                override fun close() {
                                    try {
                                        super.close()
                                    } finally {
                                        connection.disconnect()
                                    }
                                }
                            },
                        )
                    } catch (exception: Exception) {
                        // Any connection or read failure becomes an empty 502 response.
                        return WebResourceResponse(
                            "text/plain", "UTF-8", 502, "Catalog unavailable", corsHeaders,
                            ByteArrayInputStream(ByteArray(0)),
                        )
                    }
                }
                // URLs outside both origins return null, leaving the WebView to load them itself.
                if (!url.startsWith(ORIGIN)) return null
                val path = url.substring(ORIGIN.length)
                // Only the bundled store assets are served from the local origin.
                if (!path.matches(Regex("bridge\\.js|upstream/(index\\.html|assets/[A-Za-z0-9_.-]+)")))
                    // A rejected path such as "upstream/assets/sub/x.js", whose slash falls
                    // outside the file-name class, gets a response with no data.
                    return WebResourceResponse("text/plain", "UTF-8", null)
                return try {
                    // The MIME type is chosen by extension; index.html and any unlisted extension
                    // are served as text/html.
                    val type = when {
                        path.endsWith(".js") -> "application/javascript"
                        path.endsWith(".css") -> "text/css"
                        path.endsWith(".svg") -> "image/svg+xml"
                        path.endsWith(".png") -> "image/png"
                        path.endsWith(".woff2") -> "font/woff2"
                        path.endsWith(".ttf") -> "font/ttf"
                        else -> "text/html"
                    }
                    // Assets come from the APK under "spark/"; a missing file throws and gets a
                    // body-less response.
                    WebResourceResponse(type, "UTF-8", app.assets.open("spark/$path"))
                } catch (exception: Exception) {
                    WebResourceResponse("text/plain", "UTF-8", null)
                }
            }
        }
        web.loadUrl("${ORIGIN}upstream/index.html")
    }

    override fun view(): View = web
    override fun requiresVirtualDisplay() = true
    /**
     * This is a no-op because the WebView draws itself.
     */
    override fun setOutputSurface(surface: Surface?, width: Int, height: Int) {}
    override fun editIme(operation: String, text: String, start: Int, end: Int): Boolean {
        val focus = web.findFocus()
        // Losing focus or a closed window releases the editor before edits are refused.
        if (closed || focus == null) { editor.close(); return false }
        if (!editor.bind(focus)) return false
        // The edit is replayed into the WebView as dispatched key events.
        editor.edit(operation, text, start, end) { web.dispatchKeyEvent(it) }
        return true
    }
    override fun setLocalFocus(focused: Boolean) {
        if (!focused) editor.close()
    }

    override fun destroy() {
        // Setting closed first makes in-flight bridge calls and queued posts bail out; shutdown
        // still lets queued requests finish, but their replies are discarded.
        closed = true
        editor.close()
        queue.shutdown()
        web.removeJavascriptInterface("Spark")
        web.destroy()
    }

    companion object {
        private const val ORIGIN = "https://store.arlinux.local/"
        private const val CATALOG_ORIGIN = "https://d.spark-app.store/"
        /**
         * The allowed origin omits ORIGIN's trailing slash, matching the scheme-and-host form of
         * an Origin header.
         */
        private val corsHeaders = mapOf("Access-Control-Allow-Origin" to "https://store.arlinux.local")
    }
}
