/*
 * Finds the Android network whose link holds the fixed local link-local address and waits up to
 * five seconds until the device address answers a ping on that interface. It then binds the whole
 * process to that network while the caller's operation runs, and restores the earlier binding
 * afterward. runBound returns either an error message or the operation's own string; findNetwork
 * and ping serve only that loop.
 */
package com.nortevo.arctrl.arglasslib3dof;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

final class XrealOneNetwork {
    /**
     * Its string goes back to the caller unchanged, so error text and results share one return
     * channel.
     */
    interface Operation {
        String run();
    }

    private static final String TAG = "XrealOneNetwork";
    private static final String LOCAL_ADDRESS = "169.254.2.10";
    private static final String DEVICE_ADDRESS = "169.254.2.1";
    private static final long READY_TIMEOUT_MS = 5_000L;
    private static final long READY_POLL_MS = 200L;

    private XrealOneNetwork() {
    }

    static String runBound(Context context, Operation operation) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity == null) {
            return "Android ConnectivityManager unavailable";
        }

        // Each failed pass costs up to 200 ms of ping wait plus a 200 ms sleep, so roughly a dozen
        // attempts fit before the deadline.
        long deadline = SystemClock.uptimeMillis() + READY_TIMEOUT_MS;
        Network network = null;
        LinkProperties link = null;
        // Wait until the glasses answer a ping on their USB Ethernet interface.
        while (true) {
            network = findNetwork(connectivity);
            link = network == null ? null : connectivity.getLinkProperties(network);
            if (link != null && ping(link.getInterfaceName())) {
                break;
            }
            if (SystemClock.uptimeMillis() < deadline) {
                SystemClock.sleep(READY_POLL_MS);
                // SystemClock.sleep swallows interrupts but sets the flag again, so checking it
                // here stops the wait early.
                if (!Thread.currentThread().isInterrupted()) {
                    continue;
                }
            }
            // Clearing the network makes a timeout or an interrupt report the endpoint as
            // unavailable, even when a network was found.
            network = null;
            break;
        }
        if (network == null || link == null) {
            return "XREAL One USB Ethernet endpoint " + DEVICE_ADDRESS + " unavailable";
        }
        // A null result means the process was unbound, and passing null back clears the binding.
        Network restoreTo = connectivity.getBoundNetworkForProcess();
        if (!connectivity.bindProcessToNetwork(network)) {
            return "Cannot bind process to XREAL One USB Ethernet Network";
        }
        try {
            Log.i(TAG, "bound " + link.getInterfaceName() + " " + LOCAL_ADDRESS
                    + " -> " + DEVICE_ADDRESS);
            return operation.run();
        } finally {
            // Runs even if the operation throws, because the binding applies to every thread of
            // the process.
            connectivity.bindProcessToNetwork(restoreTo);
        }
    }

    private static Network findNetwork(ConnectivityManager connectivity) {
        for (Network network : connectivity.getAllNetworks()) {
            LinkProperties link = connectivity.getLinkProperties(network);
            if (link == null) {
                continue;
            }
            for (LinkAddress address : link.getLinkAddresses()) {
                // Matches the exact textual host address, and the first network that has it wins.
                if (LOCAL_ADDRESS.equals(address.getAddress().getHostAddress())) {
                    return network;
                }
            }
        }
        return null;
    }

    private static boolean ping(String interfaceName) {
        if (interfaceName == null || interfaceName.isEmpty()) {
            return false;
        }
        Process process = null;
        try {
            process = new ProcessBuilder(
                    "/system/bin/ping",
                    "-I", interfaceName,
                    "-c", "1",
                    "-W", "1",
                    DEVICE_ADDRESS)
                    .redirectErrorStream(true)
                    .start();
            // The 200 ms wait is shorter than ping's one-second timeout, so a slower reply counts
            // as failure and the finally block kills the process.
            return process.waitFor(READY_POLL_MS, TimeUnit.MILLISECONDS)
                    && process.exitValue() == 0;
        } catch (IOException exception) {
            Log.w(TAG, "cannot execute XREAL One readiness ping", exception);
            return false;
        } catch (InterruptedException exception) {
            // Sets the flag again so the polling loop in runBound sees the interrupt and stops.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroy();
            }
        }
    }
}
