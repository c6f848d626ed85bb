/*
 * Sets up the process: it starts Crashlytics through Fabric and applies the saved night mode
 * before any activity is created, and it holds the shared isPro flag.
 */
package com.lorvirix.schemes;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;

import com.lorvirix.schemes.settings.UserPreferences;

import io.fabric.sdk.android.Fabric;

public class ThisApplication extends Application {

    private boolean started = false;
    private boolean proChecked = false;

    /**
     * Opens the pro package's market page; if no app handles the market URI, the exception is only
     * printed.
     */
    public static void openProInMarket(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.lorvirix.schemes.pro")));
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    /**
     * Written by LicenseReceiver; because it is static and not saved, it starts as false again
     * whenever the process restarts.
     */
    public static boolean isPro;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // Apply the saved day/night mode.
        UserPreferences prefs = new UserPreferences(this);
        AppCompatDelegate.setDefaultNightMode(prefs.getNightMode());
    }
}
