package top.drararen.blackbox.app.hosted

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources

/**
 * Base context of a hosted input method service. Its resources follow the hosted viewport instead
 * of the process's display; configure updates them in place, so objects that already hold them see
 * the new configuration.
 */
class HostedImeContext(base: Context, viewport: Configuration) : ContextWrapper(base) {
    private val hostedResources: Resources = base.createConfigurationContext(viewport).resources

    override fun getResources(): Resources = hostedResources

    @Suppress("DEPRECATION")
    fun configure(viewport: Configuration) {
        hostedResources.updateConfiguration(viewport, hostedResources.displayMetrics)
    }
}
