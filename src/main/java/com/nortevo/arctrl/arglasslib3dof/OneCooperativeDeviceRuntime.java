/*
 * Opens the network link to the glasses, starts and binds X1SdkService, and turns its broadcasts
 * into device events for the registered listener. start runs its steps in a fixed order: network,
 * receiver registration, service start and bind, then a wait of up to 45 seconds for the ready
 * broadcast, then the wait for display output, then renderer initialisation. Between steps it
 * checks the shared cancelled flag, which cancelStartup and close set from other threads. Display
 * defaults are applied once output starts, and again when the wearing state changes to 1. close
 * undoes each step in reverse, and every cleanup step runs even if an earlier one fails.
 */
package com.nortevo.arctrl.arglasslib3dof;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.nortevo.arglass.ArGlassesDiagnostics;
import com.nortevo.arglass.ConnectedGlasses;
import com.nortevo.arglass.CooperativeInputContract;
import com.nortevo.arglass.DeviceCooperationProtocol;
import com.nortevo.arglass.GlassesDeviceEvent;
import com.nortevo.arglass.GlassesModel;
import com.nortevo.arglass.OneDisplayPolicy;
import com.nortevo.arglass.OneNetworkConnection;
import com.nortevo.arglass.PhoneAtwDeviceConnection;
import com.nortevo.arglass.XrealDisplayControls;
import com.nortevo.arglass.tracking.RenderSession;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class OneCooperativeDeviceRuntime implements PhoneAtwDeviceConnection.CooperativeDeviceRuntime, RenderSession.DeviceEventListener {
    private final Context context;
    private final RenderSession renderer;
    private final boolean singleBuffer;
    private final OneNetworkConnection.Policy networkPolicy;
    private final XrealDisplayControls displayControls =
            OneDisplayPolicy.displayControls();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Released by the ready broadcast or by cancelStartup, so the 45-second wait in start also
     * ends early on cancellation.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Event kinds that have already been logged once, so each kind is logged only the first time
     * it arrives.
     */
    private final Set<Integer> observedSdkEvents = new HashSet<>();
    /**
     * Released by the stopped broadcast; close waits on it after stopping the service.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    /**
     * Volatile and set to null on cancel or close, so emit drops events from any thread from then
     * on.
     */
    private volatile Consumer<GlassesDeviceEvent> events;
    private volatile String brightnessDescription = "";
    private volatile String serviceError;
    private OneNetworkConnection network;
    private boolean bound;
    private boolean registered;
    private boolean requested;
    private boolean closed;
    private boolean outputStarted;
    private boolean applyOneDisplayDefaults;
    private boolean lowPersistence;
    /**
     * Starts at -1, so the first WEARING_CHANGED event counts as a change whatever its value.
     */
    private int lastWearingState = -1;

    public OneCooperativeDeviceRuntime(
            Context context,
            RenderSession renderer,
            boolean singleBuffer,
            OneNetworkConnection.Policy networkPolicy
    ) {
        this.context = context.getApplicationContext();
        this.renderer = renderer;
        this.singleBuffer = singleBuffer;
        // A null policy fails here at construction rather than later when the network is opened.
        this.networkPolicy = java.util.Objects.requireNonNull(networkPolicy);
    }

    /** Internal constructor for single buffering with the default automatic policy. */
    OneCooperativeDeviceRuntime(Context context, RenderSession renderer) {
        this(context, renderer, true);
    }

    public OneCooperativeDeviceRuntime(
            Context context,
            RenderSession renderer,
            boolean singleBuffer
    ) {
        this(context, renderer, singleBuffer, OneNetworkConnection.Policy.AUTO);
    }

    public OneCooperativeDeviceRuntime(
            Context context,
            RenderSession renderer,
            boolean singleBuffer,
            boolean compatibleWithoutRoot
    ) {
        // true selects USB_COMPATIBILITY and false selects SYSTEM; the three-argument constructor
        // uses AUTO instead.
        this(context, renderer, singleBuffer, compatibleWithoutRoot
                ? OneNetworkConnection.Policy.USB_COMPATIBILITY
                : OneNetworkConnection.Policy.SYSTEM);
    }

    public String getNetworkDescription() {
        OneNetworkConnection current = network;
        // Until start has opened the network, this returns fixed placeholder text.
        return current == null ? "One 网络：等待选择" : current.getDescription();
    }

    public String getBrightnessDescription() {
        return brightnessDescription;
    }

    @Override
    public XrealDisplayControls displayControls() {
        return displayControls;
    }

    @Override
    public boolean supports(GlassesModel model) {
        // Only a CooperativeInputContract whose protocol is XREAL_X1 matches; any other contract
        // type returns false.
        return model.getTrackingInputContract()
                        instanceof CooperativeInputContract cooperativeInput
                && cooperativeInput.getProtocol() == DeviceCooperationProtocol.XREAL_X1;
    }

    @Override
    public void start(
            ConnectedGlasses glasses,
            Consumer<GlassesDeviceEvent> listener
    ) throws Exception {
        // Low persistence defaults to true.
        start(glasses, listener, true);
    }

    @Override
    public void start(
            ConnectedGlasses glasses,
            Consumer<GlassesDeviceEvent> listener,
            boolean lowPersistence
    ) throws Exception {
        this.lowPersistence = lowPersistence;
        // For models OneDisplayPolicy does not cover, the brightness text stays fixed and
        // applyDisplayPolicy returns without doing anything.
        applyOneDisplayDefaults = OneDisplayPolicy.supports(glasses.getModel());
        if (!applyOneDisplayDefaults) {
            brightnessDescription = "亮度：沿用眼镜设置";
        }
        events = java.util.Objects.requireNonNull(listener);
        if (cancelled.get()) {
            throw new IllegalStateException("One startup cancelled");
        }
        // The cancelled check is passed in so that opening the network can be abandoned part way.
        network = OneNetworkConnection.open(
                context,
                glasses.getDevice(),
                networkPolicy,
                cancelled::get
        );
        if (cancelled.get()) {
            throw new IllegalStateException("One startup cancelled");
        }
        IntentFilter filter = new IntentFilter("com.nortevo.arctrl.arglasslib3dof.X1_SERVICE_READY");
        filter.addAction("com.nortevo.arctrl.arglasslib3dof.X1_SERVICE_STOPPED");
        filter.addAction("com.nortevo.arctrl.arglasslib3dof.X1_CONTROL_ACTION");
        // The receiver is registered before the service is started, so the ready broadcast cannot
        // arrive before anything is listening for it.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        registered = true;
        Intent service = new Intent(context, X1SdkService.class);
        service.putExtra(
                "applyOneScreenDefaults",
                applyOneDisplayDefaults
        );
        // Input readback is required for every model except the one with id "xreal_aura".
        service.putExtra(
                "requireDpInputReadback",
                !"xreal_aura".equals(glasses.getModel().getId())
        );
        if (network.getBrokerAddress() != null) {
            service.putExtra("one_usb_broker", network.getBrokerAddress());
        }
        // startService returns null when the service cannot be found.
        if (context.startService(service) == null) {
            throw new IllegalStateException("Cannot start XREAL One service process");
        }
        // Set before binding, so close still stops the service if the bind fails.
        requested = true;
        bound = context.bindService(service, binding, Context.BIND_AUTO_CREATE);
        if (!bound) {
            throw new IllegalStateException("Cannot bind XREAL One service process");
        }
        // A timeout throws; a wake-up caused by cancelStartup is caught by the cancelled check
        // below.
        if (!ready.await(45, TimeUnit.SECONDS)) {
            throw new IllegalStateException("XREAL One service routes did not become ready");
        }
        if (cancelled.get()) {
            throw new IllegalStateException("One startup cancelled");
        }
        // The ready broadcast's "error" extra is null on success; any text means the service
        // reported a failure.
        if (serviceError != null) {
            throw new IllegalStateException(serviceError);
        }
        LibraryDisplayOutput.awaitCooperativeOutput(context, cancelled::get);
        // The renderer receives !singleBuffer as its double-buffer switch, and this object as the
        // receiver of device and output callbacks; a non-null return is an error message.
        String error = renderer.initializeOne(
                context,
                !singleBuffer,
                this
        );
        if (error != null) {
            throw new IllegalStateException(error);
        }
        if (cancelled.get()) {
            throw new IllegalStateException("One startup cancelled");
        }
    }

    @Override
    public boolean onDeviceEvent(GlassesDeviceEvent event) {
        // Repeated values are ignored, so two wear events of 1 in a row apply the policy once. A
        // change to 1 after output has started re-applies the policy and returns true; every other
        // case returns false.
        if (event.kind == GlassesDeviceEvent.Kind.WEARING_CHANGED
                && event.value != lastWearingState) {
            lastWearingState = event.value;
            if (applyOneDisplayDefaults && outputStarted && event.value == 1) {
                applyDisplayPolicy();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onOutputStarted() {
        if (cancelled.get()) {
            return;
        }
        // Needed before onDeviceEvent will re-apply the policy when the wearing state changes.
        outputStarted = true;
        applyDisplayPolicy();
    }

    private void applyDisplayPolicy() {
        if (!applyOneDisplayDefaults) {
            return;
        }
        try {
            String state = OneDisplayPolicy.apply(
                    displayControls,
                    lowPersistence,
                    cancelled::get
            );
            brightnessDescription = lowPersistence
                    ? "低余晖：沿用固件启动策略"
                    : "显示设置已确认（见读回日志）";
            ArGlassesDiagnostics.recordTrackingStatus(context, state);
            android.util.Log.i(
                    "Library3DoF",
                    "One display policy applied lowPersistence="
                            + lowPersistence + "; " + state
            );
        } catch (RuntimeException e) {
            // A failure during cancellation is rethrown. Otherwise the failure is only recorded in
            // the description, the log and diagnostics, and output goes on.
            if (cancelled.get()) {
                throw e;
            }
            brightnessDescription = "显示设置未确认：" + e.getMessage();
            android.util.Log.w(
                    "Library3DoF",
                    brightnessDescription,
                    e
            );
            ArGlassesDiagnostics.recordTrackingStatus(context, brightnessDescription);
        }
    }

    @Override
    public void cancelStartup() {
        cancelled.set(true);
        events = null;
        // Wakes a start that is blocked in the ready wait, so it can see the flag and throw.
        ready.countDown();
        renderer.cancelOneStartup();
    }

    @Override
    public void onSdkDeviceEvent(int kind, byte[] key, byte[] value) {
        if (cancelled.get()) {
            return;
        }
        // The set stops growing after 32 distinct kinds; add returns false for a kind already
        // seen, so nothing is logged twice.
        if (observedSdkEvents.size() < 32
                && observedSdkEvents.add(kind)) {
            android.util.Log.i(
                    "Library3DoF",
                    "One SDK event kind=" + kind
                            + " payloadBytes=" + key.length
            );
        }
        emit(GlassesDeviceEvent.fromXrealSdk(kind, key, value));
    }

    private void emit(GlassesDeviceEvent event) {
        // The listener is read once into a local, so clearing it at the same moment cannot cause a
        // null call between the check and accept.
        Consumer<GlassesDeviceEvent> listener = events;
        if (!cancelled.get() && listener != null) {
            listener.accept(event);
        }
    }

    @Override
    public void close() {
        // Repeated calls do nothing after the first.
        if (closed) {
            return;
        }
        closed = true;
        // Set first so that receiver and binder callbacks that arrive during teardown stop
        // emitting.
        cancelled.set(true);
        events = null;
        try {
            if (bound) {
                context.unbindService(binding);
                bound = false;
            }
            if (requested) {
                context.stopService(new Intent(context, X1SdkService.class));
                requested = false;
                // The receiver must still be registered for this wait to end, which is why
                // unregistering comes later in the finally chain.
                if (!stopped.await(10, TimeUnit.SECONDS)) {
                    throw new IllegalStateException(
                            "One service shutdown was not acknowledged"
                    );
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the wrapped exception is thrown.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                    "One service shutdown interrupted",
                    e
            );
        } finally {
            // The nested finally blocks run each step in turn: default clients, then the receiver,
            // then the network. network is set to null even if its close throws.
            try {
                X1DefaultClients.stop(context);
            } finally {
                try {
                    if (registered) {
                        context.unregisterReceiver(receiver);
                        registered = false;
                    }
                } finally {
                    if (network != null) {
                        try {
                            network.close();
                        } finally {
                            network = null;
                        }
                    }
                }
            }
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.nortevo.arctrl.arglasslib3dof.X1_SERVICE_READY".equals(intent.getAction())) {
                // A missing extra leaves serviceError null, which start treats as success.
                serviceError = intent.getStringExtra("error");
                ready.countDown();
            } else if ("com.nortevo.arctrl.arglasslib3dof.X1_SERVICE_STOPPED".equals(intent.getAction())) {
                stopped.countDown();
            } else if ("com.nortevo.arctrl.arglasslib3dof.X1_CONTROL_ACTION".equals(intent.getAction())
                    && !cancelled.get()) {
                int type = intent.getIntExtra("type", 0);
                int parameter1 = intent.getIntExtra(
                        "parameter1",
                        0
                );
                int parameter2 = intent.getIntExtra(
                        "parameter2",
                        0
                );
                // Type 32 with parameter1 equal to 1 also signals the renderer, in addition to the
                // event emitted below.
                if (type == 32 && parameter1 == 1) {
                    renderer.signalOneDpReady();
                }
                // Packs both parameters into 8 little-endian bytes; for example, parameter1 = 1
                // and parameter2 = 2 give 01 00 00 00 02 00 00 00.
                ByteBuffer state = ByteBuffer.allocate(8)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(parameter1)
                        .putInt(parameter2);
                emit(new GlassesDeviceEvent(
                        GlassesDeviceEvent.Kind.VENDOR_NOTIFICATION,
                        0,
                        type,
                        state.array(),
                        "XREAL One control action"
                ));
            }
        }
    };

    private final ServiceConnection binding = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            android.util.Log.i("Library3DoF", "One cooperative service bound: " + name);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            android.util.Log.e("Library3DoF", "One cooperative service disconnected: " + name);
            // Reported to the listener as a transport error; emit drops it after cancellation.
            emit(new GlassesDeviceEvent(
                    GlassesDeviceEvent.Kind.TRANSPORT_ERROR,
                    0,
                    0,
                    null,
                    "One 协作服务断开"
            ));
        }
    };
}
