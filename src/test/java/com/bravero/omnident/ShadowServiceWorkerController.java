// Stand-in for the device: Robolectric has no WebView provider, so its ServiceWorkerController
// throws UnsupportedOperationException. This shadow hands Capacitor's Bridge a controller that
// takes its service worker client; no service worker runs here.
package com.bravero.omnident;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric routes ServiceWorkerController's static calls here, so the Bridge gets a controller
 * instead of an exception.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Returns a new anonymous controller on every call, so nothing is kept between calls.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // No settings object is provided, so callers receive null.
                return null;
            }

            // The client is accepted and dropped, so no callback ever reaches it.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
