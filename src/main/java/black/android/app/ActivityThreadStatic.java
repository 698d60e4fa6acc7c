package black.android.app;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BField;

// Reflects android.app.ActivityThread through BlackReflection.
@BClassName("android.app.ActivityThread")
public interface ActivityThreadStatic {
    @BField Object sPackageManager();
    void _set_sPackageManager(Object value);
}
