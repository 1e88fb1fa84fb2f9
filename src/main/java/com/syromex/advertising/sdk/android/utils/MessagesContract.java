/*
 * Defines the SQLite schema for one "messages" table, whose rows hold a key, a locale and a
 * message text plus the _ID primary key. It exposes that table's create and drop SQL both as
 * static getters and through IDBContract, so a helper can run the statements without knowing the
 * table.
 */
package com.syromex.advertising.sdk.android.utils;

import android.provider.BaseColumns;

import com.syromex.advertising.apps.android.baseutils.db.IDBContract;

public final class MessagesContract implements IDBContract {

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    
    /**
     * Built once at class load and resolves to "CREATE TABLE messages (_id INTEGER PRIMARY KEY,key
     * TEXT,locale TEXT,message TEXT )", because BaseColumns._ID is "_id".
     */
    private static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + MessageEntry.TABLE_NAME + " (" +
        MessageEntry._ID + " INTEGER PRIMARY KEY," +
        MessageEntry.COLUMN_NAME_MESSAGEKEY + TEXT_TYPE + COMMA_SEP +
        MessageEntry.COLUMN_NAME_LOCALE + TEXT_TYPE + COMMA_SEP +
        MessageEntry.COLUMN_NAME_MESSAGE + TEXT_TYPE +
        " )";

    /**
     * IF EXISTS lets this run on a database where the table was never created.
     */
    private static final String SQL_DELETE_ENTRIES =
        "DROP TABLE IF EXISTS " + MessageEntry.TABLE_NAME;
    
    public static String getSqlCreateEntries() {
        return SQL_CREATE_ENTRIES;
    }
    
    public static String getSqlDeleteEntries() {
        return SQL_DELETE_ENTRIES;
    }

    /* Inner class that defines the table contents */
    public static abstract class MessageEntry implements BaseColumns {
        public static final String TABLE_NAME = "messages";
        public static final String COLUMN_NAME_MESSAGEKEY = "key";
        public static final String COLUMN_NAME_LOCALE = "locale";
        public static final String COLUMN_NAME_MESSAGE = "message";
    }
    
    public static abstract class MessageVersionEntry implements BaseColumns {
        public static final String TABLE_NAME = "messageVersions";
        public static final String COLUMN_NAME_VERSIONID = "version";
    }

    /**
     * Delegates to the static getter, so callers holding the contract as an IDBContract get
     * exactly the same statement as static callers.
     */
    @Override
    public String getCreateTableSql() {
        return getSqlCreateEntries();
    }

    @Override
    public String getDeleteTableEntriesSql() {
        return getSqlDeleteEntries();
    }

}
