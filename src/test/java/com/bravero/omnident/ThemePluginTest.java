/*
 * Checks that ThemePlugin's setNightMode sets the app-wide default night mode: a dark value of
 * true selects night, and false or a missing flag selects light. Each call is posted as JSON
 * through the androidBridge interface the page uses. It is then waited out on the plugin thread
 * and on the main looper, and it counts only once the reply with its callbackId has been
 * evaluated.
 */
package com.bravero.omnident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThemePluginTest {

    private Bridge bridge;
    /**
     * Numbers the callback ids so that a reply to an earlier call cannot satisfy the check for a
     * later one.
     */
    private int calls;

    @Before
    public void start() {
        bridge = MainActivityTest.launch().get().getBridge();
    }

    /** Calls setNightMode as the page does, waits for it and returns the default night mode. */
    private int setNightMode(String options) throws InterruptedException {
        WebView webView = bridge.getWebView();
        String callbackId = "night-" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"ThemePlugin\","
                + "\"methodName\":\"setNightMode\",\"options\":" + options + "}");
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        // This countdown is queued behind the posted call, so it runs only after that call is
        // handled; the ten-second bound makes a stuck thread fail the test instead of hanging it.
        bridge.execute(pluginThreadDone::countDown);
        assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
        // The reply script is evaluated on the main looper, so the looper has to be drained before
        // the script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"callbackId\":\"" + callbackId + "\""));
        return AppCompatDelegate.getDefaultNightMode();
    }

    @Test
    public void darkSelectsNightMode() throws InterruptedException {
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, setNightMode("{\"dark\":true}"));
    }

    @Test
    public void falseOrMissingDarkSelectsLightMode() throws InterruptedException {
        // Dark is set first each time, so a result of NO shows a change and not the starting mode.
        setNightMode("{\"dark\":true}");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, setNightMode("{\"dark\":false}"));
        setNightMode("{\"dark\":true}");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, setNightMode("{}"));
    }
}
