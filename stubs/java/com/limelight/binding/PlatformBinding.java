// Stand-in for Moonlight's com.limelight.binding.PlatformBinding.
package com.limelight.binding;

import android.content.Context;

import com.limelight.nvstream.http.LimelightCryptoProvider;

public class PlatformBinding {
    public static LimelightCryptoProvider getCryptoProvider(Context context) {
        return new LimelightCryptoProvider() {
        };
    }
}
