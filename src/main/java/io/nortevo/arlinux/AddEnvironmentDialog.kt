/*
 * Builds the full-width modal where the user chooses how to add an environment: one card per
 * DesktopStyle entry, an Omarchy card, then an import card. AddEnvironmentDialog turns the choices
 * into a list of EnvironmentCardOption, then shows them in two columns or one, depending on the
 * measured width, through EnvironmentCard. Card thumbnails are drawn on a Canvas by StylePreview
 * and OmarchyPreview, both built from previewPanel, whose fractional coordinates let one picture
 * scale to any thumbnail size. Clicks go straight to the caller's callbacks, and canCreate and
 * canImport only set whether cards are enabled.
 */
package io.nortevo.arlinux

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Shows the picker and reports choices through callbacks. onDismiss fires for the Cancel button
 * and for the dialog's own dismiss requests. Nothing here hides the dialog after a card is
 * clicked, so the caller must stop composing it.
 */
@Composable
fun AddEnvironmentDialog(
    onDismiss: () -> Unit,
    canCreate: Boolean,
    canImport: Boolean,
    onCreate: (DesktopStyle) -> Unit,
    onDownloadOmarchy: () -> Unit,
    onImport: () -> Unit
) {
    // Rebuilt on every recomposition, because it is not remembered. Style cards come in enum
    // declaration order, and the Omarchy card always comes last.
    val options = buildList {
        DesktopStyle.entries.forEach { style ->
            add(
                EnvironmentCardOption(
                    title = style.title,
                    description = style.description,
                    enabled = canCreate,
                    onClick = { onCreate(style) },
                    preview = { modifier -> StylePreview(style, modifier) }
                )
            )
        }
        // This card is gated by canImport, not canCreate, so it stays usable when creation is
        // disabled but importing is allowed.
        add(
            EnvironmentCardOption(
                title = R.string.omarchy_environment_card_title,
                description = R.string.omarchy_environment_description,
                enabled = canImport,
                onClick = onDownloadOmarchy,
                preview = { modifier -> OmarchyPreview(modifier) }
            )
        )
    }
    // Turning off the platform default width lets the Surface below set the width, up to its own
    // 840dp cap.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Padding comes before widthIn, so a 16dp margin stays between the dialog and the window
        // edges even on narrow screens.
        Surface(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 840.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            tonalElevation = 6.dp
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(R.string.add_environment),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.add_environment_description),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(12.dp))
                // Weight with fill = false lets this region shrink to the height that is left, so
                // the header and Cancel stay visible while the cards scroll. Short content is not
                // stretched to fill the space.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    BoxWithConstraints {
                        // Measured inside the scroll column, which is the Surface width minus 40dp
                        // of padding. For example, a 400dp window gives a 368dp Surface and 328dp
                        // here, so one column. The 840dp cap gives 800dp here, so two columns.
                        val twoColumns = maxWidth >= 600.dp
                        if (twoColumns) {
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Pairs the options into rows. With five options the rows hold 2,
                                // 2 and 1, and the single card's weight(1f) makes it span the
                                // whole row.
                                options.chunked(2).forEach { row ->
                                    Row(
                                        modifier = Modifier.height(IntrinsicSize.Max),
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        row.forEach { option ->
                                            EnvironmentCard(
                                                option = option,
                                                modifier = Modifier
                                                    .weight(1f)
                                                    .fillMaxHeight(),
                                                wide = true
                                            )
                                        }
                                    }
                                }
                            }
                        } else {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                options.forEach { option ->
                                    EnvironmentCard(
                                        option = option,
                                        modifier = Modifier.fillMaxWidth(),
                                        wide = false
                                    )
                                }
                            }
                        }
                    }
                    // Sits outside BoxWithConstraints, so it is full width in both layouts. It
                    // follows the option cards and scrolls with them.
                    EnvironmentActionCard(
                        icon = "↑",
                        title = stringResource(R.string.import_environment),
                        description = stringResource(R.string.import_environment_description),
                        enabled = canImport,
                        onClick = onImport
                    )
                }
            }
        }
    }
}

/**
 * A full-width row card with a glyph, a title and a description. When enabled is false,
 * OutlinedCard shows it disabled and does not call onClick.
 */
