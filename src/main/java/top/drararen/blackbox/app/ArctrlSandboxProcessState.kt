/*
 * Keeps one per-process copy of the sandbox pin state, read from the BlackBox app config, and
 * copies it onto launch intents as extras. Every getter calls pinIfNeeded first. Until
 * BActivityThread is initialised and returns an app config, the defaults (-1, false, 0) stay in
 * place and the read is retried on the next call. applyPinnedLaunchOptionsIfNeeded mostly fills in
 * extras that are missing, but it overwrites the audio capture flags. The resolution checks
 * combine the pinned flag, the hosted IME viewport switch and, outside a virtual process, a
 * per-intent override.
 */
package top.drararen.blackbox.app

import android.app.Activity
import android.content.Intent

object ArctrlSandboxProcessState {
    /**
     * Becomes true only once an app config has been found, and is never reset, so the pinned
     * values are read at most once per process.
     */
    private var initialized = false
    /**
     * -1 means no display or session, and matches the default used when the intent extras are read
     * in applyPinnedLaunchOptionsIfNeeded.
     */
    private var launchDisplayIdValue = -1
    private var controlSessionIdValue = -1
    private var sourceDisplayIdValue = -1
    private var projectionEnabledValue = false
    private var mainDisplayMirrorValue = false
    private var sourceResolutionConstrainedValue = false
    private var audioCaptureEnabledValue = false
    private var audioKeepLocalValue = false
    /**
     * 0 means unknown, and the host size extras are written only when both width and height are
     * positive.
     */
    private var controlHostWidthValue = 0
    private var controlHostHeightValue = 0
    /**
     * usesFixedLandscapeSource treats any nonzero value as a stereo mode.
     */
    private var stereoRenderModeValue = 0
    private var usingShizukuValue = false

    /** Display id used for input of the hosted activity, or -1 when none is set. */
    @Volatile
    private var hostedActivityInputDisplayId = -1
    /** When set, the source resolution is never constrained. */
    private var hostedImeViewport = false

