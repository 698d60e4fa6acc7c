/*
 * Restores a view's keepScreenOn flag to its earlier value when a Compose effect is disposed.
 */
package io.nortevo.arlinux

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnRestore(
    private val dialogView: View,
    private val previous: Boolean
) : DisposableEffectResult {
    override fun dispose() { dialogView.keepScreenOn = previous }
}
