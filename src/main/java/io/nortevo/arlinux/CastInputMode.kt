/*
 * Two input styles a cast session can use: multitouch contacts or pointer.
 */
package io.nortevo.arlinux

public enum class CastInputMode { MULTITOUCH, POINTER }
