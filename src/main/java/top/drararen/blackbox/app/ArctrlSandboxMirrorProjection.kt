/*
 * Gives Java callers one static entry point, since every method is @JvmStatic. Almost every method
 * forwards to ArctrlSandboxActivitySourceController, ArctrlSandboxProcessState or
 * ArctrlSandboxDisplayPatcher. The display patch wrappers fill in forceLandscape from
 * ArctrlSandboxActivitySourceController.currentForceLandscape(), so callers pass only the object
 * to patch. The pinned getters expose values held in the process state.
 * shouldUseShizukuForCurrentCall combines the pinned flag with a lookup keyed by the Binder
 * caller's pid. The object also holds the shared log tag and the logging helpers used elsewhere,
 * such as by ArctrlSandboxDisplayPatcher for its first DisplayInfo patch.
 */
package top.drararen.blackbox.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.graphics.Rect
import android.os.Binder
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import kotlin.jvm.JvmStatic

import top.drararen.blackbox.core.system.BProcessManagerService

@Suppress("unused")
object ArctrlSandboxMirrorProjection {
  /**
   * ArctrlSandboxDisplayPatcher logs its warnings under this same literal tag.
   */
  const val TAG = "ArctrlProjection"

  @JvmStatic
  fun configureVirtualProcessSourceMirror(activityInfo: ActivityInfo?) {
    ArctrlSandboxActivitySourceController.configureVirtualProcessSourceMirror(activityInfo)
  }

  @JvmStatic
  fun shouldForceLandscape(activityInfo: ActivityInfo?): Boolean {
    return ArctrlSandboxActivitySourceController.shouldForceLandscape(activityInfo)
  }

  /**
   * This overload leaves the constrained-resolution decision to the controller. The next overload
   * passes it in explicitly.
   */
  @JvmStatic
  fun publishSourceProfileForActivityInfo(activityInfo: ActivityInfo?, displayId: Int) {
    ArctrlSandboxActivitySourceController.publishSourceProfileForActivityInfo(activityInfo, displayId)
  }

  @JvmStatic
  fun publishSourceProfileForActivityInfo(
    activityInfo: ActivityInfo?,
    displayId: Int,
    sourceResolutionConstrained: Boolean,
  ) {
    ArctrlSandboxActivitySourceController.publishSourceProfileForActivityInfo(
      activityInfo,
      displayId,
      sourceResolutionConstrained,
    )
  }

  @JvmStatic
  fun publishSourceProfileForForegroundActivity(activity: Activity?): Boolean {
    return ArctrlSandboxActivitySourceController.publishSourceProfileForForegroundActivity(activity)
  }

  @JvmStatic
  fun applyActivitySourceProfile(
    activity: Activity?,
    forceLandscape: Boolean,
    requestedOrientation: Int,
  ) {
    ArctrlSandboxActivitySourceController.applyActivitySourceProfile(
      activity,
      forceLandscape,
      requestedOrientation,
    )
  }

  @JvmStatic
  fun patchActivitySourceResourcesIfNeeded(activity: Activity?): Boolean {
    return ArctrlSandboxActivitySourceController.patchActivitySourceResourcesIfNeeded(activity)
  }

  /**
   * This overload also passes the ActivityInfo, instead of letting the controller work from the
   * activity alone.
   */
  @JvmStatic
  fun patchActivitySourceResourcesIfNeeded(
    activity: Activity?,
    activityInfo: ActivityInfo?,
  ): Boolean {
    return ArctrlSandboxActivitySourceController.patchActivitySourceResourcesIfNeeded(
      activity,
      activityInfo,
    )
  }

  @JvmStatic
  fun shouldConstrainSourceResolution(): Boolean {
    return ArctrlSandboxProcessState.shouldConstrainSourceResolution()
  }

  /**
   * Decides from the given intent, while the overload above uses only process state.
   */
  @JvmStatic
  fun shouldConstrainSourceResolution(intent: Intent?): Boolean {
    return ArctrlSandboxProcessState.shouldConstrainSourceResolution(intent)
  }

  @JvmStatic
  fun hostRequestedOrientation(requestedOrientation: Int, forceLandscape: Boolean): Int {
    return ArctrlSandboxActivitySourceController.hostRequestedOrientation(
      requestedOrientation,
      forceLandscape,
    )
  }

  @JvmStatic
  fun sanitizeHostRequestedOrientation(requestedOrientation: Int): Int {
    return ArctrlSandboxActivitySourceController.sanitizeHostRequestedOrientation(
      requestedOrientation,
    )
  }

  /**
   * This overload also passes the activity token to the controller, along with the orientation.
   */
  @JvmStatic
  fun sanitizeHostRequestedOrientation(
    activityToken: Any?,
    requestedOrientation: Int,
  ): Int {
    return ArctrlSandboxActivitySourceController.sanitizeHostRequestedOrientation(
      activityToken,
      requestedOrientation,
    )
  }

  @JvmStatic
  fun setFullWidthContentLayout(
    activity: Activity?,
    enabled: Boolean,
    width: Int,
    height: Int,
  ): Boolean {
    return ArctrlSandboxActivitySourceController.setFullWidthContentLayout(
      activity,
      enabled,
      width,
      height,
    )
  }

  @JvmStatic
  fun shouldUseSourceWindowCoordinates(activity: Activity?): Boolean {
    return ArctrlSandboxActivitySourceController.shouldUseSourceWindowCoordinates(activity)
  }

  @JvmStatic
  fun logDebug(message: String) {
    Log.d(TAG, message)
  }

  @JvmStatic
  fun logInfo(message: String) {
    Log.i(TAG, message)
  }

  @JvmStatic
  fun logWarning(message: String) {
    Log.w(TAG, message)
  }

