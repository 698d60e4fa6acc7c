/*
 * Answers shortcut-service binder transactions locally and keeps each package's dynamic shortcuts
 * in memory. onTransact passes only codes accepted by isHandled, counts each one, and dispatches
 * it to a handler. Each handler rewinds the request and checks its interface token, reads the
 * arguments in wire order, updates shortcutsByPackage under that map's lock, and writes a reply.
 * The reply form comes from ShortcutAbi, which reflection builds once per instance: a completed
 * AndroidFuture, a future taken from the request's trailing bytes and completed, or a plain value.
 * A throwable from any handler is written into the reply as an IllegalStateException.
 */
package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ShortcutInfo
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

/**
 * descriptor is the interface token that enforce checks on every request. transactionCounter is
 * incremented once for each code that isHandled accepts.
 */
internal class ArboxShortcutTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * Built when the instance is constructed. If the platform interface cannot be loaded, both
     * maps are empty, so returnsAndroidFuture is false for every method and readShortcutQuery uses
     * its fixed layout.
     */
    private val abi = ShortcutAbi.detect()
    /**
     * The outer key is the package name and the inner key is the shortcut id. Insertion order is
     * kept, so queries list shortcuts in the order they were first stored, and overwriting an id
     * keeps its place. Every access happens inside synchronized(shortcutsByPackage).
     */
    private val shortcutsByPackage = LinkedHashMap<String, LinkedHashMap<String, ShortcutRecord>>()

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        // Unhandled codes return false before the counter is touched, and the reply stays empty.
        if (!isHandled(code)) return false

        // The count is taken before dispatch, so requests that fail are counted too.
        transactionCounter.increment()
        return try {
            when (code) {
                TRANSACTION_SET_DYNAMIC_SHORTCUTS -> setDynamicShortcuts(data, reply)
                TRANSACTION_ADD_DYNAMIC_SHORTCUTS -> addDynamicShortcuts(data, reply)
                TRANSACTION_REMOVE_DYNAMIC_SHORTCUTS,
                TRANSACTION_REMOVE_LONG_LIVED_SHORTCUTS,
                -> removeShortcuts(data, reply, code)
                TRANSACTION_REMOVE_ALL_DYNAMIC_SHORTCUTS -> removeAllDynamicShortcuts(data, reply)
                TRANSACTION_REQUEST_PIN_SHORTCUT -> requestPinShortcut(data, reply)
                TRANSACTION_CREATE_SHORTCUT_RESULT_INTENT -> createShortcutResultIntent(data, reply)
                TRANSACTION_DISABLE_SHORTCUTS -> setEnabled(data, reply, false)
                TRANSACTION_ENABLE_SHORTCUTS -> setEnabled(data, reply, true)
                TRANSACTION_GET_MAX_SHORTCUT_COUNT_PER_ACTIVITY ->
                    packageIntResult(data, reply, MAX_SHORTCUTS_PER_ACTIVITY)
                TRANSACTION_GET_REMAINING_CALL_COUNT ->
                    packageIntResult(data, reply, REMAINING_CALL_COUNT)
                TRANSACTION_GET_RATE_LIMIT_RESET_TIME -> rateLimitResetTime(data, reply)
                TRANSACTION_GET_ICON_MAX_DIMENSIONS ->
                    packageIntResult(data, reply, ICON_MAX_DIMENSIONS)
                TRANSACTION_REPORT_SHORTCUT_USED -> reportShortcutUsed(data, reply)
                TRANSACTION_IS_REQUEST_PIN_ITEM_SUPPORTED -> requestPinSupported(data, reply)
                TRANSACTION_UPDATE_SHORTCUTS -> updateShortcuts(data, reply)
                TRANSACTION_GET_SHORTCUTS -> getShortcuts(data, reply)
                TRANSACTION_PUSH_DYNAMIC_SHORTCUT -> pushDynamicShortcut(data, reply)
                TRANSACTION_GET_DYNAMIC_SHORTCUTS -> getLegacyShortcuts(data, reply, true)
                TRANSACTION_GET_MANIFEST_SHORTCUTS,
                TRANSACTION_GET_PINNED_SHORTCUTS,
                -> getLegacyShortcuts(data, reply, false)
                else -> false
            }
        } catch (t: Throwable) {
            // The message keeps the original class name, for example "IllegalArgumentException:
            // packageName is empty" from requirePackage. Returning true marks the transaction as
            // answered even though it failed.
            reply.writeException(
                IllegalStateException(
                    "${t.javaClass.simpleName}: ${t.message}",
                ),
            )
            true
        }
    }

    /**
     * Replaces the package's whole map with a fresh one, so shortcuts stored earlier are dropped,
     * disabled ones included.
     */
    private fun setDynamicShortcuts(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        val packageName = requirePackage(data.readString())
        val shortcuts = readShortcutSlice(data)
        // The trailing int is consumed but not used. It must be read so that dataAvail below
        // counts only the bytes after it.
        data.readInt()
        synchronized(shortcutsByPackage) {
            shortcutsByPackage[packageName] = LinkedHashMap<String, ShortcutRecord>().also {
                putAll(it, shortcuts)
            }
        }
        // With an AndroidFuture return type the completed future goes into the reply. Otherwise,
        // leftover bytes are read as a future parameter and completed with true. With neither, a
        // plain boolean true is written.
        return if (abi.returnsAndroidFuture(TRANSACTION_NAME_SET_DYNAMIC_SHORTCUTS)) {
            writeAndroidFuture(reply, true)
            true
        } else if (data.dataAvail() > 0) {
            completeAndroidFuture(data, true)
            writeVoid(reply)
            true
        } else {
            writeBoolean(reply, true)
            true
        }
    }

    /**
     * Merges into the existing map. A shortcut whose id is already stored gets a new record, so it
     * becomes enabled again.
     */
    private fun addDynamicShortcuts(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        val packageName = requirePackage(data.readString())
        val shortcuts = readShortcutSlice(data)
        data.readInt()
        synchronized(shortcutsByPackage) {
            putAll(records(packageName), shortcuts)
        }
        return if (abi.returnsAndroidFuture(TRANSACTION_NAME_ADD_DYNAMIC_SHORTCUTS)) {
            writeAndroidFuture(reply, true)
            true
        } else if (data.dataAvail() > 0) {
            completeAndroidFuture(data, true)
            writeVoid(reply)
            true
        } else {
            writeBoolean(reply, true)
            true
        }
    }

    /**
     * Serves both removal codes against the same map. The code only selects which method name
     * decides the reply form.
     */
    private fun removeShortcuts(data: Parcel, reply: Parcel, code: Int): Boolean {
        enforce(data)
        val packageName = requirePackage(data.readString())
        val shortcutIds = readShortcutIds(data)
        data.readInt()
        val longLived = code == TRANSACTION_REMOVE_LONG_LIVED_SHORTCUTS
        synchronized(shortcutsByPackage) {
            // A null id list removes nothing. records() still creates an empty map for an unknown
            // package.
            shortcutIds?.forEach { records(packageName).remove(it) }
        }
        val futureName = if (longLived) {
            TRANSACTION_NAME_REMOVE_LONG_LIVED_SHORTCUTS
        } else {
            TRANSACTION_NAME_REMOVE_DYNAMIC_SHORTCUTS
        }
        return if (abi.returnsAndroidFuture(futureName)) {
            writeAndroidFuture(reply, null)
            true
        } else {
            writeVoid(reply)
            true
        }
    }

    /**
     * Clears the package's map but keeps the empty entry in shortcutsByPackage.
     */
    private fun removeAllDynamicShortcuts(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        val packageName = requirePackage(data.readString())
        data.readInt()
        synchronized(shortcutsByPackage) {
            records(packageName).clear()
        }
        return if (abi.returnsAndroidFuture(TRANSACTION_NAME_REMOVE_ALL_DYNAMIC_SHORTCUTS)) {
            writeAndroidFuture(reply, null)
            true
        } else {
            writeVoid(reply)
            true
        }
    }

    /**
     * The shortcut and IntentSender are read only to move past them. Nothing is stored, and the
     * answer is always true.
     */
    private fun requestPinShortcut(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        requirePackage(data.readString())
        data.readTypedObject(ShortcutInfo.CREATOR)
        data.readTypedObject(IntentSender.CREATOR)
        data.readInt()
        return if (abi.returnsAndroidFuture(TRANSACTION_NAME_REQUEST_PIN_SHORTCUT)) {
            writeAndroidFuture(reply, true)
            true
        } else if (data.dataAvail() > 0) {
            completeAndroidFuture(data, true)
            writeVoid(reply)
            true
        } else {
            writeBoolean(reply, true)
            true
        }
    }

    /**
     * The result is an empty Intent, whichever shortcut was sent.
     */
    private fun createShortcutResultIntent(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        requirePackage(data.readString())
        data.readTypedObject(ShortcutInfo.CREATOR)
        data.readInt()
        val result = Intent()
        return if (abi.returnsAndroidFuture(TRANSACTION_NAME_CREATE_SHORTCUT_RESULT_INTENT)) {
            writeAndroidFuture(reply, result)
            true
        } else if (data.dataAvail() > 0) {
            completeAndroidFuture(data, result)
            writeVoid(reply)
            true
        } else {
            reply.writeNoException()
            reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            true
        }
    }

    /**
     * Flips the enabled flag on stored records. Disabled records stay in the map, but getShortcuts
     * and dynamicShortcuts skip them.
     */
    private fun setEnabled(data: Parcel, reply: Parcel, enabled: Boolean): Boolean {
        enforce(data)
        val packageName = requirePackage(data.readString())
        val shortcutIds = readShortcutIds(data)
        // A disable request carries an extra CharSequence and an int before the trailing int. They
        // are read only on this path, which keeps the position aligned for the dataAvail checks.
        if (!enabled) {
            data.readTypedObject(TextUtils.CHAR_SEQUENCE_CREATOR)
            data.readInt()
        }
        data.readInt()
        synchronized(shortcutsByPackage) {
            // Ids with no stored record are skipped by the safe call.
            shortcutIds?.forEach { records(packageName)[it]?.enabled = enabled }
        }
        val futureName = if (enabled) {
            TRANSACTION_NAME_ENABLE_SHORTCUTS
        } else {
            TRANSACTION_NAME_DISABLE_SHORTCUTS
        }
        return if (abi.returnsAndroidFuture(futureName)) {
            writeAndroidFuture(reply, null)
            true
        } else {
            writeVoid(reply)
            true
        }
    }

    /**
     * Serves three codes with fixed answers: 15 shortcuts per activity, 10 remaining calls, and 96
     * as the icon dimension.
     */
    private fun packageIntResult(data: Parcel, reply: Parcel, value: Int): Boolean {
        enforce(data)
        requirePackage(data.readString())
        data.readInt()
        reply.writeNoException()
        reply.writeInt(value)
        return true
    }

    /**
     * The reset time is always 0.
     */
    private fun rateLimitResetTime(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        requirePackage(data.readString())
        data.readInt()
        reply.writeNoException()
        reply.writeLong(0L)
        return true
    }

    /**
     * Rejects a null or empty id but records nothing about the use.
     */
    private fun reportShortcutUsed(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        requirePackage(data.readString())
        val id = data.readString()
        require(!id.isNullOrEmpty()) { "shortcut id is empty" }
        data.readInt()
        return if (abi.returnsAndroidFuture(TRANSACTION_NAME_REPORT_SHORTCUT_USED)) {
            writeAndroidFuture(reply, null)
            true
        } else if (data.dataAvail() > 0) {
            completeAndroidFuture(data, null)
            writeVoid(reply)
            true
        } else {
            writeVoid(reply)
            true
        }
    }

    /**
     * Checks the interface token but reads no package name. It skips two ints and always answers
     * true.
     */
    private fun requestPinSupported(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        data.readInt()
        data.readInt()
        writeBoolean(reply, true)
        return true
    }

    /**
     * Behaves like addDynamicShortcuts: ids not yet stored are inserted, and existing ones are
     * replaced and re-enabled.
     */
    private fun updateShortcuts(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        val packageName = requirePackage(data.readString())
        val shortcuts = readShortcutSlice(data)
        data.readInt()
        synchronized(shortcutsByPackage) {
            putAll(records(packageName), shortcuts)
        }
        return if (abi.returnsAndroidFuture(TRANSACTION_NAME_UPDATE_SHORTCUTS)) {
            writeAndroidFuture(reply, true)
            true
        } else if (data.dataAvail() > 0) {
            completeAndroidFuture(data, true)
            writeVoid(reply)
            true
        } else {
            writeBoolean(reply, true)
            true
        }
    }

    /**
     * Only the dynamic match bit is honoured. Flags 2 or 3 return the enabled stored shortcuts,
     * while flags 1 or 8 return an empty slice.
     */
    private fun getShortcuts(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        val query = readShortcutQuery(data)
        val matched = ArrayList<ShortcutInfo>()

        if ((query.matchFlags and MATCH_DYNAMIC) != 0) {
            synchronized(shortcutsByPackage) {
                matched += records(query.packageName).values.filter { it.enabled }.map { it.shortcut }
            }
        }

        // A future that came with the request takes precedence over the declared return type. It
        // is completed with the slice, and the reply carries only the no-exception header.
        if (query.future != null) {
            val result = createParceledListSlice(matched)
            completeAndroidFuture(query.future, result)
            writeVoid(reply)
            return true
        }
        return if (query.returnFuture) {
            writeAndroidFuture(reply, createParceledListSlice(matched))
            true
        } else {
            reply.writeNoException()
            reply.writeTypedObject(createParceledListSlice(matched), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            true
        }
    }

    /**
     * A null ShortcutInfo is ignored but still answered. A stored shortcut replaces any record
     * with the same id.
     */
    private fun pushDynamicShortcut(data: Parcel, reply: Parcel): Boolean {
        enforce(data)
        val packageName = requirePackage(data.readString())
        val shortcut = data.readTypedObject(ShortcutInfo.CREATOR)
        data.readInt()
        if (shortcut != null) {
            synchronized(shortcutsByPackage) {
                records(packageName)[shortcut.id] = ShortcutRecord(shortcut)
            }
        }
        return if (abi.returnsAndroidFuture(TRANSACTION_NAME_PUSH_DYNAMIC_SHORTCUT)) {
            writeAndroidFuture(reply, null)
            true
        } else if (data.dataAvail() > 0) {
            // The trailing future is completed with true here, while the future-return path above
            // completes with null.
            completeAndroidFuture(data, true)
            writeVoid(reply)
            true
        } else {
            writeVoid(reply)
            true
        }
    }

    /**
     * With dynamicOnly the enabled stored shortcuts are returned. The manifest and pinned codes
     * always get an empty slice.
     */
    private fun getLegacyShortcuts(data: Parcel, reply: Parcel, dynamicOnly: Boolean): Boolean {
        enforce(data)
        val packageName = requirePackage(data.readString())
        data.readInt()
        val shortcuts = if (dynamicOnly) dynamicShortcuts(packageName) else ArrayList()
        reply.writeNoException()
        reply.writeTypedObject(createParceledListSlice(shortcuts), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        return true
    }

    /**
     * Filtering and mapping build a new list inside the lock, so the caller holds a snapshot that
     * later changes do not affect.
     */
    private fun dynamicShortcuts(packageName: String): List<ShortcutInfo> {
        synchronized(shortcutsByPackage) {
            return records(packageName).values.filter { it.enabled }.map { it.shortcut }
        }
    }

    /**
     * Must run first in every handler. It rewinds to the start so reading does not depend on where
     * the caller left the position.
     */
    private fun enforce(data: Parcel) {
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
    }

    /**
     * Uses the detected parameter list of getShortcuts when there is one. Otherwise it reads a
     * fixed layout.
     */
    private fun readShortcutQuery(data: Parcel): ShortcutQuery {
        val parameterTypes = abi.params(TRANSACTION_NAME_GET_SHORTCUTS)
        // Fixed layout: package name, match flags, an unused int, and an optional trailing
        // AndroidFuture.
        if (parameterTypes == null) {
            val packageName = requirePackage(data.readString())
            val matchFlags = data.readInt()
            data.readInt()
            val future = if (data.dataAvail() > 0) readAndroidFuture(data) else null
            return ShortcutQuery(
                packageName = packageName,
                matchFlags = matchFlags,
                future = future,
                returnFuture = abi.returnsAndroidFuture(TRANSACTION_NAME_GET_SHORTCUTS),
            )
        }

        // Each declared parameter is read in order so the position stays aligned. Only the first
        // String is taken as the package name.
        var packageName: String? = null
        val intValues = ArrayList<Int>()
        var future: Any? = null
        parameterTypes.forEach { type ->
            when {
                type == String::class.java -> {
                    val value = data.readString()
                    if (packageName == null) {
                        packageName = requirePackage(value)
                    }
                }
                type == Int::class.javaPrimitiveType -> intValues += data.readInt()
                type == Long::class.javaPrimitiveType -> data.readLong()
                // In Kotlin, List and MutableList both map to java.util.List. The list is read and
                // discarded.
                listOf(List::class.java, MutableList::class.java).any { it.isAssignableFrom(type) } -> {
                    if (List::class.java.isAssignableFrom(type)) {
                        data.readArrayList(String::class.java.classLoader)
                    }
                }
                type == ComponentName::class.java -> data.readTypedObject(ComponentName.CREATOR)
                // An AndroidFuture parameter is kept so getShortcuts can complete it.
                isAndroidFuture(type) -> future = readAndroidFuture(data, type)
                // Any other Parcelable is read through its public CREATOR field and discarded. An
                // unknown type throws, and onTransact turns that into a reply exception.
                Parcelable::class.java.isAssignableFrom(type) ->
                    data.readTypedObject(parcelableCreator(type))
                else -> throw IllegalStateException(
                    "unsupported shortcut getShortcuts parameter: ${type.name}",
                )
            }
        }

        // With several int arguments the match flags are the second-to-last one.
        val matchFlags = when {
            // For ints [2, 0] the flags are 2. For [5, 2, 0] they are also 2, the second-to-last
            // value.
            intValues.size >= 2 -> intValues[intValues.size - 2]
            intValues.isEmpty() -> 0
            else -> intValues[0]
        }

        return ShortcutQuery(
            packageName = requirePackage(packageName),
            matchFlags = matchFlags,
            future = future,
            returnFuture = abi.returnsAndroidFuture(TRANSACTION_NAME_GET_SHORTCUTS),
        )
    }

    /**
     * First tries the string-list encoding. If that throws or yields null, it rewinds to start and
     * reads a generic list, so the result can still be null.
     */
    private fun readShortcutIds(data: Parcel): ArrayList<String>? {
        val start = data.dataPosition()
        try {
            val ids = data.createStringArrayList()
            if (isValidShortcutIdList(ids)) {
                return ids
            }
        } catch (ignored: Throwable) {
        }
        // Fall back to the generic list encoding and keep only the string entries.
        data.setDataPosition(start)
        return data.readArrayList(String::class.java.classLoader)?.filterIsInstance<String>()
            ?.toCollection(ArrayList())
    }

    /**
     * Creates the package's map on first access. Callers hold the shortcutsByPackage lock, because
     * LinkedHashMap is not synchronized.
     */
    private fun records(packageName: String): LinkedHashMap<String, ShortcutRecord> {
        return shortcutsByPackage.getOrPut(packageName) { LinkedHashMap() }
    }

    /**
     * Parameter and return types of the hidden `IShortcutService` methods handled here.
     *
     * They are read from the platform interface by reflection so that requests are parsed
     * and replies are written the way the running platform expects, including methods that
     * return an `AndroidFuture` instead of a plain value.
     */
    class ShortcutAbi(
        private val parameterTypes: Map<String, Array<Class<*>>>,
        private val returnTypes: Map<String, Class<*>>,
    ) {
        /**
         * Null when the method was not found on the platform interface.
         */
        fun params(methodName: String): Array<Class<*>>? = parameterTypes[methodName]
        /**
         * False for methods that were not detected, so callers fall back to the other reply forms.
         */
        fun returnsAndroidFuture(methodName: String): Boolean {
            val type = returnTypes[methodName] ?: return false
            return isAndroidFuture(type)
        }

        companion object {
            /**
             * Loads the interface by its descriptor name and records only the methods named in
             * supported. Any failure is swallowed, leaving whatever was collected so far.
             */
            fun detect(): ShortcutAbi {
                val params = LinkedHashMap<String, Array<Class<*>>>()
                val returns = LinkedHashMap<String, Class<*>>()
                try {
                    val klass = Class.forName(DESCRIPTOR)
                    klass.declaredMethods.forEach { method ->
                        if (method.name in supported) {
                            params[method.name] = method.parameterTypes
                            returns[method.name] = method.returnType
                        }
                    }
                } catch (ignored: Throwable) {
                }
                return ShortcutAbi(params, returns)
            }

            /**
             * Method names whose signatures are captured. Methods not listed here always report a
             * non-future reply.
             */
            private val supported = setOf(
                TRANSACTION_NAME_SET_DYNAMIC_SHORTCUTS,
                TRANSACTION_NAME_ADD_DYNAMIC_SHORTCUTS,
                TRANSACTION_NAME_REMOVE_DYNAMIC_SHORTCUTS,
                TRANSACTION_NAME_REMOVE_ALL_DYNAMIC_SHORTCUTS,
                TRANSACTION_NAME_REMOVE_LONG_LIVED_SHORTCUTS,
                TRANSACTION_NAME_REQUEST_PIN_SHORTCUT,
                TRANSACTION_NAME_CREATE_SHORTCUT_RESULT_INTENT,
                TRANSACTION_NAME_ENABLE_SHORTCUTS,
                TRANSACTION_NAME_DISABLE_SHORTCUTS,
                TRANSACTION_NAME_REPORT_SHORTCUT_USED,
                TRANSACTION_NAME_UPDATE_SHORTCUTS,
                TRANSACTION_NAME_GET_SHORTCUTS,
                TRANSACTION_NAME_PUSH_DYNAMIC_SHORTCUT,
            )
        }
    }
    /**
     * Pairs a stored ShortcutInfo with its enabled flag. A new record starts enabled, so re-adding
     * an id re-enables it.
     */
    class ShortcutRecord(
        val shortcut: ShortcutInfo,
    ) {
        var enabled: Boolean = true
    }

    /**
     * future is non-null when the request carried a future to complete. returnFuture means the
     * reply itself must be an AndroidFuture.
     */
    class ShortcutQuery(
        val packageName: String,
        val matchFlags: Int,
        val future: Any?,
        val returnFuture: Boolean,
    )

    /**
     * Every code that onTransact dispatches must also pass isHandled, or it is rejected before
     * dispatch.
     */
    private companion object {
        const val TRANSACTION_SET_DYNAMIC_SHORTCUTS = 1
        const val TRANSACTION_ADD_DYNAMIC_SHORTCUTS = 2
        const val TRANSACTION_REMOVE_DYNAMIC_SHORTCUTS = 3
        const val TRANSACTION_REMOVE_ALL_DYNAMIC_SHORTCUTS = 4
        const val TRANSACTION_REQUEST_PIN_SHORTCUT = 6
        const val TRANSACTION_CREATE_SHORTCUT_RESULT_INTENT = 7
        const val TRANSACTION_DISABLE_SHORTCUTS = 8
        const val TRANSACTION_ENABLE_SHORTCUTS = 9
        const val TRANSACTION_GET_MAX_SHORTCUT_COUNT_PER_ACTIVITY = 10
        const val TRANSACTION_GET_REMAINING_CALL_COUNT = 11
        const val TRANSACTION_GET_RATE_LIMIT_RESET_TIME = 12
        const val TRANSACTION_GET_ICON_MAX_DIMENSIONS = 13
        const val TRANSACTION_REPORT_SHORTCUT_USED = 14
        const val TRANSACTION_IS_REQUEST_PIN_ITEM_SUPPORTED = 19
        const val TRANSACTION_REMOVE_LONG_LIVED_SHORTCUTS = 22
        const val TRANSACTION_GET_SHORTCUTS = 23
        const val TRANSACTION_PUSH_DYNAMIC_SHORTCUT = 24
        const val TRANSACTION_GET_DYNAMIC_SHORTCUTS = 10001
        const val TRANSACTION_GET_MANIFEST_SHORTCUTS = 10002
        const val TRANSACTION_GET_PINNED_SHORTCUTS = 10003
        const val TRANSACTION_UPDATE_SHORTCUTS = 10004

        /**
         * Bit value 2, tested against the query's match flags in getShortcuts.
         */
        const val MATCH_DYNAMIC = 1 shl 1

        /**
         * Fixed answers returned by packageIntResult.
         */
        const val MAX_SHORTCUTS_PER_ACTIVITY = 15
        const val REMAINING_CALL_COUNT = 10
        const val ICON_MAX_DIMENSIONS = 96

        /**
         * Used only as the class name that ShortcutAbi.detect loads. The token checked by enforce
         * comes from the constructor.
         */
        const val DESCRIPTOR = "android.content.pm.IShortcutService"

        private const val TRANSACTION_NAME_SET_DYNAMIC_SHORTCUTS = "setDynamicShortcuts"
        private const val TRANSACTION_NAME_ADD_DYNAMIC_SHORTCUTS = "addDynamicShortcuts"
        private const val TRANSACTION_NAME_REMOVE_DYNAMIC_SHORTCUTS = "removeDynamicShortcuts"
        private const val TRANSACTION_NAME_REMOVE_ALL_DYNAMIC_SHORTCUTS = "removeAllDynamicShortcuts"
        private const val TRANSACTION_NAME_REMOVE_LONG_LIVED_SHORTCUTS = "removeLongLivedShortcuts"
        private const val TRANSACTION_NAME_REQUEST_PIN_SHORTCUT = "requestPinShortcut"
        private const val TRANSACTION_NAME_CREATE_SHORTCUT_RESULT_INTENT = "createShortcutResultIntent"
        private const val TRANSACTION_NAME_ENABLE_SHORTCUTS = "enableShortcuts"
        private const val TRANSACTION_NAME_DISABLE_SHORTCUTS = "disableShortcuts"
        private const val TRANSACTION_NAME_REPORT_SHORTCUT_USED = "reportShortcutUsed"
        private const val TRANSACTION_NAME_UPDATE_SHORTCUTS = "updateShortcuts"
        private const val TRANSACTION_NAME_GET_SHORTCUTS = "getShortcuts"
        private const val TRANSACTION_NAME_PUSH_DYNAMIC_SHORTCUT = "pushDynamicShortcut"

        /**
         * For example, code 5 and code 20 return false, while 19, 23 and 10003 return true.
         */
        fun isHandled(code: Int): Boolean {
            return code in 1..4 ||
                code in 6..14 ||
                code == TRANSACTION_IS_REQUEST_PIN_ITEM_SUPPORTED ||
                code in TRANSACTION_REMOVE_LONG_LIVED_SHORTCUTS..TRANSACTION_PUSH_DYNAMIC_SHORTCUT ||
                code in TRANSACTION_GET_DYNAMIC_SHORTCUTS..TRANSACTION_UPDATE_SHORTCUTS
        }

        /**
         * Wraps the list through the public List constructor found by reflection.
         */
        fun createParceledListSlice(items: List<*>): Parcelable {
            val klass = Class.forName("android.content.pm.ParceledListSlice")
            val constructor = klass.getConstructor(List::class.java)
            return constructor.newInstance(items) as Parcelable
        }

        /**
         * When the same id appears twice in one list, the later entry wins.
         */
        fun putAll(records: LinkedHashMap<String, ShortcutRecord>, shortcuts: List<ShortcutInfo>) {
            shortcuts.forEach { records[it.id] = ShortcutRecord(it) }
        }

        /**
         * Reads the static CREATOR field of a Parcelable class, passing null because the field is
         * static.
         */
        fun parcelableCreator(type: Class<*>): Parcelable.Creator<Parcelable> {
            @Suppress("UNCHECKED_CAST")
            return type.getField("CREATOR").get(null) as Parcelable.Creator<Parcelable>
        }

        /**
         * Compares by name, so no AndroidFuture class has to be loaded to test a type.
         */
        fun isAndroidFuture(type: Class<*>): Boolean {
            return type.name == "com.android.internal.infra.AndroidFuture"
        }

        /**
         * A null slice gives an empty list, and items that are not ShortcutInfo are dropped.
         */
        fun readShortcutSlice(data: Parcel): List<ShortcutInfo> {
            val klass = Class.forName("android.content.pm.ParceledListSlice")
            @Suppress("UNCHECKED_CAST")
            val slice = data.readTypedObject(
                klass.getField("CREATOR").get(null) as Parcelable.Creator<Parcelable>,
            )
            val result = ArrayList<ShortcutInfo>()
            if (slice == null) return result
            val values = klass.getMethod("getList").invoke(slice) as? List<*>
            values?.forEach { if (it is ShortcutInfo) result += it }
            return result
        }

        /**
         * Builds the future through its non-public no-arg constructor, completes it with value,
         * and then writes the no-exception header followed by the future.
         */
        fun writeAndroidFuture(reply: Parcel, value: Any?) {
            val klass = Class.forName("com.android.internal.infra.AndroidFuture")
            val constructor = klass.getDeclaredConstructor()
            constructor.isAccessible = true
            val future = constructor.newInstance()
            completeAndroidFuture(future, value)
            reply.writeNoException()
            reply.writeTypedObject(future as Parcelable, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        }

        /**
         * Reads a future from the current position. Any reflective or parcel failure is rethrown
         * as IllegalStateException with the cause attached.
         */
        fun completeAndroidFuture(data: Parcel, value: Any?) {
            try {
                completeAndroidFuture(readAndroidFuture(data), value)
            } catch (e: Exception) {
                throw IllegalStateException("cannot complete AndroidFuture", e)
            }
        }

        /**
         * A null future is a no-op. Otherwise complete is invoked by reflection.
         */
        fun completeAndroidFuture(future: Any?, value: Any?) {
            if (future == null) return
            future.javaClass.getMethod("complete", Any::class.java).invoke(future, value)
        }

        fun readAndroidFuture(data: Parcel): Any? {
            val klass = Class.forName("com.android.internal.infra.AndroidFuture")
            return readAndroidFuture(data, klass)
        }

        /**
         * Reads through the class's static CREATOR, so the same path also serves a parameter type
         * found by ShortcutAbi.
         */
        fun readAndroidFuture(data: Parcel, futureClass: Class<*>): Any? {
            @Suppress("UNCHECKED_CAST")
            val creator = futureClass.getField("CREATOR").get(null) as Parcelable.Creator<Parcelable>
            return data.readTypedObject(creator)
        }

        fun writeBoolean(reply: Parcel, value: Boolean) {
            reply.writeNoException()
            reply.writeBoolean(value)
        }

        fun writeVoid(reply: Parcel) {
            reply.writeNoException()
        }

        /**
         * Throws IllegalArgumentException on null or empty, which onTransact reports in the reply.
         */
        fun requirePackage(packageName: String?): String {
            require(!packageName.isNullOrEmpty()) { "packageName is empty" }
            return packageName!!
        }

        /**
         * True for any non-null list, empty ones included.
         */
        fun isValidShortcutIdList(shortcutIds: ArrayList<String>?): Boolean {
            shortcutIds?.forEach { _ -> }
            return shortcutIds != null
        }
    }
}
