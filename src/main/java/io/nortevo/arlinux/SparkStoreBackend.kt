package io.nortevo.arlinux

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The store page's package operations on the guest: what is installed, installing a package
 * downloaded from the Spark catalog, removing one, and opening an installed app. Guest commands
 * run through [execute] (arguments, a file fed to stdin, whether output streams as progress);
 * downloads are kept in [cache].
 */
class SparkStoreBackend(
    private val cache: File,
    private val execute: (List<String>, File?, Boolean) -> String,
    private val progress: (String) -> Unit,
    private val launchDesktop: (String, String) -> Unit,
) {
    /** Answers [operation] with a JSON text for the page. */
    fun request(operation: String, argument: JSONObject): String = when (operation) {
        "installed" -> installed().toString()
        "install" -> install(argument).toString()
        "remove" -> {
            val name = packageName(argument)
            execute(listOf("apt-get", "remove", "-y", name), null, true)
            JSONObject().put("package", name).put("installed", false).toString()
        }
        "launch" -> launch(argument).toString()
        else -> throw IllegalArgumentException("Unknown store operation: $operation")
    }

    private fun installed(): JSONObject {
        val packages = JSONObject()
        execute(listOf("dpkg-query", "-W", "-f=\${Package}\t\${Version}\n"), null, false)
            .lineSequence().filter { '\t' in it }
            .forEach { packages.put(it.substringBefore('\t'), it.substringAfter('\t')) }
        return JSONObject().put("packages", packages)
    }

    private fun install(argument: JSONObject): JSONObject {
        val name = packageName(argument)
        val url = URL(argument.getString("url"))
        require(url.protocol == "https" && url.host == CATALOG_HOST) { "Packages come from the Spark catalog only" }
        if (!cache.isDirectory && !cache.mkdirs()) throw IOException("Cannot create $cache")
        val deb = File(cache, "$name.deb")
        download(url, deb)
        argument.optString("sha256").takeIf(String::isNotEmpty)?.let { expected ->
            val actual = MessageDigest.getInstance("SHA-256").digest(deb.readBytes())
                .joinToString("") { "%02x".format(it) }
            if (!actual.equals(expected, ignoreCase = true)) {
                deb.delete()
                throw IOException("Download of $name is damaged")
            }
        }
        try {
            progress("Installing $name")
            // The package reaches the guest on stdin, since host paths are not visible there.
            execute(
                listOf("sh", "-c", "t=\$(mktemp --suffix=.deb) && cat > \"\$t\" && apt-get install -y \"\$t\"; r=\$?; rm -f \"\$t\"; exit \$r"),
                deb,
                true,
            )
        } finally {
            deb.delete()
        }
        return JSONObject().put("package", name).put("installed", true)
    }

    private fun launch(argument: JSONObject): JSONObject {
        val name = packageName(argument)
        val desktop = execute(listOf("dpkg-query", "-L", name), null, false).lineSequence()
            .firstOrNull { it.startsWith("/usr/share/applications/") && it.endsWith(".desktop") }
            ?: throw IOException("$name has no application to open")
        launchDesktop(desktop, argument.optString("title", name))
        return JSONObject().put("package", name).put("desktop", desktop)
    }

    private fun download(url: URL, target: File) {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Download failed (HTTP ${connection.responseCode})")
            }
            val total = connection.contentLengthLong
            var done = 0L
            var reported = -1L
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        done += count
                        val percent = if (total > 0) done * 100 / total else -1
                        if (percent != reported && percent >= 0) {
                            reported = percent
                            progress("Downloading $percent%")
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun packageName(argument: JSONObject): String =
        argument.getString("package").also {
            // Debian package names; anything else could reach the guest shell as an option.
            require(it.matches(Regex("[a-z0-9][a-z0-9+.-]+"))) { "Invalid package name" }
        }

    private companion object {
        const val CATALOG_HOST = "d.spark-app.store"
    }
}
