package top.drararen.blackbox.proxy.record

import android.content.Intent

/** A guest's pending intent target carried by the host's proxy pending activity or service intent. */
class ProxyPendingRecord(
    @JvmField val mTarget: Intent?,
    @JvmField val mUserId: Int,
) {
    companion object {
        private const val EXTRA_TARGET = "_B_|_P_target_"
        private const val EXTRA_USER_ID = "_B_|_P_user_id_"

        @JvmStatic
        fun saveStub(stub: Intent, target: Intent, userId: Int) {
            stub.putExtra(EXTRA_TARGET, target)
            stub.putExtra(EXTRA_USER_ID, userId)
        }

        @JvmStatic
        fun create(stub: Intent): ProxyPendingRecord {
            @Suppress("DEPRECATION")
            val target = stub.getParcelableExtra<Intent>(EXTRA_TARGET)
            return ProxyPendingRecord(target, stub.getIntExtra(EXTRA_USER_ID, 0))
        }
    }
}
