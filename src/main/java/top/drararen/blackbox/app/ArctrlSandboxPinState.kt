/*
 * Holds the launch and display settings for a sandboxed app, moving them through Intent extras, a
 * Parcel or a copy. applyToIntent writes every field plus a marker extra. snapshotFromIntent
 * rebuilds a full state only when that marker is present. fromIntent falls back to overlaying
 * single extras on an inherited copy. Each of these paths runs normalize, which clears fields that
 * do not fit the projection flag and fills the control session from the launch display.
 * directOutputDisplayId then reads the normalized fields to decide whether output can go straight
 * to the launch display.
 */
package top.drararen.blackbox.app

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

/**
 * Every field is a public mutable JvmField, so callers can change the state between reads and
 * writes; normalize only runs when the state is written to or read from an Intent.
 */
class ArctrlSandboxPinState() : Parcelable {
    /**
     * Expected to be one of the RUNTIME_MODE_ constants, but any Int is accepted; runtimeModeName
     * shows other values as UNKNOWN(n).
     */
    @JvmField var runtimeMode: Int = RUNTIME_MODE_HOME
    /**
     * -1 means unset here and in the two display-id fields below; directOutputDisplayId also
     * rejects 0 and negative values.
     */
    @JvmField var launchDisplayId: Int = -1
    /**
     * When projection is on and this is still -1, normalize copies launchDisplayId into it. When
     * projection is off, normalize forces it back to -1.
     */
    @JvmField var controlSessionId: Int = -1
    /**
     * Kept when projection is off only if runtimeMode is RUNTIME_MODE_NRSDK; otherwise normalize
     * clears it.
     */
    @JvmField var sourceDisplayId: Int = -1
    @JvmField var sandboxProjectionEnabled: Boolean = false
    @JvmField var sandboxMainDisplayMirror: Boolean = false
    @JvmField var sourceResolutionConstrained: Boolean = false
    @JvmField var sandboxAudioCaptureEnabled: Boolean = false
    /**
     * After normalize, width and height are either both positive or both 0, so a half-set size
     * never reaches an Intent.
     */
    @JvmField var controlHostWidth: Int = 0
    @JvmField var controlHostHeight: Int = 0
    /**
     * Any nonzero value blocks directOutputDisplayId, and normalize resets it to 0 when projection
     * is off.
     */
    @JvmField var stereoRenderMode: Int = 0
    @JvmField var isUsingShizuku: Boolean = false
    @JvmField var forceSrgb: Boolean = false
    @JvmField var sandboxAudioKeepLocal: Boolean = false

