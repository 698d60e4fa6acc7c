package black.android.content.pm;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BConstructor;
import top.drararen.blackreflection.BField;

// Reflects android.content.pm.UserInfo through BlackReflection.
@BClassName("android.content.pm.UserInfo")
public interface UserInfoStatic {
    @BField Integer FLAG_PRIMARY();
    @BField Integer FLAG_INITIALIZED();
    @BField Integer FLAG_SYSTEM();
    @BField Integer FLAG_FULL();
    @BField Integer FLAG_MAIN();
    @BConstructor Object _new(int id, String name, int flags);
    @BConstructor Object _new(int id, String name, String iconPath, int flags, String userType);
}
