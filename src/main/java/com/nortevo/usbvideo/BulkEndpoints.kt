/*
 * Holds the bulk IN and OUT endpoint addresses returned by claimBulk.
 */
package com.nortevo.usbvideo

internal data class BulkEndpoints(val input: Int, val output: Int)
