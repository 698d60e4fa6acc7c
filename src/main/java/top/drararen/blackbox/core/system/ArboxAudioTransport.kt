/*
 * Intercepts a fixed set of audio service binder calls made by hosted code and either answers them
 * locally or rebuilds their parcels for the real "audio" service. The microphone mute calls are
 * consumed here and report the microphone as unmuted. Player tracking calls are re-marshalled
 * field by field, and the volume, mode and focus calls go through forward, which swaps the
 * caller's package string for the host package and writes null for any attribution tag. Parcel
 * layouts follow the platform IAudioService signatures, which are probed by reflection once, at
 * construction. Unhandled codes return false, and failures in handled codes come back to the
 * caller as an exception in the reply.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.media.AudioAttributes
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

internal class ArboxAudioTransport(
    context: Context,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    private val hostPackageName = context.packageName
    private val realService = android.os.ServiceManager.getService("audio")
    /**
     * True when setMicrophoneMute declares at least two String parameters; the incoming parcel
     * then ends with an extra string that must be read. If IAudioService can't be found, the count
     * is 0 and the shorter layout is assumed.
     */
    private val setMicrophoneMuteHasAttributionTag =
        stringParameterCount("setMicrophoneMute") >= 2
    /**
     * The same probe for requestAudioFocus, where a third String parameter means a trailing
     * attribution tag is present.
     */
    private val requestAudioFocusHasAttributionTag =
        stringParameterCount("requestAudioFocus") >= 3
    /**
     * Three or more parameters mean that playerEvent carries an int array of event ids after the
     * two ints.
     */
    private val playerEventHasEventIds = parameterCount("playerEvent") >= 3

    /**
     * Each handled code increments the transaction counter before its parcel is parsed. The read
     * position is reset to 0 because the parcel may already have been partly read.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (!isHandled(code)) return false
        transactionCounter.increment()
        return try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            when (code) {
                TRANSACTION_SET_MICROPHONE_MUTE -> {
                    // The arguments are read only to step past them, so the mute request is never
                    // applied, which matches isMicrophoneMuted reporting false.
                    data.readBoolean()
                    data.readString()
                    data.readInt()
                    if (setMicrophoneMuteHasAttributionTag) data.readString()
                    // Leftover bytes mean the assumed layout doesn't match, and the resulting
                    // exception goes to the caller through the catch below.
                    enforceNoDataAvail(data)
                    reply?.writeNoException()
                    true
                }

                TRANSACTION_IS_MICROPHONE_MUTED -> {
                    enforceNoDataAvail(data)
                    reply?.writeNoException()
                    reply?.writeBoolean(false)
                    true
                }

                TRANSACTION_TRACK_PLAYER -> trackPlayer(data, reply, flags)
                TRANSACTION_PLAYER_EVENT -> playerEvent(data, flags)
                TRANSACTION_RELEASE_PLAYER -> releasePlayer(data, flags)
                else -> forward(code, data, reply, flags)
            }
        } catch (throwable: Throwable) {
            // Any failure is returned as an IllegalStateException naming the original type and
            // message, and the call still counts as handled. For a oneway call, reply is null and
            // the error is dropped.
            reply?.writeException(
                IllegalStateException(
                    "${throwable.javaClass.simpleName}: ${throwable.message}"
                )
            )
            true
        }
    }

    // Rewrites the calling package to the host package before passing the call on.
    private fun forward(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // This path needs a reply parcel, so a oneway call with one of these codes ends up in
        // onTransact's catch.
        val service =
            realService ?: throw IllegalStateException("real audio service unavailable")
        if (reply == null) {
            throw IllegalStateException("synchronous audio transaction requires reply")
        }
        val translated = Parcel.obtain()
        val scoped = Parcel.obtain()
        try {
            translated.writeInterfaceToken(descriptor)
            when (code) {
                // setMode copies the mode int and the client binder and replaces the package. No
                // tail is appended for this code, so any trailing bytes make the check at 269
                // throw.
                TRANSACTION_SET_MODE -> {
                    translated.writeInt(data.readInt())
                    translated.writeStrongBinder(data.readStrongBinder())
                    data.readString()
                    translated.writeString(hostPackageName)
                }

                // requestAudioFocus copies the attributes, an int, two binders and a client
                // string, then replaces the package. Any fields after the tag are appended
                // unchanged at 265.
                TRANSACTION_REQUEST_AUDIO_FOCUS -> {
                    translated.writeTypedObject(
                        data.readTypedObject(AudioAttributes.CREATOR),
                        0
                    )
                    translated.writeInt(data.readInt())
                    translated.writeStrongBinder(data.readStrongBinder())
                    translated.writeStrongBinder(data.readStrongBinder())
                    translated.writeString(data.readString())
                    data.readString()
                    translated.writeString(hostPackageName)
                    if (requestAudioFocusHasAttributionTag) {
                        data.readString()
                        translated.writeString(null)
                    }
                }

                // All four volume codes copy three ints and replace the package; only the two
                // attribution variants also carry a tag string, which is replaced with null.
                TRANSACTION_SET_STREAM_VOLUME,
                TRANSACTION_SET_STREAM_VOLUME_ATTRIBUTION,
                TRANSACTION_ADJUST_STREAM_VOLUME,
                TRANSACTION_ADJUST_STREAM_VOLUME_ATTRIBUTION -> {
                    repeat(3) { translated.writeInt(data.readInt()) }
                    data.readString()
                    translated.writeString(hostPackageName)
                    if (code == TRANSACTION_SET_STREAM_VOLUME_ATTRIBUTION ||
                        code == TRANSACTION_ADJUST_STREAM_VOLUME_ATTRIBUTION
                    ) {
                        data.readString()
                        translated.writeString(null)
                    }
                }

                else -> {
                    // abandonAudioFocus is the only handled code that reaches this branch: it
                    // copies a binder, a string and the attributes, then replaces the package.
                    translated.writeStrongBinder(data.readStrongBinder())
                    translated.writeString(data.readString())
                    translated.writeTypedObject(
                        data.readTypedObject(AudioAttributes.CREATOR),
                        0
                    )
                    data.readString()
                    translated.writeString(hostPackageName)
                }
            }
            if (code != TRANSACTION_SET_MODE) {
                // Copies the remaining bytes after the rewritten prefix, then moves data to its
                // end so that the check below passes.
                translated.appendFrom(data, data.dataPosition(), data.dataAvail())
                data.setDataPosition(data.dataSize())
            }
            enforceNoDataAvail(data)
            if (!ArboxBinderForwarder.transact(
                    service,
                    descriptor,
                    code,
                    translated,
                    scoped,
                    flags
                )
            ) {
                throw IllegalStateException("real audio service rejected transaction $code")
            }
            // The real service's reply, including its exception header, is copied as-is into the
            // caller's reply.
            reply.appendFrom(scoped, 0, scoped.dataSize())
            return true
        } finally {
            scoped.recycle()
            translated.recycle()
        }
    }

    /**
     * PlayerIdCard is a hidden class, so its CREATOR is looked up by name. The card is passed on
     * unchanged and the caller's reply goes straight to the real service.
     */
    private fun trackPlayer(data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val playerCard = readTypedObject(data, "android.media.PlayerBase\$PlayerIdCard")
        enforceNoDataAvail(data)
        val translated = Parcel.obtain()
        try {
            translated.writeInterfaceToken(descriptor)
            translated.writeTypedObject(playerCard, 0)
            return transact(TRANSACTION_TRACK_PLAYER, translated, reply, flags)
        } finally {
            translated.recycle()
        }
    }

    /**
     * The optional event-id array is both read and written according to the same probe flag, and
     * the call is forwarded without a reply.
     */
    private fun playerEvent(data: Parcel, flags: Int): Boolean {
        val playerId = data.readInt()
        val event = data.readInt()
        val eventIds = if (playerEventHasEventIds) data.createIntArray() else null
        enforceNoDataAvail(data)
        val translated = Parcel.obtain()
        try {
            translated.writeInterfaceToken(descriptor)
            translated.writeInt(playerId)
            translated.writeInt(event)
            if (playerEventHasEventIds) translated.writeIntArray(eventIds)
            return transact(TRANSACTION_PLAYER_EVENT, translated, null, flags)
        } finally {
            translated.recycle()
        }
    }

    private fun releasePlayer(data: Parcel, flags: Int): Boolean {
        val playerId = data.readInt()
        enforceNoDataAvail(data)
        val translated = Parcel.obtain()
        try {
            translated.writeInterfaceToken(descriptor)
            translated.writeInt(playerId)
            return transact(TRANSACTION_RELEASE_PLAYER, translated, null, flags)
        } finally {
            translated.recycle()
        }
    }

    /**
     * Shared by the three player methods. Both exceptions it throws are turned into the exception
     * reply by onTransact.
     */
    private fun transact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val service =
            realService ?: throw IllegalStateException("real audio service unavailable")
        if (!ArboxBinderForwarder.transact(service, descriptor, code, data, reply, flags)) {
            throw IllegalStateException("real audio service rejected transaction $code")
        }
        return true
    }

    /**
     * These codes are offsets from FIRST_CALL_TRANSACTION and are used both to recognize incoming
     * calls and to forward them, so they have to match the method order of IAudioService on the
     * running platform.
     */
    private companion object {
        const val TRANSACTION_TRACK_PLAYER = IBinder.FIRST_CALL_TRANSACTION + 1
        const val TRANSACTION_PLAYER_EVENT = IBinder.FIRST_CALL_TRANSACTION + 3
        const val TRANSACTION_RELEASE_PLAYER = IBinder.FIRST_CALL_TRANSACTION + 4
        const val TRANSACTION_SET_STREAM_VOLUME = IBinder.FIRST_CALL_TRANSACTION + 10
        const val TRANSACTION_ADJUST_STREAM_VOLUME = IBinder.FIRST_CALL_TRANSACTION + 9
        const val TRANSACTION_SET_STREAM_VOLUME_ATTRIBUTION =
            IBinder.FIRST_CALL_TRANSACTION + 12
        const val TRANSACTION_ADJUST_STREAM_VOLUME_ATTRIBUTION =
            IBinder.FIRST_CALL_TRANSACTION + 11
        const val TRANSACTION_IS_MICROPHONE_MUTED = IBinder.FIRST_CALL_TRANSACTION + 38
        const val TRANSACTION_SET_MICROPHONE_MUTE = IBinder.FIRST_CALL_TRANSACTION + 41
        const val TRANSACTION_SET_MODE = IBinder.FIRST_CALL_TRANSACTION + 56
        const val TRANSACTION_REQUEST_AUDIO_FOCUS = IBinder.FIRST_CALL_TRANSACTION + 79
        const val TRANSACTION_ABANDON_AUDIO_FOCUS = IBinder.FIRST_CALL_TRANSACTION + 80

        fun isHandled(code: Int): Boolean = when (code) {
            TRANSACTION_TRACK_PLAYER, TRANSACTION_PLAYER_EVENT,
            TRANSACTION_RELEASE_PLAYER, TRANSACTION_SET_STREAM_VOLUME,
            TRANSACTION_ADJUST_STREAM_VOLUME,
            TRANSACTION_SET_STREAM_VOLUME_ATTRIBUTION,
            TRANSACTION_ADJUST_STREAM_VOLUME_ATTRIBUTION,
            TRANSACTION_IS_MICROPHONE_MUTED, TRANSACTION_SET_MICROPHONE_MUTE,
            TRANSACTION_SET_MODE, TRANSACTION_REQUEST_AUDIO_FOCUS,
            TRANSACTION_ABANDON_AUDIO_FOCUS -> true

            else -> false
        }

        /**
         * Counts the String parameters of the first declared method with this name, so a
         * hypothetical (boolean, String, int, String) signature gives 2. A missing class or method
         * gives 0.
         */
        fun stringParameterCount(methodName: String): Int =
            try {
                val service = Class.forName("android.media.IAudioService")
                service.declaredMethods
                    .firstOrNull { it.name == methodName }
                    ?.parameterTypes
                    ?.count { it == String::class.java }
                    ?: 0
            } catch (_: Throwable) {
                0
            }

        /**
         * Returns the total parameter count, with the same fallback of 0.
         */
        fun parameterCount(methodName: String): Int =
            try {
                val service = Class.forName("android.media.IAudioService")
                service.declaredMethods
                    .firstOrNull { it.name == methodName }
                    ?.parameterTypes
                    ?.size
                    ?: 0
            } catch (_: Throwable) {
                0
            }

        /**
         * Reads the public static CREATOR field of the named class; a missing class throws and
         * ends up in the exception reply.
         */
        fun readTypedObject(data: Parcel, className: String): Parcelable? {
            val parcel = data
            @Suppress("UNCHECKED_CAST")
            val creator = Class.forName(className)
                .getField("CREATOR")
                .get(null) as Parcelable.Creator<Parcelable>
            return parcel.readTypedObject(creator)
        }

        /**
         * Throws when any unread bytes remain, for example 4 bytes left after all the expected
         * fields have been read.
         */
        fun enforceNoDataAvail(data: Parcel) {
            if (data.dataAvail() != 0) {
                throw IllegalArgumentException(
                    "unexpected trailing parcel data: ${data.dataAvail()}"
                )
            }
        }
    }
}
