/*
 * Downloads the newest installer release APK into the app cache, checks it, and returns the file.
 * The main constructor builds the routes: a direct client, one client per fixed address whose DNS
 * resolves to that address, and one that puts a proxy prefix in front of each URL. downloadApk
 * reads release metadata over the non-proxy routes in order, then doDownloadRelease reuses a
 * cached APK whose SHA-256 matches. Otherwise it races every route on a sample, ranks the
 * finishers, and fetches fixed-size chunks in parallel into part files that can be resumed. The
 * chunks are joined, hashed, and checked against the installed package before being renamed into
 * place, while a shared cancel flag and a set of in-flight calls let checkCancelled and the
 * cleanup blocks stop work.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.SystemClock;
import android.util.Log;

import io.nortevo.arlinux.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;

public final class ReleaseDownloader {
    private static final String TAG = "ARLinuxInstaller";
    private static final String GITHUB_RELEASE_TAG_API =
            "https://api.github.com/repos/example-user/arlinux-installer/releases/tags/latest";
    /**
     * Size of the pool that runs chunk tasks; it is cast to int when the pool is created.
     */
    private static final long DOWNLOAD_THREADS = 4;
    /**
     * 4 MiB per chunk. A 10485760-byte asset gives (10485760 + 4194303) / 4194304 = 3 chunks, and
     * the last one is 2 MiB.
     */
    private static final long DOWNLOAD_CHUNK_SIZE = 4194304L;
    /**
     * Each route in the race fetches this many bytes from offset 0, or the whole asset if the
     * asset is smaller.
     */
    private static final long ROUTE_SAMPLE_SIZE = 1048576L;
    private static final long CONNECT_TIMEOUT_SECONDS = 8;
    private static final long READ_TIMEOUT_SECONDS = 12;
    private static final long CALL_TIMEOUT_SECONDS = 60;
    /**
     * A single budget for the whole route race, shared by every poll rather than granted to each
     * route.
     */
    private static final long ROUTE_COMPARE_TIMEOUT_MILLIS = 22_000;
    /**
     * Progress callbacks fire at most once per interval across all chunk threads.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MILLIS = 200;

    public final Object context;
    public Object listener;
    /**
     * Holds an AtomicBoolean that checkCancelled reads. Like the fields below, it is declared as a
     * broad type and cast at each use.
     */
    public Serializable cancelled;
    /**
     * A concurrent set of in-flight HttpCall objects, because worker threads add and remove calls
     * while cleanup iterates over it.
     */
    public Object activeCalls;
    public Object client;
    /**
     * In the main constructor this is an ArrayList of Route, which downloadApk and
     * doDownloadRelease cast back.
     */
    public Object routes;

    /**
     * Builds one base client with short timeouts, and every route client is derived from it with
     * newBuilder.
     */
    public ReleaseDownloader(Context context, ProgressListener listener) {
        this.context = context;
        this.listener = listener;
        cancelled = new AtomicBoolean();
        activeCalls = ConcurrentHashMap.newKeySet();
        ClientBuilder builder = new ClientBuilder();
        builder.connectTimeoutMillis = TimeoutUtils.secondsToMillis(CONNECT_TIMEOUT_SECONDS);
        builder.readTimeoutMillis = TimeoutUtils.secondsToMillis(READ_TIMEOUT_SECONDS);
        builder.callTimeoutMillis = TimeoutUtils.secondsToMillis(CALL_TIMEOUT_SECONDS);
        // Redirects are not followed by the base client.
        builder.followRedirects = false;
        HttpClient baseClient = new HttpClient(builder);
        client = baseClient;
        ArrayList<Route> routeList = new ArrayList<>();
        routeList.add(new Route("GitHub", baseClient, false));
        // Each address becomes its own route, named with a 1-based suffix: index 0 gives
        // "Steam302-1".
        String[] steamAddresses = {"20.205.243.166", "20.207.73.82", "20.27.177.113", "20.233.83.145"};
        for (int index = 0; index < steamAddresses.length; index++) {
            ClientBuilder routeBuilder = baseClient.newBuilder();
            Proxy proxy = Proxy.NO_PROXY;
            // When the proxy value changes, routeDatabase is reset before the new proxy is set;
            // the same pattern appears for DNS and for the proxy route.
            if (!Objects.equals(proxy, routeBuilder.proxy)) {
                routeBuilder.routeDatabase = null;
            }
            routeBuilder.proxy = proxy;
            // Resolve GitHub hosts to a fixed address for this route
            ServerEndpoint endpoint = new ServerEndpoint(steamAddresses[index], index);
            // The check is by reference and the endpoint is freshly created, so routeDatabase is
            // always cleared on this path.
            if (endpoint != routeBuilder.dns) {
                routeBuilder.routeDatabase = null;
            }
            routeBuilder.dns = endpoint;
            routeList.add(new Route("Steam302-" + (index + 1), new HttpClient(routeBuilder), false));
        }
        ClientBuilder proxyBuilder = baseClient.newBuilder();
        Proxy proxy = Proxy.NO_PROXY;
        if (!Objects.equals(proxy, proxyBuilder.proxy)) {
            proxyBuilder.routeDatabase = null;
        }
        proxyBuilder.proxy = proxy;
        // The only route with viaProxy true. downloadApk skips it for metadata, but it still takes
        // part in the sample race.
        routeList.add(new Route("Release proxy", new HttpClient(proxyBuilder), true));
        routes = routeList;
    }

    /**
     * Sets only context and routes. listener, cancelled, activeCalls and client stay null.
     */
    public ReleaseDownloader(Host host) {
        this.context = host;
        routes = EmptyValue.INSTANCE;
    }

    /**
     * Gives the expected byte length of chunk index. For size 10485760 and index 2 it is
     * min(4194304, 10485760 - 8388608) = 2097152. The product is computed as a long.
     */
    public static final long chunkLength(ReleaseInfo release, int index) {
        return Math.min(DOWNLOAD_CHUNK_SIZE, release.size - index * DOWNLOAD_CHUNK_SIZE);
    }

    /**
     * Throttles progress reports across threads. Only the thread whose compareAndSet wins sends a
     * report; 52428800 of 104857600 bytes is reported as 50 MiB of 100 MiB at 50%.
     */
    public static final void reportProgress(AtomicLong lastUpdateTime, AtomicLong downloadedBytes, ReleaseInfo release, ReleaseDownloader downloader) {
        long total = release.size;
        long now = SystemClock.elapsedRealtime();
        long previous = lastUpdateTime.get();
        // Either the interval has not passed, or another thread updated the time first, so this
        // call reports nothing.
        if (now - previous < PROGRESS_UPDATE_INTERVAL_MILLIS || !lastUpdateTime.compareAndSet(previous, now)) {
            return;
        }
        long downloaded = downloadedBytes.get();
        int percent = (int) (downloaded * 100 / total);
        ((ProgressListener) downloader.listener).onProgress(new ProgressMessage(R.string.downloading, Arrays.<Object>asList(
                downloaded / (1024L * 1024L),
                total / (1024L * 1024L),
                percent
        ), percent, null, 48));
    }

    /**
     * Expects HTTP 206 and an exact Content-Range. For start 0, end 1048575 and total 5000000, the
     * header must read "bytes 0-1048575/5000000".
     */
    public static void verifyRangeResponse(HttpResponse response, long start, long end, long total) {
        if (response.code != 206 || !Objects.equals(HttpResponse.header(response, "Content-Range"), "bytes " + start + "-" + end + "/" + total)) {
            Logger.error("Invalid range response: HTTP " + response.code);
        }
    }

    /**
     * Treats the shared flag and thread interruption the same way. Loops and catch blocks call it
     * so that cancellation is raised instead of being taken for a network error.
     */
    public void checkCancelled() {
        if (((AtomicBoolean) cancelled).get() || Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    /**
     * Returns the verified APK file. Checked exceptions escape unwrapped through sneakyThrow.
     */
    public File downloadApk() {
        try {
            @SuppressWarnings("unchecked")
            ArrayList<Route> allRoutes = (ArrayList<Route>) routes;
            ArrayList<Route> githubRoutes = new ArrayList<>();
            for (Route route : allRoutes) {
                // Metadata is requested only over routes that skip the proxy prefix.
                if (!route.viaProxy) {
                    githubRoutes.add(route);
                }
            }
            Exception lastError = null;
            for (Route route : githubRoutes) {
                ReleaseInfo release;
                try {
                    release = (ReleaseInfo) request(route, GITHUB_RELEASE_TAG_API, null, null, new ResponseParsers(1, this));
                } catch (Exception e) {
                    lastError = e;
                    // If the failure came from cancellation, this throws CancellationException
                    // instead of moving on to the next route.
                    checkCancelled();
                    continue;
                }
                // The first route that yields metadata decides. Errors from the download itself
                // are not retried over the remaining routes here.
                return doDownloadRelease(release);
            }
            // With no non-proxy routes, lastError is still null and becomes the cause.
            throw new IOException("Cannot read GitHub release", lastError);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs the cache check, route race, chunked download, join and verification, in that order.
     */
    private File doDownloadRelease(ReleaseInfo release) throws Throwable {
        ProgressListener progress = (ProgressListener) listener;
        @SuppressWarnings("unchecked")
        Set<HttpCall> calls = (Set<HttpCall>) activeCalls;
        @SuppressWarnings("unchecked")
        ArrayList<Route> allRoutes = (ArrayList<Route>) routes;
        String hash = release.sha256;
        long assetSize = release.size;
        File cacheDir = ((Context) context).getCacheDir();
        // The directory is named after the release hash, so chunks and the APK from a different
        // release never mix.
        File releaseDir = new File(cacheDir, "installer/".concat(hash));
        if (!releaseDir.isDirectory() && !releaseDir.mkdirs()) {
            Logger.failIo("Cannot create download directory");
            return null;
        }
        File apk = new File(releaseDir, "arlinux.apk");
        // A cached APK is reused only if its hash still matches, and it is verified again before
        // being returned.
        if (apk.isFile() && sha256Hex(apk).equals(hash)) {
            verifyPackage(apk);
            return apk;
        }
        // Rounds up, so a trailing partial chunk gets its own part file.
        int chunkCount = (int) ((assetSize + DOWNLOAD_CHUNK_SIZE - 1) / DOWNLOAD_CHUNK_SIZE);
        ArrayList<File> chunks = new ArrayList<>();
        for (int index = 0; index < chunkCount; index++) {
            chunks.add(new File(releaseDir, "chunk-" + index + ".part"));
        }
        // Drop leftover chunks that are larger than expected
        for (int index = 0; index < chunks.size(); index++) {
            File chunk = chunks.get(index);
            // A part file longer than its expected length is deleted. Shorter ones are kept for
            // resuming, and a missing file has length 0.
            if (chunk.length() > chunkLength(release, index) && !chunk.delete()) {
                Logger.fail("Failed requirement.");
                return null;
            }
        }
        List<RouteResult> selectedRoutes = Collections.emptyList();
        // The race runs only if some chunk is incomplete. When all chunks are complete,
        // selectedRoutes and routeOrder stay empty.
        boolean chunksComplete = true;
        for (int index = 0; index < chunks.size(); index++) {
            if (chunks.get(index).length() != chunkLength(release, index)) {
                chunksComplete = false;
                break;
            }
        }
        if (!chunksComplete) {
            // Race all routes on a sample of the asset and rank them
            progress.onProgress(new ProgressMessage(R.string.comparing, null, 0, null, 54));
            // Uses one thread per route so that all samples start at once.
            ExecutorService pool = Executors.newFixedThreadPool(allRoutes.size());
            ExecutorCompletionService<RouteResult> completion = new ExecutorCompletionService<>(pool);
            // The end is inclusive. An asset of 500000 bytes gives 499999, and larger assets give
            // 1048575.
            long sampleEnd = Math.min(assetSize, ROUTE_SAMPLE_SIZE) - 1;
            ArrayList<Future<RouteResult>> futures = new ArrayList<>();
            for (Route route : allRoutes) {
                futures.add(completion.submit(new ChunkFetcher(this, route, sampleEnd, release)));
            }
            ArrayList<RouteResult> finished = new ArrayList<>();
            try {
                long deadline = SystemClock.elapsedRealtime() + ROUTE_COMPARE_TIMEOUT_MILLIS;
                // Takes at most one finished result per route. Once the deadline passes, the
                // remaining iterations do nothing.
                for (int i = 0; i < allRoutes.size(); i++) {
                    checkCancelled();
                    long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining > 0) {
                        Future<RouteResult> future = completion.poll(remaining, TimeUnit.MILLISECONDS);
                        if (future != null) {
                            try {
                                finished.add(future.get());
                            } catch (ExecutionException e) {
                                checkCancelled();
                            }
                        }
                    }
                }
            } finally {
                // Stops slower routes, both their tasks and their open HTTP calls, before the pool
                // is shut down.
                for (Future<RouteResult> future : futures) {
                    future.cancel(true);
                }
                for (HttpCall call : calls) {
                    call.cancel();
                }
                pool.shutdownNow();
            }
            if (finished.isEmpty()) {
                Logger.fail("No GitHub download route succeeded");
                return null;
            }
            // After sorting, the first entry is the route that is logged and whose sample is
            // reused.
            finished.sort(new RouteResultComparator(1));
            selectedRoutes = finished;
        }
        if (!selectedRoutes.isEmpty()) {
            Log.i(TAG, "Selected " + selectedRoutes.get(0).route.name + ": " +
                            selectedRoutes.get(0).sample.length + " bytes in " + selectedRoutes.get(0).elapsedMillis + " ms; " +
                            "four parallel chunks");
        }
        ArrayList<Route> routeOrder = new ArrayList<>();
        for (RouteResult result : selectedRoutes) {
            routeOrder.add(result.route);
        }
        // Reuse the winning sample as the start of the first chunk
        if (!selectedRoutes.isEmpty() && chunks.get(0).length() == 0L) {
            try (FileOutputStream stream = new FileOutputStream(chunks.get(0))) {
                stream.write(selectedRoutes.get(0).sample);
            }
        }

        // The counter starts at the resumed byte count, so progress continues from what is already
        // on disk.
        long existingBytes = 0L;
        for (File chunk : chunks) {
            existingBytes += chunk.length();
        }
        AtomicLong downloadedBytes = new AtomicLong(existingBytes);
        AtomicLong lastProgressTime = new AtomicLong();
        ExecutorService pool = Executors.newFixedThreadPool((int) DOWNLOAD_THREADS);
        ArrayList<Future<?>> futures = new ArrayList<>();
        // Submits one task per chunk, with the ranked route order. At most DOWNLOAD_THREADS of
        // them run at once.
        for (int index = 0; index < chunks.size(); index++) {
            futures.add(pool.submit(new ChunkDownloadTask(routeOrder, this, chunks.get(index), index, release, downloadedBytes, lastProgressTime)));
        }
        try {
            try {
                // Waits in chunk order. The first failure rethrows its underlying cause, and the
                // finally block cancels the rest.
                for (Future<?> future : futures) {
                    future.get();
                }
            } catch (ExecutionException e) {
                // Cancellation takes priority over the task's own error.
                checkCancelled();
                Throwable cause = e.getCause();
                throw (cause != null ? cause : e);
            }
        }
        finally {
            for (Future<?> future : futures) {
                future.cancel(true);
            }
            for (HttpCall call : calls) {
                call.cancel();
            }
            pool.shutdownNow();
        }
        checkCancelled();
        progress.onProgress(new ProgressMessage(R.string.verifying, null, 0, null, 54));
        // Joins the chunks into a separate file, so arlinux.apk appears only after it has been
        // verified.
        File downloadedApk = new File(releaseDir, "arlinux-download.apk");
        try (FileOutputStream output = new FileOutputStream(downloadedApk)) {
            for (File chunk : chunks) {
                try (FileInputStream input = new FileInputStream(chunk)) {
                    byte[] buffer = new byte[8192];
                    for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                        output.write(buffer, 0, read);
                    }
                }
            }
        }
        // Any mismatch in size or hash deletes every chunk, so the next attempt downloads from
        // scratch.
        if (downloadedApk.length() != assetSize || !sha256Hex(downloadedApk).equals(hash)) {
            downloadedApk.delete();
            for (File chunk : chunks) {
                chunk.delete();
            }
            Logger.failChecksum("APK checksum mismatch. The release may have changed; retry.");
            return null;
        }
        // The package checks run before the rename, so a rejected APK is not placed at the cached
        // path.
        verifyPackage(downloadedApk);
        if (!downloadedApk.renameTo(apk)) {
            Logger.fail("Cannot save APK");
            return null;
        }
        // Part files are removed after success. The APK stays in the hash directory for reuse.
        for (File chunk : chunks) {
            chunk.delete();
        }
        return apk;
    }

    /**
     * Returns 64 lowercase hex characters. The caller compares them with String.equals, so case
     * matters. Cancellation is checked between 128 KiB reads.
     */
    public String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            while (true) {
                checkCancelled();
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Reads at most limit bytes, and fewer if the stream ends first. Each read is capped so the
     * output never goes past limit.
     */
    public byte[] readBytes(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        while (output.size() < limit) {
            checkCancelled();
            int read = stream.read(buffer, 0, Math.min(buffer.length, limit - output.size()));
            if (read < 0) return output.toByteArray();
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Runs a single GET over a route's client and hands the response to parser. The call is
     * tracked so that cancellation can abort it.
     */
    public Object request(Route route, String url, Long start, Long end, ResponseParser parser) throws IOException, JSONException {
        try {
            @SuppressWarnings("unchecked")
            Set<HttpCall> calls = (Set<HttpCall>) activeCalls;
            checkCancelled();
            if (route.viaProxy) {
                // For the proxy route, the full original URL is appended after the proxy prefix.
                url = "https://gh-proxy.com/".concat(url);
            }
            RequestBuilder requestBuilder = new RequestBuilder(2);
            // WebSocket schemes are requested over plain HTTP(S)
            if (url.regionMatches(true, 0, "ws:", 0, 3)) {
                url = "http:".concat(url.substring(3));
            } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
                url = "https:".concat(url.substring(4));
            }
            UrlBuilder urlBuilder = new UrlBuilder();
            urlBuilder.parse(null, url);
            requestBuilder.url = urlBuilder.build();
            requestBuilder.header("User-Agent", "ARLinux-Installer/0.0.1");
            // Asks for an identity encoding, so byte ranges and lengths refer to the raw asset
            // bytes.
            requestBuilder.header("Accept-Encoding", "identity");
            if (start != null) {
                // Both ends of the Range header are inclusive, matching sampleEnd and the chunk
                // bounds.
                requestBuilder.header("Range", "bytes=" + start + "-" + end);
            }
            HttpCall call = new HttpCall(route.client, requestBuilder.build());
            // Registered before execute so the cleanup loops can cancel it. It is removed in
            // finally whatever the outcome.
            calls.add(call);
            try {
                checkCancelled();
                // The response is closed once parse returns, so the parser must consume the body
                // inside that call.
                try (HttpResponse response = call.execute()) {
                    return parser.parse(response);
                }
            } finally {
                calls.remove(call);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Requires the same package name, a strictly higher version code, and matching signers before
     * the APK is accepted.
     */
    public void verifyPackage(File apk) throws PackageManager.NameNotFoundException {
        Context appContext = (Context) context;
        PackageManager packageManager = appContext.getPackageManager();
        PackageInfo installed = packageManager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        if (archive == null) {
            Logger.fail("Android could not parse the downloaded APK");
            return;
        }
        // The signer counts are used only for the log line and stay null when the signing info is
        // missing.
        Integer archiveSignerCount = null;
        SigningInfo archiveSigningInfo = archive.signingInfo;
        if (archiveSigningInfo != null) {
            Signature[] signers = archiveSigningInfo.getApkContentsSigners();
            if (signers != null) {
                archiveSignerCount = signers.length;
            }
        }
        Integer installedSignerCount = null;
        SigningInfo installedSigningInfo = installed.signingInfo;
        if (installedSigningInfo != null) {
            Signature[] signers = installedSigningInfo.getApkContentsSigners();
            if (signers != null) {
                installedSignerCount = signers.length;
            }
        }
        Log.i(TAG, "Archive=" + archive.packageName + "/" + archive.getLongVersionCode() +
                "; installer=" + installed.packageName + "/" + installed.getLongVersionCode() +
                "; archiveSigners=" + archiveSignerCount +
                "; installerSigners=" + installedSignerCount);
        if (!Objects.equals(archive.packageName, appContext.getPackageName())) {
            throw new IllegalArgumentException("Unexpected APK package: " + archive.packageName);
        }
        // An equal version code is rejected along with older ones.
        if (archive.getLongVersionCode() <= installed.getLongVersionCode()) {
            Logger.fail("Downloaded APK must be newer than the installer");
            return;
        }
        Signature[] archiveSigners = archive.signingInfo != null ? archive.signingInfo.getApkContentsSigners() : null;
        Signature[] installedSigners = null;
        // Installed signers are read only when the archive has at least one. Otherwise
        // installedSigners stays null and the next check fails.
        if (archiveSigners != null && archiveSigners.length != 0 && installed.signingInfo != null) {
            installedSigners = installed.signingInfo.getApkContentsSigners();
        }
        if (archiveSigners == null || archiveSigners.length == 0 || installedSigners == null
                || archiveSigners.length != installedSigners.length) {
            Logger.error(appContext.getString(R.string.signature_error));
            return;
        }
        // Along with the equal counts above, each archive signer must be a signing certificate of
        // the installed package.
        for (Signature signer : archiveSigners) {
            if (!packageManager.hasSigningCertificate(appContext.getPackageName(), signer.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)) {
                Logger.error(appContext.getString(R.string.signature_error));
                return;
            }
        }
    }

    /**
     * Because of erasure, the cast to T does nothing at runtime, so the original throwable,
     * checked or not, propagates unwrapped. The return type lets callers write "throw
     * sneakyThrow(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
