/*
 * Base class for typed SharedPreferences reads and writes; subclasses only say which preferences
 * file to use. Each write gets a fresh editor and calls apply(), so it updates memory at once and
 * saves to disk asynchronously.
 */
package it.synonor.ciesign.util;

import android.content.SharedPreferences;

public abstract class PreferencesStore {
    /**
     * Called on every read and write, so it should return the same file each time.
     */
    protected abstract SharedPreferences getPreferences();

    public final void putString(String key, String value) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString(key, value);
        edit.apply();
    }

    public final void putInt(String key, int value) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public final void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    /**
     * Missing keys read as 0.
     */
    public final int getInt2(String key) {
        return getPreferences().getInt(key, 0);
    }

    /**
     * Missing keys read as an empty string, not null.
     */
    public final String getString2(String key) {
        return getPreferences().getString(key, "");
    }

    public final boolean getBoolean2(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }
}
