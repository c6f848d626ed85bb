/*
 * Shows a yes/no warning dialog asking the user to confirm; the caller supplies the action for the
 * yes button through setPositiveListener, and the no button only cancels.
 */
package com.lorvirix.schemes.a;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.lorvirix.schemes.R;

public class ConfirmDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener positiveListener;

    /**
     * The listener is read here, when the dialog is built, so setPositiveListener must be called
     * before the dialog is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning).setMessage(R.string.are_you_sure).setPositiveButton(R.string.yes, positiveListener);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }
}
