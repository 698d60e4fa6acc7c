/*
 * Returns a BlackReflection proxy for StrictModeStatic, created with a null second argument and
 * false.
 */
package b;

import black.android.os.StrictModeStatic;

import top.drararen.blackreflection.BlackReflection;

public abstract class StrictModeReflector {
    public static StrictModeStatic get() {
        return BlackReflection.create(StrictModeStatic.class, null, false);
    }
}
