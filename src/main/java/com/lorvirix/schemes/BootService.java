/*
 * Reloads every stored delayed message when the service is created, hands each one to
 * MessageScheduler again, then stops itself. For each message it picks a target service from the
 * message's network and attaches the message id under IntentKeys.SCHEME_ID. For messages with a
 * non-zero delay, it moves the send time forward past the current time before scheduling. Messages
 * whose network has no matching service are skipped. All the work happens in onCreate, and binding
 * is not supported.
 */
package com.lorvirix.schemes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorvirix.schemes.MessageServices.GmailService;
import com.lorvirix.schemes.MessageServices.MessageService;
import com.lorvirix.schemes.MessageServices.TweetService;
import com.lorvirix.schemes.b.MessageDatabaseHelper;
import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.model.Network;
import com.lorvirix.schemes.utils.MessageScheduler;

import java.util.ArrayList;

public class BootService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        MessageDatabaseHelper dbHelper = MessageDatabaseHelper.getInstance(this);
        if(dbHelper.getMessageCount() == 0) {
            stopSelf();
        }
        ArrayList<DelayedMessage> list = dbHelper.getAllMessages();
        MessageScheduler scheduler = new MessageScheduler(this);

        for(DelayedMessage message : list) {
            Intent i = createIntentForType(message.getNetwork());
            // createIntentForType returns null for any network other than SMS, Twitter or Gmail,
            // so those messages are not rescheduled.
            if(i == null) continue;
            i.putExtra(IntentKeys.SCHEME_ID, message.getId());
            if(message.getDelay() != 0L) {
                long delay = message.getDelay();
                long currentTime = System.currentTimeMillis();

                // Fast forward to next send time.
                long futureTime = message.getSendTime() + delay;
                // Steps forward in whole delays until the time is no longer in the past. For
                // example, send time 1000, delay 500 and now 2600 give 1500, 2000, 2500, then
                // 3000. Because the loop starts from sendTime + delay, a send time already in the
                // future still moves one delay later.
                while(futureTime < currentTime) {
                    futureTime += delay;
                }

                message.setSendTime(futureTime);
            }
            scheduler.scheduleIntent(i, message, false);
        }
        stopSelf();

    }

    private Intent createIntentForType(Network network) {
        if (network == Network.SMS) {
            return new Intent(getApplicationContext(), MessageService.class);
        } else if (network == Network.TWITTER) {
            return new Intent(getApplicationContext(), TweetService.class);
        }
        else if (network == Network.GMAIL) {
            return new Intent(getApplicationContext(), GmailService.class);
        }
        else {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
