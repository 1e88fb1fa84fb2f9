/*
 * Stores and reads key/value messages in the local SQLite messages table. open() builds a
 * MotilityDBHelper with a MessagesContract and keeps the writable database, which every read and
 * write method then uses directly; so open() must run before them, and close() after. Values are
 * always stored as text in the message column and looked up by an exact match on the key column.
 * Booleans go in through toString() and come back through Boolean.valueOf.
 */
package com.syromex.advertising.sdk.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.syromex.advertising.apps.android.baseutils.db.IDBContract;
import com.syromex.advertising.apps.android.baseutils.logging.Logger;

import java.util.LinkedList;
import java.util.List;

public final class MotilityDBAdapter {

    private SQLiteDatabase database;
    private MotilityDBHelper dbHelper;
    private Context context;
    /**
     * Projection shared by both read methods; of these columns only the message column is actually
     * read.
     */
    private final String[] resultColumns = {MessagesContract.MessageEntry._ID,
                    MessagesContract.MessageEntry.COLUMN_NAME_MESSAGEKEY, 
                    MessagesContract.MessageEntry.COLUMN_NAME_MESSAGE};

    private static final String TAG = MotilityDBAdapter.class.getSimpleName();

    public MotilityDBAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Each call creates a new helper and replaces the held database. The first getWritableDatabase
     * on a device creates the file and runs every contract's create SQL through the helper's
     * onCreate.
     */
    public MotilityDBAdapter open() throws SQLException {
        List<IDBContract> contracts = new LinkedList<IDBContract>();
        contracts.add(new MessagesContract());
        dbHelper = new MotilityDBHelper(context, contracts);
        database = dbHelper.getWritableDatabase();
        Logger.d(TAG, "Motility - initialize DB Connection");
        return this;
    }

    /**
     * Closing the helper also closes the database it handed out. dbHelper is only set by open(),
     * so calling this first throws a NullPointerException.
     */
    public void close() {
        dbHelper.close();
        Logger.d(TAG, "Motility - DB Connection are closed");
    }

    /**
     * Always inserts a new row and never checks for an existing key, so writing the same key twice
     * leaves two rows. The read methods then return whichever matching row the cursor yields
     * first.
     */
    public long writeObject(Object message, String messageKeyPattern) {
        StringBuilder logoutput = new StringBuilder("Motility - DB write " + messageKeyPattern + " = " + message);
        // -1 is both SQLite's insert-failure value and the result for any type other than Boolean
        // or String, which skips the insert. For example, an Integer 5 returns -1 and is logged as
        // "write failed".
        long result = -1;
        ContentValues values = new ContentValues();
        if (message instanceof Boolean) {
            values.put(MessagesContract.MessageEntry.COLUMN_NAME_MESSAGEKEY, messageKeyPattern);
            values.put(MessagesContract.MessageEntry.COLUMN_NAME_MESSAGE, ((Boolean) message).toString());
            result = database.insert(MessagesContract.MessageEntry.TABLE_NAME, null, values);
        } else if (message instanceof String) {
            values.put(MessagesContract.MessageEntry.COLUMN_NAME_MESSAGEKEY, messageKeyPattern);
            values.put(MessagesContract.MessageEntry.COLUMN_NAME_MESSAGE, (String)message);
            result = database.insert(MessagesContract.MessageEntry.TABLE_NAME, null, values);
        }
        if (result != -1) {
            Logger.d(TAG, logoutput.append(" - write successful done").toString());
        } else {
            Logger.d(TAG, logoutput.append(" - write failed").toString());
        }
        return result;
    }

