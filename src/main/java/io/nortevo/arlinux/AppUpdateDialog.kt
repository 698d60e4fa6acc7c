/*
 * Shows an app-update dialog over an activity by attaching a zero-sized ComposeView to the
 * window's decor view and rendering a Compose Dialog from one observable Content snapshot. show
 * attaches the view on its first call and sets the snapshot. progress and cancelling replace the
 * snapshot with edited copies. dismiss hides the dialog by clearing the snapshot but keeps the
 * view attached, and close also disposes the composition and detaches the view. Each assignment to
 * content recomposes UpdateCard, which switches to a compact layout when the available height is
 * under 480dp.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.text.format.Formatter
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Material 3 update dialog rendered with Compose. */
class AppUpdateDialog(private val activity: Activity) {
    /**
     * Immutable description of one dialog state. Blank strings, zero byte counts and a null
     * onWebsite hide their sections. A non-blank version marks an update offer, which brings up
     * the version card, the workspace note and the "later" label. A sizeBytes of 0 means the size
     * is unknown, so the size label is hidden and the progress bar stays indeterminate.
     */
    data class Content(
        val title: String,
        val message: String = "",
        val version: String = "",
        val currentVersion: String = "",
        val sizeBytes: Long = 0,
        val notes: String = "",
        val downloading: Boolean = false,
        val downloadedBytes: Long = 0,
        val cancelling: Boolean = false,
        val primaryLabel: String = "",
        val onPrimary: () -> Unit = {},
        val onDismiss: () -> Unit,
        val onWebsite: (() -> Unit)? = null,
    )

    /**
     * Created lazily by show and reset to null by close. A non-null value is what stops show from
     * attaching a second ComposeView.
     */
    private var view: ComposeView? = null
    /**
     * Compose state read inside the setContent lambda, so every reassignment recomposes the
     * dialog. Null renders nothing, which is how dismiss hides the dialog without detaching the
     * view.
     */
    private var content by mutableStateOf<Content?>(null)

    /**
     * The first call builds and attaches the view. Later calls only swap the snapshot, so show can
     * be called again to move between states, for example from offer to downloading.
     */
    fun show(value: Content) {
        if (view == null) {
            // The 0x0 layout params keep the host view from taking space in the activity layout.
            // The Compose Dialog opens its own window, so the host size does not limit it.
            val composeView = ComposeView(activity)
            (activity.window.decorView as ViewGroup).addView(
                composeView,
                ViewGroup.LayoutParams(0, 0),
            )
            // The lambda reads the content property rather than value. This lets later progress
            // and cancelling updates reach the UI through the same composition.
            composeView.setContent { ArlinuxTheme { content?.let { UpdateCard(it) } } }
            view = composeView
        }
        // Replaces the whole snapshot, callbacks included. Any field not set in value falls back
        // to its default rather than keeping the earlier state.
        content = value
    }

    /**
     * Does nothing when content is null, so a progress report after dismiss does not reopen the
     * dialog. It blanks any status message but leaves cancelling as it is, so once a cancel starts
     * the bar stays indeterminate whatever bytes arrive.
     */
    fun progress(bytes: Long) {
        content = content?.copy(message = "", downloadedBytes = bytes)
    }

    /**
     * Setting cancelling disables the dismiss button and forces the indeterminate bar. The
     * localized message is shown in the body. Like progress, this does nothing when no snapshot is
     * set.
     */
    fun cancelling() {
        content = content?.copy(
            message = activity.getString(R.string.update_cancelling),
            cancelling = true,
        )
    }

    /**
     * With null content the composable emits nothing, so the Dialog leaves composition and its
     * window closes. The ComposeView stays attached, so a later show reuses it.
     */
    fun dismiss() {
        content = null
    }

    /**
     * The order matters: clearing the content first takes the dialog down, then the composition is
     * disposed, then the view is detached. Setting view to null makes the next show build a fresh
     * ComposeView.
     */
    fun close() {
        dismiss()
        view?.disposeComposition()
        (view?.parent as? ViewGroup)?.removeView(view)
        view = null
    }

    /**
     * Uses the platform formatter for a short, locale-aware size string such as "1.2 MB".
     */
    private fun size(bytes: Long): String = Formatter.formatShortFileSize(activity, bytes)

