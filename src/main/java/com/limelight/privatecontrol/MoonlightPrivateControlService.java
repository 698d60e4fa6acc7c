/*
 * Runs a foreground Android service that serves a small signed HTTP/1.1 JSON protocol on TCP port
 * 48020 and advertises it over DNS-SD, letting a controller pair a streaming host and start or
 * stop a Game stream. An accept thread hands each socket to a thread pool. There, readRequest
 * parses the request, handleRequest routes it through validateAuth (every route except GET
 * /v1/info), and writeResponse sends one reply. Pairing stores a host record that session start
 * later reads back to build the launch Intent. Session state is shared with the main thread, where
 * launch, stop, viewport updates and five-second liveness checks run, each rechecking the session
 * id first.
 */
package com.limelight.privatecontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.limelight.Game;
import com.limelight.LimeLog;
import com.limelight.binding.PlatformBinding;
import com.limelight.computers.ComputerDatabaseManager;
import com.limelight.computers.IdentityManager;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.nvstream.http.PairingManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Publishes itself in the static instance field so that notifySessionEnded can reach the running
 * service. Subclasses can override the protected hooks near the end to change how a stream is
 * launched, probed and finished, and how viewport updates are applied.
 */
public class MoonlightPrivateControlService extends Service {
    private static final String TAG = "MoonlightPrivateControl";

    /**
     * Intent action that makes onStartCommand clear the active session instead of refreshing the
     * NSD advertisement; sessionEndedIntent builds Intents carrying it.
     */
    private static final String ACTION_SESSION_ENDED =
        "com.limelight.privatecontrol.SESSION_ENDED";

    /**
     * TCP port the control server binds on every interface; the same value is advertised in the
     * NSD record and reused as the foreground notification id.
     */
    private static final int CONTROL_PORT = 48020;
    /**
     * DNS-SD service type under which registerNsdService advertises the control port.
     */
    private static final String SERVICE_TYPE = "_moonlight-sink._tcp.";
    private static final String NOTIFICATION_CHANNEL_ID = "moonlight_receiver";
    private static final int NOTIFICATION_ID = CONTROL_PORT;
    /**
     * Fixed id passed to NvHTTP as this client's unique id during pairing, put into the launch
     * Intent, and reported by /v1/info and the NSD record.
     */
    private static final String GAMESTREAM_UNIQUE_ID = "0123456789ABCDEF";
    /**
     * validateAuth rejects a request whose x-smp-timestamp differs from the device clock by more
     * than this many seconds, in either direction.
     */
    private static final int TIMESTAMP_SKEW_SECONDS = 300;
    /**
     * pruneNoncesLocked drops a recorded nonce once it is more than this many seconds older than
     * the current request, measured from when the nonce was accepted.
     */
    private static final int NONCE_REPLAY_SECONDS = 300;
    /**
     * Per-line byte caps enforced by readAsciiLine; the count includes the trailing CR, so a
     * header line can carry at most 8190 characters before its CRLF.
     */
    private static final int MAX_HEADER_LINE_BYTES = 8192;
    /**
     * The same rule limits the request line to 4094 characters before its CRLF.
     */
    private static final int MAX_REQUEST_LINE_BYTES = 4096;
    /**
     * Largest Content-Length accepted. A larger or a negative value makes readRequest throw, which
     * closes the connection without a response.
     */
    private static final int MAX_REQUEST_BODY_BYTES = 64 * 1024;
    /**
     * Delay before scheduleStartConfirmation checks whether the launched Game stream actually
     * became active.
     */
    private static final long SESSION_START_CONFIRMATION_MS = 5000;

    // Fallback allowlist applied to every host id with the expected prefix.
    private static final String DEFAULT_CONTROL_KEY_BASE64URL = "REPLACE_WITH_CONTROL_KEY";
    /**
     * Key id that every allowlisted host must send in x-smp-key-id.
     */
    private static final String DEFAULT_KEY_ID = "arctrl-dev-2026-07";
    /**
     * Any x-smp-host-id that starts with this prefix passes isAllowedHostId.
     */
    private static final String HOST_ID_PREFIX = "android-phone-";

    /**
     * SharedPreferences file holding per-host pairing records under the keys '<hostId>.name',
     * '.uuid', '.cert' and '.address'.
     */
    private static final String PREFS_NAME = "smp_private_control";
    /**
     * Set in onCreate and cleared in onDestroy; volatile so that a read from any thread sees the
     * latest value.
     */
    private static volatile MoonlightPrivateControlService instance;

    /**
     * Main-looper Handler that serializes session launch, stop, viewport and health-check work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached pool that runs handleSocket for each accepted connection. onDestroy shuts it down
     * with shutdownNow; after that, dispatch attempts throw and the accept loop closes the socket.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Maps each nonce to its acceptance time in epoch seconds. Access is guarded by synchronizing
     * on the map itself, because worker threads validate requests concurrently.
     */
    private final Map<String, Long> usedNonces = new HashMap<>();

    private IdentityManager identityManager;
    /**
     * Non-null while a registration is outstanding; registerNsdService treats a non-null value as
     * already registered.
     */
    private NsdManager.RegistrationListener registrationListener;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * Set only after a successful bind and cleared by stopServer; the accept loop, NSD
     * re-registration and the posted launch all check it.
     */
    private volatile boolean running;
    /**
     * Set by refreshNsdService so that the unregister callbacks know to register again once the
     * old registration is gone.
     */
    private boolean nsdRefreshPending;

    /**
     * Current session id and the host that started it, both null when idle. They are written by
     * the synchronized start handler on a worker thread and cleared on the main thread, which is
     * why both are volatile.
     */
    private volatile String activeSessionId;
    private volatile String activeSessionHostId;

    /**
     * Parsed request. Header names are stored in lowercase with trimmed values, and a repeated
     * header keeps only its last value. bodyBytes holds the raw bytes that are hashed for the
     * signature; body holds the same bytes decoded as UTF-8 for JSON parsing.
     */
    private static final class HttpRequest {
        String method;
        /**
         * Request target with any query string already removed by readRequest.
         */
        String path;
        String body = "";
        byte[] bodyBytes = new byte[0];
        final Map<String, String> headers = new HashMap<>();

        String header(String name) {
            return headers.get(name);
        }
    }

    /**
     * One reply; reason is the status phrase written after the code in the status line.
     */
    private static final class HttpResponse {
        final int statusCode;
        final String reason;
        final String body;

