package black.android.media;

import android.os.IBinder;
import android.os.IInterface;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BMethod;

// Reflects android.media.IMediaRouterService.Stub through BlackReflection.
@BClassName("android.media.IMediaRouterService$Stub")
public interface IMediaRouterServiceStubStatic {
    @BMethod IInterface asInterface(IBinder binder);
}
