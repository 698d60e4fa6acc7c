package top.drararen.blackbox

import android.app.Application
import android.app.IActivityManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.install.SandboxApkImporter
import top.drararen.blackbox.core.system.ArboxBinderTransportRegistry
import top.drararen.blackbox.core.system.am.BActivityManagerService
import top.drararen.blackbox.core.system.am.BJobManagerService
import top.drararen.blackbox.entity.am.PendingResultData
import top.drararen.blackbox.proxy.ProxyBroadcastReceiver
import top.drararen.blackbox.proxy.ProxyService
import top.drararen.blackbox.proxy.record.ProxyBroadcastRecord

/** Guest services, jobs and receivers run in the slot of their guest process. */
@RunWith(RobolectricTestRunner::class)
class SandboxServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun leaveGuest() = GuestPackageManagerShadow.leaveGuest()

    @Test
    fun aGuestServiceAndAGuestJobRunInTheirSlotService() {
        BlackBoxHost.attach(app, app)
        BlackBoxHost.startCore(app)
        SandboxApkImporter.importDocuments(app, listOf(Uri.fromFile(SandboxApkImportTest().sampleApk())))
        // The guest's startService, as its activity-manager proxy takes it.
        val activityManager = IActivityManager.Stub.asInterface(ArboxBinderTransportRegistry.call(app, "arbox.binder.proxy.get", Bundle().apply {
            putString("packageName", "org.example.sample")
            putString("serviceName", "activity")
            putString("descriptor", "android.app.IActivityManager")
        }).getBinder("binder"))
        val target = Intent().setClassName("org.example.sample", "org.example.sample.Sync")
        assertEquals(target.component, activityManager.startService(null, target, null, false, "org.example.sample", null, 0))

        // The system starts the slot's service with the intent the sandbox gave it; the slot's service creates the
        // guest service in the guest, which binds the app and here ends in loading the service's class: the JVM
        // can't load the APK's dex.
        val proxy = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className.startsWith(ProxyService::class.java.name + "$") }
        @Suppress("UNCHECKED_CAST")
        val slot = Class.forName(proxy.component!!.className) as Class<out Service>
        val failure = try {
            Robolectric.buildService(slot, proxy).create().startCommand(0, 1)
            throw AssertionError("started a guest service this host cannot load")
        } catch (expected: RuntimeException) {
            expected
        }
        val causes = generateSequence<Throwable>(failure) { it.cause }
        assertEquals("java.lang.ClassNotFoundException: org.example.sample.Sync", causes.last().toString())
        val frames = causes.flatMap { it.stackTrace.asSequence() }.map { "${it.className}.${it.methodName}" }.toList()
        assertTrue(ProxyService::class.java.name + ".onStartCommand" in frames)
        assertTrue(BActivityThread::class.java.name + ".createService" in frames)

        // A guest job goes to the real scheduler to run in the same slot's service, which the system binds as a
        // job service: the bind is answered by the job dispatcher.
        val job = BJobManagerService.get().schedule("org.example.sample", "org.example.sample", null, null,
            JobInfo.Builder(7, target.component!!).setOverrideDeadline(0).build(), 0)!!
        val scheduler = app.getSystemService(JobScheduler::class.java)
        scheduler.schedule(job)
        val bind = Intent().setComponent(scheduler.getPendingJob(7)!!.service)
        assertEquals(proxy.component, bind.component)
        assertEquals("android.app.job.IJobService", Robolectric.buildService(slot, bind).create().get().onBind(bind)!!.interfaceDescriptor)
    }

    @Test
    fun aGuestBroadcastRunsItsReceiverInTheGuestAndFinishesTheHostsBroadcast() {
        BlackBoxHost.attach(app, app)
        BlackBoxHost.startCore(app)
        SandboxApkImporter.importDocuments(app, listOf(Uri.fromFile(SandboxApkImportTest().sampleApk())))
        // The host stub of a guest broadcast, as the broadcast transport builds it.
        val guest = Intent("org.example.sample.PING")
        val stub = BActivityManagerService.get().sendBroadcast(guest, null, 0)!!
        ProxyBroadcastRecord.saveStub(stub, guest, 0)
        var finishedWith = -1
        app.sendOrderedBroadcast(stub, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { finishedWith = resultCode }
        }, null, 5, null, null)

        // The host receiver hands the broadcast to the slot's provider, which runs the receiver in the guest; here
        // that ends in loading the receiver's class (the JVM can't load the APK's dex), and the host's broadcast
        // is finished all the same.
        var failure: Throwable? = null
        repeat(200) {
            if (failure == null) try { shadowOf(Looper.getMainLooper()).idle() } catch (t: Throwable) { failure = t }
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val causes = generateSequence(failure) { it.cause }
        assertEquals("java.lang.ClassNotFoundException: org.example.sample.Ping", causes.last().toString())
        assertTrue(causes.flatMap { it.stackTrace.asSequence() }.any { it.methodName.startsWith("scheduleReceiver") })
        assertEquals(5, finishedWith)

        // On a device the receiver's pending result is a subclass of PendingResult; it reaches the guest all the same.
        val receiver = ProxyBroadcastReceiver()
        receiver.setPendingResult(object : BroadcastReceiver.PendingResult(5, null, null,
            BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, true, false, null, 0, 0) {})
        receiver.onReceive(app, stub)
        failure = null
        repeat(200) {
            if (failure == null) try { shadowOf(Looper.getMainLooper()).idle() } catch (t: Throwable) { failure = t }
            Thread.sleep(10)
        }
        assertEquals("java.lang.ClassNotFoundException: org.example.sample.Ping", failure?.let { generateSequence(it) { it.cause }.last().toString() })

        // A receiver that goes async finishes the host's broadcast when it finishes its own result, with that result.
        val hostResult = BroadcastReceiver.PendingResult(5, null, null,
            BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, true, false, null, 0, 0)
        val data = PendingResultData(hostResult)
        BActivityManagerService.get().broadcastManager.trackBroadcast(data, hostResult)
        BActivityThread.currentActivityThread().scheduleReceiver(Intent().setClassName("org.example.sample", AsyncReceiver::class.java.name), data)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(hostResult).future.isDone)
        // What finish() calls on a device; Robolectric's finish() only records the call.
        AsyncReceiver.pending!!.apply { resultCode = 9 }.sendFinished(null)
        assertTrue(shadowOf(hostResult).future.isDone)
        assertEquals(9, hostResult.resultCode)
    }

    class AsyncReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { pending = goAsync() }

        companion object { var pending: PendingResult? = null }
    }
}
