/*
 * Gives Java code a frame loop over the native renderer: graphics context setup, start on one
 * thread, frame acquire and submit, and close. Every native call gets its handle through
 * NativeRenderer.renderingHandle, and state changes lock the owning renderer's monitor so the
 * owner's requireStopped checks see them. After start, acquire, submit, wait and close must come
 * from the starting thread, and at most one frame lease is outstanding at a time; each frame reads
 * its fields from arrays filled by native acquire.
 */
package com.nortevo.arctrl.arglasslib3dof;

import android.view.Surface;

import com.nortevo.arglass.tracking.Frame;
import com.nortevo.arglass.tracking.Rendering;

import java.util.Arrays;

final class NativeRendering implements Rendering {
    private final NativeRenderer owner;
    /**
     * Set only after nativeStart succeeds; the owner reports it as running.
     */
    private volatile boolean started;
    /**
     * Thread that called start, or null; non-null marks Rendering active, which makes the owner
     * refuse release, detach and close.
     */
    private volatile Thread thread;
    private int kind;
    /**
     * Copy of the values passed to initSetGraphicContext, so later changes to the caller's array
     * have no effect on nativeStart.
     */
    private long[] graphics;
    /**
     * The single outstanding frame lease, or null.
     */
    private AcquiredFrame frame;

    NativeRendering(NativeRenderer owner) {
        this.owner = owner;
    }

    boolean active() {
        return thread != null;
    }

    boolean running() {
        return started;
    }

    void requireStopped() {
        if (active()) {
            throw new IllegalStateException(
                    "Close Rendering on its graphics thread before releasing the RenderSession or output");
        }
    }

