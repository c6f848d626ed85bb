/*
 * One Robolectric test starts the app the way a launcher does, from the manifest's launcher
 * intent, and walks a three-page setup wizard, checking the Next and Prev labels on each page and
 * saving each screen through TestSupport.saveScreen. Finishing the wizard is expected to write the
 * first-run flag as false, finish the activity and start MainActivity, which is then built from
 * that intent and awaited until its list shows one row. A second launch in the same test is
 * expected to finish at once and start MainActivity directly.
 */
package com.lorvirix.schemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.lorvirix.schemes.settings.FirstRunKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as a phone does it: the launcher activity of the manifest. Run alone
 * (mvn test -Dtest=StartTest) it is the README's start command; each screen is saved under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent; its component's class is loaded by name and has to be an
        // Activity, or asSubclass throws.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    @Test
    public void firstRunWalksTheWizardToTheListAndLaterStartsSkipIt() throws Exception {
        Activity setup = launch();
        TestSupport.saveScreen(setup, "1-setup-welcome");
        Button next = setup.findViewById(R.id.next_button);
        Button prev = setup.findViewById(R.id.prev_button);
        // The first page has no Prev label.
        assertEquals("", prev.getText().toString());
        assertEquals(setup.getString(R.string.next), next.getText().toString());

        next.performClick();
        // Idling runs the page change and its label updates before the labels are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(setup.getString(R.string.skip), next.getText().toString());
        assertEquals(setup.getString(R.string.prev), prev.getText().toString());
        TestSupport.saveScreen(setup, "2-setup-twitter");
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(setup.getString(R.string.done), next.getText().toString());
        TestSupport.saveScreen(setup, "3-setup-gmail");
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The default is true, so the check passes only if the flag was written as false.
        assertFalse(setup.getSharedPreferences(FirstRunKeys.prefsName, Context.MODE_PRIVATE)
                .getBoolean(FirstRunKeys.firstRunKey, true));
        assertTrue(setup.isFinishing());
        Intent started = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // One row is expected, although this test stores no message.
        TestSupport.waitFor(() -> main.messageAdapter.getItemCount() == 1);
        TestSupport.saveScreen(main, "4-main-list");

        // A second launch, now with the first-run flag written, goes straight to MainActivity.
        Activity again = launch();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
