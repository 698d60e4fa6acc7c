/*
 * Records what a chosen set of app UIDs plays and streams it as raw 16-bit stereo PCM into a file
 * descriptor. openMix builds and registers a loopback audio policy through reflection on hidden
 * platform classes and returns an AudioRecord bound to that mix, along with an unregister
 * callback. start hands both, plus the descriptor, to a Capture that copies audio on its own
 * thread. Only one Capture is active at a time: starting again or calling close tears down the
 * previous one, which stops the recorder, closes the descriptor, briefly joins the thread,
 * releases the recorder and unregisters the policy.
 */
package io.nortevo.arlinux

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import java.io.IOException

class SystemAppAudioCapture(private val context: Context) : AutoCloseable {
    /**
     * The single running capture, or null; start replaces it and close clears it.
     */
    private var active: Capture? = null

    fun start(uids: Set<Int>, sampleRate: Int, output: ParcelFileDescriptor) {
        require(sampleRate == 44_100 || sampleRate == 48_000)
        // Any earlier capture is fully torn down before a new policy is registered.
        close()
        val opened = try {
            openMix(uids, sampleRate)
        } catch (failure: Exception) {
            runCatching { output.close() }
            throw failure
        }
        val recorder = opened.first
        val unregister = opened.second
        val capture = Capture(recorder, output, unregister)
        try {
            recorder.startRecording()
            check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                "System playback recorder did not start"
            }
            // Each packet is 10 ms of audio: sampleRate/100 frames times 2 channels times 2 bytes,
            // e.g. 48000 gives 480*4 = 1920 bytes and 44100 gives 441*4 = 1764.
            capture.start(sampleRate / 100 * 4)
            active = capture
            Log.i(TAG, "Hosted system playback started rate=$sampleRate apps=${uids.size}")
        } catch (failure: RuntimeException) {
            capture.close()
            throw failure
        }
    }

    // Builds a loopback audio policy for the given apps through hidden platform APIs.
    private fun openMix(
        uids: Set<Int>,
        sampleRate: Int,
    ): Pair<AudioRecord, () -> Unit> {
        val mixingRuleClass: Class<*> = Class.forName("android.media.audiopolicy.AudioMixingRule")
        val ruleBuilderClass: Class<*> = Class.forName(
            "android.media.audiopolicy.AudioMixingRule\$Builder",
        )
        val ruleBuilder = ruleBuilderClass.getConstructor().newInstance()
        // The players role makes the rule select playback streams; each UID added below becomes
        // one match criterion.
        ruleBuilderClass.getMethod("setTargetMixRole", Int::class.javaPrimitiveType!!)
            .invoke(ruleBuilder, mixingRuleClass.getField("MIX_ROLE_PLAYERS").getInt(null))
        val uidRule = mixingRuleClass.getField("RULE_MATCH_UID").getInt(null)
        val addMixRule = ruleBuilderClass.getMethod("addMixRule", Int::class.javaPrimitiveType!!, Any::class.java)
        for (uid in uids) {
            addMixRule.invoke(ruleBuilder, uidRule, uid)
        }
        val rule = ruleBuilderClass.getMethod("build").invoke(ruleBuilder)

        val mixClass: Class<*> = Class.forName("android.media.audiopolicy.AudioMix")
        val mixBuilderClass: Class<*> = Class.forName(
            "android.media.audiopolicy.AudioMix\$Builder",
        )
        val mixBuilder = mixBuilderClass.getConstructor(mixingRuleClass).newInstance(rule)
        // The mix uses the same rate, 16-bit encoding and stereo mask as the recorder format built
        // later.
        mixBuilderClass.getMethod("setFormat", AudioFormat::class.java).invoke(
            mixBuilder,
            AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build(),
        )
        // The loop-back route flag sends the mixed audio to a capture rather than to an output
        // device.
        mixBuilderClass.getMethod("setRouteFlags", Int::class.javaPrimitiveType!!).invoke(
            mixBuilder,
            mixClass.getField("ROUTE_FLAG_LOOP_BACK").getInt(null),
        )
        val mix = mixBuilderClass.getMethod("build").invoke(mixBuilder)

        val policyClass: Class<*> = Class.forName("android.media.audiopolicy.AudioPolicy")
        val policyBuilderClass: Class<*> = Class.forName(
            "android.media.audiopolicy.AudioPolicy\$Builder",
        )
        val policyBuilder = policyBuilderClass.getConstructor(Context::class.java)
            .newInstance(context)
        policyBuilderClass.getMethod("addMix", mixClass).invoke(policyBuilder, mix)
        val policy = policyBuilderClass.getMethod("build").invoke(policyBuilder)
        val register = AudioManager::class.java.getDeclaredMethod(
            "registerAudioPolicyStatic",
            policyClass,
        ).apply { isAccessible = true }
        val unregister = AudioManager::class.java.getDeclaredMethod(
            "unregisterAudioPolicyAsyncStatic",
            policyClass,
        ).apply { isAccessible = true }
        // Anything other than 0 throws here, before any unregister callback exists.
        check(register.invoke(null, policy) == 0) {
            "Unable to register scoped playback policy"
        }
        val unregisterPolicy: () -> Unit =
            { unregister.invoke(null, policy) }
        // From here on the policy is registered, so every failure unregisters it before
        // rethrowing.
        try {
            // The mix's registration string, passed as an "addr=" tag together with the
            // REMOTE_SUBMIX capture preset, ties the recorder to this mix.
            val registration = mixClass.getMethod("getRegistration").invoke(mix) as String
            val attrsBuilder = AudioAttributes.Builder()
            attrsBuilder.javaClass.getMethod(
                "setInternalCapturePreset",
                Int::class.javaPrimitiveType!!,
            ).invoke(attrsBuilder, MediaRecorder.AudioSource.REMOTE_SUBMIX)
            attrsBuilder.javaClass.getMethod("addTag", String::class.java)
                .invoke(attrsBuilder, "addr=$registration")
            val format = AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()
            val bufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // This constructor is not public API, so it is looked up and made accessible through
            // reflection.
            val constructor = AudioRecord::class.java.getDeclaredConstructor(
                AudioAttributes::class.java,
                AudioFormat::class.java,
                Int::class.javaPrimitiveType!!,
                Int::class.javaPrimitiveType!!,
                Context::class.java,
                Int::class.javaPrimitiveType!!,
                Int::class.javaPrimitiveType!!,
            ).apply { isAccessible = true }
            val recorder = constructor.newInstance(
                attrsBuilder.build(),
                format,
                bufferSize,
                0,
                context,
                0,
                0,
            )
            // A recorder that failed to initialize is released before the error, so its native
            // resources are not kept.
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                recorder.release()
                error("Scoped playback recorder could not initialize")
            }
            return recorder to unregisterPolicy
        } catch (failure: Exception) {
            unregisterPolicy()
            throw failure
        }
    }

    /**
     * active is cleared first, so calling close again does nothing.
     */
    override fun close() {
        val current = active
        active = null
        current?.close()
    }

    private class Capture(
        private val record: AudioRecord,
        private val output: ParcelFileDescriptor,
        private val unregister: () -> Unit,
    ) : AutoCloseable {
        /**
         * Written by close on the caller's thread and read by the copy loop, hence volatile.
         */
        @Volatile
        private var closing = false
        private var thread: Thread? = null

        fun start(bytesPerPacket: Int) {
            thread = Thread({
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                try {
                    // The stream owns the descriptor and closes it when the loop ends for any
                    // reason.
                    ParcelFileDescriptor.AutoCloseOutputStream(output).use { stream ->
                        val buffer = ByteArray(bytesPerPacket)
                        while (!closing) {
                            // A blocking read waits for a full packet; a negative result is an
                            // error code and ends the loop, while zero writes nothing.
                            val count = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                            if (count < 0) break
                            if (count > 0) stream.write(buffer, 0, count)
                        }
                    }
                } catch (failure: IOException) {
                    // Once close has closed the descriptor a write failure is expected, so it is
                    // logged only if it happens while still running.
                    if (!closing) Log.w(TAG, "Hosted playback pipe ended", failure)
                }
            }, "Hosted system playback").apply { start() }
        }

        /**
         * stop unblocks a pending read and closing the descriptor breaks a pending write, so the
         * join usually finishes within its 250 ms; the recorder is then released and the policy
         * unregistered last.
         */
        override fun close() {
            closing = true
            runCatching { record.stop() }
            runCatching { output.close() }
            thread?.join(250)
            record.release()
            unregister()
        }
    }

    companion object {
        private const val TAG = "ArlinuxSystemAudio"
    }
}
