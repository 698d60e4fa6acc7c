package top.drararen.blackbox.core.system;

/** A guest process's application thread as the main process's services reach it. */
interface IBActivityThread {
    /** Starts a host (proxy) activity from inside the guest process; Integer.MIN_VALUE when it did not. */
    int startHostActivity(in Intent intent, in Bundle options);

    /** Runs one hosted-session operation in the guest process (HostedActivities.dispatch as guest). */
    Bundle hostedActivity(in Bundle request);
}
