/*
 * Acts as an in-process OpenXR runtime broker for sandboxed guests: a content provider whose
 * call() hands out a host Surface and a debug input snapshot, and whose query() reports where the
 * runtime library lives. Surface state is guarded by surfaceLock and input state by inputLock.
 * Each change bumps a generation counter, and readers send back the last generation they saw, so
 * unchanged state costs only a flag. Input is also published into a shared memory region through
 * NativeCore, which a guest can receive from a getInputState call. The binder property attaches
 * the provider and exposes its IContentProvider binder by reflection.
 */
package top.drararen.blackbox.core.system

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Process
import android.os.SharedMemory
import android.os.SystemClock
import android.system.OsConstants
import android.view.Surface

import java.io.File

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.NativeCore

class SandboxOpenXrBrokerProvider : ContentProvider() {
    companion object {
        const val KEY_UNCHANGED = "unchanged"
        const val KEY_GENERATION = "generation"
        const val KEY_LOG_PATH = "log_path"
        const val KEY_INPUT_GENERATION = "input_generation"
        const val KEY_INPUT_AXES = "axes"
        const val KEY_INPUT_BUTTONS = "buttons"
        /**
         * A guest asks for the shared region by including this key in its extras; the value itself
         * is never read.
         */
        private const val KEY_INPUT_SNAPSHOT = "input_snapshot_v2"
        const val METHOD_ACQUIRE_SURFACE = "acquireSurface"
        const val METHOD_GET_INPUT = "getInputState"
        private const val INPUT_READER_TIMEOUT_MS = 5_000L
        /**
         * query() answers only when the URI's path segments equal this list exactly.
         */
        private val ACTIVE_RUNTIME_PATH =
            listOf("openxr", "1", "abi", "arm64-v8a", "runtimes", "active")
        val instance by lazy { SandboxOpenXrBrokerProvider() }
    }

    private val surfaceLock = Any()
    private val inputLock = Any()
    private var activeSurface: Surface? = null
    /**
     * Token of the client that set the current surface; it is cleared together with the surface.
     */
    private var activeToken: String? = null
    private var surfaceGeneration = 0L
    private var inputGeneration = 0L
    /**
     * The process currently counted as the input reader, and the elapsedRealtime of its latest
     * read, which updateInputState checks against INPUT_READER_TIMEOUT_MS.
     */
    private var inputReader: ProcessRecord? = null
    private var lastInputRead = 0L
    // Shared memory region handed to guests read-only; the broker keeps a writable mapping.
    private val sharedInput by lazy {
        runCatching {
            // The region is mapped writable before setProtect drops write access, so later
            // mappings can only read while this earlier mapping stays writable.
            val region = SharedMemory.create("openxr-input", 124)
            try {
                region.mapReadWrite().also { mapping ->
                    if (!region.setProtect(OsConstants.PROT_READ)) {
                        SharedMemory.unmap(mapping)
                        error("Cannot protect OpenXR input snapshot")
                    }
                }.let { region to it }
            } catch (inner: Exception) {
                // Closing here keeps the region from leaking on failure; runCatching then yields
                // null, and all publishing is skipped.
                region.close()
                throw inner
            }
        }.getOrNull()
    }
    private var inputButtons = 0
    /**
     * Mutated in place; readInputState hands out a copy.
     */
    private val inputAxes = OpenXrDebugInput.defaultAxes()

    /**
     * Callers hold surfaceLock; toInt keeps only the low 32 bits for the native publish.
     */
    private fun advanceSurfaceGeneration(): Long {
        surfaceGeneration++
        sharedInput?.let {
            NativeCore.publishOpenXrSurfaceGeneration(it.second, surfaceGeneration.toInt())
        }
        return surfaceGeneration
    }

    /**
     * Callers hold inputLock, so the published buttons and axes match this generation.
     */
    private fun advanceInputGeneration(): Long {
        inputGeneration++
        sharedInput?.let { (_, buffer) ->
            NativeCore.publishOpenXrInput(buffer, inputGeneration, inputButtons, inputAxes)
        }
        return inputGeneration
    }

