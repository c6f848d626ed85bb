/*
 * Builds the settings screen from XML preferences and reacts to taps on the account, notification,
 * theme, show-disabled and history entries. Values live in UserPreferences: they are read when the
 * screen is built and written back on clicks. Two cached login flags decide whether a tap on an
 * account asks to confirm logout or starts a login, and refreshAccountSummaries reloads them on
 * every resume. Pro-only entries are gated by isPro; without pro, their titles get a prefix and
 * taps open the store page. A theme choice goes through the nested ThemeDialogFragment, which
 * stores the mode, may ask for location permission through Permiso, applies the mode and then
 * calls back so the activity is re-created.
 */
package com.lorvirix.schemes.settings;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.widget.Toast;

import com.greysonparrelli.permiso.Permiso;
import com.lorvirix.schemes.LoginActivities.GmailLoginActivity;
import com.lorvirix.schemes.LoginActivities.TwitterWebViewActivity;
import com.lorvirix.schemes.BaseActivity;
import com.lorvirix.schemes.R;
import com.lorvirix.schemes.ThisApplication;
import com.lorvirix.schemes.b.MessageHistoryHelper;
import com.lorvirix.schemes.a.ConfirmDialogFragment;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    // Indexed by the position chosen in the night mode options list
    private static final int[] themeModes = new int[] { AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_AUTO, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES };

    private Preference twitterPref;
    private Preference gmailPref;
    private Preference clearHistoryPref;
    private Preference themePref;

    /**
     * Copied from UserPreferences by refreshAccountSummaries; onPreferenceClick reads them to
     * choose between a logout confirmation and a login.
     */
    private boolean twitterLoggedIn;
    private boolean gmailLoggedIn;
    private CheckBoxPreference notifPref;
    private CheckBoxPreference showDisabledPref;

    private MessageHistoryHelper historyStore;
    private UserPreferences settingsStore;

    /**
     * Re-creating the activity rebuilds its screens under the night mode just applied. The same
     * listener object is given to new theme dialogs and to restored ones.
     */
    private final ThemeDialogFragment.ThemeChangeListener themeListener = new ThemeDialogFragment.ThemeChangeListener() {
        @Override
        public void onThemeChanged() {
            getActivity().recreate();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        historyStore = MessageHistoryHelper.getInstance(getActivity());
        settingsStore = new UserPreferences(getActivity());

        addPreferencesFromResource(R.xml.settings_fragment);

        twitterPref = findPreference("pref_key_twitter");
        gmailPref = findPreference("pref_key_gmail");
        // Runs before the listeners are attached so that logged-in accounts show their stored
        // names; an account that is not logged in keeps the summary from the XML.
        refreshAccountSummaries();
        twitterPref.setOnPreferenceClickListener(this);
        gmailPref.setOnPreferenceClickListener(this);

        // The cast requires pref_key_notif to be a CheckBoxPreference in the XML, and its check
        // state starts from the stored setting.
        notifPref = (CheckBoxPreference) findPreference("pref_key_notif");
        notifPref.setChecked(settingsStore.isNotifsEnabled());
        notifPref.setOnPreferenceClickListener(this);

        showDisabledPref = (CheckBoxPreference) findPreference("pref_key_show_disabled");

        clearHistoryPref = findPreference("pref_key_clear_history");
        clearHistoryPref.setOnPreferenceClickListener(this);


        // Night mode / location pref
        themePref = findPreference("pref_key_theme");
        // Any mode other than the three tested here, such as MODE_NIGHT_NO, keeps the disabled
        // summary.
        int nightMode = settingsStore.getNightMode();
        String nightSummary = getString(R.string.disabled);
        if (nightMode == AppCompatDelegate.MODE_NIGHT_AUTO) {
            nightSummary = getString(R.string.automatic);
        } else if (nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            nightSummary = getString(R.string.system_default);
        } else if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            nightSummary = getString(R.string.enabled);
        }
        themePref.setSummary(nightSummary);

        // *** Pro ***
        if (isPro()) {
            // Only pro users see the stored show-disabled value; for others the box keeps its XML
            // default.
            showDisabledPref.setChecked(settingsStore.isShowDisabled());
        } else {
            // Non-pro users still see both entries, but the summaries invite the upgrade, and
            // onPreferenceClick sends their taps to the store.
            String proString = getString(R.string.pro);
            themePref.setTitle(proString + ": " + themePref.getTitle());
            themePref.setSummary(R.string.click_for_pro);
            showDisabledPref.setTitle(proString + ": " + showDisabledPref.getTitle());
            showDisabledPref.setSummary(R.string.click_for_pro);
        }
        themePref.setOnPreferenceClickListener(this);
        showDisabledPref.setOnPreferenceClickListener(this);

        // A theme dialog restored after a rotation gets the listener of this new screen.
        ThemeDialogFragment restoredDialog = (ThemeDialogFragment) getFragmentManager().findFragmentByTag("Theme");
        if (restoredDialog != null)
            restoredDialog.setListener(themeListener);
    }



    private void refreshAccountSummaries() {
        twitterLoggedIn = settingsStore.isTwitterLoggedIn();
        gmailLoggedIn = settingsStore.isGmailLoggedIn();

        String twitterUsername = settingsStore.getTwitterUsername();
        String gmailUsername = settingsStore.getGmailUsername();

        // When a flag is false the summary is left unchanged, so a summary set by logoutTwitter or
        // logoutGmail stays until the next login.
        if (twitterLoggedIn) twitterPref.setSummary(formatLogoutSummary(twitterUsername));
        if (gmailLoggedIn) gmailPref.setSummary(formatLogoutSummary(gmailUsername));
    }

    private String formatLogoutSummary(String displayName) {
        // Produces the logout string, a colon and a space, then the name; a null name is printed
        // as the text null.
        return String.format("%s: %s", getString(R.string.logout), displayName);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        // A logged-in account asks for confirmation first, and the dialog's positive button
        // performs the logout. Otherwise the login activity starts with a source extra of 25.
        if (key.equals("pref_key_twitter")) {
            if (twitterLoggedIn) {
                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutTwitter();
                    }
                });
                dialog.show(getFragmentManager(), "Facebook");
            } else {
                Intent intent = new Intent(getActivity(), TwitterWebViewActivity.class);
                intent.putExtra("source", 25);
                startActivity(intent);
            }
        } else if (key.equals("pref_key_gmail")) {
            if (gmailLoggedIn) {
                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutGmail();
                    }
                });
                dialog.show(getFragmentManager(), "Facebook");
            } else {
                loginGmail();
            }
        } else if (key.equals("pref_key_notif")) {
            // A CheckBoxPreference toggles its checked state before its click listener runs, so
            // isChecked already holds the new value.
            settingsStore.setNotifsEnabled(notifPref.isChecked());
        } else if (key.equals("pref_key_theme")) {
            if (isPro()) {
                ThemeDialogFragment dialog = new ThemeDialogFragment();
                dialog.setListener(themeListener);
                dialog.show(getFragmentManager(), "Theme");
            } else {
                ThisApplication.openProInMarket(getActivity());
            }
        } else if (key.equals("pref_key_datetime")) {
            ThemeDialogFragment datetimeDialog = new ThemeDialogFragment();
            datetimeDialog.show(getFragmentManager(), "Format");
        } else if (key.equals("pref_key_show_disabled")) {
            if (isPro()) {
                settingsStore.setShowDisabled(showDisabledPref.isChecked());
            } else {
                // Without pro, the box is forced back to checked whatever the tap did, nothing is
                // stored, and the store page opens.
                showDisabledPref.setChecked(true);
                ThisApplication.openProInMarket(getActivity());
            }
        } else if (key.equals("pref_key_clear_history")) {
            historyStore.clearHistory();
            Toast.makeText(getActivity(), R.string.history_cleared, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Static, so the framework can re-create it from its tag. Its listener field is not kept when
     * the dialog is re-created, so the host must set it again.
     */
    public static class ThemeDialogFragment extends DialogFragment {

        public static interface ThemeChangeListener {
            public void onThemeChanged();
        }

        private ThemeChangeListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String[] items = null;

            if (getTag().equals("Theme")) {
                items = getResources().getStringArray(R.array.night_mode_options);
            }

            builder.setTitle(R.string.menu_settings).setItems(items, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A fresh UserPreferences stores the choice before any permission prompt, so
                    // the chosen mode is saved whatever the permission result turns out to be.
                    UserPreferences prefs = new UserPreferences(getActivity());
                    // Example: position 1 stores MODE_NIGHT_AUTO and then waits for the location
                    // result; position 3 stores MODE_NIGHT_YES, applies it at once and re-creates
                    // the activity. The order of themeModes must match night_mode_options.
                    prefs.setNightMode(themeModes[which]);
                    dialog.dismiss();
                    if (which == 1) { // Location needed
                        requestLocationPermission();
                    } else {
                        AppCompatDelegate.setDefaultNightMode(themeModes[which]);
                        listener.onThemeChanged();
                    }
                }

                private void requestLocationPermission() {
                	// Permiso calls back with either the grant result or a rationale request; the
                	// activity forwards the system's answer to Permiso in
                	// onRequestPermissionsResult.
                	Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                        @Override
                        public void onPermissionResult(Permiso.ResultSet result) {
                            // A grant applies the automatic mode and a refusal falls back to
                            // following the system; in both cases the listener re-creates the
                            // activity.
                            if (result.areAllPermissionsGranted()) {
                                AppCompatDelegate.setDefaultNightMode(themeModes[1]);
                            } else {
                                AppCompatDelegate.setDefaultNightMode(themeModes[0]);
                            }
                            listener.onThemeChanged();
                        }

                        @Override
                        public void onRationaleRequested(Permiso.IOnRationaleProvided request, String... permissions) {
                            List<String> permissionsList = Arrays.asList(permissions);
                            // The rationale dialog appears only when coarse location is among the
                            // permissions asked about; handing request to showRationaleInDialog
                            // lets Permiso go on once the dialog closes.
                            if (permissionsList.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                String title = getString(R.string.location_rationale_title);
                                String message = getString(R.string.location_rationale_message);
                                Permiso.getInstance().showRationaleInDialog(title, message, null, request);
                            }
                        }
                    }, Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            });
            return builder.create();
        }

        public void setListener(ThemeChangeListener listener) {
            this.listener = listener;
        }
    }


    ///////////////////
    /// Login Stuff ///
    ///////////////////


    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume picks up a login completed in TwitterWebViewActivity or
        // GmailLoginActivity, which run as separate activities.
        refreshAccountSummaries();
    }


    private void logoutTwitter() {
        // Twitter logout clears the saved credentials through AuthPreferences and also resets the
        // stored flag. It then updates the summary and the cached flag, so the next tap starts a
        // login.
        AuthPreferences authPrefs = new AuthPreferences(getActivity());
        authPrefs.clearTwitterLogin();
        settingsStore.setTwitterLoggedIn(false);
        twitterPref.setSummary(R.string.pref_not_logged_in);
        twitterLoggedIn = false;
    }

    private void logoutGmail() {
        // Gmail logout resets only the stored flag, the summary and the cached flag.
        settingsStore.setGmailLoggedIn(false);
        gmailPref.setSummary(R.string.pref_not_logged_in);
        gmailLoggedIn = false;
    }

    private void loginGmail() {
        // Ask user to enable accounts permission
        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
            @Override
            public void onPermissionResult(Permiso.ResultSet result) {
                // Without GET_ACCOUNTS the login screen is not opened, and a long toast is shown
                // instead.
                if (result.areAllPermissionsGranted()) {
                    Intent intent = new Intent(getActivity(), GmailLoginActivity.class);
                    intent.putExtra("source", 25);
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.no_account, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRationaleRequested(Permiso.IOnRationaleProvided request, String... permissions) {
                List<String> permissionsList = Arrays.asList(permissions);
                Log.d("SettingsFragment", "onRationaleRequested: ");
                if (permissionsList.contains(Manifest.permission.GET_ACCOUNTS)) {
                    String title = getString(R.string.accounts_rationale_title);
                    String message = getString(R.string.accounts_rationale_message);
                    Permiso.getInstance().showRationaleInDialog(title, message, null, request);
                }
            }


        }, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Called by SettingsActivity's receiver when pro status changes. Its mapping differs from the
     * one in onCreate: an unlisted mode shows the system-default summary, and MODE_NIGHT_NO shows
     * disabled.
     */
    public void refreshThemeSummary() {
        // *** Pro ***
        if (isPro()) {
            int nightMode = settingsStore.getNightMode();
            String nightSummary = getString(R.string.system_default);
            if (nightMode == AppCompatDelegate.MODE_NIGHT_AUTO) {
                nightSummary = getString(R.string.automatic);
            } else if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
                nightSummary = getString(R.string.disabled);
            } else if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                nightSummary = getString(R.string.enabled);
            }
            themePref.setSummary(nightSummary);
            showDisabledPref.setChecked(settingsStore.isShowDisabled());
        } else {
            String proString = getString(R.string.pro);
            themePref.setTitle(proString + ": " + themePref.getTitle());
            themePref.setSummary(R.string.click_for_pro);
            showDisabledPref.setTitle(proString + ": " + showDisabledPref.getTitle());
            showDisabledPref.setSummary(R.string.click_for_pro);
        }
    }

    /**
     * Returns whether the user has the pro upgrade, as reported by the hosting activity.
     * @return true if the user has pro, false otherwise
     */
    private boolean isPro() {
        return ((BaseActivity) getActivity()).usesDrawerNavigation();
    }
}
