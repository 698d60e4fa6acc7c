/*
 * Keeps one State holding the discovered Mac apps, which apps are open or preparing, and the last
 * error, and pushes each change to the registered listeners. attachDesktop must run first, because
 * refresh and launch return early without a desktop; it also replaces any earlier desktop and
 * starts a scan. Discovery and prepare run on the worker, and their results come back through
 * runOnUiThread. There they are applied only if the same desktop instance is still attached, so
 * work begun for a replaced or detached desktop is dropped.
 */
package io.nortevo.arlinux

import android.util.Log

import androidx.activity.ComponentActivity

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Couples [MacDesktopGuests] with the Mac app library.
 *
 * Every discovery/open step runs on one worker. Results are delivered back on the UI thread
 * to the desktop that is currently attached.
 */
class MacAppsController(private val activity: ComponentActivity) {
    /**
     * open holds apps started and not yet finished, and preparing holds apps whose prepare is in
     * flight; an identifier in either set blocks a second launch.
     */
    data class State(
        val library: MacAppLibrary.Snapshot = MacAppLibrary.Snapshot(),
        val error: String? = null, val open: Set<String> = emptySet(),
        val preparing: Set<String> = emptySet()
    )

    private var desktop: MacDesktopGuests? = null

    private var state = State()
    /**
     * scanning prevents overlapping scans, and scanAgain records a refresh that arrives meanwhile.
     */
    private var scanning = false
    private var scanAgain = false

    private val listeners = mutableSetOf<(State) -> Unit>()

    fun observe(listener: (State) -> Unit): AutoCloseable {
        listeners += listener
        // A new listener gets the current state at once; closing the returned handle unregisters
        // it.
        listener(state)
        return AutoCloseable { listeners -= listener }
    }

    /**
     * Rescans the library on the worker. A refresh requested while a scan is running is coalesced
     * into one retry.
     */
    fun refresh() {
        val observedDesktop = desktop ?: return
        if (scanning) {
            scanAgain = true
            return
        }
        scanning = true
        val context = activity.applicationContext
        val previous = state.library
        worker.execute {
            // A failed scan is logged and becomes an empty snapshot, which then clears the library
            // shown.
            val discovered = runCatching { MacDesktopGuests.discover(context, previous) }
                .onFailure { Log.w("MacApps", "Cannot scan Download/macdroid", it) }
                .getOrElse { MacAppLibrary.Snapshot() }
            activity.runOnUiThread {
                // scanning is reset before the destroyed check, so a later refresh is not blocked.
                scanning = false
                if (activity.isDestroyed) return@runOnUiThread
                // The identity check drops scans made for a desktop that has since been detached
                // or replaced, and an equal snapshot causes no notification.
                if (observedDesktop === desktop && discovered != state.library) {
                    state = state.copy(library = discovered)
                    notifyState()
                }
                if (scanAgain) {
                    scanAgain = false
                    // The retry reads desktop and state.library again, so it scans with the newest
                    // data.
                    refresh()
                }
            }
        }
    }

    val canLaunch: Boolean get() = MacDesktopGuests.available

    fun attachDesktop(
        runtime: String,
        width: Int,
        height: Int,
        refresh: Int,
        tasks: RunningTasks,
        desktopGestures: Boolean
    ) {
        // The previous desktop is closed, and its open and preparing entries are cleared because
        // they referred to it.
        desktop?.close()
        if (state.open.isNotEmpty() || state.preparing.isNotEmpty()) {
            state = state.copy(open = emptySet(), preparing = emptySet())
            notifyState()
        }
        desktop = MacDesktopGuests(
            activity,
            runtime,
            width,
            height,
            refresh,
            tasks,
            desktopGestures
        )
        this.refresh()
    }

    /** Propagates a shell resize to the attached desktop and its guests. */
    fun resizeDesktop(width: Int, height: Int) {
        runCatching { desktop?.resize(width, height) }
            .onFailure { Log.w("MacApps", "Cannot update Mac guest display", it) }
    }

    fun detachDesktop() {
        desktop?.close()
        desktop = null
        // Clearing scanAgain stops a queued retry; the whole State, library included, returns to
        // its defaults.
        scanAgain = false
        if (state != State()) {
            state = State()
            notifyState()
        }
    }

    fun launch(app: MacAppLibrary.App) {
        val observedDesktop = desktop ?: return
        // A repeated launch of an app that is already open or preparing is ignored.
        if (app.identifier in state.open || app.identifier in state.preparing) return
        try {
            // publishOutput runs on the calling thread, and if it fails the error is shown and
            // nothing is prepared.
            observedDesktop.publishOutput()
        } catch (error: Exception) {
            state = state.copy(error = error.localizedMessage)
            notifyState()
            return
        }
        // The token identifies this launch to finished() once the guest ends.
        val token = UUID.randomUUID().toString()
        // Only the first app on an idle desktop asks for focus; with one app already open, focus
        // is false.
        val focus = state.open.isEmpty() && state.preparing.isEmpty()
        state = state.copy(error = null, preparing = state.preparing + app.identifier)
        notifyState()
        worker.execute {
            val prepared = runCatching { observedDesktop.prepare(app, token, focus) }
            activity.runOnUiThread {
                // If the desktop changed or the activity is gone, a successfully prepared launch
                // is closed instead of started.
                if (observedDesktop !== desktop || activity.isDestroyed) { prepared.getOrNull()?.close(); return@runOnUiThread }
                prepared.fold(
                    onFailure = {
                        Log.w("MacApps", "Cannot prepare ${app.name}", it)
                        state = state.copy(error = it.localizedMessage, preparing = state.preparing - app.identifier)
                        notifyState()
                    },
                    onSuccess = { launched ->
                        state = state.copy(open = state.open + app.identifier, preparing = state.preparing - app.identifier)
                        notifyState()
                        observedDesktop.start(launched) { failure ->
                            activity.runOnUiThread {
                                // finished runs even for a stale desktop, before the identity
                                // check; a null failure clears the error.
                                observedDesktop.finished(token)
                                if (observedDesktop !== desktop || activity.isDestroyed) return@runOnUiThread
                                state = state.copy(error = failure?.localizedMessage, open = state.open - app.identifier)
                                notifyState()
                            }
                        }
                    })
            }
        }
    }

    /**
     * Iterating over a copy lets a listener close its registration while it is being notified.
     */
    private fun notifyState() = listeners.toList().forEach { it(state) }

    /**
     * The executor lives in the companion, so every controller instance shares it, and tasks queue
     * in order, meaning a scan waits behind any pending prepare.
     */
    private companion object {
        /** Single thread shared by library scans and launch preparation. */
        val worker: ExecutorService = Executors.newSingleThreadExecutor { work ->
            Thread(work, "MacDroid-library")
        }
    }
}
