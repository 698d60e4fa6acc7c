/*
 * Downloads a blob of known size into a file, either as one full request or, when the blob is
 * larger than one chunk and a one-byte probe shows the server honours ranges, as fixed-size range
 * chunks fetched in parallel on a small thread pool. Every HTTP call goes through request, which
 * registers the open connection both here and in the optional cancellation object so that cancel
 * or teardown can disconnect it. Every attempt is wrapped in retry. Retry and read loops call
 * checkActive so cancellation and interruption stop work between reads. Progress receives a
 * running total of bytes written.
 */
package com.nortevo.arctrl

import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Large blobs are transferred as concurrent HTTP range chunks that resume where a failed
 * attempt stopped; small blobs, or servers that ignore ranges, use one normal request.
 * Fresh HTTP connections and RandomAccessFile descriptors keep retries and worker tasks
 * from sharing stream state.
 */
internal class DepthBlobTransfer(
    private val url: String,
    private val size: Long,
    private val cancellation: DepthModelPreparationCancellation?,
) {
    /**
     * Connections currently open by request; downloadRanges disconnects every one of them while
     * waiting for workers to exit.
     */
    private val connections = ConcurrentHashMap.newKeySet<HttpURLConnection>()

    fun download(file: File, progress: (Long) -> Unit) {
        // A zero or negative size fails with IllegalArgumentException before any request is made.
        require(size > 0L)
        val started = SystemClock.elapsedRealtime()
        // A 200 reply means the Range header was ignored, and a valid 206 for byte 0 enables
        // ranges. Any other code throws ProtocolException, which retry never repeats. For example,
        // a 20 MiB blob answered with 206 "bytes 0-0/20971520" takes the ranged path.
        val ranges = size > CHUNK && retry {
            request("bytes=0-0") { connection, code ->
                if (code == 200) false else { checkRange(connection, code, 0L, 0L); true }
            }
        }
        // This path truncates the file and reports zero on every attempt, so a retried full
        // download restarts from byte 0 instead of resuming.
        if (ranges) downloadRanges(file, progress) else retry {
            RandomAccessFile(file, "rw").use { output ->
                output.setLength(0L)
                progress(0L)
                request(null) { connection, code ->
                    if (code != 200) throw ProtocolException("Expected full blob, HTTP $code")
                    copy(connection, output, size) { progress(output.filePointer) }
                }
            }
        }
        Log.i(TAG, "Transferred bytes=$size ranges=$ranges elapsedMs=${SystemClock.elapsedRealtime() - started}")
    }

    private fun downloadRanges(file: File, progress: (Long) -> Unit) {
        // Preallocates the full size so each worker can seek to and write its own region through
        // its own descriptor.
        RandomAccessFile(file, "rw").use { it.setLength(size) }
        // Ceiling division: 20 MiB with 8 MiB chunks gives (20 MiB - 1) / 8 MiB + 1 = 3 chunks,
        // the last one covering 16 MiB to 20 MiB - 1.
        val count = ((size - 1L) / CHUNK + 1L).toInt()
        val executor = Executors.newFixedThreadPool(minOf(WORKERS, count))
        val completion = ExecutorCompletionService<Unit>(executor)
        // lock guards completed, the total across all workers, and serialises progress calls so
        // the reported sum only grows.
        val lock = Any(); var completed = 0L
        var failure: Throwable? = null
        try {
            repeat(count) { chunk -> completion.submit {
                val start = chunk * CHUNK
                val end = minOf(start + CHUNK, size) - 1L
                // at is the next byte this chunk still needs; it survives retries, so a failed
                // attempt resumes there rather than refetching the chunk.
                var at = start
                RandomAccessFile(file, "rw").use { output -> retry {
                    // An earlier attempt already wrote the whole chunk before failing, so nothing
                    // is requested again.
                    if (at > end) return@retry
                    request("bytes=$at-$end") { connection, code ->
                        checkRange(connection, code, at, end)
                        output.seek(at)
                        copy(connection, output, end - at + 1L) { bytes ->
                            at += bytes
                            synchronized(lock) { completed += bytes; progress(completed) }
                        }
                    }
                } }
            } }
            // Results are taken in completion order. A worker failure is unwrapped from
            // ExecutionException so the caller sees the original exception.
            repeat(count) { try { completion.take().get() } catch (e: ExecutionException) { throw e.cause ?: e } }
        } catch (e: Throwable) { failure = e } finally {
            // shutdownNow interrupts workers, and checkActive turns that into InterruptedException
            // between reads.
            executor.shutdownNow()
            // Clears this thread's interrupt flag so awaitTermination can wait, and restores it
            // once all workers are gone.
            var interrupted = Thread.interrupted()
            // Workers may be blocked in network reads; keep disconnecting until they all exit.
            while (!executor.isTerminated) {
                connections.forEach { it.disconnect() }
                try { executor.awaitTermination(200, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { interrupted = true }
            }
            if (interrupted) Thread.currentThread().interrupt()
        }
        // The first failure is rethrown only after every worker has exited.
        failure?.let { throw it }
    }

    private fun checkRange(connection: HttpURLConnection, code: Int, start: Long, end: Long) {
        // Content-Range must match the requested span and total size exactly, e.g. "bytes
        // 0-8388607/20971520" for the first 8 MiB chunk.
        if (code != 206 || connection.getHeaderField("Content-Range") != "bytes $start-$end/$size")
            throw ProtocolException("Invalid blob range response (HTTP $code)")
    }

    /**
     * Reads exactly length bytes and calls written with each read's count after writing it.
     */
    private fun copy(connection: HttpURLConnection, output: RandomAccessFile, length: Long, written: (Int) -> Unit) {
        val contentLength = connection.contentLengthLong
        // A negative Content-Length means none was sent, so only the read loop enforces the size.
        if (contentLength >= 0L && contentLength != length) throw ProtocolException("Invalid blob response length")
        connection.inputStream.use { input ->
            val buffer = ByteArray(64 shl 10)
            var remaining = length
            while (remaining > 0L) {
                checkActive()
                val read = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                // A plain IOException, so retry treats a short body as transient and repeats it.
                if (read < 0) throw IOException("Blob response ended early")
                output.write(buffer, 0, read)
                remaining -= read
                written(read)
            }
            // A ProtocolException is not retried.
            if (input.read() != -1) throw ProtocolException("Blob response exceeds requested length")
        }
    }

    /**
     * Opens a fresh connection per call and always deregisters and disconnects it afterwards, so
     * consume must finish reading inside this call.
     */
    private fun <T> request(range: String?, consume: (HttpURLConnection, Int) -> T): T {
        checkActive()
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        // Identity encoding keeps Content-Length and range offsets in terms of the stored bytes.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (range != null) connection.setRequestProperty("Range", range)
        connections += connection
        cancellation?.attachConnection(connection)
        try {
            checkActive()
            val code = connection.responseCode
            // Timeouts, throttling and server errors become plain IOException so retry repeats
            // them; other codes go to consume.
            if (code == 408 || code == 429 || code in 500..599) throw IOException("Blob HTTP $code")
            return consume(connection, code)
        } finally {
            cancellation?.detachConnection(connection)
            connections -= connection
            connection.disconnect()
        }
    }

    private fun <T> retry(block: () -> T): T {
        // Up to four attempts with sleeps of 500, 1000 and 2000 ms between them.
        // ProtocolException, cancellation, interruption and non-IO errors propagate immediately.
        repeat(ATTEMPTS) { attempt ->
            checkActive()
            try { return block() } catch (error: IOException) {
                // A cancel that caused the error by disconnecting surfaces here as cancellation
                // rather than as a retried IOException.
                checkActive()
                if (error is ProtocolException || attempt == ATTEMPTS - 1) throw error
                Thread.sleep(500L shl attempt)
            }
        }
        error("Unreachable")
    }

    private fun checkActive() {
        cancellation?.throwIfCancelled()
        // InterruptedException is not an IOException, so it ends retry at once.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
    }

    private companion object {
        const val TAG = "DepthBlobTransfer"
        /**
         * 8 MiB per chunk.
         */
        const val CHUNK = 8L shl 20
        const val WORKERS = 4
        const val ATTEMPTS = 4
    }
}
