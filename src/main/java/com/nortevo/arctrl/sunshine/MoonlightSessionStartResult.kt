/*
 * Holds a status string and a session ID that may be null.
 */
package com.nortevo.arctrl.sunshine

data class MoonlightSessionStartResult(
    val sessionId: String?,
    val status: String
)
