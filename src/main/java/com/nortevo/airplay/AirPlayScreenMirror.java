/*
 * Wraps a native screen-mirroring session in a Java object. A chained-setter Config is copied and
 * validated in the constructor, and startSurfaceInput then passes all of its encoder, pairing,
 * receiver and callback fields to the native create call. Starting runs create, prepare (which
 * returns the input Surface), a video-format query, an optional frame-rate hint and native start,
 * in that order. The handle, surface and format fields are set only after every step succeeds; any
 * failure tears the native session down instead. While the handle is non-zero, sendPcmAudio
 * forwards audio to the session, and stop or close clears all three fields again.
 */
package com.nortevo.airplay;

import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * High-level AirPlay mirror session module.
 */
public final class AirPlayScreenMirror implements AutoCloseable {
    /**
     * validateConfig accepts bitRateMode only from BITRATE_MODE_UNSPECIFIED up to
     * BITRATE_MODE_CBR, so a new mode must sit inside that range or the check must change.
     */
    public static final int BITRATE_MODE_UNSPECIFIED = -1;
    public static final int BITRATE_MODE_CQ = 0;
    public static final int BITRATE_MODE_VBR = 1;
    public static final int BITRATE_MODE_CBR = 2;

    /**
     * A private copy of the caller's Config; later changes to the caller's object do not reach it.
     * validateConfig also replaces null strings in this copy.
     */
    private final Config config;
    /**
     * Zero means not started. A non-zero value identifies the native session and is stored only
     * after startSurfaceInput has fully succeeded.
     */
    private long handle;
    /**
     * Set together with handle and videoFormat on a successful start, and cleared together with
     * them by stop.
     */
    private Surface inputSurface;
    private VideoFormat videoFormat;

    /**
     * Receiver profile stays at the Config default "auto"; validation runs in the Config
     * constructor this delegates to.
     */
    public AirPlayScreenMirror(
            String host,
            int port,
            int width,
            int height,
            int densityDpi,
            int bitRate,
            int fps) {
        // The delegated constructor copies this Config again, so this temporary object is not
        // kept.
        this(new Config(host, port)
                .setVideoSize(width, height)
                .setDensityDpi(densityDpi)
                .setBitRate(bitRate)
                .setFps(fps));
    }

    /**
     * A null or empty receiverProfile is turned into "auto" by validateConfig.
     */
    public AirPlayScreenMirror(
            String host,
            int port,
            int width,
            int height,
            int densityDpi,
            int bitRate,
            int fps,
            String receiverProfile) {
        this(new Config(host, port)
                .setVideoSize(width, height)
                .setDensityDpi(densityDpi)
                .setBitRate(bitRate)
                .setFps(fps)
                .setReceiverProfile(receiverProfile));
    }

    /**
     * Throws NullPointerException for a null config, from the copy constructor, and
     * IllegalArgumentException for an invalid field. Validation happens on the copy, so null
     * strings are normalised there and not in the caller's object.
     */
    public AirPlayScreenMirror(Config config) {
        this.config = new Config(config);
        validateConfig(this.config);
    }

    /**
     * Starts the AirPlay mirror connection and returns its input surface.
     */
    public Surface startSurfaceInput() {
        // Uses requireNonPersistent = false.
        return startSurfaceInput(false);
    }

