/*
 * Stores a flat list of contacts, each with a name and an email, in a local SQLite table, and
 * reads back the row count and the emails. Each method opens the database itself and closes it
 * before returning.
 */
package com.lorvirix.schemes.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Map;

public class ContactDatabaseHelper extends SQLiteOpenHelper {

    public ContactDatabaseHelper(Context context) {
        // This is schema version 1, and onUpgrade is empty, so a version change would leave the
        // table untouched.
        super(context, "ContactStorage.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is INTEGER PRIMARY KEY, so inserting a null _id lets SQLite assign the next row id.
        db.execSQL("CREATE TABLE Contacts("
                + "_id INTEGER PRIMARY KEY, "
                + "name TEXT, "
                + "email TEXT);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void insertContacts(ArrayList<Map<String, String>> contacts) {

        SQLiteDatabase db = this.getWritableDatabase();
        // One ContentValues is reused. Each iteration overwrites the same three keys before
        // inserting, so no value carries over between contacts.
        ContentValues values = new ContentValues();

        Cursor cursor = db.rawQuery("SELECT  * FROM Contacts", null);

        for (int i = 0; i < contacts.size(); i++) {
            Map<String, String> contactHash = contacts.get(i);
            // A map without an email or name key puts null into that column.
            String contactEmail = contactHash.get("email");
            String contactName = contactHash.get("name");

            values.put("_id", (String) null);
            values.put("name", contactName);
            values.put("email", contactEmail);

            db.insert("Contacts", null, values);
        }

        cursor.close();

        db.close();
    }


    public int getContactCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery = "SELECT  * FROM Contacts";
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    public String[] getEmails() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  * FROM Contacts";
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<String> emails = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Column 2 is email, following the order id, name, email set in onCreate.
                emails.add(cursor.getString(2));
            } while (cursor.moveToNext());
        }

        String[] emailArray = new String[emails.size()];
        emailArray = emails.toArray(emailArray);
        cursor.close();
        db.close();

        return emailArray;
    }
}
