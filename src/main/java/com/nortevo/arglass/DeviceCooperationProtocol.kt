/*
 * Enumerates device cooperation protocols; it holds a single constant.
 */
package com.nortevo.arglass

enum class DeviceCooperationProtocol { XREAL_X1 }