    val providerInfo: ProviderInfo by lazy {
        ProviderInfo().also {
            it.authority = "org.khronos.openxr.system_runtime_broker"
            it.packageName = BlackBoxCore.getHostPkg()
            it.name = SandboxOpenXrBrokerProvider::class.java.name
            it.processName = BlackBoxCore.getHostPkg()
            it.applicationInfo = BlackBoxCore.getContext().applicationInfo
            it.exported = false
            it.enabled = true
        }
    }
    val binder: IBinder by lazy {
        // attachInfo must run before the binder is taken; getIContentProvider is a hidden
        // framework method, so it is reached by reflection.
        attachInfo(BlackBoxCore.getContext(), providerInfo)
        val method = ContentProvider::class.java.getDeclaredMethod("getIContentProvider")
        (method.invoke(this) as IInterface).asBinder()
    }

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // Without this class loader, the Surface parcelable in the extras could not be
        // unparcelled.
        extras?.classLoader = Surface::class.java.classLoader
        return when (method) {
            METHOD_GET_INPUT -> {
                val pid = Binder.getCallingPid()
                // Missing extras give -1, which never matches, because generations start at 0 and
                // only grow, so the full state is returned.
                readGuestInput(extras?.getLong(KEY_INPUT_GENERATION, -1L) ?: -1L, pid).apply {
                    // The region is only attached for other processes, never for a call from this
                    // process.
                    if (pid != Process.myPid() && extras?.containsKey(KEY_INPUT_SNAPSHOT) == true) {
                        sharedInput?.let { putParcelable(KEY_INPUT_SNAPSHOT, it.first) }
                    }
                }
            }
            "setSurface" -> {
                val next = extras?.getParcelable<Surface>("surface")
                val token = arg.orEmpty()
                val generation = synchronized(surfaceLock) {
                    val previous = activeSurface
                    activeSurface = next
                    activeToken = if (next == null) null else token
                    // The previous surface is released only when it is a different object, so
                    // setting the same Surface again does not destroy it.
                    if (previous != null && previous !== next) previous.release()
                    advanceSurfaceGeneration()
                }
                Bundle().apply { putLong(KEY_GENERATION, generation) }
            }
            "clearSurface" -> {
                val token = arg.orEmpty()
                val generation = synchronized(surfaceLock) {
                    // Since && binds tighter than ||, an empty token clears any surface, while a
                    // non-empty token must match; a mismatch leaves the generation unchanged.
                    if (activeSurface == null || token.isNotEmpty() && activeToken != token) {
                        surfaceGeneration
                    } else {
                        activeSurface?.release()
                        activeSurface = null
                        activeToken = null
                        advanceSurfaceGeneration()
                    }
                }
                Bundle().apply { putLong(KEY_GENERATION, generation) }
            }
            "surfaceChanged" -> {
                val token = arg.orEmpty()
                val generation = synchronized(surfaceLock) {
                    // Unlike clearSurface, an empty token here only matches when the active token
                    // is also empty.
                    if (activeSurface == null || activeToken != token) {
                        surfaceGeneration
                    } else {
                        advanceSurfaceGeneration()
                    }
                }
                Bundle().apply { putLong(KEY_GENERATION, generation) }
            }
            METHOD_ACQUIRE_SURFACE -> {
                val requested = extras?.getLong(KEY_GENERATION, -1L) ?: -1L
                val context = BlackBoxCore.getContext()
                // The path is built, and its directory created, before the lock is taken.
                val logPath = File(File(context.filesDir, "diagnostics"), "openxr.log")
                    .also { it.parentFile?.mkdirs() }
                    .absolutePath
                synchronized(surfaceLock) {
                    val generation = surfaceGeneration
                    Bundle().apply {
                        putLong(KEY_GENERATION, generation)
                        putString(KEY_LOG_PATH, logPath)
                        // Example: a client passing 3 while the generation is still 3 gets
                        // unchanged=true and no surface. Otherwise, a released surface is left
                        // out, but unchanged is still false.
                        if (generation == requested) {
                            putBoolean(KEY_UNCHANGED, true)
                        } else {
                            putBoolean(KEY_UNCHANGED, false)
                            activeSurface
                                ?.takeIf { it.isValid }
                                ?.let { putParcelable("surface", it) }
                        }
                    }
                }
            }
            else -> throw UnsupportedOperationException(
                "Unsupported OpenXR broker call: $method"
            )
        }
    }

    /**
     * The default of -1 forces a full state; the axes are copied so callers cannot alias
     * inputAxes.
     */
    fun readInputState(knownGeneration: Long = -1L) = synchronized(inputLock) {
        Bundle().apply {
            putLong(KEY_INPUT_GENERATION, inputGeneration)
            putBoolean(KEY_UNCHANGED, inputGeneration == knownGeneration)
            if (inputGeneration != knownGeneration) {
                putFloatArray(KEY_INPUT_AXES, inputAxes.copyOf())
                putInt(KEY_INPUT_BUTTONS, inputButtons)
            }
        }
    }

    /**
     * The current reader takes a fast path. Any other caller is looked up outside the lock and
     * takes over only if the process is known and its timestamp is not older than the last read.
     * For example, if A read at 1000, a call from B stamped 990 does not take over. maxOf keeps
     * lastInputRead from moving backwards when reads race.
     */
    private fun readGuestInput(knownGeneration: Long, pid: Int): Bundle {
        val now = SystemClock.elapsedRealtime()
        synchronized(inputLock) {
            inputReader?.takeIf { it.pid == pid }
                ?.let {
                    lastInputRead = maxOf(lastInputRead, now)
                    return readInputState(knownGeneration)
                }
        }
        val process = BProcessManagerService.get().findProcessByPid(pid)
        return synchronized(inputLock) {
            if (process != null && now >= lastInputRead) {
                inputReader = process
                lastInputRead = now
            }
            readInputState(knownGeneration)
        }
    }

    fun updateInputState(axes: FloatArray, buttons: Int, request: Bundle): Bundle {
        // A wrong length, or a NaN or infinite axis, throws IllegalArgumentException.
        require(axes.size == 26 && axes.all { it.isFinite() })
        val requireReader = request.getBoolean("require_reader")
        val requiredReader =
            if (requireReader) synchronized(inputLock) { inputReader } else null
        // The reader is captured under the lock, then resolved again outside it. The check below
        // needs the same object in both places, no reader change in between, and a read within the
        // timeout.
        val policyReader =
            requiredReader?.let { BProcessManagerService.get().findProcessByPid(it.pid) }
        // A mask of -1 sets every bit, so every axis and button is taken.
        val axisMask = request.getInt("axis_mask", -1)
        val buttonMask = request.getInt("button_mask", -1)
        return synchronized(inputLock) {
            check(
                !requireReader ||
                    requiredReader != null &&
                    policyReader === requiredReader &&
                    inputReader === requiredReader &&
                    SystemClock.elapsedRealtime() - lastInputRead < INPUT_READER_TIMEOUT_MS
            ) { "Start an OpenXR sandbox guest first" }
            axes.indices.forEach {
                if (axisMask and (1 shl it) != 0) inputAxes[it] = axes[it]
            }
            // Example: inputButtons 0b01, buttons 0b10, buttonMask 0b10 gives 0b11; bits outside
            // the mask keep their old values.
            inputButtons = inputButtons and buttonMask.inv() or (buttons and buttonMask)
            advanceInputGeneration()
            // The monitor is reentrant, so this nested lock is fine; the default generation
            // returns the full new state.
            readInputState()
        }
    }

    /**
     * Returns the new input generation after restoring the default axes and clearing the buttons.
     */
    fun resetInputState(): Long = synchronized(inputLock) {
        OpenXrDebugInput.defaultAxes().copyInto(inputAxes)
        inputButtons = 0
        advanceInputGeneration()
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        if (uri.pathSegments != ACTIVE_RUNTIME_PATH) return null
        val context = BlackBoxCore.getContext()
        // Without a runtime library the query returns no cursor.
        val runtime = OpenXrGuestDetector.runtimeLibrary() ?: return null
        return MatrixCursor(
            arrayOf("package_name", "native_lib_dir", "so_filename", "has_functions")
        ).apply {
            addRow(
                arrayOf(
                    context.packageName,
                    context.applicationInfo.nativeLibraryDir,
                    System.mapLibraryName(runtime),
                    0
                )
            )
        }
    }

    override fun getType(uri: Uri): String? = null
    /**
     * The provider is read-only; every write operation throws.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
}
