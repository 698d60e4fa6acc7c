package com.limelight.codec;

public final class R {
    private R() {
    }
}
