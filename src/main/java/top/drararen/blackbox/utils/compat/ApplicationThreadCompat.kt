package top.drararen.blackbox.utils.compat

import android.os.IBinder
import android.os.IInterface

object ApplicationThreadCompat {
    /** The IApplicationThread interface of a binder, through the hidden stub's asInterface. */
    @JvmStatic
    fun asInterface(binder: IBinder?): IInterface? =
        Class.forName("android.app.IApplicationThread\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, binder) as IInterface?
}
