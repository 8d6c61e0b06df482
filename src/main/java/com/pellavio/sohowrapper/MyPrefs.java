/*
 * Wraps one private preferences file: get reads int or boolean values from it, while set only
 * stages them in one editor made at construction, so staged values are neither seen by get nor
 * stored until commit.
 */
package com.pellavio.sohowrapper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named SharedPreferences: set collects the values, commit writes them.
 */
public class MyPrefs {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    MyPrefs(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public int get(String key, int def) {
        return prefs.getInt(key, def);
    }

    public boolean get(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void set(String key, int value) {
        editor.putInt(key, value);
    }

    public void set(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public void commit() {
        // Writes synchronously on the calling thread.
        editor.commit();
    }
}
