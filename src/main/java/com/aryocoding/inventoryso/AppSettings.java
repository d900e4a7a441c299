/*
 * Wraps the app's private "settings" SharedPreferences file; callers read and write keys such as
 * web_url straight through the public field.
 */
package com.aryocoding.inventoryso;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings. "web_url" holds the address of the inventory web app.
 */
public final class AppSettings {
    public final SharedPreferences preferences;

    public AppSettings(Context context) {
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
