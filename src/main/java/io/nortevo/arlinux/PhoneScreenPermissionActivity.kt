/*
 * Asks the user for screen-capture consent and hands the grant to PhoneScreenService through a
 * foreground-service start. onCreate records the pending state and launches the system capture
 * intent, using a default-display config on Android 14 and later. The result callback records
 * "starting" or "denied" and finishes the activity in both cases. The launcher is registered in a
 * property initializer, before the activity starts, as registerForActivityResult requires.
 */
package io.nortevo.arlinux

import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * MediaProjection capture-intent handoff. The prompt is skipped when capture
 * is already active or the activity is being recreated.
 */
internal class PhoneScreenPermissionActivity : ComponentActivity() {

    private val authorize: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val intent = result.data
        // Cancellation or a missing data Intent counts as denied; otherwise both the result code
        // and the data Intent are forwarded as extras.
        if (result.resultCode == RESULT_OK && intent != null) {
            PhoneScreenService.setCaptureState("starting")
            startForegroundService(
                Intent(this, PhoneScreenService::class.java)
                    .putExtra("resultCode", result.resultCode)
                    .putExtra("data", intent),
            )
        } else PhoneScreenService.setCaptureState("denied")
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the earlier request's result still reaches the re-registered launcher, so
        // launching again would show a second prompt.
        if (savedInstanceState != null) return
        // When capture is already running, the activity finishes without changing the capture
        // state.
        if (PhoneScreenService.active()) {
            finish()
            return
        }
        PhoneScreenService.setCaptureState("pending")
        val manager = getSystemService(MediaProjectionManager::class.java)
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            manager.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay(),
            )
        } else manager.createScreenCaptureIntent()
        authorize.launch(intent)
    }
}
