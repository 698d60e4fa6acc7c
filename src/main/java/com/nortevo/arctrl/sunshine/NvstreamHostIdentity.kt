/*
 * Pairs a host id string with a display name string.
 */
package com.nortevo.arctrl.sunshine

data class NvstreamHostIdentity(
    val hostId: String,
    val displayName: String,
)
