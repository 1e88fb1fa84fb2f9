/*
 * Opens or creates the motilityadnetwork.db database at version 1. On first creation it runs each
 * supplied contract's create SQL in list order. Upgrade and downgrade do nothing, so a version
 * change leaves the existing tables as they are.
 */
package com.syromex.advertising.sdk.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syromex.advertising.apps.android.baseutils.db.IDBContract;

import java.util.List;

public class MotilityDBHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "motilityadnetwork.db";
    /**
     * Set once by the constructor and read only in onCreate.
     */
    List<IDBContract> contracts;

    public MotilityDBHelper(Context context, List<IDBContract> contracts) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.contracts = contracts;
    }

    /**
     * A null or empty list creates a database with no tables.
     */
    public void onCreate(SQLiteDatabase db) {
        if (contracts != null && !contracts.isEmpty()) {
            for (IDBContract contract : contracts) {
                db.execSQL(contract.getCreateTableSql());
            }
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /**
     * Overriding this replaces SQLiteOpenHelper's default downgrade behaviour, which throws, with
     * the empty upgrade.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
