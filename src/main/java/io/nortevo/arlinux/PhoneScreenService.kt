/*
 * Mirrors the phone screen through a MediaProjection into a virtual display that draws into an
 * ImageReader, and returns single screenshots as Bitmaps on request. onStartCommand builds the
 * foreground notification and the projection, then creates the reader and display on the worker
 * HandlerThread, where all frame, reader and request state is later changed. Each new frame
 * replaces the held latest image. screenshot() posts a request that is filled from the current
 * frame or the next one, waiting up to four seconds. Size changes rebuild the reader at no more
 * than 1920 pixels per side, and the companion's instance and captureState report whether capture
 * is active, stopped or failed.
 */
package io.nortevo.arlinux

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import android.view.Display
import android.view.WindowManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.Pair
import kotlin.math.max
import kotlin.math.min

class PhoneScreenService : Service() {
  private val thread = HandlerThread("arlinux-phone-screen")
  private lateinit var worker: Handler
  private var projection: MediaProjection? = null
  private var display: VirtualDisplay? = null
  private var reader: ImageReader? = null
  /**
   * Most recent frame, owned here and closed when replaced, on resize and on destroy; only touched
   * on the worker thread.
   */
  private var latest: Image? = null
  /**
   * The single pending screenshot request; while it is set, further requests are rejected.
   */
  private var waiting: CompletableFuture<Bitmap>? = null
  private var size = Pair(0, 0)
  private var density = 0
  /**
   * Volatile because screenshot callers and the main thread read these flags while the worker
   * writes them.
   */
  @Volatile private var ready = false
  @Volatile private var stopping = false

  override fun onCreate() {
    super.onCreate()
    thread.start()
    worker = Handler(thread.looper)
  }

