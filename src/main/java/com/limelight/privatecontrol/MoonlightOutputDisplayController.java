/*
 * Stores output-display settings (rotation, selected display id, stream resolution, stereo flags)
 * in a private SharedPreferences file, and shows Presentation windows on the selected display when
 * it differs from the activity's own display. Getters fall back to defaults, and the resolution is
 * kept as a "WxH" string that is parsed back on read. showWaitingPlaceholder keeps one shared
 * waiting presentation in static fields guarded by the class lock and reuses it when the display
 * id matches. createStreamPresentation first dismisses that placeholder, then returns a new
 * presentation that the caller owns and later hands to dismissPresentation. Each presentation lays
 * an animated placeholder text over a StreamView.
 */
package com.limelight.privatecontrol;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.limelight.LimeLog;
import com.limelight.ui.StreamView;

public final class MoonlightOutputDisplayController {
    private static final String PREFS_NAME = "arctrl_moonlight_output";
    private static final String KEY_OUTPUT_ROTATION = "output_rotation";
    private static final String KEY_SELECTED_DISPLAY_ID = "selected_display_id";
    private static final String KEY_STREAM_RESOLUTION = "receiver_stream_resolution";
    private static final String KEY_STEREO_ENABLED = "stereo_enabled";
    private static final String KEY_STEREO_RENDER_MODE = "stereo_render_mode";
    /**
     * Value of waitingDisplayId whenever no waiting presentation exists.
     */
    private static final int INVALID_DISPLAY_ID = -1;
    private static final int DEFAULT_STREAM_WIDTH = 1280;
    private static final int DEFAULT_STREAM_HEIGHT = 720;

    /**
     * Shared waiting presentation; every read and write of it and of waitingDisplayId happens
     * while holding the class monitor.
     */
    private static OutputPresentation waitingPresentation;
    private static int waitingDisplayId = INVALID_DISPLAY_ID;

    private MoonlightOutputDisplayController() {
    }

    public static int getOutputRotation(Context context) {
        return preferences(context).getInt(KEY_OUTPUT_ROTATION, 0);
    }

