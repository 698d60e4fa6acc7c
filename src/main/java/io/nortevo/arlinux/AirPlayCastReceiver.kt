package io.nortevo.arlinux

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.AtomicFile
import android.util.Log
import com.limelight.privatecontrol.MoonlightPrivateControlService
import io.nortevo.airplayreceiver.AirPlayReceiver
import java.io.File
import java.io.FileNotFoundException
import java.security.SecureRandom

/**
 * Receives AirPlay screen mirroring while wireless cast reception uses the AirPlay protocol. The
 * native receiver decodes into a WirelessCastVideo, which a desktop cast window attaches to through
 * the same Messenger protocol as WirelessCastReceiver. Input goes back over Bluetooth HID, so no
 * network input is carried.
 */
class AirPlayCastReceiver : Service() {
    private val output = WirelessCastOutput()
    private var video: WirelessCastVideo? = null
    private var receiver: AirPlayReceiver? = null
    private var streaming = false

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "AirPlay receiver", NotificationManager.IMPORTANCE_LOW),
        )
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(applicationInfo.loadLabel(packageManager))
                .setOngoing(true)
                .build(),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Like WirelessCastReceiver: a start that arrives after reception was disabled or moved to
        // another protocol stops this service instead.
        if (!WirelessCastReceiver.enabled(this) ||
            WirelessCastReceiver.protocol(this) != CastProtocol.AIRPLAY
        ) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (video == null) start()
        return START_STICKY
    }

    private fun start() {
        val size = WirelessCastReceiver.configuredResolution(this)
        lateinit var target: WirelessCastVideo
        target = WirelessCastVideo(size.x, size.y, { surface, _ ->
            if (video !== target) return@WirelessCastVideo
            try {
                receiver = AirPlayReceiver(
                    MoonlightPrivateControlService.getLocalReceiverName(),
                    deviceId(),
                    File(filesDir, "airplay-receiver.key").path,
                    size.x,
                    size.y,
                    surface,
                    events(target),
                )
            } catch (error: Exception) {
                failed(error)
            } catch (error: LinkageError) {
                failed(error)
            }
        }, { if (video === target) failed(it) })
        video = target
    }

    private fun events(target: WirelessCastVideo) = object : AirPlayReceiver.Listener {
        override fun streaming(active: Boolean) {
            if (video !== target) return
            streaming = active
            output.update(target, active, null)
        }

        override fun frameSize(width: Int, height: Int) {
            if (video !== target || width <= 0 || height <= 0) return
            target.sourceSize(width, height)
            output.update(target, streaming, null)
        }

        override fun failed(message: String) {
            if (video === target) failed(IllegalStateException(message))
        }
    }

    private fun failed(error: Throwable) {
        Log.w(TAG, "AirPlay reception failed", error)
        release()
        stopSelf()
    }

    private fun release() {
        receiver?.close()
        receiver = null
        video?.close()
        video = null
        streaming = false
        output.update(null, false, null)
    }

    /** A random MAC-style id made once and kept, so senders see the same receiver each time. */
    private fun deviceId(): String {
        val file = AtomicFile(File(filesDir, "airplay-device-id"))
        try {
            return file.readFully().decodeToString()
        } catch (_: FileNotFoundException) {
        }
        val id = ByteArray(6).also(SecureRandom()::nextBytes)
            .joinToString(":") { "%02X".format(it.toInt() and 0xff) }
        val stream = file.startWrite()
        try {
            stream.write(id.encodeToByteArray())
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
        return id
    }

    override fun onBind(intent: Intent?): IBinder = output.messenger.binder

    override fun onDestroy() {
        release()
        output.close()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "AirPlayCastReceiver"
        const val CHANNEL = "airplay_receiver"
        const val NOTIFICATION_ID = 7000
    }
}
