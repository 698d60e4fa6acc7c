/*
 * Protocol families of VITURE glasses, which select capabilities, tracking contract and raw
 * capture format.
 */
package com.nortevo.arglass.driver.viture

enum class VitureProtocolFamily { GEN1_V1, GEN2_V2, CARINA }
