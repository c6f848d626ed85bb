package com.lorvirix.schemes.MessageServices;

import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.settings.AuthPreferences;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Tweets a scheduled message, with its image when it has one, as the logged-in user. The consumer
 * key and the API address come from twitter4j's own configuration.
 */
public class TweetService extends SendService {

    public TweetService() {
        super("TweetService");
    }

    @Override
    void send(DelayedMessage message) throws Exception {
        AuthPreferences auth = new AuthPreferences(this);
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthAccessToken(new AccessToken(auth.getAccessKey(), auth.getAccessSecret()));

        StatusUpdate update = new StatusUpdate(message.getMessage());
        File attachment = attachmentOf(message);
        if (attachment != null) update.setMedia(attachment);
        twitter.updateStatus(update);
    }
}
