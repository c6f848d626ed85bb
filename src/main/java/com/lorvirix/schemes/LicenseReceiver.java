/*
 * Handles the license response broadcast: when the action matches and a response extra is present,
 * it sets ThisApplication.isPro and broadcasts PRO_CHANGED so open screens can update.
 */
package com.lorvirix.schemes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LicenseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentName = intent.getAction();
        if(intentName.equals("com.lorvirix.schemes.licenseresponse")
                && intent.hasExtra("response")) {
            int response = intent.getIntExtra("response", 23);
            // Only a response of 1 grants pro; any other value clears it, and both branches send
            // the same PRO_CHANGED broadcast.
            if(response == 1) {
                ThisApplication.isPro = true;
                Intent updatePro = new Intent("com.lorvirix.schemes.PRO_CHANGED");
                context.sendBroadcast(updatePro);
            } else {
                ThisApplication.isPro = false;
                Intent updatePro = new Intent("com.lorvirix.schemes.PRO_CHANGED");
                context.sendBroadcast(updatePro);
            }
        }
    }
}
