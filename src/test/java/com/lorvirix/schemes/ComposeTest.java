/*
 * Robolectric tests of ComposeActivity that drive its views and callbacks directly. setUp resets
 * statics, grants contact, SMS and phone permissions, marks Gmail logged in and fixes tomorrow at
 * 10:30:00.000 as the send time. The helpers start an activity, pick that date and time, and press
 * send, returning the snackbar text or null when none shows. Each test then checks the rows in
 * MessageDatabaseHelper, the alarms in the shadow AlarmManager, the views, or the cache files.
 */
package com.lorvirix.schemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvirix.schemes.a.RecurrenceDialogFragment;
import com.lorvirix.schemes.b.ContactDatabaseHelper;
import com.lorvirix.schemes.b.MessageDatabaseHelper;
import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.model.Network;
import com.lorvirix.schemes.settings.UserPreferences;
import com.lorvirix.schemes.utils.MessageScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** ComposeActivity: writing, validating and scheduling a message, editing, repeating, attaching. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeTest {

    private Application app;
    private MessageDatabaseHelper store;
    /**
     * Seconds and milliseconds are zeroed so it equals the send time the tests expect from
     * onDateSet and onTimeSet(10, 30, 0).
     */
    private Calendar tomorrow;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        store = MessageDatabaseHelper.getInstance(app);
        // Granted up front so no permission request interrupts the compose screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // With Gmail already marked logged in, the tests can check the Gmail toggle and use the
        // mail fields without a login.
        new UserPreferences(app).setGmailLoggedIn(true);
        tomorrow = Calendar.getInstance();
        // A day ahead keeps 10:30 in the future whatever time the test runs.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
    }

    private ComposeActivity start(Intent intent) {
        // A null intent gives a new message; an editThis intent carrying a stored message opens it
        // for editing.
        return Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
    }

    private void pickTomorrow(ComposeActivity compose) {
        // Drains posted main-thread work before clicking the date button.
        shadowOf(Looper.getMainLooper()).idle();
        compose.findViewById(R.id.b_date).performClick();
        // Commits the picker fragment so the lookup by its tag finds it.
        compose.getFragmentManager().executePendingTransactions();
        assertTrue(compose.getFragmentManager().findFragmentByTag("datepicker") != null);
        // The date and time callbacks are called directly with tomorrow's values instead of
        // operating the picker dialogs.
        compose.onDateSet(null, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        compose.onTimeSet(null, 10, 30, 0);
    }

    private String send(ComposeActivity compose) {
        // Idling before and after the click lets the send's posted work and any snackbar run.
        shadowOf(Looper.getMainLooper()).idle();
        compose.findViewById(R.id.fab_compose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snack = compose.findViewById(android.support.design.R.id.snackbar_text);
        // Null means no snackbar appeared, which these tests treat as an accepted send.
        return snack == null ? null : snack.getText().toString();
    }

    @Test
    public void sendSchedulesOneRowPerRecipientAndNetwork() {
        ComposeActivity compose = start(null);
        // SMS is the default network.
        assertTrue(compose.mSmsToggle.isChecked());
        // Separators are dropped from the number: "+1 (555) 000-1111" is stored as "+15550001111",
        // as row 0 shows.
        compose.mPhoneContactView.submitItem("Ann", "+1 (555) 000-1111");
        compose.mPhoneContactView.submitItem("Bob", "+15550002222");
        compose.mGmailToggle.setChecked(true);
        // Email recipients are comma separated text; the trailing ", " leaves one address.
        compose.mEmailContactView.setText("ann@mail.example, ");
        compose.mSubjectView.setText("Plans");
        compose.mMessageView.setText("See you at ten");
        pickTomorrow(compose);

        assertNull(send(compose));

        assertTrue(compose.isFinishing());
        List<DelayedMessage> rows = store.getAllMessages();
        // Two phone recipients on SMS plus one address on Gmail make three rows, SMS rows first.
        assertEquals(3, rows.size());
        assertEquals(Network.SMS, rows.get(0).getNetwork());
        assertEquals("+15550001111", rows.get(0).getRecipient());
        assertEquals("Ann", rows.get(0).getDisplayName());
        assertEquals("+15550002222", rows.get(1).getRecipient());
        assertEquals(Network.GMAIL, rows.get(2).getNetwork());
        assertEquals("ann@mail.example", rows.get(2).getRecipient());
        assertEquals("Plans", rows.get(2).getSubject());
        for (DelayedMessage row : rows) {
            assertEquals("See you at ten", row.getMessage());
            assertEquals(tomorrow.getTimeInMillis(), row.getSendTime());
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One alarm per row, and the next one fires at the chosen time.
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(tomorrow.getTimeInMillis(), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void sendIsRefusedWithItsReason() {
        // Each step fixes the previous refusal and checks the next reason; nothing is stored and
        // the activity stays open.
        ComposeActivity compose = start(null);
        pickTomorrow(compose);
        // SMS is off and the text is still empty, so the empty text is the reason given.
        compose.mSmsToggle.setChecked(false);
        assertEquals(app.getString(R.string.invalid_message), send(compose));

        compose.mSmsToggle.setChecked(true);
        compose.mMessageView.setText("Hello");
        assertEquals(app.getString(R.string.no_recipient), send(compose));

        // The refusal message names the rejected number.
        compose.mPhoneContactView.submitItem("Nobody", "12ab");
        assertEquals(app.getString(R.string.invalid_phone_number, "12ab"), send(compose));

        compose.mSmsToggle.setChecked(false);
        compose.mGmailToggle.setChecked(true);
        compose.mEmailContactView.setText("ann@mail.example, ");
        assertEquals(app.getString(R.string.invalid_subject), send(compose));
        assertEquals(0, store.getMessageCount());
        assertFalse(compose.isFinishing());
    }

    @Test
    public void typedNumberWithoutAChipIsScheduled() {
        ComposeActivity compose = start(null);
        // Text typed into the phone field without making a chip still counts as a recipient.
        compose.mPhoneContactView.setText("+15550003333");
        compose.mMessageView.setText("Typed");
        pickTomorrow(compose);

        assertNull(send(compose));
        assertEquals("+15550003333", store.getAllMessages().get(0).getRecipient());
    }

    @Test
    public void timeInThePastShowsItsDialogAndSchedulesNothing() {
        ComposeActivity compose = start(null);
        compose.mPhoneContactView.submitItem("Ann", "+15550001111");
        compose.mMessageView.setText("Too late");
        // Only the time is set, to 0:00 with no date picked; the test expects send to treat that
        // as past and show a dialog instead of scheduling.
        compose.onTimeSet(null, 0, 0, 0);

        send(compose);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, store.getMessageCount());
        assertFalse(compose.isFinishing());
    }

    @Test
    public void editFillsTheFieldsAndReplacesTheOldMessage() throws Exception {
        String image = new File(app.getCacheDir(), "photo.jpg").toURI().toString();
        // Writes the preview file before an edit screen shows the attachment.
        TestSupport.writePreview(app);
        DelayedMessage mail = new DelayedMessage();
        mail.setAttachment(image);
        mail.setRecipient("ann@mail.example");
        mail.setContactName("ann@mail.example");
        mail.setMessage("Old text");
        mail.setSubject("Plans");
        mail.setSendTime(tomorrow.getTimeInMillis());
        // Stored through MessageScheduler, so one row and one alarm exist before editing.
        new MessageScheduler(app).scheduleGmail(mail);
        DelayedMessage stored = store.getAllMessages().get(0);

        // A refused edit leaves the old message and its alarm in place.
        ComposeActivity refused = start(new Intent("editThis").putExtra("scheme", stored));
        // Clearing the text makes the edit invalid.
        refused.mMessageView.setText("");
        assertEquals(app.getString(R.string.invalid_message), send(refused));
        assertEquals(1, store.getMessageCount());

        ComposeActivity compose = start(new Intent("editThis").putExtra("scheme", stored));
        assertEquals("Old text", compose.mMessageView.getText().toString());
        assertEquals("Plans", compose.mSubjectView.getText().toString());
        // The recipient comes back as the email field's comma separated text.
        assertEquals("ann@mail.example, ", compose.mEmailContactView.getText().toString());
        assertTrue(compose.mGmailToggle.isChecked());
        assertFalse(compose.mSmsToggle.isChecked());

        compose.mMessageView.setText("New text");
        assertNull(send(compose));

        List<DelayedMessage> rows = store.getAllMessages();
        // An accepted edit replaces the row instead of adding one, and keeps the attachment it did
        // not touch.
        assertEquals(1, rows.size());
        assertEquals("New text", rows.get(0).getMessage());
        assertEquals(image, rows.get(0).getAttachment());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The old message's alarm is replaced, leaving one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        ComposeActivity again = start(new Intent("editThis").putExtra("scheme", rows.get(0)));
        assertEquals(View.VISIBLE, again.mAttachmentView.getVisibility());
        // Deleting the attachment hides its view, and the saved row then has a null attachment.
        again.mDeleteAttachmentView.performClick();
        assertEquals(View.GONE, again.mAttachmentView.getVisibility());
        assertNull(send(again));
        assertNull(store.getAllMessages().get(0).getAttachment());
    }

    /**
     * Opens the recurrence dialog, fills the amount, the unit spinner position and the event
     * count, and presses OK.
     */
    private void answerRepeatDialog(ComposeActivity compose, String amount, int type, String events) {
        shadowOf(Looper.getMainLooper()).idle();
        compose.findViewById(R.id.rl_repeat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecurrenceDialogFragment fragment = (RecurrenceDialogFragment)
                compose.getSupportFragmentManager().findFragmentByTag("recurrencepicker");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.recurrence_amount)).setText(amount);
        ((Spinner) dialog.findViewById(R.id.recurrence_type)).setSelection(type);
        ((EditText) dialog.findViewById(R.id.recurrence_events)).setText(events);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repeatSetsTheIntervalAndEventsOfTheStoredMessage() {
        ComposeActivity compose = start(null);
        String before = compose.mRepetitionView.getText().toString();
        // An empty amount leaves the repetition text unchanged.
        answerRepeatDialog(compose, "", 0, "3");
        assertEquals(before, compose.mRepetitionView.getText().toString());

        // Amount 2 at spinner position 1, shown as weeks, with 3 events.
        answerRepeatDialog(compose, "2", 1, "3");
        assertEquals(app.getString(R.string.recurrence_text, 2, "weeks", 3),
                compose.mRepetitionView.getText().toString());

        compose.mPhoneContactView.submitItem("Ann", "+15550001111");
        compose.mMessageView.setText("Fortnightly");
        pickTomorrow(compose);
        send(compose);
        DelayedMessage row = store.getAllMessages().get(0);
        // Two weeks in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
        assertEquals(14L * 24 * 60 * 60 * 1000, row.getDelay());
        // The event count becomes the row's repetitions.
        assertEquals(3, row.getRepetitions());
    }

    @Test
    public void attachedImageIsCachedWithItsPreviewUntilDeleted() throws Exception {
        ComposeActivity compose = start(null);
        // The picked image is a 1200 by 1000 PNG served by the content resolver for this URI.
        Uri picked = Uri.parse("content://media/external/images/media/42");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png.toByteArray()));

        // The attach menu first shows a warning; its OK button leads to the ACTION_PICK request.
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attach));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the URI as the picker's result.
        shadowOf(compose).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));

        // The image is copied into the cache under the URI's last segment, 42, and its preview
        // under sml_42.
        File full = new File(compose.getCacheDir(), "42");
        File preview = new File(compose.getCacheDir(), "sml_42");
        // The copy has the same length as the PNG bytes.
        assertEquals(png.size(), full.length());
        assertTrue(preview.length() > 0);
        assertEquals(View.VISIBLE, compose.mAttachmentView.getVisibility());

        // Deleting the attachment removes both cache files.
        compose.mDeleteAttachmentView.performClick();
        assertFalse(full.exists());
        assertFalse(preview.exists());
        assertEquals(View.GONE, compose.mAttachmentView.getVisibility());
    }

    @Test
    public void emailFieldSuggestsStoredAndLoadedContacts() {
        // Contacts as onContactsLoaded receives them: maps with name and email keys.
        Map<String, String> ann = new HashMap<>();
        ann.put("name", "Ann");
        ann.put("email", "ann@mail.example");
        ArrayList<Map<String, String>> contacts = new ArrayList<>();
        contacts.add(ann);
        new UserPreferences(app).setGmailUsername("me@gmail.example");

        // No contacts stored, and no token for the account: the field stays without suggestions.
        ComposeActivity compose = start(null);
        shadowOf(Looper.getMainLooper()).idle();
        // No adapter at all means the field has no suggestions.
        assertNull(compose.mEmailContactView.getAdapter());

        // Loaded contacts become suggestions and are stored in ContactDatabaseHelper.
        compose.onContactsLoaded(contacts);
        assertEquals("ann@mail.example", compose.mEmailContactView.getAdapter().getItem(0));
        assertEquals(1, new ContactDatabaseHelper(app).getContactCount());

        // A new compose screen reads the stored contact when it starts, without a load.
        ComposeActivity again = start(null);
        assertEquals("ann@mail.example", again.mEmailContactView.getAdapter().getItem(0));
    }
}
