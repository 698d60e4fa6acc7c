package com.nortevo.arctrl

import android.os.IBinder
import android.util.Log

object ExternalDisplayRoute {
    /**
     * For a local display, returns the display that currently owns the layer stack that dumpsys
     * reports for it; otherwise, or on any failure, returns [displayId].
     */
    fun resolve(displayId: Int, displayService: IBinder): Int =
        runCatching {
            // IDisplayManager is reached by reflection, and any failure inside this block falls
            // back to displayId.
            val manager = Class.forName("android.hardware.display.IDisplayManager")
            val service = Class.forName("android.hardware.display.IDisplayManager\$Stub")
                .getMethod("asInterface", IBinder::class.java)
                .invoke(null, displayService)
            val getDisplayInfo = manager.getMethod("getDisplayInfo", Int::class.javaPrimitiveType)
            val info = getDisplayInfo.invoke(service, displayId) ?: return displayId
            val type = info.javaClass
            val uniqueId = type.getField("uniqueId")[info] as? String ?: return displayId
            if (!uniqueId.startsWith("local:")) return displayId
            val layerStack = type.getField("layerStack")
            // Read this display's current layer stack from dumpsys.
            val process = ProcessBuilder("/system/bin/dumpsys", "-t", "1", "display").start()
            val current = try {
                process.inputStream.bufferedReader().useLines { lines ->
                    var matching = false
                    // matching is reset at every mUniqueId line, so only the first
                    // mCurrentLayerStack in this display's own section is taken.
                    lines.firstNotNullOfOrNull { line ->
                        line.trimStart().let { item ->
                            if (item.startsWith("mUniqueId=")) matching = item == "mUniqueId=$uniqueId"
                            if (matching && item.startsWith("mCurrentLayerStack=")) item.substringAfter('=').toIntOrNull() else null
                        }
                    }
                }
            } finally {
                process.destroy()
            } ?: return displayId
            if (current <= 0 || current == layerStack.getInt(info)) return displayId

            // Use the display with that id if its layer stack matches.
            val already = getDisplayInfo.invoke(service, current)
            if (already != null && layerStack.getInt(already) == current) return current
            displayId
        }.getOrElse { e ->
            Log.w("ExternalDisplayRoute", "Cannot resolve output for display=$displayId: ${e.message}")
            displayId
        }
}
