/*
 * Shows the about screen as a preference list whose contact and credits entries each open
 * something when tapped. onCreate inflates the preferences from XML and makes this fragment the
 * click listener of the five entries. onPreferenceClick branches on the tapped entry's key and
 * either launches a view or mail intent or shows the nested licenses dialog. That dialog lists
 * each library beside its license, and tapping a row opens the project page at the same position.
 */
package com.lorvirix.schemes.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorvirix.schemes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    final String tag = "DelayIt";
    private Preference contactGplusPref;
    private Preference contactEmailPref;
    private Preference contactTwitterPref;
    private Preference contactUservoicePref;
    private Preference creditsLicensesPref;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about_fragment);
        // findPreference returns null for a key that is absent from about_fragment, so each key
        // here must match the XML or the next setOnPreferenceClickListener call throws.
        contactGplusPref = findPreference("contact_gplus");
        contactGplusPref.setOnPreferenceClickListener(this);
        contactEmailPref = findPreference("contact_email");
        contactEmailPref.setOnPreferenceClickListener(this);
        contactTwitterPref = findPreference("contact_twitter");
        contactTwitterPref.setOnPreferenceClickListener(this);
        contactUservoicePref = findPreference("contact_uservoice");
        contactUservoicePref.setOnPreferenceClickListener(this);
        creditsLicensesPref = findPreference("credits_licenses");
        creditsLicensesPref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the five preferences registered in onCreate reach this method, and each was found
        // by a non-null key, so calling equals on key is safe for them.
        String key = preference.getKey();
        if (key.equals("contact_gplus")) {
            Uri profile = Uri.parse("https://plus.google.com/100000000000000000000/posts");
            Intent gpIntent = new Intent(Intent.ACTION_VIEW, profile);
            try {
                // Checks whether the app package is installed. If it is, the intent is pinned to
                // that app; if not, NameNotFoundException is swallowed and the unpinned intent
                // lets the system pick any handler of the web link.
                getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.plus", 0);
                gpIntent.setPackage("com.google.android.apps.plus");
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            startActivity(gpIntent);
        } else if (key.equals("contact_email")) {
            // ACTION_SENDTO with a mailto data URI resolves only to email apps, and the subject is
            // filled in ahead of time.
            Intent emailSendIntent = new Intent(Intent.ACTION_SENDTO);
            emailSendIntent.setData(Uri.parse("mailto:contact@mail.example"));
            emailSendIntent.putExtra(Intent.EXTRA_SUBJECT, "Schemes");
            startActivity(emailSendIntent);
        } else if (key.equals("contact_twitter")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The app-scheme link is tried first. If no installed activity handles it,
            // startActivity throws ActivityNotFoundException, which is caught here, and the same
            // intent is retried with the web address.
            try {
                intent.setData(Uri.parse("twitter://user?screen_name=example_handle"));
                startActivity(intent);
            } catch (Exception e) {
                intent.setData(Uri.parse("https://twitter.com/example_handle"));
                startActivity(intent);
            }
        } else if (key.equals("contact_uservoice")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://feedback.example/forums/general"));
            startActivity(intent);
        } else if (key.equals("credits_licenses")) {
            LicensesDialogFragment dialog = new LicensesDialogFragment();
            dialog.show(getActivity().getFragmentManager(), "Licenses");
        }
        // Returning true marks every click as handled, including keys that match none of the
        // branches.
        return true;
    }

    /**
     * Static, so the framework can re-create the dialog through its no-argument constructor after
     * a configuration change.
     */
    public static class LicensesDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            List<Map<String, String>> data = new ArrayList<>();
            // Every library gets the same license string, and the order of this array sets each
            // row's position in the list.
            for (String library : new String[]{"Material DateTime Picker", "Facebook Android SDK", "ViewPagerIndicator", "Twitter4j", "OauthSignpost", "Google Design", "OkHttp", "Android Chips Edit Text", "Butter Knife"}) {
                Map<String, String> item = new HashMap<>();
                item.put("library", library);
                item.put("license", "Apache 2.0");
                data.add(item);
            }

            // This array must keep the same order and length as the library names, because a
            // tapped row's position indexes it. An entry out of line opens the wrong page, and a
            // missing one throws ArrayIndexOutOfBoundsException.
            final String[] urls = {
                    "https://github.com/wdullaer/MaterialDateTimePicker",
                    "https://github.com/facebook/facebook-android-sdk",
                    "https://github.com/JakeWharton/Android-ViewPagerIndicator",
                    "https://github.com/yusuke/twitter4j",
                    "https://code.google.com/p/oauth-signpost/",
                    "https://github.com/google/material-design-icons",
                    "http://square.github.io/okhttp/",
                    "https://github.com/klinker41/android-chips",
                    "http://jakewharton.github.io/butterknife/"
            };

            // SimpleAdapter puts each map's library and license values into the views whose ids
            // sit at the same index in the two arrays.
            ListAdapter listAdapter = new SimpleAdapter(
                    getActivity(),
                    data,
                    R.layout.license_view,
                    new String[]{"library", "license"},
                    new int[]{R.id.library_name, R.id.license});

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // The view is inflated with a null parent because the AlertDialog gives it a container
            // once setView is called.
            View dialogView = inflater.inflate(R.layout.dialog_license, null);

            ListView lv = dialogView.findViewById(R.id.license_list);
            lv.setAdapter(listAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls[position]));
                    startActivity(intent);
                }
            });

            builder.setTitle(R.string.licenses).setView(dialogView).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
    }
}
