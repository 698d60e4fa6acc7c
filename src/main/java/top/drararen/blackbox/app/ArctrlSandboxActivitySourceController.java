/*
 * Fits guest Activities in the sandboxed process to a landscape or portrait source profile. It
 * rewrites their override configuration, Resources, window bounds and, when loaded, the
 * AndroidAutoSize state, then publishes the chosen profile for the Activity's display. Public
 * entry points first pick the orientation from an ordered chain of sources, then run the patch
 * steps, moving to the main thread when needed. The process-wide sVirtualProcessForceLandscape
 * flag is shared by every path, and the last writer wins; weak-keyed maps hold per-Activity state.
 * A ComponentCallbacks installed with the first tracked Activity re-applies the profile to one
 * focused tracked Activity after each orientation change, and again after a short delay unless a
 * newer change arrived.
 */
package top.drararen.blackbox.app;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.utils.compat.ActivityManagerCompat;

final class ArctrlSandboxActivitySourceController {
    /**
     * Activities for which applyOverrideConfiguration has been tried, mapped to whether it
     * succeeded. Only the presence of a key matters: the framework rejects a second override with
     * IllegalStateException, so even a failed attempt is never repeated.
     */
    private static final Map<Activity, Boolean> sOverrideAttemptedActivities = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Activities whose one-time "Patched ... activity source" log line has already been written.
     */
    private static final Map<Activity, Boolean> sLoggedActivities = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Last orientation set for each Activity by applyRuntimeSourceProfileForActivity.
     * shouldUseLandscapeSource ranks it above any orientation request, and
     * publishSourceProfileForForegroundActivity compares against it to skip re-patching when
     * nothing changed.
     */
    private static final Map<Activity, Boolean> sExplicitSourceLandscapeActivities = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Activities to consider when the configuration changes; only the keys are used. Weak keys let
     * destroyed Activities drop out without being removed by hand.
     */
    private static final Map<Activity, Boolean> sTrackedActivities = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Wait before the second, focus-checked resync pass scheduled by
     * resyncActivitySourceProfileFromConfiguration.
     */
    private static final long CONFIGURATION_RESYNC_DELAY_MS = 360L;
    /**
     * Limits the AndroidAutoSize patch log to the first successful patch in the process.
     */
    private static boolean sLoggedAutoSizePatch;
    /**
     * Set before registration is attempted, so a failed registration is not retried on later
     * Activities.
     */
    private static boolean sConfigurationResyncInstalled;
    /**
     * Bumped once for each configuration change that has a usable orientation. A delayed resync
     * runs only if this still equals the value it captured, so an older change cannot override a
     * newer one.
     */
    private static long sConfigurationResyncGeneration;
    /**
     * Process-wide source orientation. It starts as landscape, and each entry point overwrites it.
     * patchVirtualProcessResources and currentForceLandscape read it.
     */
    private static boolean sVirtualProcessForceLandscape = true;

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private ArctrlSandboxActivitySourceController() {
    }

    private static Activity activityForToken(Object token) {
        // A null token also fails this check, so callers get null and change only the process-wide
        // state.
        if (!(token instanceof IBinder)) {
            return null;
        }
        try {
            return BActivityThread.getActivityByToken((IBinder) token);
        } catch (Throwable e) {
            Log.w("ArctrlProjection", "Failed to resolve Activity for orientation token: " + e.getMessage());
            return null;
        }
    }

    /**
     * Public entry that sets the orientation from outside. Activities that are not constrained or
     * not patchable are left alone. For the rest, the flag is recorded, the display caches are
     * dropped and the profile is applied to the Activity.
     */
    public static void applyActivitySourceProfile(Activity activity, boolean forceLandscape, int requestedOrientation) {
        if (activity == null || !ArctrlSandboxProcessState.shouldConstrainSourceResolution(activity)
                || !shouldPatchActivity(activity)) {
            return;
        }
        sVirtualProcessForceLandscape = forceLandscape;
        ArctrlSandboxDisplayPatcher.clearDisplayManagerGlobalCaches();
        applyRuntimeSourceProfileForActivity(activity, forceLandscape, requestedOrientation);
    }

