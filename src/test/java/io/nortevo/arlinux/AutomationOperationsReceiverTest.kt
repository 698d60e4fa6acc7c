package io.nortevo.arlinux

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.io.File
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The adb automation broadcast that lists, pins Wine for and deletes desktop instances. */
@RunWith(RobolectricTestRunner::class)
class AutomationOperationsReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val bundle = "a".repeat(64)

    private fun operation(vararg extras: Pair<String, Any>): JSONObject {
        val intent = Intent().setClassName(context, AutomationOperationsReceiver::class.java.name)
        for ((key, value) in extras) when (value) {
            is Int -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
        }
        val reply = CompletableFuture<String>()
        context.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                reply.complete(resultData)
            }
        }, null, Activity.RESULT_CANCELED, null, null)
        // The receiver answers from its worker thread; the reply is delivered on the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (!reply.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return JSONObject(reply.get())
    }

    /** An installed built-in instance as an import leaves it on disk. */
    private fun instance(id: String, distribution: String) {
        val directory = File(context.filesDir, "instances/$id").apply { mkdirs() }
        File(directory, "instance.json").writeText(
            JSONObject().put("distributionId", distribution).put("name", distribution)
                .put("compositor", "hyprland").put("bundle", bundle).toString(),
        )
        File(context.filesDir, "bundles/$bundle").mkdirs()
    }

    @Test
    fun listsInstances() {
        instance("yibu-one", "yibu")
        val result = operation()
        assertTrue(result.getBoolean("ok"))
        assertEquals("yibu-one", result.getJSONArray("instances").getString(0))
    }

    @Test
    fun selectWinePinsVerifiedComponentsOnly() {
        instance("work", "yibu")
        val sha = "b".repeat(64)
        val framework = "c".repeat(40)
        val selection = File(context.filesDir, "instances/work/home/.config/arlinux/wine-components/wine.json")
        val bad = operation("operation" to "select-wine", "instance" to "work", "name" to "../wine",
            "sha256" to sha, "framework" to framework, "component" to sha)
        assertEquals("Invalid Wine component name", bad.getString("error"))
        val mutable = operation("operation" to "select-wine", "instance" to "work", "name" to "wine",
            "sha256" to "latest", "framework" to framework, "component" to sha)
        assertEquals("Expected immutable build identities", mutable.getString("error"))
        assertFalse(selection.exists())
        val pinned = operation("operation" to "select-wine", "instance" to "work", "name" to "wine",
            "sha256" to sha, "framework" to framework, "component" to sha)
        assertTrue(pinned.toString(), pinned.getBoolean("ok"))
        assertEquals(sha, JSONObject(selection.readText()).getString("sha256"))
        // The instance is also activated.
        assertEquals("work", DistributionInstances.activeId(context))
        val latest = operation("operation" to "wine-latest", "instance" to "work", "name" to "wine")
        assertEquals("latest", latest.getString("selection"))
        assertFalse(selection.exists())
        assertFalse(operation("operation" to "select-wine", "name" to "wine").getBoolean("ok"))
    }

    @Test
    fun deletesOnlyBuiltinInstances() {
        instance("classic-one", "classic")
        instance("other", "debian")
        val yibuOnly = operation("operation" to "delete-yibu", "instance" to "classic-one")
        assertEquals("Not a Yibu instance", yibuOnly.getString("error"))
        assertEquals("Not a built-in desktop instance",
            operation("operation" to "delete-instance", "instance" to "other").getString("error"))
        assertTrue(operation("operation" to "delete-instance", "instance" to "classic-one").getBoolean("ok"))
        assertEquals(listOf("other"), DistributionInstances.list(context))
    }

    @Test
    fun simulatedGlassesNeedAnExistingDisplay() {
        val missing = operation("operation" to "simulate-glasses", "display" to 42)
        assertEquals("Display does not exist", missing.getString("error"))
        val detached = operation("operation" to "simulate-glasses", "display" to -1)
        assertTrue(detached.getBoolean("ok"))
        assertFalse(detached.getBoolean("simulated"))
        assertEquals("Unknown operation: reboot", operation("operation" to "reboot").getString("error"))
    }
}
