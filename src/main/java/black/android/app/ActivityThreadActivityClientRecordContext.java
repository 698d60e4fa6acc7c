package black.android.app;

import android.app.Activity;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BField;

// Reflects android.app.ActivityThread.ActivityClientRecord through BlackReflection.
@BClassName("android.app.ActivityThread$ActivityClientRecord")
public interface ActivityThreadActivityClientRecordContext {
    @BField Activity activity();
}