    /**
     * Used by the configuration resync. A forced orientation requested by the Activity itself wins
     * over the orientation of the new configuration. For example, SCREEN_ORIENTATION_PORTRAIT with
     * a landscape configuration still gives forceLandscape=false. An unforced request falls back
     * to the configuration's value.
     */
    private static void applyConfigurationSourceProfile(Activity activity, boolean fallbackForceLandscape) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || !ArctrlSandboxProcessState.shouldConstrainSourceResolution(activity) || !shouldPatchActivity(activity)) {
            return;
        }
        int requestedOrientation = activity.getRequestedOrientation();
        Boolean explicitLandscape = sourceLandscapeForOrientation(requestedOrientation);
        boolean forceLandscape = explicitLandscape != null ? explicitLandscape : fallbackForceLandscape;
        // Pushes the host-side orientation first, using the mapping in hostRequestedOrientation
        // without a forced refresh, then repatches the Activity.
        ActivityManagerCompat.setActivityOrientation(activity, hostRequestedOrientation(requestedOrientation, false));
        applyRuntimeSourceProfileForActivity(activity, forceLandscape, requestedOrientation);
        ArctrlSandboxMirrorProjection.logDebug("Resync BlackBox source profile from configuration activity="
                + activity.getClass().getName()
                + " source=" + ArctrlSandboxSourceProfile.label(forceLandscape));
    }

    /**
     * Token-based path used by sanitizeHostRequestedOrientation. The flag and the caches are
     * updated even when the token resolves to no Activity, so later process-level patching still
     * sees the new orientation.
     */
    private static void applyRuntimeSourceProfile(Object token, boolean forceLandscape, int requestedOrientation) {
        Activity activity = activityForToken(token);
        sVirtualProcessForceLandscape = forceLandscape;
        ArctrlSandboxDisplayPatcher.clearDisplayManagerGlobalCaches();
        if (activity == null) {
            ArctrlSandboxMirrorProjection.logInfo("Switch BlackBox source profile without activity token requestedOrientation="
                    + requestedOrientation
                    + " source=" + ArctrlSandboxSourceProfile.label(forceLandscape));
            return;
        }
        applyRuntimeSourceProfileForActivity(activity, forceLandscape, requestedOrientation);
    }

    /**
     * Stores the explicit choice before patching so shouldUseLandscapeSource returns it for this
     * Activity from now on. The patch steps themselves are deferred to the main thread.
     */
    private static void applyRuntimeSourceProfileForActivity(Activity activity, boolean forceLandscape, int requestedOrientation) {
        sVirtualProcessForceLandscape = forceLandscape;
        ArctrlSandboxDisplayPatcher.clearDisplayManagerGlobalCaches();
        sExplicitSourceLandscapeActivities.put(activity, forceLandscape);
        Runnable apply = () -> {
            // AutoSize is patched before and after the Resources. The second call reads densityDpi
            // from the configuration patched just above, so its dp values match the new Resources.
            patchAutoSizeIfInitialized(activity, forceLandscape);
            patchActivityResources(activity, forceLandscape, false);
            patchAutoSizeIfInitialized(activity, forceLandscape);
            patchActivityWindowBounds(activity, forceLandscape, false);
            // Only a focused Activity publishes, so a background Activity cannot overwrite the
            // profile announced for the display.
            if (hasWindowFocus(activity)) {
                publishSourceProfileForActivity(activity, forceLandscape, false,
                        "runtime " + activity.getPackageName() + "/" + activity.getClass().getName());
            }
            // peekDecorView does not create a decor, so nothing is laid out for a window that has
            // no views yet.
            View decorView = activity.getWindow().peekDecorView();
            if (decorView != null) {
                decorView.requestLayout();
            }
        };
        // Resources, window bounds and views belong to the main thread, so the work runs inline
        // there and is posted otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
            return;
        }
        activity.runOnUiThread(apply);
    }

    /**
     * Empties AutoSize's static mCache map so its cached results are recomputed with the patched
     * values. The class is loaded without running its static initialiser. A missing field returns
     * quietly. Other reflection failures propagate to patchAutoSizeIfInitialized, which logs them.
     */
    private static void clearAutoSizeCache(ClassLoader classLoader) throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> autoSizeClass = Class.forName("me.jessyan.autosize.AutoSize", false, classLoader);
        Field cacheField = ArctrlSandboxReflection.findField(autoSizeClass, "mCache");
        if (cacheField == null) {
            return;
        }
        cacheField.setAccessible(true);
        // mCache is static, hence the null receiver.
        Object cache = cacheField.get(null);
        if (cache != null) {
            // clear is looked up on the cache's runtime class, so any public Map-like
            // implementation works.
            Method clear = cache.getClass().getMethod("clear");
            clear.invoke(cache);
        }
    }

    /**
     * Runs before a target Activity instance exists, so only the fixed-landscape setting and the
     * manifest's screenOrientation decide the flag.
     */
    public static void configureVirtualProcessSourceMirror(ActivityInfo targetActivityInfo) {
        if (!ArctrlSandboxProcessState.shouldConstrainSourceResolution()) {
            return;
        }
        sVirtualProcessForceLandscape = shouldUseLandscapeSource(targetActivityInfo);
        ArctrlSandboxMirrorProjection.logInfo("Configure BlackBox source compat for " + targetActivityInfo.packageName
                + "/" + targetActivityInfo.name
                + " orientation=" + targetActivityInfo.screenOrientation
                + " source=" + ArctrlSandboxSourceProfile.label(sVirtualProcessForceLandscape)
                + " forceLandscape=" + sVirtualProcessForceLandscape);
    }

    @Nullable
    private static Boolean currentActivityConfigurationLandscape(@Nullable Activity activity) {
        try {
            Field configField = Activity.class.getDeclaredField("mCurrentConfig");
            configField.setAccessible(true);
            Object config = configField.get(activity);
            if (config instanceof Configuration) {
                return sourceLandscapeForConfiguration((Configuration) config);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Only main-display mirror mode follows the current display shape of the
     * Activity here.
     */
    @Nullable
    private static Boolean currentDisplayLandscapeForSource(@Nullable Activity activity) {
        // Outside main-display mirror mode, or for unconstrained Activities, the display shape is
        // never consulted and callers fall back to their default.
        if (activity == null || !ArctrlSandboxProcessState.mainDisplayMirror()
                || !ArctrlSandboxProcessState.shouldConstrainSourceResolution(activity)) {
            return null;
        }
        return currentActivityConfigurationLandscape(activity);
    }

    public static boolean currentForceLandscape() {
        return sVirtualProcessForceLandscape;
    }

    /**
     * A null Activity throws inside the try and, like a missing display, falls back to the launch
     * display id.
     */
    private static int displayIdOf(@Nullable Activity activity) {
        try {
            Display display = activity.getDisplay();
            if (display != null) {
                return display.getDisplayId();
            }
        } catch (Throwable ignored) {
        }
        return ArctrlSandboxProcessState.launchDisplayId();
    }

    /**
     * Treats a missing window or decor, or any error, as not focused.
     */
    private static boolean hasWindowFocus(@Nullable Activity activity) {
        try {
            View decorView = activity != null ? activity.getWindow().peekDecorView() : null;
            return decorView != null && decorView.hasWindowFocus();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Mapping from a requested orientation to the host's. The request passes through untouched
     * when neither the resolution constraint nor the full-width layout applies. LANDSCAPE is
     * returned for a forced refresh or the fixed-landscape source. The four portrait and four
     * landscape variants pass through. Everything else becomes UNSPECIFIED; for example SENSOR or
     * FULL_SENSOR gives UNSPECIFIED.
     */
    public static int hostRequestedOrientation(int requestedOrientation, boolean forceVisibilityRefresh) {
        if (!ArctrlSandboxProcessState.shouldConstrainSourceResolution()
                && !ArctrlSandboxSourceProfile.usesFullWidthContentLayout()) {
            return requestedOrientation;
        }
        if (forceVisibilityRefresh || ArctrlSandboxProcessState.usesFixedLandscapeSource()) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if (isForcedPortraitOrientation(requestedOrientation) || isForcedLandscapeOrientation(requestedOrientation)) {
            return requestedOrientation;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * Installs at most one callback per process, on the application context passed in by
     * trackActivityForConfigurationResync.
     */
    private static void installConfigurationResyncIfNeeded(@Nullable Context context) {
        if (context == null || sConfigurationResyncInstalled) {
            return;
        }
        sConfigurationResyncInstalled = true;
        try {
            context.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    // Every process configuration change lands here. Changes without a portrait or
                    // landscape orientation are dropped inside.
                    resyncTrackedActivitiesFromConfiguration(newConfig);
                }

                @Override
                public void onLowMemory() {
                }
            });
        } catch (Throwable e) {
            Log.w("ArctrlProjection",
                    "Failed to install sandbox source configuration resync: " + e.getMessage(), e);
        }
    }

    private static boolean isBlackBoxUiActivity(@Nullable Activity activity) {
        // Activities in the sandbox's UI package are treated as synthetic UI. They follow the
        // display shape and get their own profile dimensions.
        return activity != null && isBlackBoxUiActivityName(activity.getClass().getName());
    }

    private static boolean isBlackBoxUiActivityName(@Nullable String className) {
        return className != null && className.startsWith("top.drararen.blackboxa.");
    }

    private static boolean isCurrentDisplayLandscape(@Nullable Activity activity) {
        // With no Activity, landscape is assumed.
        if (activity == null) {
            return true;
        }
        return isCurrentDisplayLandscape((Context) activity);
    }

    private static void patchActivityResources(Activity activity, boolean forceLandscape, boolean syntheticUi) {
        // syntheticUi selects which set of profile dimensions the configuration and metrics take.
        patchResources(activity.getResources(), forceLandscape, syntheticUi);
    }

    private static void patchActivityWindowBounds(Activity activity, boolean forceLandscape, boolean syntheticUi) {
        // Sizes the window to the profile's pixel width and height, for example the landscape or
        // the synthetic-UI size.
        ArctrlSandboxWindowBoundsPatcher.patch(
                activity,
                ArctrlSandboxSourceProfile.width(forceLandscape, syntheticUi),
                ArctrlSandboxSourceProfile.height(forceLandscape, syntheticUi),
                "ArctrlProjection");
    }

    private static void publishFocusedActivitySourceProfileIfNeeded(Activity activity, boolean landscape,
                                                                    boolean syntheticUi, String source) {
        if (hasWindowFocus(activity)) {
            publishSourceProfileForActivity(activity, landscape, syntheticUi, source);
        }
    }

    private static void publishSourceProfileForActivity(Activity activity, boolean landscape, boolean syntheticUi,
                                                        String source) {
        // The profile is published for the display the Activity is on, or for the launch display
        // when that is unknown.
        ArctrlSandboxSourceProfilePublisher.publish(displayIdOf(activity), landscape, syntheticUi, source);
    }

    public static void publishSourceProfileForActivityInfo(ActivityInfo targetActivityInfo, int displayId) {
        // Uses the process-wide constraint check as the patchProcess argument.
        publishSourceProfileForActivityInfo(targetActivityInfo, displayId, ArctrlSandboxProcessState.shouldConstrainSourceResolution());
    }

    public static boolean publishSourceProfileForForegroundActivity(@Nullable Activity activity) {
        // Returns false when the Activity is not handled. For handled Activities the profile is
        // always published, with or without focus, and the method returns true.
        if (activity == null || !ArctrlSandboxProcessState.shouldConstrainSourceResolution(activity)
                || !shouldPatchActivity(activity)) {
            return false;
        }
        trackActivityForConfigurationResync(activity);
        boolean syntheticUi = isBlackBoxUiActivity(activity);
        boolean landscape = shouldUseLandscapeSource(activity, null);
        // In a patched virtual process, the foreground Activity also sets the process flag and
        // display caches.
        if (ArctrlSandboxProcessState.shouldPatchVirtualProcess()) {
            sVirtualProcessForceLandscape = landscape;
            ArctrlSandboxDisplayPatcher.clearDisplayManagerGlobalCaches();
            Boolean explicitLandscape = sExplicitSourceLandscapeActivities.get(activity);
            // Re-patches only when the stored explicit choice is missing or differs from the
            // decided orientation, so repeated foreground events do no redundant work. Synthetic
            // UI is skipped here.
            if (!syntheticUi && !Boolean.valueOf(landscape).equals(explicitLandscape)) {
                applyRuntimeSourceProfileForActivity(activity, landscape, activity.getRequestedOrientation());
            }
        }
        publishSourceProfileForActivity(activity, landscape, syntheticUi,
                "foreground " + activity.getPackageName() + "/" + activity.getClass().getName());
        return true;
    }

    /**
     * Resets the Activity and Application resources to the real metrics of the
     * display the Activity is shown on.
     */
    private static void restoreActivityResourcesFromDisplay(Activity activity) {
        // Every failure is logged, not thrown, so recreation in setFullWidthContentLayout still
        // goes ahead.
        try {
            Display display = activity.getDisplay();
            if (display == null) {
                return;
            }
            // A display context gives the base configuration of that display, not one already
            // altered on the Activity.
            Resources sourceResources = activity.getApplicationContext()
                    .createDisplayContext(display)
                    .getResources();
            Configuration target = new Configuration(sourceResources.getConfiguration());
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            // Converts pixels to dp as px * 160 / densityDpi, with a minimum of 1. For example,
            // 2400x1080 px at 480 dpi gives 800x360 dp, smallest width 360 and landscape
            // orientation.
            int width = Math.max(1, Math.round(
                    realMetrics.widthPixels * (float) DisplayMetrics.DENSITY_DEFAULT / realMetrics.densityDpi));
            int height = Math.max(1, Math.round(
                    realMetrics.heightPixels * (float) DisplayMetrics.DENSITY_DEFAULT / realMetrics.densityDpi));
            target.densityDpi = realMetrics.densityDpi;
            target.screenWidthDp = width;
            target.screenHeightDp = height;
            target.smallestScreenWidthDp = Math.min(width, height);
            // A square display counts as landscape.
            target.orientation = width >= height
                    ? Configuration.ORIENTATION_LANDSCAPE
                    : Configuration.ORIENTATION_PORTRAIT;
            // Both the Activity's and the Application's Resources are updated, so lookups through
            // either context see the real display metrics.
            activity.getResources().updateConfiguration(target, realMetrics);
            activity.getApplication().getResources().updateConfiguration(target, realMetrics);
            Log.i("ArctrlProjection", "Restored BlackBox activity resources from display #"
                    + display.getDisplayId()
                    + " config=" + target.screenWidthDp + "x" + target.screenHeightDp
                    + "dp/" + target.densityDpi
                    + "dpi metrics=" + realMetrics.widthPixels + "x" + realMetrics.heightPixels);
        } catch (Throwable e) {
            Log.w("ArctrlProjection",
                    "Failed to restore sandbox activity display resources: " + e.getMessage(), e);
        }
    }

    /**
     * Applies the profile at once, then schedules one more pass after
     * CONFIGURATION_RESYNC_DELAY_MS. Finishing, destroyed or unpatchable Activities are skipped up
     * front.
     */
    private static void resyncActivitySourceProfileFromConfiguration(Activity activity, boolean landscape, long generation) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || !ArctrlSandboxProcessState.shouldConstrainSourceResolution(activity)
                || !shouldPatchActivity(activity)) {
            return;
        }
        applyConfigurationSourceProfile(activity, landscape);
        try {
            // getDecorView creates the decor if needed, so a view is always there to post on.
            View decorView = activity.getWindow().getDecorView();
            decorView.postDelayed(() -> {
                // The delayed pass is dropped if a newer configuration change has bumped the
                // generation, or if the Activity has lost focus.
                if (generation == sConfigurationResyncGeneration && hasWindowFocus(activity)) {
                    applyConfigurationSourceProfile(activity, landscape);
                }
            }, CONFIGURATION_RESYNC_DELAY_MS);
        } catch (Throwable e) {
            Log.w("ArctrlProjection",
                    "Failed to schedule sandbox source configuration resync for "
                            + activity.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    private static void resyncTrackedActivitiesFromConfiguration(Configuration newConfig) {
        // An undefined or square orientation gives null. Such changes do not start a resync and do
        // not bump the generation.
        Boolean landscape = sourceLandscapeForConfiguration(newConfig);
        if (landscape == null) {
            return;
        }
        long generation = ++sConfigurationResyncGeneration;
        List<Activity> activities;
        // Iterating a view of a synchronizedMap needs the map's own lock. Copying the keys under
        // it lets the loop run without holding the lock.
        synchronized (sTrackedActivities) {
            activities = new ArrayList<>(sTrackedActivities.keySet());
        }
        for (Activity activity : activities) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || !ArctrlSandboxProcessState.shouldConstrainSourceResolution(activity)
                    || !shouldPatchActivity(activity) || !hasWindowFocus(activity)) {
                continue;
            }
            resyncActivitySourceProfileFromConfiguration(activity, landscape, generation);
            // Only the first focused, eligible Activity is resynced per change.
            break;
        }
    }

    public static int sanitizeHostRequestedOrientation(int requestedOrientation) {
        // Without a token no Activity is resolved, so only the process-wide profile can change.
        return sanitizeHostRequestedOrientation(null, requestedOrientation);
    }

    /**
     * Returns false when the request is rejected: no Activity, main-display mirror mode, a launch
     * display that differs from the control session id, or a non-positive size. Returns true with
     * no further work when ArctrlSandboxSourceProfile.setFullWidthContentLayout reports false.
     * Otherwise the profile is set to landscape and the Activity is recreated.
     */
    public static boolean setFullWidthContentLayout(Activity activity, boolean fullWidth, int widthPx, int heightPx) {
        if (activity == null
                || ArctrlSandboxProcessState.mainDisplayMirror()
                || ArctrlSandboxProcessState.launchDisplayId() != ArctrlSandboxProcessState.controlSessionId()
                || widthPx <= 0
                || heightPx <= 0) {
            return false;
        }
        if (!ArctrlSandboxSourceProfile.setFullWidthContentLayout(widthPx, heightPx, fullWidth)) {
            return true;
        }
        sVirtualProcessForceLandscape = true;
        ArctrlSandboxDisplayPatcher.clearDisplayManagerGlobalCaches();
        Runnable apply = () -> {
            if (fullWidth) {
                // Reset Activity-level resources to the physical display before
                // applying the new size.
                restoreActivityResourcesFromDisplay(activity);
            }
            // The host orientation is pushed before recreate, so the new instance starts under the
            // updated request.
            ActivityManagerCompat.setActivityOrientation(activity,
                    hostRequestedOrientation(activity.getRequestedOrientation(), false));
            // Recreating rebuilds the Activity, so the patch path runs again with the new layout
            // size.
            activity.recreate();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            activity.runOnUiThread(apply);
        }
        return true;
    }

    /**
     * Public view of the manifest-based decision, ignoring any Activity instance.
     */
    public static boolean shouldForceLandscape(ActivityInfo targetActivityInfo) {
        return shouldUseLandscapeSource(targetActivityInfo);
    }

    private static boolean shouldPatchActivity(Activity activity) {
        // No supplied ActivityInfo, so the package of the launch target cannot decide the result.
        return shouldPatchActivity(activity, null);
    }

    /**
     * Decides whether the Activity's source profile is landscape: BlackBox UI
     * follows the current display, otherwise the fixed landscape source, an
     * explicit runtime choice, the supplied or requested orientation, and in
     * main-display mirror mode the current configuration are consulted in turn.
     */
    private static boolean shouldUseLandscapeSource(Activity activity, @Nullable ActivityInfo suppliedInfo) {
        if (isBlackBoxUiActivity(activity)) {
            return isCurrentDisplayLandscape(activity);
        }
        if (ArctrlSandboxProcessState.usesFixedLandscapeSource()) {
            return true;
        }
        // An explicit runtime choice outranks both the supplied manifest orientation and the
        // Activity's current request.
        Boolean explicitLandscape = sExplicitSourceLandscapeActivities.get(activity);
        if (explicitLandscape != null) {
            return explicitLandscape;
        }
        if (suppliedInfo != null) {
            Boolean suppliedLandscape = sourceLandscapeForOrientation(suppliedInfo.screenOrientation);
            if (suppliedLandscape != null) {
                return suppliedLandscape;
            }
        }
        Boolean requestedLandscape = sourceLandscapeForOrientation(activity.getRequestedOrientation());
        if (requestedLandscape != null) {
            return requestedLandscape;
        }
        // Unspecified orientation: follow the current display shape in
        // main-display mirror mode.
        Boolean currentDisplayLandscape = currentDisplayLandscapeForSource(activity);
        if (currentDisplayLandscape != null) {
            return currentDisplayLandscape;
        }
        // Default when nothing decides: portrait.
        return false;
    }

    /**
     * Returns true when the Activity is patched to the sandbox source profile,
     * so its window coordinates are in source space.
     */
    public static boolean shouldUseSourceWindowCoordinates(Activity activity) {
        // Same condition that lets the patch path act on the Activity, so the coordinates agree
        // with the patched window.
        return activity != null
                && ArctrlSandboxProcessState.shouldConstrainSourceResolution(activity)
                && shouldPatchActivity(activity);
    }

    @Nullable
    private static Boolean sourceLandscapeForConfiguration(@Nullable Configuration configuration) {
        if (configuration == null) {
            return null;
        }
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return null;
    }

    @Nullable
    private static Boolean sourceLandscapeForOrientation(int requestedOrientation) {
        if (isForcedLandscapeOrientation(requestedOrientation)) {
            return true;
        }
        if (isForcedPortraitOrientation(requestedOrientation)) {
            return false;
        }
        return null;
    }

    /**
     * Registering the Activity also installs the process callback the first time.
     */
    private static void trackActivityForConfigurationResync(@Nullable Activity activity) {
        if (activity == null) {
            return;
        }
        sTrackedActivities.put(activity, Boolean.TRUE);
        installConfigurationResyncIfNeeded(activity.getApplicationContext());
    }

    /**
     * Returns true only when the override was applied. IllegalStateException is the framework's
     * answer to a late or repeated override, so it gives false without a log. Other errors are
     * logged and also give false.
     */
    private static boolean tryApplyActivityOverride(Activity activity, boolean forceLandscape, boolean syntheticUi) {
        try {
            Configuration configuration = ArctrlSandboxSourceProfile.createConfiguration(forceLandscape, syntheticUi);
            activity.applyOverrideConfiguration(configuration);
            return true;
        } catch (IllegalStateException ignored) {
            return false;
        } catch (Throwable e) {
            Log.w("ArctrlProjection", "Failed to apply sandbox activity override for "
                    + activity.getClass().getName() + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Uses the real display size when it is positive; a square display counts as landscape, and
     * 1080x2400 gives false. Otherwise falls back to the Resources configuration, where anything
     * not portrait, undefined included, counts as landscape.
     */
    private static boolean isCurrentDisplayLandscape(Context context) {
        try {
            Display display = context.getDisplay();
            if (display != null) {
                Point size = new Point();
                display.getRealSize(size);
                if (size.x > 0 && size.y > 0) {
                    return size.x >= size.y;
                }
            }
        } catch (Throwable ignored) {
        }
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean patchActivitySourceResourcesIfNeeded(Activity activity) {
        // Entry with no supplied ActivityInfo, so the orientation comes from runtime state and the
        // Activity's request.
        return patchActivitySourceResourcesIfNeeded(activity, null);
    }

    /**
     * Apply the sandbox source profile to a guest Activity's override
     * configuration, Resources, AndroidAutoSize cache and window bounds.
     *
     * @return true if the host should force this Activity to landscape.
     */
    public static boolean patchActivitySourceResourcesIfNeeded(@Nullable Activity activity,
                                                               @Nullable ActivityInfo suppliedInfo) {
        // A null Activity gives false, meaning the host does not force landscape.
        if (activity == null) {
            return false;
        }
        boolean shouldPatchActivity = shouldPatchActivity(activity, suppliedInfo);
        if (!ArctrlSandboxProcessState.shouldConstrainSourceResolution(activity) || !shouldPatchActivity) {
            return false;
        }
        boolean syntheticUi = isBlackBoxUiActivity(activity);
        boolean forceLandscape = shouldUseLandscapeSource(activity, suppliedInfo);
        // Synthetic UI never asks the host for landscape, even when its profile is landscape.
        boolean forceHostLandscape = !syntheticUi && forceLandscape;
        trackActivityForConfigurationResync(activity);
        // Only a patched virtual process lets one Activity change the process-wide flag.
        if (ArctrlSandboxProcessState.shouldPatchVirtualProcess()) {
            sVirtualProcessForceLandscape = forceLandscape;
        }
        // Synthetic UI keeps its shared Resources and AutoSize untouched. It gets only the
        // override configuration and its own window bounds.
        if (!syntheticUi) {
            patchAutoSizeIfInitialized(activity, forceLandscape);
        }
        boolean applied = false;
        // The override is tried at most once per Activity. Later calls leave applied false, but
        // the log below is written only once, with the first result.
        if (!sOverrideAttemptedActivities.containsKey(activity)) {
            applied = tryApplyActivityOverride(activity, forceLandscape, syntheticUi);
            sOverrideAttemptedActivities.put(activity, applied);
        }
        if (!syntheticUi) {
            patchActivityResources(activity, forceLandscape, false);
            // Patched again after the Resources, so the dp values use the density just written.
            patchAutoSizeIfInitialized(activity, forceLandscape);
        }
        // Window bounds are patched for every handled Activity, with synthetic-UI dimensions when
        // applicable.
        patchActivityWindowBounds(activity, forceLandscape, syntheticUi);
        publishFocusedActivitySourceProfileIfNeeded(activity, forceLandscape, syntheticUi,
                "patch " + activity.getPackageName() + "/" + activity.getClass().getName());

        // One log line per Activity, showing the configuration and metrics as they stand after
        // patching.
        if (!sLoggedActivities.containsKey(activity)) {
            sLoggedActivities.put(activity, Boolean.TRUE);
            Resources resources = activity.getResources();
            ArctrlSandboxMirrorProjection.logInfo("Patched BlackBox activity source "
                    + " package=" + activity.getPackageName()
                    + " activity=" + activity.getClass().getName()
                    + " override=" + applied
                    + " source=" + ArctrlSandboxSourceProfile.label(forceLandscape, syntheticUi)
                    + " forceHostLandscape=" + forceHostLandscape
                    + " sharedResources=" + !syntheticUi
                    + " config=" + resources.getConfiguration().screenWidthDp
                    + "x" + resources.getConfiguration().screenHeightDp
                    + "dp/" + resources.getConfiguration().densityDpi
                    + "dpi metrics=" + resources.getDisplayMetrics().widthPixels
                    + "x" + resources.getDisplayMetrics().heightPixels
                    + "@" + resources.getDisplayMetrics().densityDpi);
        }
        return forceHostLandscape;
    }

    private static void patchAutoSizeIfInitialized(Context context, boolean forceLandscape) {
        patchAutoSizeIfInitialized(context, forceLandscape, false);
    }

    /**
     * No-op outside a patched virtual process. The AutoSizeConfig singleton is reached by
     * reflection, its pixel and dp screen sizes and its orientation flag are overwritten, and the
     * cache is cleared so layouts recompute. A missing class is expected.
     */
    private static void patchAutoSizeIfInitialized(Context context, boolean forceLandscape,
                                                   boolean syntheticUi) {
        if (context == null || !ArctrlSandboxProcessState.shouldPatchVirtualProcess()) {
            return;
        }
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<?> autoSizeConfigClass = Class.forName("me.jessyan.autosize.AutoSizeConfig", false, classLoader);
            Method getInstance = autoSizeConfigClass.getMethod("getInstance");
            Object config = getInstance.invoke(null);
            // A missing field reads as -1, the same as not initialised, so nothing is patched
            // then.
            float initDensity = ArctrlSandboxReflection.getFloatFieldIfPresent(config, "mInitDensity", -1f);
            if (initDensity < 0f) {
                // AndroidAutoSize has not been initialized yet.
                return;
            }
            int sourceWidth = ArctrlSandboxSourceProfile.width(forceLandscape, syntheticUi);
            int sourceHeight = ArctrlSandboxSourceProfile.height(forceLandscape, syntheticUi);
            // Density comes from the context's current configuration, which is why callers patch
            // the Resources before the final AutoSize call.
            int resourceDensityDpi = ArctrlSandboxSourceProfile.densityDpiOf(
                    context.getResources().getConfiguration());
            ArctrlSandboxReflection.setIntFieldIfPresent(config, "mScreenWidth", sourceWidth);
            ArctrlSandboxReflection.setIntFieldIfPresent(config, "mScreenHeight", sourceHeight);
            ArctrlSandboxReflection.setIntFieldIfPresent(config, "mInitScreenWidthDp",
                    ArctrlSandboxSourceProfile.widthDp(forceLandscape, syntheticUi, resourceDensityDpi));
            ArctrlSandboxReflection.setIntFieldIfPresent(config, "mInitScreenHeightDp",
                    ArctrlSandboxSourceProfile.heightDp(forceLandscape, syntheticUi, resourceDensityDpi));
            // isVertical is true for a portrait profile.
            ArctrlSandboxReflection.setBooleanFieldIfPresent(config, "isVertical", !forceLandscape);
            clearAutoSizeCache(classLoader);
            if (!sLoggedAutoSizePatch) {
                sLoggedAutoSizePatch = true;
                ArctrlSandboxMirrorProjection.logInfo("Patched AndroidAutoSize cache as source "
                        + ArctrlSandboxSourceProfile.label(forceLandscape, syntheticUi)
                        + " forceLandscape=" + forceLandscape);
            }
        } catch (ClassNotFoundException ignored) {
            // AndroidAutoSize is not present in this APK.
        } catch (Throwable e) {
            Log.w("ArctrlProjection", "Failed to patch AndroidAutoSize display cache: " + e.getMessage(), e);
        }
    }

    private static void patchResources(Resources resources, boolean forceLandscape) {
        // Process-level Resources always use the guest (non-synthetic) profile dimensions.
        patchResources(resources, forceLandscape, false);
    }

    private static void patchResources(Resources resources, boolean forceLandscape,
                                       boolean syntheticUi) {
        // Builds the target from the current configuration through the profile, keeping the user's
        // fontScale. Metrics are patched on a copy for updateConfiguration. The profile is then
        // applied again to the live metrics, so getDisplayMetrics ends with the profile's values
        // whatever updateConfiguration derived.
        Configuration source = resources.getConfiguration();
        Configuration target = ArctrlSandboxSourceProfile.createConfiguration(source, forceLandscape, syntheticUi);
        target.fontScale = source.fontScale;
        DisplayMetrics metrics = new DisplayMetrics();
        // Copies the live metrics so they are not changed before updateConfiguration runs.
        metrics.setTo(resources.getDisplayMetrics());
        ArctrlSandboxSourceProfile.applyDisplayMetrics(metrics, target.fontScale, forceLandscape, syntheticUi);
        resources.updateConfiguration(target, metrics);
        ArctrlSandboxSourceProfile.applyDisplayMetrics(
                resources.getDisplayMetrics(), target.fontScale, forceLandscape, syntheticUi);
    }

    /**
     * Process-wide patch that uses whatever orientation the flag holds. It covers the system
     * Resources, the context's Resources, the display caches and then AutoSize. The Resources go
     * first, so AutoSize reads the patched density.
     */
    public static void patchVirtualProcessResources(Context context) {
        if (context == null || !ArctrlSandboxProcessState.shouldConstrainSourceResolution()) {
            return;
        }
        patchResources(Resources.getSystem(), sVirtualProcessForceLandscape);
        patchResources(context.getResources(), sVirtualProcessForceLandscape);
        ArctrlSandboxDisplayPatcher.clearDisplayManagerGlobalCaches();
        patchAutoSizeIfInitialized(context, sVirtualProcessForceLandscape);
    }

    /**
     * Maps the orientation requested by a guest Activity to the one the host
     * applies, switching the source profile to match when the process is
     * constrained.
     */
    public static int sanitizeHostRequestedOrientation(@Nullable Object token, int requestedOrientation) {
        boolean patchProcess = ArctrlSandboxProcessState.shouldConstrainSourceResolution();
        if (!patchProcess && !ArctrlSandboxSourceProfile.usesFullWidthContentLayout()
                || !ArctrlSandboxProcessState.usesFixedLandscapeSource()) {
            // Forced requests switch the profile to match when the process is constrained. The
            // request itself is returned unchanged; unforced requests are returned as they are
            // with no switch.
            Boolean requestedLandscape = sourceLandscapeForOrientation(requestedOrientation);
            if (requestedLandscape != null) {
                if (patchProcess) {
                    applyRuntimeSourceProfile(token, requestedLandscape, requestedOrientation);
                }
                Boolean.FALSE.equals(requestedLandscape);
            }
            return requestedOrientation;
        }
        // Reached only with the fixed-landscape source and either the constraint or the full-width
        // layout in effect. Every request becomes landscape, and a constrained process switches
        // its profile to landscape too.
        if (patchProcess) {
            applyRuntimeSourceProfile(token, true, requestedOrientation);
        }
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    private static boolean shouldPatchActivity(Activity activity, @Nullable ActivityInfo suppliedInfo) {
        // Rules apply in order and the first match wins. Sandbox classes are always patched. A
        // launch target from a package other than the host's is patched. Host-package Activities
        // under the host's own controller prefix are not. Anything else depends on whether the
        // virtual process is patched.
        String className = activity.getClass().getName();
        if (className.startsWith("top.drararen.blackbox.")
                || className.startsWith("top.drararen.blackboxa.")) {
            // BlackBox's own Activities always get the source profile.
            return true;
        }
        if (suppliedInfo != null && suppliedInfo.packageName != null
                && !BlackBoxCore.getHostPkg().equals(suppliedInfo.packageName)) {
            return true;
        }
        if (className.startsWith("com.nortevo.arctrl.") && BlackBoxCore.getHostPkg().equals(activity.getPackageName())) {
            return false;
        }
        return ArctrlSandboxProcessState.shouldPatchVirtualProcess();
    }

    public static void publishSourceProfileForActivityInfo(ActivityInfo targetActivityInfo, int displayId,
                                                           boolean patchProcess) {
        // A null target or an unpatched process publishes nothing.
        if (targetActivityInfo == null || !patchProcess) {
            return;
        }
        ArctrlSandboxSourceProfilePublisher.publish(
                displayId == -1 ? ArctrlSandboxProcessState.launchDisplayId() : displayId,
                shouldUseLandscapeSource(targetActivityInfo),
                false,
                targetActivityInfo.packageName + "/" + targetActivityInfo.name);
    }

    private static boolean shouldUseLandscapeSource(@Nullable ActivityInfo targetActivityInfo) {
        // Only the fixed-landscape setting and the manifest's forced orientation count here.
        // Anything else gives portrait.
        if (ArctrlSandboxProcessState.usesFixedLandscapeSource()) {
            return true;
        }
        if (targetActivityInfo != null) {
            Boolean targetLandscape = sourceLandscapeForOrientation(targetActivityInfo.screenOrientation);
            if (targetLandscape != null) {
                return targetLandscape;
            }
        }
        return false;
    }

    private static boolean isForcedLandscapeOrientation(int requestedOrientation) {
        // The four landscape variants, sensor-driven and reverse included. Any other value is not
        // a forced landscape.
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    private static boolean isForcedPortraitOrientation(int requestedOrientation) {
        // The four portrait variants. Together with the landscape set, these are the only
        // orientations treated as forced.
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }
}
