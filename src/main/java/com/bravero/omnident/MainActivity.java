/*
 * Keeps the Capacitor host activity edge to edge with the navigation bar hidden, and reports the
 * bottom navigation-bar inset to the web page. onCreate registers the theme plugin, sets up the
 * window, then installs an insets listener on the content view. Each inset dispatch reaches
 * publishNavigationBarInset, which converts pixels to dp, rearms a four-second re-hide timer while
 * the bar shows, and injects JavaScript. lastPublishedNavInset suppresses repeat values and is
 * reset on resume.
 */
package com.bravero.omnident;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.List;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    private static final long NAV_BAR_AUTO_HIDE_DELAY_MS = 4000L;
    private View insetHost = null;
    private float lastPublishedNavInset = -1f;
    private final Handler autoHideHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoHideNavigationBar = this::hideNavigationBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate lets the bridge built in that call include
        // ThemePlugin.
        registerPlugin(ThemePlugin.class);
        super.onCreate(savedInstanceState);
        configureEdgeToEdgeAndImmersive();
        installNavigationBarInsetBridge();
    }

    @Override
    public void onResume() {
        super.onResume();
        configureEdgeToEdgeAndImmersive();
        // Any real dp value is at least 0 and so differs from -1 by at least 0.5, which forces the
        // next dispatch to republish even if the inset is unchanged; requestApplyInsets below
        // triggers that dispatch.
        lastPublishedNavInset = -1f;
        if (insetHost != null) {
            ViewCompat.requestApplyInsets(insetHost);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending auto-hide so it cannot fire while the activity is paused.
        autoHideHandler.removeCallbacks(autoHideNavigationBar);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            configureEdgeToEdgeAndImmersive();
        }
    }

    private void configureEdgeToEdgeAndImmersive() {
        // With decor fitting off, the content lays out under the system bars and the insets reach
        // the listener below for the app to handle.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        hideNavigationBar();

        // layoutInDisplayCutoutMode exists only from API 28; SHORT_EDGES lets the window extend
        // into cutouts on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
    }

    private void hideNavigationBar() {
        // Cancelling first means any direct call also clears a scheduled auto-hide.
        autoHideHandler.removeCallbacks(autoHideNavigationBar);

        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller == null) {
            return;
        }

        controller.hide(WindowInsetsCompat.Type.navigationBars());
        // Default behaviour: bars revealed by a swipe stay until hidden again
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
    }

    private void installNavigationBarInsetBridge() {
        // Prevents registering the listeners twice; onCreate is the only caller.
        if (insetHost != null) {
            return;
        }

        View content = getWindow().getDecorView().findViewById(android.R.id.content);
        if (content == null) {
            return;
        }

        insetHost = content;
        // After publishing, insets are passed on so the content view's default handling still
        // runs.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            publishNavigationBarInset(insets);
            return ViewCompat.onApplyWindowInsets(view, insets);
        });

        // On API 30+, onEnd publishes the settled root insets once a show or hide animation
        // finishes; onProgress passes insets through unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ViewCompat.setWindowInsetsAnimationCallback(
                content,
                new WindowInsetsAnimationCompat.Callback(
                    WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
                ) {
                    @Override
                    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
                        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(content);
                        if (rootInsets != null) {
                            publishNavigationBarInset(rootInsets);
                        }
                    }

                    @NonNull
                    @Override
                    public WindowInsetsCompat onProgress(
                        @NonNull WindowInsetsCompat insets,
                        @NonNull List<WindowInsetsAnimationCompat> runningAnimations
                    ) {
                        return insets;
                    }
                }
            );
        } else {
            // Below API 30, each system UI visibility change just requests a new insets pass,
            // which reaches the listener above.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener((visibility) -> {
                ViewCompat.requestApplyInsets(content);
            });
        }

        ViewCompat.requestApplyInsets(content);
    }

    private void publishNavigationBarInset(@NonNull WindowInsetsCompat insets) {
        int navigationBarType = WindowInsetsCompat.Type.navigationBars();
        int bottomPx = 0;
        // On API 30+ a hidden bar counts as 0; a visible one uses the larger bottom of the two
        // readings, e.g. 0 and 126 gives 126.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (insets.isVisible(navigationBarType)) {
                Insets realBars = insets.getInsets(navigationBarType);
                Insets barsIgnoringVisibility =
                    insets.getInsetsIgnoringVisibility(navigationBarType);
                bottomPx = Math.max(realBars.bottom, barsIgnoringVisibility.bottom);
            }
        } else {
            bottomPx = insets.getInsets(navigationBarType).bottom;
        }

        float density = getResources().getDisplayMetrics().density;
        // Example: 126 px at density 3.0 gives 42 dp; a non-positive density falls back to raw
        // pixels.
        float bottomDp = density > 0f ? bottomPx / density : bottomPx;

        autoHideHandler.removeCallbacks(autoHideNavigationBar);
        // While the bar shows, it is hidden 4000 ms after the latest dispatch; a zero inset only
        // cancels the timer.
        if (bottomPx > 0) {
            autoHideHandler.postDelayed(autoHideNavigationBar, NAV_BAR_AUTO_HIDE_DELAY_MS);
        }

        // lastPublishedNavInset is set only after the bridge and WebView checks pass, so a value
        // dropped for a null bridge or WebView is retried on the next dispatch.
        if (Math.abs(bottomDp - lastPublishedNavInset) < 0.5f) {
            return;
        }
        if (getBridge() == null) {
            return;
        }

        final WebView webView = getBridge().getWebView();
        if (webView == null) {
            return;
        }

        lastPublishedNavInset = bottomDp;
        // Locale.US keeps a period as decimal separator, so 42 dp becomes '42.00px'; visible uses
        // the same 0.5 dp threshold.
        final String js =
            String.format(
                Locale.US,
                "(function(){" +
                "var d=document.documentElement;" +
                "if(!d)return;" +
                "d.style.setProperty('--android-nav-inset','%.2fpx');" +
                "d.classList.toggle('android-nav-visible',%b);" +
                "window.dispatchEvent(new CustomEvent('androidnavinsetchange',{detail:{bottom:%.2f,visible:%b}}));" +
                "})();",
                bottomDp,
                bottomDp > 0.5f,
                bottomDp,
                bottomDp > 0.5f
            );
        // Posting defers evaluation to the WebView's message queue; the script result is ignored.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
