/*
 * Persists OTP keys in the SQLite keys table and returns them as OtpKey objects, opening and
 * closing a database from KeyStoreDatabaseHelper inside every operation. Reads convert each cursor
 * row with readKey, passing a VersionInfo whose values fill in per-key settings the row lacks. The
 * selected key id lives in SharedPreferences rather than in the database, so it can point at no
 * row; getSelectedOrLatestKey then falls back to the newest key. Insertions and selection changes
 * are broadcast to a static, weakly held listener set.
 */
package com.prirelix.android.token;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class KeyStore {
    /**
     * Projection order matters: readKey reads these by position, so index 5 is cha_mode, 6
     * time_slice, 7 otp_chars and 8 otp_len.
     */
    static final String[] columns = new String[] { "_id", "name", "data", "create_time", "md5digest", "cha_mode", "time_slice",
            "otp_chars", "otp_len" };
    private KeyStoreDatabaseHelper dbHelper;
    KeyStoreErrorHandler errorHandler;
    /**
     * Listeners are keys of a WeakHashMap with null values, so a listener nothing else references
     * can be garbage-collected and drop out; the set is static and shared by all KeyStore
     * instances.
     */
    static WeakHashMap<KeyChangeListener, Object> listeners = new WeakHashMap<KeyChangeListener, Object>();

    /**
     * cha_mode is stored as an integer and any nonzero value counts as true; a null md5digest
     * column yields a null digest, which makes the OtpKey report itself as unencrypted.
     */
    OtpKey readKey(Cursor c, VersionInfo info) {
        return new OtpKey(info, c.getLong(0), c.getString(1), c.getBlob(2), c.getLong(3), c.getBlob(4), c.getInt(5) != 0,c.getInt(6), c.getString(7),
                c.getInt(8));
    }

    /**
     * Runs on the caller's thread; op 1 follows an insert with the new row id and op 3 follows a
     * selection change with the chosen id.
     */
    static void notifyListeners(int op, long key) {
        Set<KeyChangeListener> keys = listeners.keySet();
        for (Iterator<KeyChangeListener> it = keys.iterator(); it.hasNext();) {
            KeyChangeListener listener = it.next();
            listener.onChange(op, key);
        }
    }

    public KeyStore(Context context, KeyStoreErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        dbHelper = new KeyStoreDatabaseHelper(this, context);
    }

    public static void addListener(KeyChangeListener listener) {
        listeners.put(listener, null);
    }

    /**
     * md5digest and create_time are not set here, so the row gets a null digest (read back as an
     * unencrypted key) and the table's default timestamp in seconds; returns the new row id, or -1
     * when the insert fails.
     */
    public long insertKey(VersionInfo info, String label, byte[] encryptedKey) {
        SQLiteDatabase db = null;
        ContentValues values = new ContentValues();
        values.put("name", label);
        values.put("data", encryptedKey);
        values.put("cha_mode", info.isChaMode());
        values.put("otp_len", info.getOtpLength());
        values.put("otp_chars", info.getOtpChars());
        values.put("time_slice", info.getTimeSlice());

        try {
            long result;
            db = dbHelper.getWritableDatabase();
            result = db.insert("keys", null, values);
            // SQLiteDatabase.insert signals failure with -1 instead of throwing, so listeners hear
            // only of rows that exist.
            if (result >= 0) {
                notifyListeners(1, result);
            }
            return result;
        } catch (SQLException e) {
            Log.e("KeyStore", "failed to insert new key.", e);
            errorHandler.onError(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // Reached only after an SQLException has been logged and passed to the error handler.
        return -1;
    }

    public OtpKey getKeyById(long id, VersionInfo info) {
        OtpKey k = null;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            c = db.query("keys", columns, "_id=?", new String[] { Long.toString(id, 10) }, null, null, null, null);
            c.moveToFirst();

            // An unknown id leaves the cursor empty, so the method logs a warning and returns null
            // rather than throwing.
            if (!c.isAfterLast()) {
                k = readKey(c, info);
            } else {
                Log.w("KeyStore", "failed to get key of _id=" + id + ".");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return k;
    }

    /**
     * Returns -1 when nothing is stored or when the preference holds a non-long value, which makes
     * getLong throw ClassCastException.
     */
    public static long getSelectedKeyId(SharedPreferences prefs) {
        long v = -1;
        try {
            v = prefs.getLong("current_key_id", -1);
        } catch (ClassCastException exception) {
            Log.w("KeyStore", "getSelectedKeyId ClassCastException", exception);
        }
        return v;
    }

    public static void setSelectedKeyId(SharedPreferences prefs, long id) {
        Editor editor = prefs.edit();
        editor.putLong("current_key_id", id);
        // commit writes synchronously, so listeners notified with op 3 already read the new id
        // from the preferences.
        editor.commit();
        notifyListeners(3, id);
    }

    public OtpKey getSelectedKey(SharedPreferences prefs, VersionInfo info) {
        OtpKey key = null;
        long id = getSelectedKeyId(prefs);
        // Negative ids, including the -1 sentinel, skip the query entirely.
        if (id >= 0) {
            key = getKeyById(id, info);
        }
        return key;
    }

    public OtpKey getSelectedOrLatestKey(SharedPreferences prefs, VersionInfo info) {
        OtpKey key = getSelectedKey(prefs, info);
        if (key == null) {
            key = getLatestKey(info);
        }
        return key;
    }

    public OtpKey getLatestKey(VersionInfo info) {
        Cursor c = null;
        SQLiteDatabase db = null;
        OtpKey key = null;
        try {
            db = dbHelper.getReadableDatabase();
            // Newest by create_time, which has one-second resolution; rows created in the same
            // second tie, and SQL leaves their order unspecified.
            c = db.query("keys", columns, null, null, null, null, "create_time DESC", "1");
            c.moveToFirst();

            if (!c.isAfterLast()) {
                key = readKey(c, info);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return key;
    }

    /**
     * Returns a raw ArrayList of OtpKey, newest first, and empty when the table has no rows.
     */
    public ArrayList getAllKeys(VersionInfo info) {
        Cursor c = null;
        SQLiteDatabase db = null;
        ArrayList list = new ArrayList();
        try {
            db = dbHelper.getReadableDatabase();
            c = db.query("keys", columns, null, null, null, null, "create_time DESC", null);
            c.moveToFirst();

            while (!c.isAfterLast()) {
                list.add(readKey(c, info));
                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return list;
    }
}
