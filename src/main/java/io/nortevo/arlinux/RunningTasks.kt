/*
 * Keeps an id-keyed registry of sandboxed Android packages and launched Linux guest processes, and
 * serves JSON requests that list, stop, activate or launch them or inspect and drive desktop
 * windows. Every operation goes through request, which dispatches on the "operation" string.
 * Window data arrives from nativeWindowRequest as one flat string array, eight fields per window,
 * which is split into chunks. Linux tasks are found again through an ARLINUX_RUN_ID environment
 * tag, and close stops only those, on a background thread.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import top.drararen.blackbox.BlackBoxCore
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

// Registry of running Android and Linux tasks, plus native desktop window requests.
class RunningTasks(private val activity: Activity) : AutoCloseable {
    companion object {
        private const val WINDOW_FIELDS = 8

        /**
         * Scans numeric /proc entries and keeps each pid whose NUL-separated environ holds the
         * exact tag entry, which child processes also carry because they inherit the environment;
         * a process whose environ cannot be read is skipped rather than failing the scan.
         */
        fun taggedProcesses(id: String): List<Int> =
            File("/proc").listFiles().orEmpty().mapNotNull { candidate ->
                candidate.name.toIntOrNull()?.takeIf {
                    val environ = try {
                        File(candidate, "environ").readText()
                    } catch (error: IOException) {
                        return@takeIf false
                    }
                    environ.split('\u0000')
                        .contains("ARLINUX_RUN_ID=$id")
                }
            }

        @JvmStatic private external fun nativeAuthorizeActivation(pids: IntArray): Long
        @JvmStatic private external fun nativeRevokeActivation(token: Long)
        @JvmStatic private external fun nativeWindowRequest(
            handle: Long,
            mode: Int,
        ): Array<String>?
    }

    /**
     * Keys are "android:<package>" for sandboxed apps and a random UUID for launched Linux tasks;
     * the concurrent map lets "list" remove entries while iterating.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    private class Entry(
        val id: String,
        val title: String,
        val kind: String,
        val alive: () -> Boolean,
        val stop: () -> Unit,
        // Null when the task cannot be activated directly.
        val activate: (() -> Unit)?,
        val appId: String,
        val pids: () -> List<Int>,
    )

    /**
     * The pids are authorized before the action runs; if the action throws, the token is revoked
     * and the same exception is rethrown to the caller.
     */
    private fun activate(entry: Entry, action: () -> Unit) {
        val pids = entry.pids().distinct().toIntArray()
        val token = nativeAuthorizeActivation(pids)
        try {
            action()
        } catch (error: Exception) {
            nativeRevokeActivation(token)
            throw error
        }
    }

    fun owns(id: String): Boolean = entries.containsKey(id)

    fun register(
        id: String,
        title: String,
        kind: String,
        alive: () -> Boolean,
        stop: () -> Unit,
        activate: (() -> Unit)? = null,
        appId: String = "",
        pids: () -> List<Int> = { emptyList() },
    ) {
        // Registering an id that is already present replaces its entry.
        entries[id] = Entry(id, title, kind, alive, stop, activate, appId, pids)
    }

    private fun processes(packageName: String): List<Int> {
        // A null inventory throws IllegalArgumentException, so the alive, stop and pids lambdas
        // built on it all throw in that case.
        val snapshot = BlackBoxCore.getBActivityManager()
            .getRunningAppProcesses(packageName, 0)
            ?: throw IllegalArgumentException("Sandbox process inventory unavailable")
        return snapshot.mAppProcessInfoList.map { it.pid }
    }

    fun android(packageName: String, title: String, activate: () -> Unit) {
        register("android:$packageName", title, "android", {
            processes(packageName).isNotEmpty()
        }, {
            BlackBoxCore.get().stopPackage(packageName, 0)
            // Polls every 50 ms for up to 2 s after the stop request, then throws
            // IllegalStateException if any process of the package is still listed.
            val deadline = SystemClock.uptimeMillis() + 2_000L
            while (processes(packageName).isNotEmpty() && SystemClock.uptimeMillis() < deadline) {
                Thread.sleep(50)
            }
            check(processes(packageName).isEmpty()) {
                "Android application is still stopping"
            }
        }, activate,
            appId = "io.nortevo.arlinux.app.$packageName",
            pids = { processes(packageName) })
    }

    // Applies the action to the focused window; maximize only to a maximizable one.
    fun activeWindowAction(action: String) {
        val snapshot = nativeWindowRequest(0L, 0) ?: return
        // Picks the first window whose field 4 is "1"; for "maximize" its field 7 must also be
        // "1". Field 0 is its id, so an index of 2 reads snapshot[16].
        val index = snapshot.asSequence().chunked(WINDOW_FIELDS).indexOfFirst {
            it[4] == "1" && (
                action != "maximize" ||
                    it[7] == "1"
            )
        }
        if (index < 0) return
        request(JSONObject()
            .put("operation", "window-operation")
            .put("window", snapshot[index * WINDOW_FIELDS])
            .put("action", action))
    }

    fun request(request: JSONObject): JSONObject = when (request.getString("operation")) {
        "windows" -> {
            val snapshot = nativeWindowRequest(0L, 0)
            val windows = JSONArray().also { array ->
                snapshot?.let { values ->
                    check(values.size % WINDOW_FIELDS == 0) { "Invalid desktop window snapshot" }
                    values.asSequence().chunked(WINDOW_FIELDS).forEachIndexed { index, fields ->
                        array.put(JSONObject()
                            .put("stableId", fields[0])
                            .put("pid", fields[1].toInt())
                            .put("title", fields[2])
                            .put("class", fields[3])
                            .put("focusHistoryID", if (fields[4] == "1") 0 else index * WINDOW_FIELDS + 1)
                            .put("fullscreen", when {
                                // Field 6 wins over field 5: both set gives 2, only field 5 gives
                                // 1.
                                fields[6] == "1" -> 2
                                fields[5] == "1" -> 1
                                else -> 0
                            })
                            .put("canMaximize", fields[7] == "1")
                            .put("backend", "classic"))
                    }
                }
            }
            // "supported" is false when the native call returned null; "windows" is then empty.
            JSONObject().put("supported", snapshot != null).put("windows", windows)
        }
        "window-operation" -> {
            val window = request.getString("window")
            // One to sixteen hex digits, parsed as unsigned, so "ffffffffffffffff" becomes the
            // signed long -1 before it is passed as the handle.
            require(Regex("[0-9a-fA-F]{1,16}").matches(window))
            val mode = when (request.getString("action")) {
                "focus" -> 1
                "maximize" -> {
                    val style = DistributionInstances.activeStyle(activity)
                    // A null style falls back to mode 3.
                    if (style?.maximizeUsesFullscreen == true) 4 else 3
                }
                "close" -> 2
                else -> throw IOException("Unsupported desktop window operation")
            }
            // A null reply means the backend has no native window operations, and check throws
            // IllegalStateException.
            check(nativeWindowRequest(java.lang.Long.parseUnsignedLong(window, 16), mode) != null) {
                "Desktop backend does not expose native window operations"
            }
            JSONObject().put("ok", true)
        }
        "list" -> {
            val tasks = JSONArray()
            for ((id, task) in entries) {
                // Two-argument remove deletes only if the id still maps to this same entry, so an
                // entry registered again meanwhile under that id is kept.
                if (!task.alive()) entries.remove(id, task) else tasks.put(
                    JSONObject()
                        .put("id", id).put("title", task.title).put("kind", task.kind)
                        .put("appId", task.appId)
                        .put("pids", JSONArray(task.pids())),
                )
            }
            JSONObject().put("tasks", tasks)
        }
        "stop" -> {
            // Takes an "ids" array, or else a single "id"; 1 to 128 ids are accepted and
            // duplicates are dropped.
            val idArray = request.optJSONArray("ids") ?: JSONArray().put(request.getString("id"))
            require(idArray.length() in 1..128)
            val ids = (0 until idArray.length()).map { index -> idArray.getString(index) }
            val tasks = ids.distinct().mapNotNull(entries::get)
            // Unknown ids are skipped unless none match; stops run in order, and one that throws
            // ends the request before later tasks are stopped.
            if (tasks.isEmpty()) throw IOException("Task has exited")
            tasks.forEach { it.stop() }
            JSONObject().put("ok", true)
        }
        "activate" -> (entries[request.getString("id")]
            ?: throw IOException("Task has exited")).let { task ->
                activate(task) {
                    (task.activate ?: throw IOException("Select one of this task's windows"))()
                }
                JSONObject().put("ok", true)
            }
        "launch" -> {
            val title = request.getString("title")
            // desktopId is read only with "desktop", may be empty, otherwise must end in
            // ".desktop" with no slash or NUL and be at most 1024 characters.
            val appId = if (request.has("desktop")) {
                request.optString("desktopId").also {
                    require(it.isEmpty() || (
                        it.length <= 1024 &&
                            it.endsWith(".desktop") &&
                            '/' !in it &&
                            '\u0000' !in it
                        ))
                }
            } else ""
            val arguments = if (request.has("desktop")) {
                require(!request.has("arguments"))
                request.getString("desktop").also {
                    require(
                        it.startsWith("/") &&
                            it.endsWith(".desktop") &&
                            '\u0000' !in it
                    )
                }.let { listOf(it) }
            } else {
                // Needs 1 to 128 strings without NUL and a non-empty first one; the list is
                // prefixed with "--command", so ["ls","-l"] becomes ["--command","ls","-l"].
                request.getJSONArray("arguments")
                    .also { require(it.length() in 1..128) }
                    .let { array ->
                        (0 until array.length()).map { index ->
                            array.getString(index).also { value -> require('\u0000' !in value) }
                        }
                    }
                    .also { require(it.first().isNotEmpty()) }
                    .let { listOf("--command") + it }
            }
            val id = UUID.randomUUID().toString()
            val profile = AppProfile.load(activity)
            val command = profile.guestCommand(activity, arrayOf(
                File(activity.filesDir, "rootfs/usr/bin/python3").path,
                "/usr/lib/arlinux/guest/running_app.py",
                *arguments.toTypedArray(),
            ))
            // Stdout and stderr both go to runtime/tasks/<id>.log, and the run id is set in the
            // environment so that taggedProcesses can find the process and its descendants.
            val process = ProcessBuilder(command).redirectErrorStream(true).apply {
                val tasksDir = File(activity.filesDir, "runtime/tasks").apply { mkdirs() }
                redirectOutput(File(tasksDir, "$id.log"))
                environment()["ARLINUX_RUN_ID"] = id
            }.start()
            register(id, title, "linux", process::isAlive, {
                process.destroy()
                // destroy is followed by a wait of at most 5 s; a process still alive then makes
                // stop throw IllegalStateException.
                check(process.waitFor(5, TimeUnit.SECONDS)) { "Task is still stopping" }
            }, appId = appId,
                pids = { taggedProcesses(id) })
            JSONObject().put("id", id)
        }
        else -> throw IOException("Unknown task operation")
    }

    override fun close() {
        // Only "linux" tasks are stopped; entries is cleared first so owns and "list" no longer
        // see any task.
        val running = entries.values.filter { it.kind == "linux" }
        entries.clear()
        // Each stop can block for up to 5 s, so they run on a separate thread; a failure is logged
        // with only the exception class name, and the remaining tasks are still stopped.
        Thread({
            for (task in running) try {
                task.stop()
            } catch (error: Exception) {
                Log.w("ArlinuxTasks", "Task shutdown failed: ${error.javaClass.simpleName}")
            }
        }, "arlinux-task-shutdown").start()
    }
}
