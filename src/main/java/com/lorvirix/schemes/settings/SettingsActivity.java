/*
 * Hosts either the about screen or the settings screen, chosen in onCreate from the launching
 * intent's boolean about extra. While resumed it listens for a pro-status broadcast and asks a
 * visible settings fragment, found by its Settings tag, to refresh its theme summary. The receiver
 * is registered in onResume and unregistered in onPause, so those two calls stay paired.
 * Permission results are forwarded to Permiso, which is handed this activity on create and on
 * resume. Both the up button and back open the main activity with the stack above it cleared, then
 * finish this one.
 */
package com.lorvirix.schemes.settings;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import com.greysonparrelli.permiso.Permiso;
import com.lorvirix.schemes.BaseActivity;
import com.lorvirix.schemes.MainActivity;
import com.lorvirix.schemes.R;

public class SettingsActivity extends BaseActivity{

    private BroadcastReceiver receiver;

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_settings);
        setContentView(R.layout.activity_settings);
        if (getIntent().getBooleanExtra("about", false)) {
            getFragmentManager().beginTransaction().replace(R.id.content, new AboutFragment()).commit();
            getSupportActionBar().setTitle(R.string.about);
        } else {
            // The Settings tag is what the broadcast receiver looks up; the about branch adds its
            // fragment with no tag, so broadcasts find nothing there.
            getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment(), "Settings").commit();
        }

        Permiso.getInstance().setActivity(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // After a successful Facebook result reported in the intent extras, the settings fragment
        // is replaced so that its summaries are rebuilt. The null check keeps equals from running
        // on a missing type extra.
        if (getIntent().getStringExtra("type") != null
                && getIntent().getBooleanExtra("success", false)
                && getIntent().getStringExtra("type").equals("Facebook")) {
            getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
        }

        // Register for 'pro' activation broadcast
        IntentFilter filter = new IntentFilter("com.lorvirix.schemes.PRO_CHANGED");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Fragment current = getFragmentManager().findFragmentByTag("Settings");
                // isVisible skips a fragment that is attached but not currently shown.
                if (current != null && current.isVisible())
                    ((SettingsFragment) current).refreshThemeSummary();
            }
        };
        registerReceiver(receiver, filter);

        Permiso.getInstance().setActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onPause() {
        // Each onResume registers a new receiver and overwrites the field, so this must run on
        // every pause or the earlier receiver would stay registered.
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Every menu item, not only home, is treated as up navigation. CLEAR_TOP reuses an existing
     * MainActivity and removes the activities above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
