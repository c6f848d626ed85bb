/*
 * Robolectric tests of ComposeActivity's Twitter and Gmail toggles. Checking a toggle starts a
 * login activity for result, and the test builds that activity from the captured intent and drives
 * it. returnResult then hands the login's result back to compose. Each test checks the toggle
 * state, the stored preferences and, for Gmail, whether the mail fields show.
 */
package com.lorvirix.schemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.lorvirix.schemes.LoginActivities.GmailLoginActivity;
import com.lorvirix.schemes.LoginActivities.TwitterWebViewActivity;
import com.lorvirix.schemes.settings.AuthPreferences;
import com.lorvirix.schemes.settings.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import twitter.TwitterStandIn;

/** Compose's network toggles open the logins; their results link the network or leave it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Application app;
    private ComposeActivity compose;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // Started in setUp, before compose opens any login.
        TwitterStandIn.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
    }

    /** Hands a finished login's result back to compose, as Android does. */
    private void returnResult(Intent request, Activity login) {
        ShadowActivity shadow = shadowOf(login);
        // Only a finished login has a final result to return.
        assertTrue(login.isFinishing());
        shadowOf(compose).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** The login's WebView: its whole content. */
    private static WebView webView(Activity login) {
        // TwitterWebViewActivity sets the WebView itself as content, so it is the content frame's
        // only child.
        return (WebView) ((android.view.ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Activity startTwitterLogin() throws Exception {
        compose.mTwitterToggle.setChecked(true);
        // Peek leaves the request queued, so the test can take it later with
        // getNextStartedActivityForResult when returning the result.
        Intent request = shadowOf(compose).peekNextStartedActivityForResult().intent;
        assertEquals(TwitterWebViewActivity.class.getName(), request.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(TwitterWebViewActivity.class, request).setup().get();
        WebView web = webView(login);
        // RequestTokenTask runs in the background; the wait ends once the authorisation URL has
        // been loaded.
        TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return login;
    }

    @Test
    public void twitterLoginFollowsTheAuthorisationAndLinksTwitter() throws Exception {
        Activity login = startTwitterLogin();
        WebView web = webView(login);

        // The authorisation page, as the WebView loads it: it approves and redirects to the callback.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the callback URL with
        // the verifier, can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String callback = page.getHeaderField("Location");
        // Given to the client as the WebView would; true shows the callback was caught and the
        // access token exchange started.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        // AccessTokenTask finishes the activity when the exchange completes.
        TestSupport.waitFor(login::isFinishing);

        returnResult(shadowOf(compose).getNextStartedActivityForResult().intent, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(compose.mTwitterToggle.isChecked());
        // The stored access key comes from the access token exchange, not the request token.
        assertTrue(new AuthPreferences(app).getAccessKey().startsWith("access-"));
        assertTrue(new UserPreferences(app).isTwitterLoggedIn());
        assertEquals(TwitterStandIn.SCREEN_NAME, new UserPreferences(app).getTwitterUsername());
    }

    @Test
    public void backingOutOfTwitterLeavesItUnlinked() throws Exception {
        Activity login = startTwitterLogin();
        // Back finishes the login with the RESULT_CANCELED set in onCreate.
        login.onBackPressed();

        returnResult(shadowOf(compose).getNextStartedActivityForResult().intent, login);
        // A cancelled login leaves the toggle unchecked.
        assertFalse(compose.mTwitterToggle.isChecked());
        assertFalse(new UserPreferences(app).isTwitterLoggedIn());
        // After the one login request is taken, no further activity was started.
        assertNull(shadowOf(compose).getNextStartedActivityForResult());
    }

    private Activity gmailLogin(int chooserResult) {
        // Adds the Google account whose name the chooser result carries.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.example", "com.google"));
        compose.mGmailToggle.setChecked(true);
        Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(GmailLoginActivity.class.getName(), request.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(GmailLoginActivity.class, request).setup().get();
        // Android's account chooser answers with the account picked, or nothing.
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        // The same intent with the account name comes back for both results; GmailLoginActivity
        // reads it only with RESULT_OK.
        shadowOf(login).receiveResult(chooser, chooserResult,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.example"));
        returnResult(request, login);
        return login;
    }

    @Test
    public void gmailLoginStoresThePickedAccountAndShowsTheMailFields() {
        gmailLogin(Activity.RESULT_OK);

        assertEquals("me@gmail.example", new UserPreferences(app).getGmailUsername());
        assertTrue(new UserPreferences(app).isGmailLoggedIn());
        assertTrue(compose.mGmailToggle.isChecked());
        // Once Gmail is linked, the subject and email fields are shown.
        assertEquals(View.VISIBLE, compose.mSubjectView.getVisibility());
        assertEquals(View.VISIBLE, compose.mEmailContactView.getVisibility());
    }

    @Test
    public void noAccountPickedLeavesGmailUnlinked() {
        gmailLogin(Activity.RESULT_CANCELED);

        assertFalse(new UserPreferences(app).isGmailLoggedIn());
        assertFalse(compose.mGmailToggle.isChecked());
        // The subject field stays hidden while Gmail is unlinked.
        assertEquals(View.GONE, compose.mSubjectView.getVisibility());
        assertNull(shadowOf(compose).getNextStartedActivityForResult());
    }
}
