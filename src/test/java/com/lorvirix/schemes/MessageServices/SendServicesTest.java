/*
 * Robolectric tests follow a message from its alarm to its result: each test schedules or stores a
 * message, then fireAlarm takes the next alarm from the shadow AlarmManager, checks which service
 * its PendingIntent names and starts that service with the saved intent. The services do their
 * work on other threads, so tests wait through TestSupport.waitFor until lastResult finds a
 * "com.lorvirix.schemes.MAIN" broadcast or a notification appears. Assertions then read the shadow
 * SmsManager, the tweets received by TwitterStandIn, the history and message stores, the result's
 * extras and any alarm set again. One test sends BOOT_COMPLETED and builds BootService from the
 * service start it causes, to check the restored alarms. PhoneSmsManager is registered through
 * @Config so that texts can be split into parts.
 */
package com.lorvirix.schemes.MessageServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.lorvirix.schemes.BootService;
import com.lorvirix.schemes.IntentKeys;
import com.lorvirix.schemes.TestSupport;
import com.lorvirix.schemes.b.MessageDatabaseHelper;
import com.lorvirix.schemes.b.MessageHistoryHelper;
import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.model.Network;
import com.lorvirix.schemes.settings.AuthPreferences;
import com.lorvirix.schemes.settings.UserPreferences;
import com.lorvirix.schemes.utils.MessageScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter.TwitterStandIn;