@Composable
private fun EnvironmentActionCard(
    icon: String,
    title: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                icon,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.clearAndSetSemantics { }
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(
                    description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Draws one option. The caller's modifier sets its size, which is weight and full height in the
 * grid or full width in the list. With wide, the title shares a row with a small thumbnail and the
 * description goes below in smaller type. Otherwise a larger thumbnail sits left of the text.
 */
@Composable
private fun EnvironmentCard(
    option: EnvironmentCardOption,
    modifier: Modifier,
    wide: Boolean
) {
    OutlinedCard(
        onClick = option.onClick,
        modifier = modifier,
        enabled = option.enabled
    ) {
        if (wide) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(option.title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    // A small thumbnail keeps wide cards short enough to sit two per row.
                    option.preview(Modifier.size(64.dp, 40.dp))
                }
                Text(
                    stringResource(option.description),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            Row(
                modifier = Modifier.padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The narrow layout has a whole row per card, so the thumbnail can be larger.
                option.preview(Modifier.size(96.dp, 64.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        stringResource(option.title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        stringResource(option.description),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * Paints a gradient rounded background, then layers panels in call order, so later panels cover
 * earlier ones. It is internal, unlike the other previews, so code elsewhere in the module can
 * call it.
 */
@Composable
internal fun OmarchyPreview(modifier: Modifier) {
    Canvas(modifier) {
        val radius = 8.dp.toPx()
        drawRoundRect(
            brush = Brush.linearGradient(
                listOf(Color(0xFF24283B), Color(0xFF414868))
            ),
            cornerRadius = CornerRadius(radius)
        )
        previewPanel(0.05f, 0.08f, 0.9f, 0.12f, Color(0xFF1A1B26))
        // Three small squares at x 0.09, 0.15 and 0.21, placed inside the top bar, which spans y
        // 0.08 to 0.20.
        repeat(3) { index ->
            previewPanel(0.09f + index * 0.06f, 0.12f, 0.032f, 0.04f, Color(0xFF7AA2F7))
        }
        previewPanel(0.06f, 0.26f, 0.47f, 0.65f, Color(0xFF1A1B26))
        previewPanel(0.57f, 0.26f, 0.37f, 0.31f, Color(0xFF30364D))
        previewPanel(0.57f, 0.61f, 0.37f, 0.30f, Color(0xFF30364D))
        previewPanel(0.11f, 0.36f, 0.10f, 0.045f, Color(0xFF9ECE6A))
        previewPanel(0.23f, 0.36f, 0.21f, 0.045f, Color(0xFF7DCFFF))
        previewPanel(0.11f, 0.48f, 0.30f, 0.045f, Color(0xFF565F89))
        previewPanel(0.62f, 0.35f, 0.22f, 0.045f, Color(0xFFBB9AF7))
        previewPanel(0.62f, 0.70f, 0.19f, 0.045f, Color(0xFFE0AF68))
    }
}

/**
 * Position and size are fractions of the canvas, so the drawing scales with the thumbnail. For
 * example, (0.57, 0.26, 0.37, 0.31) on a 96x64dp canvas gives top-left (54.72dp, 16.64dp) and size
 * 35.52x19.84dp. The radius is in dp, not a fraction, so corners keep the same roundness at every
 * size.
 */
private fun DrawScope.previewPanel(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    color: Color,
    radius: Float = 4f
) {
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width * x, size.height * y),
        size = Size(size.width * width, size.height * height),
        cornerRadius = CornerRadius(radius.dp.toPx())
    )
}

/**
 * Chooses one drawing per style. Each branch starts with a full-canvas background, then adds
 * panels on top.
 */
@Composable
private fun StylePreview(style: DesktopStyle, modifier: Modifier) {
    Canvas(modifier) {
        when (style) {
            DesktopStyle.SEQUOIA -> {
                drawRoundRect(
                    brush = Brush.linearGradient(
                        listOf(Color(0xFF3765BA), Color(0xFFE8AD80), Color(0xFFFFDCA6))
                    ),
                    cornerRadius = CornerRadius(8.dp.toPx())
                )
                // A full-width bar with square corners, because the radius is 0, drawn across the
                // top of the gradient.
                previewPanel(
                    0f,
                    0f,
                    1f,
                    0.09f,
                    Color(0xFFF3EEEA),
                    radius = 0f
                )
                previewPanel(0.12f, 0.22f, 0.65f, 0.52f, Color(0xFFF5F3F1))
                // Three dots at x 0.17, 0.23 and 0.29 and y 0.30, which puts them inside the top
                // edge of the window panel spanning x 0.12 to 0.77 and y 0.22 to 0.74.
                listOf(
                    Color(0xFFFF5F57),
                    Color(0xFFFEBC2E),
                    Color(0xFF28C840)
                ).forEachIndexed { index, color ->
                    drawCircle(
                        color = color,
                        radius = 2.dp.toPx(),
                        center = Offset(size.width * (0.17f + index * 0.06f), size.height * 0.30f)
                    )
                }
                // A centred strip from x 0.30 to 0.70 near the bottom. Its fill has an alpha below
                // full, so the gradient shows through slightly.
                previewPanel(0.30f, 0.82f, 0.40f, 0.13f, Color(0xDDE9E5E1))
            }

            DesktopStyle.YIBU -> {
                // A full-size dark panel with an 8dp radius serves as the background here, in
                // place of a gradient.
                previewPanel(0f, 0f, 1f, 1f, Color(0xFF182028), radius = 8f)
                previewPanel(0.04f, 0.06f, 0.92f, 0.10f, Color(0xFF39454F))
                previewPanel(0.04f, 0.22f, 0.65f, 0.72f, Color(0xFF65CBB4))
                // Stacked panels start at y 0.22, 0.47 and 0.72 and are each 0.21 tall, so the
                // last one ends at 0.93, level with the large left panel that ends at 0.94.
                repeat(3) { index ->
                    previewPanel(0.74f, 0.22f + index * 0.25f, 0.22f, 0.21f, Color(0xFF39454F))
                }
            }

            // Two windows, each with a light title strip above it. The teal window is drawn
            // second, so it overlaps the grey one.
            DesktopStyle.CLASSIC -> {
                previewPanel(0f, 0f, 1f, 1f, Color(0xFF182028), radius = 8f)
                previewPanel(0.10f, 0.26f, 0.48f, 0.49f, Color(0xFF67788A))
                previewPanel(0.20f, 0.13f, 0.28f, 0.09f, Color(0xFFE6ECEF))
                previewPanel(0.45f, 0.43f, 0.45f, 0.49f, Color(0xFF65CBB4))
                previewPanel(0.53f, 0.30f, 0.28f, 0.09f, Color(0xFFE6ECEF))
            }
        }
    }
}
