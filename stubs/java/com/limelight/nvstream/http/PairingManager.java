// Stand-in for Moonlight's com.limelight.nvstream.http.PairingManager. The GameStream PIN pairing
// exchange with a host is not rebuilt here: pair() reports FAILED and no certificate is learnt,
// except the one the caller already trusted.
package com.limelight.nvstream.http;

import java.security.cert.X509Certificate;

public class PairingManager {
    public enum PairState {
        NOT_PAIRED,
        PAIRED,
        PIN_WRONG,
        FAILED,
        ALREADY_IN_PROGRESS
    }

    private final X509Certificate serverCert;

    PairingManager(X509Certificate serverCert) {
        this.serverCert = serverCert;
    }

    public PairState pair(String serverInfo, String pin, String requestId) {
        return PairState.FAILED;
    }

    public X509Certificate getPairedCert() {
        return serverCert;
    }
}
