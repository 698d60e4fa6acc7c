// Stand-in for Moonlight's com.limelight.nvstream.http.ComputerDetails: what is known of one host.
package com.limelight.nvstream.http;

import java.security.cert.X509Certificate;

public class ComputerDetails {
    public String name;
    public String uuid;
    public AddressTuple localAddress;
    public X509Certificate serverCert;

    public static class AddressTuple {
        public final String address;
        public final int port;

        public AddressTuple(String address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public String toString() {
            return address + ":" + port;
        }
    }
}
