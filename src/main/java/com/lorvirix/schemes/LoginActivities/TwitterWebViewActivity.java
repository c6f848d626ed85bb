/*
 * Runs the OAuth 1.0a sign-in in three steps. RequestTokenTask fetches a request token off the
 * main thread and loads its authorisation page into the WebView. The WebView client catches the
 * redirect to CALLBACK_URL and reads its oauth_verifier. AccessTokenTask then trades the request
 * token and verifier for an access token. The twitter and requestToken fields carry state between
 * the steps, so the exchange needs the request step to have finished. Only a successful exchange
 * stores the key, secret and screen name and sets RESULT_OK; a failure or a callback without a
 * verifier finishes cancelled.
 */
package com.lorvirix.schemes.LoginActivities;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvirix.schemes.settings.AuthPreferences;
import com.lorvirix.schemes.settings.UserPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in (OAuth 1.0a): the authorisation page opens in a WebView, and its redirect to the
 * callback carries the verifier that is traded for the access token. The consumer key and the
 * OAuth addresses come from twitter4j's own configuration.
 */
public class TwitterWebViewActivity extends AppCompatActivity {

    /**
     * Sent as the OAuth callback and matched by prefix in the WebView client, so a redirect to it
     * is handled there and not loaded.
     */
    static final String CALLBACK_URL = "schemes://twitter-callback";

    /**
     * Shared by both tasks: twitter is created in onCreate before RequestTokenTask starts, and
     * requestToken is set by RequestTokenTask and read by AccessTokenTask.
     */
    private Twitter twitter;
    private RequestToken requestToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Default result, so finishing early from any step, or pressing back, reports
        // cancellation.
        setResult(RESULT_CANCELED);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other pages, such as the authorisation page itself, load normally in the
                // WebView.
                if (!url.startsWith(CALLBACK_URL)) return false;
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                // A callback without a verifier ends the sign-in with the cancelled result.
                if (verifier == null) {
                    finish();
                } else {
                    new AccessTokenTask().execute(verifier);
                }
                // True tells the WebView not to load the callback URL itself.
                return true;
            }
        });

        twitter = new TwitterFactory().getInstance();
        new RequestTokenTask(webView).execute();
    }

    private class RequestTokenTask extends AsyncTask<Void, Void, String> {
        private final WebView webView;

        RequestTokenTask(WebView webView) {
            this.webView = webView;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Kept in the field because the access token exchange needs the same request
                // token.
                requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                return requestToken.getAuthorizationURL();
            } catch (Exception e) {
                Log.e("TwitterWebViewActivity", "request token", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String url) {
            // A null URL means getting the request token failed, so the activity closes cancelled.
            if (url == null) {
                finish();
            } else {
                webView.loadUrl(url);
            }
        }
    }

    private class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {
        @Override
        protected AccessToken doInBackground(String... verifier) {
            try {
                // verifier[0] is the single value the WebView client passed to execute.
                return twitter.getOAuthAccessToken(requestToken, verifier[0]);
            } catch (Exception e) {
                Log.e("TwitterWebViewActivity", "access token", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(AccessToken token) {
            // A null token means the exchange failed, and the result stays RESULT_CANCELED.
            if (token != null) {
                AuthPreferences auth = new AuthPreferences(TwitterWebViewActivity.this);
                auth.setAccessKey(token.getToken());
                auth.setAccessSecret(token.getTokenSecret());
                UserPreferences prefs = new UserPreferences(TwitterWebViewActivity.this);
                prefs.setTwitterUsername(token.getScreenName());
                prefs.setTwitterLoggedIn(true);
                setResult(RESULT_OK);
            }
            finish();
        }
    }
}
