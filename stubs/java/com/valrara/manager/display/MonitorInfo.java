// Stand-in for com.valrara.manager.display.MonitorInfo (DisplayLink driver), which no registry serves:
// a monitor's modes (a) and name (b).
package com.valrara.manager.display;

public final class MonitorInfo {
    public DisplayMode[] a;
    public String b;
}
