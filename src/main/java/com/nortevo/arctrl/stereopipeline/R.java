package com.nortevo.arctrl.stereopipeline;

public final class R {
    private R() {
    }
}
