package black.android.app.servertransaction;

import android.os.IBinder;
import java.util.List;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BField;

// Reflects android.app.servertransaction.ClientTransaction through BlackReflection.
@BClassName("android.app.servertransaction.ClientTransaction")
public interface ClientTransactionContext {
    @BField List<Object> mActivityCallbacks();
    @BField Object mLifecycleStateRequest();
    @BField IBinder mActivityToken();
}
