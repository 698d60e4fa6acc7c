package com.nortevo.arglass.driver.rayneo.airfamily

/** USB interface and endpoint addresses for each RayNeo protocol family. */
internal enum class RayneoUsbProtocol(
    val interfaceId: Int,
    val outputEndpointAddress: Int,
    val inputEndpointAddress: Int
) {
    /**
     * Input addresses set bit 7 (0x80), the USB device-to-host direction flag, and output
     * addresses clear it.
     */
    AIR_FAMILY(
        interfaceId = 0,
        outputEndpointAddress = 0x01,
        inputEndpointAddress = 0x81
    ),
    GEMINI(
        interfaceId = 5,
        outputEndpointAddress = 0x04,
        inputEndpointAddress = 0x85
    )
}
