/*
 * Declares an activity that adds nothing to the ArlinuxActivity it inherits.
 */
package io.nortevo.arlinux

class InstanceSelectionActivity : ArlinuxActivity() {}
