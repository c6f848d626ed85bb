/*
 * Builds the app's AlertDialogs: a first-run warning, a notice about a scheme set in the past, and
 * an offer to open the pro version's store listing. The instance methods use the context given to
 * the constructor, while the past-scheme dialog is static and takes its context as a parameter.
 * Each method only creates the dialog, so the caller must show it. Choices the user makes are
 * saved to shared preferences, either directly or through UserPreferences.
 */
package com.lorvirix.schemes.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.lorvirix.schemes.R;
import com.lorvirix.schemes.settings.FirstRunKeys;
import com.lorvirix.schemes.settings.UserPreferences;

public class DialogHelper {
    private Context context;

    public DialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the Done button writes firstMessageKey as false, in the same preferences file that
     * holds SetupActivity's first-run flag. Closing the dialog any other way leaves the key
     * unwritten.
     */
    public AlertDialog createFirstRunDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning).setMessage(R.string.first_message)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences sharedPreferences
                                = context.getSharedPreferences(FirstRunKeys.prefsName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(FirstRunKeys.firstMessageKey, false);
                        editor.apply();
                        dialogInterface.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Static because it keeps no state; its OK button only dismisses the dialog.
     */
    public static AlertDialog createSchemeInPastDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning).setMessage(R.string.scheme_in_past)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    public AlertDialog createProDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog supplies the container when setView
        // attaches the view.
        View dialogView = inflater.inflate(R.layout.pro_dialog, null);
        final CheckBox proCheck = dialogView.findViewById(R.id.pro_dont_show);
        // Both buttons save the don't-show choice, and an unchecked box leaves the stored setting
        // as it was rather than clearing it.
        final UserPreferences prefs = new UserPreferences(context);

        builder.setTitle(R.string.pro_only).setView(dialogView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (proCheck.isChecked()) {
                    prefs.setHidePro(true);
                }

                // ACTION_VIEW on a market URI opens the listing in whichever store app handles
                // that scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.lorvirix.schemes.pro"));
                context.startActivity(intent);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (proCheck.isChecked()) {
                    prefs.setHidePro(true);
                }

                // cancel() rather than dismiss() also fires any cancel listener that the caller
                // set on the dialog.
                dialog.cancel();
            }
        });

        return builder.create();
    }
}
