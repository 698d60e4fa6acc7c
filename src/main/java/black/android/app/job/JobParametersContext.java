package black.android.app.job;

import android.os.IBinder;

import top.drararen.blackreflection.BClassName;
import top.drararen.blackreflection.BField;

// Reflects android.app.job.JobParameters through BlackReflection.
@BClassName("android.app.job.JobParameters")
public interface JobParametersContext {
    @BField IBinder callback();
    void _set_mJobNamespace(String value);
}
