/*
 * Abstract callbacks that a subclass implements to receive display connect and disconnect,
 * firmware update, error and monitor-info events, keyed by long ids.
 */
package com.valrara.manager;

import com.valrara.manager.display.MonitorInfo;

public abstract class NativeDriverListener {
    public abstract void onDisplayConnected(long id);
    public abstract void onDisplayDisconnected(long id);
    public abstract void onFirmwareUpdateInfo(boolean updateInfo);
    public abstract void onError(int errorCode);
    public abstract void onUpdateMonitorInfo(long monitorId, MonitorInfo info);
}
