// Stand-in for FreeReflection's me.weishu.reflection.Reflection (no registry serves it).
// unseal exempts every class from the runtime's hidden API policy through VMRuntime; where the runtime
// has no such policy (a plain JVM), it checks that a hidden member can be reached by reflection.
// Returns 0 when hidden APIs are open, -1 otherwise.
package me.weishu.reflection;

import android.content.Context;

import java.lang.reflect.Method;

public final class Reflection {
    private Reflection() {
    }

    public static int unseal(Context context) {
        try {
            Class<?> vmRuntime = Class.forName("dalvik.system.VMRuntime");
            Object runtime = vmRuntime.getDeclaredMethod("getRuntime").invoke(null);
            Method exemptions = vmRuntime.getDeclaredMethod("setHiddenApiExemptions", String[].class);
            try {
                exemptions.invoke(runtime, (Object) new String[]{"L"});
                return 0;
            } catch (ReflectiveOperationException | LinkageError noPolicy) {
                // No hidden API policy in this runtime: open when a hidden field is readable.
                java.lang.reflect.Field field =
                        Class.forName("android.app.ActivityThread").getDeclaredField("sPackageManager");
                field.setAccessible(true);
                field.get(null);
                return 0;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return -1;
        }
    }
}
