/*
 * Reads and changes display settings through native bridge calls that all go to one fixed host and
 * port: the current EDID, input layout, timing, OLED control mode and software version. Two static
 * tables guard the writes. selectEdid accepts only edid numbers found in candidates, and
 * selectOledMode accepts only mode numbers found in oledModes; any other value makes require throw
 * before the bridge is called. The Hz helpers use oledModes to turn a refresh rate into a mode
 * number going in and a mode number back into a rate coming out. The object keeps no mutable state
 * of its own.
 */
package com.nortevo.arglass

object XrealOneModeProbe {
    private const val HOST = "169.254.2.1"
    private const val PORT = 52_999

    /**
     * Some entries share a resolution and rate and differ only in edid and name (3 and 9 are both
     * 1920×1080@90), so lookups must key on edid, not on the timing.
     */
    data class Candidate(
        val edid: Int,
        val width: Int,
        val height: Int,
        val hz: Int,
        val name: String,
    ) {
        /**
         * For example, Candidate(4, 1920, 1080, 120, "1920_1080_120") gives "EDID=4 ·
         * 1920×1080@120 · 1920_1080_120".
         */
        val label: String
            get() = "EDID=$edid · ${width}×${height}@$hz · $name"
    }

    /**
     * Mode numbers in oledModes are unique, and among the 1920×1080 entries each hz appears once,
     * which the firstOrNull lookups below rely on.
     */
    data class OledMode(
        val mode: Int,
        val width: Int,
        val height: Int,
        val hz: Int,
        val note: String = "",
    ) {
        /**
         * The note always follows a space, so an entry with an empty note ends in a trailing
         * space.
         */
        val label: String
            get() = "OLED=$mode · 每眼 ${width}×${height}@${hz}Hz $note"
    }

    /**
     * EDID candidates accepted by [selectEdid].
     */
    val candidates: List<Candidate> = listOf(
        Candidate(1, 1920, 1080, 60, "1920_1080_60"),
        Candidate(2, 1920, 1080, 72, "1920_1080_72"),
        Candidate(3, 1920, 1080, 90, "1920_1080_90"),
        Candidate(4, 1920, 1080, 120, "1920_1080_120"),
        Candidate(5, 3840, 1080, 60, "3840_1080_60"),
        Candidate(6, 3840, 1080, 72, "3840_1080_72"),
        Candidate(7, 3840, 1080, 90, "3840_1080_90"),
        Candidate(8, 3840, 1080, 120, "3840_1080_120"),
        Candidate(9, 1920, 1080, 90, "1920_1080_90_default"),
        Candidate(10, 1920, 1080, 240, "1920_1080_240"),
        Candidate(11, 1920, 1080, 30, "1920_1080_30"),
        Candidate(12, 1920, 1080, 120, "1920_1080_120_default"),
        Candidate(13, 1920, 1080, 133, "1920_1080_133"),
        Candidate(14, 1920, 1080, 144, "1920_1080_144"),
        Candidate(15, 1920, 1080, 90, "1920_1080_90_60"),
        Candidate(21, 1920, 1200, 60, "1920_1200_60"),
        Candidate(22, 1920, 1200, 72, "1920_1200_72"),
        Candidate(23, 1920, 1200, 90, "1920_1200_90"),
        Candidate(24, 1920, 1200, 120, "1920_1200_120"),
        Candidate(25, 3840, 1200, 60, "3840_1200_60"),
        Candidate(26, 3840, 1200, 72, "3840_1200_72"),
        Candidate(27, 3840, 1200, 90, "3840_1200_90"),
        Candidate(28, 3840, 1200, 120, "3840_1200_120"),
        Candidate(29, 1920, 1200, 90, "1920_1200_90_default"),
        Candidate(30, 3840, 1200, 72, "3840_1200_72_default"),
        Candidate(41, 2560, 1080, 60, "2560_1080_60"),
        Candidate(42, 2560, 1080, 72, "2560_1080_72"),
        Candidate(43, 2560, 1080, 75, "2560_1080_75"),
        Candidate(44, 2560, 1080, 90, "2560_1080_90"),
        Candidate(45, 2560, 1080, 120, "2560_1080_120"),
        Candidate(46, 2560, 1080, 90, "2560_1080_90_default"),
        Candidate(47, 2560, 1080, 60, "2560_1080_60_default"),
        Candidate(61, 2560, 1200, 60, "2560_1200_60"),
        Candidate(62, 2560, 1200, 72, "2560_1200_72"),
        Candidate(63, 2560, 1200, 75, "2560_1200_75"),
        Candidate(64, 2560, 1200, 90, "2560_1200_90"),
        Candidate(65, 2560, 1200, 120, "2560_1200_120"),
        Candidate(66, 2560, 1200, 60, "2560_1200_60_default"),
        Candidate(80, 1920, 2160, 60, "1920_2160_60"),
        Candidate(100, 4092, 1280, 72, "4092_1280_72"),
        Candidate(120, 1280, 960, 120, "1280_960_120_default"),
        Candidate(140, 1280, 1024, 120, "1280_1024_120_default"),
        Candidate(160, 1080, 1920, 120, "1080_1920_120_default"),
    )

