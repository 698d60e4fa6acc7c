package black.android.app;

import java.lang.reflect.Field;

import top.drararen.blackreflection.BClassName;

// Reflects android.app.Notification through BlackReflection.
@BClassName("android.app.Notification")
public interface NotificationOContext {
    Field _check_mChannelId();
    void _set_mChannelId(String value);
    void _set_mGroupKey(String value);
}