    /**
     * A null source leaves the primary-constructor defaults, so the result equals empty(). All 14
     * fields are copied, the same set that equals compares.
     */
    constructor(other: ArctrlSandboxPinState?) : this() {
        if (other == null) {
            return
        }
        runtimeMode = other.runtimeMode
        launchDisplayId = other.launchDisplayId
        controlSessionId = other.controlSessionId
        sourceDisplayId = other.sourceDisplayId
        sandboxProjectionEnabled = other.sandboxProjectionEnabled
        sandboxMainDisplayMirror = other.sandboxMainDisplayMirror
        sourceResolutionConstrained = other.sourceResolutionConstrained
        sandboxAudioCaptureEnabled = other.sandboxAudioCaptureEnabled
        sandboxAudioKeepLocal = other.sandboxAudioKeepLocal
        controlHostWidth = other.controlHostWidth
        controlHostHeight = other.controlHostHeight
        stereoRenderMode = other.stereoRenderMode
        isUsingShizuku = other.isUsingShizuku
        forceSrgb = other.forceSrgb
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value. Booleans arrive as ints, and any nonzero value counts as true.
     */
    constructor(parcel: Parcel) : this() {
        runtimeMode = parcel.readInt()
        launchDisplayId = parcel.readInt()
        controlSessionId = parcel.readInt()
        sourceDisplayId = parcel.readInt()
        sandboxProjectionEnabled = parcel.readInt() != 0
        sandboxMainDisplayMirror = parcel.readInt() != 0
        sourceResolutionConstrained = parcel.readInt() != 0
        sandboxAudioCaptureEnabled = parcel.readInt() != 0
        controlHostWidth = parcel.readInt()
        controlHostHeight = parcel.readInt()
        stereoRenderMode = parcel.readInt()
        isUsingShizuku = parcel.readInt() != 0
        forceSrgb = parcel.readInt() != 0
        sandboxAudioKeepLocal = parcel.readInt() != 0
    }

    /**
     * Mutates the receiver in place. Example: projection off, runtimeMode 5 (NRSDK),
     * sourceDisplayId 3 and controlSessionId 7 becomes controlSessionId -1 with sourceDisplayId
     * still 3. Mirror and stereoRenderMode are cleared as well.
     */
    private fun normalize() {
        if (!sandboxProjectionEnabled) {
            sandboxMainDisplayMirror = false
            controlSessionId = -1
            if (runtimeMode != RUNTIME_MODE_NRSDK) {
                sourceDisplayId = -1
            }
            stereoRenderMode = 0
        }
        // A size of 1920x0 is reset to 0x0, because one bad dimension discards both.
        if (controlHostWidth <= 0 || controlHostHeight <= 0) {
            controlHostWidth = 0
            controlHostHeight = 0
        }
        // Runs after the projection-off block, so it only fills a missing session. Example:
        // projection on, controlSessionId -1 and launchDisplayId 2 gives controlSessionId 2, which
        // lets directOutputDisplayId pass its session check.
        if (sandboxProjectionEnabled && controlSessionId == -1 && launchDisplayId != -1) {
            controlSessionId = launchDisplayId
        }
    }

    /**
     * A null intent returns before normalize, so the state is left untouched. Otherwise this
     * object is normalized first, and the caller's instance stays changed after the call.
     */
    fun applyToIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        normalize()
        // This marker makes snapshotFromIntent treat the intent as a complete state instead of a
        // partial overlay.
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_PIN_STATE", true)
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_RUNTIME_MODE", runtimeMode)
        intent.putExtra("top.drararen.blackbox.extra.LAUNCH_DISPLAY_ID", launchDisplayId)
        intent.putExtra("top.drararen.blackbox.extra.CONTROL_SESSION_ID", controlSessionId)
        intent.putExtra("top.drararen.blackbox.extra.SOURCE_DISPLAY_ID", sourceDisplayId)
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_PROJECTION_ENABLED", sandboxProjectionEnabled)
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_MAIN_DISPLAY_MIRROR", sandboxMainDisplayMirror)
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED", sourceResolutionConstrained)
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_AUDIO_CAPTURE_ENABLED", sandboxAudioCaptureEnabled)
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_WIDTH", controlHostWidth)
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_HEIGHT", controlHostHeight)
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_STEREO_RENDER_MODE", stereoRenderMode)
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_USING_SHIZUKU", isUsingShizuku)
        intent.putExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_FORCE_SRGB", forceSrgb)
        // Uses the companion constant, the same key that both intent readers use for this flag.
        intent.putExtra(EXTRA_AUDIO_KEEP_LOCAL, sandboxAudioKeepLocal)
    }

    /**
     * Returns the launch display only when nothing else claims the output, and -1 in every other
     * case. Example: projection on, mirror off, launch 2, session 2, source -1 and stereo 0 gives
     * 2. Changing the source to 3 gives -1.
     */
    val directOutputDisplayId: Int
        get() {
            if (!sandboxProjectionEnabled || sandboxMainDisplayMirror) {
                return -1
            }
            // The session must equal the launch display. A state that was never normalized, with
            // session -1, fails here even when the launch display is valid.
            if (launchDisplayId <= 0 || launchDisplayId != controlSessionId) {
                return -1
            }
            // An unset source passes; a set source must be the launch display itself.
            if (sourceDisplayId != -1 && sourceDisplayId != launchDisplayId) {
                return -1
            }
            return if (stereoRenderMode != 0) -1 else launchDisplayId
        }

