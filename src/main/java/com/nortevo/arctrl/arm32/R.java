package com.nortevo.arctrl.arm32;

public final class R {
    private R() {
    }
}
