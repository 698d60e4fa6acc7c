package io.nortevo.arlinux

import android.content.Context
import android.content.ContextWrapper

/**
 * The system context of a process started by the shell (SystemDisplayServer): calls made through it
 * name the shell package, whose uid the process runs as.
 */
internal open class ShellContext(base: Context) : ContextWrapper(base) {
    override fun getPackageName(): String = SHELL_PACKAGE

    override fun getOpPackageName(): String = SHELL_PACKAGE

    override fun getApplicationContext(): Context = this

    private companion object {
        const val SHELL_PACKAGE = "com.android.shell"
    }
}
