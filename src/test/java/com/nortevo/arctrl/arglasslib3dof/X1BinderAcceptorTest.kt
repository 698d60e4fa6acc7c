package com.nortevo.arctrl.arglasslib3dof

import ai.nreal.framework.net.binder.IConnection
import ai.nreal.framework.net.binder.IConnectorOrAcceptor
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The XREAL One binder acceptor: a peer connects by selector and trades messages with the route. */
@RunWith(RobolectricTestRunner::class)
class X1BinderAcceptorTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()

    /** The peer's side of one connection: what it is sent, and the acceptor's answer to its request. */
    private val remote = object : IConnection.Stub() {
        override fun sendRecvMessage(connectionId: Int, payload: ByteArray) { events += "remote $connectionId ${String(payload)}" }
        override fun sendRecvFd(connectionId: Int, fd: ParcelFileDescriptor?, confirmationPayload: ByteArray?) {}
        override fun sendRecvClose(connectionId: Int) { events += "remote close $connectionId" }
    }
    @Volatile private var local: IConnection? = null
    private var localId = 0
    private val answer = object : IConnectorOrAcceptor.Stub() {
        override fun connectOrAccept(selector: ByteArray?, connectionId: Int, connection: IConnection?, callback: IConnectorOrAcceptor?): Boolean {
            events += "accepted"
            local = connection
            localId = connectionId
            return true
        }
    }

    @Test
    fun aConnectionIsRoutedByItsSelectorAndCarriesMessagesBothWays() {
        val route = object : X1BinderAcceptorService.Route {
            var connection: X1BinderConnection? = null
            override fun preNewConnection(connectionId: Int, connection: X1BinderConnection) { events += "pre"; this.connection = connection }
            override fun postNewConnection(connectionId: Int, connection: X1BinderConnection) { events += "post" }
            override fun onMessage(connectionId: Int, message: ByteArray) {
                events += "route $connectionId ${String(message)}"
                connection!!.sendMessage("pong".toByteArray())
            }
            override fun onFd(connectionId: Int, fd: Int, confirmation: ByteArray) {}
            override fun onClose(connectionId: Int) { events += "route close $connectionId" }
        }
        val acceptor = IConnectorOrAcceptor.Stub.asInterface(
            Robolectric.buildService(X1BinderAcceptorService::class.java).create().get().onBind(Intent()),
        )
        X1BinderAcceptorService.registerRoute("@test_route", route)
        try {
            // Nothing is accepted before a listener starts the service.
            assertFalse(acceptor.connectOrAccept("@test_route".toByteArray(), 5, remote, answer))
            assertThrows(UnsupportedOperationException::class.java) { X1BinderAcceptorService.startListening(app, 0) }
            X1BinderAcceptorService.startListening(app, 1)
            assertEquals(X1BinderAcceptorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

            assertFalse(acceptor.connectOrAccept("@nrservice_none".toByteArray(), 5, remote, answer))
            assertEquals(emptyList<String>(), events)
            assertTrue(acceptor.connectOrAccept("@test_route".toByteArray(), 5, remote, answer))
            assertEquals(listOf("pre", "accepted", "post"), events)

            events.clear()
            local!!.sendRecvMessage(localId, "ping".toByteArray())
            local!!.sendRecvClose(localId)
            assertEquals(listOf("route $localId ping", "remote 5 pong", "route close $localId"), events)
        } finally {
            X1BinderAcceptorService.stopListening(app)
            X1BinderAcceptorService.unregisterRoute("@test_route")
        }
    }

    @Test
    fun aConnectorThatConnectsAgainReceivesMessagesAgain() {
        val received = mutableListOf<String>()
        val connector = X1BinderConnector("@test_route", object : X1BinderConnection.Receiver {
            override fun onMessage(connectionId: Int, payload: ByteArray) { received += String(payload) }
            override fun onFd(connectionId: Int, fd: Int, confirmationPayload: ByteArray) {}
            override fun onClose(connectionId: Int) {}
        }, object : X1BinderConnector.Listener {
            override fun onConnected(connection: X1BinderConnection) {}
            override fun onConnectFailed() {}
        })
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, X1BinderAcceptorService::class.java), answer)
        for (message in listOf("first", "second")) {
            local = null
            assertTrue(connector.connect(app))
            // The connection callback runs on the connector's worker thread.
            repeat(500) { if (local == null) Thread.sleep(10) }
            local!!.sendRecvMessage(0, message.toByteArray())
            connector.disconnect(app)
        }
        assertEquals(listOf("first", "second"), received)
    }

    @Test
    fun theDataRouteRefusesAMessageForAConnectionItDoesNotHold() {
        val route = X1BinderDataRoute(2)
        route.preNewConnection(3, X1BinderConnection(object : X1BinderConnection.Receiver {
            override fun onMessage(connectionId: Int, payload: ByteArray) {}
            override fun onFd(connectionId: Int, fd: Int, confirmationPayload: ByteArray) {}
            override fun onClose(connectionId: Int) {}
        }))
        route.onMessage(3, byteArrayOf(1))
        route.onClose(3)
        assertThrows(IllegalStateException::class.java) { route.onMessage(3, byteArrayOf(1)) }
    }
}
