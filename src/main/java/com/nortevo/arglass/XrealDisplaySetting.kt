package com.nortevo.arglass

/**
 * The XREAL display settings this channel names, each with its native id,
 * caption, accepted range and access flags.
 */
enum class XrealDisplaySetting(
    internal val nativeId: Int,
    val caption: String,
    val minimum: Float,
    val maximum: Float,
    val integral: Boolean = true,
    val readable: Boolean = true,
    val writable: Boolean = true
) {
    DUTY(0, "发光占空比 duty（%）", 1f, 100f),
    BRIGHTNESS(1, "硬件亮度档位（非 duty）", 0f, 9f),
    SCENE_MODE(2, "SceneMode（0 / 1，1 为协作启动值）", 0f, 1f, readable = false),
    SCREEN_DEPTH(3, "虚拟屏距离（米）", 0.1f, 20.0f, integral = false),
    SCREEN_FACTOR(4, "虚拟屏尺寸系数", 0.1f, 2.0f, integral = false),
    /**
     * Minimum and maximum are both 0, so validate accepts only 0.
     */
    STARTUP_STATE(5, "启动状态原值（非 SceneMode 回读）", 0f, 0f, writable = false),
    SPACE_MODE(6, "眼镜端 SpaceMode（0 / 1，对照跟随与悬停）", 0f, 1f),
    BRIGHTNESS_ENHANCE(7, "眼镜端亮度增强（0 关闭 / 1 开启）", 0f, 1f),
    /**
     * (1 shl 24) - 1f is 16,777,215, which Float holds exactly and which equals MAX_LUMINANCE's
     * maximum.
     */
    LUMINANCE(8, "眼镜端发光强度（固件单位）", 0f, (1 shl 24) - 1f),
    MAX_LUMINANCE(9, "固件报告的最大发光强度", 0f, 16_777_215f, writable = false),
    BRIGHTNESS_LEVEL_COUNT(10, "One 当前可用亮度档数", 0f, 256f, writable = false),
    ONE_BRIGHTNESS(11, "One 当前亮度档（从 0 开始）", 0f, 255f),
    OLED_REFRESH_HZ(12, "OLED 刷新率（Hz）", 60f, 120f),
    ELECTROCHROMIC(13, "电致变色强度（通透到遮光）", 0f, 255f);

    /**
     * Throws [IllegalArgumentException] unless [value] is finite, lies within
     * [minimum]..[maximum], and is a whole number when [integral].
     */
    fun validate(value: Float) {
        // For integral settings 2.5 fails because 2.5.toInt().toFloat() is 2.0; NaN and infinities
        // fail isFinite.
        require(
            value.isFinite() && value <= maximum && minimum <= value &&
                (!integral || value == value.toInt().toFloat())
        ) {
            "$caption：请输入 $minimum–$maximum" + (if (integral) " 的整数" else "")
        }
    }
}
