/*
 * Runs as a binder service that turns on wireless ADB and starts QR-code pairing through the
 * hidden adb system service, which it reaches by reflection. startPairing checks its inputs,
 * enables wireless debugging if no port is open yet, polls up to ten seconds for a port, then
 * starts pairing and returns that port; stopPairing ends pairing and destroy ends the whole
 * process.
 */
package io.nortevo.arlinux

import android.os.IBinder
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

class ShizukuAdbBootstrap : IShizukuAdbBootstrap.Stub() {
    override fun startPairing(serviceName: String, password: String): Int {
        require(serviceName.matches(Regex("arlinux-[0-9a-f]+")))
        require(password.matches(Regex("[0-9a-f]{32}")))
        val manager = manager()
        val method = manager.javaClass.getMethod("getAdbWirelessPort")
        // A port of zero or less is taken to mean wireless debugging is off, so the global setting
        // is switched on and the command must exit with 0 within five seconds.
        if (method.invoke(manager) as Int <= 0) {
            val process = ProcessBuilder("/system/bin/settings", "put", "global", "adb_wifi_enabled", "1")
                .redirectErrorStream(true)
                .start()
            try {
                check(process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0) {
                    "Cannot enable wireless debugging"
                }
            } finally {
                // A settings process still running after the timeout is killed so that it does not
                // linger.
                if (process.isAlive) {
                    process.destroyForcibly()
                }
            }
        }

        val deadline = SystemClock.elapsedRealtime() + 10_000L
        var port = method.invoke(manager) as Int
        // Polls every 100 ms, so a port that appears after 1.3 s is read on about the 13th retry.
        while (port <= 0 && SystemClock.elapsedRealtime() < deadline) {
            Thread.sleep(100)
            port = method.invoke(manager) as Int
        }
        // A port still at 0 when the deadline passes fails here, before any pairing starts.
        check(port in 1..65535) {
            "Enable wireless debugging on a connected Wi-Fi network, then enter the desktop again"
        }
        manager.javaClass.getMethod(
            "enablePairingByQrCode",
            String::class.java,
            String::class.java,
        ).invoke(manager, serviceName, password)
        return port
    }

    override fun stopPairing() {
        val manager = manager()
        manager.javaClass.getMethod("disablePairing").invoke(manager)
    }

    override fun destroy() {
        exitProcess(0)
    }

    // Looks up the hidden IAdbManager service through reflection.
    private fun manager(): Any {
        val binder = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, "adb") as IBinder
        return Class.forName("android.debug.IAdbManager\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, binder)
    }
}
