package black.android.app;

import android.os.IInterface;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BField;

// Reflects android.app.ActivityThread.ProviderClientRecord through BlackReflection.
@BClassName("android.app.ActivityThread$ProviderClientRecord")
public interface ActivityThreadProviderClientRecordPContext {
    @BField String[] mNames();
    @BField IInterface mProvider();
}