        HttpResponse(int statusCode, String reason, String body) {
            this.statusCode = statusCode;
            this.reason = reason;
            this.body = body;
        }
    }

    /**
     * Key material and permissions resolved for an authenticated host id; allowedHost builds a
     * fresh instance on every request.
     */
    private static final class AllowedHost {
        final String hostId;
        final String keyId;
        final byte[] controlKey;
        final boolean allowHeadlessPair;
        final boolean allowAutostart;

        AllowedHost(String hostId, String keyId, byte[] controlKey,
                    boolean allowHeadlessPair, boolean allowAutostart) {
            this.hostId = hostId;
            this.keyId = keyId;
            this.controlKey = controlKey;
            this.allowHeadlessPair = allowHeadlessPair;
            this.allowAutostart = allowAutostart;
        }
    }

    /**
     * Outcome of validateAuth. On failure, host is null and statusCode, code and message become
     * the error response.
     */
    private static final class AuthResult {
        final boolean ok;
        final int statusCode;
        final String code;
        final String message;
        final AllowedHost host;

        private AuthResult(boolean ok, int statusCode, String code, String message, AllowedHost host) {
            this.ok = ok;
            this.statusCode = statusCode;
            this.code = code;
            this.message = message;
            this.host = host;
        }

        static AuthResult ok(AllowedHost host) {
            return new AuthResult(true, 200, null, null, host);
        }

        static AuthResult error(int statusCode, String code, String message) {
            return new AuthResult(false, statusCode, code, message, null);
        }
    }

    /**
     * Pairing outcome. hostCertFingerprint is the value the caller supplied in the request body,
     * or empty on failure.
     */
    private static final class PairResult {
        final boolean success;
        final String status;
        final String hostCertFingerprint;

        private PairResult(boolean success, String status, String hostCertFingerprint) {
            this.success = success;
            this.status = status;
            this.hostCertFingerprint = hostCertFingerprint;
        }

        static PairResult ok(String status, String hostCertFingerprint) {
            return new PairResult(true, status, hostCertFingerprint);
        }

        static PairResult failed(String status) {
            return new PairResult(false, status, "");
        }
    }

    /**
     * Pairing record read back from SharedPreferences to launch a stream. serverCert may be null
     * when no certificate was stored or the stored one fails to decode.
     */
    private static final class PairedHost {
        final String hostName;
        final String hostGsUniqueId;
        final X509Certificate serverCert;
        final String preferredAddress;

        PairedHost(String hostName, String hostGsUniqueId, X509Certificate serverCert,
                   String preferredAddress) {
            this.hostName = hostName;
            this.hostGsUniqueId = hostGsUniqueId;
            this.serverCert = serverCert;
            this.preferredAddress = preferredAddress;
        }
    }

    /**
     * Returns null from onBind, so the service cannot be bound; it is only ever started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Goes foreground before creating the identity manager and binding the port; if the bind
     * fails, startServer calls stopSelf.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startAsForegroundService();
        identityManager = new IdentityManager(this);
        startServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A session-ended Intent only clears session state here; it does not call finishStream.
        if (intent != null && ACTION_SESSION_ENDED.equals(intent.getAction())) {
            clearActiveSession("activity intent");
        } else if (running) {
            // NSD attributes are fixed when registered. Re-register so the advertised
            // attributes reflect the current stream resolution.
            refreshNsdService();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // a null Intent; that is why intent is null-checked above.
        return START_STICKY;
    }

    /** Creates the service Intent that clears the active session. */
    public static Intent sessionEndedIntent(Context context) {
        // The Intent targets this service explicitly, so starting it either creates the service or
        // reaches the running instance through onStartCommand.
        return new Intent(context, MoonlightPrivateControlService.class)
                .setAction(ACTION_SESSION_ENDED);
    }

