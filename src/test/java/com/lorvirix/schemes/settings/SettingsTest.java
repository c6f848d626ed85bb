/*
 * Robolectric tests open SettingsActivity through start(), whose "about" extra picks the about
 * screen or the settings, and reach the PreferenceFragment in R.id.content through screen(). tap()
 * finds a preference's row by key in the fragment's ListView and clicks it as the list would, and
 * dialog() flushes pending fragment transactions before reading a DialogFragment's AlertDialog by
 * tag, so steps must run in that order. The tests cover account logout and the Gmail login's
 * permission request, checkboxes and clearing the history, night mode across a recreated activity,
 * the about screen's links and licences, the saved night mode at application start, and the
 * licence broadcast setting ThisApplication.isPro. setUp resets the static stores first, so each
 * test begins with empty ones.
 */
package com.lorvirix.schemes.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.widget.ListView;

import com.lorvirix.schemes.R;
import com.lorvirix.schemes.TestSupport;
import com.lorvirix.schemes.ThisApplication;
import com.lorvirix.schemes.b.MessageHistoryHelper;
import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.model.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings and about screens, night mode at start, and the licence answer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private UserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = new UserPreferences(app);
    }

    private SettingsActivity start(boolean about) {
        // The "about" extra picks the about screen instead of the settings.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("about", about);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling lets the fragment build its views before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private PreferenceFragment screen(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps a preference's row, as its list does. */
    private void tap(SettingsActivity activity, String key) {
        ListView list = screen(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // A null view with position and id both i reaches the list's item-click handling
                // as a tap would.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key that the screen lacks fails the test instead of passing silently.
        throw new AssertionError("no preference " + key);
    }

    private AlertDialog dialog(SettingsActivity activity, String tag) {
        // Showing a DialogFragment commits a transaction that has not run yet; without executing
        // it first, the tag lookup can find nothing.
        activity.getFragmentManager().executePendingTransactions();
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void loggedInAccountsShowTheirUserAndLogOutAfterConfirming() {
        prefs.setTwitterLoggedIn(true);
        prefs.setTwitterUsername("standin_user");
        // An access key is stored so that the test can see logout clear it.
        new AuthPreferences(app).setAccessKey("access-key");
        prefs.setGmailLoggedIn(true);
        prefs.setGmailUsername("me@gmail.example");
        SettingsActivity activity = start(false);
        assertEquals("Logout: standin_user", screen(activity).findPreference("pref_key_twitter").getSummary());
        assertEquals("Logout: me@gmail.example", screen(activity).findPreference("pref_key_gmail").getSummary());

        tap(activity, "pref_key_twitter");
        // The Twitter logout confirmation is found under the tag "Facebook"; its positive button
        // confirms.
        dialog(activity, "Facebook").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.isTwitterLoggedIn());
        assertEquals("", new AuthPreferences(app).getAccessKey());
        assertEquals(app.getString(R.string.pref_not_logged_in),
                screen(activity).findPreference("pref_key_twitter").getSummary());
        // Logging out of Twitter leaves Gmail logged in.
        assertTrue(prefs.isGmailLoggedIn());
    }

    @Test
    public void loggedOutGmailAsksForAccountsBeforeItsLogin() {
        SettingsActivity activity = start(false);
        tap(activity, "pref_key_gmail");
        // Without the account permission, tapping Gmail is expected to ask for GET_ACCOUNTS first.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.GET_ACCOUNTS));

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The permission is granted and the result delivered by hand; 0 is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{0});
        assertEquals("com.lorvirix.schemes.LoginActivities.GmailLoginActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkboxesStoreTheirValueAndClearHistoryEmptiesIt() {
        DelayedMessage sent = new DelayedMessage();
        // One history row, so that clearing has something to remove.
        sent.setNetwork(Network.SMS);
        MessageHistoryHelper.getInstance(app).insertMessage(sent);
        SettingsActivity activity = start(false);

        // Each tap toggles a checkbox: notifications are expected to go from off to on, and
        // show-disabled from on to off.
        tap(activity, "pref_key_notif");
        assertTrue(prefs.isNotifsEnabled());
        tap(activity, "pref_key_show_disabled");
        assertFalse(prefs.isShowDisabled());
        tap(activity, "pref_key_clear_history");
        assertTrue(MessageHistoryHelper.getInstance(app).getAllMessages().isEmpty());
        assertEquals(app.getString(R.string.history_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nightModeIsStoredAndAppliedAndAutomaticAsksForLocation() {
        SettingsActivity activity = start(false);
        tap(activity, "pref_key_theme");
        AlertDialog choices = dialog(activity, "Theme");
        // Four choices; index 3 is expected to mean night on, index 2 night off and index 1
        // automatic.
        assertEquals(4, choices.getListView().getAdapter().getCount());
        choices.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // The dialog restored after a rotation still applies the choice.
        ActivityController<SettingsActivity> rotated = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The dialog is opened, the activity recreated, and the choice made in the dialog restored
        // on the new activity.
        tap(rotated.get(), "pref_key_theme");
        rotated.recreate();
        dialog(rotated.get(), "Theme").getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        activity = start(false);
        tap(activity, "pref_key_theme");
        // Choosing automatic is expected to store MODE_NIGHT_AUTO and to request coarse location.
        dialog(activity, "Theme").getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO, prefs.getNightMode());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aboutOpensContactLinksAndTheLicences() {
        SettingsActivity activity = start(true);
        tap(activity, "contact_email");
        // The contact entry is expected to start a SENDTO intent with a mailto address.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        tap(activity, "contact_twitter");
        assertEquals("twitter", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        tap(activity, "credits_licenses");
        AlertDialog licences = dialog(activity, "Licenses");
        ListView list = licences.findViewById(R.id.license_list);
        // Nine licence entries; clicking item 3 is expected to open the Twitter4J project page.
        assertEquals(9, list.getAdapter().getCount());
        list.performItemClick(null, 3, 3);
        assertEquals("https://github.com/yusuke/twitter4j",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void savedNightModeIsAppliedAtStart() {
        prefs.setNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        ((ThisApplication) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void licenceAnswerSetsProAndTheSettingsFollow() {
        SettingsActivity activity = start(false);
        // Set after start, so the theme summary shown depends on the licence broadcast.
        prefs.setNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        // A response of 1 is expected to set ThisApplication.isPro and to refresh the theme
        // preference's summary.
        app.sendBroadcast(new Intent("com.lorvirix.schemes.licenseresponse").putExtra("response", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ThisApplication.isPro);
        assertEquals(app.getString(R.string.enabled), screen(activity).findPreference("pref_key_theme").getSummary());

        // A response of 0 turns pro off again.
        app.sendBroadcast(new Intent("com.lorvirix.schemes.licenseresponse").putExtra("response", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ThisApplication.isPro);
    }
}
