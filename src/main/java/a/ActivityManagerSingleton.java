package a;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches the activity manager service that ActivityManager keeps in its IActivityManagerSingleton.
 */
public final class ActivityManagerSingleton {
    private static final ActivityManagerSingleton INSTANCE = new ActivityManagerSingleton();

    private ActivityManagerSingleton() {
    }

    public static ActivityManagerSingleton instance() {
        return INSTANCE;
    }

    /** The IActivityManager the singleton holds (created on first use by Singleton.get). */
    public Object getDefault() {
        try {
            Field field = Class.forName("android.app.ActivityManager")
                    .getDeclaredField("IActivityManagerSingleton");
            field.setAccessible(true);
            Object singleton = field.get(null);
            Method get = Class.forName("android.util.Singleton").getDeclaredMethod("get");
            get.setAccessible(true);
            return get.invoke(singleton);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("IActivityManagerSingleton unavailable", e);
        }
    }
}
