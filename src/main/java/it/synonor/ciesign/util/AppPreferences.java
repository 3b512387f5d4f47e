/*
 * Keeps the app's persisted settings (onboarding, fingerprint, graphic-signature and
 * settings-opened flags, an integer counter and an IV byte array) in a private SharedPreferences
 * file. It extends PreferencesStore by supplying that file from the application context, and each
 * accessor pairs one PreferenceKeys key with a typed read or write. The accessors go through the
 * static instance field rather than this, so callers must first get the object through obtain(),
 * which creates it lazily.
 */
package it.synonor.ciesign.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import it.synonor.ciesign.CieSignApplication;

public final class AppPreferences extends PreferencesStore {

    /**
     * Kotlin-style companion that owns lazy creation of the shared instance.
     */
    public static final Factory Companion = new Factory();

    /**
     * Set by Factory.obtain on first use, and read by every accessor below.
     */
    private static AppPreferences instance;

    @Override
    protected SharedPreferences getPreferences() {
        // Resolves the file through the application context, so it works without an Activity.
        return CieSignApplication.Companion.getContext().getSharedPreferences(PreferenceKeys.Companion.getPreferencesName(), Context.MODE_PRIVATE);
    }

    public final boolean isGraphicSignatureSaved() {
        // Returns false until setGraphicSignatureSaved(true) has been stored.
        return instance.getBoolean2(PreferenceKeys.Companion.getGraphicSignatureKey(), false);
    }

    public final void setOnboardingDone(boolean done) {
        instance.putBoolean(PreferenceKeys.Companion.getOnboardingKey(), done);

    }

    public final boolean isOnboardingDone() {
        return instance.getBoolean2(PreferenceKeys.Companion.getOnboardingKey(), false);

    }

    public final int getCounter() {
        // An unset counter reads as 0, which is getInt2's default.
        return instance.getInt2(PreferenceKeys.Companion.getCounterKey());
    }

    public final byte[] getPrintIv() {
        // Decodes the Base64 text written by setPrintIv back into raw bytes.
        return Base64.decode(instance.getString2(PreferenceKeys.Companion.getPrintIvKey()), Base64.DEFAULT);
    }

    public final void setFingerprintEnabled(boolean enabled) {
        instance.putBoolean(PreferenceKeys.Companion.getFingerprintKey(), enabled);
    }

    public final boolean isFingerprintEnabled() {
        return instance.getBoolean2(PreferenceKeys.Companion.getFingerprintKey(), false);
    }

    public final void setGraphicSignatureSaved(boolean saved) {
        instance.putBoolean(PreferenceKeys.Companion.getGraphicSignatureKey(), saved);
    }

    public final void setPrintIv(byte[] iv) {
        // Raw bytes can't go into SharedPreferences directly, so they are stored as Base64 text.
        instance.putString(PreferenceKeys.Companion.getPrintIvKey(), Base64.encodeToString(iv, Base64.DEFAULT));
    }

    public final void setCounter(int counter) {
        instance.putInt(PreferenceKeys.Companion.getCounterKey(), counter);
    }

    public final void setXiaomiSettingsOpened(boolean opened) {
        instance.putBoolean(PreferenceKeys.Companion.getXiaomiSettingsKey(), opened);

    }

    public final boolean isXiaomiSettingsOpened() {
        return instance.getBoolean2(PreferenceKeys.Companion.getXiaomiSettingsKey(), false);
    }

    public static final class Factory {
        private Factory() {
        }

        public final AppPreferences obtain() {
            // Creates the instance only on the first call, and later calls return the same object.
            if (getInstance() == null) {
                setInstance(new AppPreferences());
            }
            return getInstance();
        }
    }

    public static AppPreferences obtain() { return Companion.obtain(); }

    public static final AppPreferences getInstance() {
        return instance;
    }

    public static final void setInstance(AppPreferences appPreferences) {
        instance = appPreferences;
    }
}
