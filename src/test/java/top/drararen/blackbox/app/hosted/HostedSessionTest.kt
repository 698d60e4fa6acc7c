package top.drararen.blackbox.app.hosted

import android.app.ActivityThread
import android.app.Application
import android.content.pm.IPackageManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.BlackBoxHost
import top.drararen.blackbox.GuestPackageManagerShadow
import top.drararen.blackbox.SandboxApkImportTest
import top.drararen.blackbox.app.ArctrlSandboxPinState
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.install.SandboxApkImporter
import top.drararen.blackbox.core.system.ArboxVirtualGamepads
import top.drararen.blackbox.core.system.am.IBActivityManagerService

/** Hosted windows reach the sandbox's activity manager for their controllers and their sessions. */
@RunWith(RobolectricTestRunner::class)
class HostedSessionTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun leaveGuest() = GuestPackageManagerShadow.leaveGuest()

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
        // The hosted window's management call as the desktop makes it (HostedSurfaceView.startIfReady).
        fun create(packageName: String) = service.hostedActivity(Bundle().apply {
            putString("operation", "create")
            putBinder("owner", Binder())
            putString("package", packageName)
            putBinder("hostToken", Binder())
            putInt("displayId", 0)
            putInt("width", 320)
            putInt("height", 470)
            putParcelable("configuration", app.resources.configuration)
            putParcelable("pinState", ArctrlSandboxPinState())
        })

        // The slot's provider starts the guest with its record and its service proxies and answers with its
        // application thread, which binds the app and builds the session in the guest. Here that ends in the
        // session's window: the guest's display service forwards getDisplayInfo to the platform's, which
        // Robolectric answers only through its local interface, so display 0 is null.
        val failure = assertFailure("IllegalArgumentException: Required value was null.") { create("org.example.sample") }
        val frames = generateSequence<Throwable>(failure) { it.cause }.flatMap { it.stackTrace.asSequence() }
            .map { it.className + "." + it.methodName }.toList()
        assertTrue(HostedSession::class.java.name + ".<init>" in frames)
        assertTrue(HostedWindow::class.java.name + ".<init>" in frames)
        assertTrue(BActivityThread::class.java.name + "\$appThread\$1.hostedActivity" in frames)
        // The app was bound in the guest, its package info given by the guest's own package service.
        assertEquals("org.example.sample", BActivityThread.getApplication()!!.packageName)
        val packages = ReflectionHelpers.getStaticField<IPackageManager>(ActivityThread::class.java, "sPackageManager")
        assertEquals("org.example.sample", packages.getPackageInfo("org.example.sample", 0L, 0).packageName)

        assertFailure("IllegalStateException: No sandbox launcher for org.example.absent; install through BlackBox first") {
            create("org.example.absent")
        }
    }

    private fun assertFailure(message: String, call: () -> Unit): IllegalStateException =
        try {
            call()
            throw AssertionError("accepted: $message")
        } catch (expected: IllegalStateException) {
            assertEquals(message, expected.message)
            expected
        }
}
