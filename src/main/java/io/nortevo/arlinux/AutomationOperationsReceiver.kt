/*
 * Runs one operation per broadcast, named by the "operation" extra, on a shared single-thread
 * worker. goAsync keeps the broadcast open until the worker sets the result. Each run fills one
 * JSON object: on success it carries "ok" true and operation-specific fields, with result code 0.
 * When an exception is thrown, it carries "ok" false and an error text, with result code 1. The
 * operations list instances, create and delete built-in desktop instances, pin or clear an
 * instance's Wine component selection, and attach or detach a simulated glasses display kept in a
 * companion field. Every operation is refused while a desktop session is active.
 */
package io.nortevo.arlinux

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.util.Log
import com.nortevo.arglass.SimulatedGlasses
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs distribution-management operations from broadcasts and reports the
 * result as JSON.
 */
class AutomationOperationsReceiver : BroadcastReceiver() {
    companion object {
        /**
         * One thread runs requests in arrival order, so instance changes and simulatedGlasses
         * never run concurrently across broadcasts.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * Lives for the whole process across broadcasts; the check in simulate-glasses allows at
         * most one attachment.
         */
        private var simulatedGlasses: Closeable? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The pending result must be finished exactly once; that happens after the worker block
        // completes.
        val pending = goAsync()
        worker.execute {
            val result = JSONObject()
            try {
                // A broadcast without an operation extra lists instances.
                val operation = intent.getStringExtra("operation") ?: "list"
                // No operation runs while a desktop session is active.
                if (ArlinuxActivity.hasDesktopSession()) {
                    throw IllegalStateException("Stop the desktop first (adb shell am force-stop ${context.packageName})")
                }
                when (operation) {
                    "list" -> result.put("instances", JSONArray(DistributionInstances.list(context)))
                    "add-yibu", "add-instance" -> {
                        // "add-yibu" always uses the yibu style; "add-instance" reads the style
                        // extra and falls back to yibu.
                        val styleId = if (operation == "add-yibu") "yibu" else intent.getStringExtra("style") ?: "yibu"
                        val style = DesktopStyle.fromId(styleId)
                            ?: throw IllegalArgumentException("Unknown desktop style: $styleId")
                        val instance = DistributionInstances.createBuiltin(context, style)
                        DistributionInstances.activate(context, instance, null)
                        result.put("instance", instance)
                    }
                    "select-wine", "wine-latest" -> {
                        val instance = intent.getStringExtra("instance")
                            ?: throw IllegalArgumentException("Explicit instance ID required")
                        // The returned directory is the base of the selection file path below.
                        val directory = DistributionInstances.checkedInstance(context, instance)
                        val name = intent.getStringExtra("name")
                            ?: throw IllegalArgumentException("Explicit Wine component name required")
                        // The pattern excludes "/" and ".", so "proton_9" passes and "../x" fails,
                        // keeping the file inside wine-components.
                        require(name.matches(Regex("[a-z0-9_-]+"))) { "Invalid Wine component name" }
                        val file = File(directory, "home/.config/arlinux/wine-components/$name.json")
                        file.parentFile!!.mkdirs()
                        // Removing the file leaves no pinned build, which is reported as "latest";
                        // the delete is harmless when the file is absent.
                        if (operation == "wine-latest") Files.deleteIfExists(file.toPath()) else {
                            val sha256 = requireNotNull(intent.getStringExtra("sha256"))
                            val framework = requireNotNull(intent.getStringExtra("framework"))
                            val component = requireNotNull(intent.getStringExtra("component"))
                            // Lowercase hex only: 64 characters for sha256 and component, 40 for
                            // framework; uppercase or short values fail.
                            require(sha256.matches(Regex("[0-9a-f]{64}")) &&
                                framework.matches(Regex("[0-9a-f]{40}")) &&
                                component.matches(Regex("[0-9a-f]{64}"))) { "Expected immutable build identities" }
                            val selection = JSONObject()
                                .put("sha256", sha256)
                                .put("framework", framework)
                                .put("component", component)
                            // The temporary file sits in the target directory, so the atomic move
                            // stays on one filesystem and REPLACE_EXISTING overwrites the old
                            // selection.
                            val temporary = File.createTempFile(".wine-", ".tmp", file.parentFile)
                            try {
                                temporary.writeText(selection.toString())
                                Files.move(temporary.toPath(), file.toPath(),
                                    StandardCopyOption.ATOMIC_MOVE,
                                    StandardCopyOption.REPLACE_EXISTING)
                            } finally {
                                // After a successful move the temporary file is gone, so this
                                // delete only clears leftovers from a failed write or move.
                                temporary.delete()
                            }
                            result.put("wine", selection)
                        }
                        // Both selection operations reactivate the instance after the file change.
                        DistributionInstances.activate(context, instance, null)
                        result.put("instance", instance)
                            .put("selection", if (operation == "wine-latest") "latest" else "candidate")
                    }
                    "delete-yibu", "delete-instance" -> {
                        val instance = intent.getStringExtra("instance")
                            ?: throw IllegalArgumentException("Explicit instance ID required")
                        val directory = DistributionInstances.checkedInstance(context, instance)
                        // The instance's distributionId must name a known DesktopStyle, so other
                        // distributions cannot be deleted here.
                        val identity = JSONObject(File(directory, "instance.json").readText())
                        DesktopStyle.fromId(identity.getString("distributionId"))
                            ?: throw IllegalArgumentException("Not a built-in desktop instance")
                        // "delete-yibu" only deletes Yibu instances.
                        if (operation == "delete-yibu" && identity.getString("distributionId") != "yibu") {
                            throw IllegalArgumentException("Not a Yibu instance")
                        }
                        DistributionInstances.delete(context, instance)
                        result.put("instance", instance)
                    }
                    "simulate-glasses" -> {
                        // An absent display extra also yields -1 and so detaches.
                        val display = intent.getIntExtra("display", -1)
                        // A display of -1 detaches the simulated glasses.
                        if (display == -1) {
                            simulatedGlasses?.close()
                            simulatedGlasses = null
                        } else {
                            val projection = context.getSystemService(DisplayManager::class.java)
                                .getDisplay(display)
                                ?: throw IllegalArgumentException("Display does not exist")
                            // The check runs only after the display lookup succeeds; replacing an
                            // attachment takes a detach broadcast first.
                            check(simulatedGlasses == null) { "Detach the previous simulated glasses first" }
                            simulatedGlasses = SimulatedGlasses.attachStationaryDisplay(projection)
                        }
                        // "simulated" reports whether glasses are attached after this operation.
                        result.put("display", display).put("simulated", simulatedGlasses != null)
                    }
                    else -> throw IllegalStateException("Unknown operation: $operation")
                }
                result.put("ok", true)
            } catch (error: Exception) {
                // Exceptions from require, check and requireNotNull land here too; with no
                // message, the class name is reported, e.g. "IllegalArgumentException".
                result.put("ok", false).put("error", error.message ?: error.javaClass.simpleName)
            }
            Log.i("ArlinuxInstances", result.toString())
            // The result code is derived from the "ok" flag: 0 on success, 1 on failure.
            pending.resultCode = if (result.optBoolean("ok")) 0 else 1
            pending.resultData = result.toString()
            // Runs after both success and a caught exception, releasing the broadcast.
            pending.finish()
        }
    }
}
