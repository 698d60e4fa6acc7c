package black.android.media;

import java.lang.reflect.Field;

import top.drararen.blackreflection.BClassName;

// Reflects android.media.MediaRouter.Static through BlackReflection.
@BClassName("android.media.MediaRouter$Static")
public interface MediaRouterStaticKitkatContext {
    Field _check_mMediaRouterService();
    void _set_mMediaRouterService(Object value);
}
