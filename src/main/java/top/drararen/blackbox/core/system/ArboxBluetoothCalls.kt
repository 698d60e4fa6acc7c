/*
 * Uses reflection over an AIDL interface and its Stub class to build a map from transaction codes
 * to interface methods, pairing each TRANSACTION_ constant with the method of the same name.
 * Lookups by name and by code read from that map. hostAttributedCall uses a method's parameter
 * types to walk a call parcel up to its AttributionSource argument, then rebuilds the parcel with
 * the host's source spliced in. forwardBluetoothChild forwards a call and rewrites its reply so
 * that a returned child binder is replaced by a wrapped one.
 */
package top.drararen.blackbox.core.system

import android.content.AttributionSource
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import top.drararen.blackbox.utils.compat.AttributionSourceCompat

internal class ArboxBluetoothCalls(private val descriptor: String) {
    private val methods: Map<Int, Method>

    init {
        // associateBy keeps the last method seen for each name, so overloads collapse into a
        // single entry.
        val methodsByName = Class.forName(descriptor).declaredMethods.associateBy { it.name }
        methods =
            Class
                .forName("$descriptor\$Stub")
                .declaredFields
                .filter { it.name.startsWith("TRANSACTION_") && it.type == Int::class.javaPrimitiveType }
                .mapNotNull { field ->
                    val method = methodsByName[field.name.removePrefix("TRANSACTION_")] ?: return@mapNotNull null
                    // The constants are static, so they are read with a null receiver once made
                    // accessible.
                    field.isAccessible = true
                    field.getInt(null) to method
                }.toMap()
    }

    /**
     * Gives a code only when exactly one mapped method has this name and returns IBinder or an
     * IInterface type; zero or several matches give null.
     */
    fun binderResultCode(name: String): Int? =
        methods.entries
            .filter { (_, method) ->
                method.name == name &&
                    (
                        method.returnType == IBinder::class.java ||
                            IInterface::class.java.isAssignableFrom(method.returnType)
                    )
            }.singleOrNull()
            ?.key

    /**
     * requireNotNull throws IllegalArgumentException when the name maps to no code or to several
     * codes.
     */
    fun code(name: String): Int = requireNotNull(codeOrNull(name))

    fun codeOrNull(name: String): Int? = methods.entries.filter { it.value.name == name }.singleOrNull()?.key

    fun methodName(code: Int): String? = methods[code]?.name

    /**
     * Copies the call in [data] with the host's AttributionSource in place of the caller's,
     * or returns null when the call carries none.
     */
    fun hostAttributedCall(
        code: Int,
        data: Parcel,
    ): Parcel? {
        // AttributionSource exists only from Android S onward, so earlier releases never rewrite.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null

        val method = methods[code] ?: return null
        // The parameter is matched by class name, giving the index of the first AttributionSource
        // argument.
        val source = method.parameterTypes.indexOfFirst { it.name == "android.content.AttributionSource" }
        if (source < 0) return null

        val original = data.dataPosition()
        try {
            data.setDataPosition(0)
            // The interface token comes before the arguments, so it has to be consumed first.
            data.enforceInterface(descriptor)
            // Each earlier argument is read and discarded to move the position onto the
            // AttributionSource; an unsupported type throws out of this method.
            for (index in 0 until source) skip(data, method.parameterTypes[index], method.genericParameterTypes[index])

            val before = data.dataPosition()
            // A null source leaves nothing to replace, so the call is not rewritten.
            data.readTypedObject(AttributionSource.CREATOR) ?: return null
            val after = data.dataPosition()
            // Example: with before 40, after 100 and size 160, the new parcel gets bytes 0–40, the
            // host source, then the 60 trailing bytes. The caller owns the returned parcel and
            // must recycle it.
            return Parcel.obtain().also { dest ->
                dest.appendFrom(data, 0, before)
                dest.writeTypedObject(AttributionSourceCompat.hostSource(), 0)
                dest.appendFrom(data, after, data.dataSize() - after)
            }
        } finally {
            // Restores the caller's position whether the rewrite succeeded, returned null or
            // threw.
            data.setDataPosition(original)
        }
    }

    private fun skip(
        data: Parcel,
        type: Class<*>,
        genericType: Type,
    ) {
        when (type) {
            // These narrow primitives each occupy one int slot in the parcel, so they are skipped
            // with readInt.
            Int::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            Byte::class.javaPrimitiveType,
            Short::class.javaPrimitiveType,
            Char::class.javaPrimitiveType,
            -> data.readInt()
            Long::class.javaPrimitiveType -> data.readLong()
            Float::class.javaPrimitiveType -> data.readFloat()
            Double::class.javaPrimitiveType -> data.readDouble()
            String::class.java -> data.readString()
            ByteArray::class.java -> data.createByteArray()
            IntArray::class.java -> data.createIntArray()
            LongArray::class.java -> data.createLongArray()
            Array<String>::class.java -> data.createStringArray()
            else -> when {
                type == IBinder::class.java || IInterface::class.java.isAssignableFrom(type) ->
                    data.readStrongBinder()
                // A List parameter needs a single element class with a static CREATOR; any other
                // shape throws.
                type == List::class.java -> {
                    val parameter = (genericType as? ParameterizedType)?.actualTypeArguments?.singleOrNull()
                    val argument = parameter as? Class<*>
                    @Suppress("UNCHECKED_CAST")
                    data.createTypedArrayList(
                        argument?.getField("CREATOR")?.get(null) as? Parcelable.Creator<Parcelable>
                            ?: throw IllegalArgumentException("Unsupported Bluetooth typed list: $genericType"),
                    )
                }
                // Other Parcelables are read through their own CREATOR. A ParcelFileDescriptor is
                // closed because the value is only being skipped.
                Parcelable::class.java.isAssignableFrom(type) -> {
                    @Suppress("UNCHECKED_CAST")
                    val creator = type.getField("CREATOR").get(null) as Parcelable.Creator<Parcelable>
                    (data.readTypedObject(creator) as? ParcelFileDescriptor)?.close()
                }
                else -> throw IllegalArgumentException("Unsupported Bluetooth attribution prefix: ${type.name}")
            }
        }
    }
}

/**
 * Forwards a getter that returns a child binder and replies with the child wrapped, so the guest's
 * later calls on it go through the sandbox too. A failed call's exception is passed on as it came.
 */
internal fun forwardBluetoothChild(
    forwarder: ArboxBinderForwarder,
    code: Int,
    data: Parcel,
    reply: Parcel,
    flags: Int,
    wrap: (IBinder) -> IBinder,
): Boolean {
    // The real reply lands in raw so it can be rewritten before anything reaches the caller's
    // reply.
    val raw = Parcel.obtain()
    try {
        // A false result passes straight through, leaving reply untouched.
        if (!forwarder.transactPlatformCode(code, data, raw, flags)) return false
        raw.setDataPosition(0)
        try {
            // If the service wrote an exception, it is copied into reply unchanged and the call
            // still counts as handled.
            raw.readException()
        } catch (error: Exception) {
            reply.writeException(error)
            return true
        }
        val child = raw.readStrongBinder()
        reply.writeNoException()
        // A null child stays null; only a real binder is wrapped.
        reply.writeStrongBinder(child?.let(wrap))
        return true
    } finally {
        // raw is recycled on every path, including the early returns.
        raw.recycle()
    }
}