    private void requireThread() {
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Rendering must run on the thread that called start");
        }
    }

    @Override
    public void initSetGraphicContext(int kind, long... values) {
        synchronized (owner) {
            requireStopped();
            // Only kind 1 with exactly 3 values or kind 5 with exactly 4 is accepted; kind 5 with
            // 3 values throws.
            if (values == null || (kind != 1 && kind != 5)
                    || values.length != (kind == 1 ? 3 : 4)) {
                throw new IllegalArgumentException(
                        "Expected EGL kind 1 with 3 values or Vulkan kind 5 with 4 values");
            }
            this.kind = kind;
            this.graphics = values.clone();
        }
    }

    @Override
    public void start() {
        long nativeHandle;
        synchronized (owner) {
            requireStopped();
            if (graphics == null) {
                throw new IllegalStateException("Call initSetGraphicContext before start");
            }
            nativeHandle = owner.renderingHandle();
            // The thread is claimed under the lock before the native start, so a concurrent start
            // or owner release sees Rendering active and fails.
            thread = Thread.currentThread();
        }
        // nativeStart runs outside the lock; if it throws, the claim is dropped so start can be
        // retried, and started stays false.
        try {
            nativeStart(nativeHandle, kind, graphics);
            started = true;
        } catch (RuntimeException | Error e) {
            synchronized (owner) {
                thread = null;
            }
            throw e;
        }
    }

    /**
     * Only allowed before start; operation 0, 1 or 2 selects which of the three public calls below
     * is served, with their arguments passed as one array.
     */
    private long vulkanCreate(int operation, long... values) {
        synchronized (owner) {
            requireStopped();
            return nativeVulkanCreate(owner.renderingHandle(), operation, values);
        }
    }

    @Override
    public long createVulkanInstance(long createInfo, long allocator, long instanceOut) {
        return vulkanCreate(0, createInfo, allocator, instanceOut);
    }

    @Override
    public long getVulkanGraphicsDevice(long instance) {
        return vulkanCreate(1, instance);
    }

    @Override
    public long createVulkanDevice(long physicalDevice, long createInfo, long allocator, long deviceOut) {
        return vulkanCreate(2, physicalDevice, createInfo, allocator, deviceOut);
    }

    @Override
    public Surface createExternalSurface(int width, int height) {
        requireThread();
        if (!active()) {
            throw new IllegalStateException("Start Rendering before creating an external surface");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("External surface size must be positive");
        }
        Surface surface = nativeCreateExternalSurface(
                owner.renderingHandle(), width, height);
        if (surface == null) throw new IllegalStateException("Runtime returned no external surface");
        return surface;
    }

    @Override
    public Frame acquireExternalFrame() {
        requireThread();
        if (frame != null) {
            throw new IllegalStateException("Submit or close the outstanding Frame first");
        }
        // Fresh arrays per frame: 13 longs of metadata and 29 floats of poses, room for a 7-float
        // head pose plus two 11-float views.
        long[] metadata = new long[13];
        float[] poses = new float[29];
        nativeAcquireExternal(owner.renderingHandle(), metadata, poses);
        frame = new AcquiredFrame(metadata, poses, true);
        return frame;
    }

    @Override
    public Frame acquireFrame() {
        requireThread();
        if (frame != null) {
            throw new IllegalStateException("Submit or close the outstanding Frame first");
        }
        long[] metadata = new long[13];
        float[] poses = new float[29];
        nativeAcquire(owner.renderingHandle(), metadata, poses);
        frame = new AcquiredFrame(metadata, poses, false);
        return frame;
    }

    @Override
    public void waitFrame() {
        requireThread();
        nativeAction(owner.renderingHandle(), 2);
    }

    @Override
    public void close() {
        if (!active()) return;
        requireThread();
        // Clearing started first makes isRunning report false while native teardown runs; thread
        // and frame are cleared under the owner lock afterwards, which lets requireStopped pass,
        // and an outstanding frame is dropped without its own release action.
        started = false;
        nativeAction(owner.renderingHandle(), 3);
        synchronized (owner) {
            frame = null;
            thread = null;
        }
    }

    /**
     * poses holds the head pose at 0..6, then per view an eye pose and 4 field-of-view values;
     * metadata holds texture, width, height, target, viewport count and present time at 0..5, two
     * entries per view from 8, and the external id at 12.
     */
    private final class AcquiredFrame implements Frame {
        private final long[] metadata;
        private final float[] poses;
        private final boolean external;

        AcquiredFrame(long[] metadata, float[] poses, boolean external) {
            this.metadata = metadata;
            this.poses = poses;
            this.external = external;
        }

        private int view(int index) {
            if (index < 0 || index >= getViewportCount()) {
                throw new IndexOutOfBoundsException(index);
            }
            // View 0 starts at 7; view 1 starts at 18, with its field of view at 25..28.
            return index * 11 + 7;
        }

        @Override
        public long getColorTexture() {
            return metadata[0];
        }

        @Override
        public int getWidth() {
            return (int) metadata[1];
        }

        @Override
        public int getHeight() {
            return (int) metadata[2];
        }

        @Override
        public int getTextureTarget() {
            return (int) metadata[3];
        }

        @Override
        public int getViewportCount() {
            return (int) metadata[4];
        }

        @Override
        public long getPresentTime() {
            return metadata[5];
        }

        @Override
        public float[] getHeadPose() {
            // Returns a copy, so callers cannot change the stored pose.
            return Arrays.copyOfRange(poses, 0, 7);
        }

        @Override
        public float[] getEyePose(int index) {
            int offset = view(index);
            return Arrays.copyOfRange(poses, offset, offset + 7);
        }

        @Override
        public float[] getSourceFov(int index) {
            int offset = view(index);
            return Arrays.copyOfRange(poses, offset + 7, offset + 11);
        }

        @Override
        public int getTargetComponent(int index) {
            view(index);
            // View 0 reads entry 8 and view 1 entry 10; the layer getter below uses 9 and 11.
            return (int) metadata[8 + index * 2];
        }

        @Override
        public int getMultiviewLayer(int index) {
            view(index);
            return (int) metadata[9 + index * 2];
        }

        @Override
        public long getExternalFrameId() {
            // Frames from acquireFrame report zero.
            return external ? metadata[12] : 0L;
        }

        @Override
        public void submit() {
            requireThread();
            // A frame already submitted or closed, or cleared when Rendering closed, cannot be
            // submitted; the lease ends only after the native call returns.
            if (frame != this) throw new IllegalStateException("Frame lease has ended");
            // External frames submit with action 4, normal frames with action 0.
            nativeAction(owner.renderingHandle(), external ? 4 : 0);
            frame = null;
        }

        @Override
        public void close() {
            // Closing a frame whose lease already ended is a no-op from any thread, so close after
            // submit does nothing.
            if (frame != this) return;
            requireThread();
            nativeAction(owner.renderingHandle(), 1);
            frame = null;
        }
    }

    private static native void nativeStart(long outputHandle, int kind, long[] graphics);
    private static native long nativeVulkanCreate(
            long outputHandle, int operation, long[] values);
    private static native void nativeAcquire(long outputHandle, long[] metadata, float[] poses);
    private static native void nativeAcquireExternal(long outputHandle, long[] metadata, float[] poses);
    private static native void nativeAction(long outputHandle, int action);
    private static native Surface nativeCreateExternalSurface(
            long outputHandle, int width, int height);
}
