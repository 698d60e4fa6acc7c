// Stand-in for NRSDK's ai.nreal.framework.net.binder.IConnection (the XREAL SDK's binder connection
// interface), which no registry serves: only the calls the project makes.
package ai.nreal.framework.net.binder;

interface IConnection {
    void sendRecvMessage(int connectionId, in byte[] payload);

    void sendRecvFd(int connectionId, in ParcelFileDescriptor fd, in byte[] confirmationPayload);

    void sendRecvClose(int connectionId);
}
