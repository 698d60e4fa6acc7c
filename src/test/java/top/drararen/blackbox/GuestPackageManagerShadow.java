package top.drararen.blackbox;

import android.app.ActivityThread;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host adaptation: Robolectric's ActivityThread answers getPackageManager() with its own proxy and ignores
 * sPackageManager, which a device's ActivityThread returns once set. A sandbox guest process sets it to its
 * package service (ArboxBinderProxyInstaller); this shadow lets that answer through, as a device does.
 * Tests that start a guest call {@link #leaveGuest()} after each test: every process shares this JVM, and
 * Robolectric calls no resetter of a shadow added in its configuration.
 */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class GuestPackageManagerShadow extends ShadowActivityThread {
    @Implementation
    public static Object getPackageManager() {
        Object installed = ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager");
        return installed != null ? installed : ShadowActivityThread.getPackageManager();
    }

    /** Drops the guest's package service, and gives the main thread back the context class loader that binding
     * the guest app replaced with the app's (null here). */
    public static void leaveGuest() {
        ReflectionHelpers.setStaticField(ActivityThread.class, "sPackageManager", null);
        Thread.currentThread().setContextClassLoader(GuestPackageManagerShadow.class.getClassLoader());
    }
}
