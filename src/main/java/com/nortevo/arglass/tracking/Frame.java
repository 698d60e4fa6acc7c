/*
 * One frame handed out for drawing: a color texture and its target, a layer, component, eye pose
 * and source FOV per viewport, plus head pose, present time and size; it is submitted, then
 * closed.
 */
package com.nortevo.arglass.tracking;

public interface Frame extends AutoCloseable {
    /** Graphics API specific texture object identified by getTextureTarget(). */
    long getColorTexture();

    int getTextureTarget();

    int getMultiviewLayer(int viewportIndex);

    int getTargetComponent(int viewportIndex);

    float[] getHeadPose();

    float[] getEyePose(int viewportIndex);

    float[] getSourceFov(int viewportIndex);

    long getPresentTime();

    int getViewportCount();

    int getWidth();

    int getHeight();

    default long getExternalFrameId() {
        return 0;
    }

    void submit();

    @Override
    void close();
}
