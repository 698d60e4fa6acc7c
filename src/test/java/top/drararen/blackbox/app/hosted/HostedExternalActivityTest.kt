package top.drararen.blackbox.app.hosted

import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test

/** Settings screens a hosted app opens always go to the phone, never into the sandbox. */
class HostedExternalActivityTest {
    @Test
    fun settingsScreensAreThePhones() {
        assertEquals(
            listOf(true, true, false),
            listOf(
                Intent("android.settings.APPLICATION_DETAILS_SETTINGS"),
                Intent().setComponent(ComponentName("com.android.settings", "com.android.settings.Settings")),
                Intent(Intent.ACTION_VIEW).setPackage("com.example.app"),
            ).map(HostedExternalActivity::isSystemSettings),
        )
    }
}
