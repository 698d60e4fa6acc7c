package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.credentials.ClearCredentialStateRequest
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.IClearCredentialStateCallback
import android.credentials.ICreateCredentialCallback
import android.credentials.IGetCandidateCredentialsCallback
import android.credentials.IGetCredentialCallback
import android.credentials.IPrepareGetCredentialCallback
import android.os.Parcel

/**
 * The sandbox package holds no credentials and is no credential provider: get, prepare, candidate
 * and create requests fail through their callbacks as on a device without matching credentials,
 * clearing succeeds, and the provider query answers false. Every other two-way call is forwarded
 * here to the real service, since the registry ends those transactions in this transport.
 */
internal class ArboxCredentialTransport(
    private val packageName: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val forwarder = ArboxBinderForwarder("credential", DESCRIPTOR)

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        val handled = code == GET_CREDENTIAL || code == PREPARE_GET_CREDENTIAL ||
            code == CREATE_CREDENTIAL || code == GET_CANDIDATE_CREDENTIALS ||
            code == CLEAR_CREDENTIAL_STATE || code == IS_ENABLED_PROVIDER_SERVICE
        if (!handled) return forwarder.transactPlatformCode(code, data, reply, 0)
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(DESCRIPTOR)
            val noCredential = "No credentials available for $packageName in the sandbox"
            when (code) {
                GET_CREDENTIAL -> {
                    data.readTypedObject(GetCredentialRequest.CREATOR)
                    IGetCredentialCallback.Stub.asInterface(data.readStrongBinder())
                        ?.onError(GetCredentialException.TYPE_NO_CREDENTIAL, noCredential)
                }
                PREPARE_GET_CREDENTIAL -> {
                    data.readTypedObject(GetCredentialRequest.CREATOR)
                    IPrepareGetCredentialCallback.Stub.asInterface(data.readStrongBinder())
                        ?.onError(GetCredentialException.TYPE_NO_CREDENTIAL, noCredential)
                }
                CREATE_CREDENTIAL -> {
                    data.readTypedObject(CreateCredentialRequest.CREATOR)
                    ICreateCredentialCallback.Stub.asInterface(data.readStrongBinder())?.onError(
                        CreateCredentialException.TYPE_NO_CREATE_OPTIONS,
                        "No credential providers available for $packageName in the sandbox",
                    )
                }
                GET_CANDIDATE_CREDENTIALS -> {
                    data.readTypedObject(GetCredentialRequest.CREATOR)
                    IGetCandidateCredentialsCallback.Stub.asInterface(data.readStrongBinder())
                        ?.onError(GetCredentialException.TYPE_NO_CREDENTIAL, noCredential)
                }
                CLEAR_CREDENTIAL_STATE -> {
                    data.readTypedObject(ClearCredentialStateRequest.CREATOR)
                    IClearCredentialStateCallback.Stub.asInterface(data.readStrongBinder())?.onSuccess()
                }
                else -> data.readTypedObject(ComponentName.CREATOR)
            }
            reply.writeNoException()
            // The request calls return no cancellation signal; the provider query answers false.
            if (code == IS_ENABLED_PROVIDER_SERVICE) reply.writeBoolean(false) else reply.writeStrongBinder(null)
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    private companion object {
        const val DESCRIPTOR = "android.credentials.ICredentialManager"
        val GET_CREDENTIAL = platformCode("executeGetCredential")
        val PREPARE_GET_CREDENTIAL = platformCode("executePrepareGetCredential")
        val CREATE_CREDENTIAL = platformCode("executeCreateCredential")
        val GET_CANDIDATE_CREDENTIALS = platformCode("getCandidateCredentials")
        val CLEAR_CREDENTIAL_STATE = platformCode("clearCredentialState")
        val IS_ENABLED_PROVIDER_SERVICE = platformCode("isEnabledCredentialProviderService")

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
