package black.android.media;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BField;

// Reflects android.media.MediaRouter through BlackReflection.
@BClassName("android.media.MediaRouter")
public interface MediaRouterStatic {
    @BField Object sStatic();
}
