package top.drararen.blackbox.app

import android.os.Bundle
import top.drararen.blackbox.fake.frameworks.BActivityManager

/** Tells the host which source shape (landscape, synthetic UI) a guest activity's display now has. */
object ArctrlSandboxSourceProfilePublisher {
    const val EVENT_TYPE = "arctrl_source_profile"

    @JvmStatic
    fun publish(displayId: Int, landscape: Boolean, syntheticUi: Boolean, source: String?): Boolean =
        BActivityManager.get().publishArctrlSandboxEvent(
            Bundle().apply {
                putString(ArctrlHostedImePolicy.EXTRA_EVENT_TYPE, EVENT_TYPE)
                putInt("display_id", displayId)
                putBoolean("landscape", landscape)
                putBoolean("synthetic_ui", syntheticUi)
                putString("source", source)
            },
        )
}
