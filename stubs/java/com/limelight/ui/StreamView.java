// Stand-in for Moonlight's com.limelight.ui.StreamView: a plain SurfaceView for the video output.
package com.limelight.ui;

import android.content.Context;
import android.view.SurfaceView;

public class StreamView extends SurfaceView {
    public StreamView(Context context) {
        super(context);
    }
}
