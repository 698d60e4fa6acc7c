/*
 * Catalogue entry for one VITURE product, holding its name, protocol family and flags.
 */
package com.nortevo.arglass.driver.viture

data class VitureProduct(
    val name: String,
    val family: VitureProtocolFamily,
    val rawAxes: Int?,
    val nativeDof: Boolean = false,
    val legacyRawEnable: Boolean = false,
)
