/*
 * Bundles an environment card's Int title and description, enabled flag, click handler and a
 * composable preview drawn with a given Modifier.
 */
package io.nortevo.arlinux

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal data class EnvironmentCardOption(
    val title: Int,
    val description: Int,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val preview: @Composable (Modifier) -> Unit,
)
