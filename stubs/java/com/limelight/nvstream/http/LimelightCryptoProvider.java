// Stand-in for Moonlight's com.limelight.nvstream.http.LimelightCryptoProvider (client key and
// certificate source); nothing here reads it, it is only handed through.
package com.limelight.nvstream.http;

public interface LimelightCryptoProvider {
}
