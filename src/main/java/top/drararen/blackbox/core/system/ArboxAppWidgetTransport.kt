/*
 * Answers app widget service transactions locally with inert results: empty lists and arrays, null
 * objects, false, an invalid widget id, an empty Bundle, or plain success. onTransact first
 * filters codes through isHandled and requires a reply parcel. It then bumps the shared counter,
 * rewinds the request and checks the interface token. Each branch reads its arguments in wire
 * order and mostly discards them, so a malformed request fails while being read, and that failure
 * becomes an exception written into the reply. Small companion helpers write the no-exception
 * header followed by the payload.
 */
package top.drararen.blackbox.core.system

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder.FIRST_CALL_TRANSACTION
import android.os.Parcel
import android.widget.RemoteViews

class ArboxAppWidgetTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel?): Boolean {
        // Unknown codes and a null reply return false before the counter is touched, so only calls
        // this class answers are counted.
        if (!isHandled(code) || reply == null) {
            return false
        }
        transactionCounter.increment()
        return try {
            // Rewinds so the interface token is read from the start of the request.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            when (code) {
                // Reads the configuration binder, package, user id and id array in order, then
                // replies with an empty ParceledListSlice built by reflection.
                TRANSACTION_START_LISTENING -> {
                    val configuration = data.readStrongBinder()
                    val packageName = data.readString()
                    val userId = data.readInt()
                    val appWidgetIds = data.createIntArray()
                    writeParcelable(reply, createEmptyParceledListSlice())
                    true
                }

                // Both codes share the same layout of a package name followed by a host id, and
                // both reply with success only.
                TRANSACTION_STOP_LISTENING, TRANSACTION_DELETE_HOST -> {
                    val packageName = data.readString()
                    val hostId = data.readInt()
                    writeVoid(reply)
                    true
                }

                TRANSACTION_ALLOCATE_APP_WIDGET_ID -> {
                    val packageName = data.readString()
                    val userId = data.readInt()
                    // No widget id is ever issued: the caller always gets
                    // AppWidgetManager.INVALID_APPWIDGET_ID.
                    writeInt(reply, AppWidgetManager.INVALID_APPWIDGET_ID)
                    true
                }

                TRANSACTION_DELETE_APP_WIDGET_ID -> {
                    val packageName = data.readString()
                    val appWidgetId = data.readInt()
                    writeVoid(reply)
                    true
                }

                TRANSACTION_DELETE_ALL_HOSTS -> {
                    writeVoid(reply)
                    true
                }

                TRANSACTION_GET_APP_WIDGET_VIEWS -> {
                    val packageName = data.readString()
                    val appWidgetId = data.readInt()
                    // A null value is written as the typed-object null marker, which the caller
                    // reads back as null.
                    writeParcelable(reply, null)
                    true
                }

                TRANSACTION_GET_APP_WIDGET_IDS_FOR_HOST -> {
                    val packageName = data.readString()
                    val hostId = data.readInt()
                    // Always an empty int array, whatever host id was asked for.
                    writeIntArray(reply)
                    true
                }

                TRANSACTION_CREATE_CONFIG_INTENT_SENDER -> {
                    val packageName = data.readString()
                    val appWidgetId = data.readInt()
                    val flags = data.readInt()
                    writeParcelable(reply, null)
                    true
                }

                // Both update codes read a package, an id array and nullable RemoteViews, then
                // acknowledge without applying anything.
                TRANSACTION_UPDATE_APP_WIDGET_IDS,
                TRANSACTION_PARTIALLY_UPDATE_APP_WIDGET_IDS -> {
                    val packageName = data.readString()
                    val appWidgetIds = data.createIntArray()
                    val views = data.readTypedObject(RemoteViews.CREATOR)
                    writeVoid(reply)
                    true
                }

                TRANSACTION_UPDATE_APP_WIDGET_OPTIONS -> {
                    val packageName = data.readString()
                    val appWidgetId = data.readInt()
                    val options = data.readTypedObject(Bundle.CREATOR)
                    writeVoid(reply)
                    true
                }

                TRANSACTION_GET_APP_WIDGET_OPTIONS -> {
                    val packageName = data.readString()
                    val appWidgetId = data.readInt()
                    // Returns an empty Bundle rather than null for the options.
                    writeParcelable(reply, Bundle.EMPTY)
                    true
                }

                TRANSACTION_UPDATE_APP_WIDGET_PROVIDER -> {
                    val provider = data.readTypedObject(ComponentName.CREATOR)
                    val views = data.readTypedObject(RemoteViews.CREATOR)
                    writeVoid(reply)
                    true
                }

                TRANSACTION_NOTIFY_VIEW_DATA_CHANGED -> {
                    val packageName = data.readString()
                    val appWidgetIds = data.createIntArray()
                    val viewId = data.readInt()
                    writeVoid(reply)
                    true
                }

                TRANSACTION_GET_INSTALLED_PROVIDERS -> {
                    // This code's argument order differs from the others: profile id, then user
                    // id, then package name.
                    val profileId = data.readInt()
                    val userId = data.readInt()
                    val packageName = data.readString()
                    writeParcelable(reply, createEmptyParceledListSlice())
                    true
                }

                TRANSACTION_GET_APP_WIDGET_INFO -> {
                    val packageName = data.readString()
                    val appWidgetId = data.readInt()
                    writeParcelable(reply, null)
                    true
                }

                TRANSACTION_HAS_BIND_PERMISSION -> {
                    val packageName = data.readString()
                    val userId = data.readInt()
                    // Reports that no bind permission is held.
                    writeBoolean(reply, false)
                    true
                }

                TRANSACTION_SET_BIND_PERMISSION -> {
                    val packageName = data.readString()
                    val userId = data.readInt()
                    val allowed = data.readBoolean()
                    writeVoid(reply)
                    true
                }

                // Every argument, including the optional provider and extras, is read before
                // answering false, so a malformed parcel still reaches the catch.
                TRANSACTION_BIND_APP_WIDGET_ID -> {
                    val packageName = data.readString()
                    val appWidgetId = data.readInt()
                    val providerProfileId = data.readInt()
                    val providerComponent = data.readTypedObject(ComponentName.CREATOR)
                    val extras = data.readTypedObject(Bundle.CREATOR)
                    writeBoolean(reply, false)
                    true
                }

                TRANSACTION_BIND_REMOTE_VIEWS_SERVICE -> {
                    val packageName = data.readString()
                    val appWidgetId = data.readInt()
                    val intent = data.readTypedObject(Intent.CREATOR)
                    val caller = data.readStrongBinder()
                    val connection = data.readStrongBinder()
                    // The trailing binder and long are read only to consume the request, and their
                    // values are dropped.
                    data.readStrongBinder()
                    data.readLong()
                    writeBoolean(reply, false)
                    true
                }

                TRANSACTION_GET_APP_WIDGET_IDS -> {
                    // The only argument is a nullable ComponentName. The reply is always an empty
                    // id array.
                    data.readTypedObject(ComponentName.CREATOR)
                    writeIntArray(reply)
                    true
                }

                TRANSACTION_IS_BOUND_WIDGET_PACKAGE -> {
                    val packageName = data.readString()
                    val userId = data.readInt()
                    writeBoolean(reply, false)
                    true
                }

                // Neither code reads any arguments, and both answer false.
                TRANSACTION_REQUEST_PIN_APP_WIDGET,
                TRANSACTION_IS_REQUEST_PIN_SUPPORTED -> {
                    writeBoolean(reply, false)
                    true
                }

                else -> false
            }
        } catch (t: Throwable) {
            // Catches parse errors and reflection failures from createEmptyParceledListSlice, and
            // writes them as one IllegalStateException naming the original exception's class and
            // message.
            reply.writeException(IllegalStateException("${t.javaClass.simpleName}: ${t.message}"))
            true
        }
    }

    private companion object {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. Offsets 8, 15, 23 and 24 have no constant
         * and are rejected by isHandled.
         */
        private const val TRANSACTION_START_LISTENING = FIRST_CALL_TRANSACTION + 0
        private const val TRANSACTION_STOP_LISTENING = FIRST_CALL_TRANSACTION + 1
        private const val TRANSACTION_ALLOCATE_APP_WIDGET_ID = FIRST_CALL_TRANSACTION + 2
        private const val TRANSACTION_DELETE_APP_WIDGET_ID = FIRST_CALL_TRANSACTION + 3
        private const val TRANSACTION_DELETE_HOST = FIRST_CALL_TRANSACTION + 4
        private const val TRANSACTION_DELETE_ALL_HOSTS = FIRST_CALL_TRANSACTION + 5
        private const val TRANSACTION_GET_APP_WIDGET_VIEWS = FIRST_CALL_TRANSACTION + 6
        private const val TRANSACTION_GET_APP_WIDGET_IDS_FOR_HOST = FIRST_CALL_TRANSACTION + 7
        private const val TRANSACTION_CREATE_CONFIG_INTENT_SENDER = FIRST_CALL_TRANSACTION + 9
        private const val TRANSACTION_UPDATE_APP_WIDGET_IDS = FIRST_CALL_TRANSACTION + 10
        private const val TRANSACTION_UPDATE_APP_WIDGET_OPTIONS = FIRST_CALL_TRANSACTION + 11
        private const val TRANSACTION_GET_APP_WIDGET_OPTIONS = FIRST_CALL_TRANSACTION + 12
        private const val TRANSACTION_PARTIALLY_UPDATE_APP_WIDGET_IDS = FIRST_CALL_TRANSACTION + 13
        private const val TRANSACTION_UPDATE_APP_WIDGET_PROVIDER = FIRST_CALL_TRANSACTION + 14
        private const val TRANSACTION_NOTIFY_VIEW_DATA_CHANGED = FIRST_CALL_TRANSACTION + 16
        private const val TRANSACTION_GET_INSTALLED_PROVIDERS = FIRST_CALL_TRANSACTION + 17
        private const val TRANSACTION_GET_APP_WIDGET_INFO = FIRST_CALL_TRANSACTION + 18
        private const val TRANSACTION_HAS_BIND_PERMISSION = FIRST_CALL_TRANSACTION + 19
        private const val TRANSACTION_SET_BIND_PERMISSION = FIRST_CALL_TRANSACTION + 20
        private const val TRANSACTION_BIND_APP_WIDGET_ID = FIRST_CALL_TRANSACTION + 21
        private const val TRANSACTION_BIND_REMOTE_VIEWS_SERVICE = FIRST_CALL_TRANSACTION + 22
        private const val TRANSACTION_GET_APP_WIDGET_IDS = FIRST_CALL_TRANSACTION + 25
        private const val TRANSACTION_IS_BOUND_WIDGET_PACKAGE = FIRST_CALL_TRANSACTION + 26
        private const val TRANSACTION_REQUEST_PIN_APP_WIDGET = FIRST_CALL_TRANSACTION + 27
        private const val TRANSACTION_IS_REQUEST_PIN_SUPPORTED = FIRST_CALL_TRANSACTION + 28

        /**
         * The ranges must stay in step with the constants. For example, FIRST_CALL_TRANSACTION + 8
         * falls between the first two ranges and yields false. A code accepted here but missing
         * from the when would still increment the counter and then return false.
         */
        fun isHandled(code: Int): Boolean {
            return code in TRANSACTION_START_LISTENING..TRANSACTION_GET_APP_WIDGET_IDS_FOR_HOST ||
                code in TRANSACTION_CREATE_CONFIG_INTENT_SENDER..TRANSACTION_UPDATE_APP_WIDGET_PROVIDER ||
                code in TRANSACTION_NOTIFY_VIEW_DATA_CHANGED..TRANSACTION_BIND_REMOTE_VIEWS_SERVICE ||
                code == TRANSACTION_GET_APP_WIDGET_IDS ||
                code == TRANSACTION_IS_BOUND_WIDGET_PACKAGE ||
                code == TRANSACTION_REQUEST_PIN_APP_WIDGET ||
                code == TRANSACTION_IS_REQUEST_PIN_SUPPORTED
        }

        /**
         * Looks up the class by name and uses its List constructor on every call. Any reflection
         * failure propagates to onTransact's catch.
         */
        fun createEmptyParceledListSlice(): android.os.Parcelable {
            val constructor = Class.forName("android.content.pm.ParceledListSlice")
                .getConstructor(List::class.java)
            return constructor.newInstance(emptyList<Any>()) as android.os.Parcelable
        }

        fun writeVoid(reply: Parcel) {
            reply.writeNoException()
        }

        /**
         * Like every helper here, it writes the no-exception header before the payload, the order
         * in which the caller reads the reply.
         */
        fun writeBoolean(reply: Parcel, value: Boolean) {
            reply.writeNoException()
            reply.writeBoolean(value)
        }

        fun writeInt(reply: Parcel, value: Int) {
            reply.writeNoException()
            reply.writeInt(value)
        }

        /**
         * Always writes a zero-length array.
         */
        fun writeIntArray(reply: Parcel) {
            reply.writeNoException()
            reply.writeIntArray(IntArray(0))
        }

        /**
         * A null value is written as the typed-object null marker, and a non-null one with
         * PARCELABLE_WRITE_RETURN_VALUE.
         */
        fun writeParcelable(reply: Parcel, value: android.os.Parcelable?) {
            reply.writeNoException()
            reply.writeTypedObject(value, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        }
    }
}
