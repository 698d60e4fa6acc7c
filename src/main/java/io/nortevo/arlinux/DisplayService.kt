package io.nortevo.arlinux

import android.app.ActivityOptions
import android.app.ActivityTaskManager
import android.app.TaskStackListener
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.hardware.input.InputManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiopolicy.AudioMix
import android.media.audiopolicy.AudioMixingRule
import android.media.audiopolicy.AudioPolicy
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import java.io.FileOutputStream
import java.io.IOException
import kotlin.system.exitProcess

/**
 * The service SystemDisplayServer registers with the host from the shell process: virtual displays
 * that show system apps in desktop windows, input into them, their accessibility, the system input
 * method lease and capture of the hosted apps' playback. Only the host's uid may call it.
 */
internal class DisplayService(
    private val context: Context,
    private val hostUid: Int,
    private val hostPackage: String,
) : ISystemDisplayService.Stub() {
    private class Window(val display: VirtualDisplay, val token: IBinder, val policy: ISystemWindowPolicy) {
        var hadTask = false
    }

    private val displays = context.getSystemService(DisplayManager::class.java)
    private val input = context.getSystemService(InputManager::class.java)
    private val audio = context.getSystemService(AudioManager::class.java)
    private val windows = mutableMapOf<Int, Window>()
    private val accessibility = SystemDisplayAccessibility(context)
    private var playback: Pair<AudioPolicy, AudioRecord>? = null
    private var tasksObserved = false

    private val tasks = object : TaskStackListener() {
        override fun onTaskStackChanged() = checkTasks()
    }

    private fun caller() = check(Binder.getCallingUid() == hostUid) { "Only the host may use the display service" }

    private fun window(display: Int) = checkNotNull(windows[display]) { "Unknown display $display" }

    @Synchronized
    override fun create(
        surface: Surface?,
        width: Int,
        height: Int,
        densityDpi: Int,
        token: IBinder,
        policy: ISystemWindowPolicy,
    ): Int {
        caller()
        val display = displays.createVirtualDisplay(
            "arlinux-system-app", width, height, densityDpi, surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or
                DisplayManager.VIRTUAL_DISPLAY_FLAG_SUPPORTS_TOUCH or DisplayManager.VIRTUAL_DISPLAY_FLAG_TRUSTED,
        ) ?: error("Cannot create a system app display")
        val id = display.display.displayId
        windows[id] = Window(display, token, policy)
        // A host that dies leaves no display behind.
        token.linkToDeath({ synchronized(this) { release(id) } }, 0)
        if (!tasksObserved) {
            ActivityTaskManager.getService().registerTaskStackListener(tasks)
            tasksObserved = true
        }
        return id
    }

    @Synchronized
    override fun resize(display: Int, surface: Surface?, width: Int, height: Int, densityDpi: Int) {
        caller()
        val window = window(display)
        window.display.resize(width, height, densityDpi)
        window.display.surface = surface
    }

    override fun launch(display: Int, intent: Intent) {
        caller()
        synchronized(this) { window(display) }
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(display)
        context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options.toBundle())
    }

    override fun focus(display: Int) {
        caller()
        synchronized(this) { window(display) }
        ActivityTaskManager.getService().focusTopTask(display)
    }

    override fun motion(display: Int, event: MotionEvent) {
        caller()
        synchronized(this) { window(display) }
        event.displayId = display
        input.injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    override fun key(display: Int, event: KeyEvent) {
        caller()
        synchronized(this) { window(display) }
        event.displayId = display
        input.injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
    }

    override fun text(display: Int, text: String) {
        caller()
        synchronized(this) { window(display) }
        val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
            ?: throw IllegalArgumentException("Text cannot be typed on the virtual keyboard")
        for (event in events) key(display, event)
    }

    @Synchronized
    override fun closeApp(display: Int) {
        caller()
        window(display)
        release(display)
    }

    override fun accessibility(display: Int, request: Bundle): Bundle {
        caller()
        synchronized(this) {
            window(display)
            return accessibility.request(display, request)
        }
    }

    /** The selected system input method and whether the host's own one is enabled. */
    override fun inputMethodState(): Bundle {
        caller()
        val resolver = context.contentResolver
        return Bundle().apply {
            putString("selected", Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD).orEmpty())
            putBoolean("enabled", ownerIn(enabledInputMethods()))
        }
    }

    /**
     * active: enables and selects the host's input method ([component] and [enabled] describe the
     * state it replaces). Otherwise selects [component] again and, unless [enabled], takes the
     * host's input method off the enabled list.
     */
    override fun configureInputMethod(component: String, enabled: Boolean, active: Boolean) {
        caller()
        val resolver = context.contentResolver
        val owner = SystemInputMethodService.component(hostPackage)
        val list = enabledInputMethods().filterNot { same(it.substringBefore(';'), owner) }
        val next = if (active || enabled) list + owner else list
        check(Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS, next.joinToString(":")))
        check(Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, if (active) owner else component))
    }

    /** Diverts the playback of [packages] into [output] as 16-bit stereo PCM. */
    @Synchronized
    override fun startPlaybackAudio(packages: Array<String>, sampleRateHz: Int, output: ParcelFileDescriptor) {
        caller()
        stopPlayback()
        val rule = AudioMixingRule.Builder().apply {
            for (name in packages) addMixRule(AudioMixingRule.RULE_MATCH_UID, context.packageManager.getApplicationInfo(name, 0).uid)
        }.build()
        val format = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(sampleRateHz).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
        val mix = AudioMix.Builder(rule).setFormat(format).setRouteFlags(AudioMix.ROUTE_FLAG_LOOP_BACK).build()
        val policy = AudioPolicy.Builder(context).addMix(mix).build()
        check(audio.registerAudioPolicy(policy) == AudioManager.SUCCESS) { "Cannot capture system playback" }
        val record = policy.createAudioRecordSink(mix)
        playback = policy to record
        record.startRecording()
        val stream = FileOutputStream(output.dup().fileDescriptor)
        Thread({
            val buffer = ByteArray(sampleRateHz / 100 * 4)
            try {
                stream.use {
                    while (true) {
                        val count = record.read(buffer, 0, buffer.size)
                        if (count < 0) break
                        it.write(buffer, 0, count)
                    }
                }
            } catch (error: IOException) {
                Log.i(TAG, "Playback reader closed", error)
            }
        }, "system-playback").start()
    }

    @Synchronized
    override fun stopPlaybackAudio() {
        caller()
        stopPlayback()
    }

    /** The display to present on for an external display; the shell sees it as the app does. */
    override fun resolveExternalOutputDisplay(physicalId: Int): Int {
        caller()
        return checkNotNull(displays.getDisplay(physicalId)) { "No display $physicalId" }.displayId
    }

    /** Whether input focus is on a display of this service. */
    @Synchronized
    override fun ownsKeyboardFocus(): Boolean {
        caller()
        return ActivityTaskManager.getService().focusedRootTaskInfo?.displayId in windows
    }

    override fun uid(): Int = Process.myUid()

    /** The service ends with the host that registered it. */
    override fun attachHost(host: IBinder) {
        caller()
        host.linkToDeath({ shutdown() }, 0)
    }

    /** Releases every display and the capture, then ends the server process. */
    @Synchronized
    override fun shutdown() {
        if (Binder.getCallingUid() != Process.myUid()) caller()
        stopPlayback()
        windows.keys.toList().forEach(::release)
        Handler(Looper.getMainLooper()).post { exitProcess(0) }
    }

    private fun stopPlayback() {
        val (policy, record) = playback ?: return
        playback = null
        record.stop()
        record.release()
        audio.unregisterAudioPolicy(policy)
    }

    private fun release(display: Int) {
        val window = windows.remove(display) ?: return
        accessibility.release(display)
        window.display.release()
    }

    /** Tells each window whose app had a task and now has none. */
    private fun checkTasks() {
        val running = ActivityTaskManager.getInstance().getTasks(Int.MAX_VALUE).map { it.displayId }.toSet()
        val ended = synchronized(this) {
            windows.values.filter { window ->
                val present = window.display.display.displayId in running
                val gone = window.hadTask && !present
                window.hadTask = present
                gone
            }
        }
        ended.forEach { runCatching { it.policy.taskEnded() } }
    }

    private fun enabledInputMethods(): List<String> =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS)
            .orEmpty().split(':').filter(String::isNotEmpty)

    private fun ownerIn(list: List<String>) =
        list.any { same(it.substringBefore(';'), SystemInputMethodService.component(hostPackage)) }

    private fun same(a: String, b: String) =
        ComponentName.unflattenFromString(a) == ComponentName.unflattenFromString(b)

    private companion object {
        const val TAG = "ArlinuxSystemDisplay"
    }
}
