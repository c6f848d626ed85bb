/*
 * Robolectric tests of the setup wizard's Twitter and Gmail pages, run on a real SetupActivity.
 * Each test builds the activity itself, after storing any preferences it needs. Each test reaches
 * a page's views through page(), which switches the pager, runs the main looper and finds that
 * page's fragment.
 */
package com.lorvirix.schemes.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvirix.schemes.LoginActivities.GmailLoginActivity;
import com.lorvirix.schemes.LoginActivities.TwitterWebViewActivity;
import com.lorvirix.schemes.R;
import com.lorvirix.schemes.TestSupport;
import com.lorvirix.schemes.settings.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The wizard's Twitter and Gmail pages. */
@RunWith(RobolectricTestRunner.class)
public class SetupPageTest {

    private SetupActivity setup;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    /**
     * Moves the pager to number, then returns the view of the fragment whose getPage() equals it.
     * Every fragment in the manager is cast to SetupPageFragment, and a page the pager has not
     * created fails with an AssertionError.
     */
    private View page(int number) {
        setup.mPager.setCurrentItem(number);
        // Runs work queued on the main looper so the page change and its fragments are in place
        // before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : setup.getSupportFragmentManager().getFragments()) {
            if (((SetupPageFragment) fragment).getPage() == number) return fragment.getView();
        }
        throw new AssertionError("no page " + number);
    }

    @Test
    public void loginButtonsOpenTheLoginsAndGmailAsksForAccountsFirst() {
        setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals(View.GONE, page(0).findViewById(R.id.bLoginCurrent).getVisibility());

        page(1).findViewById(R.id.bLoginCurrent).performClick();
        // Takes this recorded start out of the queue, so the call further down returns the Gmail
        // start instead.
        Intent twitter = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(TwitterWebViewActivity.class.getName(), twitter.getComponent().getClassName());
        // The login's result reaches the wizard: Twitter's page keeps "Next".
        shadowOf(setup).receiveResult(twitter, Activity.RESULT_OK, new Intent());
        // Leaving page 1 and coming back checks the Next button as it stands on re-entering
        // Twitter's page after the result.
        page(2);
        page(1);
        assertEquals(setup.getString(R.string.next), setup.nextButton.getText().toString());

        page(2).findViewById(R.id.bLoginCurrent).performClick();
        assertEquals(Manifest.permission.GET_ACCOUNTS,
                shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Robolectric does not deliver the permission result by itself; 0 is
        // PackageManager.PERMISSION_GRANTED.
        setup.onRequestPermissionsResult(shadowOf(setup).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{0});
        ShadowActivity.IntentForResult gmail = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(GmailLoginActivity.class.getName(), gmail.intent.getComponent().getClassName());
        assertEquals(6, gmail.requestCode);
    }

    @Test
    public void loggedInNetworkShowsItsUser() {
        UserPreferences prefs = new UserPreferences(RuntimeEnvironment.getApplication());
        prefs.setTwitterLoggedIn(true);
        prefs.setTwitterUsername("standin_user");
        // Built only after the preferences are stored, so the wizard starts with Twitter logged in
        // as that user.
        setup = Robolectric.buildActivity(SetupActivity.class).setup().get();

        View twitter = page(1);
        assertEquals("standin_user", ((TextView) twitter.findViewById(R.id.tvWizardUser)).getText().toString());
        Button login = twitter.findViewById(R.id.bLoginCurrent);
        assertEquals(setup.getString(R.string.loggedin), login.getText().toString());
        assertFalse(login.isClickable());
    }
}
