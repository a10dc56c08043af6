/*
 * Tests MainActivity under Robolectric at xxhdpi, where one dp is three pixels, so a 144 px
 * navigation-bar inset reaches the page as 48.00. Each test launches the activity, drives it with
 * inset dispatches, focus changes, an insets-animation end or pause/resume, and then reads the
 * result from the WebView's last evaluated script or from the window's insets controller. Work
 * posted to the paused main looper runs only when a test advances it through idleFor.
 */
package com.bravero.omnident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {

    private static final int NAV_BARS = WindowInsetsCompat.Type.navigationBars();

    /** Plays the device's part, a stand-in: the WebView package that Capacitor's Bridge checks. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        controller = launch();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due; idleFor(0) runs only
     * tasks that are already due, such as scripts posted while insets were handled.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends insets holding only a bottom navigation-bar inset through the content view, which is
     * the path a layout pass takes, and then runs what that pass posted.
     */
    private void insetPass(int bottomPx, boolean visible) {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(NAV_BARS, Insets.of(0, 0, 0, bottomPx))
            .setVisible(NAV_BARS, visible)
            .build();
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(android.R.id.content), insets);
        idleFor(0);
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Checks all three parts the page receives: the CSS variable in px, the class toggle and the
     * event detail; the script itself serves as the failure message.
     */
    private void assertSent(String bottom, boolean visible) {
        String js = lastScript();
        assertTrue(js, js.contains("setProperty('--android-nav-inset','" + bottom + "px')"));
        assertTrue(js, js.contains("toggle('android-nav-visible'," + visible + ")"));
        assertTrue(js, js.contains("'androidnavinsetchange',{detail:{bottom:" + bottom + ",visible:" + visible + "}}"));
    }

    private WindowInsetsController insetsController() {
        return activity.getWindow().getInsetsController();
    }

    /**
     * Reads what the activity last requested, not what is drawn.
     */
    private boolean navigationBarShown() {
        return (insetsController().getRequestedVisibleTypes() & NAV_BARS) != 0;
    }

    private void revealNavigationBar() {
        insetsController().show(NAV_BARS);
        idleFor(0);
        assertTrue(navigationBarShown());
    }

    @Test
    public void startsTheBridgeWithItsWebViewAndThemePlugin() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("ThemePlugin"));
    }

    @Test
    public void drawsEdgeToEdgeWithTheNavigationBarHidden() {
        // Read by reflection because the window has no getter for it; false means content draws
        // behind the system bars.
        assertEquals(false, ReflectionHelpers.getField(activity.getWindow(), "mDecorFitsSystemWindows"));
        assertFalse(navigationBarShown());
        assertEquals(1, insetsController().getSystemBarsBehavior());
        assertEquals(
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void onlyAFocusGainHidesTheBarAgain() {
        revealNavigationBar();
        insetsController().setSystemBarsBehavior(2);
        // Losing focus leaves the revealed bar and the changed behavior alone; only regaining
        // focus hides the bar and sets behavior 1 again.
        activity.onWindowFocusChanged(false);
        assertTrue(navigationBarShown());
        activity.onWindowFocusChanged(true);
        assertFalse(navigationBarShown());
        assertEquals(1, insetsController().getSystemBarsBehavior());
    }

    @Test
    public void sendsTheNavigationBarInsetToThePage() {
        insetPass(144, true);
        assertSent("48.00", true);
    }

    @Test
    public void sendsAHiddenBarAsZeroAndNoChangeUnderHalfADp() {
        insetPass(144, true);
        // 145 px is 48.33 dp, which is under half a dp from 48.00, so nothing new is sent and the
        // last script still carries 48.00.
        insetPass(145, true);
        assertSent("48.00", true);
        insetPass(144, false);
        assertSent("0.00", false);
    }

    @Test
    public void sendsTheSameInsetAgainAfterResume() {
        // The marker becomes the last script, so the check passes only if resume sends the inset
        // again, here the starting 0.00 and hidden.
        webView.evaluateJavascript("marker", null);
        controller.pause().resume();
        idleFor(0);
        assertSent("0.00", false);
    }

    @Test
    public void sendsTheRootInsetsWhenAnInsetsAnimationEnds() {
        insetPass(144, true);
        View content = activity.findViewById(android.R.id.content);
        // The expected 0.00 shows that the activity reads the window's root insets at this point
        // and does not reuse the 144 px just dispatched.
        content.dispatchWindowInsetsAnimationEnd(new WindowInsetsAnimation(NAV_BARS, null, 0));
        idleFor(0);
        assertSent("0.00", false);
    }

    @Test
    public void hidesARevealedBarFourSecondsAfterTheInsetPass() {
        revealNavigationBar();
        insetPass(144, true);
        // The hide falls due exactly 4000 ms after the inset pass: the bar is still shown at 3999
        // ms and hidden one ms later.
        idleFor(3999);
        assertTrue(navigationBarShown());
        idleFor(1);
        assertFalse(navigationBarShown());
    }

    @Test
    public void aLaterInsetPassRestartsTheHideAndPauseCancelsIt() {
        revealNavigationBar();
        insetPass(144, true);
        idleFor(3000);
        // The second pass at 3000 ms restarts the delay, so the bar is still shown at 6000 ms;
        // after pause, 5000 more ms pass without a hide.
        insetPass(144, true);
        idleFor(3000);
        assertTrue(navigationBarShown());
        controller.pause();
        idleFor(5000);
        assertTrue(navigationBarShown());
    }
}
