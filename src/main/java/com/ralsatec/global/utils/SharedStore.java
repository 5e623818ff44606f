/*
 * Stores any Serializable value under a key in the "hg_shared_store" preferences file, as Base64
 * text (no line breaks) of Java serialization, and reads it back. getInstance keeps one instance
 * bound to the application context, replaces it when a different context arrives, and hands that
 * context to CommonUtils. A null value deletes the key. get drops an entry it cannot decode, so a
 * value whose class no longer reads back vanishes instead of throwing.
 */
package com.ralsatec.global.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Serializable objects in SharedPreferences, serialised and Base64 encoded.
 */
public class SharedStore {

    private static final String PREFS_NAME = "hg_shared_store";

    private static SharedStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private SharedStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedStore getInstance(Context context) {
        // The application context is preferred so the store never keeps an Activity; the given
        // context is used only when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        CommonUtils.keepAppContext(app);
        // The comparison is by identity, so a different application context rebuilds the store
        // against that context's preferences.
        if (instance == null || instance.context != app) {
            instance = new SharedStore(app);
        }
        return instance;
    }

    public void put(String key, Object value) {
        if (value == null) {
            // Removing the key makes a later get return null, the same as a key that was never
            // set.
            prefs.edit().remove(key).apply();
            return;
        }
        if (!(value instanceof Serializable)) {
            Logger.d("SharedStore: " + value.getClass().getName() + " is not Serializable, key " + key);
            // Nothing is written, so any earlier value under this key stays readable.
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // close() flushes the object stream's buffer; calling toByteArray before it could miss
            // the tail of the data.
            out.close();
            // NO_WRAP must match the flag in get; apply() updates the in-memory map at once, so a
            // get right after put sees the new value.
            prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            Logger.d("SharedStore: cannot store " + key + ": " + e);
        }
    }

    /**
     * @return the stored object, or null when absent or unreadable (an unreadable entry is dropped)
     */
    public Object get(String key) {
        String encoded = prefs.getString(key, null);
        if (encoded == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            Logger.d("SharedStore: cannot read " + key + ": " + e);
            // Dropping the bad entry stops every later get from failing and logging on it again.
            prefs.edit().remove(key).apply();
            return null;
        }
    }
}
