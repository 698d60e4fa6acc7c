/*
 * Hosts Mac apps through a guest runtime class loaded by reflection, and feeds it display geometry
 * through an atomically replaced output file that sits beside a wayland-0 socket in the runtime
 * directory. prepare builds a Bundle and asks the runtime for an engine. start runs that engine on
 * its own thread and registers it with RunningTasks so it can be stopped, and finished drops it
 * from the active map. resize republishes geometry only after publishOutput has succeeded once.
 * close marks the object closed, closes each active launch and deletes the output file.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.AtomicFile
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean

class MacDesktopGuests(
    private val activity: Activity,
    runtime: String,
    width: Int,
    height: Int,
    private val refresh: Int,
    private val tasks: RunningTasks,
    private val desktopGestures: Boolean
) : AutoCloseable {
    companion object {
        /**
         * Resolved once, on first use; null when the class is not on the classpath, which makes
         * available false and makes prepare throw.
         */
        private val runtime: Class<*>? by lazy {
            try {
                Class.forName("dev.macdroid.product.EmbeddedGuest")
            } catch (_: ClassNotFoundException) {
                null
            }
        }

        val available get() = Build.VERSION.SDK_INT >= 33 && runtime != null

        fun discover(context: Context, previous: MacAppLibrary.Snapshot) =
            if (!available) MacAppLibrary.Snapshot()
            else MacAppLibrary.snapshot(
                try {
                    checkNotNull(runtime).getMethod("discover", Context::class.java)
                        .invoke(null, context) as Bundle
                } catch (error: InvocationTargetException) {
                    // Reflection wraps the runtime's own failure, so the underlying exception is
                    // rethrown when it is an Exception and the wrapper otherwise.
                    throw (error.targetException as? Exception ?: error)
                },
                previous
            )
    }

    class Launch(
        val call: Callable<*>,
        val engine: Closeable,
        val taskId: String,
        val app: MacAppLibrary.App
    ) : AutoCloseable {
        /**
         * Cleared by the worker thread once the engine's call returns or throws; RunningTasks
         * reads it as the liveness check.
         */
        val alive = AtomicBoolean(true)
        val appId get() = "io.example.arlinux.mac.${app.identifier}"
        override fun close() = engine.close()
    }

    private val socket = File(runtime, "wayland-0")
    private val output = AtomicFile(File(runtime, "macdroid-output"))
    private val active = linkedMapOf<String, Launch>()
    private var displaySize = width to height
    private var generation = 0L
    private var closed = false

    fun resize(width: Int, height: Int) {
        // Ignored after close, for an unchanged size, or for any non-positive dimension such as 0
        // x 600.
        if (closed || displaySize == width to height || width <= 0 || height <= 0) return
        displaySize = width to height
        // Generation 0 means no record has been committed yet, so resizing only rewrites the file
        // after a first successful publishOutput.
        if (generation != 0L) publishOutput()
    }

    fun publishOutput() {
        // The record carries nextGeneration, so the committed file already holds the value that
        // generation takes on success; six ints and one long fill the 32 bytes, big-endian by
        // ByteBuffer default.
        val nextGeneration = generation + 1
        // Fixed 32-byte output record read by the guest runtime.
        val control = ByteBuffer.allocate(32)
            .putInt(2)
            .putInt(1)
            .putInt(displaySize.first)
            .putInt(displaySize.second)
            .putInt(1)
            .putInt(refresh)
            .putLong(nextGeneration)
            .array()
        // AtomicFile writes to a temporary file and replaces the base file only on finishWrite;
        // failWrite discards it so readers keep the previous record.
        val stream = output.startWrite()
        try {
            stream.write(control)
        } catch (error: IOException) {
            output.failWrite(stream)
            throw error
        }
        output.finishWrite(stream)
        // Advanced only after the write commits, so a failed write leaves generation unchanged and
        // the next attempt reuses the same number.
        generation = nextGeneration
    }

    fun prepare(app: MacAppLibrary.App, taskId: String, reclaim: Boolean): Launch {
        val start = runtime?.getMethod("prepare", Context::class.java, Bundle::class.java)
            ?: throw IOException("The MacDroid runtime is missing from this APK.")
        val input = Bundle().apply {
            putString("identifier", app.identifier)
            putBoolean("reclaim", reclaim)
            putString("geometry", output.baseFile.path)
            putString("socket", socket.path)
            putString("title", app.name)
            putString("appId", "io.example.arlinux.mac.${app.identifier}")
            putString("taskId", taskId)
            putBoolean("desktopGestures", desktopGestures)
            putString("filePanelInvalidFilename", activity.getString(R.string.mac_apps_invalid_filename))
            putString("filePanelNoMatchingFiles", activity.getString(R.string.mac_apps_no_matching_files))
            // The bus address is derived from the socket's directory and is passed only when
            // DesktopSessionBus returns one.
            DesktopSessionBus.address(socket.parentFile!!.path)?.let {
                putString("sessionBusAddress", it)
            }
        }
        val result = try {
            start.invoke(null, activity, input)
        } catch (error: Exception) {
            throw ((error as? InvocationTargetException)?.targetException as? Exception ?: error)
        }
        // The one returned object serves as the Callable the worker thread runs and as the
        // Closeable that stops it.
        return Launch(result as Callable<*>, result as Closeable, taskId, app)
    }

    fun start(launch: Launch, completed: (Exception?) -> Unit) {
        check(!closed)
        // Entries stay until finished is called, so close can still reach a launch whose thread
        // has already ended.
        active[launch.taskId] = launch
        val thread = Thread({
            val error = try {
                // use closes the engine whether call returns or throws; the callback gets null on
                // success or the caught exception.
                launch.use { it.call.call(); null }
            } catch (error: Exception) {
                error
            } finally {
                launch.alive.set(false)
            }
            completed(error)
        }, "mac-app-${launch.app.identifier}")
        tasks.register(
            launch.taskId,
            launch.app.name,
            "mac",
            launch.alive::get,
            {
                // Stopping closes the engine, waits up to 5 seconds for the worker thread, and
                // throws if it is still running.
                launch.close()
                thread.join(5_000)
                check(!thread.isAlive) { "Mac application is still closing" }
            },
            appId = launch.appId,
            pids = { RunningTasks.taggedProcesses(launch.taskId) }
        )
        thread.start()
    }

    fun finished(taskId: String) { active.remove(taskId) }

    override fun close() {
        closed = true
        // Close failures are swallowed so that one failing engine does not keep the rest from
        // closing.
        active.values.forEach { runCatching(it::close) }
        active.clear()
        output.delete()
    }
}
