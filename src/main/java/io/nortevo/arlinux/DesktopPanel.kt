package io.nortevo.arlinux

import android.app.Activity

/** Desktop window hosting the shortcuts, apps, settings and tasks pages. */
class DesktopPanel(
    private val activity: Activity,
    private val socket: String,
    private val settings: HostedAppHost.SettingsHandler,
    private val macApps: MacAppsController,
    private val launchAndroid: (String, (String) -> Unit, (String) -> Unit) -> Unit,
) : AutoCloseable {
    private var page = "apps"
    private var window: AndroidViewWindow? = null
    private var content: DesktopPanelView? = null
    /**
     * Stored even with no view yet, so the factory can apply it later.
     */
    var controlInset = 0
        set(width) {
            field = width
            content?.setControlInset(width)
        }

    fun open(requestedPage: String = "apps", toggle: Boolean = false) {
        // Any other page name throws IllegalArgumentException.
        require(requestedPage in setOf("shortcuts", "apps", "settings", "tasks"))
        // Toggle closes only a focused panel. Otherwise it opens or refocuses.
        if (toggle && window?.hasDesktopFocus() == true) return close()
        // Set before creation so the factory below shows the requested page.
        page = requestedPage
        if (window == null) {
            window = AndroidViewWindow(
                activity = activity,
                socket = socket,
                title = activity.getString(R.string.desktop_panel),
                appId = "org.arlinux.Applications",
                factory = { display ->
                    DesktopPanelView(
                        display,
                        activity,
                        settings,
                        launchAndroid,
                        macApps,
                        ::close,
                    ).also {
                        // The view may be created after the inset and page were set, so both are
                        // applied here.
                        content = it
                        it.setControlInset(controlInset)
                        it.showPage(page)
                    }
                },
                onClose = {
                    window = null
                    content = null
                },
                initialWidth = 240,
            )
        } else {
            // An open window switches page and comes to the front.
            content?.showPage(requestedPage)
            window?.activate()
        }
    }

    fun window(): AndroidViewWindow? = window
    fun settingsChanged() = content?.settingsChanged() ?: Unit
    /**
     * Both methods do nothing when no window is open.
     */
    override fun close() = window?.close() ?: Unit
}