    /**
     * OLED control modes accepted by [selectOledMode].
     */
    val oledModes: List<OledMode> = listOf(
        OledMode(1, 1920, 1080, 60),
        OledMode(2, 1920, 1080, 72),
        OledMode(3, 1920, 1080, 90),
        OledMode(4, 1920, 1080, 120),
        OledMode(10, 1920, 1080, 133, "超频候选"),
        OledMode(21, 1920, 1200, 60),
        OledMode(22, 1920, 1200, 72),
        OledMode(23, 1920, 1200, 90),
        OledMode(24, 1920, 1200, 120),
        OledMode(80, 1920, 540, 240, "隔行／boost 候选"),
    )

    /**
     * Returns the bridge's integer unchanged; the value is not checked against candidates.
     */
    fun readEdid(): Int =
        NativeBridge.xrealOneDpGetCurrentEdid(
            HOST,
            PORT,
            2000,
            800,
        )

    /**
     * Passes the same two fixed integers as readEdid.
     */
    fun readInputMode(): Int =
        NativeBridge.xrealOneDpGetInputMode(
            HOST,
            PORT,
            2000,
            800,
        )

    /**
     * Makes two separate bridge calls, EDID first, so the pair is not read in one step.
     */
    fun readState(): Pair<Int, Int> = readEdid() to readInputMode()

    fun readTiming(): List<Int> =
        NativeBridge.xrealOneDpGetTiming(HOST, PORT).toList()

    /**
     * Calls the same bridge function as selectOledMode, but with false and 0 in place of true and
     * a mode.
     */
    fun readOledMode(): Int =
        NativeBridge.xrealOneOledRefresh(
            HOST,
            PORT,
            false,
            0,
        )

    fun readOledRefreshHz(): Int {
        val mode = readOledMode()
        val match = oledModes.firstOrNull { it.mode == mode }
        // An unlisted mode throws here instead of returning a rate; mode 10, for example, maps to
        // 133.
        require(match != null) { "Unmapped OLED control mode=$mode" }
        return match.hz
    }

    fun selectOledMode(mode: Int): Int {
        // Validation runs before the write, so an unknown mode never reaches the bridge.
        require(oledModes.any { it.mode == mode }) {
            "Unknown firmware OLED candidate"
        }
        return NativeBridge.xrealOneOledRefresh(
            HOST,
            PORT,
            true,
            mode,
        )
    }

    fun selectOledRefreshHz(hz: Int): Int {
        // Only 1080-high modes match, so hz 90 picks mode 3, while hz 240 throws because mode 80
        // is 1920×540.
        val target = oledModes.firstOrNull { it.width == 1920 && it.height == 1080 && it.hz == hz }
        require(target != null) { "Unknown 1080p OLED refresh rate" }
        val actual = selectOledMode(target.mode)
        // The rate returned comes from the mode the bridge reports back, not from the mode
        // requested.
        val confirmed = oledModes.firstOrNull { it.mode == actual }
        require(confirmed != null) { "Unmapped OLED control mode=$actual" }
        return confirmed.hz
    }

    fun softwareVersion(): String =
        NativeBridge.xrealOneSoftwareVersion(HOST, PORT)

    fun selectEdid(edid: Int): Boolean {
        // Numbers are checked for membership, not range, so 16 is rejected even though it lies
        // between 15 and 21.
        require(candidates.any { it.edid == edid }) {
            "Unknown firmware EDID candidate"
        }
        return NativeBridge.xrealOneDpSetEdid(
            HOST,
            PORT,
            edid,
        )
    }

    fun selectInput(input: Int): Boolean {
        // Any value other than 0 or 1 throws before the bridge is called; the call passes the same
        // fixed integers as readInputMode.
        require(input in 0..1) {
            "Only verified mono/SBS layouts are writable"
        }
        return NativeBridge.xrealOneDpSetInputMode(
            HOST,
            PORT,
            input,
            2000,
            800,
        )
    }
}
