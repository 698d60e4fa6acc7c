package top.drararen.blackbox.core

import android.view.Surface
import java.nio.ByteBuffer

/** The sandbox's native side, in libarlinux. */
object NativeCore {
    @Volatile
    private var hiddenApiOpen = false

    init {
        System.loadLibrary("arlinux")
    }

    /** Lifts the hidden API policy once per process; later calls return at once. */
    @JvmStatic
    fun ensureHiddenApiAccess() {
        if (hiddenApiOpen) return
        hiddenApiOpen = disableHiddenApi()
    }

    @JvmStatic external fun disableHiddenApi(): Boolean

    /** Reserves the page a guest process ":pN" relays binder traffic through. */
    @JvmStatic external fun reserveGuestRelayPage(): Boolean

    /** "descriptor|method|canonicalCode" records, one a line, of the binder routes native code handles. */
    @JvmStatic external fun getBinderRouteDeclarations(): String

    /** Hands the platform codes ("descriptor|method|platformCode" lines) to native code; returns its report. */
    @JvmStatic external fun configureBinderPlatformCodes(declarations: String): String

    @JvmStatic external fun installChromiumSeccompCompat(): String

    @JvmStatic external fun startBinderTransportSupervisor(socketPath: String): String

    @JvmStatic external fun publishOpenXrSurfaceGeneration(page: ByteBuffer, generation: Int)

    @JvmStatic external fun publishOpenXrInput(page: ByteBuffer, generation: Long, buttons: Int, axes: FloatArray)

    @JvmStatic external fun setNrSdkInputPage(page: ByteBuffer?)

    @JvmStatic external fun setNrSdkSurface(surface: Surface?)

    @JvmStatic external fun setNrSdkTableDrop(metres: Float)
}
