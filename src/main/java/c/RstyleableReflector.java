/*
 * Returns a BlackReflection proxy for RstyleableStatic, created with a null second argument and
 * false.
 */
package c;

import black.com.android.internal.RstyleableStatic;

import top.drararen.blackreflection.BlackReflection;

public abstract class RstyleableReflector {
    public static RstyleableStatic get() {
        return BlackReflection.create(RstyleableStatic.class, null, false);
    }
}
