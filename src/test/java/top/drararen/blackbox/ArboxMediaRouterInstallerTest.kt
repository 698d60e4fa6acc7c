package top.drararen.blackbox

import android.content.Context
import android.media.MediaRouter
import android.os.Binder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import top.drararen.blackbox.core.ArboxMediaRouterInstaller

@RunWith(RobolectricTestRunner::class)
class ArboxMediaRouterInstallerTest {
    @Test
    fun theProxyReplacesTheHiddenMediaRouterService() {
        val app = RuntimeEnvironment.getApplication()
        val proxy = Binder()
        assertEquals("skipped:null-proxy", ArboxMediaRouterInstaller.installAfterBindApplication(null))
        // The router's hidden static state exists once a MediaRouter was made.
        app.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
        assertEquals("installed", ArboxMediaRouterInstaller.installAfterBindApplication(proxy))

        val static = MediaRouter::class.java.getDeclaredField("sStatic").apply { isAccessible = true }.get(null)
        val service = static.javaClass.getDeclaredField("mMediaRouterService").apply { isAccessible = true }.get(static)
        assertSame(proxy, (service as android.os.IInterface).asBinder())
    }
}
