/*
 * Holds text, icon and row lambdas that are passed as slot content, each built once when the
 * object initializes and reused after that. Lambdas with a RowScope receiver are laid out in a
 * row, which is how Material 3 button content is laid out. The plain lambdas fill title, text or
 * label slots. Most labels come from string resources, which are resolved during composition from
 * the current configuration, but a few use fixed literals. Several fields render identical content
 * under numbered names.
 */
package io.nortevo.arlinux

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsSetupScreenController {
    /**
     * Holds one string resource, looked up each time the lambda composes, so the text follows the
     * current locale.
     */
    val openAppStoreLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.open_app_store))
    }
    val saveInstanceNameLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_instance_name))
    }
    /**
     * Uses the app's own cancel string, as cancelLabel2 through cancelLabel4 do; cancelLabel5
     * reads the platform's cancel string instead, so its translation can differ.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    val renameInstanceLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.rename_instance))
    }
    val instanceNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.instance_name))
    }
    val renameInstanceDetailLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.rename_instance_detail))
    }
    /**
     * Drawn in the theme's error color to set it apart from other actions;
     * deleteInstanceErrorLabel shows the same text and color without a row receiver.
     */
    val deleteInstanceLabel: @Composable RowScope.() -> Unit = {
        Text(
                stringResource(R.string.delete_instance),
                color = MaterialTheme.colorScheme.error
        )
    }
    val cancelLabel2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    val deleteInstanceTitleLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_instance_title))
    }
    val reinstallInstanceLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reinstall_instance))
    }
    val cancelLabel3: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    /**
     * A literal glyph at 24 sp rather than a drawable, so its size scales with the user's font
     * size setting; infoIcon2 is identical.
     */
    val infoIcon: @Composable () -> Unit = {
        Text(text = "ⓘ", fontSize = 24.sp)
    }
    /**
     * Reads the platform's ok string rather than an app resource, so the system supplies its
     * translation; okLabel2 matches it.
     */
    val okLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.ok))
    }
    val installAndroidApkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.install_android_apk))
    }
    /**
     * Error-colored variant without a row receiver, for non-button slots; uninstallSandboxAppLabel
     * and uninstallSandboxAppLabel2 show the same text in the default color.
     */
    val uninstallSandboxAppErrorLabel: @Composable () -> Unit = {
        Text(
                stringResource(R.string.uninstall_sandbox_app),
                color = MaterialTheme.colorScheme.error
        )
    }
    val uninstallSandboxAppLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.uninstall_sandbox_app))
    }
    val cancelLabel4: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    val uninstallSandboxAppLabel2: @Composable () -> Unit = {
        Text(stringResource(R.string.uninstall_sandbox_app))
    }
    val renameInstanceLabel2: @Composable () -> Unit = {
        Text(stringResource(R.string.rename_instance))
    }
    val exportInstanceLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.export_instance))
    }
    val reinstallInstanceLabel2: @Composable () -> Unit = {
        Text(stringResource(R.string.reinstall_instance))
    }
    val deleteInstanceErrorLabel: @Composable () -> Unit = {
        Text(
                stringResource(R.string.delete_instance),
                color = MaterialTheme.colorScheme.error
        )
    }
    val addEnvironmentLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.add_environment))
    }
    /**
     * Overrides the default button text style with the theme's titleMedium typography.
     */
    val steamEntryLabel: @Composable RowScope.() -> Unit = {
        Text(
                stringResource(R.string.steam_entry),
                style = MaterialTheme.typography.titleMedium
        )
    }
    /**
     * Text, a 6 dp spacer and a 16 dp external-link icon share the onPrimaryContainer color, so
     * both parts match; the icon has no content description, so accessibility services read only
     * the text.
     */
    val usageGuideRow: @Composable RowScope.() -> Unit = {
        Text(
                stringResource(R.string.usage_guide),
                color = MaterialTheme.colorScheme.onPrimaryContainer
        )
        Spacer(modifier = Modifier.size(6.dp))
        Icon(
                painter = painterResource(R.drawable.ic_open_external),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
    }
    /**
     * A decorative 18 dp icon, an 8 dp gap and a fixed literal that stays untranslated in every
     * locale.
     */
    val biggerDroidRow: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_open_external), null, Modifier.size(18.dp))
        Spacer(modifier = Modifier.size(8.dp))
        Text("BiggerDroid")
    }
    /**
     * Same layout as biggerDroidRow, but with the heart drawable and another untranslated literal.
     */
    val buyMeCoffeeRow: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_support_heart), null, Modifier.size(18.dp))
        Spacer(modifier = Modifier.size(8.dp))
        Text("Buy me coffee")
    }
    /**
     * Shows the same literal as biggerDroidRow without the icon, for slots that are not rows.
     */
    val biggerDroidLabel: @Composable () -> Unit = {
        Text("BiggerDroid")
    }
    val biggerDroidIntroductionLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.biggerdroid_introduction))
    }
    val productWebsiteLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.product_website))
    }
    val cancelLabel5: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel))
    }
    val usbDisplayAuthorizeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.usb_display_authorize))
    }
    val infoIcon2: @Composable () -> Unit = {
        Text(text = "ⓘ", fontSize = 24.sp)
    }
    /**
     * Spaces the icon from the text with end padding on the icon instead of a Spacer, which gives
     * the same 8 dp gap as the other icon rows.
     */
    val rotateScreenRow: @Composable RowScope.() -> Unit = {
        Icon(
                painterResource(R.drawable.ic_rotate_screen),
                null,
                Modifier.padding(end = 8.dp)
        )
        Text(stringResource(R.string.rotate_screen))
    }
    val okLabel2: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.ok))
    }
    val spatialScreenLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.spatial_screen))
    }
    /**
     * The width and height labels are separate fields, so each slot gets its own stable instance.
     */
    val spatialWidthLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.spatial_width))
    }
    val spatialHeightLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.spatial_height))
    }
    val spatialShareDiagnosticsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.spatial_share_diagnostics))
    }
    val openDeveloperOptionsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.open_developer_options))
    }
}
