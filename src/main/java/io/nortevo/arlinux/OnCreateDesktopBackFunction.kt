package io.nortevo.arlinux

/** Forwards desktop back handling to the activity. */
internal class OnCreateDesktopBackFunction(private val activity: ArlinuxActivity) : () -> Unit {
    /**
     * Takes no arguments, so the activity alone decides what back does.
     */
    override fun invoke() {
        activity.handleDesktopBack()
    }
}
