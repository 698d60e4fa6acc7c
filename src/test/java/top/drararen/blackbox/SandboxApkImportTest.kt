package top.drararen.blackbox

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import top.drararen.blackbox.app.install.SandboxApkImporter
import top.drararen.blackbox.core.ArboxBinderBootstrapClient
import top.drararen.blackbox.core.system.ArboxBinderTransportRegistry
import top.drararen.blackbox.core.system.SystemCallProvider
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.core.system.pm.PackageManifestProperties
import top.drararen.blackbox.proxy.ProxyManifest

@RunWith(RobolectricTestRunner::class)
class SandboxApkImportTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    // A signed APK with only a manifest, made by aapt and jarsigner as the build's tools.
    internal fun sampleApk(): File {
        val dir = File(app.filesDir, "apk-src").apply { mkdirs() }
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="org.example.sample">
              |<application android:label="Sample" android:hasCode="false">
              |<property android:name="sample.mode" android:value="desktop"/>
              |<activity android:name=".Main" android:exported="true"><intent-filter>
              |<action android:name="android.intent.action.MAIN"/><category android:name="android.intent.category.LAUNCHER"/>
              |</intent-filter></activity><service android:name=".Sync"/>
              |<receiver android:name=".Ping"><intent-filter><action android:name="org.example.sample.PING"/></intent-filter>
              |</receiver></application></manifest>""".trimMargin()
        )
        val apk = File(dir, "sample.apk")
        val keystore = File(dir, "key.jks")
        run("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        run("keytool", "-genkeypair", "-keystore", keystore.path, "-storepass", "sample", "-keypass", "sample", "-alias", "k",
            "-keyalg", "RSA", "-dname", "CN=sample", "-validity", "1")
        run("jarsigner", "-keystore", keystore.path, "-storepass", "sample", "-digestalg", "SHA-256", "-sigalg", "SHA256withRSA", apk.path, "k")
        return apk
    }

    internal fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }

    @Test
    fun importListAndUninstallAnApk() {
        BlackBoxHost.attach(app, app)
        BlackBoxHost.startCore(app)
        val label = SandboxApkImporter.importDocuments(app, listOf(Uri.fromFile(sampleApk())))
        assertEquals("Sample", label)

        val packages = BPackageManagerService.get()
        assertTrue("org.example.sample" in packages.getPrivateApkApplications(0).map { it.packageName })
        val launch = BlackBoxCore.getBPackageManager().getLaunchIntentForPackage("org.example.sample", 0)
        assertEquals("org.example.sample.Main", launch?.component?.className)

        packages.uninstallPackageAsUser("org.example.sample", 0)
        assertFalse(packages.isInstalled("org.example.sample", 0))
        assertTrue(File(app.filesDir, "hosted-apks").list().isNullOrEmpty())
    }

    @Test
    fun manifestPropertyIsReadFromTheInstalledApkThroughTheReflectedAssetManager() {
        BlackBoxHost.attach(app, app)
        val info = ApplicationInfo().apply {
            packageName = "org.example.sample"
            sourceDir = sampleApk().path
        }
        assertEquals("desktop", PackageManifestProperties.find(info, "sample.mode", null)?.string)
        assertNull(PackageManifestProperties.find(info, "sample.other", null))

        info.sourceDir = File(app.filesDir, "missing.apk").path
        try {
            PackageManifestProperties.find(info, "sample.mode", null)
            fail("read a manifest from a missing APK")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun aGuestPackageQueryIsAnsweredFromTheSandbox() {
        BlackBoxHost.attach(app, app)
        BlackBoxHost.startCore(app)
        SandboxApkImporter.importDocuments(app, listOf(Uri.fromFile(sampleApk())))
        Robolectric.setupContentProvider(SystemCallProvider::class.java, ProxyManifest.getBindProvider())
        val descriptor = "android.content.pm.IPackageManager"
        // The guest asks the host's bind provider for its package service, as the proxy installer does.
        val answer = ArboxBinderBootstrapClient.withClient(app) {
            ArboxBinderBootstrapClient.requestProxy(Bundle().apply {
                putString("packageName", "org.example.sample")
                putString("serviceName", "package")
                putString("descriptor", descriptor)
            })
        }!!
        assertTrue(answer.getBoolean("success"))
        val proxy = answer.getBinder("binder")!!
        assertEquals(descriptor, proxy.interfaceDescriptor)
        val code = Class.forName("$descriptor\$Stub").getDeclaredField("TRANSACTION_getPackageInfo")
            .apply { isAccessible = true }.getInt(null)
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken(descriptor)
        data.writeString("org.example.sample")
        data.writeLong(0)
        data.writeInt(0)
        assertTrue(proxy.transact(code, data, reply, 0))
        reply.setDataPosition(0)
        reply.readException()
        assertEquals("org.example.sample", reply.readTypedObject(PackageInfo.CREATOR)?.packageName)

        // A call with another interface's token is answered with the SecurityException.
        val wrong = Parcel.obtain()
        val failure = Parcel.obtain()
        wrong.writeInterfaceToken("android.os.IUserManager")
        assertTrue(proxy.transact(code, wrong, failure, 0))
        failure.setDataPosition(0)
        try {
            failure.readException()
            fail("accepted a foreign interface token")
        } catch (expected: SecurityException) {
        }
        // An equal request (descriptor and service by default) shares the proxy.
        assertSame(proxy, ArboxBinderTransportRegistry.call(app, "arbox.binder.proxy.get", Bundle().apply {
            putString("packageName", "org.example.sample")
        }).getBinder("binder"))
        assertFalse(ArboxBinderTransportRegistry.call(app, "arbox.binder.other", null).getBoolean("success"))
    }

    @Test
    fun aGuestPermissionCheckIsAnsweredForTheGuestNotTheHost() {
        BlackBoxHost.attach(app, app)
        BlackBoxHost.startCore(app)
        SandboxApkImporter.importDocuments(app, listOf(Uri.fromFile(sampleApk())))
        val descriptor = "android.app.IActivityManager"
        val proxy = ArboxBinderTransportRegistry.call(app, "arbox.binder.proxy.get", Bundle().apply {
            putString("packageName", "org.example.sample")
            putString("serviceName", "activity")
            putString("descriptor", descriptor)
        }).getBinder("binder")!!
        val code = Class.forName("$descriptor\$Stub").getDeclaredField("TRANSACTION_checkPermission")
            .apply { isAccessible = true }.getInt(null)
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken(descriptor)
        data.writeString("android.permission.INTERNET")
        data.writeInt(android.os.Process.myPid())
        data.writeInt(android.os.Process.myUid())
        assertTrue(proxy.transact(code, data, reply, 0))
        reply.setDataPosition(0)
        reply.readException()
        // The sample requests no permission, whatever the host holds.
        assertEquals(PackageManager.PERMISSION_DENIED, reply.readInt())
    }

    @Test
    fun aFileThatIsNoApkIsRefused() {
        BlackBoxHost.attach(app, app)
        BlackBoxHost.startCore(app)
        val before = BPackageManagerService.get().getPrivateApkApplications(0).size
        val text = File(app.filesDir, "notes.apk").apply { writeText("not an archive") }
        try {
            SandboxApkImporter.importDocuments(app, listOf(Uri.fromFile(text)))
            fail("imported a text file")
        } catch (expected: RuntimeException) {
        }
        assertEquals(before, BPackageManagerService.get().getPrivateApkApplications(0).size)
    }
}
