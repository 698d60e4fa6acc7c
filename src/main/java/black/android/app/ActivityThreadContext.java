package black.android.app;

import android.os.IBinder;
import java.util.Map;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BField;

// Reflects android.app.ActivityThread through BlackReflection.
@BClassName("android.app.ActivityThread")
public interface ActivityThreadContext {
    @BField Map<IBinder, Object> mActivities();
    @BField Map<Object, Object> mProviderMap();
}