    /**
     * Passes requireNonPersistent to the native prepare step, which creates the input Surface. Can
     * be called again after stop, because stop resets handle to zero.
     */
    public Surface startSurfaceInput(boolean requireNonPersistent) {
        // A second start without stop is rejected, so a running session is never replaced and
        // leaked.
        if (handle != 0L) {
            throw new IllegalStateException("AirPlayScreenMirror is already started");
        }
        // The new handle stays in a local variable. If any later step throws, the instance still
        // reads as not started and can be started again.
        long nextHandle = AirPlayNative.nativeCreateScreenMirror(
                config.host,
                config.port,
                config.width,
                config.height,
                config.bitRate,
                config.fps,
                config.iFrameIntervalSeconds,
                config.bitRateMode,
                config.disableBFrames,
                config.prependSpsPpsToIdrFrames,
                config.allowLowLatencyHints,
                config.encoderPriorityEnabled,
                config.operatingRateEnabled,
                config.operatingRateFps,
                config.statsIntervalFrames,
                config.receiverProfile,
                config.pairingPin,
                config.savedPairingId,
                config.savedEd25519PublicHex,
                config.savedEd25519SeedHex,
                config.handshakeTracePath,
                config.receiverName,
                config.receiverModel,
                config.receiverRmodel,
                config.receiverRaopModel,
                config.receiverSourceVersion,
                config.receiverFeaturesText,
                config.receiverRaopFeaturesText,
                config.receiverSelectedPort,
                config.receiverRaopPort,
                config.receiverMirrorPort,
                config.pairingPinProvider,
                config.pairingCredentialsListener,
                config.statsListener,
                config.errorListener);

        Surface surface = null;
        try {
            // Prepare must run before the format query and the native start. The surface it
            // returns is what the caller renders into.
            surface = AirPlayNative.nativePrepareScreenMirror(nextHandle, requireNonPersistent);
            // The native call returns an int array read in the order width, height, fps, bitRate.
            // The stored format comes from native code rather than from config.
            VideoFormat activeVideoFormat = new VideoFormat(
                    AirPlayNative.nativeScreenMirrorVideoFormat(nextHandle));
            // Surface.setFrameRate exists only from API 30 (R). It uses the fps reported by native
            // code, and the fixed-source compatibility value marks the content as having a
            // constant frame rate.
            if (config.surfaceFrameRateHintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                surface.setFrameRate(activeVideoFormat.fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
            // Native start runs only after the hint is applied and before any field is published.
            AirPlayNative.nativeStartScreenMirror(nextHandle);
            // All three fields are assigned only after native start returns, so
            // getActiveVideoFormat and sendPcmAudio never see a half-started session.
            handle = nextHandle;
            inputSurface = surface;
            videoFormat = activeVideoFormat;
            return surface;
        } catch (RuntimeException | Error error) {
            // Tear down the partially started session before rethrowing.
            if (surface != null) {
                surface.release();
            }
            // If prepare itself threw, surface is still null and only the native cleanup runs.
            // Stop then destroy is the same order stop() uses, and the original throwable is
            // rethrown unchanged.
            AirPlayNative.nativeStopScreenMirror(nextHandle);
            AirPlayNative.nativeDestroyScreenMirror(nextHandle);
            throw error;
        }
    }

    /**
     * Valid only between a successful start and the next stop. Otherwise it throws instead of
     * returning null.
     */
    public VideoFormat getActiveVideoFormat() {
        if (videoFormat == null) {
            throw new IllegalStateException("AirPlayScreenMirror is not started");
        }
        return videoFormat;
    }

    /** Sends one PCM audio packet. */
    public void sendPcmAudio(ByteBuffer data, int offset, int length) {
        // Passes a capture timestamp of 0L.
        sendPcmAudio(data, offset, length, 0L);
    }

    /**
     * Sends one PCM audio packet with a capture timestamp.
     */
    public void sendPcmAudio(ByteBuffer data, int offset, int length, long captureTimeUs) {
        // Null data is rejected in Java before any native call is made.
        if (data == null) {
            throw new NullPointerException("data");
        }
        // The handle is read once into a local, so the state check and the native call use the
        // same value.
        long activeHandle = handle;
        if (activeHandle == 0L) {
            throw new IllegalStateException("AirPlayScreenMirror is not started");
        }
        AirPlayNative.nativeSendScreenMirrorAudioBuffer(activeHandle, data, offset, length, captureTimeUs);
    }

    /**
     * Calling stop again is harmless: handle is already zero and the surface is null, so nothing
     * runs. The handle is cleared before the native calls, so the instance reads as stopped even
     * if one of them throws.
     */
    public void stop() {
        long activeHandle = handle;
        handle = 0L;
        if (activeHandle != 0L) {
            AirPlayNative.nativeStopScreenMirror(activeHandle);
            AirPlayNative.nativeDestroyScreenMirror(activeHandle);
        }
        Surface surface = inputSurface;
        inputSurface = null;
        videoFormat = null;
        if (surface != null) {
            // The surface is released only after the native session using it has been stopped and
            // destroyed.
            surface.release();
        }
    }

    @Override
    public void close() {
        // Lets try-with-resources stop the session.
        stop();
    }

    /**
     * Starts only a PIN pairing session on the receiver, then closes the client.
     */
    public static void startPairingPinDisplay(String host, int port) {
        // Host and port are checked before a client is opened. The try-with-resources block closes
        // the client even if pairing throws.
        validateEndpoint(host, port);
        try (AirPlayClient client = new AirPlayClient(host, port)) {
            client.startHapPinPairing();
        }
    }

    /**
     * Rejects a null or empty host, and any port outside 1..65535; for example, both 0 and 70000
     * fail.
     */
    private static void validateEndpoint(String host, int port) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("host is required");
        }
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("port must be in 1..65535");
        }
    }

    /**
     * Checks numeric fields and rewrites null strings in the given Config to "". Receiver
     * discovery strings are not checked here because their only setter already maps null to "".
     * Listener and provider fields may stay null.
     */
    private static void validateConfig(Config config) {
        validateEndpoint(config.host, config.port);
        if (config.width <= 0 || config.height <= 0) {
            throw new IllegalArgumentException("width and height must be positive");
        }
        if (config.densityDpi <= 0) {
            throw new IllegalArgumentException("densityDpi must be positive");
        }
        if (config.bitRate <= 0) {
            throw new IllegalArgumentException("bitRate must be positive");
        }
        if (config.fps <= 0) {
            throw new IllegalArgumentException("fps must be positive");
        }
        // NaN, infinities and negative values are rejected, while zero passes; the default 2.0f
        // passes and -1.0f fails.
        if (Float.isNaN(config.iFrameIntervalSeconds)
                || Float.isInfinite(config.iFrameIntervalSeconds)
                || config.iFrameIntervalSeconds < 0.0f) {
            throw new IllegalArgumentException("iFrameIntervalSeconds must be non-negative");
        }
        // With the constants -1..2, values such as -2 or 3 are rejected.
        if (config.bitRateMode < BITRATE_MODE_UNSPECIFIED
                || config.bitRateMode > BITRATE_MODE_CBR) {
            throw new IllegalArgumentException("invalid bitRateMode");
        }
        // Zero passes, which is the default value.
        if (Float.isNaN(config.operatingRateFps)
                || Float.isInfinite(config.operatingRateFps)
                || config.operatingRateFps < 0.0f) {
            throw new IllegalArgumentException("operatingRateFps must be non-negative");
        }
        if (config.statsIntervalFrames < 0) {
            throw new IllegalArgumentException("statsIntervalFrames must be non-negative");
        }
        // Both null and "" become "auto", so native code always receives a non-empty profile.
        if (config.receiverProfile == null || config.receiverProfile.isEmpty()) {
            config.receiverProfile = "auto";
        }
        if (config.pairingPin == null) {
            config.pairingPin = "";
        }
        if (config.savedPairingId == null) {
            config.savedPairingId = "";
        }
        if (config.savedEd25519PublicHex == null) {
            config.savedEd25519PublicHex = "";
        }
        if (config.savedEd25519SeedHex == null) {
            config.savedEd25519SeedHex = "";
        }
        if (config.handshakeTracePath == null) {
            config.handshakeTracePath = "";
        }
    }

    /**
     * A mutable builder: setters store values without checks and return this for chaining. Values
     * are validated only when the Config is passed to the AirPlayScreenMirror constructor.
     */
    public static final class Config {
        private String host;
        /**
         * Default port used by the no-argument constructor; Config(String, int) overwrites it.
         */
        private int port = 7000;
        private int width = 1920;
        private int height = 1080;
        /**
         * Defaults to 0, which validateConfig rejects, so densityDpi must be set before the Config
         * is used.
         */
        private int densityDpi;
        /**
         * With these defaults a session targets 1920x1080 at 60 fps and 16,000,000 bit/s, uses CBR
         * and requests a key frame every 2.0 seconds.
         */
        private int bitRate = 16_000_000;
        private int fps = 60;
        private float iFrameIntervalSeconds = 2.0f;
        private int bitRateMode = BITRATE_MODE_CBR;
        private boolean disableBFrames = true;
        private boolean prependSpsPpsToIdrFrames = true;
        private boolean allowLowLatencyHints = true;
        private boolean encoderPriorityEnabled = true;
        private boolean operatingRateEnabled = true;
        /**
         * The default 0.0f passes validation; it is sent to native code together with
         * operatingRateEnabled.
         */
        private float operatingRateFps = 0.0f;
        private boolean surfaceFrameRateHintEnabled = true;
        /**
         * Defaults to 120. A negative value is rejected, while 0 is accepted.
         */
        private int statsIntervalFrames = 120;
        private String receiverProfile = "auto";
        private String pairingPin = "";
        private String savedPairingId = "";
        private String savedEd25519PublicHex = "";
        private String savedEd25519SeedHex = "";
        private String handshakeTracePath = "";
        private String receiverName = "";
        private String receiverModel = "";
        private String receiverRmodel = "";
        private String receiverRaopModel = "";
        private String receiverSourceVersion = "";
        private String receiverFeaturesText = "";
        private String receiverRaopFeaturesText = "";
        /**
         * The three receiver ports default to 0 and are set only through
         * setReceiverDiscoveryMetadata.
         */
        private int receiverSelectedPort;
        private int receiverRaopPort;
        private int receiverMirrorPort;
        private PairingPinProvider pairingPinProvider;
        private PairingCredentialsListener pairingCredentialsListener;
        private StatsListener statsListener;
        private ErrorListener errorListener;

        public Config() {
        }

        public Config(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * A field-by-field shallow copy: strings and listener references are shared, so the mirror
         * calls the same listener objects the caller registered.
         */
        public Config(Config other) {
            if (other == null) {
                throw new NullPointerException("other");
            }
            host = other.host;
            port = other.port;
            width = other.width;
            height = other.height;
            densityDpi = other.densityDpi;
            bitRate = other.bitRate;
            fps = other.fps;
            iFrameIntervalSeconds = other.iFrameIntervalSeconds;
            bitRateMode = other.bitRateMode;
            disableBFrames = other.disableBFrames;
            prependSpsPpsToIdrFrames = other.prependSpsPpsToIdrFrames;
            allowLowLatencyHints = other.allowLowLatencyHints;
            encoderPriorityEnabled = other.encoderPriorityEnabled;
            operatingRateEnabled = other.operatingRateEnabled;
            operatingRateFps = other.operatingRateFps;
            surfaceFrameRateHintEnabled = other.surfaceFrameRateHintEnabled;
            statsIntervalFrames = other.statsIntervalFrames;
            receiverProfile = other.receiverProfile;
            pairingPin = other.pairingPin;
            savedPairingId = other.savedPairingId;
            savedEd25519PublicHex = other.savedEd25519PublicHex;
            savedEd25519SeedHex = other.savedEd25519SeedHex;
            handshakeTracePath = other.handshakeTracePath;
            receiverName = other.receiverName;
            receiverModel = other.receiverModel;
            receiverRmodel = other.receiverRmodel;
            receiverRaopModel = other.receiverRaopModel;
            receiverSourceVersion = other.receiverSourceVersion;
            receiverFeaturesText = other.receiverFeaturesText;
            receiverRaopFeaturesText = other.receiverRaopFeaturesText;
            receiverSelectedPort = other.receiverSelectedPort;
            receiverRaopPort = other.receiverRaopPort;
            receiverMirrorPort = other.receiverMirrorPort;
            pairingPinProvider = other.pairingPinProvider;
            pairingCredentialsListener = other.pairingCredentialsListener;
            statsListener = other.statsListener;
            errorListener = other.errorListener;
        }

        /**
         * Sets only the host and leaves the port as it is.
         */
        public Config setHost(String host) {
            this.host = host;
            return this;
        }

        public Config setPort(int port) {
            this.port = port;
            return this;
        }

        /**
         * Sets host and port together; both are checked only at validation.
         */
        public Config setEndpoint(String host, int port) {
            this.host = host;
            this.port = port;
            return this;
        }

        public Config setVideoSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Config setDensityDpi(int densityDpi) {
            this.densityDpi = densityDpi;
            return this;
        }

        public Config setBitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public Config setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Config setIFrameIntervalSeconds(float iFrameIntervalSeconds) {
            this.iFrameIntervalSeconds = iFrameIntervalSeconds;
            return this;
        }

        /**
         * Expects one of the BITRATE_MODE_ constants; other values are stored here and rejected
         * only by validateConfig.
         */
        public Config setBitRateMode(int bitRateMode) {
            this.bitRateMode = bitRateMode;
            return this;
        }

        public Config setDisableBFrames(boolean disableBFrames) {
            this.disableBFrames = disableBFrames;
            return this;
        }

        public Config setPrependSpsPpsToIdrFrames(boolean prependSpsPpsToIdrFrames) {
            this.prependSpsPpsToIdrFrames = prependSpsPpsToIdrFrames;
            return this;
        }

        public Config setAllowLowLatencyHints(boolean allowLowLatencyHints) {
            this.allowLowLatencyHints = allowLowLatencyHints;
            return this;
        }

        public Config setEncoderPriorityEnabled(boolean encoderPriorityEnabled) {
            this.encoderPriorityEnabled = encoderPriorityEnabled;
            return this;
        }

        public Config setOperatingRateEnabled(boolean operatingRateEnabled) {
            this.operatingRateEnabled = operatingRateEnabled;
            return this;
        }

        public Config setOperatingRateFps(float operatingRateFps) {
            this.operatingRateFps = operatingRateFps;
            return this;
        }

        public Config setSurfaceFrameRateHintEnabled(boolean surfaceFrameRateHintEnabled) {
            this.surfaceFrameRateHintEnabled = surfaceFrameRateHintEnabled;
            return this;
        }

        public Config setStatsIntervalFrames(int statsIntervalFrames) {
            this.statsIntervalFrames = statsIntervalFrames;
            return this;
        }

        public Config setReceiverProfile(String receiverProfile) {
            this.receiverProfile = receiverProfile;
            return this;
        }

        /**
         * A null PIN is stored here and replaced with "" during validation.
         */
        public Config setPairingPin(String pairingPin) {
            this.pairingPin = pairingPin;
            return this;
        }

        /**
         * The three values are stored as given; null entries become "" during validation.
         */
        public Config setSavedPairingCredentialsHex(
                String savedPairingId,
                String savedEd25519PublicHex,
                String savedEd25519SeedHex) {
            this.savedPairingId = savedPairingId;
            this.savedEd25519PublicHex = savedEd25519PublicHex;
            this.savedEd25519SeedHex = savedEd25519SeedHex;
            return this;
        }

        /**
         * A null path is stored here and replaced with "" during validation.
         */
        public Config setHandshakeTracePath(String handshakeTracePath) {
            this.handshakeTracePath = handshakeTracePath;
            return this;
        }

        /** Optional receiver discovery metadata; null strings are stored as empty. */
        public Config setReceiverDiscoveryMetadata(
                String receiverName,
                String receiverModel,
                String receiverRmodel,
                String receiverRaopModel,
                String receiverSourceVersion,
                String receiverFeaturesText,
                String receiverRaopFeaturesText,
                int selectedPort,
                int receiverRaopPort,
                int receiverMirrorPort) {
            // Each null string is replaced with "" as it is stored, so these fields never hold
            // null.
            this.receiverName = receiverName == null ? "" : receiverName;
            this.receiverModel = receiverModel == null ? "" : receiverModel;
            this.receiverRmodel = receiverRmodel == null ? "" : receiverRmodel;
            this.receiverRaopModel = receiverRaopModel == null ? "" : receiverRaopModel;
            this.receiverSourceVersion = receiverSourceVersion == null ? "" : receiverSourceVersion;
            this.receiverFeaturesText = receiverFeaturesText == null ? "" : receiverFeaturesText;
            this.receiverRaopFeaturesText = receiverRaopFeaturesText == null
                    ? "" : receiverRaopFeaturesText;
            this.receiverSelectedPort = selectedPort;
            this.receiverRaopPort = receiverRaopPort;
            this.receiverMirrorPort = receiverMirrorPort;
            return this;
        }

        /**
         * Passed to native create along with the host and port arguments it is declared to
         * receive.
         */
        public Config setPairingPinProvider(PairingPinProvider pairingPinProvider) {
            this.pairingPinProvider = pairingPinProvider;
            return this;
        }

        public Config setPairingCredentialsListener(PairingCredentialsListener listener) {
            this.pairingCredentialsListener = listener;
            return this;
        }

        public Config setStatsListener(StatsListener statsListener) {
            this.statsListener = statsListener;
            return this;
        }

        public Config setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }
    }

    /**
     * Implemented by the caller and passed to native code through Config; it receives the
     * receiver's host and port and returns a PIN string.
     */
    public interface PairingPinProvider {
        String onPairingPinRequested(String host, int port);
    }

    /** Immutable pairing credentials. */
    public static final class PairingCredentials {
        /**
         * Carries the same three values that setSavedPairingCredentialsHex accepts, so they can be
         * fed back into a later Config.
         */
        public final String pairingId;
        public final String ed25519PublicHex;
        public final String ed25519SeedHex;

        public PairingCredentials(String pairingId, String ed25519PublicHex, String ed25519SeedHex) {
            this.pairingId = pairingId;
            this.ed25519PublicHex = ed25519PublicHex;
            this.ed25519SeedHex = ed25519SeedHex;
        }
    }

    /**
     * Passed to native code through Config, together with the stats and error listeners.
     */
    public interface PairingCredentialsListener {
        void onPairingCredentials(PairingCredentials credentials);
    }

    /** Immutable mirror sender diagnostics. */
    public static final class Stats {
        public final long totalFrames;
        public final long intervalFrames;
        public final long totalPayloadBytes;
        public final double intervalFps;
        public final double payloadMbps;
        public final double averagePayloadBytes;
        public final double averageSendMs;
        public final double maxSendMs;
        public final double minCaptureToSendMs;
        public final double averageCaptureToSendMs;
        public final double maxCaptureToSendMs;

        /**
         * Positional constructor: arguments must follow the same order as the fields, because
         * several neighbouring double parameters would otherwise be silently swapped.
         */
        public Stats(
                long totalFrames,
                long intervalFrames,
                long totalPayloadBytes,
                double intervalFps,
                double payloadMbps,
                double averagePayloadBytes,
                double averageSendMs,
                double maxSendMs,
                double minCaptureToSendMs,
                double averageCaptureToSendMs,
                double maxCaptureToSendMs) {
            this.totalFrames = totalFrames;
            this.intervalFrames = intervalFrames;
            this.totalPayloadBytes = totalPayloadBytes;
            this.intervalFps = intervalFps;
            this.payloadMbps = payloadMbps;
            this.averagePayloadBytes = averagePayloadBytes;
            this.averageSendMs = averageSendMs;
            this.maxSendMs = maxSendMs;
            this.minCaptureToSendMs = minCaptureToSendMs;
            this.averageCaptureToSendMs = averageCaptureToSendMs;
            this.maxCaptureToSendMs = maxCaptureToSendMs;
        }
    }

    public interface StatsListener {
        void onStats(Stats stats);
    }

    public interface ErrorListener {
        void onFatalError(String message);
    }

    /**
     * Created only inside this class, from the int array returned by native code.
     */
    public static final class VideoFormat {
        public final int width;
        public final int height;
        public final int fps;
        public final int bitRate;

        /**
         * raw must have at least four elements in the order width, height, fps, bitRate; a shorter
         * array throws ArrayIndexOutOfBoundsException.
         */
        private VideoFormat(int[] raw) {
            width = raw[0];
            height = raw[1];
            fps = raw[2];
            bitRate = raw[3];
        }
    }
}
