package io.nortevo.arlinux

import android.os.Looper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Desktop automation's key, pointer and screenshot operations against a running desktop renderer. */
@RunWith(RobolectricTestRunner::class)
class DesktopAutomationTest {
    private val failures = mutableListOf<String>()
    private val renderer = DesktopRenderer(640, 360, DesktopCursorLayer {}, {}, { failures += it })
    private val keys = mutableListOf<Pair<Int, Int>>()
    private val pointers = mutableListOf<List<Number>>()
    private val automation = DesktopAutomation(
        { renderer },
        { x, y, button, state -> pointers += listOf(x, y, button, state) },
        { code, state -> keys += code to state },
        {},
        { "io.nortevo.arlinux" },
        { -1L },
        { JSONObject() },
    )

    @After
    fun release() {
        renderer.release().get(5, TimeUnit.SECONDS)
    }

    /** Runs a request off the main thread while the main looper delivers the injected input. */
    private fun request(json: String): JSONObject {
        val reply = CompletableFuture.supplyAsync { automation.request(JSONObject(json)) }
        while (!reply.isDone) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return reply.get()
    }

    private fun refused(json: String): String = try {
        request(json)
        fail("accepted $json")
        ""
    } catch (e: ExecutionException) {
        generateSequence<Throwable>(e) { it.cause }.last().message!!
    }

    @Test
    fun keyChordsArePressedInOrderAndReleasedInReverse() {
        assertTrue(request("""{"operation":"key","keys":[29,46]}""").getBoolean("delivered"))
        assertEquals(listOf(29 to 1, 46 to 1, 46 to 0, 29 to 0), keys)
        assertEquals("Invalid evdev key", refused("""{"operation":"key","keys":[29,29]}"""))
        assertEquals("Key chord must contain 1 to 4 evdev keys", refused("""{"operation":"key","keys":${JSONArray(listOf(1, 2, 3, 4, 5))}}"""))
        renderer.setContentVisible(false)
        assertEquals("Desktop changed or is hidden", refused("""{"operation":"key","keys":[30]}"""))
        assertEquals(4, keys.size)
    }

    @Test
    fun pointersMustMatchTheDesktopSize() {
        assertTrue(request("""{"operation":"click","x":10,"y":20,"width":640,"height":360,"button":"right"}""").getBoolean("delivered"))
        assertEquals(listOf(listOf(10f, 20f, 273, 1), listOf(10f, 20f, 273, 0)), pointers)
        assertEquals("Desktop size changed; take a new screenshot",
            refused("""{"operation":"pointer","phase":"down","x":1,"y":1,"width":1280,"height":720}"""))
        assertEquals("Point is outside the screenshot",
            refused("""{"operation":"pointer","phase":"move","x":640,"y":1,"width":640,"height":360}"""))
    }

    @Test
    fun screenshotNeedsADesktopFrame() {
        assertEquals("Desktop renderer is not running", refused("""{"operation":"screenshot"}"""))
        // Started, the renderer hands the compositor its source surface; until the compositor draws
        // into it there is nothing to read back.
        val source = CompletableFuture<Any>()
        val started = DesktopRenderer(64, 48, DesktopCursorLayer {}, { source.complete(it) }, { source.complete(it) })
        try {
            started.start()
            assertTrue(source.get(5, TimeUnit.SECONDS) is android.view.Surface)
            val status = DesktopAutomation({ started }, { _, _, _, _ -> }, { _, _ -> }, {}, { "" }, { -1L }, { JSONObject() })
                .request(JSONObject().put("operation", "render-status")).getJSONObject("spatial")
            assertTrue(status.getBoolean("running"))
            assertEquals(0, status.getInt("frames"))
            val shot = try {
                started.screenshot().get(5, TimeUnit.SECONDS)
                ""
            } catch (e: ExecutionException) {
                e.cause!!.message!!
            }
            assertEquals("The desktop has not drawn a frame yet", shot)
        } finally {
            started.release().get(5, TimeUnit.SECONDS)
        }
        assertEquals("Unknown desktop operation", refused("""{"operation":"scroll"}"""))
    }
}
