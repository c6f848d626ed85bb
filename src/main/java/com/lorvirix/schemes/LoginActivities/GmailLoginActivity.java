/*
 * Opens Android's account chooser for Google accounts only. A picked account name is stored in
 * UserPreferences as the Gmail user, and Gmail is marked logged in. The result stays
 * RESULT_CANCELED unless that happens.
 */
package com.lorvirix.schemes.LoginActivities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorvirix.schemes.settings.UserPreferences;

/**
 * Lets the user pick a Google account in Android's account chooser and keeps its name.
 */
public class GmailLoginActivity extends AppCompatActivity {

    private static final int PICK_ACCOUNT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so backing out of the chooser or getting no data reports cancellation to the
        // caller.
        setResult(RESULT_CANCELED);
        // Only on a fresh start, so a recreated activity does not open a second chooser.
        if (savedInstanceState == null) {
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, false, null, null, null, null), PICK_ACCOUNT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_ACCOUNT && resultCode == RESULT_OK && data != null) {
            UserPreferences prefs = new UserPreferences(this);
            prefs.setGmailUsername(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            prefs.setGmailLoggedIn(true);
            setResult(RESULT_OK);
        }
        finish();
    }
}