/** The alarm fires: each service is started with the intent its alarm holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SendServicesTest.PhoneSmsManager.class)
public class SendServicesTest {

    /** Robolectric has no telephony stack to split a text: a phone's 153 characters a part. */
    @Implements(SmsManager.class)
    public static class PhoneSmsManager extends ShadowSmsManager {
        /**
         * Cuts the text every 153 characters: 400 characters give parts of 153, 153 and 94, and an
         * empty text gives an empty list because the loop never runs.
         */
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 153)
                parts.add(text.substring(i, Math.min(text.length(), i + 153)));
            return parts;
        }
    }

    private Application app;
    private MessageDatabaseHelper store;
    /**
     * The shadow of the AlarmManager: fireAlarm takes alarms from it, and tests read the alarms
     * that a service sets again.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        store = MessageDatabaseHelper.getInstance(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private DelayedMessage message(String recipient, String text, long sendTime) {
        // The contact name copies the recipient; tweets pass null for both.
        DelayedMessage message = new DelayedMessage();
        message.setRecipient(recipient);
        message.setContactName(recipient);
        message.setMessage(text);
        message.setSendTime(sendTime);
        return message;
    }

    /** Starts the service that the message's alarm names, with the alarm's own intent. */
    private void fireAlarm(Class<? extends Service> type) {
        // getNextScheduledAlarm removes the alarm it returns from the shadow's list, so after a
        // firing the next call sees only alarms set since.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Checks that the alarm names the expected service before starting it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // create and then startCommand run onCreate and onStartCommand, with flags 0 and start id
        // 1 as for a first start.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent lastResult() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The search starts from the newest broadcast, so a test sees the latest result; it
        // returns null until one arrives, which is what waitFor polls on.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.lorvirix.schemes.MAIN".equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void smsDueNowIsSentRecordedAndDeleted() throws Exception {
        // Due one second ahead; the test fires the alarm itself instead of waiting for it.
        DelayedMessage sms = message("+15551234567", "Happy birthday", System.currentTimeMillis() + 1000);
        new MessageScheduler(app).scheduleSms(sms);

        fireAlarm(MessageService.class);
        TestSupport.waitFor(() -> lastResult() != null);

        assertEquals("+15551234567", shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The text is under 153 characters, so PhoneSmsManager gives one part, and joining the
        // parts gives the text back whole.
        assertEquals("Happy birthday", String.join("", shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getParts()));
        assertEquals("Happy birthday", MessageHistoryHelper.getInstance(app).getAllMessages().get(0).getMessage());
        assertEquals(0, store.getMessageCount());
        assertEquals("Message sent", lastResult().getStringExtra("msg_sent"));
        assertEquals(sms.getId(), lastResult().getIntExtra("id", -1));
        // With a default of true, a missing extra fails the check, not only a wrong value.
        assertFalse(lastResult().getBooleanExtra("repeating", true));
    }

    @Test
    public void repeatingTweetReachesTwitterAndIsScheduledAgain() throws Exception {
        TwitterStandIn twitter = TwitterStandIn.start();
        AuthPreferences auth = new AuthPreferences(app);
        auth.setAccessKey("access-key");
        auth.setAccessSecret("access-secret");
        long day = TimeUnit.DAYS.toMillis(1);
        long sendTime = System.currentTimeMillis() + 1000;
        // The send time in the text makes the status unique to this run, and the last tweet
        // received is compared with it.
        DelayedMessage tweet = message(null, "Weekly reminder " + sendTime, sendTime);
        tweet.setDelay(day);
        tweet.setRepetitions(3);
        File image = new File(app.getCacheDir(), "photo.jpg");
        // Three bytes are enough for a file to exist at the attachment's URI; the tweet is
        // expected to arrive with media.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        tweet.setAttachment(image.toURI().toString());
        new MessageScheduler(app).scheduleTwitter(tweet);

        fireAlarm(TweetService.class);
        TestSupport.waitFor(() -> lastResult() != null);

        TwitterStandIn.Tweet received = twitter.tweets.get(twitter.tweets.size() - 1);
        assertEquals("Weekly reminder " + sendTime, received.status);
        assertEquals("access-key", received.accessToken);
        assertTrue(received.withMedia);
        // One send counts the repetitions down from 3 to 2, and the next alarm is one delay later:
        // sendTime plus 86,400,000 ms.
        assertEquals(2, store.getMessageById(tweet.getId()).getRepetitions());
        assertEquals(sendTime + day, alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(lastResult().getBooleanExtra("repeating", false));
    }

    /** The app's classes read Robolectric's clock here, which each firing sets to its alarm's time. */
    @Test
    @Config(instrumentedPackages = "com.lorvirix.schemes")
    public void dailySmsIsSentAtEachOfItsTimes() throws Exception {
        long day = TimeUnit.DAYS.toMillis(1);
        // The first time is now, so the first alarm is already due.
        long first = System.currentTimeMillis();
        DelayedMessage sms = message("5551234", "Daily", first);
        sms.setDelay(day);
        sms.setRepetitions(3);
        new MessageScheduler(app).scheduleSms(sms);

        for (int i = 1; i <= 3; i++) {
            // Each pass moves the clock to the next alarm's time: first, then first plus a day,
            // then first plus two days.
            SystemClock.setCurrentTimeMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
            fireAlarm(MessageService.class);
            // A final copy of i for the lambda; the wait ends when the i-th result broadcast has
            // arrived, one for each firing.
            final long results = i;
            TestSupport.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                    .filter(b -> "com.lorvirix.schemes.MAIN".equals(b.getAction())).count() == results);
        }

        java.util.Set<Long> times = new java.util.HashSet<>();
        for (DelayedMessage sent : MessageHistoryHelper.getInstance(app).getAllMessages()) times.add(sent.getSendTime());
        // A set, so the history's order does not matter, while each of the three times must be
        // there.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(first, first + day, first + 2 * day)), times);
        assertEquals(0, store.getMessageCount());
        // After the third send no repetitions remain: the row is gone and no alarm is set again.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void lastRepetitionDeletesTheRow() throws Exception {
        TwitterStandIn.start();
        DelayedMessage tweet = message(null, "Last one", System.currentTimeMillis() + 1000);
        tweet.setDelay(TimeUnit.DAYS.toMillis(7));
        // One repetition left, so this send is the last.
        tweet.setRepetitions(1);
        new MessageScheduler(app).scheduleTwitter(tweet);
        new AuthPreferences(app).setAccessKey("access-key");

        fireAlarm(TweetService.class);
        TestSupport.waitFor(() -> lastResult() != null);

        // The last send deletes the row, and the result reports that nothing repeats.
        assertEquals(0, store.getMessageCount());
        assertFalse(lastResult().getBooleanExtra("repeating", true));
    }

    @Test
    public void unsentEmailIsReportedAndKept() throws Exception {
        // Only a Gmail username is stored before the send.
        new UserPreferences(app).setGmailUsername("me@gmail.example");
        DelayedMessage mail = message("you@mail.example", "Body", System.currentTimeMillis() + 1000);
        mail.setSubject("Subject");
        new MessageScheduler(app).scheduleGmail(mail);

        fireAlarm(GmailService.class);
        TestSupport.waitFor(() -> lastResult() != null);

        // The email is expected to be reported as not sent, to stay in the store and to stay out
        // of the history.
        assertEquals("Not sent", lastResult().getStringExtra("msg_sent"));
        assertEquals(1, store.getMessageCount());
        assertTrue(MessageHistoryHelper.getInstance(app).getAllMessages().isEmpty());
    }

    @Test
    public void sendingNotifiesWhenNotificationsAreOn() throws Exception {
        // With notifications on, the send is expected to post one, so the test waits on the
        // notification instead of on a broadcast.
        new UserPreferences(app).setNotifsEnabled(true);
        new MessageScheduler(app).scheduleSms(message("5551234", "Hi", System.currentTimeMillis() + 1000));

        android.app.NotificationManager manager =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        fireAlarm(MessageService.class);
        TestSupport.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());

        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.lorvirix.schemes.MainActivity", open.getComponent().getClassName());
        // The extra's default is false, so only an extra set to true passes.
        assertTrue(open.getBooleanExtra("Alarm", false));
    }

    @Test
    public void bootRestoresEveryAlarmAndFastForwardsRepeatingOnes() throws Exception {
        long now = System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        // Both messages are stored directly and no alarm is scheduled; BootService is expected to
        // set the alarms from the stored rows.
        DelayedMessage once = message("5551234", "Later", now + day);
        once.setNetwork(Network.SMS);
        once.setRequestCode(11);
        // First due three days ago plus one second, daily, with 5 repetitions: three whole days
        // have passed, so the expected next time is now minus 3 days plus 1000 plus 3 days, that
        // is now plus 1000.
        DelayedMessage daily = message("you@mail.example", "Daily", now - 3 * day + 1000);
        daily.setNetwork(Network.GMAIL);
        daily.setDelay(day);
        daily.setRepetitions(5);
        daily.setRequestCode(12);
        store.insertMessage(once);
        store.insertMessage(daily);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is expected to start BootService; the test waits for that start
        // request and then builds the service from its intent.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(BootService.class.getName(), boot.getComponent().getClassName());
        // Only create is called, so the expected alarms must be set during onCreate.
        Robolectric.buildService(BootService.class, boot).create();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        long[] times = {scheduled.get(0).getTriggerAtMs(), scheduled.get(1).getTriggerAtMs()};
        // Sorted, because the order of the shadow's alarms is not part of the check.
        java.util.Arrays.sort(times);
        assertEquals(now - 3 * day + 1000 + 3 * day, times[0]);
        assertEquals(now + day, times[1]);
        // Checks that the first alarm's intent carries the message id under IntentKeys.SCHEME_ID.
        assertNotNull(shadowOf(scheduled.get(0).operation).getSavedIntent().getExtras().get(IntentKeys.SCHEME_ID));
    }
}
