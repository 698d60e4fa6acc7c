package black.android.app;

import android.graphics.drawable.Icon;
import java.lang.reflect.Field;

import top.drararen.blackreflection.BClassName;

// Reflects android.app.Notification through BlackReflection.
@BClassName("android.app.Notification")
public interface NotificationMContext {
    Field _check_mSmallIcon();
    void _set_mSmallIcon(Icon value);
}
