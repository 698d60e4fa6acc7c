/*
 * Finds network receivers over DNS-SD by browsing four service types at once and resolving each
 * found service one at a time, through a queue that the main-looper Handler drives. AirPlay-type
 * resolutions become Receiver records keyed by key(). The other types only contribute auxiliary
 * raop/mirror ports and RAOP model and feature text. These are cached per device id, or per host
 * when there is none, and merged into a matching receiver that is already known. All maps, the
 * queue and the flags are guarded by one lock. A generation counter, bumped by start() and stop(),
 * turns callbacks from an earlier scan into no-ops. Every Listener call is posted to the main
 * looper.
 */
package com.nortevo.arctrl.airplay;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AirPlayReceiverDiscovery implements AutoCloseable {
    /**
     * Every callback is delivered through the main-looper Handler. onReceiverFound can fire
     * several times for the same key() as later resolutions add ports or metadata to a receiver.
     */
    public interface Listener {
        void onReceiverFound(Receiver receiver);

        /**
         * Receives the key() of a receiver once no AirPlay service still maps to it. Implementing
         * it is optional.
         */
        default void onReceiverLost(String receiverKey) {
        }

        void onDiscoveryStatus(String status);
    }

    /**
     * Immutable snapshot of one receiver; updates are made by building a new instance.
     */
    public static final class Receiver {
        public final String name;
        public final String host;
        public final int port;
        public final String model;
        public final String receiverModel;
        public final String raopModel;
        public final String deviceId;
        public final String sourceVersion;
        public final String receiverVersion;
        public final String featuresText;
        public final String raopFeaturesText;
        public final long features;
        public final int raopPort;
        public final int mirrorPort;
        public final String receiverProfile;

        public Receiver(
                String name,
                String host,
                int port,
                String model,
                String receiverModel,
                String raopModel,
                String deviceId,
                String sourceVersion,
                String receiverVersion,
                String featuresText,
                String raopFeaturesText,
                long features,
                int raopPort,
                int mirrorPort,
                String receiverProfile) {
            this.name = name;
            this.host = host;
            this.port = port;
            this.model = model;
            // Only receiverModel, raopModel, raopFeaturesText and receiverProfile are turned from
            // null into "". key(), title() and subtitle() call isEmpty() on name, deviceId, model
            // and sourceVersion, so callers must pass non-null values for those.
            this.receiverModel = receiverModel == null ? "" : receiverModel;
            this.raopModel = raopModel == null ? "" : raopModel;
            this.deviceId = deviceId;
            this.sourceVersion = sourceVersion;
            this.receiverVersion = receiverVersion;
            this.featuresText = featuresText;
            this.raopFeaturesText = raopFeaturesText == null ? "" : raopFeaturesText;
            this.features = features;
            this.raopPort = raopPort;
            this.mirrorPort = mirrorPort;
            this.receiverProfile = receiverProfile == null ? "" : receiverProfile;
        }

        public static Receiver debug(String name, String host, int port) {
            return debug(name, host, port, "");
        }

        public static Receiver debug(String name, String host, int port, String receiverProfile) {
            String safeHost = host == null ? "" : host;
            String displayName = name == null || name.isEmpty() ? safeHost : name;
            return new Receiver(
                    displayName,
                    safeHost,
                    port,
                    "debug",
                    "",
                    "",
                    "debug:" + safeHost + ":" + port,
                    "",
                    "",
                    "",
                    "",
                    0L,
                    0,
                    0,
                    receiverProfile);
        }

        public String key() {
            return deviceId.isEmpty() ? host + ":" + port : deviceId;
        }

        public String title() {
            return name.isEmpty() ? host : name;
        }

        public String subtitle() {
            StringBuilder text = new StringBuilder();
            text.append(host).append(':').append(port);
            if (!model.isEmpty()) {
                text.append("  ").append(model);
            }
            if (!sourceVersion.isEmpty()) {
                text.append("  AirPlay ").append(sourceVersion);
            }
            return text.toString();
        }

        /**
         * Returns the same instance for a non-positive or unchanged port, otherwise a copy with
         * only port replaced. When deviceId is empty, key() of the copy differs from the
         * original's.
         */
        public Receiver withSelectedPort(int selectedPort) {
            if (selectedPort <= 0 || selectedPort == port) {
                return this;
            }
            return new Receiver(
                    name,
                    host,
                    selectedPort,
                    model,
                    receiverModel,
                    raopModel,
                    deviceId,
                    sourceVersion,
                    receiverVersion,
                    featuresText,
                    raopFeaturesText,
                    features,
                    raopPort,
                    mirrorPort,
                    receiverProfile);
        }
    }

    private static final String TAG = "AirPlayDiscovery";
    /**
     * These strings are passed verbatim to discoverServices. Incoming service types are matched by
     * prefix in isSupportedService.
     */
    private static final String SERVICE_TYPE = "_airplay._tcp.";
    private static final String RAOP_SERVICE_TYPE = "_raop._tcp.";
    private static final String REMOTE_SERVICE_TYPE = "_leboremote._tcp.";
    private static final String DB_CAST_SERVICE_TYPE = "_db_cast_screen._tcp.";
    /**
     * Maximum number of requeues of one request after FAILURE_ALREADY_ACTIVE.
     */
    private static final int RESOLVE_RETRIES = 3;

    private final Context appContext;
    private final Listener listener;
    /**
     * Runs the resolve chain as well as the listener callbacks, so resolve steps are serialized on
     * the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards every map, the queue, running, resolving and scanGeneration.
     */
    private final Object lock = new Object();
    /**
     * Pending resolves. Only one is in flight at a time because a single chain, gated by
     * resolving, drains the queue.
     */
    private final ArrayDeque<ResolveRequest> resolveQueue = new ArrayDeque<>();
    /**
     * Keyed by Receiver.key(). Holds the latest merged copy, which is replaced whenever an AirPlay
     * or auxiliary resolution produces a receiver.
     */
    private final Map<String, Receiver> receivers = new HashMap<>();
    /**
     * Maps serviceKey to the newest ResolveRequest. Identity comparison against this entry
     * discards results of superseded or lost requests.
     */
    private final Map<String, ResolveRequest> services = new HashMap<>();
    /**
     * Only AirPlay-type services are entered here. Loss of an auxiliary service therefore never
     * removes a receiver.
     */
    private final Map<String, String> receiverKeysByService = new HashMap<>();
    /**
     * Holds {raopPort, mirrorPort} pairs. The ...ByHost maps are used only when no device id is
     * known, and the ...ByDeviceId maps are keyed by the normalized id.
     */
    private final Map<String, int[]> legacyPortsByHost = new HashMap<>();
    private final Map<String, int[]> legacyPortsByDeviceId = new HashMap<>();
    private final Map<String, RaopMetadata> raopMetadataByHost = new HashMap<>();
    private final Map<String, RaopMetadata> raopMetadataByDeviceId = new HashMap<>();
    /**
     * Listeners of the current scan. onServiceLost ignores calls from listeners that are no longer
     * in this list.
     */
    private final List<NsdManager.DiscoveryListener> discoveryListeners = new ArrayList<>();
    private NsdManager nsdManager;
    private WifiManager.MulticastLock multicastLock;
    private boolean running;
    /**
     * True while a resolve chain is scheduled or running, so enqueueResolve starts at most one
     * chain.
     */
    private boolean resolving;
    /**
     * Bumped by start() and stop(). Each chain captures the value, and callbacks carrying an older
     * value return without effect.
     */
    private long scanGeneration;

    public AirPlayReceiverDiscovery(Context context, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Does nothing while already running. All state is cleared under the lock, and the system
     * calls are made outside it. Listeners go into discoveryListeners before discoverServices
     * runs, so an early onServiceLost passes the membership check and stop() can stop all four. If
     * any discoverServices call throws, stop() tears down all of them, including ones never
     * registered, and logs those failures. The failure status is then posted after stop's
     * "stopped" message.
     */
    public void start() {
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
            scanGeneration++;
            receivers.clear();
            services.clear();
            receiverKeysByService.clear();
            legacyPortsByHost.clear();
            legacyPortsByDeviceId.clear();
            raopMetadataByHost.clear();
            raopMetadataByDeviceId.clear();
            resolveQueue.clear();
        }
        nsdManager = (NsdManager) appContext.getSystemService(Context.NSD_SERVICE);
        acquireMulticastLock();
        notifyStatus("Scanning for AirPlay receivers...");
        // One listener per type, because NsdManager rejects a listener object that is already in
        // use by another discovery.
        NsdManager.DiscoveryListener airPlayListener = createDiscoveryListener();
        NsdManager.DiscoveryListener raopListener = createDiscoveryListener();
        NsdManager.DiscoveryListener remoteListener = createDiscoveryListener();
        NsdManager.DiscoveryListener dbCastListener = createDiscoveryListener();
        synchronized (lock) {
            discoveryListeners.add(airPlayListener);
            discoveryListeners.add(raopListener);
            discoveryListeners.add(remoteListener);
            discoveryListeners.add(dbCastListener);
        }
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, airPlayListener);
            nsdManager.discoverServices(RAOP_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, raopListener);
            nsdManager.discoverServices(REMOTE_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, remoteListener);
            nsdManager.discoverServices(DB_CAST_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, dbCastListener);
        } catch (RuntimeException error) {
            Log.e(TAG, "discoverServices failed", error);
            stop();
            notifyStatus("Receiver scan failed: " + error.getMessage());
        }
    }

    private NsdManager.DiscoveryListener createDiscoveryListener() {
        return new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                notifyStatus("Scanning for " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Services whose type does not match one of the four prefixes are never resolved.
                if (isSupportedService(service)) {
                    enqueueResolve(service);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.i(TAG, "service lost: " + service.getServiceName());
                // Returns when the scan has stopped or this listener belongs to an earlier scan.
                synchronized (lock) {
                    if (!running || !discoveryListeners.contains(this)) {
                        return;
                    }
                    String serviceKey = serviceKey(service);
                    ResolveRequest request = services.remove(serviceKey);
                    // Drops a still-pending resolve. If the key was unknown, request is null and
                    // the removal finds nothing.
                    resolveQueue.remove(request);
                    String receiverKey = receiverKeysByService.remove(serviceKey);
                    // A receiver is removed only when no other AirPlay service still maps to the
                    // same key. Its cached ports and metadata stay until the next start().
                    if (receiverKey != null && !receiverKeysByService.containsValue(receiverKey)) {
                        receivers.remove(receiverKey);
                        mainHandler.post(() -> listener.onReceiverLost(receiverKey));
                    }
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                notifyStatus("Receiver scan stopped");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, "start discovery failed service=" + serviceType + " error=" + errorCode);
                notifyStatus("Receiver scan failed: " + errorCode);
                stop();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, "stop discovery failed service=" + serviceType + " error=" + errorCode);
                notifyStatus("Receiver scan stop failed: " + errorCode);
            }
        };
    }

    /**
     * Returns early only when already stopped with no listeners left. Bumping the generation makes
     * queued resolveNext runs and pending resolve callbacks no-ops. Receivers are kept until the
     * next start(). The listeners are copied so that stopServiceDiscovery runs outside the lock. A
     * throw for one listener is logged, and the rest are still stopped.
     */
    public void stop() {
        List<NsdManager.DiscoveryListener> listeners;
        synchronized (lock) {
            if (!running && discoveryListeners.isEmpty()) {
                return;
            }
            running = false;
            scanGeneration++;
            resolving = false;
            resolveQueue.clear();
            listeners = new ArrayList<>(discoveryListeners);
            discoveryListeners.clear();
        }
        if (nsdManager != null) {
            for (NsdManager.DiscoveryListener listener : listeners) {
                try {
                    nsdManager.stopServiceDiscovery(listener);
                } catch (RuntimeException error) {
                    Log.w(TAG, "stopServiceDiscovery failed", error);
                }
            }
        }
        releaseMulticastLock();
        notifyStatus("Receiver scan stopped");
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * Matching is case-insensitive, tolerates a leading dot, and uses prefixes so that trailing
     * dots or domain suffixes still match. For example, "_RAOP._tcp.local." becomes
     * "_raop._tcp.local." and is accepted.
     */
    private boolean isSupportedService(NsdServiceInfo service) {
        String serviceType = service.getServiceType();
        if (serviceType == null) {
            return false;
        }
        serviceType = serviceType.toLowerCase(Locale.US);
        if (serviceType.startsWith(".")) {
            serviceType = serviceType.substring(1);
        }
        return serviceType.startsWith("_airplay._tcp")
                || serviceType.startsWith("_raop._tcp")
                || serviceType.startsWith("_leboremote._tcp")
                || serviceType.startsWith("_db_cast_screen._tcp");
    }

    /**
     * Lowercased type plus the name as given, for example "_raop._tcp./Name". The same instance
     * name under two types gives two separate keys.
     */
    private static String serviceKey(NsdServiceInfo service) {
        return valueOrEmpty(service.getServiceType()).toLowerCase(Locale.US)
                + "/"
                + service.getServiceName();
    }

    /**
     * A newer find for the same key replaces the older request both in the map and in the queue,
     * so only the newest resolves. An older request that is already in flight is then ignored by
     * the identity check. A new chain starts only when none is active, and it carries the current
     * generation.
     */
    private void enqueueResolve(NsdServiceInfo service) {
        long generation;
        synchronized (lock) {
            if (!running) {
                return;
            }
            ResolveRequest request = new ResolveRequest(service);
            ResolveRequest previous = services.put(serviceKey(service), request);
            resolveQueue.remove(previous);
            resolveQueue.addLast(request);
            if (resolving) {
                return;
            }
            resolving = true;
            generation = scanGeneration;
        }
        scheduleResolveNext(generation, 0);
    }

    /**
     * Reads shared fields, so callers must hold the lock; every caller does.
     */
    private boolean isCurrentScan(long generation) {
        return running && scanGeneration == generation;
    }

    /**
     * Takes one request per step. An empty queue clears resolving so that the next enqueueResolve
     * restarts the chain. Each resolve callback schedules the next step itself, which keeps
     * resolves strictly sequential. If a callback returns because the generation is stale, the
     * chain ends there.
     */
    private void resolveNext(long generation) {
        ResolveRequest request;
        synchronized (lock) {
            if (!isCurrentScan(generation)) {
                return;
            }
            request = resolveQueue.pollFirst();
            if (request == null) {
                resolving = false;
                return;
            }
        }
        try {
            nsdManager.resolveService(request.service, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo service, int errorCode) {
                    synchronized (lock) {
                        if (!isCurrentScan(generation)) {
                            return;
                        }
                        // Requeues at the tail only on FAILURE_ALREADY_ACTIVE, only for the
                        // current request, and at most three times. Any other error drops the
                        // request. An ALREADY_ACTIVE failure waits 250 ms before the next step;
                        // other errors continue at once.
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE
                                && services.get(serviceKey(request.service)) == request
                                && request.retries < RESOLVE_RETRIES) {
                            request.retries++;
                            resolveQueue.addLast(request);
                        }
                    }
                    Log.w(TAG, "resolve failed service=" + service.getServiceName()
                            + " error=" + errorCode
                            + " retries=" + request.retries);
                    scheduleResolveNext(
                            generation,
                            errorCode == NsdManager.FAILURE_ALREADY_ACTIVE ? 250 : 0);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo resolved) {
                    synchronized (lock) {
                        if (!isCurrentScan(generation)) {
                            return;
                        }
                        // Skips results for requests that were superseded by a newer find or
                        // removed by onServiceLost.
                        if (services.get(serviceKey(request.service)) == request) {
                            Log.i(TAG, "resolved service=" + resolved.getServiceName()
                                    + " type=" + resolved.getServiceType()
                                    + " host=" + resolved.getHost()
                                    + " port=" + resolved.getPort());
                            AirPlayMdnsDiagnostics.remember(resolved);
                            Receiver receiver = parseResolvedService(resolved);
                            if (receiver != null) {
                                String resolvedType = valueOrEmpty(resolved.getServiceType())
                                        .toLowerCase(Locale.US);
                                // Only AirPlay results link a service to a receiver for loss
                                // tracking. Auxiliary results update a receiver but do not keep it
                                // alive.
                                if (resolvedType.contains("_airplay._tcp")) {
                                    receiverKeysByService.put(serviceKey(request.service), receiver.key());
                                }
                                // An updated copy replaces the older one. onReceiverFound fires
                                // for both new and updated receivers, but the count status fires
                                // only for new ones. For example, an AirPlay resolve followed by a
                                // RAOP resolve for the same device id gives two onReceiverFound
                                // calls and one "Found 1" status.
                                boolean isNew = receivers.put(receiver.key(), receiver) == null;
                                notifyReceiverFound(receiver);
                                if (isNew) {
                                    notifyStatus("Found " + receivers.size() + " AirPlay receiver(s)");
                                }
                            }
                        }
                    }
                    scheduleResolveNext(generation, 100);
                }
            });
        } catch (RuntimeException error) {
            // A synchronous throw drops this request, and the chain resumes after 250 ms.
            Log.w(TAG, "resolveService failed", error);
            scheduleResolveNext(generation, 250);
        }
    }

    private void scheduleResolveNext(long generation, long delayMillis) {
        mainHandler.postDelayed(() -> resolveNext(generation), delayMillis);
    }

    /**
     * Returns null without a host or a positive port. Runs inside the lock already held by
     * onServiceResolved, and Java monitors are reentrant. Cached ports and metadata are looked up
     * by normalized device id. The host is consulted only when the device id is empty, so a
     * receiver with an id never takes entries keyed by host. The stored deviceId is the raw TXT
     * value.
     */
    private Receiver parseReceiver(NsdServiceInfo service) {
        InetAddress address = service.getHost();
        if (address == null || service.getPort() <= 0) {
            return null;
        }
        Map<String, String> text = parseAttributes(service);
        String features = valueOrEmpty(text.get("features"));
        String deviceId = valueOrEmpty(text.get("deviceid"));
        RaopMetadata raopMetadata;
        int[] legacyPorts;
        synchronized (lock) {
            legacyPorts = legacyPortsByDeviceId.get(normalizeDeviceId(deviceId));
            if (legacyPorts == null && normalizeDeviceId(deviceId).isEmpty()) {
                legacyPorts = legacyPortsByHost.get(address.getHostAddress());
            }
            raopMetadata = raopMetadataByDeviceId.get(normalizeDeviceId(deviceId));
            if (raopMetadata == null && normalizeDeviceId(deviceId).isEmpty()) {
                raopMetadata = raopMetadataByHost.get(address.getHostAddress());
            }
        }
        return new Receiver(
                unescapeDNSName(valueOrEmpty(service.getServiceName())),
                address.getHostAddress(),
                service.getPort(),
                valueOrEmpty(text.get("model")),
                valueOrEmpty(text.get("rmodel")),
                raopMetadata == null ? "" : raopMetadata.model,
                deviceId,
                valueOrEmpty(text.get("srcvers")),
                valueOrEmpty(text.get("rhd")),
                features,
                raopMetadata == null ? "" : raopMetadata.featuresText,
                parseFeatures(features),
                legacyPorts == null ? 0 : legacyPorts[0],
                legacyPorts == null ? 0 : legacyPorts[1],
                "");
    }

    /**
     * Dispatches on the resolved type. AirPlay builds a full Receiver. RAOP takes the part of its
     * instance name before '@' as the device id, for example "0A1B2C3D4E5F@Name" gives
     * "0a1b2c3d4e5f"; with no '@', or '@' first, the id is empty and the host is used. The model
     * comes from "am", else "rmodel", the feature text from "ft", and the service port becomes
     * raopPort. The other two types read "raop", "mirror" and "devicemac" from TXT, and return
     * null without caching when neither port is valid.
     */
    private Receiver parseResolvedService(NsdServiceInfo service) {
        String serviceType = valueOrEmpty(service.getServiceType()).toLowerCase(Locale.US);
        if (serviceType.startsWith(".")) {
            serviceType = serviceType.substring(1);
        }
        if (serviceType.startsWith("_airplay._tcp")) {
            return parseReceiver(service);
        }
        InetAddress address = service.getHost();
        if (address == null) {
            return null;
        }
        if (serviceType.startsWith("_raop._tcp")) {
            String raopServiceName = unescapeDNSName(valueOrEmpty(service.getServiceName()));
            int atIndex = raopServiceName.indexOf('@');
            String deviceId = normalizeDeviceId(atIndex > 0 ? raopServiceName.substring(0, atIndex) : "");
            Map<String, String> raopText = parseAttributes(service);
            RaopMetadata metadata = new RaopMetadata(
                    firstNonEmpty(valueOrEmpty(raopText.get("am")), valueOrEmpty(raopText.get("rmodel"))),
                    valueOrEmpty(raopText.get("ft")));
            return updateReceiverPorts(address.getHostAddress(), deviceId, service.getPort(), 0, metadata);
        }
        Map<String, String> text = parseAttributes(service);
        int raopPort = parsePort(text.get("raop"));
        int mirrorPort = parsePort(text.get("mirror"));
        if (raopPort <= 0 && mirrorPort <= 0) {
            return null;
        }
        return updateReceiverPorts(
                address.getHostAddress(),
                normalizeDeviceId(valueOrEmpty(text.get("devicemac"))),
                raopPort,
                mirrorPort,
                null);
    }

    /**
     * A non-positive incoming port keeps the cached value: a cached {5000, 0} plus an incoming {0,
     * 7100} stores {5000, 7100}. A fresh array replaces the cached one. Metadata is cached only
     * when it is given; otherwise the earlier cached metadata is applied. With a device id, the
     * first receiver whose normalized id matches is updated, and the host is never used as a
     * fallback. When nothing matches, null is returned and the ports wait in the cache for
     * parseReceiver.
     */
    private Receiver updateReceiverPorts(
            String host,
            String normalizedDeviceId,
            int raopPort,
            int mirrorPort,
            RaopMetadata raopMetadata) {
        int[] ports;
        synchronized (lock) {
            int[] existing = normalizedDeviceId.isEmpty()
                    ? legacyPortsByHost.get(host)
                    : legacyPortsByDeviceId.get(normalizedDeviceId);
            if (existing != null) {
                if (raopPort <= 0) {
                    raopPort = existing[0];
                }
                if (mirrorPort <= 0) {
                    mirrorPort = existing[1];
                }
            }
            ports = new int[] {raopPort, mirrorPort};
            if (normalizedDeviceId.isEmpty()) {
                legacyPortsByHost.put(host, ports);
                if (raopMetadata != null) {
                    raopMetadataByHost.put(host, raopMetadata);
                }
            } else {
                legacyPortsByDeviceId.put(normalizedDeviceId, ports);
                if (raopMetadata != null) {
                    raopMetadataByDeviceId.put(normalizedDeviceId, raopMetadata);
                }
            }
            RaopMetadata selectedMetadata = raopMetadata;
            if (selectedMetadata == null) {
                selectedMetadata = normalizedDeviceId.isEmpty()
                        ? raopMetadataByHost.get(host)
                        : raopMetadataByDeviceId.get(normalizedDeviceId);
            }
            // Without a device id, only a single receiver on the host can be matched unambiguously.
            Map.Entry<String, Receiver> hostMatch = null;
            for (Map.Entry<String, Receiver> entry : this.receivers.entrySet()) {
                Receiver receiver = entry.getValue();
                if (!normalizedDeviceId.isEmpty()
                        && normalizeDeviceId(receiver.deviceId).equals(normalizedDeviceId)) {
                    return receiverWithPorts(receiver, raopPort, mirrorPort, selectedMetadata);
                }
                if (normalizedDeviceId.isEmpty() && receiver.host.equals(host)) {
                    if (hostMatch != null) {
                        return null;
                    }
                    hostMatch = entry;
                }
            }
            if (hostMatch != null) {
                return receiverWithPorts(hostMatch.getValue(), raopPort, mirrorPort, selectedMetadata);
            }
            return null;
        }
    }

    /**
     * Copies every field except the two ports, and also replaces raopModel and raopFeaturesText
     * when metadata is given.
     */
    private static Receiver receiverWithPorts(
            Receiver receiver,
            int raopPort,
            int mirrorPort,
            RaopMetadata metadata) {
        return new Receiver(
                receiver.name,
                receiver.host,
                receiver.port,
                receiver.model,
                receiver.receiverModel,
                metadata == null ? receiver.raopModel : metadata.model,
                receiver.deviceId,
                receiver.sourceVersion,
                receiver.receiverVersion,
                receiver.featuresText,
                metadata == null ? receiver.raopFeaturesText : metadata.featuresText,
                receiver.features,
                raopPort,
                mirrorPort,
                receiver.receiverProfile);
    }

    /**
     * 0 means "absent" to every caller. Null, non-numeric, zero, negative or above-65535 input
     * gives 0: "7000" gives 7000, and "70000" gives 0.
     */
    private static int parsePort(String value) {
        if (value == null) {
            return 0;
        }
        try {
            int port = Integer.parseInt(value);
            return port > 0 && port <= 65535 ? port : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Strips ':' and '-' and lowercases, so "AA:BB:CC" and "aa-bb-cc" compare equal. Null gives
     * "".
     */
    private static String normalizeDeviceId(String deviceId) {
        return deviceId == null ? "" : deviceId.replace(":", "").replace("-", "").toLowerCase(Locale.US);
    }

    private static String firstNonEmpty(String first, String second) {
        return first != null && !first.isEmpty() ? first : valueOrEmpty(second);
    }

    /**
     * Compared by identity: services.get(...) == request and ArrayDeque.remove both rely on the
     * default equals. retries is changed only under the lock.
     */
    private static final class ResolveRequest {
        final NsdServiceInfo service;
        int retries;

        ResolveRequest(NsdServiceInfo service) {
            this.service = service;
        }
    }

    private static final class RaopMetadata {
        final String model;
        final String featuresText;

        RaopMetadata(String model, String featuresText) {
            this.model = model == null ? "" : model;
            this.featuresText = featuresText == null ? "" : featuresText;
        }
    }

    /**
     * Lowercased keys make TXT lookups case-insensitive. Null values become "", and the others are
     * decoded as UTF-8. If two keys differ only in case, the one iterated last wins.
     */
    private Map<String, String> parseAttributes(NsdServiceInfo service) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : service.getAttributes().entrySet()) {
            result.put(
                    entry.getKey().toLowerCase(Locale.US),
                    entry.getValue() == null ? "" : new String(entry.getValue(), StandardCharsets.UTF_8));
        }
        return result;
    }

    /**
     * Non-reference-counted, so one release() frees it however often it was acquired. Failures are
     * logged and discovery continues without the lock.
     */
    private void acquireMulticastLock() {
        try {
            WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return;
            }
            multicastLock = wifi.createMulticastLock("airplay-receiver-discovery");
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        } catch (RuntimeException error) {
            Log.w(TAG, "multicast lock unavailable", error);
        }
    }

    /**
     * Clearing the field makes a repeated stop() skip release.
     */
    private void releaseMulticastLock() {
        if (multicastLock == null) {
            return;
        }
        try {
            if (multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "multicast lock release failed", error);
        }
        multicastLock = null;
    }

    /**
     * Logs at once on the calling thread and delivers the status later on the main looper, so any
     * thread may call it.
     */
    private void notifyStatus(String status) {
        Log.i(TAG, status);
        mainHandler.post(() -> listener.onDiscoveryStatus(status));
    }

    private void notifyReceiverFound(Receiver receiver) {
        Log.i(TAG, "receiver " + receiver.title() + " " + receiver.subtitle());
        mainHandler.post(() -> listener.onReceiverFound(receiver));
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Two comma-separated words are read as low and high 32-bit halves, each masked to 32 bits:
     * "0x10,0x2" gives 0x0000000200000010. A single value is read as unsigned 64-bit hex. Three or
     * more parts reach parseHex with commas in the string, and that parse error gives 0.
     */
    private static long parseFeatures(String features) {
        if (features == null || features.isEmpty()) {
            return 0;
        }
        String[] parts = features.split(",");
        try {
            if (parts.length == 2) {
                long low = parseHex(parts[0]) & 0xffffffffL;
                long high = parseHex(parts[1]) & 0xffffffffL;
                return (high << 32) | low;
            }
            return parseHex(features);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Trims and drops an optional "0x" or "0X" prefix, and empty input gives 0.
     * Long.parseUnsignedLong accepts up to 16 hex digits; longer or non-hex input throws
     * NumberFormatException, which parseFeatures catches.
     */
    private static long parseHex(String value) {
        String clean = value.trim();
        if (clean.startsWith("0x") || clean.startsWith("0X")) {
            clean = clean.substring(2);
        }
        if (clean.isEmpty()) {
            return 0;
        }
        return Long.parseUnsignedLong(clean, 16);
    }

    // Decodes DNS-SD name escapes: "\DDD" as a decimal byte, "\c" as the literal character.
    private static String unescapeDNSName(String name) {
        // Bytes are collected first and decoded once as UTF-8, so a multi-byte character spread
        // over several escapes joins up: "\195\169" gives "é".
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(name.length());
        int i = 0;
        while (i < name.length()) {
            char c = name.charAt(i);
            if (c == '\\' && i + 1 < name.length()) {
                if (i + 3 < name.length()
                        && isAsciiDigit(name.charAt(i + 1))
                        && isAsciiDigit(name.charAt(i + 2))
                        && isAsciiDigit(name.charAt(i + 3))) {
                    int byteValue = Integer.parseInt(name.substring(i + 1, i + 4));
                    // Three digits above 255, such as "\300", fall through: the backslash is
                    // dropped and "300" is kept as literal text.
                    if (byteValue >= 0 && byteValue <= 255) {
                        bytes.write(byteValue);
                        i += 4;
                        continue;
                    }
                }
                // A backslash that is the last character fails the check above and is written
                // literally by the call below.
                i = writeCodePointUtf8(bytes, name, i + 1) + 1;
                continue;
            }
            i = writeCodePointUtf8(bytes, name, i) + 1;
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the index of the last char consumed, which is why callers add 1. A surrogate pair
     * consumes two chars.
     */
    private static int writeCodePointUtf8(ByteArrayOutputStream bytes, String text, int start) {
        int codePoint = text.codePointAt(start);
        byte[] data = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
        bytes.write(data, 0, data.length);
        return start + Character.charCount(codePoint) - 1;
    }

    private static boolean isAsciiDigit(char value) {
        return value >= '0' && value <= '9';
    }
}
