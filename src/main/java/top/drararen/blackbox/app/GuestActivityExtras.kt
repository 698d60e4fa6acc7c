package top.drararen.blackbox.app

import android.content.Intent
import android.os.Bundle

/**
 * A guest's extras travel through the host's proxy activities packed in one bundle, so the host
 * never unparcels the guest's own classes; they are unpacked again with the guest's class loader.
 */
object GuestActivityExtras {
    const val EXTRA_GUEST_EXTRAS = "top.drararen.blackbox.extra.GUEST_EXTRAS"

    /** Packs the intent's extras and puts the launch template's extras in their place. */
    @JvmStatic
    fun wrap(intent: Intent, templateExtras: Bundle?) {
        if (intent.hasExtra(EXTRA_GUEST_EXTRAS)) return
        val guest = intent.extras ?: Bundle()
        intent.replaceExtras(Bundle(templateExtras ?: Bundle()).apply { putBundle(EXTRA_GUEST_EXTRAS, guest) })
    }

    /** Puts the packed guest extras back, read with the guest's class loader. */
    @JvmStatic
    fun restore(intent: Intent, classLoader: ClassLoader?) {
        @Suppress("DEPRECATION")
        val guest = intent.getBundleExtra(EXTRA_GUEST_EXTRAS) ?: return
        if (classLoader != null) guest.classLoader = classLoader
        intent.replaceExtras(guest)
    }

    /** Unpacks the guest extras for a launch outside the sandbox, which reads them with its own classes. */
    @JvmStatic
    fun restoreForExternalLaunch(intent: Intent) {
        restore(intent, intent.javaClass.classLoader)
    }
}
