/*
 * Runs the sandbox install flow. It opens the system document picker, runs SandboxApkImporter on a
 * background thread, and shows progress, success or failure in SandboxApkInstallView. Three fields
 * carry the state across recreation: installing, outcome (0 nothing shown, 1 success, -1 failure)
 * and detail, the text shown under the title. The layout is attached only once there is something
 * to show, so the activity has no content while the picker is open.
 */
package top.drararen.blackbox.app.install

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import top.drararen.blackbox.R

@Suppress("DEPRECATION")
class SandboxApkInstallActivity : Activity() {
    private lateinit var content: SandboxApkInstallView
    private var installing = false
    private var outcome = 0
    private var detail = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(11, 16, 20)
        window.navigationBarColor = Color.rgb(11, 16, 20)
        content = SandboxApkInstallView(this)
        // A saved installing flag means the worker thread belonged to a destroyed instance, and
        // its result can never arrive here. The interrupted failure is shown instead.
        if (savedInstanceState?.getBoolean(STATE_INSTALLING) == true) {
            showFailure(IllegalStateException(getString(R.string.sandbox_apk_interrupted)))
            return
        }
        outcome = savedInstanceState?.getInt(STATE_OUTCOME) ?: 0
        detail = savedInstanceState?.getString(STATE_DETAIL).orEmpty()
        render()
        // The picker opens only on first creation; after recreation, the restored screen stays.
        if (savedInstanceState == null) chooseDocument()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_INSTALLING, installing)
        outState.putInt(STATE_OUTCOME, outcome)
        outState.putString(STATE_DETAIL, detail)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Activity result belongs to this isolated installer")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_IMPORT) return
        val clipData = data?.clipData
        // A multiple selection arrives in clipData, and a single pick arrives in data.
        val uris = when {
            clipData != null -> List(clipData.itemCount) { clipData.getItemAt(it).uri }
            data?.data != null -> listOfNotNull(data.data)
            else -> emptyList()
        }
        if (resultCode != RESULT_OK || uris.isEmpty()) {
            // Cancelling the first pick closes the activity, while cancelling a retry leaves the
            // earlier result on screen.
            if (outcome == 0) finish()
            return
        }
        installing = true
        outcome = 0
        render()
        // Copying and parsing run off the main thread. The callback drops the result if the
        // activity is already finishing or destroyed.
        Thread {
            val result = runCatching { SandboxApkImporter.importDocuments(applicationContext, uris) }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                installing = false
                result.fold(
                    onSuccess = {
                        outcome = 1
                        detail = getString(R.string.sandbox_apk_open_hint, it)
                        render()
                    },
                    onFailure = ::showFailure
                )
            }
        }.start()
    }

    private fun chooseDocument() {
        val request = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "application/vnd.android.package-archive"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            // On Pico devices, route the request to the system DocumentsUI picker.
            if (Build.MANUFACTURER.equals("Pico", ignoreCase = true)) {
                setPackage("com.android.documentsui")
            }
        }
        try {
            startActivityForResult(request, REQUEST_IMPORT)
        } catch (error: Exception) {
            // If the picker cannot be started, for example when no activity handles the request,
            // the error appears on the failure screen.
            showFailure(error)
        }
    }

    private fun render() {
        // With no import running and no outcome, nothing is drawn. setContentView runs only on the
        // first call that draws.
        if (!installing && outcome == 0) return
        if (content.parent == null) setContentView(content)
        val state = when {
            installing -> R.string.sandbox_apk_installing to getString(R.string.sandbox_apk_installing_hint)
            outcome == 1 -> R.string.sandbox_apk_installed to detail
            else -> R.string.sandbox_apk_failed to detail
        }
        // After success, the action button finishes the activity; after failure, it reopens the
        // picker.
        val action = if (outcome == 1) R.string.sandbox_apk_done else R.string.sandbox_apk_retry
        content.showState(
            titleRes = state.first,
            description = state.second,
            busy = installing,
            outcome = outcome,
            actionRes = action
        ) {
            if (outcome == 1) finish() else chooseDocument()
        }
    }

    private fun showFailure(error: Throwable) {
        installing = false
        outcome = -1
        // An exception without a message shows its simple class name.
        detail = error.message ?: error.javaClass.simpleName
        render()
    }

    companion object {
        private const val REQUEST_IMPORT = 1
        private const val STATE_INSTALLING = "installing"
        private const val STATE_OUTCOME = "outcome"
        private const val STATE_DETAIL = "detail"
    }
}