    /**
     * Used by toString, so logs show mode names instead of raw ints.
     */
    fun runtimeModeName(): String {
        return when (runtimeMode) {
            RUNTIME_MODE_HOME -> "HOME"
            RUNTIME_MODE_MIRROR -> "MIRROR"
            RUNTIME_MODE_EXTENSION -> "EXTENSION"
            RUNTIME_MODE_AR_GLASSES -> "AR_GLASSES"
            RUNTIME_MODE_NRSDK -> "NRSDK"
            else -> "UNKNOWN($runtimeMode)"
        }
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    override fun describeContents(): Int = 0

    /**
     * Writes 14 ints in the order the Parcel constructor reads them, with booleans as 1 or 0.
     * Unlike applyToIntent, this does not normalize first.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(runtimeMode)
        dest.writeInt(launchDisplayId)
        dest.writeInt(controlSessionId)
        dest.writeInt(sourceDisplayId)
        dest.writeInt(if (sandboxProjectionEnabled) 1 else 0)
        dest.writeInt(if (sandboxMainDisplayMirror) 1 else 0)
        dest.writeInt(if (sourceResolutionConstrained) 1 else 0)
        dest.writeInt(if (sandboxAudioCaptureEnabled) 1 else 0)
        dest.writeInt(controlHostWidth)
        dest.writeInt(controlHostHeight)
        dest.writeInt(stereoRenderMode)
        dest.writeInt(if (isUsingShizuku) 1 else 0)
        dest.writeInt(if (forceSrgb) 1 else 0)
        dest.writeInt(if (sandboxAudioKeepLocal) 1 else 0)
    }

    /**
     * Compares all 14 fields; hashCode hashes the same set, so equal states give equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ArctrlSandboxPinState) return false
        return runtimeMode == other.runtimeMode &&
            launchDisplayId == other.launchDisplayId &&
            controlSessionId == other.controlSessionId &&
            sourceDisplayId == other.sourceDisplayId &&
            sandboxProjectionEnabled == other.sandboxProjectionEnabled &&
            sandboxMainDisplayMirror == other.sandboxMainDisplayMirror &&
            sourceResolutionConstrained == other.sourceResolutionConstrained &&
            sandboxAudioCaptureEnabled == other.sandboxAudioCaptureEnabled &&
            sandboxAudioKeepLocal == other.sandboxAudioKeepLocal &&
            controlHostWidth == other.controlHostWidth &&
            controlHostHeight == other.controlHostHeight &&
            stereoRenderMode == other.stereoRenderMode &&
            isUsingShizuku == other.isUsingShizuku &&
            forceSrgb == other.forceSrgb
    }

    /**
     * Any field added to equals must also be added here to keep the equals and hashCode contract.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            runtimeMode,
            launchDisplayId,
            controlSessionId,
            sourceDisplayId,
            sandboxProjectionEnabled,
            sandboxMainDisplayMirror,
            sourceResolutionConstrained,
            sandboxAudioCaptureEnabled,
            sandboxAudioKeepLocal,
            controlHostWidth,
            controlHostHeight,
            stereoRenderMode,
            isUsingShizuku,
            forceSrgb
        )
    }

    /**
     * Shows the mode by name and the host size as WxH.
     */
    override fun toString(): String {
        return "ArctrlSandboxPinState{" +
            "runtimeMode=" + runtimeModeName() +
            ", launchDisplayId=" + launchDisplayId +
            ", controlSessionId=" + controlSessionId +
            ", sourceDisplayId=" + sourceDisplayId +
            ", projection=" + sandboxProjectionEnabled +
            ", mainDisplayMirror=" + sandboxMainDisplayMirror +
            ", sourceResolutionConstrained=" + sourceResolutionConstrained +
            ", audioCapture=" + sandboxAudioCaptureEnabled +
            ", audioKeepLocal=" + sandboxAudioKeepLocal +
            ", controlHost=" + controlHostWidth + "x" + controlHostHeight +
            ", stereoRenderMode=" + stereoRenderMode +
            ", isUsingShizuku=" + isUsingShizuku +
            ", forceSrgb=" + forceSrgb +
            "}"
    }

    companion object {
        /**
         * Unlike the other extras, this key is a shared constant, so external code can refer to
         * it.
         */
        const val EXTRA_AUDIO_KEEP_LOCAL = "arctrl.sandbox.audio_keep_local"
        const val RUNTIME_MODE_HOME = 1
        const val RUNTIME_MODE_MIRROR = 2
        const val RUNTIME_MODE_EXTENSION = 3
        const val RUNTIME_MODE_AR_GLASSES = 4
        const val RUNTIME_MODE_NRSDK = 5

        /**
         * Parcelable requires this static field; JvmField exposes it without a getter.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ArctrlSandboxPinState> =
            object : Parcelable.Creator<ArctrlSandboxPinState> {
                override fun createFromParcel(source: Parcel): ArctrlSandboxPinState = ArctrlSandboxPinState(source)
                override fun newArray(size: Int): Array<ArctrlSandboxPinState?> = arrayOfNulls(size)
            }

        /**
         * Same as the primary constructor, with runtimeMode HOME and every id -1.
         */
        @JvmStatic
        fun empty(): ArctrlSandboxPinState = ArctrlSandboxPinState()

        /**
         * Always returns a new instance, so callers can mutate the result without touching the
         * inherited state.
         */
        @JvmStatic
        fun copyOf(state: ArctrlSandboxPinState?): ArctrlSandboxPinState {
            return if (state == null) empty() else ArctrlSandboxPinState(state)
        }

        /**
         * A full snapshot wins when the marker extra is present. Otherwise the inherited state is
         * copied and each extra found in the intent overrides it. runtimeMode is not read on this
         * path, so the inherited mode is kept.
         */
        @JvmStatic
        fun fromIntent(
            intent: Intent?,
            inherited: ArctrlSandboxPinState?
        ): ArctrlSandboxPinState {
            return snapshotFromIntent(intent) ?: copyOf(inherited).apply {
                // A null intent still returns a normalized copy of the inherited state, or of the
                // empty state.
                if (intent == null) {
                    normalize()
                    return@apply
                }
                val dynamicLaunchDisplayId = intent.getIntExtra(
                    "top.drararen.blackbox.extra.LAUNCH_DISPLAY_ID",
                    -1
                )
                // An id extra of -1, or one that is absent, keeps the inherited value, so this
                // path cannot clear an inherited id back to -1.
                if (dynamicLaunchDisplayId != -1) {
                    launchDisplayId = dynamicLaunchDisplayId
                }
                val dynamicControlSessionId = intent.getIntExtra(
                    "top.drararen.blackbox.extra.CONTROL_SESSION_ID",
                    -1
                )
                if (dynamicControlSessionId != -1) {
                    controlSessionId = dynamicControlSessionId
                }
                val dynamicSourceDisplayId = intent.getIntExtra(
                    "top.drararen.blackbox.extra.SOURCE_DISPLAY_ID",
                    -1
                )
                if (dynamicSourceDisplayId != -1) {
                    sourceDisplayId = dynamicSourceDisplayId
                }
                // Boolean extras are checked with hasExtra, because the false default cannot tell
                // an absent key from an explicit false.
                if (intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_PROJECTION_ENABLED")) {
                    sandboxProjectionEnabled = intent.getBooleanExtra(
                        "com.example.arctrl.extra.BLACKBOX_SANDBOX_PROJECTION_ENABLED",
                        false
                    )
                }
                if (intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_MAIN_DISPLAY_MIRROR")) {
                    sandboxMainDisplayMirror = intent.getBooleanExtra(
                        "com.example.arctrl.extra.BLACKBOX_SANDBOX_MAIN_DISPLAY_MIRROR",
                        false
                    )
                }
                if (intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED")) {
                    sourceResolutionConstrained = intent.getBooleanExtra(
                        "com.example.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED",
                        false
                    )
                }
                if (intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_AUDIO_CAPTURE_ENABLED")) {
                    sandboxAudioCaptureEnabled = intent.getBooleanExtra(
                        "com.example.arctrl.extra.BLACKBOX_SANDBOX_AUDIO_CAPTURE_ENABLED",
                        false
                    )
                }
                if (intent.hasExtra(EXTRA_AUDIO_KEEP_LOCAL)) {
                    sandboxAudioKeepLocal = intent.getBooleanExtra(EXTRA_AUDIO_KEEP_LOCAL, false)
                }
                // Width and height are read together and applied only when both are positive, so a
                // single dimension, or a 0, leaves the inherited size in place.
                val hostWidth = intent.getIntExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_WIDTH",
                    0
                )
                val hostHeight = intent.getIntExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_HEIGHT",
                    0
                )
                if (hostWidth > 0 && hostHeight > 0) {
                    controlHostWidth = hostWidth
                    controlHostHeight = hostHeight
                }
                // hasExtra lets an explicit 0 reset an inherited stereo mode, which the -1 check
                // used for the ids does not allow.
                if (intent.hasExtra("com.example.arctrl.extra.BLACKBOX_STEREO_RENDER_MODE")) {
                    stereoRenderMode = intent.getIntExtra(
                        "com.example.arctrl.extra.BLACKBOX_STEREO_RENDER_MODE",
                        0
                    )
                }
                if (intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_USING_SHIZUKU")) {
                    isUsingShizuku = intent.getBooleanExtra(
                        "com.example.arctrl.extra.BLACKBOX_SANDBOX_USING_SHIZUKU",
                        false
                    )
                }
                if (intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_FORCE_SRGB")) {
                    forceSrgb = intent.getBooleanExtra(
                        "com.example.arctrl.extra.BLACKBOX_SANDBOX_FORCE_SRGB",
                        false
                    )
                }
                // Runs after all overrides, so the inherited and new values are reconciled
                // together. For example, an inherited session combined with a new projection-off
                // extra ends with session -1.
                normalize()
            }
        }

