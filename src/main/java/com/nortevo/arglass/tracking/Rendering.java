/*
 * Drawing side of a session: acquiring frames or external frames, creating a sized external
 * Surface, waiting and starting, and creating Vulkan instances and devices with handles passed as
 * long values.
 */
package com.nortevo.arglass.tracking;

import android.view.Surface;

public interface Rendering extends AutoCloseable {
    Frame acquireFrame();

    Frame acquireExternalFrame();

    Surface createExternalSurface(int width, int height);

    void waitFrame();

    void start();

    long createVulkanInstance(long application, long layers, long extensions);

    long getVulkanGraphicsDevice(long instance);

    long createVulkanDevice(
            long instance, long physicalDevice, long queueFamilyIndex, long deviceExtensions);

    void initSetGraphicContext(int graphicsApi, long... args);

    @Override
    void close();
}
