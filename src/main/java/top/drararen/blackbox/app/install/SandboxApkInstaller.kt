/*
 * Links imports to the rest of the app: the importer calls packageImported, and listeners
 * registered here then run on the main thread.
 */
package top.drararen.blackbox.app.install

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/** Launches the sandbox APK installer and notifies same-process observers of completed imports. */
object SandboxApkInstaller {
    /**
     * A Runnable added twice is held only once. Dispatch iterates over a snapshot, so a listener
     * may close its own registration while it runs.
     */
    private val catalogListeners = CopyOnWriteArraySet<Runnable>()
    private val main = Handler(Looper.getMainLooper())

    fun intent(context: Context): Intent =
        Intent(context, SandboxApkInstallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun observeCatalogChanges(listener: Runnable): AutoCloseable {
        catalogListeners.add(listener)
        return AutoCloseable { catalogListeners.remove(listener) }
    }

    internal fun packageImported() {
        main.post { catalogListeners.forEach(Runnable::run) }
    }
}