    /**
     * Renders one snapshot. It only reads content and invokes its callbacks; any state change must
     * come back through show, progress, cancelling or dismiss.
     */
    @Composable
    private fun UpdateCard(content: Content) {
        // While downloading, back presses and taps outside do not dismiss the dialog, so onDismiss
        // is then reached only through DismissButton. The platform default width is turned off so
        // that the Surface's widthIn sets the width.
        Dialog(
            onDismissRequest = content.onDismiss,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                dismissOnBackPress = !content.downloading,
                dismissOnClickOutside = !content.downloading,
            ),
        ) {
            // Keep the screen on while downloading and restore the previous setting on dispose.
            val view = LocalView.current
            // Keying on downloading restarts the effect when it flips, and the old onDispose runs
            // before the new effect captures the setting. Example: the screen is not kept on and
            // downloading turns true. The setting is captured as false and set to true. When the
            // download ends, dispose restores false, and the restarted effect captures false and
            // leaves it alone.
            DisposableEffect(view, content.downloading) {
                val wasKeptOn = view.keepScreenOn
                if (content.downloading) view.keepScreenOn = true
                onDispose { view.keepScreenOn = wasKeptOn }
            }
            BoxWithConstraints {
                // The compact layout applies on short windows, such as phones in landscape. It
                // allows a wider card (600dp against 480dp), tighter padding and spacing, a
                // smaller badge and title, and puts all buttons in one row.
                val compact = maxHeight < 480.dp
                Surface(
                    modifier = Modifier
                        .padding(16.dp)
                        .widthIn(max = if (compact) 600.dp else 480.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 6.dp,
                ) {
                    Column(
                        modifier = Modifier.padding(if (compact) 20.dp else 24.dp),
                        verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 20.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Square badge with a fixed two-letter mark. Its size follows compact:
                            // 40dp or 48dp.
                            Box(
                                modifier = Modifier
                                    .size(if (compact) 40.dp else 48.dp)
                                    .background(
                                        MaterialTheme.colorScheme.primaryContainer,
                                        RoundedCornerShape(14.dp),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = "AR",
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            // weight(1f) gives the title whatever row width the badge leaves, so
                            // long titles wrap instead of pushing the badge off.
                            Text(
                                content.title,
                                modifier = Modifier.weight(1f),
                                style = if (compact) {
                                    MaterialTheme.typography.titleMedium
                                } else {
                                    MaterialTheme.typography.titleLarge
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // weight with fill = false lets the body take only the height it needs
                        // while capping it at the space left after the header and buttons. Those
                        // therefore stay visible, and the body scrolls when the notes are long.
                        Column(
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            if (content.version.isNotBlank()) {
                                Surface(
                                    shape = RoundedCornerShape(16.dp),
                                    color = MaterialTheme.colorScheme.surfaceVariant,
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(
                                            modifier = Modifier.weight(1f),
                                        ) {
                                            // The product name is a fixed literal joined to the
                                            // version, not a string resource, so it is not
                                            // localized.
                                            Text(
                                                text = "LargeDroid ${content.version}",
                                                color = MaterialTheme.colorScheme.primary,
                                                style = MaterialTheme.typography.headlineSmall,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                            // The current-version line shows only when the caller
                                            // supplied one.
                                            if (content.currentVersion.isNotBlank()) {
                                                Text(
                                                    text = stringResource(
                                                        R.string.update_current_version,
                                                        content.currentVersion,
                                                    ),
                                                    color = MaterialTheme.colorScheme
                                                        .onSurfaceVariant,
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                            }
                                        }
                                        // The size is shown only for a positive sizeBytes; 0
                                        // (unknown) leaves the version text the full row.
                                        if (content.sizeBytes > 0) {
                                            Text(
                                                modifier = Modifier.padding(start = 12.dp),
                                                text = size(content.sizeBytes),
                                                color = MaterialTheme.colorScheme
                                                    .onSurfaceVariant,
                                                style = MaterialTheme.typography.labelLarge,
                                            )
                                        }
                                    }
                                }
                            }
                            if (content.notes.isNotBlank()) {
                                Text(
                                    stringResource(R.string.update_whats_new),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                Text(
                                    content.notes,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // progress blanks this message and cancelling sets it, so while bytes
                            // are flowing it is normally hidden.
                            if (content.message.isNotBlank()) {
                                Text(
                                    content.message,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            if (content.downloading) {
                                // A determinate bar appears only once some bytes have arrived and
                                // no cancel is under way. Otherwise an indeterminate bar shows.
                                // With sizeBytes at 0 the total is unknown, so the bar stays
                                // indeterminate. Example: 5 MB of 20 MB gives 0.25, shown
                                // as 25%.
                                if (content.downloadedBytes != 0L && content.sizeBytes > 0 &&
                                    !content.cancelling
                                ) {
                                    // coerceIn caps odd inputs. Example: 25 MB of 20 MB gives
                                    // 1.25, clamped to 1.0 and shown as 100%. A negative
                                    // downloadedBytes passes the non-zero check and is clamped to
                                    // 0.
                                    val fraction = (
                                        content.downloadedBytes.toFloat() / content.sizeBytes
                                        ).coerceIn(0f, 1f)
                                    LinearProgressIndicator(
                                        progress = { fraction },
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // toInt truncates, so 0.999 shows 99% and 100% appears
                                        // only when downloadedBytes reaches sizeBytes.
                                        Text(
                                            stringResource(
                                                R.string.update_downloaded,
                                                (fraction * 100).toInt(),
                                            ),
                                            style = MaterialTheme.typography.labelLarge,
                                        )
                                        // Shows downloaded and total sizes side by side, both
                                        // formatted by size.
                                        Text(
                                            stringResource(
                                                R.string.update_download_size,
                                                size(content.downloadedBytes),
                                                size(content.sizeBytes),
                                            ),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                } else {
                                    // Without a progress value the bar animates indeterminately.
                                    // This covers the time before the first bytes, an unknown
                                    // total, and a cancel under way.
                                    LinearProgressIndicator(
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                            } else if (content.version.isNotBlank()) {
                                // The workspace note appears only for an update offer that is not
                                // yet downloading. The else-if keeps it from showing next to the
                                // progress bar.
                                Text(
                                    stringResource(R.string.update_preserves_workspaces),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // Compact row order: website and dismiss on the left, then a weighted
                        // spacer that pushes the primary button to the right edge.
                        if (compact) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                content.onWebsite?.let { website ->
                                    TextButton(onClick = website) {
                                        Text(stringResource(R.string.update_website))
                                    }
                                }
                                DismissButton(content)
                                Spacer(Modifier.weight(1f))
                                // The primary button is omitted when its label is blank, for
                                // example during a download where the only action is cancel. Its
                                // minimum height of 48dp keeps it tappable.
                                if (content.primaryLabel.isNotBlank()) {
                                    Button(
                                        onClick = content.onPrimary,
                                        modifier = Modifier.heightIn(min = 48.dp),
                                    ) {
                                        Text(content.primaryLabel)
                                    }
                                }
                            }
                        } else {
                            // Regular layout: the full-width primary button sits on top, with a
                            // row below holding website on the left and dismiss on the right.
                            Column(
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                if (content.primaryLabel.isNotBlank()) {
                                    Button(
                                        onClick = content.onPrimary,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 48.dp),
                                    ) {
                                        Text(content.primaryLabel)
                                    }
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    content.onWebsite?.let { website ->
                                        TextButton(onClick = website) {
                                            Text(stringResource(R.string.update_website))
                                        }
                                    }
                                    // The spacer keeps the dismiss button right-aligned even when
                                    // there is no website button.
                                    Spacer(Modifier.weight(1f))
                                    DismissButton(content)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One dismiss button shared by both layouts. It always calls onDismiss, but its label depends
     * on state. It reads "later" only for an update offer not yet downloading, and "cancel"
     * otherwise, both during a download and for snapshots without a version. The button is
     * disabled while a cancel is under way, so onDismiss cannot be pressed again until a new
     * snapshot clears cancelling.
     */
    @Composable
    private fun DismissButton(content: Content) {
        TextButton(
            onClick = content.onDismiss,
            enabled = !content.cancelling,
        ) {
            Text(
                stringResource(
                    if (content.version.isNotBlank() && !content.downloading) {
                        R.string.update_later
                    } else {
                        R.string.cancel
                    },
                ),
            )
        }
    }
}
