package top.drararen.blackbox.core.system.accounts

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AuthenticatorDescription
import android.accounts.IAccountManagerResponse
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import android.os.Bundle
import android.util.AtomicFile
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.env.BEnvironment
import top.drararen.blackbox.core.system.ISystemService
import top.drararen.blackbox.core.system.ProcessRecord
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.core.system.user.BUserHandle
import top.drararen.blackbox.utils.Slog

/**
 * The sandbox's own accounts, per sandbox user: passwords, user data, auth tokens, token grants
 * and per-package visibility, kept in memory and in one JSON file per user
 * (BEnvironment.getAccountsConf). Authenticators are the sandbox apps' services for
 * AccountManager.ACTION_AUTHENTICATOR_INTENT; they run in the guests' processes, which this
 * service does not reach, so calls that need one are answered with an error.
 */
class BAccountManagerService private constructor() : ISystemService {
    private val users = HashMap<Int, LinkedHashMap<Account, Entry>>()
    private val listeners = HashMap<String, MutableList<String?>>()

    override fun systemReady() {}

    /** True when the caller's package provides an account authenticator service. */
    fun isCallingAuthenticator(caller: ProcessRecord): Boolean =
        BPackageManagerService.get().resolveService(
            Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(caller.packageName),
            0,
            null,
            caller.userId,
        ) != null

    fun getPassword(account: Account, userId: Int): String? = read(userId) { it[account]?.password }

    fun getUserData(account: Account, key: String, userId: Int): String? = read(userId) { it[account]?.userData?.get(key) }

    fun peekAuthToken(account: Account, authTokenType: String, userId: Int): String? =
        read(userId) { it[account]?.authTokens?.get(authTokenType) }

    fun addAccountExplicitly(account: Account, password: String?, extras: Bundle?, userId: Int): Boolean =
        addAccountExplicitlyWithVisibility(account, password, extras, null, userId)

    fun addAccountExplicitlyWithVisibility(
        account: Account,
        password: String?,
        extras: Bundle?,
        visibility: Map<String, Int>?,
        userId: Int,
    ): Boolean = change(userId) { store ->
        if (account in store) return@change false
        store[account] = Entry().also { entry ->
            entry.password = password
            extras?.keySet()?.forEach { key -> extras.getString(key)?.let { entry.userData[key] = it } }
            visibility?.let { entry.visibility.putAll(it) }
        }
        true
    }

    fun removeAccountExplicitly(account: Account, userId: Int): Boolean = change(userId) { it.remove(account) != null }

