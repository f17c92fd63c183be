/*
 * Creates and opens the SQLite file keystore.dat at schema version 1; KeyStore obtains a database
 * from it on every call. onCreate builds the single keys table, whose create_time defaults to the
 * insert's Unix time in seconds, so inserts need not supply it; column order matches
 * KeyStore.columns.
 */
package com.prirelix.android.token;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class KeyStoreDatabaseHelper extends SQLiteOpenHelper {
    final KeyStore keyStore;

    KeyStoreDatabaseHelper(KeyStore keyStore, Context context) {
        super(context, "keystore.dat", null, 1);
        this.keyStore = keyStore;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE keys ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, data BLOB NOT NULL, create_time INTEGER DEFAULT (STRFTIME('%s', 'now')) NOT NULL, md5digest BLOB , cha_mode INTEGER , time_slice INTEGER , otp_chars TEXT , otp_len INTEGER );");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
