package io.nortevo.arlinux

import android.net.Uri
import android.os.Bundle
import android.os.Process
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowProcess

/** The system display provider as the host and the shell reach it through the resolver. */
@RunWith(RobolectricTestRunner::class)
class SystemDisplayProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val authority = Uri.parse("content://io.nortevo.arlinux.system_display")

    private fun call(method: String, arg: String? = null, extras: Bundle? = null): Bundle? =
        context.contentResolver.call(authority, method, arg, extras)

    @After
    fun reset() {
        ShadowBinder.reset()
        ShadowProcess.reset()
    }

    @Test
    fun hostSwitchesSystemAppAccessAndOthersCannot() {
        assertFalse(call("settings")!!.getBoolean("enabled"))
        assertTrue(call("set-enabled", extras = Bundle().apply { putBoolean("enabled", true) })!!.getBoolean("enabled"))
        assertTrue(call("settings")!!.getBoolean("enabled"))
        ShadowBinder.setCallingUid(Process.myUid() + 1)
        assertThrows(IllegalStateException::class.java) { call("set-enabled", extras = Bundle()) }
        assertThrows(IllegalStateException::class.java) { call("prepare") }
    }

    @Test
    fun shellRegistersItsServiceOnlyWithTheHostsChallenge() {
        val nonce = call("prepare")!!.getString("nonce")!!
        assertNull(call("get")!!.getBinder("service"))
        // The host itself may not probe or register; only adb shell (uid 2000) may.
        assertThrows(IllegalStateException::class.java) { call("probe", nonce) }
        ShadowBinder.setCallingUid(2000)
        assertTrue(call("probe", nonce)!!.getBoolean("accepted"))
        assertThrows(IllegalStateException::class.java) { call("probe", "not-the-nonce") }
        // A service that does not run as shell is refused and the challenge stays open.
        val appService = DisplayService(context, 2000, context.packageName)
        assertThrows(IllegalStateException::class.java) {
            call("register", nonce, Bundle().apply { putBinder("service", appService) })
        }
        ShadowProcess.setUid(2000)
        val shellService = DisplayService(context, 2000, context.packageName)
        assertTrue(call("register", nonce, Bundle().apply { putBinder("service", shellService) })!!.getBoolean("accepted"))
        // The challenge is spent, and the host now gets the registered service.
        assertThrows(IllegalStateException::class.java) { call("probe", nonce) }
        ShadowBinder.setCallingUid(Process.myUid())
        assertNotNull(call("get")!!.getBinder("service"))
        assertEquals(2000, SystemDisplayRegistry.current()!!.uid())
    }
}
