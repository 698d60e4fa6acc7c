package black.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BMethod;

// Reflects android.app.IActivityManager through BlackReflection.
@BClassName("android.app.IActivityManager")
public interface IActivityManagerContext {
    @BMethod Integer startActivity(Object caller, String callingPackage, Intent intent, String resolvedType,
            IBinder resultTo, String resultWho, int requestCode, int flags, Object profilerInfo, Bundle options);
}
