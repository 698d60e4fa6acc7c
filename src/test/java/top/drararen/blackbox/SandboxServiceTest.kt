package top.drararen.blackbox

import android.app.Application
import android.app.IActivityManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.install.SandboxApkImporter
import top.drararen.blackbox.core.system.ArboxBinderTransportRegistry
import top.drararen.blackbox.core.system.am.BJobManagerService
import top.drararen.blackbox.proxy.ProxyService

/** Guest services and jobs run in the slot service of their guest process. */
@RunWith(RobolectricTestRunner::class)
class SandboxServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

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
        // guest service in the guest, which here ends where binding the app does: in LoadedApk's package query,
        // which Robolectric's own package manager does not answer.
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
        assertTrue(causes.last().message!!.startsWith("sorry, not supporting public abstract android.content.pm.PackageInfo " +
            "android.content.pm.IPackageManager.getPackageInfo("))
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
}
