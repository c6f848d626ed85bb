/*
 * Builds a dialog that collects a repeat interval and a number of occurrences, converts the
 * interval to milliseconds, and passes a readable summary, the milliseconds and the count to the
 * hosting activity through RecurrenceListener. The views are looked up while the dialog is built
 * and read again when OK is pressed.
 */
package com.lorvirix.schemes.a;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvirix.schemes.R;

import java.util.concurrent.TimeUnit;

/**
 * Asks for an interval and an event count, then reports them to getActivity(), which must implement
 * RecurrenceListener.
 */
public class RecurrenceDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and read by the OK button's listener, so they hold views only once the
     * dialog has been built.
     */
    EditText amountField;
    EditText eventsField;
    Spinner typeSpinner;

    public static RecurrenceDialogFragment newInstance() {
        return new RecurrenceDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View recurrenceDialogLayout = inflater.inflate(R.layout.dialog_recurrence, null);
        amountField = recurrenceDialogLayout.findViewById(R.id.recurrence_amount);
        eventsField = recurrenceDialogLayout.findViewById(R.id.recurrence_events);
        typeSpinner = recurrenceDialogLayout.findViewById(R.id.recurrence_type);

        builder.setView(recurrenceDialogLayout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String every = getString(R.string.every);
                String amountString = amountField.getText().toString();
                String events = eventsField.getText().toString();

                // With either field empty the listener is never called, but the dialog still
                // closes, because AlertDialog buttons dismiss it after their click handler runs.
                if (amountString.isEmpty() || events.isEmpty()) return;

                int amountInt = Integer.valueOf(amountString);
                long recurrenceMilis = 0;
                // Position 0 counts the amount in days and position 1 in weeks; any other position
                // leaves the interval at 0.
                switch (typeSpinner.getSelectedItemPosition()) {
                    case 0:
                        recurrenceMilis = TimeUnit.DAYS.toMillis(amountInt);
                        break;
                    case 1:
                        // For example, amount 2 gives 14 days, which is 1,209,600,000 ms.
                        recurrenceMilis = TimeUnit.DAYS.toMillis(7 * amountInt);
                        break;
                }

                // If getActivity() does not implement RecurrenceListener, this cast throws
                // ClassCastException.
                RecurrenceListener listener = (RecurrenceListener) getActivity();
                int repetitions = Integer.parseInt(events);
                // The summary is the every string, the typed amount, the selected spinner item's
                // text, a semicolon, the typed event count and the events string. For example,
                // amount 2 and 5 events give every-text + " 2 " + item + "; 5 " + events-text.
                listener.onRecurrenceSelected(
                        every + " " + amountString + " " + typeSpinner.getSelectedItem() + "; "
                                + events + " " + getString(R.string.events),
                        recurrenceMilis, repetitions);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setTitle(R.string.repeating);
        return builder.create();
    }

    /**
     * Receives the summary text, the interval in milliseconds and the event count parsed from the
     * events field.
     */
    public interface RecurrenceListener {
        void onRecurrenceSelected(String recurrenceString, long recurrenceMilis, int repetitions);
    }
}
