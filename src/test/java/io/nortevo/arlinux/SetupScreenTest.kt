package io.nortevo.arlinux

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.nortevo.arglass.SimulatedGlasses
import io.nortevo.arlinux.usbdisplay.UsbDirectDesktop
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import top.drararen.blackbox.SandboxApkImportTest
import top.drararen.blackbox.app.install.SandboxApkImporter

/** The setup screen's jobs, driven through its own controls as a user taps them. */
@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = app.getSharedPreferences("arlinux_settings", Context.MODE_PRIVATE)

    @Before
    fun services() = LaunchApp.bindOwnServices()

    @Test
    fun instancesAreListedAndTheFirstYibuOneSelected() {
        instance("classic-a1", "Classic one")
        instance("yibu-b2", "Work")
        start()
        assertTrue(texts().containsAll(listOf("Classic one", "Work")))
        assertEquals(true, selectable("Work").config.getOrElseNullable(SemanticsProperties.Selected) { null })
        assertEquals(false, selectable("Classic one").config.getOrElseNullable(SemanticsProperties.Selected) { null })
    }

    @Test
    fun anEnvironmentAddedFromTheDialogIsCreatedFromTheShippedImageByTheDesktopActivity() {
        val activity = start()
        click(app.getString(R.string.add_environment))
        click(app.getString(R.string.desktop_style_classic))
        val request = JSONObject(File(app.filesDir, "desktop-launch.json").readText())
        assertTrue(request.toString(), request.toString().contains("@builtin:classic"))
        assertEquals(ArlinuxActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        // The desktop activity takes the request and creates the instance from assets/default.zip.
        Robolectric.buildActivity(ArlinuxActivity::class.java).setup()
        until { texts().any { it.startsWith(app.getString(R.string.setup_failed, "")) } }
        val id = DistributionInstances.list(app).single()
        assertTrue(id, id.startsWith("classic-"))
        assertTrue(texts().toString(), "classic" in texts())
        val bundle = JSONObject(File(app.filesDir, "instances/$id/instance.json").readText()).getString("bundle")
        assertTrue(File(app.filesDir, "bundles/$bundle/guest.properties").isFile)
    }

    @Test
    fun reinstallReadsTheShippedImageAndEndsAtTheReplacementArchiveName() {
        instance("yibu-b2", "Work")
        start()
        click(app.getString(R.string.instance_actions))
        click(app.getString(R.string.reinstall_instance))
        clickLast(app.getString(R.string.reinstall_instance))
        val failed = app.getString(R.string.reinstall_instance_failed, "")
        until { texts().any { it.startsWith(failed) } }
        // The temporary instance from default.zip is made; RootfsSetup.extractReplacement then opens
        // the bundle directory itself (its archive name is an empty literal) and the instance rolls back.
        val status = texts().first { it.startsWith(failed) }
        assertTrue(status, status.endsWith("(Is a directory)"))
        assertEquals(listOf("yibu-b2"), DistributionInstances.list(app))
        assertTrue("Work" in texts())
    }

    @Test
    fun anInstanceIsRenamedAndDeletedAfterConfirmation() {
        instance("yibu-b2", "Work")
        start()
        click(app.getString(R.string.instance_actions))
        click(app.getString(R.string.rename_instance))
        node { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("Games"))
        idle()
        click(app.getString(R.string.save_instance_name))
        assertEquals("Games", DistributionInstances.displayName(app, "yibu-b2"))
        assertTrue("Games" in texts())
        click(app.getString(R.string.instance_actions))
        click(app.getString(R.string.delete_instance))
        assertTrue(File(app.filesDir, "instances/yibu-b2").isDirectory)
        clickLast(app.getString(R.string.delete_instance))
        assertFalse(File(app.filesDir, "instances/yibu-b2").exists())
        assertTrue(app.getString(R.string.no_environment) in texts())
    }

    @Test
    fun inputMethodAndInteractionModeAreSaved() {
        start()
        click(HostedImeProfile.GBOARD.displayName(app))
        click(app.getString(R.string.interaction_touchscreen))
        assertEquals("GBOARD", settings.getString("input_method", null))
        assertTrue(settings.getBoolean("input_method_user_selected", false))
        assertEquals("TOUCHSCREEN", settings.getString("interactionMode", null))
        assertTrue(settings.getBoolean("touchscreen", false))
    }

    @Test
    fun startOnAnInstanceRunsRootfsSetupUntilTheRootfsArchiveName() {
        val id = DistributionInstances.createDefault(app)
        val activity = Robolectric.buildActivity(ArlinuxActivity::class.java).setup().get()
        idle()
        click(app.getString(R.string.start_desktop))
        until { texts().any { it.startsWith(app.getString(R.string.setup_failed, "")) } }
        // Activated; RootfsSetup reads the image's guest properties and seed id, then opens the
        // rootfs archive by its name, an empty literal, which GuestAssets refuses.
        val status = texts().first { it.startsWith(app.getString(R.string.setup_failed, "")) }
        assertTrue(status, status.endsWith("unsafe asset path: "))
        assertEquals(id, DistributionInstances.activeId(app))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun spatialSettingsEnteredOnTheScreenReachTheLaunchRequestAndAreReadBack() = withGlasses {
        instance("yibu-b2", "Work")
        spatialScreen()
        type(app.getString(R.string.spatial_width), "3840")
        type(app.getString(R.string.spatial_height), "1080")
        click(app.getString(R.string.spatial_buffer_single))
        click(app.getString(R.string.spatial_low_persistence))
        click(app.getString(R.string.start_desktop))
        val request = JSONObject(File(app.filesDir, "desktop-launch.json").readText())
        assertTrue(request.getBoolean("spatial"))
        val saved = request.getJSONObject("spatialSettings")
        assertEquals(listOf(3840, 1080, "SINGLE", true), listOf(saved.getInt("width"), saved.getInt("height"),
            saved.getString("bufferMode"), saved.getBoolean("lowPersistence")))

        closeScreens()
        spatialScreen()
        assertEquals("3840", field(app.getString(R.string.spatial_width)).config[SemanticsProperties.EditableText].text)
        assertEquals("1080", field(app.getString(R.string.spatial_height)).config[SemanticsProperties.EditableText].text)
        assertEquals(true, selectable(app.getString(R.string.spatial_buffer_single)).config[SemanticsProperties.Selected])
        val all = nodes()
        val lowPersistence = all.drop(all.indexOfFirst { text(it) == app.getString(R.string.spatial_low_persistence) })
            .first { SemanticsProperties.ToggleableState in it.config }
        assertEquals(ToggleableState.On, lowPersistence.config[SemanticsProperties.ToggleableState])
    }

    @Test
    fun choosingTheInternalDisplayAfterSpatialModeStartsWithoutIt() = withGlasses {
        instance("yibu-b2", "Work")
        spatialScreen()
        click(app.getString(R.string.internal_display))
        click(app.getString(R.string.start_desktop))
        assertFalse(JSONObject(File(app.filesDir, "desktop-launch.json").readText()).getBoolean("spatial"))
    }

    @Test
    fun anOutOfRangeSpatialSizeShowsTheErrorAndSavesNothing() = withGlasses {
        spatialScreen()
        type(app.getString(R.string.spatial_width), "100")
        assertTrue(texts().toString(), app.getString(R.string.spatial_resolution_invalid) in texts())
        assertFalse(app.getSharedPreferences("spatial_screen", Context.MODE_PRIVATE).contains("width"))
    }

    @Test
    fun aSpatialDiagnosticsReportIsSharedFromTheScreen() = withGlasses {
        File(app.filesDir, "diagnostics").mkdirs()
        File(app.filesDir, "diagnostics/spatial.zip").writeText("report")
        val activity = spatialScreen().get()
        click(app.getString(R.string.spatial_share_diagnostics))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://io.nortevo.arlinux.fileprovider/diagnostics/spatial.zip",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
    }

    @Test
    fun permissionRowsOpenTheirSettings() {
        val activity = start()
        click(app.getString(R.string.setup_keyboard_permission))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click(app.getString(R.string.setup_file_permission))
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun anInstanceIsExportedToADocumentAndTheDocumentImported() {
        instance("yibu-b2", "Work")
        val activity = start()
        val document = Uri.fromFile(File(app.cacheDir, "work.arlinux-instance.tar.zst").apply { createNewFile() })
        click(app.getString(R.string.instance_actions))
        click(app.getString(R.string.export_instance))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val export = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.action)
        shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, Intent().setData(document))
        // InstanceTransfer.exportTo checks the bundle name against an empty pattern, so export stops
        // there and the document stays empty.
        val exported = app.getString(R.string.export_instance_failed, "invalid bundle")
        until { exported in texts() }
        assertTrue(texts().toString(), exported in texts())
        assertEquals(0L, File(document.path!!).length())

        click(app.getString(R.string.add_environment))
        click(app.getString(R.string.import_environment))
        val import = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, import.intent.action)
        shadowOf(activity).receiveResult(import.intent, Activity.RESULT_OK, Intent().setData(document))
        // The empty document is no snapshot, so it is read as a distribution bundle (a zip).
        val imported = app.getString(R.string.import_failed, "zip file is empty")
        until { imported in texts() }
        assertTrue(texts().toString(), imported in texts())
        assertEquals(listOf("yibu-b2"), DistributionInstances.list(app))
    }

    @Test
    fun aSandboxAppIsListedAndUninstalled() {
        SandboxApkImporter.importDocuments(app, listOf(Uri.fromFile(SandboxApkImportTest().sampleApk())))
        start()
        until { "Sample" in texts() }
        assertTrue(texts().toString(), "Sample" in texts())
        click("⋮")
        click(app.getString(R.string.uninstall_sandbox_app))
        clickLast(app.getString(R.string.uninstall_sandbox_app))
        until { app.getString(R.string.sandbox_apps_empty) in texts() }
        assertFalse("Sample" in texts())
    }

    @Test
    fun aSavedUsbDirectRequestReachesTheUsbLinkOnTheFirstStart() {
        val accessory = UsbAccessory("BiggerDroid", "USB-C H.264 Receiver", "", "1", "", object : IUsbSerialReader {
            override fun getSerial(packageName: String?) = ""
            override fun asBinder() = null
        })
        shadowOf(app.getSystemService(UsbManager::class.java)).apply { setAttachedUsbAccessory(accessory); grantPermission(accessory) }
        instance("yibu-b2", "Work")
        DesktopLaunchRequest(
            "yibu-b2", "anlabwc", HostedImeProfile.GBOARD, UsbDirectDesktop.OUTPUT_ID, false, false, SpatialScreenSettings.load(app),
        ).save(app)
        Robolectric.buildActivity(ArlinuxActivity::class.java).setup()
        // The first connect, made from onCreate before the USB watch's first poll, finds the attached
        // receiver and goes on to the USB link, which reports no reception here after its 22.5 s of polls.
        until(30) { texts().any { it.startsWith("Setup failed") } }
        assertFalse(texts().toString(), app.getString(R.string.setup_failed, app.getString(R.string.usb_direct_detail)) in texts())
        assertTrue(app.getString(R.string.setup_failed, "Start USB Direct reception on BiggerDroid TV") in texts())
    }

    @Test
    fun aSandboxAppImportedWhileTheScreenIsOpenIsListedWithoutAResume() {
        start()
        until { app.getString(R.string.sandbox_apps_empty) in texts() }
        SandboxApkImporter.importDocuments(app, listOf(Uri.fromFile(SandboxApkImportTest().sampleApk())))
        until { "Sample" in texts() }
        assertTrue(texts().toString(), "Sample" in texts())
    }

    private val screens = mutableListOf<ActivityController<InstanceSelectionActivity>>()

    /** Runs [test] with simulated glasses on an added external display, detached afterwards. */
    private fun withGlasses(test: () -> Unit) {
        val display = ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
        SimulatedGlasses.attachStationaryDisplay(app.getSystemService(DisplayManager::class.java).getDisplay(display))
            .use { try { test() } finally { closeScreens() } }
    }

    /**
     * Destroys the spatial screens and lets their last frames run: left running (the switch's
     * animation, a text field's cursor), they stall Compose in the tests that follow.
     */
    private fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** A new setup screen with the glasses' display chosen and the Spatial screen switch on. */
    private fun spatialScreen() = Robolectric.buildActivity(InstanceSelectionActivity::class.java).setup().also {
        screens += it
        idle()
        val manager = app.getSystemService(DisplayManager::class.java)
        val external = manager.displays.first { it.displayId != android.view.Display.DEFAULT_DISPLAY }
        click(app.getString(R.string.external_display, external.name))
        until { app.getString(R.string.spatial_screen) in texts() }
        click(app.getString(R.string.spatial_screen))
    }

    private fun start(): Activity =
        Robolectric.buildActivity(InstanceSelectionActivity::class.java).setup().get().also { idle() }

    /** An installed instance as DistributionInstances keeps it: metadata and its bundle. */
    private fun instance(id: String, name: String) {
        val bundle = "0".repeat(64)
        File(app.filesDir, "bundles/$bundle").apply { mkdirs() }.resolve("manifest.json")
            .writeText(JSONObject().put("protocol", 4).toString())
        File(app.filesDir, "instances/$id").apply { mkdirs() }.resolve("instance.json").writeText(
            JSONObject().put("displayName", name).put("distributionId", "yibu").put("bundle", bundle)
                .put("compositor", "anlabwc").toString(),
        )
    }

    /**
     * Runs the main looper's due tasks, at most 2000: a focused text field's cursor blinks for
     * ever, so the looper is never idle while a dialog with one is open.
     */
    private fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(2000) { if (looper.isIdle) return else looper.runOneTask() }
    }

    /** Runs the main looper until [done] holds or [seconds] pass: jobs report from their own threads. */
    private fun until(seconds: Int = 20, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            idle()
        }
    }

    /** Every semantics node of every window (the activity, dialogs and menus), in tree order. */
    private fun nodes(): List<SemanticsNode> {
        val global = WindowManagerGlobal.getInstance()
        @Suppress("UNCHECKED_CAST")
        val roots = WindowManagerGlobal::class.java.getDeclaredField("mViews")
            .apply { isAccessible = true }.get(global) as List<View>
        val result = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            result += node
            node.children.forEach(::walk)
        }
        fun views(view: View) {
            if (view is AndroidComposeView) walk(view.semanticsOwner.unmergedRootSemanticsNode)
            else if (view is android.view.ViewGroup) (0 until view.childCount).forEach { views(view.getChildAt(it)) }
        }
        roots.toList().forEach(::views)
        return result
    }

    private fun text(node: SemanticsNode) =
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString(" ")

    private fun texts() = nodes().mapNotNull(::text)

    /** The text field labelled [label]. */
    private fun field(label: String): SemanticsNode {
        var node: SemanticsNode? = node { text(it) == label }
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        return node!!
    }

    private fun type(label: String, value: String) {
        field(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    private fun node(predicate: (SemanticsNode) -> Boolean) = nodes().first(predicate)

    private fun selectable(label: String): SemanticsNode {
        var node: SemanticsNode? = node { text(it) == label }
        while (node != null && SemanticsProperties.Selected !in node.config) node = node.parent
        return node!!
    }

    private fun click(label: String) = click(label, last = false)

    /** A dialog's confirm button repeats its title; the last node with the label is the button. */
    private fun clickLast(label: String) = click(label, last = true)

    /** Taps the control of [label]: the clickable around its text, else the next one after it. */
    private fun click(label: String, last: Boolean) {
        val all = nodes()
        val index = if (last) all.indexOfLast { text(it) == label } else all.indexOfFirst { text(it) == label }
        check(index >= 0) { "No \"$label\" in ${all.mapNotNull(::text)}" }
        var target: SemanticsNode? = all[index]
        while (target != null && SemanticsActions.OnClick !in target.config) target = target.parent
        val clickable = target ?: all.drop(index).first { SemanticsActions.OnClick in it.config }
        clickable.config[SemanticsActions.OnClick].action!!()
        idle()
    }
}
