/*
 * Makes a sandboxed app see a fixed source resolution instead of the real display. Each patch
 * method overwrites a window layout, DisplayInfo object, DisplayMetrics, size point, size range or
 * inset rect with sizes from ArctrlSandboxSourceProfile. None of them changes anything unless
 * ArctrlSandboxProcessState.shouldConstrainSourceResolution() is true. forceLandscape chooses
 * which orientation of the profile's sizes is used. clearDisplayManagerGlobalCaches uses
 * reflection to empty the display caches held by the DisplayManagerGlobal singleton.
 */
package top.drararen.blackbox.app

import android.graphics.Point
import android.graphics.Rect
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.WindowManager

import kotlin.jvm.JvmStatic

object ArctrlSandboxDisplayPatcher {
  /**
   * Set after the first successful DisplayInfo patch, so the info line is logged once for the life
   * of this object.
   */
  private var loggedDisplayInfoPatch = false

  @JvmStatic
  fun patchApplicationWindowLayoutParamsIfNeeded(
    attrs: WindowManager.LayoutParams?,
    forceLandscape: Boolean
  ) {
    if (attrs == null || !ArctrlSandboxProcessState.shouldConstrainSourceResolution()) return
    // Only types from FIRST_APPLICATION_WINDOW to LAST_APPLICATION_WINDOW are resized. Sub-windows
    // and system windows keep their own layout.
    if (!isTopLevelApplicationWindow(attrs.type)) return
    attrs.width = ArctrlSandboxSourceProfile.width(forceLandscape)
    attrs.height = ArctrlSandboxSourceProfile.height(forceLandscape)
    // Centering with zero offset and zero margins places the source-sized window in the middle of
    // its container. Leftover x, y or margins would shift it.
    attrs.gravity = Gravity.CENTER
    attrs.x = 0
    attrs.y = 0
    attrs.horizontalMargin = 0f
    attrs.verticalMargin = 0f
    // Clearing FLAG_LAYOUT_NO_LIMITS stops the window from extending past the display bounds.
    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS.inv()
  }

  @JvmStatic
  fun patchDisplayInfoIfNeeded(displayId: Int, displayInfo: Any?, forceLandscape: Boolean) {
    if (displayInfo == null || !ArctrlSandboxProcessState.shouldConstrainSourceResolution()) return
    val width = ArctrlSandboxSourceProfile.width(forceLandscape)
    val height = ArctrlSandboxSourceProfile.height(forceLandscape)
    // A reflection failure is logged with the display id and swallowed. Fields set before the
    // failure stay changed.
    runCatching {
      ArctrlSandboxReflection.setIntFieldIfPresent(displayInfo, "logicalWidth", width)
      ArctrlSandboxReflection.setIntFieldIfPresent(displayInfo, "logicalHeight", height)
      ArctrlSandboxReflection.setIntFieldIfPresent(displayInfo, "appWidth", width)
      ArctrlSandboxReflection.setIntFieldIfPresent(displayInfo, "appHeight", height)
      // The smallest nominal values both get the shorter side and the largest both get the longer
      // side. For example, a 1280x720 source gives 720/720 and 1280/1280.
      ArctrlSandboxReflection.setIntFieldIfPresent(displayInfo, "smallestNominalAppWidth", minOf(width, height))
      ArctrlSandboxReflection.setIntFieldIfPresent(displayInfo, "smallestNominalAppHeight", minOf(width, height))
      ArctrlSandboxReflection.setIntFieldIfPresent(displayInfo, "largestNominalAppWidth", maxOf(width, height))
      ArctrlSandboxReflection.setIntFieldIfPresent(displayInfo, "largestNominalAppHeight", maxOf(width, height))
      if (!loggedDisplayInfoPatch) {
        loggedDisplayInfoPatch = true
        ArctrlSandboxMirrorProjection.logInfo(
          "Patched BlackBox display info #$displayId as source ${ArctrlSandboxSourceProfile.label(forceLandscape)}"
        )
      }
    }.onFailure { throwable ->
      Log.w("ArctrlProjection", "Failed to patch display #$displayId for sandbox source: ${throwable.message}", throwable)
    }
  }

  @JvmStatic
  fun patchDisplayMetricsIfNeeded(metrics: DisplayMetrics?, forceLandscape: Boolean) {
    if (metrics == null || !ArctrlSandboxProcessState.shouldConstrainSourceResolution()) return
    ArctrlSandboxSourceProfile.applyDisplayMetrics(metrics, 1f, forceLandscape)
  }

  @JvmStatic
  fun patchDisplaySizePointIfNeeded(point: Point?, forceLandscape: Boolean) {
    if (point == null || !ArctrlSandboxProcessState.shouldConstrainSourceResolution()) return
    point.set(
      ArctrlSandboxSourceProfile.width(forceLandscape),
      ArctrlSandboxSourceProfile.height(forceLandscape),
    )
  }

  @JvmStatic
  fun patchDisplaySizeRangeIfNeeded(
    smallestSize: Point?,
    largestSize: Point?,
    forceLandscape: Boolean
  ) {
    // Unlike the other methods, there is no early null return here. Each point is set only if it
    // is non-null, so either one may be null.
    if (!ArctrlSandboxProcessState.shouldConstrainSourceResolution()) return
    val width = ArctrlSandboxSourceProfile.width(forceLandscape)
    val height = ArctrlSandboxSourceProfile.height(forceLandscape)
    val smallest = minOf(width, height)
    val largest = maxOf(width, height)
    // Both axes get the same value. Because min and max ignore order, forceLandscape does not
    // change the result: 1280x720 gives (720,720) and (1280,1280) either way.
    smallestSize?.set(smallest, smallest)
    largestSize?.set(largest, largest)
  }

  @JvmStatic
  fun patchStableInsetsIfNeeded(rect: Rect?) {
    if (rect == null || !ArctrlSandboxProcessState.shouldConstrainSourceResolution()) return
    // Stable insets are reported as zero in every direction.
    rect.set(0, 0, 0, 0)
  }

  private fun isTopLevelApplicationWindow(type: Int): Boolean {
    return type >= WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW &&
      type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW
  }

  @JvmStatic
  fun clearDisplayManagerGlobalCaches() {
    // A missing DisplayManagerGlobal class is ignored silently, and any other failure is logged.
    // Missing cache fields are skipped by clearCacheField.
    runCatching {
      val displayManagerGlobalClass =
        Class.forName("android.hardware.display.DisplayManagerGlobal")
      val global = displayManagerGlobalClass.getMethod("getInstance").invoke(null)
      clearCacheField(global, "mDisplayInfoCache")
      clearCacheField(global, "mDisplayCache")
    }.onFailure { throwable ->
      if (throwable is ClassNotFoundException) return@onFailure
      Log.w("ArctrlProjection", "Failed to clear DisplayManagerGlobal caches: ${throwable.message}", throwable)
    }
  }

  /**
   * Finds the named field, makes it accessible and calls a public no-argument clear() on the
   * object it holds. A null target, field or value means there is nothing to clear. A holder
   * without clear() throws NoSuchMethodException, which the caller's runCatching catches.
   */
  private fun clearCacheField(target: Any?, fieldName: String) {
    if (target == null) return
    val field = ArctrlSandboxReflection.findField(target.javaClass, fieldName) ?: return
    field.isAccessible = true
    val cache = field.get(target) ?: return
    cache.javaClass.getMethod("clear").invoke(cache)
  }
}
