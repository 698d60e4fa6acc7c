package top.drararen.blackbox.core.system

import android.content.pm.verify.domain.DomainVerificationUserState
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.UserHandle
import java.util.UUID

/**
 * The sandbox package verifies no domains: its user state has link handling disabled and no
 * domains, and it has no URI-relative filter groups. Every other two-way call (verification
 * agent and settings calls) is forwarded here to the real service, since the registry ends those
 * transactions in this transport.
 */
internal class ArboxDomainVerificationTransport(
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val forwarder = ArboxBinderForwarder("domain_verification", DESCRIPTOR)

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (code != GET_USER_STATE && code != GET_URI_RELATIVE_FILTER_GROUPS) {
            return forwarder.transactPlatformCode(code, data, reply, 0)
        }
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(DESCRIPTOR)
            val packageName = data.readString().orEmpty()
            val result: Parcelable = if (code == GET_USER_STATE) {
                val userId = data.readInt()
                DomainVerificationUserState(
                    UUID.nameUUIDFromBytes(packageName.toByteArray()),
                    packageName,
                    UserHandle.of(userId),
                    false,
                    emptyMap(),
                )
            } else {
                data.createStringArrayList()
                Bundle()
            }
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    private companion object {
        const val DESCRIPTOR = "android.content.pm.verify.domain.IDomainVerificationManager"
        val GET_USER_STATE = platformCode("getDomainVerificationUserState")
        val GET_URI_RELATIVE_FILTER_GROUPS = platformCode("getUriRelativeFilterGroups")

        /**
         * The code is read from the generated Stub; 0 when the platform lacks the method.
         */
        fun platformCode(method: String): Int = runCatching {
            Class.forName("$DESCRIPTOR\$Stub").getDeclaredField("TRANSACTION_$method")
                .also { it.isAccessible = true }
                .getInt(null)
        }.getOrDefault(0)
    }
}
