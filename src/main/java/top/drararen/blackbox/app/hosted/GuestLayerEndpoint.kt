/*
 * Binder endpoint through which a guest creates, positions and removes rendered layers, each kept
 * by id in the guest's renderedLayers map and handled while holding that map's lock. Calls from
 * another uid throw on create but are silently ignored on place and remove.
 */
package top.drararen.blackbox.app.hosted

import android.graphics.Rect
import android.os.Binder
import android.os.Process
import android.view.Surface

internal class GuestLayerEndpoint(
    private val guest: HostedSurfaceView.Guest,
    private val output: HostedLayerOutput,
) : IHostedLayerOutput.Stub() {
    override fun create(id: Int, width: Int, height: Int, video: Boolean): Surface {
        // Only the own process may create layers, at most 8192 pixels per side and 32 layers in total.
        check(Binder.getCallingUid() == Process.myUid())
        require(width in 1..8192 && height in 1..8192)
        return synchronized(guest.renderedLayers) {
            // Creation fails once layers are closed, when 32 layers exist, or when the id is
            // already taken, so an id must be removed before it can be reused.
            check(!guest.layersClosed && guest.renderedLayers.size < 32 && id !in guest.renderedLayers)
            output.create(width, height, video).also { guest.renderedLayers[id] = it }.surface
        }
    }

    override fun place(id: Int, bounds: Rect, clip: Rect, order: Long) {
        if (Binder.getCallingUid() != Process.myUid()) return
        synchronized(guest.renderedLayers) { guest.renderedLayers[id]?.place(bounds, clip, order) }
    }

    override fun remove(id: Int) {
        if (Binder.getCallingUid() != Process.myUid()) return
        synchronized(guest.renderedLayers) { guest.renderedLayers.remove(id)?.close() }
    }
}
