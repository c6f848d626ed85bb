/*
 * Sends the text by SMS: divideMessage splits it into parts sent as one multipart message, with no
 * sent or delivery intents.
 */
package com.lorvirix.schemes.MessageServices;

import android.telephony.SmsManager;

import com.lorvirix.schemes.model.DelayedMessage;

/**
 * Sends a scheduled SMS; a long text goes in parts.
 */
public class MessageService extends SendService {

    public MessageService() {
        super("MessageService");
    }

    @Override
    void send(DelayedMessage message) {
        SmsManager sms = SmsManager.getDefault();
        sms.sendMultipartTextMessage(message.getRecipient(), null,
                sms.divideMessage(message.getMessage()), null, null);
    }
}
