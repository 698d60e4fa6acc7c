/*
 * Holds two button labels as object fields, each built once; both show the same website string but
 * are separate lambda instances.
 */
package io.nortevo.arlinux

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ComposableSingletonsAppUpdateDialog {
    val openWebsiteLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.open_website))
    }
    val openWebsiteLabel2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.open_website))
    }
}
