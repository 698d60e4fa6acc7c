/*
 * Maps USB product IDs to shared VitureProduct entries and decides which IMU frequency levels each
 * catalogued product accepts in a given mode.
 */
package com.nortevo.arglass.driver.viture

/**
 * VITURE vendor ID and the known product IDs with their protocol family.
 */
object VitureProducts {
    const val VENDOR_ID = 0x35ca

    val byProductId = buildMap<Int, VitureProduct> {
        // A local helper registers one product instance under several IDs; adding an ID again
        // would replace its earlier entry.
        fun add(ids: List<Int>, product: VitureProduct) {
            for (id in ids) put(id, product)
        }

        add(listOf(0x1011, 0x1013, 0x1017), VitureProduct("One", VitureProtocolFamily.GEN1_V1, 6, legacyRawEnable = true))
        add(listOf(0x1015, 0x101b), VitureProduct("Lite", VitureProtocolFamily.GEN1_V1, 6, legacyRawEnable = true))
        add(listOf(0x1019, 0x101d), VitureProduct("Pro", VitureProtocolFamily.GEN1_V1, 6, legacyRawEnable = true))
        add(listOf(0x1131), VitureProduct("Luma", VitureProtocolFamily.GEN1_V1, 9))
        add(listOf(0x1121, 0x1141), VitureProduct("Luma Pro", VitureProtocolFamily.GEN1_V1, 9))
        add(listOf(0x1151), VitureProduct("Luma Cyber", VitureProtocolFamily.GEN1_V1, 9))
        add(listOf(0x1201, 0x1211), VitureProduct("Beast", VitureProtocolFamily.GEN2_V2, 9, nativeDof = true))
        add(listOf(0x1301), VitureProduct("Pro 2", VitureProtocolFamily.GEN2_V2, 9))
        // Ultra has no raw axis count, and vitureModel still grants it IMU support through its
        // CARINA family.
        add(listOf(0x1101, 0x1104), VitureProduct("Ultra", VitureProtocolFamily.CARINA, null))
    }

    /**
     * Whether the IMU frequency level (0..5) may be selected for the product in the given mode.
     */
    fun supportsImuFrequency(productId: Int, mode: Int, frequency: Int): Boolean {
        // Uncatalogued product IDs are refused before the frequency range is checked.
        if (!byProductId.containsKey(productId)) return false
        if (frequency !in 0..5) return false
        // Beast and Ultra accept all six levels; Pro 2 refuses levels 4 and 5 only in mode 1, so
        // 0x1301 with mode 1 and level 4 gives false while mode 0 gives true; every other product
        // refuses level 5.
        return when (productId) {
            0x1201, 0x1211 -> true
            0x1301 -> !(mode == 1 && frequency >= 4)
            0x1101, 0x1104 -> true
            else -> frequency != 5
        }
    }
}
