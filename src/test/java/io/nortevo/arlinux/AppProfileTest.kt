package io.nortevo.arlinux

import android.content.ContextWrapper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The launch profile an instance carries, as the desktop start and every guest command read it. */
class AppProfileTest {
    @get:Rule val temporary = TemporaryFolder()

    /** An app with only a files directory and no network. */
    private val context by lazy {
        val files = temporary.newFolder("files")
        object : ContextWrapper(null) {
            override fun getFilesDir() = files
            override fun getSystemServiceName(serviceClass: Class<*>): String? = null
            override fun getSystemService(name: String): Any? = null
        }
    }

    private fun install(arguments: List<String>) {
        val profile = JSONObject().put("id", "yibu").put("launch", JSONObject()
            .put("executable", "\${FILES}/bin/arlinux-exec")
            .put("arguments", JSONArray(arguments))
            .put("environment", JSONObject().put("PATH", "/usr/bin:/bin").put("BIONICX_GPU", "vulkan")))
        File(context.filesDir, "profiles").mkdirs()
        // A style's rewrite of the bundle's profile.json, as DistributionInstances stores it.
        File(context.filesDir, "profiles/active.json")
            .writeText(DesktopStyle.CLASSIC.profile(profile.toString()))
    }

    @Test
    fun desktopStartAndGuestCommandsUseTheActiveProfile() {
        install(listOf("--root", "", "\${ROOTFS}", "--", "/bin/sh", "desktop.sh"))
        val profile = AppProfile.load(context)
        val files = context.filesDir.absolutePath
        assertEquals("classic", profile.id)
        assertEquals(listOf("$files/bin/arlinux-exec", "--root", "", "$files/rootfs", "--", "/bin/sh",
            "$files/desktop-styles/classic/desktop.sh"), profile.nativeArgv(context).toList())
        val env = profile.nativeEnv(context).toList()
        assertTrue(env.contains("ARLINUX_TRAY_PRESENTATION=window"))
        assertTrue(env.contains("BIONICX_DNS_SERVERS="))
        // A guest command replaces the desktop startup after "--" and carries the environment,
        // the GPU route only for graphics work.
        val command = profile.guestCommand(context, "/usr/bin/python3", "-u")
        assertEquals(listOf("/usr/bin/python3", "-u"), command.subList(command.indexOf("--") + 1, command.size))
        assertTrue(command.contains("PATH=/usr/bin:/bin"))
        assertFalse(command.contains("BIONICX_GPU=vulkan"))
        assertTrue(profile.guestCommand(context, arrayOf("/usr/lib/arlinux/vulkan-probe"), true).contains("BIONICX_GPU=vulkan"))
        assertEquals(File(context.filesDir, "home"), AppProfile.desktopHome(context.filesDir))
    }
}
