package black.android.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BField;

// Reflects android.app.Activity through BlackReflection.
@BClassName("android.app.Activity")
public interface ActivityContext {
    @BField IBinder mToken();
    @BField ActivityInfo mActivityInfo();
    @BField Integer mResultCode();
    @BField Intent mResultData();
}