  @SuppressLint("InlinedApi")
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // STOP arrives from the notification's stop action built below.
    if (intent?.action == STOP) {
      stopSelf()
      return START_NOT_STICKY
    }
    // A second start while a projection exists leaves the running capture untouched.
    if (projection != null) return START_NOT_STICKY
    val data = intent?.getParcelableExtra<Intent>("data") ?: run {
      stopSelf()
      return START_NOT_STICKY
    }
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(CHANNEL, getString(R.string.phone_screen_capture), NotificationManager.IMPORTANCE_LOW)
    )
    val stop = PendingIntent.getService(
      this, 0, Intent(this, javaClass).setAction(STOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_largedroid)
      .setContentTitle(getString(R.string.phone_screen_capture))
      .setContentText(getString(R.string.phone_screen_capture_description))
      .setOngoing(true)
      .addAction(
        Notification.Action.Builder(
          null, getString(R.string.phone_screen_capture_stop), stop
        ).build()
      )
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        2301, notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
      )
    } else {
      startForeground(2301, notification)
    }
    try {
      density = resources.configuration.densityDpi
      val projection = getSystemService(MediaProjectionManager::class.java)
        .getMediaProjection(intent.getIntExtra("resultCode", 0), data)
        ?: throw IllegalStateException("Screen sharing authorization failed")
      this.projection = projection
      projection.registerCallback(callback, worker)
      // The screen size is read on the calling thread, while the reader and display are created on
      // the worker so all image state stays on one thread.
      val screen = screenSize()
      worker.post {
        // onDestroy may have run before this post executes; if so, no display is created.
        if (stopping) return@post
        try {
          // With size still (0, 0) this always builds the first reader, which createVirtualDisplay
          // needs through reader!!.
          resize(screen.first, screen.second)
          display = projection.createVirtualDisplay(
            "LargeDroid phone screen", size.first, size.second, density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader!!.surface, null, worker
          )
          // ready turns true only once the display exists, so screenshot() never reaches a missing
          // reader.
          ready = true
          instance = this
          captureState = "active"
        } catch (error: Exception) {
          startupFailed(error)
        }
      }
      getSystemService(DisplayManager::class.java)
        .registerDisplayListener(displayListener, worker)
    } catch (error: Exception) {
      startupFailed(error)
    }
    return START_NOT_STICKY
  }

  @Suppress("DEPRECATION")
  private fun screenSize(): Pair<Int, Int> {
    val window = getSystemService(WindowManager::class.java)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val bounds = window.maximumWindowMetrics.bounds
      Pair(bounds.width(), bounds.height())
    } else {
      val point = Point()
      window.defaultDisplay.getRealSize(point)
      Pair(point.x, point.y)
    }
  }

  /**
   * The longer side is scaled down to MAX_DIMENSION and never up. For example, 1080x2400 gives a
   * scale of 0.8 and a target of 864x1920, while 720x1280 stays 720x1280. An unchanged target
   * returns early, so repeated size events do not rebuild the reader.
   */
  private fun resize(width: Int, height: Int) {
    if (width <= 0 || height <= 0) return
    val scale = MAX_DIMENSION.toDouble() / max(width, height)
    val target = Pair(
      max(1, (width * min(1.0, scale)).toInt()),
      max(1, (height * min(1.0, scale)).toInt())
    )
    if (target == size) return
    val next = ImageReader.newInstance(
      target.first, target.second, PixelFormat.RGBA_8888, 3
    )
    next.setOnImageAvailableListener(
      { reader ->
        try {
          // acquireLatestImage skips older queued frames and gives null when none is ready.
          val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
          // The previous frame is closed so the reader, limited to 3 images, can keep delivering.
          latest?.close()
          latest = image
          // A request that found no frame yet is completed from this one.
          waiting?.let { finishScreenshot(it) }
        } catch (error: Exception) {
          fail(error)
        }
      },
      worker
    )
    // On a rebuild, the display is detached from the old reader's surface before that reader and
    // its frame are closed, then resized and attached to the new surface. On the first call
    // display is null, so only the reader is swapped.
    display?.setSurface(null)
    latest?.close()
    latest = null
    reader?.close()
    reader = next
    size = target
    display?.resize(size.first, size.second, density)
    display?.setSurface(next.surface)
  }

  /**
   * A resize error counts as fatal and ends the service.
   */
  private fun updateSize(width: Int, height: Int) {
    if (stopping) return
    try {
      resize(width, height)
    } catch (error: Exception) {
      startupFailed(error)
    }
  }

  /**
   * Marks capture as failed, fails any pending screenshot and stops the service; onDestroy keeps
   * the "failed" state.
   */
  private fun startupFailed(error: Exception) {
    ready = false
    captureState = "failed"
    Log.e("ArlinuxPhoneScreen", "Screen sharing failed", error)
    fail(error)
    stopSelf()
  }

  /**
   * A result already done, for example cancelled after a timeout, is only cleared. With no frame
   * yet, waiting stays set so the next frame completes it.
   */
  private fun finishScreenshot(result: CompletableFuture<Bitmap>) {
    if (result.isDone) {
      if (waiting === result) waiting = null
      return
    }
    val image = latest ?: return
    var padded: Bitmap? = null
    try {
      val plane = image.planes[0]
      if (plane.pixelStride != 4) {
        throw IllegalStateException("Unsupported phone screen pixel format")
      }
      // Rows may carry padding beyond width*4 bytes, so the bitmap is as wide as rowStride/4 to
      // take the whole buffer, then cropped. For example, width 864 with rowStride 3520 gives 880
      // columns, cropped to 864.
      padded = Bitmap.createBitmap(
        plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888
      )
      plane.buffer.rewind()
      padded.copyPixelsFromBuffer(plane.buffer)
      val screen = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
      // createBitmap can hand back the same bitmap when the crop covers it all; padded is nulled
      // so the finally block does not recycle the result.
      if (screen === padded) padded = null
      if (!result.complete(screen)) screen.recycle()
    } catch (error: Exception) {
      result.completeExceptionally(error)
    } finally {
      padded?.recycle()
      if (waiting === result) waiting = null
    }
  }

  private fun fail(error: Exception) {
    waiting?.completeExceptionally(error)
    waiting = null
  }

  /**
   * Registered with the worker handler, so these callbacks run on the worker thread.
   */
  private val callback = object : MediaProjection.Callback() {
    override fun onStop() {
      ready = false
      captureState = "stopped"
      stopSelf()
    }

    override fun onCapturedContentResize(width: Int, height: Int) =
      updateSize(width, height)
  }
  private val displayListener = object : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) = Unit
    override fun onDisplayRemoved(displayId: Int) = Unit
    // Only the default display is followed, and only before Android 14; from then on sizes come
    // through onCapturedContentResize.
    override fun onDisplayChanged(displayId: Int) {
      if (displayId == Display.DEFAULT_DISPLAY && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val screen = screenSize()
        updateSize(screen.first, screen.second)
      }
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * The flags change at once so new screenshot calls and a pending startup post see the stop.
   * Teardown is posted to the worker so it runs after queued work, on the thread that owns the
   * reader, display and frame.
   */
  override fun onDestroy() {
    stopping = true
    ready = false
    if (captureState != "failed") captureState = "stopped"
    if (instance === this) instance = null
    getSystemService(DisplayManager::class.java)
      .unregisterDisplayListener(displayListener)
    worker.post {
      fail(IllegalStateException("Phone screen sharing stopped; request authorization again"))
      ready = false
      if (instance === this) {
        instance = null
        captureState = "stopped"
      }
      projection?.unregisterCallback(callback)
      projection?.stop()
      projection = null
      display?.release()
      display = null
      latest?.close()
      latest = null
      reader?.close()
      reader = null
      // quitSafely still lets messages already queued run before the thread ends.
      thread.quitSafely()
    }
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL = "phone-screen"
    private const val STOP = "io.nortevo.arlinux.STOP_PHONE_SCREEN"
    private const val MAX_DIMENSION = 1920

    @Volatile private var instance: PhoneScreenService? = null
    @Volatile private var captureState = "idle"
    fun setCaptureState(value: String) {
      captureState = value
    }
    fun status(): String = if (active()) "active" else captureState

    fun active(): Boolean = instance?.ready == true

    fun stop() {
      instance?.stopSelf()
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun screenshot(): Bitmap {
      val service = instance?.takeIf { it.ready }
        ?: throw IllegalStateException("Authorize phone screen sharing first")
      val result = CompletableFuture<Bitmap>()
      service.worker.post {
        if (!service.ready) {
          result.completeExceptionally(IllegalStateException("Phone screen sharing stopped"))
          return@post
        }
        if (service.waiting != null) {
          result.completeExceptionally(
            IllegalStateException("Phone screenshot already in progress")
          )
          return@post
        }
        service.waiting = result
        service.finishScreenshot(result)
      }
      // On a timeout or interrupt the request is cancelled and cleared on the worker, so a later
      // request is not rejected as already in progress.
      return try {
        result.get(4, TimeUnit.SECONDS)
      } catch (error: Exception) {
        result.cancel(false)
        service.worker.post { if (service.waiting === result) service.waiting = null }
        throw error
      }
    }
  }
}
