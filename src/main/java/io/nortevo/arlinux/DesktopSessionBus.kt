package io.nortevo.arlinux

import android.net.Uri
import java.io.File

object DesktopSessionBus {
  /**
   * Reads the saved desktop D-Bus address and maps its /tmp socket path below
   * the runtime directory. Any other address is rejected.
   */
  fun address(runtime: String): String? = runCatching {
    val address = File(runtime, "desktop-session-bus").readText().trim()
    val match =
      Regex("^unix:path=([^,;]+)(,guid=[0-9a-f]+)?$").matchEntire(address)
        ?: return null
    val path = Uri.decode(match.groupValues[1])
    // Checked after decoding: the name allows no slash or dot, so the rewritten path stays
    // directly inside runtime/tmp.
    if (!path.matches(Regex("/tmp/dbus-[A-Za-z0-9_-]+"))) {
      return null
    }
    "unix:path=" +
      Uri.encode(File(runtime, path.removePrefix("/")).path, "/") +
      match.groupValues[2]
  }.getOrNull()
}
