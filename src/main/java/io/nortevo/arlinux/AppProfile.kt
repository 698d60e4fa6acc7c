package io.nortevo.arlinux

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import java.io.File
import org.json.JSONObject

/**
 * The launch profile the guest desktop runs: profiles/active.json as RootfsSetup and
 * DistributionInstances write it, or the app's assets/profile.json before one is written.
 * `${FILES}`, `${ROOTFS}` and `${HOME}` in its strings stand for the app's directories.
 */
class AppProfile private constructor(json: JSONObject) {
    val id: String = json.getString("id")
    val name: String = json.optString("name", id)
    val executable: String
    val workingDirectory: String
    val arguments: List<String>
    val environment: MutableMap<String, String> = linkedMapOf()
    private val privateDirectories: List<String>

    init {
        val launch = json.getJSONObject("launch")
        executable = launch.getString("executable")
        workingDirectory = launch.optString("workingDirectory", "\${HOME}")
        val values = launch.getJSONArray("arguments")
        arguments = List(values.length()) { values.getString(it) }
        val env = launch.getJSONObject("environment")
        env.keys().forEach { environment[it] = env.getString(it) }
        val directories = json.optJSONArray("privateDirectories")
        privateDirectories = List(directories?.length() ?: 0) { directories!!.getString(it) }
    }

    fun expand(context: Context, value: String): String {
        val files = context.filesDir.absolutePath
        return value.replace("\${FILES}", files)
            .replace("\${ROOTFS}", "$files/rootfs")
            .replace("\${HOME}", desktopHome(context.filesDir).absolutePath)
    }

    @Throws(java.io.IOException::class)
    fun createPrivateDirectories(context: Context) {
        for (directory in privateDirectories) {
            val file = File(expand(context, directory))
            if (!file.isDirectory && !file.mkdirs()) throw java.io.IOException("Cannot create $file")
        }
    }

    /** The executable followed by the profile's arguments, as the native launcher takes them. */
    fun nativeArgv(context: Context): Array<String> =
        (listOf(executable) + arguments).map { expand(context, it) }.toTypedArray()

    /** KEY=value pairs of the profile's environment plus the current DNS servers. */
    fun nativeEnv(context: Context): Array<String> =
        (environment.map { (key, value) -> "$key=${expand(context, value)}" } +
            "BIONICX_DNS_SERVERS=${dnsServers(context).joinToString(",")}").toTypedArray()

    fun guestCommand(context: Context, vararg command: String): MutableList<String> =
        guestCommand(context, arrayOf(*command))

    /**
     * Runs [command] in the guest through the profile's launcher: the profile's arguments up to
     * and including "--" (the desktop startup that follows it is replaced by [command]), with the
     * profile's environment. Only with [graphics] does it keep the GPU routing (BIONICX_GPU*,
     * VK_*), which plain tools do not need.
     */
    fun guestCommand(context: Context, command: Array<String>, graphics: Boolean = false): MutableList<String> {
        val separator = arguments.indexOf("--")
        require(separator >= 0) { "Profile $id has no guest command separator" }
        val result = mutableListOf(expand(context, executable))
        arguments.subList(0, separator).mapTo(result) { expand(context, it) }
        for (entry in nativeEnv(context)) {
            if (graphics || !(entry.startsWith("BIONICX_GPU") || entry.startsWith("VK_"))) {
                result += "--env"
                result += entry
            }
        }
        result += "--"
        result += command
        return result
    }

    companion object {
        @JvmStatic
        @Throws(java.io.IOException::class, org.json.JSONException::class)
        fun load(context: Context): AppProfile {
            val active = File(context.filesDir, "profiles/active.json")
            val text = if (active.isFile) active.readText(Charsets.UTF_8)
                else context.assets.open("profile.json").use { StreamText.read(it) }
            return AppProfile(JSONObject(text))
        }

        @JvmStatic
        fun desktopHome(files: File): File = File(files, "home")

        /** The DNS servers of the default network, empty when there is none. */
        @JvmStatic
        fun dnsServers(context: Context): List<String> {
            val manager = context.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
            val properties = manager.getLinkProperties(manager.activeNetwork) ?: return emptyList()
            return dnsServers(properties)
        }

        @JvmStatic
        fun dnsServers(properties: LinkProperties): List<String> =
            properties.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') }.distinct()
    }
}
