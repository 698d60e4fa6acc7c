/*
 * Draws frames from ArboxArGlassesCameraFrameWriter into the given surface with a canvas-only
 * producer, and returns a Closeable whose close stops it.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.view.Surface
import java.io.Closeable

object ArboxCameraReplacementSurfacePreview {
    @JvmStatic
    fun start(context: Context, surface: Surface, onStatus: (String) -> Unit): Closeable {
        val producer = ArboxSurfaceFrameProducer.canvasOnly(
            surface,
            ArboxArGlassesCameraFrameWriter.factory(context, onStatus),
        )
        producer.start()
        return Closeable { producer.stop() }
    }
}
