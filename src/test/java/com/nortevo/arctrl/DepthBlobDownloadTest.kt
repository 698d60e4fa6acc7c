package com.nortevo.arctrl

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Depth model blobs fetched from a loopback HTTP server, checked and cached in files/model_blobs. */
@RunWith(RobolectricTestRunner::class)
class DepthBlobDownloadTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val blob = Random(12).nextBytes(512 * 1024)
    private val sha = MessageDigest.getInstance("SHA-256").digest(blob).joinToString("") { "%02x".format(it) }
    private val requests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun start() {
        server.createContext("/blobs/") { exchange ->
            requests.incrementAndGet()
            exchange.sendResponseHeaders(200, blob.size.toLong())
            exchange.responseBody.use { runCatching { it.write(blob) } }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun fetch(
        hash: String,
        cancellation: DepthModelPreparationCancellation? = null,
        progress: (DepthModelRepository.Progress) -> Unit = {},
    ) = ensureDepthBlobCached(
        app, hash, blob.size.toLong(), "http://127.0.0.1:${server.address.port}/blobs/$hash.blob",
        depthBlobFile(app, hash), "Depth", progress, 0, DEPTH_DOWNLOAD_PROGRESS_END, cancellation,
    )

    @Test
    fun aBlobIsDownloadedOnceThenServedFromTheCache() {
        val percents = mutableListOf<Int?>()
        val file = fetch(sha) { percents += it.percent }
        assertTrue(blob.contentEquals(file.readBytes()))
        assertEquals(DEPTH_DOWNLOAD_PROGRESS_END, percents.last())
        assertEquals(1, requests.get())

        assertEquals(file, fetch(sha))
        assertEquals(1, requests.get())
        assertTrue(isDepthBlobCachedOrBundled(app, sha, blob.size.toLong()))
    }

    @Test
    fun aWrongChecksumOrACancelledDownloadLeavesNoBlob() {
        val wrong = "0".repeat(64)
        val mismatch = assertThrows(IllegalStateException::class.java) { fetch(wrong) }
        assertTrue(mismatch.message!!.contains("SHA-256"))
        assertFalse(depthBlobFile(app, wrong).exists())

        // Cancelled once the first bytes have arrived.
        val cancellation = DepthModelPreparationCancellation()
        assertThrows(DepthModelPreparationCancelledException::class.java) {
            fetch(sha, cancellation) { if (it.percent!! > 0) cancellation.cancel() }
        }
        // Neither the blob nor a partial download stays behind.
        assertEquals(emptyList<String>(), app.filesDir.resolve("model_blobs").list()!!.toList())
    }
}
