/*
 * Lists the built-in desktop styles, each tying an id to a compositor, title and description
 * strings, and optional assets. It also rewrites distribution metadata and launch profiles for the
 * chosen style. Selection keys are "@builtin:" plus the id; fromSelection maps the empty key to
 * YIBU and returns null for any unknown key.
 */
package io.nortevo.arlinux

import org.json.JSONObject

enum class DesktopStyle(
  val id: String,
  val compositor: String,
  val title: Int,
  val description: Int,
  val windowedIme: Boolean,
  val guestStartupAsset: String? = null,
  val panelIconAsset: String? = null,
  val compositorConfigAsset: String? = null,
  val maximizeUsesFullscreen: Boolean = false,

) {
  YIBU(
    "yibu",
    "hyprland",
    R.string.desktop_style_yibu,
    R.string.desktop_style_yibu_description,
    windowedIme = false,
  ),
  CLASSIC(
    "classic",
    "anlabwc",
    R.string.desktop_style_classic,
    R.string.desktop_style_classic_description,
    windowedIme = true,
    guestStartupAsset = "desktop-styles/classic/desktop.sh",
  ),
  SEQUOIA(
    "sequoia",
    "anlabwc",
    R.string.desktop_style_sequoia,
    R.string.desktop_style_sequoia_description,
    windowedIme = true,
    guestStartupAsset = "desktop-styles/sequoia/desktop.sh",
    panelIconAsset = "desktop-styles/sequoia/icons/apps.svg",
    compositorConfigAsset = "desktop-styles/sequoia/labwc",
    maximizeUsesFullscreen = true,
  );

  val selectionKey
    get() = "@builtin:$id"

  /**
   * Every style reports "yibu" as its base and uses its own id as both distribution id and name.
   */
  fun configure(metadata: JSONObject) {
    metadata
      .put("distributionId", id)
      .put("baseDistributionId", BASE_DISTRIBUTION)
      .put("name", id)
      .put("compositor", compositor)
  }

  /** Returns the launch profile rewritten for this style. */
  fun profile(source: String): String =
    (JSONObject(source).apply {
        put("id", id)
        put("name", id)
        // getJSONObject and getJSONArray throw JSONException if launch, its environment or its
        // arguments are missing.
        getJSONObject("launch")
          .apply {
            getJSONObject("environment")
              .put(
                "ARLINUX_TRAY_PRESENTATION",
                if (this@DesktopStyle == SEQUOIA) "bar" else "window"
              )
          }
          .getJSONArray("arguments")
          .apply {
            require(length() > 0) { "Missing desktop startup argument" }
            guestStartupAsset?.let {
              // Replaces the last argument with the style's startup script, so CLASSIC yields
              // "${FILES}/desktop-styles/classic/desktop.sh", while YIBU has no asset and keeps
              // the source argument.
              put(length() - 1, "\${FILES}/$it")
            }
          }
      })
      .toString()

  companion object {
    const val BASE_DISTRIBUTION = "yibu"

    // Returns null when no style has this id.
    fun fromId(id: String) = entries.find { it.id == id }

    /** An empty key selects the Yibu style. */
    fun fromSelection(key: String) = if (key.isEmpty()) YIBU else entries.find { it.selectionKey == key }
  }
}