    /**
     * Rewrites the message of every row whose key equals messageKeyPattern, bound as a plain value
     * rather than a pattern, and returns the number of rows changed. When no row matches it
     * inserts nothing and returns 0.
     */
    public long updateObject(Object message, String messageKeyPattern) {
        StringBuilder logoutput = new StringBuilder("Motility - DB update " + messageKeyPattern + " = " + message);
        long result = -1;
        ContentValues updateValues = new ContentValues();
        if (message instanceof Boolean) {
            updateValues.put(MessagesContract.MessageEntry.COLUMN_NAME_MESSAGEKEY, messageKeyPattern);
            updateValues.put(MessagesContract.MessageEntry.COLUMN_NAME_MESSAGE, ((Boolean) message).toString());
            result = database.update(MessagesContract.MessageEntry.TABLE_NAME, 
                            updateValues, 
                            MessagesContract.MessageEntry.COLUMN_NAME_MESSAGEKEY + "=?", 
                            new String [] {messageKeyPattern});
        } else if (message instanceof String) {
            updateValues.put(MessagesContract.MessageEntry.COLUMN_NAME_MESSAGEKEY, messageKeyPattern);
            updateValues.put(MessagesContract.MessageEntry.COLUMN_NAME_MESSAGE, (String)message);
            result = database.update(MessagesContract.MessageEntry.TABLE_NAME, 
                            updateValues, 
                            MessagesContract.MessageEntry.COLUMN_NAME_MESSAGEKEY + "=?", 
                            new String [] {messageKeyPattern});
        }
        // A return of 0 rows is not -1, so an update that matched nothing is still logged as
        // successful.
        if (result != -1) {
            Logger.d(TAG, logoutput.append(" - write successful done").toString());
        } else {
            Logger.d(TAG, logoutput.append(" - write failed").toString());
        }
        return result;
    }

    /**
     * Returns the message text of the first row with this key. It returns null when no row
     * matches, when the stored message is NULL, or when the column lookup throws.
     */
    public String readString(String messageKeyPattern) {
        Cursor resultRows = database.query(MessagesContract.MessageEntry.TABLE_NAME, resultColumns, 
                        MessagesContract.MessageEntry.COLUMN_NAME_MESSAGEKEY + "=?", 
                        new String [] {messageKeyPattern}, 
                        null, null, null);
        String result = null;

        if (resultRows != null) {
            StringBuilder logoutput = new StringBuilder("Motility - DB read " + messageKeyPattern);
            Logger.d(TAG, logoutput.append(" found " + resultRows.getCount() + " results in DB").toString());
            // moveToFirst is false on an empty cursor, which leaves result null.
            if (resultRows.moveToFirst()) {
                try {
                    result = resultRows.getString(resultRows.getColumnIndexOrThrow(MessagesContract.MessageEntry.COLUMN_NAME_MESSAGE));
                } catch (IllegalArgumentException ex) {
                    result = null;
                    Logger.e(TAG, "Motility - DB access throws error:" + ex.getLocalizedMessage());
                }
            }
            // The cursor is closed whether or not a row was found or the lookup failed.
            resultRows.close();
        }
        Logger.d(TAG, "Motility - DB " + messageKeyPattern + " is set to string: " + result);
        return result;
    }

    /**
     * Returns null only when no row exists or the column lookup fails. Any stored text other than
     * "true" in any letter case, such as "yes", or a NULL message, becomes false.
     */
    public Boolean readBoolean(String messageKeyPattern) {
        Cursor resultRows = database.query(MessagesContract.MessageEntry.TABLE_NAME, resultColumns, 
                        MessagesContract.MessageEntry.COLUMN_NAME_MESSAGEKEY + "=?", 
                        new String [] {messageKeyPattern}, 
                        null, null, null);
        Boolean result = null;

        if (resultRows != null) {
            StringBuilder logoutput = new StringBuilder("Motility - DB read " + messageKeyPattern);
            Logger.d(TAG, logoutput.append(" found results in DB").toString());
            if (resultRows.moveToFirst()) {
                try {
                    //Boolean stored to String and reloaded as String to represent the right value. (because everything who is not true is false)
                    String value = resultRows.getString(resultRows.getColumnIndexOrThrow(MessagesContract.MessageEntry.COLUMN_NAME_MESSAGE));
                    result = Boolean.valueOf(value);
                } catch (IllegalArgumentException ex) {
                    result = null;
                    Logger.e(TAG, "Motility - DB access throws error:" + ex.getLocalizedMessage());
                }
            }
            resultRows.close();
        }
        Logger.d(TAG, "Motility - DB " + messageKeyPattern + " is set to boolean: " + result);
        return result;
    }
    
}
