package com.nortevo.arglass.driver.ivr

/**
 * Standard gravity in m/s² per g, so 0.5 g becomes about 4.903 m/s².
 */
private const val ACCELERATION_G_TO_SI = 9.80665f
