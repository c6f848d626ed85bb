/*
 * Binds ComposeActivity's view fields to views in a source layout, routes clicks and toggle
 * changes to the activity's handler methods, and undoes both in unbind. The constructor looks up
 * each view by id and stores it on the activity. For views that have handlers, it also keeps its
 * own reference so the listener can be detached later. Click handlers go through ButterKnife's
 * DebouncingOnClickListener, while the three network toggles report their new checked state.
 * unbind may run only once: a second call throws, and after the first call the activity's bound
 * fields are null.
 */
package com.lorvirix.schemes;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.ex.chips.RecipientEditTextView;

public class ComposeActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; unbind sets it to null, and that is how a repeated unbind is
   * detected.
   */
  private ComposeActivity target;

  /**
   * These views received a listener and are kept so unbind can remove the listener even after the
   * activity's own fields are cleared.
   */
  private View repeatButtonView;

  private View dateButtonView;

  private View timeButtonView;

  private View deleteAttachmentButtonView;

  private View smsToggleView;

  private View twitterToggleView;

  private View gmailToggleView;

  private View sendButtonView;

  public ComposeActivity_ViewBinding(final ComposeActivity target, View source) {
    this.target = target;

    View view;
    // Each findRequiredViewAsType call fails with the quoted description if the id is missing or
    // the view has another type, so the layout must contain every bound view.
    target.mPhoneContactView = Utils.findRequiredViewAsType(source, R.id.et_contact, "field 'mPhoneContactView'", RecipientEditTextView.class);
    target.mEmailContactView = Utils.findRequiredViewAsType(source, R.id.et_to_email, "field 'mEmailContactView'", MultiAutoCompleteTextView.class);
    target.mSubjectView = Utils.findRequiredViewAsType(source, R.id.et_subject, "field 'mSubjectView'", EditText.class);
    target.mMessageView = Utils.findRequiredViewAsType(source, R.id.et_message, "field 'mMessageView'", EditText.class);
    target.mCounterView = Utils.findRequiredViewAsType(source, R.id.tv_counter, "field 'mCounterView'", TextView.class);
    target.mRepetitionView = Utils.findRequiredViewAsType(source, R.id.tv_repeating, "field 'mRepetitionView'", TextView.class);
    // A view that is both a field and a click target is found once, cast into the field,
    // remembered for unbind, and then given a listener that calls the activity method.
    view = Utils.findRequiredView(source, R.id.rl_repeat, "field 'mRepeatButton' and method 'showRecurrenceDialog'");
    target.mRepeatButton = Utils.castView(view, R.id.rl_repeat, "field 'mRepeatButton'", RelativeLayout.class);
    repeatButtonView = view;
    // DebouncingOnClickListener drops further clicks until the current one has been dispatched, so
    // a quick double tap does not call showRecurrenceDialog twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showRecurrenceDialog();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_date, "field 'mDateButton' and method 'setDate'");
    target.mDateButton = Utils.castView(view, R.id.b_date, "field 'mDateButton'", Button.class);
    dateButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.setDate();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_time, "field 'mTimeButton' and method 'setTime'");
    target.mTimeButton = Utils.castView(view, R.id.b_time, "field 'mTimeButton'", Button.class);
    timeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.setTime();
      }
    });
    target.mAttachmentView = Utils.findRequiredViewAsType(source, R.id.iv_attachment, "field 'mAttachmentView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.iv_attachment_delete, "field 'mDeleteAttachmentView' and method 'removeAttachment'");
    target.mDeleteAttachmentView = Utils.castView(view, R.id.iv_attachment_delete, "field 'mDeleteAttachmentView'", ImageView.class);
    deleteAttachmentButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.removeAttachment();
      }
    });
    target.mEmailDivider = Utils.findRequiredView(source, R.id.divider_to_gmail, "field 'mEmailDivider'");
    target.mSubjectDivider = Utils.findRequiredView(source, R.id.divider_subject, "field 'mSubjectDivider'");
    target.mRepeatDivider = Utils.findRequiredView(source, R.id.divider_repeat, "field 'mRepeatDivider'");
    // Toggles use a checked-change listener instead of a click listener, so smsToggled receives
    // the new state; it also fires when the checked state is changed from code.
    view = Utils.findRequiredView(source, R.id.toggle_sms, "field 'mSmsToggle' and method 'smsToggled'");
    target.mSmsToggle = Utils.castView(view, R.id.toggle_sms, "field 'mSmsToggle'", ToggleButton.class);
    smsToggleView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.smsToggled(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.toggle_twitter, "field 'mTwitterToggle' and method 'twitterToggled'");
    target.mTwitterToggle = Utils.castView(view, R.id.toggle_twitter, "field 'mTwitterToggle'", ToggleButton.class);
    twitterToggleView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.twitterToggled(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.toggle_gmail, "field 'mGmailToggle' and method 'gmailToggled'");
    target.mGmailToggle = Utils.castView(view, R.id.toggle_gmail, "field 'mGmailToggle'", ToggleButton.class);
    gmailToggleView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.gmailToggled(isChecked);
      }
    });
    target.mNetworksView = Utils.findRequiredViewAsType(source, R.id.compose_networks, "field 'mNetworksView'", LinearLayout.class);
    target.mNetworksDivider = Utils.findRequiredView(source, R.id.networks_divider, "field 'mNetworksDivider'");
    // The send button has no field on the activity; it is looked up only to attach sendMessage and
    // is held so unbind can detach it.
    view = Utils.findRequiredView(source, R.id.fab_compose, "method 'sendMessage'");
    sendButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.sendMessage();
      }
    });
  }

  @Override
  public void unbind() {
    ComposeActivity target = this.target;
    // target is cleared before the fields are reset, so a second unbind throws instead of touching
    // an activity that was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneContactView = null;
    target.mEmailContactView = null;
    target.mSubjectView = null;
    target.mMessageView = null;
    target.mCounterView = null;
    target.mRepetitionView = null;
    target.mRepeatButton = null;
    target.mDateButton = null;
    target.mTimeButton = null;
    target.mAttachmentView = null;
    target.mDeleteAttachmentView = null;
    target.mEmailDivider = null;
    target.mSubjectDivider = null;
    target.mRepeatDivider = null;
    target.mSmsToggle = null;
    target.mTwitterToggle = null;
    target.mGmailToggle = null;
    target.mNetworksView = null;
    target.mNetworksDivider = null;

    // Listeners are removed through the remembered views, because the activity fields are already
    // null at this point; the casts match the CompoundButton casts used when binding.
    repeatButtonView.setOnClickListener(null);
    repeatButtonView = null;
    dateButtonView.setOnClickListener(null);
    dateButtonView = null;
    timeButtonView.setOnClickListener(null);
    timeButtonView = null;
    deleteAttachmentButtonView.setOnClickListener(null);
    deleteAttachmentButtonView = null;
    ((CompoundButton) smsToggleView).setOnCheckedChangeListener(null);
    smsToggleView = null;
    ((CompoundButton) twitterToggleView).setOnCheckedChangeListener(null);
    twitterToggleView = null;
    ((CompoundButton) gmailToggleView).setOnCheckedChangeListener(null);
    gmailToggleView = null;
    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
  }
}
