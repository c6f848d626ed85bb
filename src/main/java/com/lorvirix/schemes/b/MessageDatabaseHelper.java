/*
 * Persists scheduled messages in a SQLite table through a single shared helper. insertMessage
 * writes a DelayedMessage into named columns, and the read methods rebuild DelayedMessage objects
 * by fixed column position, so the column order in onCreate and the reader indices must stay in
 * step. The network is stored as its label text and matched back against Network.values().
 * decrementRepetitions counts down a message's remaining sends and deletes the row when the last
 * one is used, and the database version also gates a one-time preference migration in onUpgrade.
 */
package com.lorvirix.schemes.b;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.lorvirix.schemes.model.DelayedMessage;
import com.lorvirix.schemes.model.Network;

import java.util.ArrayList;
import java.util.List;

public class MessageDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The single shared instance is built from the application context, so it does not hold on to
     * an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static MessageDatabaseHelper instance;

    /**
     * Needed in onUpgrade, which receives only the database, to reach the default shared
     * preferences.
     */
    private Context appContext;

    private MessageDatabaseHelper(Context context) {
        super(context, "MessageStorage.db", null, 13);
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; later calls ignore their
     * context argument.
     */
    public static synchronized MessageDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Readers use these positions: 0 _id, 1 contact, 2 number, 3 message, 4 subject, 5
        // attachment, 6 date, 7 time, 8 type, 9 requestCode, 10 repetitions.
        db.execSQL("CREATE TABLE Messages("
                + "_id INTEGER PRIMARY KEY, "
                + "contact TEXT, "
                + "number TEXT, "
                + "message TEXT, "
                + "subject TEXT, "
                + "attachment TEXT, "
                + "date TEXT, "
                + "time TEXT, "
                + "type TEXT, "
                + "requestCode TEXT, "
                + "repetitions TEXT);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for every upgrade from a version below 13, for example 12 to 13. A new install at
        // 13 goes through onCreate instead, which already has the repetitions column.
        if (newVersion > oldVersion && oldVersion < 13) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
            // migrate the old stored theme preference to the night mode setting
            if (pref.getInt("Theme", 0) == 2131427461) {
                SharedPreferences.Editor prefsEditor = pref.edit();
                prefsEditor.putInt("nightMode", AppCompatDelegate.MODE_NIGHT_YES);
                prefsEditor.apply();
            }
            // ADD COLUMN appends repetitions after the existing columns; the readers look for it
            // at position 10.
            db.execSQL("ALTER TABLE Messages ADD COLUMN repetitions TEXT");
        }
    }

    public int insertMessage(DelayedMessage message) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        // The columns do not all match the getters by name: "contact" holds getDisplayName(),
        // "number" holds getRecipient() and "date" holds getDelay(). Readers rely on this mapping.
        values.put("_id", (String) null);
        values.put("contact", message.getDisplayName());
        values.put("number", message.getRecipient());
        values.put("message", message.getMessage());
        values.put("date", message.getDelay());
        values.put("time", message.getSendTime());
        values.put("type", message.getNetwork().getLabel());
        values.put("subject", message.getSubject());
        values.put("attachment", message.getAttachment());
        values.put("requestCode", message.getRequestCode());
        values.put("repetitions", message.getRepetitions());

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and the long is narrowed
        // to int for callers.
        long result = db.insert("Messages", null, values);

        Log.d("MessageHelper", "addMessage: " + (int) result);

        return (int) result;
    }

    public ArrayList<DelayedMessage> getAllMessages() {
        ArrayList<DelayedMessage> messages = new ArrayList<>();
        DelayedMessage msg;
        // Passing null for the columns selects every column in table order, which the positional
        // getters below depend on.
        Cursor c = getReadableDatabase().query("Messages", null, null, null, null, null, null);

        Network[] networks = Network.values();

        Log.d("MessageHelper", "getMessages: " + c.getCount());

        while (c.moveToNext()) {
            msg = new DelayedMessage();
            msg.setId(c.getInt(0));
            msg.setContactName(c.getString(1));
            msg.setRecipient(c.getString(2));
            msg.setMessage(c.getString(3));
            msg.setSubject(c.getString(4));
            msg.setAttachment(c.getString(5));
            // Text columns are read back as numbers here: date as the delay, time as the send time
            // and repetitions as an int.
            msg.setDelay(c.getLong(6));
            msg.setSendTime(c.getLong(7));
            msg.setRepetitions(c.getInt(10));

            for (Network n : networks) {
                // Each Network whose label equals the stored type is set. If none matches, the
                // message keeps whatever network DelayedMessage starts with.
                if (n.getLabel().equals(c.getString(8))) msg.setNetwork(n);
            }

            msg.setRequestCode(c.getInt(9));

            messages.add(msg);
        }

        c.close();

        return messages;
    }

    public ArrayList<DelayedMessage> getMessagesByType(String messageType) {
        ArrayList<DelayedMessage> messages = new ArrayList<>();
        DelayedMessage msg;
        // Uses the same row mapping as getAllMessages, limited to rows whose type text equals
        // messageType, for example a Network label.
        Cursor c = getReadableDatabase().query("Messages", null, "type=?", new String[]{messageType}, null, null, null);

        Network[] networks = Network.values();

        Log.d("MessageHelper", "getMessages: " + c.getCount());

        while (c.moveToNext()) {
            msg = new DelayedMessage();
            msg.setId(c.getInt(0));
            msg.setContactName(c.getString(1));
            msg.setRecipient(c.getString(2));
            msg.setMessage(c.getString(3));
            msg.setSubject(c.getString(4));
            msg.setAttachment(c.getString(5));
            msg.setDelay(c.getLong(6));
            msg.setSendTime(c.getLong(7));
            msg.setRepetitions(c.getInt(10));

            for (Network n : networks) {
                if (n.getLabel().equals(c.getString(8))) msg.setNetwork(n);
            }

            msg.setRequestCode(c.getInt(9));

            messages.add(msg);
        }

        c.close();

        return messages;
    }

    public DelayedMessage getMessageById(int id) {
        // When no row has this id, this empty DelayedMessage is returned rather than null.
        DelayedMessage msg = new DelayedMessage();
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.query("Messages", null, "_id=?", new String[]{String.valueOf(id)}, null,
                null, null);

        Network[] networks = Network.values();

        if (c.moveToNext()) {
            msg = new DelayedMessage();
            msg.setId(c.getInt(0));
            msg.setContactName(c.getString(1));
            msg.setRecipient(c.getString(2));
            msg.setMessage(c.getString(3));
            msg.setSubject(c.getString(4));
            msg.setAttachment(c.getString(5));
            msg.setDelay(c.getLong(6));
            msg.setSendTime(c.getLong(7));
            msg.setRepetitions(c.getInt(10));

            for (Network n : networks) {
                if (n.getLabel().equals(c.getString(8))) msg.setNetwork(n);
            }

            msg.setRequestCode(c.getInt(9));
        }

        c.close();

        return msg;
    }

    public int getMessageCount() {
        SQLiteDatabase db = getWritableDatabase();
        String countQuery = "SELECT  * FROM Messages";
        Cursor cursor = db.rawQuery(countQuery, null);
        // Counts by loading every row and taking the cursor size.
        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    public void deleteMessage(int msgId) {

        SQLiteDatabase db = getWritableDatabase();

        // rows is 0 when no message has this id.
        int rows = db.delete("Messages", "_id=?", new String[]{String.valueOf(msgId)});

        Log.v("MessageHelper", String.valueOf(rows));
    }

    /**
     * Returns true when the row was deleted because this was its last repetition, and false when
     * the count was lowered.
     */
    public boolean decrementRepetitions(int id) {
        SQLiteDatabase db = getWritableDatabase();

        Cursor c = db.query("Messages", new String[]{"repetitions"}, "_id=?",
                new String[]{String.valueOf(id)}, null, null, null);

        // The id must name an existing row, because the first row is read without checking that
        // one was found.
        c.moveToFirst();
        int repetitions = c.getInt(0);

        Log.d("MessageHelper", "decrementRepetitions: " + repetitions);

        c.close();

        // A stored 1 removes the row. Any other value is lowered by one, so 3 becomes 2 and false
        // is returned.
        if (repetitions == 1) {
            deleteMessage(id);
            return true;
        } else {

            ContentValues cv = new ContentValues();
            cv.put("repetitions", repetitions - 1);

            db.update("Messages", cv, "_id=?", new String[]{String.valueOf(id)});

            return false;
        }
    }

    public List<Integer> getRequestCodes() {
        List<Integer> codes = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // Collects one code per stored message, duplicates included, in the order the query
        // returns them.
        Cursor cursor = db.query("Messages", new String[]{"requestCode"}, null, null, null, null, null);

        while (cursor.moveToNext()) {
            // requestCode is stored as text from getRequestCode() and is read back here as an int.
            codes.add(cursor.getInt(0));
        }

        cursor.close();

        return codes;
    }

    /**
     * True when any pending message has this attachment in its attachment column, which
     * insertMessage fills from getAttachment().
     */
    public boolean hasAttachment(String attachment) {
        SQLiteDatabase db = getReadableDatabase();

        // Only the row count matters, so the single requestCode column is fetched just to count
        // matching rows.
        Cursor cursor = db.query("Messages", new String[]{"requestCode"}, "attachment=?",
                new String[]{String.valueOf(attachment)}, null, null, null);

        boolean hasAttachment = cursor != null && cursor.getCount() != 0;

        if (cursor != null) {
            cursor.close();
        }

        return hasAttachment;
    }
}
