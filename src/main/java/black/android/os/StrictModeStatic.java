package black.android.os;

import top.drararen.blackreflection.BClassName;

// Reflects android.os.StrictMode through BlackReflection.
@BClassName("android.os.StrictMode")
public interface StrictModeStatic {
}
