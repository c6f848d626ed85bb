/*
 * Robolectric tests drive MainActivity's list over two stored messages: an SMS with an image
 * attachment and a repeating Twitter message, both scheduled through MessageScheduler in setUp
 * after TestSupport.resetStatics drops the stores of earlier tests. Each test calls start(), which
 * builds the activity, keeps its controller and waits until the adapter holds both messages,
 * because the list fills off the main thread. row() then lays out the RecyclerView at a phone's
 * size so that its child views exist to be read. The tests check row texts, badge and toolbar
 * colors, the drawer's network and History filters, and the cancel and edit buttons of a row's
 * button bar.
 */
package com.lorvirix.schemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.lorvirix.schemes.b.MessageDatabaseHelper;
import com.lorvirix.schemes.b.MessageHistoryHelper;
import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.utils.MessageAdapter;
import com.lorvirix.schemes.utils.MessageScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** MainActivity's list: its rows, the drawer's filters, and a row's cancel and edit buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainListTest {

    /**
     * The application of the current test; setUp calls resetStatics first so that the stores are
     * built again for it.
     */
    private Application app;
    /**
     * The two stored messages, kept so tests can compare rows and intents with their send time and
     * id.
     */
    private DelayedMessage sms;
    private DelayedMessage tweet;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Both send times lie a day past the clock, so each scheduled alarm is still pending when
        // the list loads.
        long tomorrow = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
        // Only the attachment's URI uses this file, and nothing writes photo.jpg itself;
        // writePreview writes the small sml_photo.jpg beside it, which the row's image views are
        // expected to show.
        File image = new File(app.getCacheDir(), "photo.jpg");
        TestSupport.writePreview(app);
        sms = new DelayedMessage();
        sms.setContactName("Mom");
        sms.setRecipient("+15550001111");
        sms.setMessage("Call me");
        sms.setSendTime(tomorrow);
        sms.setAttachment(image.toURI().toString());
        new MessageScheduler(app).scheduleSms(sms);
        tweet = new DelayedMessage();
        tweet.setMessage("Weekly news");
        tweet.setSendTime(tomorrow);
        // A 14-day delay with 3 repetitions: the second row's date text is expected to be
        // recurrence_text_short with 2 and "w", since 14 days make 2 weeks, and the count 3.
        tweet.setDelay(TimeUnit.DAYS.toMillis(14));
        tweet.setRepetitions(3);
        new MessageScheduler(app).scheduleTwitter(tweet);
    }

    /**
     * Set by start() so that a test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Rows read before the list is filled would not exist yet, so start() waits until both
        // messages are in the adapter.
        TestSupport.waitFor(() -> main.messageAdapter.getItemCount() == 2);
        return main;
    }

    /** The list's row views, laid out. */
    private View row(MainActivity main, int position) {
        // RecyclerView creates child views only when it is laid out, so each call measures and
        // lays it out at 1080 by 1920; children are read by index, which follows adapter order
        // while both rows fit unscrolled.
        main.rvMainList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        main.rvMainList.layout(0, 0, 1080, 1920);
        return main.rvMainList.getChildAt(position);
    }

    private String text(View row, int id) {
        // Throws a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachStoredMessage() throws Exception {
        MainActivity main = start();
        // Starting MainActivity is expected to send the licence-check broadcast before any other
        // broadcast of the app.
        assertEquals("com.lorvirix.schemes.licensecheck", shadowOf(app).getBroadcastIntents().get(0).getAction());

        View first = row(main, 0);
        assertEquals("Mom", text(first, R.id.tvMainTo));
        assertEquals("Call me", text(first, R.id.tvMainMsg));
        // Date and time are formatted with the device's own formats, so the test holds no pattern
        // of its own.
        assertEquals(android.text.format.DateFormat.getDateFormat(app).format(sms.getSendTime()),
                text(first, R.id.tvMainDate));
        assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(sms.getSendTime()),
                text(first, R.id.tvMainTime));
        assertEquals(ContextCompat.getColor(app, R.color.sms),
                ((ColorDrawable) first.findViewById(R.id.ivBadge).getBackground()).getColor());
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.ivMainAttachment)).getDrawable());
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.ivMainAttachmentView)).getDrawable());

        View second = row(main, 1);
        // The tweet has no contact name or recipient, and its row is expected to show the
        // network's name instead.
        assertEquals("Twitter", text(second, R.id.tvMainTo));
        assertEquals(app.getString(R.string.recurrence_text_short, 2L, "w", 3), text(second, R.id.tvMainDate));
        assertEquals(ContextCompat.getColor(app, R.color.twitter),
                ((ColorDrawable) second.findViewById(R.id.ivBadge).getBackground()).getColor());

        // Bound again to the message without an image, the row shows none.
        main.messageAdapter.onBindViewHolder((MessageAdapter.MessageViewHolder) main.rvMainList.getChildViewHolder(first), 1);
        // Binding position 1 into the SMS's holder checks that a reused view drops the image it
        // showed before.
        assertNull(((android.widget.ImageView) first.findViewById(R.id.ivMainAttachmentView)).getDrawable());
    }

    @Test
    public void drawerFiltersByNetworkAndShowsHistory() throws Exception {
        MainActivity main = start();

        // The listener is called directly, as a drawer tap would call it, and the filtered list is
        // awaited because it loads off the main thread.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_twitter));
        TestSupport.waitFor(() -> main.messageAdapter.getItemCount() == 1);
        assertEquals("Twitter", main.mToolbar.getTitle().toString());
        assertEquals(ContextCompat.getColor(app, R.color.twitter),
                ((ColorDrawable) main.mToolbar.getBackground()).getColor());
        assertEquals("Weekly news", text(row(main, 0), R.id.tvMainMsg));

        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_all));
        TestSupport.waitFor(() -> main.messageAdapter.getItemCount() == 2);
        assertEquals(app.getString(R.string.all), main.mToolbar.getTitle().toString());

        // The SMS is written straight into the history store, so the History tab should have
        // exactly this one row.
        MessageHistoryHelper.getInstance(app).insertMessage(sms);
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_history));
        // The count alone would also match the one-row Twitter list seen earlier, so the row's
        // text is checked as well.
        TestSupport.waitFor(() -> main.messageAdapter.getItemCount() == 1
                && "Call me".equals(text(row(main, 0), R.id.tvMainMsg)));
        assertEquals(app.getString(R.string.history), main.mToolbar.getTitle().toString());

        // After History, the other tabs' rows open their bar again.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_sms));
        TestSupport.waitFor(() -> "Call me".equals(text(row(main, 0), R.id.tvMainMsg)));
        // On the SMS tab, the click is expected to open the row's button bar.
        row(main, 0).performClick();
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.buttonBar).getVisibility());

        // Back from another screen, the toolbar follows the reloaded list: All.
        controller.pause().resume();
        // Resuming reloads every message, so the title and the primary color are expected to
        // return to All although SMS was the last tab chosen.
        TestSupport.waitFor(() -> main.messageAdapter.getItemCount() == 2);
        assertEquals(app.getString(R.string.all), main.mToolbar.getTitle().toString());
        assertEquals(ContextCompat.getColor(app, R.color.primary),
                ((ColorDrawable) main.mToolbar.getBackground()).getColor());
    }

    @Test
    public void cancelRemovesTheAlarmAndTheRow() throws Exception {
        MainActivity main = start();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One alarm for each scheduled message.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        View first = row(main, 0);
        View second = row(main, 1);
        // Both bars are opened first, so the later steps show that cancelling one row leaves the
        // other open bar working.
        first.performClick();
        second.performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.buttonBar).getVisibility());
        first.findViewById(R.id.bCancel).performClick();

        // Cancel is expected to remove the alarm, the database row and the adapter item together,
        // and to close the clicked row's bar.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(1, MessageDatabaseHelper.getInstance(app).getMessageCount());
        assertEquals(1, main.messageAdapter.getItemCount());
        assertEquals(View.GONE, first.findViewById(R.id.buttonBar).getVisibility());

        // The other open bar then cancels its own message.
        second.findViewById(R.id.bCancel).performClick();
        // With the second message cancelled too, no alarm and no stored message are left.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, MessageDatabaseHelper.getInstance(app).getMessageCount());
    }

    @Test
    public void editOpensComposeWithTheMessage() throws Exception {
        MainActivity main = start();

        View second = row(main, 1);
        second.performClick();
        // The bar has to be open before Edit is clicked.
        second.findViewById(R.id.bEdit).performClick();

        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent is expected to carry the action "editThis" and the message as the
        // parcelable extra "scheme".
        assertEquals("editThis", edit.getAction());
        DelayedMessage scheme = edit.getParcelableExtra("scheme");
        assertEquals(tweet.getId(), scheme.getId());
        assertEquals("Weekly news", scheme.getMessage());
        // A non-zero delay shows that the repeating fields came through the parcel, not only the
        // id and the text.
        assertTrue(scheme.getDelay() != 0);
    }
}
