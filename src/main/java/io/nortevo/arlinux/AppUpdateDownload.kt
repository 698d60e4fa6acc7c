/*
 * Downloads a size- and SHA-256-checked update file into a cache directory, holding a
 * cross-process file lock on that directory for the whole job. Under the lock, stale cache entries
 * are removed and an already valid destination is returned as is. Otherwise a one-byte range probe
 * chooses between resumable parallel chunk files and a single sequential stream. Either path ends
 * in one assembled part file that is hashed and then atomically moved onto the destination. The
 * stopped flag and the set of live calls are shared by every worker thread, so cancel() from any
 * thread stops HTTP calls, copy loops, hashing and lock waits.
 */
package io.nortevo.arlinux

import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.ProtocolException
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads an update to [destination] and returns that file only after its
 * complete SHA-256 and size have been verified. Servers that honour byte
 * ranges are fetched in parallel 8 MB chunk files; others are read
 * sequentially into a single part file.
 */
class AppUpdateDownload {
    /**
     * Because this is an IOException, retry catches it too, but the checkCancelled in retry's
     * catch block rethrows a fresh Cancelled, so it is never retried.
     */
    class Cancelled : IOException("Download cancelled")

    private val stopped = AtomicBoolean(false)
    /**
     * Holds each Call while it executes; it is a concurrent set because pool threads add and
     * remove entries while cancel() iterates it.
     */
    private val calls = ConcurrentHashMap.newKeySet<Call>()
    /**
     * Accept-Encoding is forced to identity in request so that body byte counts and ranges match
     * the raw file size.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()

    val cancelled: Boolean
        get() = stopped.get()

    /**
     * The flag is set before calls are cancelled and is never cleared, so an instance cannot
     * download again after a cancel.
     */
    fun cancel() {
        stopped.set(true)
        calls.forEach(Call::cancel)
    }

    private fun checkCancelled() {
        if (cancelled) {
            throw Cancelled()
        }
    }

    private fun <T> request(url: String, range: String?, consume: (Response) -> T): T {
        checkCancelled()
        val request = Request.Builder()
            .url(url)
            .header("Accept-Encoding", "identity")
        if (range != null) {
            request.header("Range", range)
        }
        val call = client.newCall(request.build())
        calls += call
        try {
            // Second check after registering the call: if cancel() ran between the first check and
            // the add, it never saw this call.
            checkCancelled()
            return call.execute().use(consume)
        } catch (error: IOException) {
            // A call cancelled by cancel() fails with an IOException; this turns it into
            // Cancelled.
            checkCancelled()
            throw error
        } finally {
            calls -= call
        }
    }

    /**
     * Runs block up to ATTEMPTS (4) times, sleeping 500, 1000 and 2000 ms after the first three
     * failures. A ProtocolException ends retrying at once, and non-IO exceptions are never caught.
     */
    private fun <T> retry(block: () -> T): T {
        repeat(ATTEMPTS) { attempt ->
            checkCancelled()
            try {
                return block()
            } catch (error: IOException) {
                checkCancelled()
                if (error is ProtocolException || attempt == ATTEMPTS - 1) {
                    throw error
                }
                Log.w(TAG, "Retry ${attempt + 1}/${ATTEMPTS - 1} after ${error.javaClass.simpleName}")
                Thread.sleep(500L shl attempt)
            }
        }
        // Only satisfies the compiler; every pass of the loop either returns or throws.
        error("Unreachable")
    }

    private fun checkStatus(response: Response) {
        // These statuses are treated as temporary and retried, so a 503 is fetched again while a
        // 404 fails at once as a ProtocolException.
        if (response.code in setOf(408, 429) || response.code in 500..599) {
            throw IOException("Update HTTP ${response.code}")
        }
        if (response.code !in setOf(200, 206)) {
            throw ProtocolException("Update HTTP ${response.code}")
        }
    }

    private fun checkRange(response: Response, start: Long, end: Long, size: Long) {
        checkStatus(response)
        // The header must match exactly, for example start 8388608, end 16777215 and size 20000000
        // require "bytes 8388608-16777215/20000000", which also confirms the server's total size.
        if (response.code != 206 ||
            response.header("Content-Range") != "bytes $start-$end/$size"
        ) {
            throw ProtocolException("Invalid update range response")
        }
        val length = response.body?.contentLength() ?: -1L
        // A length of -1 means it is unknown, and only the copy limits then bound the body.
        if (length >= 0 && length != end - start + 1) {
            throw ProtocolException("Invalid update range size")
        }
    }

