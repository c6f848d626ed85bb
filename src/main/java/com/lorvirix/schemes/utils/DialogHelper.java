package com.lorvirix.schemes.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.d;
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

    public d createFirstRunDialog() {
        final d.a_2 builder = new d.a_2(context);
        builder.a(R.string.warning).b(R.string.first_message)
                .a(R.string.done, new DialogInterface.OnClickListener() {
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
        return builder.b();
    }

    public static d createSchemeInPastDialog(Context context) {
        final d.a_2 builder = new d.a_2(context);
        builder.a(R.string.warning).b(R.string.scheme_in_past)
                .a(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.b();
    }

    public d createProDialog() {
        d.a_2 builder = new d.a_2(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.pro_dialog, null);
        final CheckBox proCheck = (CheckBox) dialogView.findViewById(R.id.pro_dont_show);
        final UserPreferences prefs = new UserPreferences(context);

        builder.a(R.string.pro_only).b(dialogView);
        builder.a(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (proCheck.isChecked()) {
                    prefs.setHidePro(true);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.lorvirix.schemes.pro"));
                context.startActivity(intent);

                dialog.dismiss();
            }
        });
        builder.b(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (proCheck.isChecked()) {
                    prefs.setHidePro(true);
                }

                dialog.cancel();
            }
        });

        return builder.b();
    }
}
