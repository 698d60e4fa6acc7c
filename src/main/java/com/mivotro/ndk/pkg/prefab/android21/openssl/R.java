package com.mivotro.ndk.pkg.prefab.android21.openssl;

public final class R {
    private R() {
    }
}
