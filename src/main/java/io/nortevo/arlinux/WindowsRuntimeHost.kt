package io.nortevo.arlinux

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs Windows programs on the host with a prepared Bionic Wine runtime (see
 * WindowsRuntimeInstaller), on the desktop's Wayland display. Each run is listed among the
 * running tasks; launch() answers with the run's id and the files its log and exit code go to.
 */
class WindowsRuntimeHost(context: Context, private val tasks: RunningTasks) : AutoCloseable {
    private val files = context.filesDir.canonicalFile
    private val family = File(files, "arlinux-shared/windows-bionic")
    private val runs = File(files, "runtime/windows")
    private val processes = ConcurrentHashMap<String, Process>()
    @Volatile private var closed = false

    init {
        if (!runs.isDirectory && !runs.mkdirs()) throw IOException("Cannot create the Windows run directory")
    }

    /**
     * [request] holds "runtime" (the 64-hex runtime id), "prefix" (the Wine prefix), "exe" and
     * optional "args". The exit file is written, with the exit code, once the program has ended.
     */
    @Throws(IOException::class)
    fun launch(request: JSONObject): JSONObject {
        if (closed) throw IOException("Windows host is closed")
        val runtime = request.getString("runtime")
        if (!runtime.matches(Regex("[0-9a-f]{64}"))) throw IOException("Invalid Wine runtime identity")
        val wine = File(family, "$runtime/files/lib/wine/aarch64-unix/wine")
        if (!wine.canExecute()) throw IOException("Wine runtime is not installed")
        val exe = request.getString("exe")
        val args = request.optJSONArray("args") ?: JSONArray()
        val id = UUID.randomUUID().toString()
        val log = File(runs, "$id.log")
        val exit = File(runs, "$id.exit")
        val process = ProcessBuilder(listOf(wine.path, exe) + (0 until args.length()).map(args::getString))
            .redirectErrorStream(true)
            .redirectOutput(log)
            .apply {
                environment()["WINEPREFIX"] = request.getString("prefix")
                environment()["XDG_RUNTIME_DIR"] = File(files, "runtime").path
                environment()["WAYLAND_DISPLAY"] = "wayland-0"
                // Wine's own child processes inherit this, so the task lists them too.
                environment()["ARLINUX_RUN_ID"] = id
            }
            .start()
        processes[id] = process
        tasks.register(id, File(exe.replace('\\', '/')).nameWithoutExtension, "windows", process::isAlive, {
            process.destroy()
            check(process.waitFor(5, TimeUnit.SECONDS)) { "Task is still stopping" }
        }, pids = { RunningTasks.taggedProcesses(id) })
        Thread({
            val code = try {
                process.waitFor()
            } catch (error: InterruptedException) {
                return@Thread
            }
            processes.remove(id)
            // Written aside and renamed, so a reader never sees a partial exit file.
            val partial = File(runs, "$id.exit.tmp")
            partial.writeText("$code\n")
            partial.renameTo(exit)
        }, "arlinux-windows-$id").start()
        return JSONObject().put("id", id).put("log", log.path).put("exit", exit.path)
    }

    override fun close() {
        closed = true
        processes.values.forEach(Process::destroy)
        processes.clear()
    }
}
