package com.nortevo.arglass.tracking;

public final class R {
    private R() {}
}