        /**
         * Returns null without the marker, which lets fromIntent fall back to its overlay path.
         */
        @JvmStatic
        fun snapshotFromIntent(intent: Intent?): ArctrlSandboxPinState? {
            if (intent == null || !intent.hasExtra("com.example.arctrl.extra.BLACKBOX_SANDBOX_PIN_STATE")) {
                return null
            }
            // Starts from empty() rather than from any inherited state, so every missing extra
            // takes the same default as the field initializers.
            return empty().apply {
                runtimeMode = intent.getIntExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_RUNTIME_MODE",
                    RUNTIME_MODE_HOME
                )
                launchDisplayId = intent.getIntExtra(
                    "top.drararen.blackbox.extra.LAUNCH_DISPLAY_ID",
                    -1
                )
                controlSessionId = intent.getIntExtra(
                    "top.drararen.blackbox.extra.CONTROL_SESSION_ID",
                    -1
                )
                sourceDisplayId = intent.getIntExtra(
                    "top.drararen.blackbox.extra.SOURCE_DISPLAY_ID",
                    -1
                )
                sandboxProjectionEnabled = intent.getBooleanExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_PROJECTION_ENABLED",
                    false
                )
                sandboxMainDisplayMirror = intent.getBooleanExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_MAIN_DISPLAY_MIRROR",
                    false
                )
                sourceResolutionConstrained = intent.getBooleanExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_SOURCE_RESOLUTION_CONSTRAINED",
                    false
                )
                sandboxAudioCaptureEnabled = intent.getBooleanExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_AUDIO_CAPTURE_ENABLED",
                    false
                )
                sandboxAudioKeepLocal = intent.getBooleanExtra(EXTRA_AUDIO_KEEP_LOCAL, false)
                controlHostWidth = intent.getIntExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_WIDTH",
                    0
                )
                controlHostHeight = intent.getIntExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_CONTROL_HOST_HEIGHT",
                    0
                )
                stereoRenderMode = intent.getIntExtra(
                    "com.example.arctrl.extra.BLACKBOX_STEREO_RENDER_MODE",
                    0
                )
                isUsingShizuku = intent.getBooleanExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_USING_SHIZUKU",
                    false
                )
                forceSrgb = intent.getBooleanExtra(
                    "com.example.arctrl.extra.BLACKBOX_SANDBOX_FORCE_SRGB",
                    false
                )
                // Normalizes the result, so a snapshot and the state that wrote it agree once that
                // writer has normalized.
                normalize()
            }
        }
    }
}
