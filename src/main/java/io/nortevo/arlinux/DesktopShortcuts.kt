/*
 * Loads the shortcut list from a JSON array file, applies one add, remove or list action, and
 * writes the list back only when it changed. Each call rereads the file and keeps no state in
 * memory between calls.
 */
package io.nortevo.arlinux

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Persists desktop shortcuts below the distribution's private home. */
class DesktopShortcuts(context: Context) {
  private val file =
    AtomicFile(
      File(
        DistributionInstances.rootfsTarget(context.filesDir).parentFile,
        "home/.config/arlinux/desktop-shortcuts.json"
      )
    )

  /**
   * Returns {"shortcuts": [...], "changed": bool}, and an absent action counts as "list".
   */
  fun apply(request: JSONObject): JSONObject {
    val shortcuts =
      if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) {
        file.openRead().bufferedReader().use { reader ->
          val array = JSONArray(reader.readText())
          MutableList(array.length()) { index ->
            val item = array.getJSONObject(index)
            // Only id and title are kept from each stored entry, so any other fields are dropped
            // on the next write.
            JSONObject().put("id", item.getString("id")).put("title", item.getString("title"))
          }
        }
      } else {
        mutableListOf()
      }
    var changed = false
    when (request.optString("action", "list")) {
      "add" -> {
        val app = request.getJSONObject("app")
        val id = app.getString("id")
        require(id.isNotBlank()) { "Missing application ID" }
        // Adding an id that is already present leaves both the list and the file untouched.
        if (shortcuts.all { it.getString("id") != id }) {
          shortcuts += JSONObject().put("id", id).put("title", app.getString("title"))
          changed = true
        }
      }
      "remove" -> changed = shortcuts.removeAll { it.getString("id") == request.getString("id") }
      "list" -> Unit
      else -> throw IllegalArgumentException("Unknown shortcut action")
    }
    val array = JSONArray(shortcuts)
    if (changed) {
      if (!file.baseFile.parentFile!!.isDirectory && !file.baseFile.parentFile!!.mkdirs()) {
        throw IllegalStateException("Cannot create shortcuts directory")
      }
      val output = file.startWrite()
      try {
        output.write(array.toString().toByteArray())
        file.finishWrite(output)
      } catch (error: Exception) {
        // failWrite discards the partial output, and the error is then rethrown to the caller.
        file.failWrite(output)
        throw error
      }
    }
    return JSONObject().put("shortcuts", array).put("changed", changed)
  }
}