    public static void setOutputRotation(Context context, int rotation) {
        // Only quarter turns are accepted, and the check runs before anything is written, so a bad
        // value leaves the stored rotation unchanged.
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            throw new IllegalArgumentException("Invalid output rotation: " + rotation);
        }
        preferences(context).edit().putInt(KEY_OUTPUT_ROTATION, rotation).apply();
    }

    public static void setSelectedDisplayId(Context context, int displayId) {
        preferences(context).edit().putInt(KEY_SELECTED_DISPLAY_ID, displayId).apply();
    }

    public static void setStreamResolution(Context context, int width, int height, boolean removeLeftRightAndHalfWidth) {
        // Non-positive sizes are ignored silently, which keeps the previously stored resolution.
        if (width <= 0 || height <= 0) {
            return;
        }
        // With the flag set, 3840x1080 is stored as "1920x1080"; any other size, or the flag
        // unset, is stored as given.
        Point normalized = normalizeStreamResolution(width, height, removeLeftRightAndHalfWidth);
        preferences(context).edit()
                .putString(KEY_STREAM_RESOLUTION, normalized.x + "x" + normalized.y)
                .apply();
    }

    /**
     * Stores the size as given, with no side-by-side halving.
     */
    public static void setStreamResolution(Context context, int width, int height) {
        setStreamResolution(context, width, height, false);
    }

    public static Point getStreamResolution(Context context) {
        // Falls back twice: to the default string when the key is absent, and to a default Point
        // when the stored text does not parse.
        Point current = parseResolution(preferences(context).getString(KEY_STREAM_RESOLUTION, DEFAULT_STREAM_WIDTH + "x" + DEFAULT_STREAM_HEIGHT));
        return current != null ? current : new Point(DEFAULT_STREAM_WIDTH, DEFAULT_STREAM_HEIGHT);
    }

    public static int getSelectedDisplayId(Context context) {
        // Without a stored choice this is the main display, so an activity running there needs no
        // separate presentation.
        return preferences(context).getInt(KEY_SELECTED_DISPLAY_ID, Display.DEFAULT_DISPLAY);
    }

    public static void setStereoMode(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_STEREO_ENABLED, enabled).apply();
    }

    public static boolean isStereoEnabled(Context context) {
        return preferences(context).getBoolean(KEY_STEREO_ENABLED, false);
    }

    public static void setStereoRenderMode(Context context, int renderMode) {
        preferences(context).edit().putInt(KEY_STEREO_RENDER_MODE, renderMode).apply();
    }

    public static int getStereoRenderMode(Context context) {
        // Defaults to render mode 1 when unset; the value is passed to the constructor of the
        // reflectively loaded stereo backend.
        return preferences(context).getInt(KEY_STEREO_RENDER_MODE, 1);
    }

    public static boolean shouldUseStereoOutput(Activity activity) {
        // Depends only on the stored flag; the activity serves only as a Context.
        return isStereoEnabled(activity);
    }

    public static OutputPresentation showWaitingPlaceholder(Activity activity) {
        // Null when the selected display is not connected or is the one the activity already
        // occupies.
        Display display = selectedExternalDisplay(activity);
        if (display == null) {
            // Clears any earlier placeholder so it does not remain on a display that is no longer
            // the target.
            dismissWaitingPlaceholder();
            return null;
        }
        synchronized (MoonlightOutputDisplayController.class) {
            // Same display: re-show the placeholder and restart its animation instead of creating
            // a second window.
            if (waitingPresentation != null && waitingDisplayId == display.getDisplayId()) {
                waitingPresentation.setPlaceholderVisible(true);
                return waitingPresentation;
            }
            // A placeholder on a different display is dismissed before the new one is created.
            dismissWaitingPlaceholderLocked();
            try {
                waitingPresentation = new OutputPresentation(activity, display);
                waitingPresentation.show();
                // Called after show() because show() runs onCreate, which builds placeholderView;
                // before that the call would find no view and do nothing.
                waitingPresentation.setPlaceholderVisible(true);
                waitingDisplayId = display.getDisplayId();
                return waitingPresentation;
            } catch (RuntimeException e) {
                LimeLog.warning("Unable to show Moonlight waiting presentation: " + e.getMessage());
                waitingPresentation = null;
                waitingDisplayId = INVALID_DISPLAY_ID;
                return null;
            }
        }
    }

    public static OutputPresentation createStreamPresentation(Activity activity) {
        Display display = selectedExternalDisplay(activity);
        if (display == null) {
            dismissWaitingPlaceholder();
            return null;
        }
        // Removes the waiting placeholder so only the stream presentation occupies the display;
        // the returned presentation is not kept in the static fields.
        dismissWaitingPlaceholder();
        try {
            OutputPresentation presentation = new OutputPresentation(activity, display);
            presentation.show();
            // The stream view starts hidden behind the placeholder until the caller calls
            // setPlaceholderVisible(false).
            presentation.setPlaceholderVisible(true);
            return presentation;
        } catch (RuntimeException e) {
            LimeLog.warning("Unable to show Moonlight stream presentation: " + e.getMessage());
            return null;
        }
    }

    public static void dismissWaitingPlaceholder() {
        synchronized (MoonlightOutputDisplayController.class) {
            dismissWaitingPlaceholderLocked();
        }
    }

    /**
     * Accepts null; a failed dismissal is logged rather than thrown.
     */
    public static void dismissPresentation(OutputPresentation presentation) {
        if (presentation == null) {
            return;
        }
        try {
            presentation.dismiss();
        } catch (RuntimeException e) {
            LimeLog.warning("Unable to dismiss Moonlight output presentation: " + e.getMessage());
        }
    }

    public static Display selectedOutputDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) {
            return null;
        }
        // getDisplay yields null for an id that is not currently connected, and callers treat that
        // as having no output display.
        return displayManager.getDisplay(getSelectedDisplayId(context));
    }

    public static boolean selectedOutputDisplayIsStereoSbs(Context context) {
        Display display = selectedOutputDisplay(context);
        // True only for a connected selected display whose size matches a side-by-side stereo
        // panel.
        return display != null && isStereoSbsDisplay(display);
    }

    public static int activityDisplayId(Activity activity) {
        // Activity.getDisplay exists only from API 30; older devices use the window manager's
        // default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = activity.getDisplay();
            if (display != null) {
                return display.getDisplayId();
            }
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    public static boolean streamPresentationRequired(Activity activity) {
        Display display = selectedOutputDisplay(activity);
        // Same test as selectedExternalDisplay, returned as a boolean.
        return display != null && display.getDisplayId() != activityDisplayId(activity);
    }

    private static Display selectedExternalDisplay(Activity activity) {
        Display display = selectedOutputDisplay(activity);
        return display != null && display.getDisplayId() != activityDisplayId(activity) ? display : null;
    }

    /**
     * Tries the physical mode size first, then the real metrics, so either source can report a
     * matching size.
     */
    private static boolean isStereoSbsDisplay(Display display) {
        Display.Mode mode = display.getMode();
        if (isStereoSbsSize(mode.getPhysicalWidth(), mode.getPhysicalHeight())) {
            return true;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return isStereoSbsSize(metrics.widthPixels, metrics.heightPixels);
    }

    private static boolean isStereoSbsSize(int width, int height) {
        // Only landscape 3840x1080 and 3840x1200 match; 1080x3840 does not.
        return width == 3840 && (height == 1080 || height == 1200);
    }

    private static Point normalizeStreamResolution(int width, int height, boolean removeLeftRightAndHalfWidth) {
        if (removeLeftRightAndHalfWidth && isStereoSbsSize(width, height)) {
            return new Point(width / 2, height);
        }
        return new Point(width, height);
    }

    private static Point parseResolution(String value) {
        if (value == null) {
            return null;
        }
        // Lowercasing accepts "1920X1080"; with a split limit of 2, "1x2x3" yields "2x3" as the
        // height, which fails to parse and returns null.
        String normalized = value.toLowerCase();
        String[] parts = normalized.split("x", 2);
        if (parts.length != 2) {
            return null;
        }
        try {
            int width = Integer.parseInt(parts[0].trim());
            int height = Integer.parseInt(parts[1].trim());
            if (width <= 0 || height <= 0) {
                return null;
            }
            return new Point(width, height);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Callers must hold the class monitor; the fields are cleared even if dismiss throws, so a
     * broken window is never reused.
     */
    private static void dismissWaitingPlaceholderLocked() {
        if (waitingPresentation != null) {
            try {
                waitingPresentation.dismiss();
            } catch (RuntimeException e) {
                LimeLog.warning("Unable to dismiss Moonlight waiting presentation: " + e.getMessage());
            }
            waitingPresentation = null;
            waitingDisplayId = INVALID_DISPLAY_ID;
        }
    }

    /**
     * Presentation window holding a full-screen StreamView beneath a black placeholder TextView.
     */
    public static final class OutputPresentation extends Presentation {
        private static final long PLACEHOLDER_REFRESH_INTERVAL_MS = 250L;

        private StreamView streamView;
        private TextView placeholderView;
        /**
         * Bound to the main looper so the refresh runnable updates views on the UI thread.
         */
        private final Handler refreshHandler = new Handler(Looper.getMainLooper());
        private int waitingTick;
        private final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                TextView localPlaceholder = placeholderView;
                // Rescheduling stops once the placeholder is hidden or not yet created, which ends
                // the loop.
                if (localPlaceholder == null || localPlaceholder.getVisibility() != View.VISIBLE) {
                    return;
                }
                // Cycles 0 to 3, so 0 to 3 dots are shown and a full cycle takes 4 × 250 ms = 1 s.
                waitingTick = (waitingTick + 1) % 4;
                localPlaceholder.setText(waitingText());
                localPlaceholder.invalidate();
                refreshHandler.postDelayed(this, PLACEHOLDER_REFRESH_INTERVAL_MS);
            }
        };

        OutputPresentation(Context context, Display display) {
            super(context, display);
            // Must run before content is set, which happens later in onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            FrameLayout root = new FrameLayout(getContext());
            root.setBackgroundColor(Color.BLACK);

            // Added first so the placeholder, added afterwards, draws on top of it.
            streamView = new StreamView(getContext());
            root.addView(streamView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));

            placeholderView = new TextView(getContext());
            placeholderView.setText(waitingText());
            placeholderView.setTextColor(Color.WHITE);
            placeholderView.setTextSize(28);
            placeholderView.setTypeface(Typeface.DEFAULT_BOLD);
            placeholderView.setGravity(Gravity.CENTER);
            placeholderView.setBackgroundColor(Color.BLACK);
            root.addView(placeholderView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            setContentView(root);
            // Runs after setContentView so the decor view it adjusts already exists.
            hideSystemUi();
        }

        public StreamView getStreamView() {
            return streamView;
        }

        public void setPlaceholderVisible(boolean visible) {
            if (placeholderView != null) {
                placeholderView.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) {
                    placeholderView.bringToFront();
                    // Removing before posting keeps repeated calls from starting several parallel
                    // animation loops.
                    refreshHandler.removeCallbacks(refreshRunnable);
                    refreshHandler.post(refreshRunnable);
                } else {
                    refreshHandler.removeCallbacks(refreshRunnable);
                }
            }
        }

        @Override
        protected void onStop() {
            // Stops the animation when the presentation stops, so no callback outlives the window.
            refreshHandler.removeCallbacks(refreshRunnable);
            super.onStop();
        }

        private void hideSystemUi() {
            Window window = getWindow();
            if (window == null) {
                return;
            }
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        private String waitingText() {
            String dots;
            // Tick 0 falls to the default case and shows no dots.
            switch (waitingTick) {
                case 1:
                    dots = ".";
                    break;
                case 2:
                    dots = "..";
                    break;
                case 3:
                    dots = "...";
                    break;
                default:
                    dots = "";
                    break;
            }
            return "等待中" + dots + "\n等待发送端选择投屏内容";
        }
    }
}
