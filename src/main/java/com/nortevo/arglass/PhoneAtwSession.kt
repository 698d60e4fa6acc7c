package com.nortevo.arglass

import java.util.concurrent.CancellationException

internal fun ArGlassesSession.selectTrackingDisplay(
    requested: GlassesDisplayProfile,
    isOpen: () -> Boolean,
    status: (String) -> Unit,
): GlassesDisplayProfile {
    // These models are never queried or switched; the requested profile is returned as applied,
    // once the session is confirmed still open.
    if (model.requiresManualDisplayMode) {
        if (!isOpen()) throw CancellationException("Display session closed")
        status("${model.displayName}: assuming manually selected layout ${requested.layout}")
        return requested
    }
    return DisplayModeTransition.request(
        requested = requested,
        isOpen = isOpen,
        query = ::queryDisplayProfile,
        apply = { setDisplayProfile(requested) },
        status = status,
    ) ?: requested
}