    @JvmStatic
    fun applyPinnedLaunchOptionsIfNeeded(intent: Intent?) {
        // Outside a virtual process the intent is left untouched.
        if (intent == null || !shouldPatchVirtualProcess()) {
            return
        }
        // Loads the values before comparing them. If pinning is not possible yet, the defaults
        // make most branches skip, but the audio capture extra is still written as false.
        pinIfNeeded()
        var changed = false
        // An extra of -1, whether missing or set explicitly, counts as unset. For example, an
        // intent carrying display 3 keeps 3 even when 5 is pinned.
        if (intent.getIntExtra("top.drararen.blackbox.extra.LAUNCH_DISPLAY_ID", -1) == -1 &&
            launchDisplayIdValue != -1
        ) {
            intent.putExtra("top.drararen.blackbox.extra.LAUNCH_DISPLAY_ID", launchDisplayIdValue)
            changed = true
        }
        if (intent.getIntExtra("top.drararen.blackbox.extra.CONTROL_SESSION_ID", -1) == -1 &&
            controlSessionIdValue != -1
        ) {
            intent.putExtra("top.drararen.blackbox.extra.CONTROL_SESSION_ID", controlSessionIdValue)
            changed = true
        }
        if (intent.getIntExtra("top.drararen.blackbox.extra.SOURCE_DISPLAY_ID", -1) == -1 &&
            sourceDisplayIdValue != -1
        ) {
            intent.putExtra("top.drararen.blackbox.extra.SOURCE_DISPLAY_ID", sourceDisplayIdValue)
            changed = true
        }
        // This branch only ever adds true; the projection block below can also write false when
        // the extra is still absent.
        if (sourceResolutionConstrainedValue &&
            !intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED")
        ) {
            intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED", true)
            changed = true
        }
        if (controlHostWidthValue > 0 && controlHostHeightValue > 0) {
            if (!intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_WIDTH")) {
                intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_WIDTH", controlHostWidthValue)
                changed = true
            }
            if (!intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_HEIGHT")) {
                intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_HEIGHT", controlHostHeightValue)
                changed = true
            }
        }
        // Unlike the other extras, this one is overwritten whenever it differs, so the pinned
        // value always wins over the caller's.
        if (!intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_AUDIO_CAPTURE_ENABLED") ||
            intent.getBooleanExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_AUDIO_CAPTURE_ENABLED", false) !=
            audioCaptureEnabledValue
        ) {
            intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_AUDIO_CAPTURE_ENABLED", audioCaptureEnabledValue)
            changed = true
        }
        // Synced only while capture is enabled. Because the read defaults to false, a pinned false
        // with the extra missing writes nothing.
        if (audioCaptureEnabledValue &&
            intent.getBooleanExtra("arctrl.sandbox.audio_keep_local", false) != audioKeepLocalValue
        ) {
            intent.putExtra("arctrl.sandbox.audio_keep_local", audioKeepLocalValue)
            changed = true
        }
        if (usingShizukuValue && !intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_USING_SHIZUKU")) {
            intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_USING_SHIZUKU", true)
            changed = true
        }
        // With projection on, the mirror, resolution and stereo mode extras are written even when
        // they are false or 0, so receivers always find them present.
        if (projectionEnabledValue) {
            if (!projectionEnabledOf(intent)) {
                intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_PROJECTION_ENABLED", true)
                changed = true
            }
            if (!intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_MAIN_DISPLAY_MIRROR")) {
                intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_MAIN_DISPLAY_MIRROR", mainDisplayMirrorValue)
                changed = true
            }
            if (!intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED")) {
                intent.putExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED",
                    sourceResolutionConstrainedValue,
                )
                changed = true
            }
            if (!intent.hasExtra("com.example.arctrl.extra.BLACKBOX_STEREO_RENDER_MODE")) {
                intent.putExtra(
                    "com.example.arctrl.extra.BLACKBOX_STEREO_RENDER_MODE",
                    stereoRenderModeValue,
                )
                changed = true
            }
        }
        // Logs only when the intent was actually modified.
        if (changed) {
            ArctrlSandboxMirrorProjection.logDebug(
                "Apply pinned sandbox launch display #$launchDisplayIdValue " +
                    "output #$controlSessionIdValue source #$sourceDisplayIdValue " +
                    "projection=$projectionEnabledValue mainDisplayMirror=$mainDisplayMirrorValue " +
                    "sourceResolutionConstrained=$sourceResolutionConstrainedValue " +
                    "audioCaptureEnabled=$audioCaptureEnabledValue " +
                    "controlHost=${controlHostWidthValue}x$controlHostHeightValue " +
                    "isUsingShizuku=$usingShizukuValue " +
                    "for $intent",
            )
        }
    }

    @JvmStatic
    fun audioCaptureEnabled(): Boolean {
        pinIfNeeded()
        return audioCaptureEnabledValue
    }

    @JvmStatic
    fun controlHostHeight(): Int {
        pinIfNeeded()
        return controlHostHeightValue
    }

    @JvmStatic
    fun controlHostWidth(): Int {
        pinIfNeeded()
        return controlHostWidthValue
    }

    @JvmStatic
    fun controlSessionId(): Int {
        pinIfNeeded()
        return controlSessionIdValue
    }

    @JvmStatic
    fun launchDisplayId(): Int {
        pinIfNeeded()
        return launchDisplayIdValue
    }

    @JvmStatic
    fun mainDisplayMirror(): Boolean {
        pinIfNeeded()
        return mainDisplayMirrorValue
    }

    @JvmStatic
    fun normalizeCurrentProcessActivityFlagsIfNeeded(intent: Intent?) {
        if (intent == null || !shouldPatchVirtualProcess()) {
            return
        }
        val appConfig = BActivityThread.getAppConfig()
        val component = intent.component
        // A missing config, package name or component, or a different target package, leaves the
        // flags unchanged.
        if (appConfig == null ||
            appConfig.packageName == null ||
            component == null ||
            appConfig.packageName != component.packageName
        ) {
            return
        }
        val flags = intent.flags
        if ((flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            // Masks out just that one bit and keeps every other flag.
            intent.flags = flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
            ArctrlSandboxMirrorProjection.logDebug(
                "Remove NEW_TASK for same-process sandbox activity $intent",
            )
        }
    }

    @JvmStatic
    fun pinIfNeeded() {
        if (initialized) {
            return
        }
        // isThreadInit is checked before getAppConfig is called. Returning here without setting
        // initialized lets a later call retry.
        val appConfig = if (BActivityThread.isThreadInit()) BActivityThread.getAppConfig() else null
        if (appConfig == null) {
            return
        }
        // A missing pin state falls back to empty() and is still marked as pinned, so those values
        // stay for the life of the process.
        val pinState = appConfig.sandboxPinState ?: ArctrlSandboxPinState.empty()
        initialized = true
        launchDisplayIdValue = pinState.launchDisplayId
        controlSessionIdValue = pinState.controlSessionId
        sourceDisplayIdValue = pinState.sourceDisplayId
        projectionEnabledValue = pinState.sandboxProjectionEnabled
        mainDisplayMirrorValue = pinState.sandboxMainDisplayMirror
        sourceResolutionConstrainedValue = pinState.sourceResolutionConstrained
        // Receives the source and launch display ids as soon as they are assigned, before the
        // remaining fields are copied.
        ArctrlSandboxSourceProfile.configureForDisplays(
            sourceDisplayIdValue,
            launchDisplayIdValue,
        )
        audioCaptureEnabledValue = pinState.sandboxAudioCaptureEnabled
        audioKeepLocalValue = pinState.sandboxAudioKeepLocal
        controlHostWidthValue = pinState.controlHostWidth
        controlHostHeightValue = pinState.controlHostHeight
        stereoRenderModeValue = pinState.stereoRenderMode
        usingShizukuValue = pinState.isUsingShizuku
        ArctrlSandboxMirrorProjection.logInfo(
            "Pinned BlackBox sandbox state package=${appConfig.packageName} " +
                "process=${appConfig.processName} runtimeMode=${pinState.runtimeModeName()} " +
                "launchDisplay=$launchDisplayIdValue " +
                "controlSession=$controlSessionIdValue sourceDisplay=$sourceDisplayIdValue " +
                "projection=$projectionEnabledValue mainDisplayMirror=$mainDisplayMirrorValue " +
                "sourceResolutionConstrained=$sourceResolutionConstrainedValue " +
                "audioCaptureEnabled=$audioCaptureEnabledValue " +
                "controlHost=${controlHostWidthValue}x$controlHostHeightValue " +
                "renderMode=$stereoRenderModeValue isUsingShizuku=$usingShizukuValue",
        )
    }

    @JvmStatic
    fun projectionEnabled(): Boolean {
        pinIfNeeded()
        return projectionEnabledValue
    }

    @JvmStatic
    fun projectionEnabledOf(intent: Intent?): Boolean {
        return intent?.getBooleanExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_PROJECTION_ENABLED", false) == true
    }

    @JvmStatic
    fun shouldConstrainSourceResolution(): Boolean {
        // This check comes before pinIfNeeded, so an active IME viewport returns without
        // triggering a pin.
        if (hostedImeViewport) {
            // Hosted IME viewports never use the constrained source resolution.
            return false
        }
        pinIfNeeded()
        // All three conditions must hold; a full-width content layout cancels a pinned constraint.
        return shouldPatchVirtualProcess() &&
            sourceResolutionConstrainedValue &&
            !ArctrlSandboxSourceProfile.usesFullWidthContentLayout()
    }

    @JvmStatic
    fun shouldPatchVirtualProcess(): Boolean {
        // Any exception from BActivityThread is logged and turned into false, so callers treat the
        // process as a host process.
        return try {
            BActivityThread.isThreadInit() && BActivityThread.getAppConfig() != null
        } catch (throwable: Throwable) {
            ArctrlSandboxMirrorProjection.logWarning(
                "Failed to check BlackBox virtual process state: ${throwable.message}",
            )
            false
        }
    }

    @JvmStatic
    fun sourceDisplayId(): Int {
        pinIfNeeded()
        return sourceDisplayIdValue
    }

    @JvmStatic
    fun sourceResolutionConstrained(): Boolean {
        pinIfNeeded()
        return sourceResolutionConstrainedValue
    }

    @JvmStatic
    fun sourceResolutionConstrainedOverrideOf(intent: Intent?): Boolean? {
        if (intent == null) {
            return null
        }
        return if (intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED")) {
            intent.getBooleanExtra(
                "com.example.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED",
                false,
            )
        } else {
            null
        }
    }

    @JvmStatic
    fun stereoRenderMode(): Int {
        pinIfNeeded()
        return stereoRenderModeValue
    }

    @JvmStatic
    fun usesFixedLandscapeSource(): Boolean {
        pinIfNeeded()
        return projectionEnabledValue &&
            !mainDisplayMirrorValue &&
            stereoRenderModeValue != 0
    }

    @JvmStatic
    fun usingShizuku(): Boolean {
        pinIfNeeded()
        return usingShizukuValue
    }

    fun getHostedActivityInputDisplayId(): Int {
        return hostedActivityInputDisplayId
    }

    fun setHostedActivityInputDisplayId(displayId: Int) {
        hostedActivityInputDisplayId = displayId
    }

    fun getHostedImeViewport(): Boolean {
        return hostedImeViewport
    }

    fun setHostedImeViewport(enabled: Boolean) {
        hostedImeViewport = enabled
    }

    @JvmStatic
    fun shouldConstrainSourceResolution(intent: Intent?): Boolean {
        return if (shouldPatchVirtualProcess()) {
            shouldConstrainSourceResolution()
        } else {
            sourceResolutionConstrainedOverrideOf(intent) == true
        }
    }

    @JvmStatic
    fun shouldConstrainSourceResolution(activity: Activity?): Boolean {
        return if (shouldPatchVirtualProcess()) {
            shouldConstrainSourceResolution()
        } else {
            sourceResolutionConstrainedOverrideOf(activity?.intent)
                ?: shouldConstrainSourceResolution()
        }
    }
}
