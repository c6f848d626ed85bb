/*
 * Mails a message from the account stored at Gmail login. A blocking AccountManager call gets an
 * OAuth2 token for the mail scope, and MailSender sends with the account and token. The mail is
 * plain text, or carries the file from attachmentOf when there is one. Any exception reaches
 * SendService, which reports the message as not sent.
 */
package com.lorvirix.schemes.MessageServices;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.settings.UserPreferences;
import com.lorvirix.schemes.utils.MailSender;

import java.io.File;

/**
 * Mails a scheduled message as the logged-in Gmail account, with a token from AccountManager.
 */
public class GmailService extends SendService {

    public GmailService() {
        super("GmailService");
    }

    @Override
    void send(DelayedMessage message) throws Exception {
        String account = new UserPreferences(this).getGmailUsername();
        // Blocking is allowed because send runs on SendService's worker thread.
        String token = AccountManager.get(this).blockingGetAuthToken(
                new Account(account, "com.google"), "oauth2:https://mail.google.com/", true);

        MailSender sender = new MailSender();
        File attachment = attachmentOf(message);
        if (attachment == null) {
            sender.sendTextEmail(message.getSubject(), message.getMessage(), account, token,
                    message.getRecipient());
        } else {
            sender.sendEmailWithAttachment(message.getSubject(), message.getMessage(), account,
                    token, message.getRecipient(), attachment);
        }
    }
}