  @JvmStatic
  fun shouldPatchVirtualProcess(): Boolean {
    return ArctrlSandboxProcessState.shouldPatchVirtualProcess()
  }

  /**
   * The pinned flag wins first. Otherwise the method asks BProcessManagerService for the pin state
   * of Binder.getCallingPid(). That is the pid of the process making the current incoming binder
   * call, or this process's own pid outside a binder call. Any exception is logged as a warning
   * and the result is false.
   */
  @JvmStatic
  fun shouldUseShizukuForCurrentCall(): Boolean {
    if (pinnedUsingShizuku()) return true
    return runCatching {
      BProcessManagerService.get().sandboxPinStateForCaller(Binder.getCallingPid()).isUsingShizuku
    }.getOrElse { throwable ->
      logWarning("Failed to resolve caller Shizuku pin state: ${throwable.message}")
      false
    }
  }

  @JvmStatic
  fun patchVirtualProcessResources(context: Context?) {
    ArctrlSandboxActivitySourceController.patchVirtualProcessResources(context)
  }

  /**
   * Always returns baseContext unchanged, with no wrapping.
   */
  @JvmStatic
  fun wrapBlackBoxUiBaseContextIfNeeded(baseContext: Context?): Context? {
    return baseContext
  }

  /**
   * Each pinned getter reads ArctrlSandboxProcessState on every call, and nothing is cached here.
   */
  @JvmStatic
  fun pinnedControlSessionId(): Int = ArctrlSandboxProcessState.controlSessionId()

  @JvmStatic
  fun pinnedControlHostWidth(): Int = ArctrlSandboxProcessState.controlHostWidth()

  @JvmStatic
  fun pinnedControlHostHeight(): Int = ArctrlSandboxProcessState.controlHostHeight()

  @JvmStatic
  fun pinnedStereoRenderMode(): Int = ArctrlSandboxProcessState.stereoRenderMode()

  @JvmStatic
  fun pinnedLaunchDisplayId(): Int = ArctrlSandboxProcessState.launchDisplayId()

  @JvmStatic
  fun pinnedSourceDisplayId(): Int = ArctrlSandboxProcessState.sourceDisplayId()

  @JvmStatic
  fun pinnedUsingShizuku(): Boolean = ArctrlSandboxProcessState.usingShizuku()

  @JvmStatic
  fun pinnedSourceResolutionConstrained(): Boolean =
    ArctrlSandboxProcessState.sourceResolutionConstrained()

  @JvmStatic
  fun pinnedSandboxProjectionEnabled(): Boolean = ArctrlSandboxProcessState.projectionEnabled()

  @JvmStatic
  fun pinnedSandboxMainDisplayMirror(): Boolean = ArctrlSandboxProcessState.mainDisplayMirror()

  @JvmStatic
  fun pinnedSandboxAudioCaptureEnabled(): Boolean = ArctrlSandboxProcessState.audioCaptureEnabled()

  /**
   * Both intents are ignored, because pinning is taken from process state alone.
   */
  @JvmStatic
  fun pinVirtualProcessDisplayIfNeeded(stubIntent: Intent?, targetIntent: Intent?) {
    ArctrlSandboxProcessState.pinIfNeeded()
  }

  @JvmStatic
  fun normalizeCurrentProcessActivityFlagsIfNeeded(intent: Intent?) {
    ArctrlSandboxProcessState.normalizeCurrentProcessActivityFlagsIfNeeded(intent)
  }

  /**
   * Forwards to applyPinnedLaunchOptionsIfNeeded, which receives the intent unchanged.
   */
  @JvmStatic
  fun applyPinnedLaunchDisplayIfNeeded(intent: Intent?) {
    ArctrlSandboxProcessState.applyPinnedLaunchOptionsIfNeeded(intent)
  }

  /**
   * The orientation is read at call time, so a change in the controller's current forceLandscape
   * affects the very next patch.
   */
  @JvmStatic
  fun patchApplicationWindowLayoutParamsIfNeeded(attrs: WindowManager.LayoutParams?) {
    ArctrlSandboxDisplayPatcher.patchApplicationWindowLayoutParamsIfNeeded(
      attrs,
      ArctrlSandboxActivitySourceController.currentForceLandscape(),
    )
  }

  @JvmStatic
  fun patchDisplayInfoIfNeeded(displayId: Int, displayInfo: Any?) {
    ArctrlSandboxDisplayPatcher.patchDisplayInfoIfNeeded(
      displayId,
      displayInfo,
      ArctrlSandboxActivitySourceController.currentForceLandscape(),
    )
  }

  @JvmStatic
  fun patchDisplayMetricsIfNeeded(metrics: DisplayMetrics?) {
    ArctrlSandboxDisplayPatcher.patchDisplayMetricsIfNeeded(
      metrics,
      ArctrlSandboxActivitySourceController.currentForceLandscape(),
    )
  }

  @JvmStatic
  fun patchDisplaySizePointIfNeeded(point: Point?) {
    ArctrlSandboxDisplayPatcher.patchDisplaySizePointIfNeeded(
      point,
      ArctrlSandboxActivitySourceController.currentForceLandscape(),
    )
  }

  @JvmStatic
  fun patchDisplaySizeRangeIfNeeded(smallestSize: Point?, largestSize: Point?) {
    ArctrlSandboxDisplayPatcher.patchDisplaySizeRangeIfNeeded(
      smallestSize,
      largestSize,
      ArctrlSandboxActivitySourceController.currentForceLandscape(),
    )
  }

  /**
   * Insets are cleared the same way in either orientation, so no forceLandscape is passed.
   */
  @JvmStatic
  fun patchStableInsetsIfNeeded(rect: Rect?) {
    ArctrlSandboxDisplayPatcher.patchStableInsetsIfNeeded(rect)
  }
}
