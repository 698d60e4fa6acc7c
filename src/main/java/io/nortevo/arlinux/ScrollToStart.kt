/*
 * Animates a scroll state back to offset zero, suspending until done, so it must run in a
 * coroutine.
 */
package io.nortevo.arlinux

import androidx.compose.foundation.ScrollState

private suspend fun scrollToStart(scroll: ScrollState) {
    scroll.animateScrollTo(0)
}
