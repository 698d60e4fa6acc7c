// Stand-in for NRSDK's ai.nreal.framework.net.binder.IConnectorOrAcceptor (the XREAL SDK's binder
// connect/accept handshake), which no registry serves: the one call the project makes.
package ai.nreal.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

interface IConnectorOrAcceptor {
    boolean connectOrAccept(in byte[] selector, int connectionId, IConnection connection, IConnectorOrAcceptor callback);
}
