/*
 * Picks and opens a download route for GitHub URLs by racing several HTTP clients: a plain one,
 * four that resolve GitHub hostnames to other addresses, and one that goes through a public proxy
 * prefix. Each candidate reads a short sample of the body. The winner's live response is returned
 * with those sampled bytes kept in front of it. Per-route throughput and failure counts are stored
 * in a JSON history file. Later calls use that history to order the candidates, and callers report
 * each transfer's outcome through record.
 */
package com.nortevo.arctrl

import android.os.SystemClock
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.io.SequenceInputStream
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal class GithubDownloadRoutes(
    private val historyFile: File,
    private val accelerated: Boolean = true,
) {
    /**
     * Base client for route 0. Redirects that switch between HTTP and HTTPS are not followed, and
     * the other routes inherit these settings.
     */
    private val direct = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()
    /**
     * Route indices are list positions: 0 is the direct client, 1 to 4 use the DNS overrides with
     * number = index + 1, and 5 is a direct copy used only with the proxy URL in open.
     */
    private val clients = listOf(direct) + listOf(
        "20.205.243.166",
        "20.207.73.82",
        "20.27.177.113",
        "20.233.83.145",
    ).mapIndexed { index, address ->
        val number = index + 1
        direct.newBuilder()
            .proxy(Proxy.NO_PROXY)
            .dns(object : Dns {
                // The resolved addresses are rebuilt with the requested hostname, so the
                // connection keeps that name while reaching the substituted host's addresses.
                override fun lookup(hostname: String): List<InetAddress> {
                    // github.com resolves to this route's fixed address; the
                    // other GitHub hostnames resolve through Steam302 mirrors.
                    val target = when (hostname) {
                        "github.com" -> address
                        "api.github.com" -> "$number.ghapi.steam302.xyz"
                        "codeload.github.com" -> "$number.ghcodel.steam302.xyz"
                        "raw.githubusercontent.com",
                        "objects.githubusercontent.com",
                        "release-assets.githubusercontent.com",
                        "media.githubusercontent.com" -> "$number.ghcontent.steam302.xyz"
                        else -> hostname
                    }
                    return Dns.SYSTEM.lookup(target).map {
                        InetAddress.getByAddress(hostname, it.address)
                    }
                }
            })
            .build()
    } + direct.newBuilder().proxy(Proxy.NO_PROXY).build()

    /**
     * Separates history by host, size class, resume state and route. For example, a resumed
     * payload on route 2 is stored under "github.com/payload/resume/2".
     */
    private fun key(url: URL, offset: Long, small: Boolean, route: Int) =
        "${url.host}/${if (small) "metadata" else "payload"}/${if (offset > 0) "resume" else "full"}/$route"

    /**
     * Reads the history and, when update is given, rewrites it, holding both the in-process lock
     * and a file lock. Any failure, including unreadable JSON, yields an empty object, so callers
     * never see an exception.
     */
    private fun history(update: ((JSONObject) -> Unit)? = null): JSONObject = synchronized(historyLock) {
        try {
            historyFile.parentFile!!.mkdirs()
            RandomAccessFile(File("${historyFile.path}.lock"), "rw").use { locked ->
                locked.channel.lock().use {
                    val rows = try {
                        JSONObject(historyFile.readText())
                    } catch (_: Exception) {
                        JSONObject()
                    }
                    if (update != null) {
                        // Write a sibling file and atomically replace the
                        // history; the file lock serializes writers.
                        update(rows)
                        val temporary = File("${historyFile.path}.tmp")
                        temporary.writeText(rows.toString())
                        Files.move(
                            temporary.toPath(),
                            historyFile.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    }
                    rows
                }
            }
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /**
     * Folds one transfer into the route's row. 1,048,576 bytes in 2000 ms gives 524,288 B/s, and
     * with an old rate of 262,144 the stored value becomes 393,216. A success resets failures to
     * 0, and each failure adds one.
     */
    fun record(url: URL, offset: Long, small: Boolean, route: Int, bytes: Long, elapsed: Long, success: Boolean) {
        history { rows ->
            val routeKey = key(url, offset, small, route)
            val previous = rows.optJSONObject(routeKey) ?: JSONObject()
            // Elapsed is clamped to at least 1 ms and bytes to at least 0, so a zero or negative
            // input cannot divide by zero or store a negative rate.
            val rate = bytes.coerceAtLeast(0L) * 1000.0 / elapsed.coerceAtLeast(1L)
            val old = previous.optDouble("rate", 0.0)
            rows.put(
                routeKey,
                JSONObject()
                    .put("rate", if (old > 0.0) (old + rate) / 2.0 else rate)
                    .put("failures", if (success) 0 else previous.optInt("failures") + 1)
                    .put("successful", success)
                    .put("updated", System.currentTimeMillis()),
            )
        }
    }

    /**
     * The selected live response together with the bytes already consumed from it while sampling.
     * minimumRate is a throughput floor computed for payloads, and complete means the sample
     * reached end of body.
     */
    data class Opened(
        val route: Int,
        val call: Call,
        val response: Response,
        val prefix: ByteArray,
        val minimumRate: Long,
        val rate: Long,
        val complete: Boolean,
    ) : AutoCloseable {
        /**
         * Replays the sampled prefix and then continues from the same body stream, so no sampled
         * bytes are lost.
         */
        fun input(): SequenceInputStream =
            SequenceInputStream(ByteArrayInputStream(prefix), requireNotNull(response.body).byteStream())
        override fun close() = response.close()
    }

    /**
     * Returns the caller-owned winning response, which must be closed. It throws
     * IllegalArgumentException when exclusions leave no route and IOException when no route
     * produces a usable sample.
     */
    fun open(
        url: URL,
        offset: Long,
        excluded: Set<Int>,
        progress: (String) -> Unit,
        accept: String = "application/octet-stream",
        small: Boolean = false,
        allowPublicProxy: Boolean = true,
    ): Opened {
        val stored = history()
        val publicReleaseProxy = allowPublicProxy && url.host == "github.com" && url.path.contains("/releases/download/")
        // With acceleration off only route 0 remains. Route 5 is allowed only for release-download
        // URLs on github.com when allowPublicProxy is set.
        val available = clients.indices.filter {
            it !in excluded && (accelerated || it == 0) && (it != 5 || publicReleaseProxy)
        }
        // Routes with no history weigh 0, so they sort after any route with a positive record. The
        // order only affects submission order, since all candidates run at once.
        val ordered = available.sortedByDescending { weight(stored, url, offset, small, it) }
        if (ordered.isEmpty()) throw IllegalArgumentException("No remaining GitHub routes")
        progress("Comparing direct GitHub, Steam302 and public release proxy routes")

        // Sample all candidate routes in parallel. A route that delivers the
        // whole body wins at once, otherwise the fastest sampled route wins;
        // the other calls are cancelled and their responses closed.
        val executor = Executors.newFixedThreadPool(clients.size)
        val completion = ExecutorCompletionService<Opened>(executor)
        val candidates = ordered.map { route ->
            val base = clients[route]
            val requestUrl = if (route == 5) URL("https://gh-proxy.com/$url") else url
            val request = Request.Builder()
                .url(requestUrl)
                .header("Accept", accept)
                .header("Accept-Encoding", "identity")
                .apply { if (offset > 0) header("Range", "bytes=$offset-") }
                .build()
            // Sampling clients use a 5-second read timeout, which bounds how long one blocked read
            // can stall the sample loop.
            route to base.newBuilder()
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
                .newCall(request)
        }
        // Responses by call, so that every response except the selected one can be closed.
        val opened = ConcurrentHashMap<Call, Response>()
        var selected: Opened? = null
        try {
            candidates.forEach { (route, call) ->
                completion.submit(Callable {
                    val response = call.execute()
                    try {
                        // Publish immediately, not after body reads; otherwise
                        // the winner's sibling responses can leak.
                        opened[call] = response
                        // A resumed request must get 206, because a 200 would restart the body
                        // from byte 0 and corrupt the resumed file.
                        if (response.code !in setOf(200, 206) || (offset > 0 && response.code != 206)) {
                            throw IOException("GitHub HTTP ${response.code}")
                        }
                        val prefix = ByteArrayOutputStream()
                        val source = requireNotNull(response.body).byteStream()
                        val buffer = ByteArray(32 * 1024)
                        val started = SystemClock.elapsedRealtime()
                        var completed = false
                        // Sample up to 512 KiB or 3 seconds, whichever comes first.
                        while (prefix.size() < 512 * 1024 && SystemClock.elapsedRealtime() - started < 3_000) {
                            val read = source.read(buffer)
                            if (read < 0) { completed = true; break }
                            prefix.write(buffer, 0, read)
                        }
                        if (prefix.size() == 0) throw IOException("Empty GitHub response")
                        // Bytes per second over the sample window. For example, 512 KiB read in
                        // 1000 ms gives 524,288.
                        val rate = prefix.size() * 1000L / (SystemClock.elapsedRealtime() - started).coerceAtLeast(1)
                        // A minimum rate applies only to payloads with more than one route.
                        val floor = if (!small && ordered.size != 1) (rate / 4).coerceIn(64 * 1024L, 256 * 1024L) else 0L
                        Opened(route, call, response, prefix.toByteArray(), floor, rate, completed)
                    } catch (error: Exception) {
                        // A rejected or failed sample closes its own response before the error
                        // reaches the completion queue.
                        response.close()
                        throw error
                    }
                })
            }
            val sampled = mutableListOf<Opened>()
            // One 15-second deadline covers all candidates, and routes still sampling when it
            // expires are ignored.
            val deadline = SystemClock.elapsedRealtime() + 15_000
            var winner: Opened? = null
            var lastError: Throwable? = null
            var finishedCount = 0
            while (finishedCount < candidates.size) {
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining <= 0) break
                val finished = completion.poll(remaining, TimeUnit.MILLISECONDS) ?: break
                finishedCount++
                try {
                    // get throws ExecutionException for a failed candidate. Its cause is kept so
                    // the final IOException can carry the last failure.
                    val result = finished.get()
                    sampled += result
                    progress("GitHub route ${result.route}: ${result.rate / 1024} KiB/s sampled")
                    if (result.complete) {
                        winner = result
                        break
                    }
                } catch (error: ExecutionException) {
                    lastError = error.cause
                }
            }
            // A fully downloaded small body wins even if another route sampled faster.
            val chosen = winner ?: sampled.maxByOrNull { it.rate }
                ?: throw IOException("No GitHub download route succeeded", lastError)
            // Assigned before returning so the finally block leaves the winning call and response
            // open.
            selected = chosen
            progress("Continuing live GitHub route ${chosen.route}: ${chosen.rate / 1024} KiB/s (${chosen.prefix.size / 1024} KiB retained)")
            return chosen
        } finally {
            // Runs on success and on failure. It cancels losing calls, closes their responses, and
            // interrupts still-running samplers.
            candidates.forEach { (_, call) -> if (call !== selected?.call) call.cancel() }
            opened.forEach { (call, response) -> if (call !== selected?.call) response.close() }
            executor.shutdownNow()
        }
    }

    /**
     * Scores a route as stored rate divided by (failures + 1) and by (1 + age in days). For
     * example, 200,000 B/s with one failure recorded a day ago scores 50,000. Routes without a row
     * score 0.
     */
    private fun weight(rows: JSONObject, url: URL, offset: Long, small: Boolean, route: Int): Double {
        val previous = rows.optJSONObject(key(url, offset, small, route)) ?: return 0.0
        val age = (System.currentTimeMillis() - previous.optLong("updated")).coerceAtLeast(0)
        val failures = previous.optInt("failures").coerceAtLeast(0)
        return previous.optDouble("rate", 0.0) / (failures + 1) / (1.0 + age / 86_400_000.0)
    }

    companion object {
        /**
         * Shared by every instance because a JVM cannot hold two overlapping locks on the same
         * file. Concurrent history calls in one process must be serialized before the file lock is
         * taken.
         */
        private val historyLock = Any()
    }
}