    /** The sandbox's authenticators are asked nothing: removal is always allowed. */
    fun removeAccountAsUser(response: IAccountManagerResponse, account: Account, expectActivityLaunch: Boolean, userId: Int) {
        val removed = removeAccountExplicitly(account, userId)
        response.onResult(Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, removed) })
    }

    /** A new password makes the account's auth tokens stale. */
    fun setPassword(account: Account, password: String?, userId: Int) {
        change(userId) { store -> store[account]?.let { it.password = password; it.authTokens.clear() } }
    }

    fun clearPassword(account: Account, userId: Int) = setPassword(account, null, userId)

    fun setUserData(account: Account, key: String, value: String?, userId: Int) {
        change(userId) { store -> store[account]?.userData?.let { if (value == null) it.remove(key) else it[key] = value } }
    }

    fun setAuthToken(account: Account, authTokenType: String, authToken: String?, userId: Int) {
        change(userId) { store ->
            store[account]?.authTokens?.let { if (authToken == null) it.remove(authTokenType) else it[authTokenType] = authToken }
        }
    }

    fun invalidateAuthToken(accountType: String, authToken: String?, userId: Int) {
        change(userId) { store ->
            store.filterKeys { it.type == accountType }.values.forEach { entry -> entry.authTokens.values.removeAll { it == authToken } }
        }
    }

    /** Grants or revokes the uid's use of the account's tokens of one type; the user follows from the uid. */
    fun updateAppPermission(account: Account, authTokenType: String, uid: Int, value: Boolean) {
        change(BUserHandle.getUserId(uid)) { store ->
            store[account]?.grants?.let { if (value) it.add("$authTokenType/$uid") else it.remove("$authTokenType/$uid") }
        }
    }

    fun accountAuthenticated(account: Account, userId: Int): Boolean = change(userId) { store ->
        store[account]?.let { it.authenticatedAt = System.currentTimeMillis() } != null
    }

    /** A cached token is answered here; getting a new one needs the authenticator. */
    fun getAuthToken(
        response: IAccountManagerResponse,
        account: Account?,
        authTokenType: String?,
        notifyAuthFailure: Boolean,
        expectActivityLaunch: Boolean,
        loginOptions: Bundle,
        userId: Int,
    ) {
        if (account == null || authTokenType == null) {
            response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account or authTokenType is null")
            return
        }
        val token = peekAuthToken(account, authTokenType, userId) ?: return authenticatorUnreachable(response, account.type, userId)
        response.onResult(Bundle().apply {
            putString(AccountManager.KEY_AUTHTOKEN, token)
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
        })
    }

    fun addAccount(
        response: IAccountManagerResponse,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<String>?,
        expectActivityLaunch: Boolean,
        options: Bundle?,
        userId: Int,
    ) = authenticatorUnreachable(response, accountType, userId)

    fun addAccountAsUser(
        response: IAccountManagerResponse,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<String>?,
        expectActivityLaunch: Boolean,
        options: Bundle?,
        userId: Int,
    ) = addAccount(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, options, userId)

    fun confirmCredentialsAsUser(
        response: IAccountManagerResponse,
        account: Account,
        options: Bundle?,
        expectActivityLaunch: Boolean,
        userId: Int,
    ) = authenticatorUnreachable(response, account.type, userId)

    fun updateCredentials(
        response: IAccountManagerResponse,
        account: Account,
        authTokenType: String?,
        expectActivityLaunch: Boolean,
        options: Bundle?,
        userId: Int,
    ) = authenticatorUnreachable(response, account.type, userId)

    fun editProperties(response: IAccountManagerResponse, accountType: String?, expectActivityLaunch: Boolean, userId: Int) =
        authenticatorUnreachable(response, accountType, userId)

    fun getAuthTokenLabel(response: IAccountManagerResponse, accountType: String?, authTokenType: String?, userId: Int) =
        authenticatorUnreachable(response, accountType, userId)

    /** Without features the visible accounts of the type are answered; features are the authenticator's to check. */
    fun getAccountsByFeaturesForPackage(
        response: IAccountManagerResponse,
        accountType: String?,
        features: Array<String>?,
        userId: Int,
        packageName: String,
    ) {
        if (!features.isNullOrEmpty()) return authenticatorUnreachable(response, accountType, userId)
        val visible = getVisibleAccountsForCaller(accountType, packageName, userId)
        response.onResult(Bundle().apply { putParcelableArray(AccountManager.KEY_ACCOUNTS, visible) })
    }

    /** The one visible account of the type; the platform's chooser for several is not offered to the sandbox. */
    fun getAccountByTypeAndFeaturesForPackage(
        response: IAccountManagerResponse,
        accountType: String?,
        features: Array<String>?,
        userId: Int,
        packageName: String,
    ) {
        if (!features.isNullOrEmpty()) return authenticatorUnreachable(response, accountType, userId)
        val visible = getVisibleAccountsForCaller(accountType, packageName, userId)
        when (visible.size) {
            0 -> response.onResult(Bundle())
            1 -> response.onResult(Bundle().apply {
                putString(AccountManager.KEY_ACCOUNT_NAME, visible[0].name)
                putString(AccountManager.KEY_ACCOUNT_TYPE, visible[0].type)
            })
            else -> response.onError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "choosing among ${visible.size} accounts")
        }
    }

    /** The authenticators the sandbox apps declare (their service's account-authenticator XML). */
    fun getAuthenticatorTypes(userId: Int): Array<AuthenticatorDescription> =
        BPackageManagerService.get().getInstalledPackagesAsUser(userId)
            .mapNotNull { installed -> installed.packageName?.let { authenticatorOf(it, userId) } }
            .toTypedArray()

    fun getVisibleAccountsForCaller(accountType: String?, packageName: String, userId: Int): Array<Account> =
        getAccountsAndVisibilityForPackage(packageName, accountType, userId)
            .filterValues { it == AccountManager.VISIBILITY_VISIBLE || it == AccountManager.VISIBILITY_USER_MANAGED_VISIBLE }
            .keys.toTypedArray()

    /** Every account of the type (all types for null) with its visibility to the package. */
    fun getAccountsAndVisibilityForPackage(packageName: String, accountType: String?, userId: Int): Map<Account, Int> {
        val ownType = authenticatorOf(packageName, userId)?.type
        return read(userId) { store ->
            store.filterKeys { accountType == null || it.type == accountType }
                .mapValuesTo(LinkedHashMap()) { (account, entry) -> visibility(account, entry, packageName, ownType) }
        }
    }

    fun getAccountVisibility(account: Account, packageName: String, userId: Int): Int {
        val ownType = authenticatorOf(packageName, userId)?.type
        return read(userId) { store ->
            store[account]?.let { visibility(account, it, packageName, ownType) } ?: AccountManager.VISIBILITY_NOT_VISIBLE
        }
    }

    fun getPackagesAndVisibilityForAccount(account: Account, userId: Int): Map<String, Int> =
        read(userId) { store -> HashMap(store[account]?.visibility ?: emptyMap()) }

    fun setAccountVisibility(account: Account, packageName: String, visibility: Int, userId: Int): Boolean =
        change(userId) { store ->
            val entry = store[account] ?: return@change false
            entry.visibility[packageName] = visibility
            true
        }

    /** Which account types each package listens to; the change broadcasts are protected, so none is sent. */
    fun registerAccountListener(accountTypes: Array<String>?, packageName: String, userId: Int) {
        synchronized(listeners) { listeners.getOrPut("$userId/$packageName") { ArrayList() }.addAll(accountTypes?.toList() ?: listOf(null)) }
    }

    fun unregisterAccountListener(accountTypes: Array<String>?, packageName: String, userId: Int) {
        synchronized(listeners) { (accountTypes?.toList() ?: listOf(null)).forEach { listeners["$userId/$packageName"]?.remove(it) } }
    }

    // The account type's own authenticator always sees its accounts; others see what was set for them.
    private fun visibility(account: Account, entry: Entry, packageName: String, ownType: String?): Int =
        if (account.type == ownType) {
            AccountManager.VISIBILITY_VISIBLE
        } else {
            entry.visibility[packageName] ?: AccountManager.VISIBILITY_USER_MANAGED_NOT_VISIBLE
        }

    private fun authenticatorUnreachable(response: IAccountManagerResponse, accountType: String?, userId: Int) {
        val owner = getAuthenticatorTypes(userId).firstOrNull { it.type == accountType }?.packageName
        response.onError(
            AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
            if (owner == null) "no authenticator for $accountType" else "authenticator of $accountType in $owner is not reachable",
        )
    }

    /** The authenticator a sandbox package declares, read from its service's meta-data; null when none. */
    private fun authenticatorOf(packageName: String, userId: Int): AuthenticatorDescription? {
        val service = BPackageManagerService.get().resolveService(
            Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(packageName),
            PackageManager.GET_META_DATA,
            null,
            userId,
        )?.serviceInfo ?: return null
        val context = BlackBoxCore.getContext()
        val servicesParser = RegisteredServicesParser()
        val resources = servicesParser.getResources(context, service.applicationInfo) ?: return null
        return servicesParser.getParser(context, service, AccountManager.AUTHENTICATOR_META_DATA_NAME)?.use { parser ->
            if (!toStartTag(parser, "account-authenticator")) return null
            resources.obtainAttributes(parser, AUTHENTICATOR_ATTRIBUTES).use { values ->
                val type = values.getString(2) ?: return null
                AuthenticatorDescription(
                    type,
                    packageName,
                    values.getResourceId(0, 0),
                    values.getResourceId(1, 0),
                    values.getResourceId(3, 0),
                    values.getResourceId(4, 0),
                    values.getBoolean(5, false),
                )
            }
        }
    }

    private fun toStartTag(parser: XmlResourceParser, name: String): Boolean {
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> return parser.name == name
                XmlPullParser.END_DOCUMENT -> return false
            }
        }
    }

    private fun <T> read(userId: Int, action: (LinkedHashMap<Account, Entry>) -> T): T =
        synchronized(users) { action(users.getOrPut(userId) { load(userId) }) }

    /** Runs the change on the user's accounts and writes them out. */
    private fun <T> change(userId: Int, action: (LinkedHashMap<Account, Entry>) -> T): T = read(userId) { store ->
        action(store).also { save(userId, store) }
    }

    private fun load(userId: Int): LinkedHashMap<Account, Entry> {
        val store = LinkedHashMap<Account, Entry>()
        val bytes = try {
            AtomicFile(BEnvironment.getAccountsConf(userId)).readFully()
        } catch (e: FileNotFoundException) {
            return store
        }
        try {
            val list = JSONObject(String(bytes, Charsets.UTF_8)).getJSONArray("accounts")
            for (i in 0 until list.length()) {
                val json = list.getJSONObject(i)
                store[Account(json.getString("name"), json.getString("type"))] = Entry(json)
            }
        } catch (e: Exception) {
            Slog.w(TAG, "Dropping unreadable accounts of user $userId", e)
        }
        return store
    }

    private fun save(userId: Int, store: Map<Account, Entry>) {
        val list = JSONArray()
        store.forEach { (account, entry) -> list.put(entry.toJson(account)) }
        val file = AtomicFile(BEnvironment.getAccountsConf(userId))
        // failWrite on any exception keeps the previous file intact.
        val output = file.startWrite()
        try {
            output.write(JSONObject().put("accounts", list).toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (e: Exception) {
            file.failWrite(output)
            throw e
        }
    }

    /** One account's data; grants are "authTokenType/uid". */
    private class Entry(json: JSONObject? = null) {
        var password: String? = json?.opt("password") as String?
        val userData: MutableMap<String, String> = map(json?.optJSONObject("userData"))
        val authTokens: MutableMap<String, String> = map(json?.optJSONObject("authTokens"))
        val visibility: MutableMap<String, Int> = map(json?.optJSONObject("visibility"))
        val grants: MutableSet<String> = HashSet<String>().also { set ->
            json?.optJSONArray("grants")?.let { array -> for (i in 0 until array.length()) set.add(array.getString(i)) }
        }
        var authenticatedAt: Long = json?.optLong("authenticatedAt") ?: 0L

        fun toJson(account: Account): JSONObject = JSONObject()
            .put("name", account.name)
            .put("type", account.type)
            .put("password", password)
            .put("userData", JSONObject(userData))
            .put("authTokens", JSONObject(authTokens))
            .put("visibility", JSONObject(visibility))
            .put("grants", JSONArray(grants))
            .put("authenticatedAt", authenticatedAt)

        private companion object {
            @Suppress("UNCHECKED_CAST")
            fun <T> map(json: JSONObject?): MutableMap<String, T> =
                HashMap<String, T>().also { map -> json?.keys()?.forEach { map[it] = json.get(it) as T } }
        }
    }

    companion object {
        private const val TAG = "BAccountManagerService"

        // Ascending ids, as obtainAttributes needs: 0 label, 1 icon, 2 accountType, 3 smallIcon,
        // 4 accountPreferences, 5 customTokens.
        private val AUTHENTICATOR_ATTRIBUTES = intArrayOf(
            android.R.attr.label,
            android.R.attr.icon,
            android.R.attr.accountType,
            android.R.attr.smallIcon,
            android.R.attr.accountPreferences,
            android.R.attr.customTokens,
        )
        private val sService = BAccountManagerService()

        @JvmStatic
        fun get(): BAccountManagerService = sService
    }
}
