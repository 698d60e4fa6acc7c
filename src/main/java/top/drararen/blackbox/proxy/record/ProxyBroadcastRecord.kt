package top.drararen.blackbox.proxy.record

import android.content.Intent

/** A guest broadcast carried by the host's ProxyBroadcastReceiver intent. */
class ProxyBroadcastRecord(
    @JvmField val mIntent: Intent?,
    @JvmField val mUserId: Int,
) {
    companion object {
        private const val EXTRA_TARGET = "_B_|_target_"
        private const val EXTRA_USER_ID = "_B_|_user_id_"

        /** Stores the guest's broadcast and user in the stub intent sent to the host receiver. */
        @JvmStatic
        fun saveStub(stub: Intent, target: Intent, userId: Int) {
            stub.putExtra(EXTRA_TARGET, target)
            stub.putExtra(EXTRA_USER_ID, userId)
        }

        @JvmStatic
        fun create(stub: Intent): ProxyBroadcastRecord {
            @Suppress("DEPRECATION")
            val target = stub.getParcelableExtra<Intent>(EXTRA_TARGET)
            return ProxyBroadcastRecord(target, stub.getIntExtra(EXTRA_USER_ID, 0))
        }
    }
}
