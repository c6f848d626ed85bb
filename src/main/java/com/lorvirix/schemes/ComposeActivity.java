/*
 * Lets the user write a message, pick a send date and time, an optional repeat and image, and
 * choose SMS, Twitter and/or Gmail as targets, then hands one DelayedMessage per recipient to
 * MessageScheduler. The activity is also the callback for several pickers and dialogs, so its
 * fields hold the chosen time, recurrence, attachment and link state between calls. onCreate binds
 * the views and runs setUpInputs, which asks for permissions and fills the contact adapters. When
 * started with the "editThis" action it loads an existing scheme into the form, and sendMessage
 * cancels and deletes that scheme before scheduling the edit. Picked images are copied into the
 * cache directory with a small preview, and they are removed again when the screen closes without
 * sending, unless a stored message still uses them.
 */
package com.lorvirix.schemes;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.greysonparrelli.permiso.Permiso;
import com.lorvirix.schemes.LoginActivities.GmailLoginActivity;
import com.lorvirix.schemes.LoginActivities.TwitterWebViewActivity;
import com.lorvirix.schemes.MessageServices.GmailService;
import com.lorvirix.schemes.MessageServices.MessageService;
import com.lorvirix.schemes.MessageServices.TweetService;
import com.lorvirix.schemes.b.ContactDatabaseHelper;
import com.lorvirix.schemes.b.MessageDatabaseHelper;
import com.lorvirix.schemes.a.RecurrenceDialogFragment;
import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.settings.UserPreferences;
import com.lorvirix.schemes.utils.ContactsLoader;
import com.lorvirix.schemes.utils.DialogHelper;
import com.lorvirix.schemes.utils.MessageScheduler;
import com.lorvirix.schemes.utils.PhoneUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ComposeActivity extends BaseActivity
        implements AccountManagerCallback<Bundle>,
        RecurrenceDialogFragment.RecurrenceListener,
        ContactsLoader.ContactsCallback,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    @SuppressWarnings("unused")
    @BindView(R.id.et_message)
    EditText mMessageView;
    @SuppressWarnings("unused")
    @BindView(R.id.et_contact)
    RecipientEditTextView mPhoneContactView;
    @SuppressWarnings("unused")
    @BindView(R.id.et_to_email)
    MultiAutoCompleteTextView mEmailContactView;
    @BindView(R.id.et_subject)
    EditText mSubjectView;
    @BindView(R.id.tv_counter)
    TextView mCounterView;
    @SuppressWarnings("unused")
    @BindView(R.id.toggle_sms)
    ToggleButton mSmsToggle;
    @SuppressWarnings("unused")
    @BindView(R.id.toggle_twitter)
    ToggleButton mTwitterToggle;
    @SuppressWarnings("unused")
    @BindView(R.id.toggle_gmail)
    ToggleButton mGmailToggle;
    @BindView(R.id.compose_networks)
    LinearLayout mNetworksView;
    @BindView(R.id.b_date)
    Button mDateButton;
    @BindView(R.id.b_time)
    Button mTimeButton;
    @BindView(R.id.iv_attachment)
    ImageView mAttachmentView;
    @BindView(R.id.iv_attachment_delete)
    ImageView mDeleteAttachmentView;
    @BindView(R.id.tv_repeating)
    TextView mRepetitionView;
    @BindView(R.id.rl_repeat)
    RelativeLayout mRepeatButton;
    @BindView(R.id.networks_divider)
    View mNetworksDivider;
    @BindView(R.id.divider_to_gmail)
    View mEmailDivider;
    @BindView(R.id.divider_subject)
    View mSubjectDivider;
    @BindView(R.id.divider_repeat)
    View mRepeatDivider;

    /**
     * Registered in onResume and unregistered in onPause, so it only refreshes the menu while the
     * screen is in front.
     */
    private BroadcastReceiver proReceiver;
    /**
     * The message being edited; only set when the activity was started with the "editThis" action,
     * and read again by cancelEditedScheme.
     */
    private DelayedMessage scheme;
    private UserPreferences settings;
    /**
     * Holds the chosen send time; date and time pickers change only their own fields, and seconds
     * and milliseconds are zeroed when it is first created.
     */
    private Calendar calendar;
    private boolean darkTheme = false;

    /**
     * repeating decides whether sendMessage copies delayMillis and repetitions onto the message;
     * it is set by the recurrence dialog, by an edited scheme with a non-zero delay, or on
     * restore.
     */
    private boolean repeating = false;
    private int repetitions;
    private long delayMillis;

    private boolean smsPermitted;
    /**
     * Makes the global layout listener in onCreate submit the edited SMS recipient as a chip only
     * once, although layout passes can repeat.
     */
    private boolean contactsPending = true;
    private boolean twitterLinked = false;
    private boolean gmailLinked = false;
    private boolean isEditing;
    private boolean sent = false;
    /**
     * Addresses chosen from the email suggestions; sendMessage prunes those no longer in the text
     * and adds valid typed ones before sending.
     */
    private ArrayList<String> recipientEmails;

    /**
     * File URI string of the full-size image copied into the cache directory; its preview sits
     * beside it with an "sml_" prefix on the file name.
     */
    private String attachmentPath;

    @SuppressLint("InlinedApi")
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is handed to Permiso before setUpInputs asks for permissions, and again in
        // onResume.
        Permiso.getInstance().setActivity(this);
        // The night-mode flag is read before super.onCreate and only with drawer navigation; it
        // later themes the date and time pickers.
        if (usesDrawerNavigation())
            darkTheme = (getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);

        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settings = new UserPreferences(this);

        setUpInputs();

        Intent intent = getIntent();
        String action = intent.getAction();

        if (usesDrawerNavigation()) {
            mRepeatButton.setVisibility(View.VISIBLE);
            mRepeatDivider.setVisibility(View.VISIBLE);
        }
        // An edit carries the existing scheme as a Parcelable extra; its send time replaces the
        // current time that setUpInputs put in calendar.
        isEditing = action != null && action.equals("editThis");
        if (isEditing) {
            scheme = intent.getParcelableExtra("scheme");
            calendar.setTimeInMillis(scheme.getSendTime());

            updateTimeButton();
            updateDateButton();
            mMessageView.setText(scheme.getMessage());
            // All toggles are cleared first so that only the network of the edited scheme ends up
            // checked.
            setAllToggles(false);

            switch (scheme.getNetwork()) {
                case SMS:
                    mSmsToggle.setChecked(true);

                    final String displayName = scheme.getDisplayName();
                    final String recipient = scheme.getRecipient();
                    // The chip is submitted after layout, once the recipient view has been laid
                    // out, rather than straight away.
                    mPhoneContactView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (contactsPending) {
                                        contactsPending = false;
                                        mPhoneContactView.submitItem(
                                                displayName, recipient);
                                    }
                                }
                            }
                    );
                    break;
                case TWITTER:
                    mTwitterToggle.setChecked(true);
                    break;
                case GMAIL:
                    mGmailToggle.setChecked(true);
                    // The recipient gets a trailing ", " so that the split in sendMessage reads it
                    // back as one address.
                    mEmailContactView.setText(String.format("%s, ", scheme.getRecipient()));
                    mSubjectView.setText(scheme.getSubject());
                    break;
            }

            String attachmentUri = scheme.getAttachment();
            // An attachment equal to "0" or to the string form of the R.drawable.nothing id counts
            // as no attachment.
            if (attachmentUri != null &&
                    !attachmentUri.equals(String.valueOf(R.drawable.nothing)) &&
                    !attachmentUri.equals("0")) {
                attachmentPath = attachmentUri;
                // Derives the preview from the full image, e.g. ".../cache/img.jpg" becomes
                // ".../cache/sml_img.jpg", the file written in onActivityResult.
                String previewUri = attachmentUri.replace("cache/", "cache/sml_");
                mAttachmentView.setVisibility(View.VISIBLE);
                mAttachmentView.setImageURI(Uri.parse(previewUri));
                mDeleteAttachmentView.setVisibility(View.VISIBLE);
            }

            // A zero delay marks a one-off scheme; any other delay restores the recurrence and its
            // label.
            if (scheme.getDelay() != 0L) {
                repeating = true;
                delayMillis = scheme.getDelay();
                repetitions = scheme.getRepetitions();
                updateRepetitionText();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Permiso.getInstance().setActivity(this);
        IntentFilter f = new IntentFilter("com.lorvirix.schemes.PRO_CHANGED");
        proReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalidateOptionsMenu();
            }
        };
        // Any "com.lorvirix.schemes.PRO_CHANGED" broadcast invalidates the menu, so
        // onPrepareOptionsMenu decides again whether the attach item is shown.
        registerReceiver(proReceiver, f);
    }

    @SuppressWarnings("ConstantConditions")
    private void setUpInputs() {
        // The calendar is only created when it is still null; the current time with seconds and
        // milliseconds zeroed is the default send time.
        if (calendar == null) {
            calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        updateTimeButton();
        updateDateButton();

        // Contacts, SMS and phone state are requested together; the network toggles are only set
        // up in the result callback, once smsPermitted is known.
        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
            @Override
            public void onPermissionResult(Permiso.ResultSet finalPerms) {
                // Phone chips get a mobile-only contact adapter only when READ_CONTACTS was
                // granted; otherwise numbers can only be typed.
                if (finalPerms.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
                    mPhoneContactView.setTokenizer(
                            new MultiAutoCompleteTextView.CommaTokenizer());
                    BaseRecipientAdapter adapter = new BaseRecipientAdapter(
                            BaseRecipientAdapter.QUERY_TYPE_PHONE, ComposeActivity.this);
                    adapter.setShowMobileOnly(true);
                    mPhoneContactView.setAdapter(adapter);
                    mPhoneContactView.dismissDropDownOnItemSelected(true);
                }
                smsPermitted = finalPerms.isPermissionGranted(Manifest.permission.SEND_SMS);
                initCheckBoxes();
            }

            @Override
            public void onRationaleRequested(Permiso.IOnRationaleProvided finalPerms, String[] deniedPermissions) {
                List<String> denied = Arrays.asList(deniedPermissions);
                if (denied.contains(Manifest.permission.READ_CONTACTS)) {
                    String title = getString(R.string.contact_rationale_title);
                    String message = getString(R.string.contact_rationale_message);
                    Permiso.getInstance().showRationaleInDialog(title, message, null, finalPerms);
                }
                if (denied.contains(Manifest.permission.SEND_SMS)) {
                    String title = getString(R.string.sms_rationale_title);
                    String message = getString(R.string.sms_rationale_message);
                    Permiso.getInstance().showRationaleInDialog(title, message, null, finalPerms);
                }
                if (denied.contains(Manifest.permission.READ_PHONE_STATE)) {
                    String title = getString(R.string.phone_state_rationale_title);
                    String message = getString(R.string.phone_state_rationale_message);
                    Permiso.getInstance().showRationaleInDialog(title, message, null, finalPerms);
                }
            }
        }, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE);

        recipientEmails = new ArrayList<>();

        // Shows the message length, counted in characters, on every change to the text.
        TextWatcher charCounter = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCounterView.setText(String.valueOf(s.length()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not used
            }
        };
        mMessageView.addTextChangedListener(charCounter);

        ContactDatabaseHelper cdb = new ContactDatabaseHelper(this);
        // With no cached contacts, a Google auth token is requested for the stored Gmail account;
        // run receives it, ContactsLoader fetches the contacts, and onContactsLoaded stores them
        // and fills the suggestions.
        if (cdb.getContactCount() == 0) {
            mEmailContactView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            AccountManager manager = AccountManager.get(this);
            String accountName = settings.getGmailUsername();
            // With no stored Gmail user name, no token is requested and the email field only takes
            // typed addresses.
            if (!accountName.equals("")) {
                manager.getAuthToken(new Account(accountName, "com.google"),
                        "oauth2:https://www.google.com/m8/feeds", null,
                        this, this, null);
            }
        } else {
            String[] contacts = cdb.getEmails();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.suggest_email, R.id.tvContactEmail, contacts);
            mEmailContactView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            mEmailContactView.setAdapter(adapter);
            // Picks from the suggestions are recorded in recipientEmails, and the cursor moves to
            // the end so the next address is appended.
            mEmailContactView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String item = (String) parent.getItemAtPosition(position);
                    recipientEmails.add(item);
                    mEmailContactView.setSelection(mEmailContactView.length());
                }
            });
        }
    }

    private void initCheckBoxes() {
        // When the user does not want disabled networks shown, unavailable toggles are removed
        // from the layout instead of just being left off.
        boolean removeDisabled = !settings.isShowDisabled();

        // The count starts at 4 and drops by one for each unavailable network, so it reaches 1
        // only when SMS, Twitter and Gmail are all unavailable.
        int enabledCheckboxes = 4;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // SMS needs a phone radio and the SEND_SMS permission; without either, the toggle is
        // disabled and the phone recipient field is hidden.
        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                && smsPermitted) {
            Log.d("ComposeActivity", "initCheckBoxes: SMS");
            mSmsToggle.setChecked(true);
        } else {
            mSmsToggle.setEnabled(false);
            mSmsToggle.setChecked(false);
            mPhoneContactView.setVisibility(View.GONE);
            enabledCheckboxes--;
            if (removeDisabled)
                mSmsToggle.setVisibility(View.GONE);
        }

        twitterLinked = settings.isTwitterLoggedIn();
        gmailLinked = settings.isGmailLoggedIn();

        if (!twitterLinked) {
            enabledCheckboxes--;
            if (removeDisabled)
                mTwitterToggle.setVisibility(View.GONE);
        }
        if (!gmailLinked) {
            enabledCheckboxes--;
            if (removeDisabled)
                mGmailToggle.setVisibility(View.GONE);
        }

        // The whole networks row and its divider are hidden only when all three networks are
        // unavailable and disabled ones are to be removed.
        if (enabledCheckboxes == 1 && removeDisabled) {
            mNetworksView.setVisibility(View.GONE);
            mNetworksDivider.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The attach item is removed only for users without drawer navigation who chose to hide
        // pro features.
        if (!usesDrawerNavigation() && settings.isHidePro())
            menu.removeItem(R.id.menu_attach);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_compose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up button returns to MainActivity with CLEAR_TOP, so the activities above it are
            // closed instead of stacked again.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (id == R.id.menu_attach) {
            // Without drawer navigation, attaching only shows the pro dialog; otherwise the image
            // picker opens with request code 13, which onActivityResult handles.
            if (!usesDrawerNavigation()) {
                DialogHelper proDialog = new DialogHelper(this);
                proDialog.createProDialog().show();
            } else {
                // With SMS selected, a no-MMS warning comes first, and the picker opens only from
                // its OK button.
                if (mSmsToggle.isChecked()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ComposeActivity.this);
                    dialogBuilder.setTitle(R.string.warning);
                    dialogBuilder.setMessage(R.string.no_mms);
                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent image = new Intent(Intent.ACTION_PICK);
                            image.setType("image/*");
                            startActivityForResult(image, 13);
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                } else {
                    Intent image = new Intent(Intent.ACTION_PICK);
                    image.setType("image/*");
                    startActivityForResult(image, 13);
                }
            }
        }
        return true;
    }

    @OnClick(R.id.fab_compose)
    void sendMessage() {
        MessageScheduler messageScheduler = new MessageScheduler(this);
        DelayedMessage scm = new DelayedMessage();
        final String message = mMessageView.getText().toString();

        // validateFields returns true when a check failed, so a true result aborts the send.
        if (validateFields())
            return;

        scm.setMessage(message);
        scm.setSendTime(calendar.getTimeInMillis());
        if (repeating) {
            scm.setDelay(delayMillis);
            scm.setRepetitions(repetitions);
        }

        if (attachmentPath != null)
            scm.setAttachment(attachmentPath);

        // A send time already in the past shows a warning and schedules nothing; this check comes
        // before an edited scheme is cancelled, so the old one stays in place.
        if (scm.getSendTime() < System.currentTimeMillis()) {
            showWarningDialog();
            return;
        }

        if (isEditing) {
            // Cancel and delete the scheme being edited before it is scheduled again
            cancelEditedScheme();
        }

        String contacts;
        if (mSmsToggle.isChecked()) {
            DrawableRecipientChip[] entries = mPhoneContactView.getRecipients();

            // Every chip is checked before any is scheduled, so one invalid number stops the SMS
            // part and nothing is scheduled for any network.
            for (DrawableRecipientChip entry : entries) {
                String phoneNumber = PhoneUtils.normalizeNumber(entry.getEntry().getDestination());

                if (!PhoneUtils.isValidNumber(phoneNumber)) {
                    Snackbar s = Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.invalid_phone_number, phoneNumber),
                            Snackbar.LENGTH_SHORT);
                    s.show();
                    return;
                }
            }
            // The same message object is reused, and its contact name and recipient are
            // overwritten for each chip before scheduleSms is called.
            for (DrawableRecipientChip entry : entries) {
                final String displayName = entry.getEntry().getDisplayName();
                String phoneNumber = PhoneUtils.normalizeNumber(entry.getEntry().getDestination());

                if (PhoneUtils.isValidNumber(phoneNumber)) {
                    scm.setContactName(displayName);
                    scm.setRecipient(phoneNumber);
                    messageScheduler.scheduleSms(scm);
                }
            }
            // A typed number that never became a chip is the recipient (validateFields accepted it).
            if (entries.length == 0) {
                String phoneNumber = PhoneUtils.normalizeNumber(mPhoneContactView.getText().toString());
                scm.setContactName(phoneNumber);
                scm.setRecipient(phoneNumber);
                messageScheduler.scheduleSms(scm);
            }
            // Clears the SMS recipient so the Twitter message scheduled next does not carry a
            // phone number.
            scm.setContactName(null);
            scm.setRecipient(null);
        }
        if (mTwitterToggle.isChecked()) {
            messageScheduler.scheduleTwitter(scm);
        }

        if (mGmailToggle.isChecked()) {
            scm.setSubject(mSubjectView.getText().toString());
            contacts = mEmailContactView.getText().toString();
            // Drops picked addresses whose text is no longer in the field; the index steps back
            // after each removal so the next entry is not skipped.
            for (int i = 0; i < recipientEmails.size(); i++) {
                if (!contacts.contains(recipientEmails.get(i))) {
                    recipientEmails.remove(i);
                    i--;
                }
            }
            for (String contact : contacts.split(", ")) {
                if (isValidEmail(contact) && !recipientEmails.contains(contact))
                    recipientEmails.add(contact);
            }
            // Each address is scheduled as its own Gmail message, with the address also used as
            // the contact name.
            for (String email : recipientEmails) {
                scm.setRecipient(email);
                scm.setContactName(email);
                messageScheduler.scheduleGmail(scm);
            }
        }
        // Marks the send, so onDestroy keeps the cached attachment that the scheduled messages
        // point to.
        sent = true;
        finish();
    }

    private void showWarningDialog() {
        DialogHelper.createSchemeInPastDialog(this).show();
    }

    /**
     * Every check runs and shows its own snackbar; the result is true, meaning cancel, if any
     * check failed.
     */
    public boolean validateFields() {
        String message = mMessageView.getText().toString();
        String contactString = mPhoneContactView.getText().toString();
        boolean cancel = false;

        if (message.isEmpty()) {
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.invalid_message, Snackbar.LENGTH_SHORT).show();
            cancel = true;
        }
        if (mSmsToggle.isChecked()) {
            // SMS needs at least one chip or typed text that PhoneUtils accepts as a number.
            if (mPhoneContactView.getRecipients().length == 0 &&
                    !PhoneUtils.isValidNumber(contactString)) {
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.no_recipient, Snackbar.LENGTH_SHORT).show();
                cancel = true;
            }
        }
        if (mGmailToggle.isChecked()) {
            if (mSubjectView.getText().toString().isEmpty()) {
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.invalid_subject, Snackbar.LENGTH_SHORT).show();
                cancel = true;
            }
            // Gmail recipients only need at least five characters here; sendMessage then filters
            // the text through isValidEmail.
            if (mEmailContactView.getText().toString().length() < 5) {
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.no_recipient, Snackbar.LENGTH_SHORT).show();
                cancel = true;
            }
        }

        return cancel;
    }

    private boolean isValidEmail(String email) {
        return email.matches(".+@.+\\..+");
    }

    @Override
    protected void onPause() {
        // Loader 0 is destroyed only when it exists; the receiver registered in onResume is always
        // unregistered here.
        Loader<?> loader = getLoaderManager().getLoader(0);
        if (loader != null)
            getLoaderManager().destroyLoader(0);
        unregisterReceiver(proReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a configuration change the attachment is kept for the new instance; otherwise an
        // unsent attachment is removed from the cache.
        if (!isChangingConfigurations()) {
            if (!sent && (attachmentPath != null))
                removeAttachmentFromCache();
        }
    }

    @OnClick(R.id.b_time)
    public void setTime() {
        boolean is24HourMode = DateFormat.is24HourFormat(this);
        // The picker starts at the current hour and minute with seconds set to 0, in the device's
        // 12- or 24-hour format.
        TimePickerDialog timePicker = TimePickerDialog.newInstance(ComposeActivity.this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                0,
                is24HourMode);
        timePicker.setThemeDark(darkTheme);
        timePicker.show(getFragmentManager(), "Time picker");
    }

    @OnClick(R.id.b_date)
    public void setDate() {
        DatePickerDialog datePicker =
                DatePickerDialog.newInstance(
                        ComposeActivity.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
        // Years are limited to this year and the next, and dates before today cannot be picked.
        datePicker.setYearRange(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.YEAR) + 1);
        datePicker.setMinDate(Calendar.getInstance());
        datePicker.setThemeDark(darkTheme);
        datePicker.show(getFragmentManager(), "datepicker");
    }

    @OnClick(R.id.rl_repeat)
    void showRecurrenceDialog() {
        RecurrenceDialogFragment pickerFragment =
                RecurrenceDialogFragment.newInstance();
        pickerFragment.show(getSupportFragmentManager(), "recurrencepicker");
    }

    @OnClick(R.id.iv_attachment_delete)
    void removeAttachment() {
        // The cached files are deleted while attachmentPath still points at them, and only then is
        // the path cleared.
        removeAttachmentFromCache();
        attachmentPath = null;
        mAttachmentView.setImageDrawable(null);
        mAttachmentView.setVisibility(View.GONE);
        mDeleteAttachmentView.setVisibility(View.GONE);
    }

    @OnCheckedChanged(R.id.toggle_sms)
    public void smsToggled(boolean checked) {
        int visibility = checked ? View.VISIBLE : View.GONE;
        mPhoneContactView.setVisibility(visibility);
    }

    @OnCheckedChanged(R.id.toggle_twitter)
    public void twitterToggled(boolean checked) {
        // Checking Twitter while unlinked starts the login with request code 14; onActivityResult
        // then sets the toggle to the login result.
        if (checked && !twitterLinked) {
            Intent intent = new Intent(this, TwitterWebViewActivity.class);
            startActivityForResult(intent, 14);
        }
    }

    @OnCheckedChanged(R.id.toggle_gmail)
    public void gmailToggled(boolean checked) {
        // When linked, the toggle just shows or hides the subject and recipient fields; when
        // unlinked, checking it starts the Gmail login with request code 16.
        if (gmailLinked) {
            setGmailViewsVisible(checked);
        } else if (checked) {
            Intent intent = new Intent(this, GmailLoginActivity.class);
            startActivityForResult(intent, 16);
        }
    }

    private void setGmailViewsVisible(boolean checked) {
        int gmailVisibility = checked ? View.VISIBLE : View.GONE;
        mSubjectView.setVisibility(gmailVisibility);
        mEmailDivider.setVisibility(gmailVisibility);
        mSubjectDivider.setVisibility(gmailVisibility);
        mEmailContactView.setVisibility(gmailVisibility);
    }

    public void setAllToggles(boolean toggleState) {
        mSmsToggle.setChecked(toggleState);
        mTwitterToggle.setChecked(toggleState);
        mGmailToggle.setChecked(toggleState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The calendar, the recurrence and any attachment path are saved so they survive
        // recreation; the "repetitons" key is read back under the same spelling.
        savedInstanceState.putLong("datetime", calendar.getTimeInMillis());
        savedInstanceState.putInt("repetitons", repetitions);
        savedInstanceState.putLong("delay", delayMillis);
        if (attachmentPath != null)
            savedInstanceState.putString("attachment", attachmentPath);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A new calendar is built from the saved time, replacing whatever onCreate set up.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(savedInstanceState.getLong("datetime"));
        repetitions = savedInstanceState.getInt("repetitons");
        delayMillis = savedInstanceState.getLong("delay");

        updateTimeButton();
        updateDateButton();
        // After a restore, a recurrence counts only when both the delay and the repetitions are
        // non-zero.
        repeating = delayMillis != 0L && repetitions != 0;
        if (repeating)
            updateRepetitionText();

        attachmentPath = savedInstanceState.getString("attachment", null);
        if (attachmentPath != null)
            showAttachmentPreview();
    }

    @SuppressWarnings("ConstantConditions")
    public void showAttachmentPreview() {
        // Uses the same "cache/" to "cache/sml_" derivation as onCreate to reach the preview file.
        String previewUri = attachmentPath.replace("cache/", "cache/sml_");
        mAttachmentView.setVisibility(View.VISIBLE);
        mAttachmentView.setImageURI(Uri.parse(previewUri));
        mDeleteAttachmentView.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions"})
    private void removeAttachmentFromCache() {
        boolean largeDeleted = false;
        boolean smallDeleted = false;

        // Files still named by a stored message are kept; otherwise both the full image and its
        // "sml_" preview are deleted from the cache.
        if (!isAttachmentStored()) {
            Uri largeImage = Uri.parse(attachmentPath);
            File cachedLargeFile = new File(largeImage.getPath());
            // The preview is found by name in the cache directory, using the last path segment of
            // the full image's URI.
            File cachedSmallFile = new File(getCacheDir(), "sml_" + largeImage.getLastPathSegment());

            largeDeleted = cachedLargeFile.delete();
            smallDeleted = cachedSmallFile.delete();
        }

        Log.d("ComposeActivity", String.format("removeAttachmentFromCache: Large? %s small? %s",
                largeDeleted, smallDeleted));
    }

    private boolean isAttachmentStored() {
        MessageDatabaseHelper databaseHelper =
                MessageDatabaseHelper.getInstance(this);
        // True when the message database has a row with this attachment path.
        return databaseHelper.hasAttachment(attachmentPath);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13 && resultCode == RESULT_OK) {
            Uri largeImage = data.getData();
            if (largeImage != null) {
                try {
                    // The downsampled bitmap is used both for the on-screen preview and for the
                    // JPEG preview written below.
                    Bitmap bitmap = decodeSampledBitmap(largeImage);

                    mAttachmentView.setVisibility(View.VISIBLE);
                    mAttachmentView.setImageBitmap(bitmap);

                    File cacheDir = getCacheDir();
                    String fileName = new File(largeImage.getLastPathSegment()).getName();
                    File previewImage = new File(cacheDir, "sml_" + fileName);
                    File fullImage = new File(cacheDir, fileName);
                    // Both target files must resolve directly inside the cache directory; a picked
                    // name that resolves elsewhere raises an IOException and nothing is written.
                    if (!isDirectChild(cacheDir, previewImage) || !isDirectChild(cacheDir, fullImage))
                        throw new IOException("Invalid attachment name: " + fileName);
                    OutputStream smallStream = new FileOutputStream(previewImage);
                    // The preview is saved as a JPEG at quality 80; the full image is then copied
                    // byte for byte, and only after that does attachmentPath point at it.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, smallStream);
                    smallStream.flush();
                    smallStream.close();

                    copyUriToFile(largeImage, fullImage);
                    attachmentPath = fullImage.toURI().toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mDeleteAttachmentView.setVisibility(View.VISIBLE);
            }
        }

        // Any RESULT_OK counts as a successful login for request codes 14 and 16.
        boolean loginSuccessful = false;
        if (resultCode == RESULT_OK)
            loginSuccessful = true;

        if (requestCode == 14) {
            // The linked flag is set before the toggle is checked, so the toggle's listener sees
            // the account as linked and does not start the login again.
            twitterLinked = loginSuccessful;
            mTwitterToggle.setChecked(loginSuccessful);
        } else if (requestCode == 16) {
            gmailLinked = loginSuccessful;
            mGmailToggle.setChecked(loginSuccessful);
            setGmailViewsVisible(loginSuccessful);
        }
    }

    private boolean isDirectChild(File dir, File file) throws IOException {
        // Both paths are made canonical first, so ".." parts and links are resolved before the
        // parent directory is compared.
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    public void copyUriToFile(Uri uri, File target) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        // When the resolver returns no stream, nothing is copied and no target file is created.
        if (in == null)
            return;
        OutputStream out = new FileOutputStream(target);

        // Copies in 4 KB chunks until read returns -1; errors during the copy are only printed,
        // and both streams are closed in the finally block.
        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            in.close();
            out.close();
        }
    }

    private Bitmap decodeSampledBitmap(Uri path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions; the second decodes pixels with the
        // chosen sample size.
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int halfWidth = options.outWidth;
        int halfHeight = options.outHeight;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // halved height and width larger than 250 pixels.
        int inSampleSize = 1;
        // Example for a 2000 x 1500 image: halves of 1000 x 750 and then 500 x 375 are both above
        // 250, so the size doubles twice; the next halving gives a width of 250, which is not
        // above 250, so inSampleSize ends at 4.
        while ((halfWidth /= 2) > 250 && (halfHeight /= 2) > 250) {
            inSampleSize *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        try (InputStream in = getContentResolver().openInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            String accessToken = future
                    .getResult()
                    .getString(AccountManager.KEY_AUTHTOKEN);

            ContactsLoader.fetchContacts(accessToken, this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        // Only year, month and day change; the time of day already chosen stays.
        calendar.set(year, month, day);
        updateDateButton();
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
        // Seconds are left unchanged, at the zero set when the calendar was created.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        updateTimeButton();
    }

    @SuppressWarnings("ConstantConditions")
    private void updateDateButton() {
        String buttonText = DateUtils.formatDateTime(this,
                calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR);
        mDateButton.setText(buttonText);
    }

    @SuppressWarnings("ConstantConditions")
    private void updateTimeButton() {
        String buttonText = DateUtils.formatDateTime(this,
                calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
        mTimeButton.setText(buttonText);
    }

    /**
     * Cancels the pending alarm of the scheme being edited and deletes its row, so the edit is
     * scheduled as a new scheme. The cancel intent must name the same service class the scheme
     * type was scheduled with.
     */
    private void cancelEditedScheme() {
        // The scheme's request code and the service class of its network are used to cancel its
        // pending send before its database row is deleted.
        int requestCode = scheme.getRequestCode();
        Intent sendIntent = null;

        Context context = getApplicationContext();

        switch (scheme.getNetwork()) {
            case SMS:
                sendIntent = new Intent(context, MessageService.class);
                break;
            case TWITTER:
                sendIntent = new Intent(context, TweetService.class);
                break;
            case GMAIL:
                sendIntent = new Intent(context, GmailService.class);
                break;
        }

        MessageDatabaseHelper databaseHelper =
                MessageDatabaseHelper.getInstance(ComposeActivity.this);

        MessageScheduler messageScheduler = new MessageScheduler(ComposeActivity.this);
        messageScheduler.cancelIntent(sendIntent, requestCode);
        databaseHelper.deleteMessage(scheme.getId());
    }

    @Override
    public void onContactsLoaded(ArrayList<Map<String, String>> contactList) {
        // Fetched contacts are first stored in the contact database, and the suggestions are then
        // rebuilt from all of its emails.
        ContactDatabaseHelper databaseHelper = new ContactDatabaseHelper(this);

        databaseHelper.insertContacts(contactList);

        String[] contacts = databaseHelper.getEmails();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.suggest_email, R.id.tvContactEmail, contacts);
        mEmailContactView.setAdapter(adapter);
    }

    @Override
    public void onRecurrenceSelected(String mode, long delayMillis, int repetitions) {
        // Any selection turns repeating on; the mode string is not used here.
        repeating = true;
        this.delayMillis = delayMillis;
        this.repetitions = repetitions;
        updateRepetitionText();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to Permiso, which calls the callbacks given in
        // setUpInputs.
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @SuppressWarnings("ConstantConditions")
    private void updateRepetitionText() {
        String text = getString(R.string.recurrence_text);

        // Whole weeks are shown as weeks, anything else as days. For example, 14 days gives 2
        // "weeks" and 10 days gives 10 "days", each with the repetition count.
        long delayDays = TimeUnit.MILLISECONDS.toDays(delayMillis);

        if ((delayDays % 7) == 0) {
            text = String.format(text, delayDays / 7, "weeks", repetitions);
        } else {
            text = String.format(text, delayDays, "days", repetitions);
        }

        mRepetitionView.setText(text);
    }
}
