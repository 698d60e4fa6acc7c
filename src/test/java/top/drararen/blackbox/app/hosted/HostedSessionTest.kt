package top.drararen.blackbox.app.hosted

import android.app.Application
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.BlackBoxHost
import top.drararen.blackbox.SandboxApkImportTest
import top.drararen.blackbox.app.install.SandboxApkImporter
import top.drararen.blackbox.core.system.ArboxVirtualGamepads
import top.drararen.blackbox.core.system.am.IBActivityManagerService

/** Hosted windows reach the sandbox's activity manager for their controllers and their sessions. */
@RunWith(RobolectricTestRunner::class)
class HostedSessionTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun aDesktopControllerBecomesASandboxGamepadUntilReset() {
        BlackBoxHost.attach(app, app)
        BlackBoxHost.startCore(app)
        val keys = mutableListOf<KeyEvent>()
        val motions = mutableListOf<Int>()
        val gamepad = HostedGamepad({ keys += it }, { motions += it.deviceId })

        gamepad.state(0, 1, intArrayOf(32767))
        val down = keys.single()
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, down.keyCode)
        val device = ArboxVirtualGamepads.device(down.deviceId)!!
        assertTrue(device.supportsSource(InputDevice.SOURCE_GAMEPAD))
        assertEquals(1f, device.getMotionRange(MotionEvent.AXIS_X)!!.max)
        assertTrue(down.deviceId in ArboxVirtualGamepads.ids())
        assertEquals(listOf(down.deviceId), motions)

        gamepad.reset()
        assertEquals(KeyEvent.ACTION_UP, keys.last().action)
        assertNull(ArboxVirtualGamepads.device(down.deviceId))
    }

    @Test
    fun aSessionForAnInstalledAppGoesOnToItsGuestProcess() {
        BlackBoxHost.attach(app, app)
        BlackBoxHost.startCore(app)
        SandboxApkImporter.importDocuments(app, listOf(Uri.fromFile(SandboxApkImportTest().sampleApk())))
        val service = BlackBoxCore.getBActivityManager().service as IBActivityManagerService
        fun create(packageName: String) = service.hostedActivity(Bundle().apply {
            putString("operation", "create")
            putBinder("owner", Binder())
            putString("package", packageName)
        })

        // The launcher activity resolves; the session ends where no guest process slot answers here.
        assertFailure("IllegalStateException: Cannot start isolated hosted process") { create("org.example.sample") }
        assertFailure("IllegalStateException: No sandbox launcher for org.example.absent; install through BlackBox first") {
            create("org.example.absent")
        }
    }

    private fun assertFailure(message: String, call: () -> Unit) {
        try {
            call()
            fail("accepted: $message")
        } catch (expected: IllegalStateException) {
            assertEquals(message, expected.message)
        }
    }
}
