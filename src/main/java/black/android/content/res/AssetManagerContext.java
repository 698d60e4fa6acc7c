package black.android.content.res;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BMethod;

// Reflects android.content.res.AssetManager through BlackReflection.
@BClassName("android.content.res.AssetManager")
public interface AssetManagerContext {
    @BMethod Integer addAssetPath(String path);
}
