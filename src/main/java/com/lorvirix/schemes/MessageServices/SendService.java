package com.lorvirix.schemes.MessageServices;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorvirix.schemes.IntentKeys;
import com.lorvirix.schemes.MainActivity;
import com.lorvirix.schemes.R;
import com.lorvirix.schemes.b.MessageDatabaseHelper;
import com.lorvirix.schemes.b.MessageHistoryHelper;
import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.settings.UserPreferences;
import com.lorvirix.schemes.utils.MessageScheduler;

import java.io.File;

/**
 * Started by a message's alarm with its row id. Sends the stored message on a worker thread, then
 * records it in the history and deletes it, or schedules its next repetition, and tells
 * MainActivity the outcome.
 */
public abstract class SendService extends IntentService {

    SendService(String name) {
        super(name);
    }

    /**
     * Throws when the message could not be sent.
     */
    abstract void send(DelayedMessage message) throws Exception;

    @Override
    protected void onHandleIntent(Intent intent) {
        int id = intent.getIntExtra(IntentKeys.SCHEME_ID, -1);
        MessageDatabaseHelper store = MessageDatabaseHelper.getInstance(this);
        DelayedMessage message = store.getMessageById(id);
        // A cancelled message has no row any more.
        if (message.getNetwork() == null) return;

        Intent result = new Intent("com.lorvirix.schemes.MAIN");
        result.putExtra("id", id);
        try {
            send(message);
        } catch (Exception e) {
            Log.e("SendService", "send failed: " + id, e);
            result.putExtra("msg_sent", "Not sent");
            sendBroadcast(result);
            return;
        }
        // The row keeps its first send time: this sending is the last occurrence up to now (as
        // BootService fast-forwards), so history records it and the next one comes after now.
        long now = System.currentTimeMillis();
        while (message.getDelay() != 0L && message.getSendTime() + message.getDelay() <= now)
            message.setSendTime(message.getSendTime() + message.getDelay());
        MessageHistoryHelper.getInstance(this).insertMessage(message);

        // The delay of a repeating message is its interval; the row is deleted with its
        // last repetition.
        boolean repeating = message.getDelay() != 0L && !store.decrementRepetitions(id);
        if (repeating) {
            message.setSendTime(message.getSendTime() + message.getDelay());
            new MessageScheduler(this).scheduleIntent(new Intent(this, getClass()), message, false);
        } else if (message.getDelay() == 0L) {
            store.deleteMessage(id);
        }
        result.putExtra("msg_sent", "Message sent");
        result.putExtra("repeating", repeating);
        sendBroadcast(result);
        notifySent();
    }

    /**
     * Opens MainActivity with its first-message dialog.
     */
    private void notifySent() {
        if (!new UserPreferences(this).isNotifsEnabled()) return;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("schemes",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("Alarm", true);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(1, new NotificationCompat.Builder(this, "schemes")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.message_sent))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }

    /**
     * The attachment column holds a file: URI, or "0" or the nothing drawable's id when there is
     * none (the same rule as MessageAdapter).
     */
    static File attachmentOf(DelayedMessage message) {
        String uri = message.getAttachment();
        if (uri == null || uri.equals(String.valueOf(R.drawable.nothing)) || uri.equals("0"))
            return null;
        return new File(Uri.parse(uri).getPath());
    }
}
