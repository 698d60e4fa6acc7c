/*
 * Obtains an optional stereo output backend. If the application object implements Factory, that
 * object builds it; otherwise ReflectiveOutput tries to load a named class and wraps its methods.
 * Callers set an output surface, request a decoder surface of a given size, may report the frame
 * size, and then close. create returns null when reflection fails.
 */
package com.limelight.privatecontrol;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Surface;

import com.limelight.LimeLog;

import java.lang.reflect.Method;

/** Optional stereo backend, supplied by the application or loaded by reflection when present. */
public interface OptionalStereoOutput extends AutoCloseable {
    /**
     * Implemented by the Application subclass; factory() finds it through getApplicationContext.
     */
    interface Factory {
        OptionalStereoOutput createReceiverStereoOutput();

        boolean showReceiverOutputMenu(Activity activity);

        /**
         * By default no key is consumed.
         */
        default boolean handleReceiverOutputKey(KeyEvent event) {
            return false;
        }

        boolean ownsReceiverDisplay();

        double receiverOutputAspectRatio();
    }

    static Factory factory(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Null when the application does not implement Factory.
        return applicationContext instanceof Factory ? (Factory) applicationContext : null;
    }

    static OptionalStereoOutput create(Context context) {
        Factory factory = factory(context);
        if (factory != null) {
            return factory.createReceiverStereoOutput();
        }
        // The factory takes precedence; reflection is tried only when there is none.
        return ReflectiveOutput.create(context);
    }

    void setOutputSurface(Surface surface);
    Surface startDecoderSurface(int width, int height);
    /**
     * No-op by default; ReflectiveOutput does not override it, so frame-size updates are dropped
     * there.
     */
    default void setDecoderFrameSize(int width, int height) {}

    @Override
    void close();

    final class ReflectiveOutput implements OptionalStereoOutput {
        private final Object delegate;
        private final Method setOutputSurface;
        private final Method startDecoderSurface;
        private final Method close;

        private ReflectiveOutput(Object delegate, Method setOutputSurface, Method startDecoderSurface, Method close) {
            this.delegate = delegate;
            this.setOutputSurface = setOutputSurface;
            this.startDecoderSurface = startDecoderSurface;
            this.close = close;
        }

        static OptionalStereoOutput create(Context context) {
            try {
                Class<?> clazz = Class.forName("com.nortevo.arctrl.MoonlightStereoOutput");
                Class<?> listener = Class.forName("com.nortevo.arctrl.MoonlightStereoOutput$Listener");
                // The constructor receives the stored stereo render mode and a null listener.
                Object instance = clazz.getConstructor(Context.class, int.class, listener)
                        .newInstance(context, MoonlightOutputDisplayController.getStereoRenderMode(context), null);
                return new ReflectiveOutput(
                        instance,
                        clazz.getMethod("setOutputSurface", Surface.class),
                        clazz.getMethod("startDecoderSurface", int.class, int.class),
                        clazz.getMethod("close")
                );
            } catch (ReflectiveOperationException | LinkageError e) {
                LimeLog.warning("Optional stereo output unavailable: " + e.getMessage());
                return null;
            }
        }

        @Override
        public void setOutputSurface(Surface surface) { invoke(setOutputSurface, surface); }

        @Override
        public Surface startDecoderSurface(int width, int height) {
            return (Surface) invoke(startDecoderSurface, width, height);
        }

        @Override
        public void close() { invoke(close); }

        /**
         * Unwraps the cause of a failed invocation into an IllegalStateException, so callers see
         * the delegate's own message and cause.
         */
        private Object invoke(Method method, Object... args) {
            try { return method.invoke(delegate, args); }
            catch (ReflectiveOperationException e) {
                Throwable cause = e.getCause();
                throw new IllegalStateException(cause != null ? cause.getMessage() : e.getMessage(), cause != null ? cause : e);
            }
        }
    }
}
