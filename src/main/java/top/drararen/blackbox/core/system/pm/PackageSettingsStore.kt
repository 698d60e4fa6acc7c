/*
 * Saves and loads one package's settings as a JSON document in an AtomicFile at
 * BEnvironment.getPackageConf. The user state travels inside it as Base64 Parcel bytes from
 * BPackageUserState. read rebuilds the package by passing the stored code path to the caller's
 * parse function, so the APK must still exist.
 */
package top.drararen.blackbox.core.system.pm

import android.content.pm.PackageParser
import android.os.Parcel
import android.util.AtomicFile
import android.util.Base64

import java.io.File
import java.util.function.Function

import org.json.JSONObject

import top.drararen.blackbox.core.env.BEnvironment

/** Versioned JSON package metadata; non-JSON blobs are rejected. */
object PackageSettingsStore {
    private const val VERSION = 1

    @JvmStatic
    fun read(
        packageName: String,
        parse: Function<File, PackageParser.Package>
    ): BPackageSettings {
        val bytes = AtomicFile(BEnvironment.getPackageConf(packageName)).openRead().use { it.readBytes() }
        require(bytes.isNotEmpty()) { "Empty package metadata" }
        // Any content that does not start with '{', including leading whitespace, fails here
        // before JSON parsing.
        require(bytes[0] == '{'.code.toByte()) { "Obsolete package metadata" }

        val json = JSONObject(String(bytes, Charsets.UTF_8))
        require(json.getInt("version") == VERSION) { "Unsupported package metadata" }
        require(json.getString("packageName") == packageName) { "Unsupported package metadata" }

        val settings = BPackageSettings()
        settings.appId = json.getInt("appId")
        // In write, putting a null source removes the key, so optString returns "" and the value
        // reads back as null.
        settings.phoneSnapshotSource =
            json.optString("phoneSnapshotSource").takeIf { it.isNotEmpty() }

        val stateBytes = Base64.decode(json.getString("userState"), Base64.DEFAULT)
        settings.state = withParcel(stateBytes) { parcel ->
            BPackageUserState.CREATOR.createFromParcel(parcel).also {
                // Leftover bytes mean the blob does not match the layout the parcel constructor
                // reads.
                require(parcel.dataAvail() == 0) { "Invalid user metadata" }
            }
        }

        val codePath = File(json.getString("codePath"))
        require(codePath.isFile) { "Package code is no longer available: $packageName" }
        val pkg = BPackage(parse.apply(codePath))
        // appId must be positive, and the parsed package must carry the same name.
        require(pkg.packageName == packageName && settings.appId > 0) {
            "Package code or identity unavailable: $packageName"
        }
        settings.pkg = pkg
        return settings
    }

    @JvmStatic
    fun write(settings: BPackageSettings) {
        val pkg = requireNotNull(settings.pkg)
        val userState = withParcel { parcel ->
            settings.state.writeToParcel(parcel, 0)
            // The bytes are encoded without line breaks so they fit in one JSON string.
            Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)
        }
        val json = JSONObject()
            .put("version", VERSION)
            .put("packageName", pkg.packageName)
            .put("codePath", pkg.baseCodePath)
            .put("appId", settings.appId)
            .put("userState", userState)
            .put("phoneSnapshotSource", settings.phoneSnapshotSource)

        val atomicFile = AtomicFile(BEnvironment.getPackageConf(pkg.packageName))
        val output = atomicFile.startWrite()
        // finishWrite replaces the old file only on success; failWrite discards the partial output
        // before the exception is rethrown.
        try {
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(output)
        } catch (exception: Exception) {
            atomicFile.failWrite(output)
            throw exception
        }
    }

    private fun <T> withParcel(bytes: ByteArray? = null, action: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        try {
            if (bytes != null) {
                parcel.unmarshall(bytes, 0, bytes.size)
                // unmarshall leaves the position at the end, so it is reset to read from the first
                // byte.
                parcel.setDataPosition(0)
            }
            return action(parcel)
        } finally {
            parcel.recycle()
        }
    }
}
