/*
 * Shows scheduled messages in a RecyclerView list and lets the user cancel or edit them from a
 * button bar that opens under a tapped row. Each row's view holder routes its clicks to this
 * adapter. The adapter then reads the row's hidden id text to find the message, and on cancel it
 * removes the alarm and the database row. The backing list is replaced by setDataSet, which
 * receives database results from background tasks on the main thread. When the list is empty it
 * gets a single placeholder message, so it is never shown as empty.
 */
package com.lorvirix.schemes.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvirix.schemes.BaseActivity;
import com.lorvirix.schemes.ComposeActivity;
import com.lorvirix.schemes.MessageServices.GmailService;
import com.lorvirix.schemes.MessageServices.MessageService;
import com.lorvirix.schemes.MessageServices.TweetService;
import com.lorvirix.schemes.R;
import com.lorvirix.schemes.b.MessageDatabaseHelper;
import com.lorvirix.schemes.b.MessageHistoryHelper;
import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.model.Network;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> implements View.OnClickListener{
    /**
     * Used for resources, drawables, services and activity launches. isPro casts it to
     * BaseActivity, so it must be that activity.
     */
    private Context context;
    private ArrayList<DelayedMessage> messages;
    /**
     * Set to "All" by refresh, "History" by loadHistory, and to the search query by
     * searchMessages. onClick only checks for "History", which keeps the button bar closed.
     */
    private String filter = "All";
    /**
     * Shared by all rows, so it is re-read from the clicked row's actual bar visibility before
     * each use.
     */
    private boolean buttonsVisible = false;

    public MessageAdapter(Context context) {
        this.context = context;

        messages = new ArrayList<>();
    }
    /**
     * Throws NumberFormatException on a non-numeric id. With exactly one message it returns 0
     * without comparing, and it returns -1 when no id matches.
     */
    private int indexOfId(String id){
        // Parsing first means a non-numeric id throws even when the list has one element.
        int targetId = Integer.parseInt(id);
        if(messages.size() == 1) return 0;

        for(int i = 0; i < messages.size(); i++){
            if(messages.get(i).getId() == targetId) return i;
        }

        return -1;
    }


    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.message_item, parent, false);
        return new MessageViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder,
                                                 int position) {
        DelayedMessage msg = messages.get(position);
        // A non-zero delay marks a recurring message. In that case the delay is read as the
        // interval in ms and the repetitions as the repeat count.
        int createMode = msg.getDelay() != 0 ? 1 : 0;
        long sendTime = msg.getSendTime();

        holder.toText.setText(msg.getDisplayName());
        holder.messageText.setText(msg.getMessage());

        // When the send time is not positive, the row shows no time, date, badge or attachment.
        if (sendTime > 0) {

            holder.timeText.setText(formatTime(sendTime));

            if (createMode == 0) {
                holder.dateText.setText(formatDate(sendTime));
            } else {
                long interval = msg.getDelay();
                int repeats = msg.getRepetitions();
                holder.dateText.setText(formatRecurrence(interval, repeats));
            }
            holder.idText.setText(String.valueOf(msg.getId()));

            String attachmentUri = msg.getAttachment();
            // The attachment holds an image URI string. The text of R.drawable.nothing's resource
            // id, or "0", means there is no attachment.
            if (attachmentUri != null && !attachmentUri.equals(String.valueOf(R.drawable.nothing)) && !attachmentUri.equals("0")) {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_attachment);

                if(icon != null && holder.attachmentIcon != null) {
                    holder.attachmentIcon.setImageDrawable(icon);
                }

                // This points at a small variant in the same cache folder, so ".../cache/img.jpg"
                // becomes ".../cache/sml_img.jpg".
                String imageUriString = attachmentUri.replace("cache/", "cache/sml_");
                holder.attachmentImage.setImageURI(Uri.parse(imageUriString));
            } else {
                holder.attachmentIcon.setImageDrawable(null);
                holder.attachmentImage.setImageDrawable(null);
            }

            // The network supplies a colour resource id, which is resolved to an ARGB value here.
            int color = ContextCompat.getColor(context, msg.getNetwork().getColor());
            holder.badgeView.setBackgroundColor(color);
        } else {
            holder.timeText.setText("");
            holder.dateText.setText("");
            holder.badgeView.setBackground(null);
            holder.attachmentIcon.setImageDrawable(null);
            holder.attachmentImage.setImageDrawable(null);

        }

    }

    private String formatTime(long timeToFormat){
        Date time = new Date(timeToFormat);
        return DateFormat.getTimeFormat(context).format(time);
    }
    private String formatDate(long dateToFormat){
        Date date = new Date(dateToFormat);
        return DateFormat.getDateFormat(context).format(date);
    }
    /**
     * Rounds the interval down to whole days and shows it in weeks when it divides by 7. For
     * example, 14 days gives 2 "w" and 10 days gives 10 "d". An interval under one day gives 0
     * days, and because 0 % 7 is 0 it is shown as 0 "w".
     */
    private String formatRecurrence(long ms, int repeats){
        String recurrenceFormat = context.getString(R.string.recurrence_text_short);
        long recurrenceTime = TimeUnit.MILLISECONDS.toDays(ms);
        if(recurrenceTime % 7 == 0) {
            recurrenceTime /= 7;
            return String.format(recurrenceFormat, recurrenceTime, "w", repeats);
        } else {
            return String.format(recurrenceFormat, recurrenceTime, "d", repeats);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onClick(final View view) {
        // Every row shares this listener, so the clicked view's hidden id text is the only link to
        // its message. A row with no id text does not respond.
        String schemeId = ((TextView) view.findViewById(R.id.hiddenid)).getText().toString();

        if (schemeId.isEmpty()) return;

        RelativeLayout buttonBar = view.findViewById(R.id.buttonBar);
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_out);

        this.buttonsVisible = buttonBar.getVisibility() == View.VISIBLE;

        // An open bar is closed by any tap on its row. The code below only runs to open a bar.
        if (buttonsVisible) {
        toggleButtonBar(view);
        } else {
            if (filter.equals("History")) return;
            String time = ((TextView) view.findViewById(R.id.tvMainDate)).getText().toString();

            // An empty date text ends the click, so rows with no send time never open the bar.
            if (time.equals("")) return;

            toggleButtonBar(view);

            // The listeners are replaced on every open. Each looks up its row's position when
            // pressed, since removing another row shifts it.
            view.findViewById(R.id.bCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up by id at press time rather than taken from the
                    // open.
                    int position = indexOfId(schemeId);
                    // This runs before the removal because cancelAlarm reads the message at that
                    // position.
                    cancelAlarm(position);

                    animation.setFillEnabled(false);

                    int sizeBeforeDeletion = messages.size();
                    messages.remove(position);

                    // This row's bar is open, so this call closes it.
                    toggleButtonBar(view);
                    notifyItemRemoved(position);

                    // The list is now empty, so the placeholder is inserted at position 0.
                    if (sizeBeforeDeletion == 1) {
                        addDefaultMessage();
                    }

                }
            });

            view.findViewById(R.id.bEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The id is read again from the view when pressed, so the row's current hidden id
                // is used.
                String id = ((TextView) view.findViewById(R.id.hiddenid)).getText().toString();
                if (id.equals("")) return;
                    DelayedMessage extras = messages.get(indexOfId(id));
                Intent intent = new Intent(context, ComposeActivity.class);
                intent.setAction("editThis");
                intent.putExtra("scheme", extras);
                context.startActivity(intent);
                // The bar closes after the compose activity is started.
                toggleButtonBar(view);
                }
            });


        }
    }

    /**
     * Flips the bar from its actual visibility (buttonsVisible is shared by all rows). The row
     * background must be a TransitionDrawable or the cast throws.
     */
    private void toggleButtonBar(View view) {
        RelativeLayout buttonBar = view.findViewById(R.id.buttonBar);
        this.buttonsVisible = buttonBar.getVisibility() == View.VISIBLE;
        View divider = view.findViewById(R.id.button_divider1);
        // Its first layer is the closed colour. startTransition moves to the second layer over 200
        // ms and reverseTransition goes back.
        TransitionDrawable changeColor = (TransitionDrawable) view.getBackground();

        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_out);

            if (!buttonsVisible) {
                changeColor.startTransition(200);
                view.startAnimation(animation);
                animation.setFillAfter(true);
                animation.setFillEnabled(true);
                buttonBar.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            } else {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.pop_in));
                changeColor.reverseTransition(200);
                buttonBar.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                animation.cancel();
            }
        // This records the state the bar is now in after the flip.
        this.buttonsVisible = !buttonsVisible;


    }

    /**
     * The PendingIntent built here must match the one from MessageScheduler.scheduleIntent. That
     * means the same service class and request code. AlarmManager matches on those and ignores the
     * extras.
     */
    private void cancelAlarm(int position) {
        DelayedMessage msg = messages.get(position);

        int id = msg.getId();
        int requestCode = msg.getRequestCode();
        Network type = msg.getNetwork();

        Intent cancelIntent;
        Context appContext = context.getApplicationContext();
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        if (type == Network.SMS) {
            cancelIntent = new Intent(appContext, MessageService.class);
        } else if (type == Network.TWITTER) {
            cancelIntent = new Intent(appContext, TweetService.class);
        } else if (type == Network.FACEBOOK) {
            // Facebook messages have no alarm to cancel here, so only their database row is
            // deleted.
            MessageDatabaseHelper.getInstance(context).deleteMessage(id);
            return;
        } else if (type == Network.GMAIL) {
            cancelIntent = new Intent(appContext, GmailService.class);
        } else {
            // For a network not listed above, the message stays in the database and only a toast
            // is shown.
            Toast.makeText(appContext, R.string.cancel_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("MainAdapter", "cancelPi: Request: " + requestCode);
        PendingIntent cancelPi = PendingIntent.getService(appContext, requestCode,
                cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(cancelPi);
        cancelPi.cancel();

        MessageDatabaseHelper.getInstance(context).deleteMessage(id);
    }

    public void setFilter(String newFilter) {
        filter = newFilter;
    }

    /**
     * The local list is always passed to setDataSet at the end. For pro users it is still empty,
     * so the placeholder shows until LoadAllTask's result replaces the data. Non-pro users get a
     * single upsell entry instead.
     */
    public void loadHistory() {
        ArrayList<DelayedMessage> messages = new ArrayList<>();
        setFilter("History");
        if (isPro()) {
            new LoadAllTask().execute(new String[0]);
        } else {
            DelayedMessage msg = new DelayedMessage();
            msg.setContactName(context.getString(R.string.pro_only));
            msg.setMessage(context.getString(R.string.click_for_pro));
            messages.add(msg);
        }
        setDataSet(messages);
    }

    /**
     * The list is cleared and notified before the new data arrives. A non-empty argument is then
     * adopted as the adapter's own list, not copied, so later removals change the caller's list
     * too.
     */
    public void setDataSet(ArrayList<DelayedMessage> messages) {
        Log.d("MainAdapter", "setDataSet: NEW DATASET of size " + messages.size());
        this.messages.clear();
        notifyDataSetChanged();

        if (messages.isEmpty()) {
            addDefaultMessage();
        } else {
            this.messages = messages;
            notifyDataSetChanged();
        }
    }

    /**
     * The placeholder has no id, so its hidden id text stays empty, and its row ignores taps.
     */
    private void addDefaultMessage() {
        Log.v("TEST", "DEFAULT MESSAGE");
        DelayedMessage msg = new DelayedMessage();
        msg.setContactName(context.getString(R.string.no_messages));
        msg.setMessage(context.getString(R.string.suggestion_message));

        messages.add(msg);
        notifyItemInserted(0);
    }

    public void searchMessages(String query) {
        setFilter(query);
        SearchTask searchTask = new SearchTask();
        searchTask.execute(new String[]{query});
    }

    /**
     * Removes a #DelayedMessage from the Adapter's dataset by ID.
     * Calls the necessary notify method to re-adjust the RecyclerView
     */
    public void removeById(String id) {
        // The loop keeps running after a removal. Later elements shift down one index, so the
        // element right after a removed one is skipped.
        for (int i = 0; i < messages.size(); i++) {
            DelayedMessage message = messages.get(i);
            // The id is parsed on each pass, so a non-numeric id throws as soon as the list is
            // non-empty.
            if (message.getId() != Integer.parseInt(id)) {
                continue;
            }
            // if message at the specified index has target ID
            messages.remove(message);
            notifyItemRemoved(i);
            if (messages.isEmpty()) {
                addDefaultMessage();
            }
        }
    }

    public void refresh() {
        setFilter("All");
        new SearchTask().execute(new String[]{""});
    }

    /**
     * Implementation of an AsyncTask for pulling and processing Messages from the Database
     */
    class SearchTask extends AsyncTask {

        @Override
        protected ArrayList<DelayedMessage> doInBackground(Object[] params) {
            return this.queryMessages((String[]) params);
        }

        @Override
        protected void onPostExecute(Object messages) {
            deliverResult((ArrayList<DelayedMessage>) messages);
        }

        protected ArrayList<DelayedMessage> queryMessages(String... params) {
            String query = params[0];
            MessageDatabaseHelper store = MessageDatabaseHelper.getInstance(context);
            ArrayList<DelayedMessage> messages;

            // An empty query, as sent by refresh, loads every message. Any other text is passed to
            // the store as a message type.
            if (query.length() == 0) {
                messages = store.getAllMessages();
            } else {
                messages = store.getMessagesByType(query);
            }
            return messages;
        }

        protected void deliverResult(ArrayList<DelayedMessage> messages) {
            super.onPostExecute(messages);
            setDataSet(messages);
        }
    }

    /**
     * Its parameters are ignored, and it reads from the history store instead of the
     * scheduled-message store.
     */
    class LoadAllTask extends SearchTask {
        @Override
        protected ArrayList<DelayedMessage> queryMessages(String... params) {
            MessageHistoryHelper store = MessageHistoryHelper.getInstance(context);
            return store.getAllMessages();
        }
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        TextView toText;
        TextView messageText;
        TextView timeText;
        TextView dateText;
        TextView idText;
        ImageView badgeView;
        ImageView attachmentIcon;
        ImageView attachmentImage;
        View.OnClickListener clickListener;

        public MessageViewHolder(View rootView, View.OnClickListener listener) {
            super(rootView);

            this.rootView = rootView;
            clickListener = listener;

            toText = rootView.findViewById(R.id.tvMainTo);
            messageText = rootView.findViewById(R.id.tvMainMsg);
            timeText = rootView.findViewById(R.id.tvMainTime);
            dateText = rootView.findViewById(R.id.tvMainDate);
            idText = rootView.findViewById(R.id.hiddenid);
            badgeView = rootView.findViewById(R.id.ivBadge);
            attachmentIcon = rootView.findViewById(R.id.ivMainAttachment);
            attachmentImage = rootView.findViewById(R.id.ivMainAttachmentView);

            // The listener is the adapter, which finds the row's child views again through the
            // clicked view.
            rootView.setOnClickListener(clickListener);
        }

    }

    private boolean isPro() {
        // Drawer navigation is the test for pro access. The cast throws if the context is not a
        // BaseActivity.
        return ((BaseActivity) context).usesDrawerNavigation();
    }

}
