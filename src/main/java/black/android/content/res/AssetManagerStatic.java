package black.android.content.res;

import android.content.res.AssetManager;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BConstructor;

// Reflects android.content.res.AssetManager through BlackReflection.
@BClassName("android.content.res.AssetManager")
public interface AssetManagerStatic {
    @BConstructor AssetManager _new();
}
