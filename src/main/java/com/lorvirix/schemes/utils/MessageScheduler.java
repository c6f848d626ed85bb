/*
 * Schedules exact alarms that start a sending service for SMS, Twitter or Gmail messages at their
 * send time, and cancels such alarms. Each scheduleX method sets the message's network and builds
 * an intent for that network's service. It then calls scheduleIntent, which saves the message with
 * a fresh request code and passes its id to the service as an extra. The request code names the
 * alarm's PendingIntent, and cancelling needs the same service class and request code.
 */
package com.lorvirix.schemes.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvirix.schemes.IntentKeys;
import com.lorvirix.schemes.MessageServices.GmailService;
import com.lorvirix.schemes.MessageServices.MessageService;
import com.lorvirix.schemes.MessageServices.TweetService;
import com.lorvirix.schemes.b.MessageDatabaseHelper;
import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.model.Network;

import java.util.List;
import java.util.Random;

public class MessageScheduler {

    private Context context;
    private MessageDatabaseHelper store;

    public MessageScheduler(Context context) {
        // The application context is kept so the scheduler does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.store = MessageDatabaseHelper.getInstance(context);
    }

    /**
     * When store is true, the message gets a fresh request code and its database row id. A send
     * time already past is stored but never scheduled.
     */
    public void scheduleIntent(Intent service, DelayedMessage message, boolean store) {
        // The parameter hides the field, so the database helper is reached as this.store.
        if (store) {
            message.setRequestCode(nextRequestCode());
            message.setId(this.store.insertMessage(message));
        }
        // The service receives the database id, taken from the insert when store is true and from
        // the message otherwise.
        service.putExtra(IntentKeys.SCHEME_ID, message.getId());

        PendingIntent pi = PendingIntent.getService(context, message.getRequestCode(), service,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


            // Only schedule when the message time is still in the future
            if (message.getSendTime() > System.currentTimeMillis()) {
                // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze. Older
                // versions use setExact.
                if (Build.VERSION.SDK_INT >= 23) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, message.getSendTime(), pi);
                } else {
                    am.setExact(AlarmManager.RTC_WAKEUP, message.getSendTime(), pi);
                }
            }
    }

    public void scheduleSms(DelayedMessage message) {
        message.setNetwork(Network.SMS);

        Intent service = new Intent(context, MessageService.class);
        scheduleIntent(service, message, true);
    }

    public void scheduleTwitter(DelayedMessage message) {
        message.setNetwork(Network.TWITTER);

        Intent service = new Intent(context, TweetService.class);
        scheduleIntent(service, message, true);
    }

    public void scheduleGmail(DelayedMessage message) {
        message.setNetwork(Network.GMAIL);

        Intent service = new Intent(context, GmailService.class);
        scheduleIntent(service, message, true);
    }

    /**
     * Draws random codes from 0 to 499 until it finds one not among the codes in the database.
     */
    private int nextRequestCode() {
        Random random = new Random();
        int requestCode = random.nextInt(500);
        List<Integer> requestCodes = store.getRequestCodes();

        while (requestCodes.contains(requestCode)) {
            requestCode = random.nextInt(500);
        }
        return requestCode;
    }

    /**
     * Unlike the adapter's cancelAlarm, this only removes the alarm and leaves the database row
     * and the PendingIntent itself in place.
     */
    public void cancelIntent(Intent service, int requestCode){
        final PendingIntent pi = PendingIntent.getService(
                context, requestCode, service, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }
}
