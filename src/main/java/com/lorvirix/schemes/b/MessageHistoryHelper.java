/*
 * Keeps a log of messages in its own SQLite file, separate from the pending-message store, through
 * a shared helper instance. insertMessage copies a DelayedMessage into a table that has no delay,
 * request-code or repetition columns. getAllMessages rebuilds messages by column position, and
 * clearHistory empties the table.
 */
package com.lorvirix.schemes.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.model.Network;

import java.util.ArrayList;

public class MessageHistoryHelper extends SQLiteOpenHelper {

    /**
     * Created once from the application context by getInstance, whose synchronized lock keeps
     * concurrent first calls from making two helpers.
     */
    private static MessageHistoryHelper instance;

    private MessageHistoryHelper(Context context) {
        super(context, "MessageHistory.db", null, 1);
    }

    public static synchronized MessageHistoryHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MessageHistoryHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // getAllMessages uses these positions: 0 _id, 1 contact, 2 number, 3 message, 4 subject, 5
        // attachment, 6 time, 7 type. Time and type sit one place earlier than in the
        // pending-message table.
        db.execSQL("CREATE TABLE Messages("
                + "_id INTEGER PRIMARY KEY, "
                + "contact TEXT, "
                + "number TEXT, "
                + "message TEXT, "
                + "subject TEXT, "
                + "attachment TEXT, "
                + "time TEXT, "
                + "type TEXT);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {

    }

    /**
     * Only the fields that have a column are kept. The delay, request code and repetitions are
     * dropped.
     */
    public void insertMessage(DelayedMessage message) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        // A null _id lets SQLite assign the next row id.
        values.put("_id", (String) null);
        values.put("contact", message.getDisplayName());
        values.put("number", message.getRecipient());
        values.put("message", message.getMessage());
        values.put("time", message.getSendTime());
        values.put("type", message.getNetwork().getLabel());
        values.put("subject", message.getSubject());
        values.put("attachment", message.getAttachment());

        db.insert("Messages", null, values);

    }

    public ArrayList<DelayedMessage> getAllMessages() {
        ArrayList<DelayedMessage> messages = new ArrayList<>();
        DelayedMessage msg;

        Cursor c = getReadableDatabase().query("Messages", null, null, null, null, null, null);

        // The finally block closes the cursor even if reading a row throws.
        try {

            Network[] networks = Network.values();

            while (c.moveToNext()) {
                msg = new DelayedMessage();
                msg.setId(c.getInt(0));
                msg.setContactName(c.getString(1));
                msg.setRecipient(c.getString(2));
                msg.setMessage(c.getString(3));
                msg.setSubject(c.getString(4));
                msg.setAttachment(c.getString(5));
                msg.setSendTime(c.getLong(6));

                for (Network n : networks) {
                    // If no Network label equals the stored type, the network stays as
                    // DelayedMessage initially has it.
                    if (n.getLabel().equals(c.getString(7))) msg.setNetwork(n);
                }

                messages.add(msg);
            }

        } finally {
            c.close();
        }

        return messages;
    }

    /**
     * Deletes every row but keeps the table. After close, the next getWritableDatabase or
     * getReadableDatabase call on the shared helper opens the database again.
     */
    public void clearHistory() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Messages", null, null);
        db.close();
    }
}
