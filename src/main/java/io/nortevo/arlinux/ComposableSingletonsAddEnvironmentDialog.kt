/*
 * Keeps two composable lambdas in an object, so each is built once and the same instance is reused
 * on every recomposition.
 */
package io.nortevo.arlinux

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

object ComposableSingletonsAddEnvironmentDialog {
    /**
     * Passes the caller's modifier through unchanged.
     */
    val omarchyPreview: @Composable (modifier: Modifier) -> Unit = { modifier: Modifier ->
        OmarchyPreview(modifier)
    }
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
