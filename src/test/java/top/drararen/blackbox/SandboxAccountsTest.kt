package top.drararen.blackbox

import android.accounts.Account
import android.os.IBinder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drararen.blackbox.core.system.ArboxAccountTransport

@RunWith(RobolectricTestRunner::class)
class SandboxAccountsTest {
    private val descriptor = "android.accounts.IAccountManager"
    private val account = Account("ann", "org.example")

    private fun call(transport: ArboxAccountTransport, method: Int, write: Parcel.() -> Unit): Parcel {
        val data = Parcel.obtain().apply { writeInterfaceToken(descriptor); write() }
        val reply = Parcel.obtain()
        assertTrue(transport.onTransact(IBinder.FIRST_CALL_TRANSACTION + method, data, reply))
        reply.setDataPosition(0)
        reply.readException()
        return reply
    }

    @Test
    fun aGuestsAccountKeepsItsTokensUntilThePasswordChanges() {
        val app = RuntimeEnvironment.getApplication()
        BlackBoxHost.attach(app, app)
        BlackBoxHost.startCore(app)
        val transport = ArboxAccountTransport("org.example.sample", 0, descriptor) {}
        val add: Parcel.() -> Unit = { writeTypedObject(account, 0); writeString("secret"); writeTypedObject(null, 0); writeString(null) }
        assertTrue(call(transport, 9, add).readBoolean())
        assertFalse("an account is added once", call(transport, 9, add).readBoolean())

        call(transport, 15) { writeTypedObject(account, 0); writeString("full"); writeString("token") }
        assertEquals("token", call(transport, 14) { writeTypedObject(account, 0); writeString("full") }.readString())
        call(transport, 16) { writeTypedObject(account, 0); writeString("changed") }
        assertNull(call(transport, 14) { writeTypedObject(account, 0); writeString("full") }.readString())

        // Only the Google authenticator reads a Google account's password.
        try {
            call(transport, 0) { writeTypedObject(Account("ann", "com.google"), 0) }
            fail("read a Google account's password")
        } catch (expected: IllegalStateException) {
        }
    }
}
