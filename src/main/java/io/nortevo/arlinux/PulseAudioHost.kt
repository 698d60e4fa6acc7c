/*
 * Runs a PulseAudio server as a child process that plays through an AAudio sink and listens on a
 * Unix socket in the runtime directory. start copies the module assets, writes the config,
 * launches the bundled binary and waits for the socket to appear. stop ends the process. Both
 * methods are synchronized on the instance, which holds one process at a time.
 */
package io.nortevo.arlinux

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit

class PulseAudioHost {
  private var process: Process? = null

  @Synchronized
  @Throws(IOException::class)
  fun start(context: Context, runtime: String, nativeLib: String) {
    // A live process makes start a no-op.
    if (process?.isAlive == true) return
    val home = File(context.filesDir, "audio")
    val modules = File(home, "modules")
    if (!modules.isDirectory && !modules.mkdirs()) {
      throw IOException("Cannot create audio module directory")
    }
    // Modules are copied on every start, replacing existing files.
    context.assets.list("pulseaudio")?.forEach { name ->
      context.assets.open("pulseaudio/$name").use { input ->
        Files.copy(input, File(modules, name).toPath(), StandardCopyOption.REPLACE_EXISTING)
      }
    }
    val socket = File(runtime, "pulse-native")
    // A stale socket is deleted so the wait loop below only sees the one the new server creates.
    Files.deleteIfExists(socket.toPath())
    val config = File(home, "default.pa").toPath()
    Files.write(
      config,
      (
        """
        load-module module-aaudio-sink volume=1.0 performance_mode=1
        set-default-sink AAudioSink
        load-module module-native-protocol-unix auth-anonymous=1 auth-cookie-enabled=0 socket=${socket.absolutePath}
        """.trimIndent() + "\n"
        ).toByteArray(StandardCharsets.UTF_8)
    )

    val builder = ProcessBuilder(
      File(nativeLib, "libpulseaudio.so").path,
      "--system=false", "--disable-shm=true", "--fail=true", "-n",
      "--file=${config.toFile().path}", "--dl-search-path=${modules.path}",
      "--daemonize=false", "--use-pid-file=false", "--exit-idle-time=-1"
    ).directory(home)
    builder.environment().let { environment ->
      // Drop any inherited preload library.
      environment.remove("LD_PRELOAD")
      environment["LD_LIBRARY_PATH"] = "$nativeLib:$modules:/system/lib64"
      environment["HOME"] = home.path
      environment["TMPDIR"] = runtime
    }
    builder.redirectErrorStream(true)
    builder.redirectOutput(File(home, "pulse.log"))
    val started = builder.start()
    process = started
    // Polls up to 200 times at 10 ms, roughly two seconds, and fails early if the server exits.
    repeat(200) {
      if (!started.isAlive) {
        throw IOException("Audio server exited; see audio/pulse.log")
      }
      if (socket.exists()) return
      try {
        Thread.sleep(10)
      } catch (error: InterruptedException) {
        Thread.currentThread().interrupt()
        stop()
        throw IOException("Audio startup interrupted", error)
      }
    }
    stop()
    throw IOException("Audio server did not create its socket")
  }

  @Synchronized
  fun stop() {
    process?.let { running ->
      running.destroy()
      try {
        // The server gets one second to exit after destroy before it is killed forcibly.
        if (!running.waitFor(1, TimeUnit.SECONDS)) running.destroyForcibly()
      } catch (error: InterruptedException) {
        running.destroyForcibly()
        Thread.currentThread().interrupt()
      }
    }
    process = null
  }
}
