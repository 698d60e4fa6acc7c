package io.nortevo.arlinux

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start-menu shortcuts of the Wine prefix become desktop entries with their icons. */
@RunWith(RobolectricTestRunner::class)
class WindowsInstalledAppsTest {
    @get:Rule val temporary = TemporaryFolder()

    @Test
    fun aShortcutWithoutAnIconLocationTakesTheIconOfItsTarget() {
        val files = temporary.newFolder("files")
        val driveC = File(WindowsInstalledApps.prefix(files), "drive_c")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        File(driveC, "app/app.ico").apply { parentFile!!.mkdirs() }.writeBytes(
            ByteBuffer.allocate(22 + png.size).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(0).putShort(1).putShort(1).put(16).put(16).putShort(0).putShort(1).putShort(32)
                .putInt(png.size).putInt(22).put(png).array(),
        )
        // A shell link with only its link info: the target's local base path, no icon location.
        val target = "C:\\app\\app.ico".toByteArray() + 0
        File(driveC, "ProgramData/Microsoft/Windows/Start Menu/Programs/App.lnk").apply { parentFile!!.mkdirs() }.writeBytes(
            ByteBuffer.allocate(76 + 28 + target.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0, 76).putInt(20, 0x2)
                .putInt(76, 28 + target.size).putInt(80, 28).putInt(92, 28).put(104, target).array(),
        )
        WindowsInstalledApps.refresh(files)
        val entry = File(files, "home/.local/share/applications").listFiles()!!.single().readText()
        assertTrue(entry, Regex("Icon=.*arlinux-installed-windows-.*\\.png").containsMatchIn(entry))
    }
}
