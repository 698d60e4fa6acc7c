// Stand-in for com.valrara.manager.display.DisplayMode (DisplayLink driver), which no registry serves.
package com.valrara.manager.display;

public final class DisplayMode {
    public final int width;
    public final int height;
    public final int refreshRate;

    public DisplayMode(int width, int height, int refreshRate) {
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }
}
