// Stand-in for Moonlight's com.limelight.nvstream.http.NvApp: an app on the host.
package com.limelight.nvstream.http;

public class NvApp {
    private final String appName;
    private final int appId;
    private final boolean hdrSupported;

    public NvApp(String appName, int appId, boolean hdrSupported) {
        this.appName = appName;
        this.appId = appId;
        this.hdrSupported = hdrSupported;
    }

    public String getAppName() {
        return appName;
    }

    public int getAppId() {
        return appId;
    }

    public boolean isHdrSupported() {
        return hdrSupported;
    }
}