    /** Clears the active session on the main thread if the service is running. */
    public static void notifySessionEnded() {
        // Reads the volatile field once, so a concurrent onDestroy cannot null it between the
        // check and the post.
        MoonlightPrivateControlService service = instance;
        if (service == null) {
            return;
        }
        // Posting keeps session clearing on the main thread, like every other place that clears
        // the session.
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                service.clearActiveSession("game callback");
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points at this instance.
        if (instance == this) {
            instance = null;
        }
        // Advertising and the listener stop first. Removing all main-thread callbacks then drops
        // any pending launch, stop or health check before finishStream ends a still-active stream.
        unregisterNsdService();
        stopServer();
        mainHandler.removeCallbacksAndMessages(null);
        if (activeSessionId != null) {
            finishStream();
        }
        // shutdownNow interrupts workers still handling requests; the pool accepts no tasks
        // afterwards.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void startServer() {
        // Guards against a double start; running only becomes true after a successful bind.
        if (running) {
            return;
        }
        final ServerSocket listener;
        try {
            // The socket is created unbound so that SO_REUSEADDR can be set before bind, which
            // lets the port be rebound soon after a previous listener closes.
            listener = new ServerSocket();
            try {
                listener.setReuseAddress(true);
                // Binds to the wildcard address, so every interface accepts connections.
                listener.bind(new InetSocketAddress(CONTROL_PORT));
            } catch (IOException e) {
                // Closes the half-made socket before rethrowing, so the outer handler does not
                // leave it open.
                try {
                    listener.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
            serverSocket = listener;
        } catch (IOException e) {
            LimeLog.severe("Unable to start private control service: " + e.getMessage());
            // Without a listener the service has nothing to serve, so it stops itself and running
            // stays false.
            stopSelf();
            return;
        }
        running = true;
        // The accept loop runs until stopServer clears running and closes the socket; the close
        // makes accept throw and the loop exit.
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // listener is captured locally, so the loop keeps using the socket it
                        // started with even after stopServer nulls serverSocket.
                        final Socket socket = listener.accept();
                        try {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    handleSocket(socket);
                                }
                            });
                        } catch (RuntimeException e) {
                            // execute throws RejectedExecutionException once the pool is shut
                            // down; no worker will own the socket then, so it is closed here.
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                            if (running) {
                                LimeLog.warning("Private control request dispatch failed: "
                                        + e.getMessage());
                            }
                        }
                    } catch (IOException e) {
                        // Failures that occur after running is cleared come from the close in
                        // stopServer and are not logged.
                        if (running) {
                            LimeLog.warning("Private control accept failed: " + e.getMessage());
                        }
                    }
                }
            }
        }, "moonlight-private-control");
        acceptThread.start();
    }

    private void stopServer() {
        // Cleared first, so the accept loop treats the coming accept failure as shutdown rather
        // than an error.
        running = false;
        Thread thread = acceptThread;
        acceptThread = null;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
        // Waits up to one second for the accept thread. The join is skipped when stopServer runs
        // on that thread, because the thread would otherwise wait on itself.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void registerNsdService() {
        // At most one registration exists at a time; a refresh must unregister before registering
        // again.
        if (registrationListener != null) {
            return;
        }
        NsdManager nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        // Without an NSD manager the service stays undiscoverable but still serves requests on the
        // port.
        if (nsdManager == null) {
            return;
        }

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName("Moonlight " + getDeviceName());
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(CONTROL_PORT);
        // The TXT attributes mirror infoJson: protocol version, device id, the fixed GameStream
        // id, name, capabilities and the /v1 path prefix.
        serviceInfo.setAttribute("proto", "1");
        serviceInfo.setAttribute("device_id", getSinkDeviceId());
        serviceInfo.setAttribute("gs_unique_id", GAMESTREAM_UNIQUE_ID);
        serviceInfo.setAttribute("name", getDeviceName());
        serviceInfo.setAttribute("caps", "headless_pair,autostart,start,stop");
        serviceInfo.setAttribute("control_path", "/v1");
        // The resolution is read at registration time, so these values stay as they are until
        // refreshNsdService re-registers.
        Point resolution =
            MoonlightOutputDisplayController.getStreamResolution(this);
        serviceInfo.setAttribute("width", Integer.toString(resolution.x));
        serviceInfo.setAttribute("height", Integer.toString(resolution.y));
        serviceInfo.setAttribute("resolution", resolution.x + "x" + resolution.y);

        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo registeredService) {
                LimeLog.info("Private control NSD registered: " + registeredService.getServiceName());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                LimeLog.warning("Private control NSD registration failed: " + errorCode);
            }

            // When a refresh requested this unregistration, registration is redone here, after the
            // old registration is gone.
            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                LimeLog.info("Private control NSD unregistered");
                if (nsdRefreshPending && running) {
                    nsdRefreshPending = false;
                    registerNsdService();
                }
            }

            // A failed unregister also re-registers, so a pending refresh does not stay stuck;
            // registrationListener is already null at this point.
            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                LimeLog.warning("Private control NSD unregister failed: " + errorCode);
                if (nsdRefreshPending && running) {
                    nsdRefreshPending = false;
                    registerNsdService();
                }
            }
        };

        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        } catch (RuntimeException e) {
            // Clearing the listener lets a later refresh or start try registering again.
            registrationListener = null;
            LimeLog.warning("Private control NSD registration threw: " + e.getMessage());
        }
    }

    /**
     * Android delivers unregister callbacks asynchronously, so register only after the previous
     * registration has actually been torn down.
     */
    private void refreshNsdService() {
        // With nothing registered, registers directly. Otherwise it marks the refresh as pending
        // and leaves re-registration to the unregister callback.
        if (registrationListener == null) {
            registerNsdService();
            return;
        }
        nsdRefreshPending = true;
        unregisterNsdService();
    }

    private void unregisterNsdService() {
        // The field is cleared before the system call, so registerNsdService no longer sees the
        // old registration as active.
        NsdManager.RegistrationListener listener = registrationListener;
        registrationListener = null;
        if (listener == null) {
            return;
        }
        NsdManager nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) {
            return;
        }
        try {
            nsdManager.unregisterService(listener);
        } catch (RuntimeException e) {
            LimeLog.warning("Private control NSD unregister threw: " + e.getMessage());
        }
    }

    /**
     * Runs on a pool thread. try-with-resources closes the socket after exactly one request, which
     * matches the Connection: close header in every reply.
     */
    private void handleSocket(Socket socket) {
        try (Socket client = socket) {
            // A 30-second read timeout stops a slow or silent client from holding a worker
            // indefinitely; the timeout surfaces as an exception and is logged.
            client.setSoTimeout(30000);
            HttpRequest request = readRequest(client.getInputStream());
            // Null means the client sent no usable request line; the connection closes without a
            // reply.
            if (request == null) {
                return;
            }

            HttpResponse response = handleRequest(request);
            writeResponse(client.getOutputStream(), response);
        } catch (Exception e) {
            // Any failure, including parse errors, oversized bodies and runtime exceptions from
            // the handlers, closes the connection with no HTTP response.
            LimeLog.warning("Private control request failed: " + e.getMessage());
        }
    }

    private HttpResponse handleRequest(HttpRequest request) {
        try {
            // /v1/info is the only route served without authentication, which is why it is matched
            // before validateAuth.
            if ("GET".equals(request.method) && "/v1/info".equals(request.path)) {
                return jsonResponse(200, infoJson());
            }

            // Every other request, including one to an unknown path, must pass validateAuth first,
            // so an unsigned request to a bad path gets an auth error rather than 404.
            AuthResult auth = validateAuth(request);
            if (!auth.ok) {
                return errorResponse(auth.statusCode, auth.code, auth.message);
            }

            if ("POST".equals(request.method) && "/v1/pair".equals(request.path)) {
                return handlePair(request, auth.host);
            }

            if ("POST".equals(request.method) && "/v1/sessions".equals(request.path)) {
                return handleStartSession(request, auth.host);
            }

            // Matched by prefix and suffix; handleStopSession takes the session id out of the text
            // between them.
            if ("POST".equals(request.method) && request.path.startsWith("/v1/sessions/")
                    && request.path.endsWith("/stop")) {
                return handleStopSession(request, auth.host);
            }

            if ("POST".equals(request.method) && request.path.startsWith("/v1/sessions/")
                    && request.path.endsWith("/viewport")) {
                // The session id is the text between the prefix and the suffix; for example,
                // '/v1/sessions/smp-session-x/viewport' gives 'smp-session-x'.
                String sessionId = request.path.substring(
                    "/v1/sessions/".length(),
                    request.path.length() - "/viewport".length());
                // Both the session id and the authenticated host must match the current session,
                // otherwise the reply is 404.
                if (!sessionId.equals(activeSessionId) || !auth.host.hostId.equals(activeSessionHostId)) {
                    return errorResponse(404, "invalid_request", "No matching active session");
                }
                // The body must be {"viewport":[a,b,c,d]}. An empty body, a missing key or a
                // non-numeric entry throws JSONException, which becomes a 400 below.
                JSONArray array = new JSONObject(request.body).getJSONArray("viewport");
                if (array.length() != 4) {
                    return errorResponse(400, "invalid_request", "Expected four viewport scales");
                }

                final float[] viewport = new float[4];
                for (int index = 0; index < viewport.length; index++) {
                    viewport[index] = (float) array.getDouble(index);
                    // The negated comparisons also reject NaN, because every comparison with NaN
                    // is false: 0.5 and 1.0 pass, while 0.0, 1.5 and NaN fail.
                    if (!(viewport[index] > 0.0f) || !(viewport[index] <= 1.0f)) {
                        return errorResponse(400, "invalid_request", "Invalid viewport scale");
                    }
                }

                // The update is applied on the main thread, and only if the session is still
                // current when it runs; the 200 reply does not wait for it.
                mainHandler.post(() -> {
                    if (sessionId.equals(activeSessionId)) {
                        onMirrorViewport(viewport);
                    }
                });
                return jsonResponse(200, new JSONObject().put("status", "ok"));
            }

            return errorResponse(404, "invalid_request", "Unknown private control endpoint");
        } catch (JSONException e) {
            // A JSON error from any handler becomes a 400 carrying the parser message; other
            // runtime exceptions propagate to handleSocket.
            return errorResponse(400, "invalid_request", e.getMessage());
        }
    }

    /**
     * Builds the unauthenticated description of this receiver. Its fields match the NSD TXT
     * attributes, and it also reports the active session id, or JSON null when idle.
     */
    private JSONObject infoJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("protocolVersion", 1);
        json.put("deviceId", getSinkDeviceId());
        json.put("name", getDeviceName());
        json.put("gsUniqueId", GAMESTREAM_UNIQUE_ID);
        Point resolution =
            MoonlightOutputDisplayController.getStreamResolution(this);
        json.put("width", resolution.x);
        json.put("height", resolution.y);
        json.put("resolution", resolution.x + "x" + resolution.y);
        json.put("capabilities", new JSONArray()
            .put("headless_pair")
            .put("autostart")
            .put("start")
            .put("stop"));
        json.put("activeSession", activeSessionId == null ? JSONObject.NULL : activeSessionId);
        return json;
    }

    private HttpResponse handlePair(HttpRequest request, AllowedHost allowedHost) throws JSONException {
        JSONObject json = new JSONObject(request.body);
        String requestId = json.optString("requestId", "");
        String hostId = json.optString("hostId", "");
        String pairPin = json.optString("pairPin", "");

        // Checks run in this order: hostName present, body hostId equal to the authenticated
        // header id, headless pairing permitted, then PIN format.
        if (json.optString("hostName", "").trim().isEmpty()) {
            return errorResponse(400, "invalid_request", "hostName is required");
        }
        if (!allowedHost.hostId.equals(hostId)) {
            return errorResponse(403, "unknown_host", "Body hostId does not match authenticated host");
        }
        if (!allowedHost.allowHeadlessPair) {
            return errorResponse(403, "not_provisioned", "Headless pairing is not allowed for this host");
        }
        // matches() requires the whole string to be exactly four ASCII digits: '0427' passes,
        // while '427' and '04271' fail.
        if (!pairPin.matches("[0-9]{4}")) {
            return errorResponse(400, "invalid_pin", "pairPin must be four decimal digits");
        }

        PairResult pairResult = pairWithSunshine(json, requestId);
        // When every address fails the reply is 500 with status 'failed'; on success it is 200
        // with 'paired' or 'already_paired'.
        int statusCode = pairResult.success ? 200 : 500;
        JSONObject response = new JSONObject();
        response.put("requestId", requestId);
        response.put("status", pairResult.status);
        response.put("hostId", allowedHost.hostId);
        response.put("hostCertFingerprint", pairResult.hostCertFingerprint);
        return jsonResponse(statusCode, response);
    }

    private PairResult pairWithSunshine(JSONObject request, String requestId) {
        String hostName = request.optString("hostName", "").trim();
        // httpPort defaults to 47989 and httpsPort to 0 when the body omits them.
        int httpPort = request.optInt("httpPort", 47989);
        int httpsPort = request.optInt("httpsPort", 0);
        List<String> addresses = addresses(request);
        if (addresses.isEmpty()) {
            return PairResult.failed("failed");
        }

        // A certificate stored by an earlier pairing of this host id is handed to every attempt.
        PairedHost previous = loadPairedHost(request.optString("hostId", ""));

        PairResult lastResult = PairResult.failed("failed");
        // Addresses are tried in request order and the first success wins. With ['a','b'], 'b' is
        // only tried if 'a' fails, and if both fail the result from 'b' is returned.
        for (String address : addresses) {
            lastResult = pairWithSunshineAddress(request, requestId, hostName,
                httpPort, httpsPort, previous, address);
            if (lastResult.success) {
                return lastResult;
            }
        }
        return lastResult;
    }

    private PairResult pairWithSunshineAddress(JSONObject request, String requestId,
                                               String hostName, int httpPort, int httpsPort,
                                               PairedHost previous, String address) {
        try {
            NvHTTP nvHTTP = new NvHTTP(
                new ComputerDetails.AddressTuple(address, httpPort),
                httpsPort,
                GAMESTREAM_UNIQUE_ID,
                previous != null ? previous.serverCert : null,
                PlatformBinding.getCryptoProvider(this));

            // The server info answer decides whether a PIN exchange is needed at all.
            String serverInfo = nvHTTP.getServerInfo(false);
            // If the host already reports this client as paired, the record is refreshed with the
            // previously stored certificate, which may be null, and no PIN exchange happens.
            if (nvHTTP.getPairState(serverInfo) == PairingManager.PairState.PAIRED) {
                savePairedHost(request, hostName, nvHTTP.getComputerDetails(serverInfo),
                    previous != null ? previous.serverCert : null, address);
                return PairResult.ok("already_paired",
                    request.optString("hostCertFingerprint", ""));
            }

            // Runs the PIN exchange with the request's pairPin and requestId; any state other than
            // PAIRED is reported as a plain failure.
            PairingManager.PairState pairState = nvHTTP.getPairingManager()
                .pair(serverInfo, request.optString("pairPin"), requestId);
            if (pairState != PairingManager.PairState.PAIRED) {
                return PairResult.failed("failed");
            }

            // The certificate obtained during pairing is the one stored for later stream launches.
            X509Certificate pairedCert = nvHTTP.getPairingManager().getPairedCert();
            savePairedHost(request, hostName, nvHTTP.getComputerDetails(true),
                pairedCert, address);
            return PairResult.ok("paired", request.optString("hostCertFingerprint", ""));
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // Network, XML and runtime errors on one address are logged and returned as a failure,
            // so the caller can try the next address.
            LimeLog.warning("Private pairing failed for " + address + ": " + e.getMessage());
            return PairResult.failed("failed");
        }
    }

    /**
     * synchronized so that two concurrent start requests cannot both see no active session and
     * both launch; it is the only handler that holds this lock.
     */
    private synchronized HttpResponse handleStartSession(HttpRequest request, AllowedHost allowedHost)
            throws JSONException {
        JSONObject json = new JSONObject(request.body);
        String requestId = json.optString("requestId", "");
        if (!allowedHost.hostId.equals(json.optString("hostId", ""))) {
            return errorResponse(403, "unknown_host", "Body hostId does not match authenticated host");
        }
        if (!allowedHost.allowAutostart) {
            return errorResponse(403, "not_provisioned", "Autostart is not allowed for this host");
        }
        // Only one session runs at a time: a second start gets 409 'busy' together with the
        // existing session id.
        if (activeSessionId != null) {
            JSONObject busy = new JSONObject();
            busy.put("requestId", requestId);
            busy.put("sessionId", activeSessionId);
            busy.put("status", "busy");
            return jsonResponse(409, busy);
        }

        PairedHost pairedHost = loadPairedHost(allowedHost.hostId);
        // A usable pairing record needs a certificate. Without one the caller gets 409
        // 'pair_required' and must pair first.
        if (pairedHost == null || pairedHost.serverCert == null) {
            JSONObject pairRequired = new JSONObject();
            pairRequired.put("requestId", requestId);
            pairRequired.put("status", "pair_required");
            return jsonResponse(409, pairRequired);
        }

        List<String> addresses = addresses(json);
        if (addresses.isEmpty()) {
            return errorResponse(400, "invalid_request", "addresses must contain at least one address");
        }
        String address = chooseSessionAddress(pairedHost, addresses);
        // Session ids are 'smp-session-' followed by a random UUID.
        String sessionId = "smp-session-" + UUID.randomUUID();
        // State is set before the launch is posted, so concurrent info, busy and stop checks
        // already see it. The host id is written before the session id, so any thread that sees
        // the new session id also sees its host.
        activeSessionHostId = allowedHost.hostId;
        activeSessionId = sessionId;
        final Intent intent = createGameIntent(json, pairedHost, address);

        // The launch runs on the main thread and is skipped if the server stopped or another
        // session replaced this one in the meantime.
        mainHandler.post(() -> {
            // This is already the UI thread; keep the whole launch protected against stale callbacks.
            if (!running || !sessionId.equals(activeSessionId)) {
                return;
            }
            try {
                startStream(intent);
            } catch (RuntimeException | LinkageError e) {
                // LinkageError is caught as well, so a failure to load the stream classes also
                // rolls the session back.
                LimeLog.severe("Unable to start stream: " + e.getMessage());
                finishStream();
                clearActiveSession("stream launch failed");
            }
        });
        // Confirmation is scheduled regardless of the launch outcome; it returns early if the
        // session has already been cleared.
        scheduleStartConfirmation(sessionId);

        JSONObject response = new JSONObject();
        response.put("requestId", requestId);
        response.put("sessionId", sessionId);
        // The reply says 'starting' because the stream is not yet confirmed; confirmation happens
        // five seconds later on the main thread.
        response.put("status", "starting");
        return jsonResponse(200, response);
    }

    /**
     * After 5000 ms, if this session is still current but no Game stream is active, the session is
     * cleared and any partial stream is finished; otherwise periodic health checks begin.
     */
    private void scheduleStartConfirmation(final String sessionId) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!sessionId.equals(activeSessionId)) {
                    return;
                }
                if (!hasActiveStream()) {
                    LimeLog.warning("Private control Game launch did not become active; clearing " + sessionId);
                    clearActiveSession("start confirmation timeout");
                    finishStream();
                    return;
                }
                scheduleSessionHealthCheck(sessionId);
            }
        }, SESSION_START_CONFIRMATION_MS);
    }

    /** Periodically clears the session once its Game stream is no longer active. */
    private void scheduleSessionHealthCheck(final String sessionId) {
        // Reposts itself every 5000 ms while the session stays current and the stream stays
        // active. The chain ends on its own once either changes, or when onDestroy removes all
        // callbacks.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!sessionId.equals(activeSessionId)) {
                    return;
                }
                if (!hasActiveStream()) {
                    LimeLog.warning("Private control session lost its active Game; clearing " + sessionId);
                    clearActiveSession("session health check");
                    finishStream();
                    return;
                }
                scheduleSessionHealthCheck(sessionId);
            }
        }, 5000);
    }

    /**
     * Prefers the address that pairing succeeded on, as long as the caller still lists it. A
     * stored 'b' with addresses ['a','b'] gives 'b'; a stored 'c', or no stored address, gives
     * 'a'.
     */
    private String chooseSessionAddress(PairedHost pairedHost, List<String> addresses) {
        if (pairedHost.preferredAddress != null && addresses.contains(pairedHost.preferredAddress)) {
            return pairedHost.preferredAddress;
        }
        return addresses.get(0);
    }

    private HttpResponse handleStopSession(HttpRequest request, AllowedHost allowedHost)
            throws JSONException {
        // An empty body is accepted and treated as an empty JSON object.
        JSONObject json = new JSONObject(request.body.isEmpty() ? "{}" : request.body);
        String requestId = json.optString("requestId", "");
        String sessionId = request.path.substring("/v1/sessions/".length(),
            request.path.length() - "/stop".length());
        // The stop is queued only when both the session id and the authenticated host match.
        // Otherwise nothing happens, yet the reply is still 200 'stopping', so repeated stops get
        // the same answer.
        if (sessionId.equals(activeSessionId) && allowedHost.hostId.equals(activeSessionHostId)) {
            mainHandler.post(() -> {
                // Validate again so a newer session is never finished by an older callback.
                if (!sessionId.equals(activeSessionId)
                        || !allowedHost.hostId.equals(activeSessionHostId)) {
                    return;
                }
                finishStream();
                clearActiveSession("remote stop");
            });
        }
        JSONObject response = new JSONObject();
        response.put("requestId", requestId);
        response.put("sessionId", sessionId);
        response.put("status", "stopping");
        return jsonResponse(200, response);
    }

    /**
     * Every caller in this class runs it on the main thread. It resets the viewport hook with
     * null, and logs only when a session was actually active.
     */
    private void clearActiveSession(String reason) {
        String previous = activeSessionId;
        activeSessionId = null;
        activeSessionHostId = null;
        onMirrorViewport(null);
        if (previous != null) {
            LimeLog.info("Private control session cleared: " + previous + " reason=" + reason);
        }
    }

    /**
     * Creates a low-importance channel and an ongoing notification, then calls startForeground;
     * onCreate calls it before anything else.
     */
    private void startAsForegroundService() {
        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Moonlight receiver",
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Keeps the wireless display receiver discoverable");
            manager.createNotificationChannel(channel);
        }

        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(receiverTitle())
            .setContentText("Waiting for wireless projection")
            .setOngoing(true)
            .build();
        // The notification id equals the control port value; startForeground only requires a
        // non-zero id.
        startForeground(NOTIFICATION_ID, notification);
    }

    private Intent createGameIntent(JSONObject request, PairedHost pairedHost, String address) {
        Intent intent = new Intent(this, Game.class);
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Host", address);
        // Ports and app fields come from the request, with defaults of 47989, 0, 'Android Window'
        // and app id 1; HDR is always off.
        intent.putExtra("Port", request.optInt("httpPort", 47989));
        intent.putExtra("HttpsPort", request.optInt("httpsPort", 0));
        intent.putExtra("AppName", request.optString("appName", "Android Window"));
        intent.putExtra("AppId", request.optInt("appId", 1));
        intent.putExtra("HDR", false);
        intent.putExtra("ArctrlPrivateControlSession", true);
        intent.putExtra("UniqueId", GAMESTREAM_UNIQUE_ID);
        intent.putExtra("UUID", pairedHost.hostGsUniqueId);
        intent.putExtra("PcName", pairedHost.hostName);
        // If the certificate cannot be encoded, the ServerCert extra is left out and the Intent is
        // still returned.
        try {
            intent.putExtra("ServerCert", pairedHost.serverCert.getEncoded());
        } catch (CertificateEncodingException e) {
            LimeLog.warning("Unable to encode paired host certificate: " + e.getMessage());
        }
        return intent;
    }

    /**
     * Overridable hooks for launching, probing and ending the stream. The defaults start the Game
     * activity and call Game's static session methods.
     */
    protected void startStream(Intent intent) {
        startActivity(intent);
    }

    protected boolean hasActiveStream() {
        return Game.hasActiveStreamingSession();
    }

    protected void finishStream() {
        Game.finishActiveSession();
    }

    /**
     * Notification title; defaults to the application label.
     */
    protected String receiverTitle() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * No-op hook. It receives four scales in (0, 1] from a viewport request, or null when the
     * session is cleared.
     */
    protected void onMirrorViewport(float[] viewport) {
    }

    /**
     * Checks run in this order: protocol version, host allowlist and key id, timestamp window,
     * nonce length, signature, and only then nonce reuse. As a result, a request with a bad
     * signature never records its nonce.
     */
    private AuthResult validateAuth(HttpRequest request) {
        if (!"1".equals(request.header("x-smp-version"))) {
            return AuthResult.error(400, "unsupported_version", "Unsupported private control version");
        }

        String hostId = request.header("x-smp-host-id");
        String keyId = request.header("x-smp-key-id");
        String timestampHeader = request.header("x-smp-timestamp");
        String nonce = request.header("x-smp-nonce");
        String authHeader = request.header("x-smp-auth");
        AllowedHost allowedHost = allowedHost(hostId);
        if (allowedHost == null) {
            return AuthResult.error(403, "unknown_host", "Host is not allowlisted");
        }
        if (!allowedHost.keyId.equals(keyId)) {
            return AuthResult.error(403, "unknown_host", "Control key id does not match host record");
        }

        long timestamp;
        try {
            // A missing header reaches parseLong as null and is rejected as an invalid timestamp,
            // like any other non-number.
            timestamp = Long.parseLong(timestampHeader);
        } catch (NumberFormatException e) {
            return AuthResult.error(400, "invalid_request", "Invalid timestamp");
        }
        long now = System.currentTimeMillis() / 1000;
        // Skew is compared in whole seconds: with now = 1000, timestamps from 700 through 1300
        // pass, while 699 and 1301 fail.
        if (Math.abs(now - timestamp) > TIMESTAMP_SKEW_SECONDS) {
            return AuthResult.error(401, "stale_timestamp", "Timestamp is outside the replay window");
        }

        // A nonce must be at least 16 characters long; no other format is enforced.
        if (nonce == null || nonce.length() < 16) {
            return AuthResult.error(400, "invalid_request", "Nonce is too short");
        }
        if (authHeader == null || !authHeader.startsWith("hmac-sha256=")) {
            return AuthResult.error(401, "invalid_signature", "Missing HMAC signature");
        }
        String expected = hmacSignature(allowedHost.controlKey, request, hostId, keyId, timestampHeader, nonce);
        // The text after 'hmac-sha256=' is compared with MessageDigest.isEqual, whose running time
        // does not depend on where the first differing byte is.
        String actual = authHeader.substring("hmac-sha256=".length());
        if (!MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.UTF_8),
            actual.getBytes(StandardCharsets.UTF_8))) {
            return AuthResult.error(401, "invalid_signature", "HMAC validation failed");
        }

        // Check-and-insert happens under the map lock, so two concurrent requests carrying the
        // same nonce cannot both succeed.
        synchronized (usedNonces) {
            pruneNoncesLocked(now);
            if (usedNonces.containsKey(nonce)) {
                return AuthResult.error(401, "replay", "Nonce has already been used");
            }
            // Stored with the server time, not the request timestamp.
            usedNonces.put(nonce, now);
        }

        return AuthResult.ok(allowedHost);
    }

    /**
     * Signs a newline-joined canonical string: 'SMP1', method, path, host id, key id, timestamp
     * text, nonce, and the lowercase hex SHA-256 of the raw body. The path is the query-stripped
     * one from readRequest, so a query string is not covered. The result is URL-safe Base64
     * without padding, which is 43 characters for the 32-byte MAC.
     */
    private String hmacSignature(byte[] controlKey, HttpRequest request, String hostId, String keyId,
                                 String timestamp, String nonce) {
        try {
            // An empty body hashes the empty byte array, so a request without a body still has a
            // fixed last line.
            String bodyHash = sha256Hex(request.bodyBytes);
            String canonical = "SMP1\n"
                + request.method + "\n"
                + request.path + "\n"
                + hostId + "\n"
                + keyId + "\n"
                + timestamp + "\n"
                + nonce + "\n"
                + bodyHash;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(controlKey, "HmacSHA256"));
            return base64UrlNoPadding(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The caller must hold the usedNonces lock. Only entries more than 300 seconds old are
     * removed: a nonce stored at 1000 is kept at 1300 and removed at 1301.
     */
    private void pruneNoncesLocked(long now) {
        Iterator<Map.Entry<String, Long>> iterator = usedNonces.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue() > NONCE_REPLAY_SECONDS) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds a fresh record on each call and decodes the key each time. A null or non-matching id
     * yields null, which validateAuth turns into a 403.
     */
    private AllowedHost allowedHost(String hostId) {
        if (!isAllowedHostId(hostId)) {
            return null;
        }
        return new AllowedHost(
            hostId,
            DEFAULT_KEY_ID,
            decodeBase64Url(DEFAULT_CONTROL_KEY_BASE64URL),
            true,
            true);
    }

    /**
     * Performs a prefix test only; null is rejected.
     */
    private boolean isAllowedHostId(String hostId) {
        return hostId != null && hostId.startsWith(HOST_ID_PREFIX);
    }

    /**
     * Does nothing when NvHTTP returned no details. Otherwise it updates both the database row and
     * the preference record, and the address used for pairing becomes the preferred address for
     * later launches.
     */
    private void savePairedHost(JSONObject request, String hostName,
                                ComputerDetails details, X509Certificate serverCert,
                                String address) {
        if (details == null) {
            return;
        }
        String hostId = request.optString("hostId", "");
        // A null certificate leaves whatever certificate the details already carry.
        if (serverCert != null) {
            details.serverCert = serverCert;
        }
        // Fills in the local address only when the details lack one, using the request's httpPort
        // or 47989.
        if (details.localAddress == null && address != null && !address.isEmpty()) {
            details.localAddress = new ComputerDetails.AddressTuple(
                address, request.optInt("httpPort", 47989));
        }
        details.name = hostName.trim();
        ComputerDatabaseManager computerDatabase = new ComputerDatabaseManager(this);
        try {
            computerDatabase.updateComputer(details);
        } finally {
            computerDatabase.close();
        }

        // apply() writes asynchronously. A null certificate string removes the '.cert' key,
        // because putString with null acts like remove.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putString(hostId + ".name", details.name)
            .putString(hostId + ".uuid", details.uuid)
            .putString(hostId + ".cert", encodeCert(details.serverCert))
            .putString(hostId + ".address", address)
            .apply();
    }

    /**
     * The name falls back to the host id, and so does the GameStream id when only a certificate is
     * stored. With neither a uuid nor a decodable certificate there is no record, and the method
     * returns null.
     */
    private PairedHost loadPairedHost(String hostId) {
        String uuid = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(hostId + ".uuid", null);
        String hostName = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(hostId + ".name", hostId);
        String certString = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(hostId + ".cert", null);
        String preferredAddress = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getString(hostId + ".address", null);
        X509Certificate cert = decodeCert(certString);
        if (uuid == null && cert == null) {
            return null;
        }
        return new PairedHost(hostName, uuid != null ? uuid : hostId, cert, preferredAddress);
    }

    /**
     * Encodes the DER bytes as single-line standard Base64; returns null when the certificate is
     * absent or cannot be encoded.
     */
    private String encodeCert(X509Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        try {
            return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * Reverses encodeCert. Malformed Base64 or certificate data yields null rather than an
     * exception.
     */
    private X509Certificate decodeCert(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        try {
            byte[] der = Base64.decode(encoded, Base64.NO_WRAP);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
        } catch (IllegalArgumentException | CertificateException e) {
            return null;
        }
    }

    /**
     * Collects the non-empty entries of the 'addresses' array in order, dropping repeats:
     * ['a','','a','b'] gives ['a','b']. A missing or non-array field gives an empty list, which
     * callers turn into a failure or a 400.
     */
    private List<String> addresses(JSONObject request) {
        JSONArray array = request.optJSONArray("addresses");
        List<String> addresses = new ArrayList<>();
        if (array == null) {
            return addresses;
        }
        for (int i = 0; i < array.length(); i++) {
            String address = array.optString(i, "");
            if (!address.isEmpty() && !addresses.contains(address)) {
                addresses.add(address);
            }
        }
        return addresses;
    }

    private String getSinkDeviceId() {
        return getLocalSinkDeviceId(this);
    }

    /** Returns the public sink id shared by mDNS and the private HTTP /v1/info endpoint. */
    public static String getLocalSinkDeviceId(Context context) {
        // Creates a new IdentityManager on every call and lowercases its id with a fixed locale,
        // so the result does not change with the device language.
        return "ml-" + new IdentityManager(context).getUniqueId().toLowerCase(Locale.US);
    }

    private String getDeviceName() {
        return getLocalReceiverName();
    }

    /** Returns a user-facing device name built from the build properties. */
    public static String getLocalReceiverName() {
        // Manufacturer takes precedence over brand. The model is used alone when it already starts
        // with that maker, ignoring case: maker 'Foo' with model 'Foo X1' gives 'Foo X1', and with
        // model 'X1' also gives 'Foo X1'. With no model, the device name or 'Moonlight' is used.
        String manufacturer = cleanDeviceName(Build.MANUFACTURER);
        String brand = cleanDeviceName(Build.BRAND);
        String model = cleanDeviceName(Build.MODEL);
        String device = cleanDeviceName(Build.DEVICE);

        String maker = manufacturer.isEmpty() ? brand : manufacturer;
        if (model.isEmpty()) {
            return device.isEmpty() ? "Moonlight" : device;
        }
        if (maker.isEmpty() || model.toLowerCase(Locale.US).startsWith(maker.toLowerCase(Locale.US))) {
            return model;
        }
        return maker + " " + model;
    }

    /**
     * Turns runs of control characters into spaces, collapses whitespace and trims, so 'A\tB  C '
     * becomes 'A B C'; null becomes an empty string.
     */
    private static String cleanDeviceName(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("\\p{Cntrl}+", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Reads a minimal HTTP/1.x request: the request line, headers up to the blank line, then
     * exactly Content-Length body bytes. There is no chunked decoding, so a body sent without
     * Content-Length is read as empty.
     */
    private static HttpRequest readRequest(InputStream inputStream) throws IOException {
        String requestLine = readAsciiLine(inputStream, MAX_REQUEST_LINE_BYTES);
        if (requestLine == null || requestLine.isEmpty()) {
            return null;
        }
        // Splits on single spaces; only the method and the target are used, and the protocol
        // version is ignored.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            return null;
        }

        HttpRequest request = new HttpRequest();
        request.method = parts[0];
        int queryIndex = parts[1].indexOf('?');
        // For example, '/v1/info?x=1' becomes '/v1/info'.
        request.path = queryIndex >= 0 ? parts[1].substring(0, queryIndex) : parts[1];

        while (true) {
            String line = readAsciiLine(inputStream, MAX_HEADER_LINE_BYTES);
            // Reaching the end of the stream before the blank line also ends the headers.
            if (line == null || line.isEmpty()) {
                break;
            }
            int separator = line.indexOf(':');
            // Lines with no colon, or with a colon in first position, are skipped.
            if (separator > 0) {
                request.headers.put(
                    line.substring(0, separator).trim().toLowerCase(Locale.US),
                    line.substring(separator + 1).trim());
            }
        }

        int contentLength = 0;
        String contentLengthHeader = request.header("content-length");
        if (contentLengthHeader != null) {
            try {
                // An unparseable Content-Length is treated as 0, so the body is read as empty.
                contentLength = Integer.parseInt(contentLengthHeader);
            } catch (NumberFormatException ignored) {
            }
        }
        // A negative length or one over 64 KiB throws, ending the connection without a reply.
        if (contentLength < 0 || contentLength > MAX_REQUEST_BODY_BYTES) {
            throw new IOException("Request body too large");
        }
        request.bodyBytes = readBody(inputStream, contentLength);
        request.body = new String(request.bodyBytes, StandardCharsets.UTF_8);
        return request;
    }

    /**
     * Only CRLF ends a line; a lone LF stays in the text, and the returned text drops the CR.
     * Returns null at end of stream when nothing was read, or the partial text when the stream
     * ends mid-line.
     */
    private static String readAsciiLine(InputStream inputStream, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int previous = -1;
        while (true) {
            int current = inputStream.read();
            if (current == -1) {
                if (output.size() == 0) {
                    return null;
                }
                break;
            }
            // The size check runs before the terminator test and counts the CR, so at most
            // maxBytes - 2 characters fit: with 4096, a 4094-character line passes and a
            // 4095-character line throws.
            if (output.size() >= maxBytes) {
                throw new IOException("HTTP line too long");
            }
            if (previous == '\r' && current == '\n') {
                byte[] bytes = output.toByteArray();
                // Drops the CR that was written just before the LF arrived.
                return new String(bytes, 0, Math.max(0, bytes.length - 1), StandardCharsets.US_ASCII);
            }
            output.write(current);
            previous = current;
        }
        // Reached only when the stream ends in the middle of a line; the partial text is returned.
        return output.toString("US-ASCII");
    }

    /**
     * Reads until contentLength bytes arrive or the stream ends. A short read returns only the
     * bytes received, so a truncated body is hashed and parsed as it is.
     */
    private static byte[] readBody(InputStream inputStream, int contentLength) throws IOException {
        int safeLength = Math.max(0, contentLength);
        byte[] bytes = new byte[safeLength];
        int offset = 0;
        while (offset < bytes.length) {
            int read = inputStream.read(bytes, offset, bytes.length - offset);
            if (read == -1) {
                break;
            }
            offset += read;
        }
        if (offset == bytes.length) {
            return bytes;
        }
        byte[] trimmed = new byte[offset];
        System.arraycopy(bytes, 0, trimmed, 0, offset);
        return trimmed;
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters. Connection: close matches handleSocket
     * closing the socket after one reply.
     */
    private static void writeResponse(OutputStream outputStream, HttpResponse response) throws IOException {
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        String header = "HTTP/1.1 " + response.statusCode + " " + response.reason + "\r\n"
            + "Content-Type: application/json; charset=utf-8\r\n"
            + "Content-Length: " + body.length + "\r\n"
            + "Connection: close\r\n"
            + "\r\n";
        outputStream.write(header.getBytes(StandardCharsets.US_ASCII));
        outputStream.write(body);
        outputStream.flush();
    }

    private static HttpResponse jsonResponse(int statusCode, JSONObject json) {
        return new HttpResponse(statusCode, reason(statusCode), json.toString());
    }

    /**
     * The body has the shape {"error":{"code":..,"message":..}}, and a null message repeats the
     * code. The catch builds the same shape by hand, without a message.
     */
    private static HttpResponse errorResponse(int statusCode, String code, String message) {
        try {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message == null ? code : message);
            JSONObject body = new JSONObject();
            body.put("error", error);
            return jsonResponse(statusCode, body);
        } catch (JSONException e) {
            return new HttpResponse(statusCode, reason(statusCode),
                "{\"error\":{\"code\":\"" + code + "\"}}");
        }
    }

    /**
     * Status phrases for the codes this class sends; any other code gets 'OK'.
     */
    private static String reason(int statusCode) {
        switch (statusCode) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 500: return "Internal Server Error";
            default: return "OK";
        }
    }

    /**
     * Produces lowercase hex of exactly 64 characters.
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff keeps negative bytes unsigned, so -1 is printed as 'ff' rather
                // than a sign-extended value.
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Restores '=' padding to a multiple of four before decoding URL-safe Base64: a 43-character
     * input gets one '=', and a 42-character input gets two.
     */
    private static byte[] decodeBase64Url(String value) {
        String padded = value;
        while (padded.length() % 4 != 0) {
            padded += "=";
        }
        return Base64.decode(padded, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Uses the URL-safe alphabet on a single line with no '=' padding; decodeBase64Url reverses
     * it.
     */
    private static String base64UrlNoPadding(byte[] bytes) {
        return Base64.encodeToString(bytes,
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

}
