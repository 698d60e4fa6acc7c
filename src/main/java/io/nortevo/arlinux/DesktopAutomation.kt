/*
 * Runs desktop automation requests given as JSON and returns JSON results: phone screen capture
 * control and phone screenshots go to PhoneScreenService, and every other operation needs a live
 * renderer or fails. Input is posted to the main looper while the calling thread blocks on a
 * CompletableFuture with a timeout. A call on the main thread would therefore wait out the whole
 * timeout, because the posted work cannot run until that thread is free. Screenshots from either
 * source are downscaled if needed, encoded as PNG and returned as Base64 along with the sizes.
 */
package io.nortevo.arlinux

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * renderer() returns null when there is no desktop; pointer takes x, y, button and state, and key
 * takes an evdev code and state, with 1 for press and 0 for release.
 */
class DesktopAutomation(
    private val renderer: () -> DesktopRenderer?,
    private val pointer: (Float, Float, Int, Int) -> Unit,
    private val key: (Int, Int) -> Unit,
    private val requestPhoneCapture: () -> Unit,
    private val hostPackage: () -> String,
    private val cursorPosition: () -> Long,
    private val cursorAppearance: () -> JSONObject,
) {
    /**
     * Every key and pointer callback is run through this main-looper handler, never on the
     * caller's thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Dispatches on "operation"; an unknown name throws IllegalArgumentException, and missing
     * fields throw JSONException, both to the caller.
     */
    fun request(request: JSONObject): JSONObject = when (request.getString("operation")) {
        "phone-screenshot" -> encodeScreenshot(PhoneScreenService.screenshot(), request)
            .put("source", "phone")
        "phone-capture-status" -> JSONObject()
            .put("active", PhoneScreenService.active())
            .put("state", PhoneScreenService.status())
            .put("package", hostPackage())
        "phone-capture-start" -> {
            val latch = CompletableFuture<Unit>()
            main.post {
                try {
                    // A new capture is requested only when none is already active, pending or
                    // starting, so repeated start calls do not open a second request.
                    if (PhoneScreenService.status() !in setOf("active", "pending", "starting"))
                        requestPhoneCapture()
                    latch.complete(null)
                } catch (e: Exception) {
                    latch.completeExceptionally(e)
                }
            }
            // A TimeoutException is thrown after 3 s. The reply reads active() right away, so it
            // can still be false while the capture is pending.
            latch.get(3, TimeUnit.SECONDS)
            JSONObject().put("active", PhoneScreenService.active())
        }
        "phone-capture-stop" -> PhoneScreenService.stop().let { JSONObject().put("stopping", true) }
        else -> {
            val renderer = renderer() ?: error("Desktop is not running")
            when (request.getString("operation")) {
                "screenshot" -> {
                    val future = renderer.screenshot()
                    val bitmap = try {
                        // Waits up to 5 s. On timeout or failure the future is cancelled without
                        // interrupting and the error is rethrown.
                        future.get(5, TimeUnit.SECONDS)
                    } catch (e: Exception) {
                        future.cancel(false)
                        throw e
                    }
                encodeScreenshot(bitmap, request)
            }
                "key" -> {
                    val keys = request.getJSONArray("keys").let { array ->
                        require(array.length() in 1..4) { "Key chord must contain 1 to 4 evdev keys" }
                        (0 until array.length()).map(array::getInt)
                    }
                    // Rejects repeated keys and codes outside 1..767, e.g. [29, 46] passes but
                    // [29, 29] fails.
                    require(keys.distinct().size == keys.size && keys.all { it in 1..767 }) { "Invalid evdev key" }
                    val future = CompletableFuture<Unit>()
                    main.post {
                        // If the caller already timed out and cancelled the future, nothing is
                        // sent, so no keys arrive after an error was reported.
                        if (!future.isDone) try {
                            // Identity check against the renderer captured when the request
                            // arrived, so keys are never sent to a desktop that replaced it in the
                            // meantime.
                            check(this.renderer() === renderer && renderer.contentVisible) { "Desktop changed or is hidden" }
                            try {
                                // Presses run in order and releases run in reverse in finally, so
                                // a failed press still releases every key: [29, 46] gives 29 down,
                                // 46 down, 46 up, 29 up.
                                keys.forEach { key(it, 1) }
                            } finally {
                                keys.asReversed().forEach { key(it, 0) }
                            }
                            future.complete(null)
                        } catch (e: Exception) {
                            future.completeExceptionally(e)
                        }
                    }
                    try {
                        future.get(3, TimeUnit.SECONDS)
                    } catch (e: Exception) {
                        future.cancel(false)
                        throw e
                    }
                    JSONObject().put("delivered", true)
                }
                "pointer-position" -> {
                    // x is packed in the high 32 bits, y in the low 32 bits; -1 means unavailable.
                    val encoded = cursorPosition()
                    // -1 is the sentinel for no pointer.
                    if (encoded == -1L) error("Desktop pointer is unavailable")
                    // An arithmetic shift gives x and toInt keeps the low 32 bits for y;
                    // 0x00000064000000C8 gives x 100 and y 200.
                    JSONObject().put("x", (encoded shr 32).toInt()).put("y", encoded.toInt())
                }
                "cursor-state" -> cursorAppearance()
                "render-status" -> JSONObject().put(
                    "spatial",
                    renderer.renderStatus().get(5, TimeUnit.SECONDS),
                )
                "pointer", "click" -> {
                    // Coordinates are in desktop pixels, so width and height must match the
                    // current desktop size, not the possibly downscaled PNG size.
                    require(request.getInt("width") == renderer.width && request.getInt("height") == renderer.height) {
                        "Desktop size changed; take a new screenshot"
                    }
                    val x = request.getDouble("x")
                    val y = request.getDouble("y")
                    // The abs check rejects NaN and infinity, since every comparison with NaN is
                    // false.
                    require(abs(x) <= Double.MAX_VALUE && abs(y) <= Double.MAX_VALUE &&
                        x >= 0 && y >= 0 && x < renderer.width && y < renderer.height) { "Point is outside the screenshot" }
                    val button = when (request.optString("button", "left")) {
                        "left" -> DesktopInputView.BTN_LEFT
                        "right" -> DesktopInputView.BTN_RIGHT
                        "middle" -> DesktopInputView.BTN_MIDDLE
                        else -> throw IllegalArgumentException("Unsupported pointer button")
                    }
                    if (request.getString("operation") == "pointer") {
                        val action = request.getString("phase")
                        require(action in setOf("down", "up", "move")) { "Invalid pointer phase" }
                        val latch = CompletableFuture<Unit>()
                        main.post {
                            if (!latch.isDone) try {
                                check(this.renderer() === renderer && renderer.contentVisible) { "Desktop changed or is hidden" }
                                // A move sends button 0, so the requested button matters only for
                                // down and up.
                                val deliveredButton = if (action == "move") 0 else button
                                // Pointer state: 1 = press, 0 = release, -1 = move only.
                                val state = when (action) { "down" -> 1; "move" -> -1; else -> 0 }
                                pointer(x.toFloat(), y.toFloat(), deliveredButton, state)
                                latch.complete(null)
                            } catch (e: Exception) {
                                latch.completeExceptionally(e)
                            }
                        }
                        try {
                            latch.get(3, TimeUnit.SECONDS)
                        } catch (e: Exception) {
                            latch.cancel(false)
                            throw e
                        }
                        JSONObject().put("delivered", true)
                    } else {
                        require(request.optInt("count", 1) in 1..2) { "Click count must be 1 or 2" }
                        val latch = CompletableFuture<Unit>()
                        main.post {
                            // Runs the whole press and release sequence on the main looper; click
                            // completes the latch.
                            click(latch, renderer, x, y, button, request.optInt("count", 1))
                        }
                        try {
                            latch.get(5, TimeUnit.SECONDS)
                        } catch (e: Exception) {
                            latch.cancel(false)
                            throw e
                        }
                        JSONObject().put("delivered", true)
                    }
                }
                else -> throw IllegalArgumentException("Unknown desktop operation")
            }
        }
    }

    /**
     * Presses, releases 40 ms later, and repeats after a 60 ms gap while remaining is above 1. For
     * a double click that is press at 0, release at 40, press at 100 and release at 140 ms, well
     * inside the caller's 5 s wait. The release step checks only renderer identity, not
     * visibility, so a press is still released if the content is hidden in between.
     */
    private fun click(
        latch: CompletableFuture<Unit>,
        renderer: DesktopRenderer,
        x: Double,
        y: Double,
        button: Int,
        remaining: Int,
    ) {
        // Stops the chain before a new press once the caller has timed out.
        if (latch.isDone) return
        try {
            check(this.renderer() === renderer && renderer.contentVisible) { "Desktop changed or is hidden" }
            pointer(x.toFloat(), y.toFloat(), button, 1)
            main.postDelayed({
                try {
                    check(this.renderer() === renderer) { "Desktop changed" }
                    pointer(x.toFloat(), y.toFloat(), button, 0)
                    if (remaining == 1) latch.complete(null)
                    else main.postDelayed({ click(latch, renderer, x, y, button, remaining - 1) }, 60)
                } catch (e: Exception) {
                    latch.completeExceptionally(e)
                }
            }, 40)
        } catch (e: Exception) {
            latch.completeExceptionally(e)
        }
    }

    /**
     * Takes ownership of bitmap and always recycles it, even when maxSize is invalid. Scale is
     * maxSize over the longer side, capped at 1: a 2560x1440 bitmap with the default 1280 becomes
     * 1280x720, and a smaller one is encoded as is.
     */
    private fun encodeScreenshot(bitmap: Bitmap, request: JSONObject): JSONObject {
        try {
            val maxSize = request.optInt("maxSize", 1280)
            require(maxSize in 1..8192) { "Screenshot maxSize must be between 1 and 8192" }
            val scale = minOf(1.0, maxSize / max(bitmap.width, bitmap.height).toDouble())
            val encoded = if (scale == 1.0) bitmap else Bitmap.createScaledBitmap(
                bitmap,
                max(1, (bitmap.width * scale).roundToInt()),
                max(1, (bitmap.height * scale).roundToInt()),
                true,
            )
            try {
                val output = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument has no effect.
                check(encoded.compress(Bitmap.CompressFormat.PNG, 100, output)) { "PNG encoding failed" }
                return JSONObject()
                    .put("width", encoded.width)
                    .put("height", encoded.height)
                    .put("desktopWidth", bitmap.width)
                    .put("desktopHeight", bitmap.height)
                    .put("png", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
            } finally {
                // Recycles only a scaled copy; the original is recycled in the outer finally.
                if (encoded !== bitmap) encoded.recycle()
            }
        } finally {
            bitmap.recycle()
        }
    }
}