    fun download(
        url: String,
        sha256: String,
        size: Long,
        destination: File,
        progress: (Long) -> Unit,
    ): File {
        // The lock is taken before any cache file is touched and is held until verification and
        // the move finish.
        require(size > 0 && sha256.matches(Regex("[0-9a-fA-F]{64}")))
        val directory = requireNotNull(destination.parentFile)
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Cannot create update cache")
        }
        return withCacheLock(directory) { downloadLocked(url, sha256, size, destination, progress) }
    }

    private fun downloadLocked(
        url: String,
        sha256: String,
        size: Long,
        destination: File,
        progress: (Long) -> Unit,
    ): File {
        val directory = requireNotNull(destination.parentFile)
        // The cache lock serializes this cleanup with every active owner:
        // no other app process can still be writing these abandoned paths.
        val genuine = setOf(destination.name, "${destination.name}.part", "${destination.name}.parts")
        // Only names starting with arlinux- are removed, so download.lock and unrelated files
        // survive.
        directory.listFiles()
            ?.filter { it.name.startsWith("arlinux-") && it.name !in genuine }
            ?.forEach(File::deleteRecursively)
        // The cheap length check runs first, so a wrong-sized file is never hashed.
        if (destination.length() == size && destination.isFile &&
            digest(destination).equals(sha256, true)
        ) {
            progress(size)
            return destination
        }
        val chunkDirectory = File(directory, "${destination.name}.parts")
        if (!chunkDirectory.isDirectory && !chunkDirectory.mkdirs()) {
            throw IllegalStateException("Cannot create update chunks")
        }
        val assembled = File(directory, "${destination.name}.part")
        // Ceiling division: size 20000000 gives 3 chunks, and the last one expects 20000000 -
        // 16777216 = 3222784 bytes.
        val chunkCount = ((size + CHUNK - 1) / CHUNK).toInt()
        val chunks = List(chunkCount) { File(chunkDirectory, "$it.part") }
        chunks.forEachIndexed { index, file ->
            val start = index * CHUNK
            val expected = minOf(CHUNK, size - start)
            // Shorter chunk files are kept and resumed by appending; only an overlong file cannot
            // be trusted.
            if (file.length() > expected) {
                Files.delete(file.toPath())
            }
        }
        val progressLock = Any()
        var last = 0L
        // Workers call this concurrently, so it is synchronized. Unforced calls are dropped within
        // 250 ms of the last report, and without exact the total is the summed chunk lengths,
        // which includes resumed bytes.
        fun report(force: Boolean, exact: Long? = null) {
            synchronized(progressLock) {
                val now = SystemClock.elapsedRealtime()
                if (!force && now - last < 250) {
                    return
                }
                last = now
                val downloaded = exact ?: chunks.sumOf(File::length)
                progress(downloaded)
            }
        }
        report(true)
        val startedAt = SystemClock.elapsedRealtime()
        val resumedBytes = chunks.sumOf(File::length)
        Log.i(TAG, "Starting bytes=$size resumed=$resumedBytes chunks=$chunkCount workers=$WORKERS")
        val rangeSupported = retry {
            request(url, "bytes=0-0") { response ->
                checkStatus(response)
                if (response.code == 200) {
                    // The server ignored the Range header.
                    false
                } else {
                    // A 206 response must describe exactly byte 0 of a size-byte file.
                    checkRange(response, 0, 0, size)
                    true
                }
            }
        }
        if (rangeSupported) {
            // Each finished chunk forces a report; byte progress within a chunk is throttled.
            downloadChunks(url, size, chunks) { report(it) }
            // Chunks are concatenated in index order, and each copy must read exactly the chunk's
            // current length.
            FileOutputStream(assembled).use { output ->
                chunks.forEach { chunk -> chunk.inputStream().use { copy(it, output, chunk.length()) {} } }
            }
        } else {
            // Sequential fallback: every attempt truncates the part file and
            // rewrites it from a complete response.
            retry {
                request(url, null) { response ->
                    checkStatus(response)
                    if (response.code != 200) {
                        throw ProtocolException("Invalid update response")
                    }
                    // The counter restarts on every attempt because FileOutputStream truncates the
                    // part file, and the forced zero report resets shown progress.
                    var assembledBytes = 0L
                    report(true, 0)
                    response.body!!.byteStream().use { input ->
                        FileOutputStream(assembled).use { output ->
                            copy(input, output, size) {
                                assembledBytes += it
                                report(false, assembledBytes)
                            }
                        }
                    }
                }
            }
        }
        checkCancelled()
        // On a mismatch the chunks are deleted as well, so the next call starts from zero instead
        // of resuming bad data.
        if (assembled.length() != size || !digest(assembled).equals(sha256, true)) {
            assembled.delete()
            chunkDirectory.deleteRecursively()
            throw IOException("Update checksum mismatch; please retry")
        }
        checkCancelled()
        // Both paths are in one directory, so the destination either stays as it was or becomes
        // the verified file.
        Files.move(
            assembled.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        chunkDirectory.deleteRecursively()
        Log.i(TAG, "Verified bytes=$size elapsedMs=${SystemClock.elapsedRealtime() - startedAt}")
        progress(size)
        return destination
    }

    /**
     * All chunks are queued at once and run on WORKERS threads. A chunk that is already complete
     * makes no request but still reports.
     */
    private fun downloadChunks(
        url: String,
        size: Long,
        chunks: List<File>,
        progress: (Boolean) -> Unit,
    ) {
        val executor = Executors.newFixedThreadPool(WORKERS)
        val completion = ExecutorCompletionService<Unit>(executor)
        try {
            chunks.forEachIndexed { index, chunk ->
                completion.submit {
                    val start = index * CHUNK
                    val expected = minOf(CHUNK, size - start)
                    retry {
                        // Each attempt resumes from the current file length, for example chunk 1
                        // holding 1000000 bytes asks for bytes=9388608-16777215.
                        val local = chunk.length()
                        if (local < expected) {
                            request(url, "bytes=${start + local}-${start + expected - 1}") { response ->
                                checkRange(response, start + local, start + expected - 1, size)
                                response.body!!.byteStream().use { input ->
                                    FileOutputStream(chunk, true).use { output ->
                                        copy(input, output, expected - local) { progress(false) }
                                    }
                                }
                            }
                        }
                    }
                    progress(true)
                }
            }
            repeat(chunks.size) {
                try {
                    // Results arrive in completion order. The first failure is rethrown as its
                    // original exception, and the finally block then stops the remaining workers.
                    completion.take().get()
                } catch (error: ExecutionException) {
                    throw error.cause ?: error
                }
            }
        } finally {
            // Stop the workers and keep cancelling their in-flight calls
            // until every worker has exited.
            executor.shutdownNow()
            calls.forEach(Call::cancel)
            // Cancelling repeats because a worker can start a new request after the first round of
            // cancels.
            while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                calls.forEach(Call::cancel)
            }
        }
    }

    /**
     * The lock file lives in the cache directory and is never deleted.
     */
    private fun <T> withCacheLock(directory: File, work: () -> T): T =
        RandomAccessFile(File(directory, "download.lock"), "rw").use { file ->
            // Poll for the lock so that cancellation is noticed while waiting.
            var lock: FileLock? = null
            try {
                while (lock == null) {
                    checkCancelled()
                    try {
                        lock = file.channel.tryLock()
                    } catch (error: OverlappingFileLockException) {
                        lock = null
                    }
                    if (lock == null) {
                        Thread.sleep(100)
                    }
                }
                checkCancelled()
                work()
            } finally {
                lock?.release()
            }
        }

    /**
     * Fails unless the stream yields exactly expected bytes. Excess is a ProtocolException and is
     * not retried; a short body is a plain IOException and is retried.
     */
    private fun copy(
        input: InputStream,
        output: OutputStream,
        expected: Long,
        progress: (Int) -> Unit,
    ) {
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        while (true) {
            checkCancelled()
            val read = input.read(buffer)
            if (read < 0) {
                break
            }
            val wouldCopy = copied + read
            if (wouldCopy > expected) {
                throw ProtocolException("Update response exceeds requested size")
            }
            output.write(buffer, 0, read)
            copied = wouldCopy
            progress(read)
        }
        if (copied != expected) {
            throw IOException("Update response ended early")
        }
    }

    private fun digest(file: File): String {
        val hash = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                checkCancelled()
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                hash.update(buffer, 0, read)
            }
        }
        // Produces lowercase hex; callers compare ignoring case, so an uppercase expected hash
        // also matches.
        return hash.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private companion object {
        const val TAG = "ARLinuxUpdate"
        const val CHUNK = 8 * 1024 * 1024L
        const val WORKERS = 4
        const val ATTEMPTS = 4
    }
}
