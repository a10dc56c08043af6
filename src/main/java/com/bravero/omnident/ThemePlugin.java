/*
 * Exposes a Capacitor method that sets the app-wide AppCompat night mode from the call's dark
 * flag.
 */
package com.bravero.omnident;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ThemePlugin")
public class ThemePlugin extends Plugin {

    @PluginMethod
    public void setNightMode(PluginCall call) {
        Boolean dark = call.getBoolean("dark");
        // A missing or null dark value selects light mode.
        final int mode = Boolean.TRUE.equals(dark)
            ? AppCompatDelegate.MODE_NIGHT_YES
            : AppCompatDelegate.MODE_NIGHT_NO;

        // The call resolves immediately, before the posted mode change runs.
        getActivity().runOnUiThread(() -> AppCompatDelegate.setDefaultNightMode(mode));
        call.resolve();
    }
}
