/*
 * Serves account-manager binder calls for one sandboxed package and user by decoding each routed
 * transaction from the request parcel and forwarding it to the shared BAccountManagerService
 * instance. onTransact filters the code, counts it, checks the interface token and dispatches to a
 * per-call handler. Each handler reads its arguments in wire order, calls done to require that
 * nothing is left unread, invokes the service, then writes a no-exception header and any result.
 * Calls that take a response binder hand an IAccountManagerResponse to the service and write only
 * the header. Any throwable raised along the way is written into the reply as an exception.
 */
package top.drararen.blackbox.core.system

import android.accounts.Account
import android.accounts.IAccountManagerResponse
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

import top.drararen.blackbox.core.system.accounts.BAccountManagerService

/**
 * packageName is the caller used for visibility checks and is stamped into getAuthToken login
 * options. The service calls that take a user all receive userId, and user-like ints read from the
 * parcel are discarded. descriptor must match the request's interface token.
 */
class ArboxAccountTransport(
    private val packageName: String,
    private val userId: Int,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * Fetched once at construction and shared by every handler.
     */
    private val accounts = BAccountManagerService.get()

    /**
     * Returns false for codes isRouted rejects, leaving them unhandled and uncounted. It returns
     * true once a code is taken over, including when handling fails.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (!isRouted(code)) {
            return false
        }
        // Counted after the routing check but before decoding, so requests that later fail are
        // still counted.
        transactionCounter.increment()
        return try {
            // Rewinding makes enforceInterface read the token from the start even if the parcel
            // was read before; a token mismatch throws and becomes an exception in the reply.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            when (code) {
                // Each offset must match the position of the call in the interface the client
                // stubs use. isRouted admits exactly the codes listed here, so the else branch
                // returns false only if the two fall out of step.
                IBinder.FIRST_CALL_TRANSACTION -> getPassword(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 1 -> getUserData(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 2 -> getAuthenticatorTypes(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 3 -> getAccountsForPackage(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 4 -> getAccountsByTypeForPackage(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 5 -> getAccountsAsUser(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 6 -> getAccounts(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 7 -> getAccountByTypeAndFeatures(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 8 -> getAccountsByFeatures(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 9 -> addAccountExplicitly(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 10 -> removeAccountAsUser(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 11 -> removeAccountExplicitly(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 12 -> copyAccountToUser(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 13 -> invalidateAuthToken(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 14 -> peekAuthToken(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 15 -> setAuthToken(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 16 -> setPassword(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 17 -> clearPassword(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 18 -> setUserData(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 19 -> updateAppPermission(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 20 -> getAuthToken(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 21 -> addAccount(data, reply, asUser = false)
                IBinder.FIRST_CALL_TRANSACTION + 22 -> addAccount(data, reply, asUser = true)
                IBinder.FIRST_CALL_TRANSACTION + 23 -> updateCredentials(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 24 -> editProperties(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 25 -> confirmCredentials(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 26 -> accountAuthenticated(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 27 -> getAuthTokenLabel(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 36 -> getPackagesAndVisibility(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 37 -> addAccountWithVisibility(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 38 -> setAccountVisibility(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 39 -> getAccountVisibility(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 40 -> getAccountsAndVisibility(data, reply)
                IBinder.FIRST_CALL_TRANSACTION + 41 -> accountListener(data, reply, registering = true)
                IBinder.FIRST_CALL_TRANSACTION + 42 -> accountListener(data, reply, registering = false)
                else -> false
            }
        } catch (t: Throwable) {
            // Only the simple class name and message survive. For example, a rejection from
            // enforceGoogleAuthenticator reaches the client as an IllegalStateException reading
            // "SecurityException: Only the Google authenticator can read account credentials".
            reply.writeException(IllegalStateException("${t::class.java.simpleName}: ${t.message}"))
            true
        }
    }

    /**
     * done runs before the authenticator check, so a malformed parcel fails before any credential
     * is looked up.
     */
    private fun getPassword(data: Parcel, reply: Parcel): Boolean {
        val account = data.readTypedObject(Account.CREATOR)
        done(data)
        enforceGoogleAuthenticator(account)
        val result = accounts.getPassword(account, userId)
        reply.writeNoException()
        reply.writeString(result)
        return true
    }

    /**
     * The returned map is written with writeMap, so the client must read it back with the matching
     * readMap.
     */
    private fun getPackagesAndVisibility(data: Parcel, reply: Parcel): Boolean {
        val account = data.readTypedObject(Account.CREATOR)
        done(data)
        val result = accounts.getPackagesAndVisibilityForAccount(account, userId)
        reply.writeNoException()
        reply.writeMap(result)
        return true
    }

    /**
     * Wire order is account, password, extras bundle, visibility map, then one trailing string.
     */
    private fun addAccountWithVisibility(data: Parcel, reply: Parcel): Boolean {
        val account = data.readTypedObject(Account.CREATOR)
        val password = data.readString()
        val userdata = data.readTypedObject(Bundle.CREATOR)
        // The cast does not check the map's entries; keys and values are unmarshalled with this
        // class's loader and passed on unverified.
        @Suppress("UNCHECKED_CAST")
        val visibility = data.readHashMap(javaClass.classLoader) as HashMap<String, Int>?
        data.readString()
        done(data)
        val result = accounts.addAccountExplicitlyWithVisibility(account, password, userdata, visibility, userId)
        reply.writeNoException()
        reply.writeBoolean(result)
        return true
    }

    /**
     * Guarded like getPassword, because user data is treated as a credential for the guarded
     * account type.
     */
    private fun getUserData(data: Parcel, reply: Parcel): Boolean {
        val account = data.readTypedObject(Account.CREATOR)
        val key = data.readString()
        done(data)
        enforceGoogleAuthenticator(account)
        val result = accounts.getUserData(account, key, userId)
        reply.writeNoException()
        reply.writeString(result)
        return true
    }

    /**
     * Guarded the same way, so a cached token is never returned to a package the check rejects.
     */
    private fun peekAuthToken(data: Parcel, reply: Parcel): Boolean {
        val account = data.readTypedObject(Account.CREATOR)
        val authTokenType = data.readString()
        done(data)
        enforceGoogleAuthenticator(account)
        val result = accounts.peekAuthToken(account, authTokenType, userId)
        reply.writeNoException()
        reply.writeString(result)
        return true
    }

    /**
     * The result is delivered through the response binder; the reply itself carries only the
     * header.
     */
    private fun getAuthToken(data: Parcel, reply: Parcel): Boolean {
        val response = response(data.readStrongBinder())
        val account = data.readTypedObject(Account.CREATOR)
        val authTokenType = data.readString()
        val notifyAuthFailure = data.readBoolean()
        val expectActivityLaunch = data.readBoolean()
        // A missing options bundle is replaced with an empty one so the package name can always be
        // added.
        val loginOptions = data.readTypedObject(Bundle.CREATOR) ?: Bundle()
        done(data)
        // This overwrites any androidPackageName the caller supplied, so the service sees the
        // sandboxed package.
        loginOptions.putString("androidPackageName", packageName)
        // For this account type, the account must be in the list the caller can see. Otherwise
        // error code 7 goes to the response and the service is never called, yet the reply is
        // still a plain success header. A null account skips the check.
        if (account != null && account.type == "com.google") {
            val visibleAccounts = accounts.getVisibleAccountsForCaller(account.type, packageName, userId)
            if (!visibleAccounts.contains(account)) {
                response.onError(7, "Account is not visible")
                return voidReply(reply)
            }
        }
        accounts.getAuthToken(
            response,
            account,
            authTokenType,
            notifyAuthFailure,
            expectActivityLaunch,
            loginOptions,
            userId,
        )
        return voidReply(reply)
    }

    /**
     * The two codes share one layout, except that the as-user form carries an extra int after the
     * options bundle. That int is read and dropped, and both branches pass this transport's
     * userId.
     */
    private fun addAccount(data: Parcel, reply: Parcel, asUser: Boolean): Boolean {
        val response = response(data.readStrongBinder())
        val accountType = data.readString()
        val authTokenType = data.readString()
        val requiredFeatures = data.createStringArray()
        val expectActivityLaunch = data.readBoolean()
        val options = data.readTypedObject(Bundle.CREATOR)
        if (asUser) {
            data.readInt()
        }
        done(data)
        if (asUser) {
            accounts.addAccountAsUser(
                response,
                accountType,
                authTokenType,
                requiredFeatures,
                expectActivityLaunch,
                options,
                userId,
            )
        } else {
            accounts.addAccount(
                response,
                accountType,
                authTokenType,
                requiredFeatures,
                expectActivityLaunch,
                options,
                userId,
            )
        }
        return voidReply(reply)
    }

    /**
     * The trailing string is read and ignored so done sees an empty remainder.
     */
    private fun addAccountExplicitly(data: Parcel, reply: Parcel): Boolean {
        val account = data.readTypedObject(Account.CREATOR)
        val password = data.readString()
        val userdata = data.readTypedObject(Bundle.CREATOR)
        data.readString()
        done(data)
        val result = accounts.addAccountExplicitly(account, password, userdata, userId)
        reply.writeNoException()
        reply.writeBoolean(result)
        return true
    }

    /**
     * The int after the boolean is dropped, and removal always targets this transport's userId.
     */
    private fun removeAccountAsUser(data: Parcel, reply: Parcel): Boolean {
        val response = response(data.readStrongBinder())
        val account = data.readTypedObject(Account.CREATOR)
        val expectActivityLaunch = data.readBoolean()
        data.readInt()
        done(data)
        accounts.removeAccountAsUser(response, account, expectActivityLaunch, userId)
        return voidReply(reply)
    }

    private fun removeAccountExplicitly(data: Parcel, reply: Parcel): Boolean {
        val account = data.readTypedObject(Account.CREATOR)
        done(data)
        val result = accounts.removeAccountExplicitly(account, userId)
        reply.writeNoException()
        reply.writeBoolean(result)
        return true
    }

    /**
     * The service is never called. All four arguments are consumed to satisfy done, and error code
     * 6 is reported through the response.
     */
    private fun copyAccountToUser(data: Parcel, reply: Parcel): Boolean {
        val response = response(data.readStrongBinder())
        data.readTypedObject(Account.CREATOR)
        data.readInt()
        data.readInt()
        done(data)
        response?.onError(6, "Sandbox has one user")
        return voidReply(reply)
    }

    /**
     * Kotlin evaluates arguments left to right, so the account is read before the password, which
     * matches wire order. Here the service call happens before done checks for leftover bytes.
     */
    private fun setPassword(data: Parcel, reply: Parcel): Boolean {
        accounts.setPassword(data.readTypedObject(Account.CREATOR), data.readString(), userId)
        done(data)
        return voidReply(reply)
    }

    private fun invalidateAuthToken(data: Parcel, reply: Parcel): Boolean {
        // The two strings are passed in the order they are read, first then second.
        accounts.invalidateAuthToken(data.readString(), data.readString(), userId)
        done(data)
        return voidReply(reply)
    }

    /**
     * Reads are ordered left to right as account, then two strings, matching the service's
     * parameter order.
     */
    private fun setAuthToken(data: Parcel, reply: Parcel): Boolean {
        accounts.setAuthToken(data.readTypedObject(Account.CREATOR), data.readString(), data.readString(), userId)
        done(data)
        return voidReply(reply)
    }

    private fun clearPassword(data: Parcel, reply: Parcel): Boolean {
        accounts.clearPassword(data.readTypedObject(Account.CREATOR), userId)
        done(data)
        return voidReply(reply)
    }

    /**
     * Same inline pattern as setAuthToken: account, then two strings, read in argument order.
     */
    private fun setUserData(data: Parcel, reply: Parcel): Boolean {
        accounts.setUserData(data.readTypedObject(Account.CREATOR), data.readString(), data.readString(), userId)
        done(data)
        return voidReply(reply)
    }

    /**
     * This is the one forwarding call that gets no userId; the int read from the parcel is passed
     * through unchanged.
     */
    private fun updateAppPermission(data: Parcel, reply: Parcel): Boolean {
        accounts.updateAppPermission(
            data.readTypedObject(Account.CREATOR),
            data.readString(),
            data.readInt(),
            data.readBoolean(),
        )
        done(data)
        return voidReply(reply)
    }

    /**
     * The leading int is ignored, and the types returned are those registered for this transport's
     * userId.
     */
    private fun getAuthenticatorTypes(data: Parcel, reply: Parcel): Boolean {
        data.readInt()
        done(data)
        val result = accounts.getAuthenticatorTypes(userId)
        reply.writeNoException()
        // writeTypedArray writes a length followed by each element, or -1 for a null array. The
        // flag marks the elements as return values.
        reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        return true
    }

    /**
     * The trailing string is dropped, and the query is scoped to this transport's packageName
     * instead.
     */
    private fun getAccountsByFeatures(data: Parcel, reply: Parcel): Boolean {
        val response = response(data.readStrongBinder())
        val type = data.readString()
        val features = data.createStringArray()
        data.readString()
        done(data)
        accounts.getAccountsByFeaturesForPackage(response, type, features, userId, packageName)
        return voidReply(reply)
    }

    /**
     * Same layout and handling as getAccountsByFeatures, forwarded to the single-account variant.
     */
    private fun getAccountByTypeAndFeatures(data: Parcel, reply: Parcel): Boolean {
        val response = response(data.readStrongBinder())
        val type = data.readString()
        val features = data.createStringArray()
        data.readString()
        done(data)
        accounts.getAccountByTypeAndFeaturesForPackage(response, type, features, userId, packageName)
        return voidReply(reply)
    }

    /**
     * Options come before the boolean here, while updateCredentials reads the boolean first. Each
     * order must match how the client writes that call.
     */
    private fun confirmCredentials(data: Parcel, reply: Parcel): Boolean {
        val response = response(data.readStrongBinder())
        val account = data.readTypedObject(Account.CREATOR)
        val options = data.readTypedObject(Bundle.CREATOR)
        val expectActivityLaunch = data.readBoolean()
        data.readInt()
        done(data)
        accounts.confirmCredentialsAsUser(response, account, options, expectActivityLaunch, userId)
        return voidReply(reply)
    }

    private fun updateCredentials(data: Parcel, reply: Parcel): Boolean {
        val response = response(data.readStrongBinder())
        val account = data.readTypedObject(Account.CREATOR)
        val authTokenType = data.readString()
        val expectActivityLaunch = data.readBoolean()
        val options = data.readTypedObject(Bundle.CREATOR)
        done(data)
        accounts.updateCredentials(response, account, authTokenType, expectActivityLaunch, options, userId)
        return voidReply(reply)
    }

    /**
     * Only the account type and the launch flag are carried; the outcome goes back through the
     * response.
     */
    private fun editProperties(data: Parcel, reply: Parcel): Boolean {
        val response = response(data.readStrongBinder())
        val accountType = data.readString()
        val expectActivityLaunch = data.readBoolean()
        done(data)
        accounts.editProperties(response, accountType, expectActivityLaunch, userId)
        return voidReply(reply)
    }

    /**
     * The label is produced asynchronously through the response, so no result is written here.
     */
    private fun getAuthTokenLabel(data: Parcel, reply: Parcel): Boolean {
        val response = response(data.readStrongBinder())
        val accountType = data.readString()
        val authTokenType = data.readString()
        done(data)
        accounts.getAuthTokenLabel(response, accountType, authTokenType, userId)
        return voidReply(reply)
    }

    /**
     * The second string is forwarded unchanged as the package whose visibility is queried.
     */
    private fun getAccountVisibility(data: Parcel, reply: Parcel): Boolean {
        val account = data.readTypedObject(Account.CREATOR)
        val type = data.readString()
        done(data)
        val result = accounts.getAccountVisibility(account, type, userId)
        reply.writeNoException()
        reply.writeInt(result)
        return true
    }

    /**
     * The map from the service is written with writeMap, like getPackagesAndVisibility.
     */
    private fun getAccountsAndVisibility(data: Parcel, reply: Parcel): Boolean {
        val type = data.readString()
        val packages = data.readString()
        done(data)
        val result = accounts.getAccountsAndVisibilityForPackage(type, packages, userId)
        reply.writeNoException()
        reply.writeMap(result)
        return true
    }

    /**
     * The boolean result tells the client whether the service accepted the change.
     */
    private fun setAccountVisibility(data: Parcel, reply: Parcel): Boolean {
        val account = data.readTypedObject(Account.CREATOR)
        val packages = data.readString()
        val visibility = data.readInt()
        done(data)
        val result = accounts.setAccountVisibility(account, packages, visibility, userId)
        reply.writeNoException()
        reply.writeBoolean(result)
        return true
    }

    /**
     * The account is read and the service invoked before done verifies the parcel.
     */
    private fun accountAuthenticated(data: Parcel, reply: Parcel): Boolean {
        val result = accounts.accountAuthenticated(data.readTypedObject(Account.CREATOR), userId)
        done(data)
        reply.writeNoException()
        reply.writeBoolean(result)
        return true
    }

    /**
     * The trailing string is dropped, and the listener is recorded under this transport's
     * packageName whatever the parcel named.
     */
    private fun accountListener(data: Parcel, reply: Parcel, registering: Boolean): Boolean {
        val packages = data.createStringArray()
        data.readString()
        done(data)
        if (registering) {
            accounts.registerAccountListener(packages, packageName, userId)
        } else {
            accounts.unregisterAccountListener(packages, packageName, userId)
        }
        return voidReply(reply)
    }

    /**
     * The result is filtered by what this package may see, not the full account list for the type.
     */
    private fun getAccounts(data: Parcel, reply: Parcel): Boolean {
        val type = data.readString()
        data.readString()
        done(data)
        val result = accounts.getVisibleAccountsForCaller(type, packageName, userId)
        reply.writeNoException()
        reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        return true
    }

    private companion object {
        /**
         * Turns the caller's binder into a typed proxy that handlers pass to the service.
         */
        fun response(binder: IBinder?): IAccountManagerResponse =
            IAccountManagerResponse.Stub.asInterface(binder)

        /**
         * Leftover bytes throw IllegalArgumentException, which onTransact turns into a reply
         * exception. For example, a client that writes one extra int leaves 4 bytes, and the
         * message reports bytes=4.
         */
        fun done(data: Parcel) {
            require(data.dataAvail() == 0) {
                "unexpected trailing Account parcel bytes=${data.dataAvail()}"
            }
        }

        // Only the transaction codes handled by onTransact are taken over.
        fun isRouted(code: Int): Boolean =
            code in IBinder.FIRST_CALL_TRANSACTION..(IBinder.FIRST_CALL_TRANSACTION + 27) ||
                code in (IBinder.FIRST_CALL_TRANSACTION + 36)..(IBinder.FIRST_CALL_TRANSACTION + 42)

        /**
         * Used by calls with no return value, or whose result travels through the response, so the
         * client still reads a success header.
         */
        fun voidReply(reply: Parcel): Boolean {
            reply.writeNoException()
            return true
        }
    }

    /**
     * The int and trailing string are discarded, so the listing is the same visibility-filtered
     * one as getAccounts.
     */
    private fun getAccountsAsUser(data: Parcel, reply: Parcel): Boolean {
        val type = data.readString()
        data.readInt()
        data.readString()
        done(data)
        val result = accounts.getVisibleAccountsForCaller(type, packageName, userId)
        reply.writeNoException()
        reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        return true
    }

    /**
     * All three arguments are discarded. A null type is passed, and visibility uses this
     * transport's packageName rather than any package named in the parcel.
     */
    private fun getAccountsForPackage(data: Parcel, reply: Parcel): Boolean {
        data.readString()
        data.readInt()
        data.readString()
        done(data)
        val result = accounts.getVisibleAccountsForCaller(null, packageName, userId)
        reply.writeNoException()
        reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        return true
    }

    /**
     * Both trailing strings are dropped, so the named package has no effect on the filtered
     * result.
     */
    private fun getAccountsByTypeForPackage(data: Parcel, reply: Parcel): Boolean {
        val type = data.readString()
        data.readString()
        data.readString()
        done(data)
        val result = accounts.getVisibleAccountsForCaller(type, packageName, userId)
        reply.writeNoException()
        reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        return true
    }

    /**
     * A null account or any other type passes. The thrown SecurityException is turned into a reply
     * exception by onTransact.
     */
    private fun enforceGoogleAuthenticator(account: Account?) {
        if (account?.type == "com.google" && packageName != "com.google.android.gms") {
            throw SecurityException("Only the Google authenticator can read account credentials")
        }
    }
}
