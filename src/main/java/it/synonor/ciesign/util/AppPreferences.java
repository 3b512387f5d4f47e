package it.synonor.ciesign.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import it.synonor.ciesign.CieSignApplication;

/**
 * Backed by a private preferences file named through PreferenceKeys, and obtained through
 * Companion.obtain().
 */
public final class AppPreferences extends PreferencesStore {

    public static final Factory Companion = new Factory();

    private static AppPreferences instance;

    @Override
    protected SharedPreferences getPreferences() {
        SharedPreferences sharedPreferences = CieSignApplication.Companion.getContext().getSharedPreferences(PreferenceKeys.Companion.getPreferencesName(), Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * The accessors read through the static instance rather than this, so obtain() must have run
     * first or they throw NullPointerException.
     */
    public final boolean isGraphicSignatureSaved() {
        PreferencesStore preferencesStore = instance;
        return preferencesStore.getBoolean2(PreferenceKeys.Companion.getGraphicSignatureKey(), false);
    }

    public final void setOnboardingDone(boolean done) {
        PreferencesStore preferencesStore = instance;
        preferencesStore.putBoolean(PreferenceKeys.Companion.getOnboardingKey(), done);

    }

    public final boolean isOnboardingDone() {
        PreferencesStore preferencesStore = instance;
        return preferencesStore.getBoolean2(PreferenceKeys.Companion.getOnboardingKey(), false);

    }

    /**
     * Returns 0 until a value has been stored.
     */
    public final int getCounter() {
        PreferencesStore preferencesStore = instance;
        return preferencesStore.getInt2(PreferenceKeys.Companion.getCounterKey());
    }

    /**
     * The IV is kept as Base64 text and must be decoded with the same flags that setPrintIv
     * encodes with.
     */
    public final byte[] getPrintIv() {
        PreferencesStore preferencesStore = instance;
        byte[] decode = Base64.decode(preferencesStore.getString2(PreferenceKeys.Companion.getPrintIvKey()), Base64.DEFAULT);
        return decode;
    }

    public final void setFingerprintEnabled(boolean enabled) {
        PreferencesStore preferencesStore = instance;
        preferencesStore.putBoolean(PreferenceKeys.Companion.getFingerprintKey(), enabled);
    }

    public final boolean isFingerprintEnabled() {
        PreferencesStore preferencesStore = instance;
        return preferencesStore.getBoolean2(PreferenceKeys.Companion.getFingerprintKey(), false);
    }

    public final void setGraphicSignatureSaved(boolean saved) {
        PreferencesStore preferencesStore = instance;
        preferencesStore.putBoolean(PreferenceKeys.Companion.getGraphicSignatureKey(), saved);
    }

    public final void setPrintIv(byte[] bArr) {
        PreferencesStore preferencesStore = instance;
        String printIvKey = PreferenceKeys.Companion.getPrintIvKey();
        String encodeToString = Base64.encodeToString(bArr, Base64.DEFAULT);
        preferencesStore.putString(printIvKey, encodeToString);
    }

    public final void setCounter(int i2) {
        PreferencesStore preferencesStore = instance;
        preferencesStore.putInt(PreferenceKeys.Companion.getCounterKey(), i2);
    }

    public final void setXiaomiSettingsOpened(boolean opened) {
        PreferencesStore preferencesStore = instance;
        preferencesStore.putBoolean(PreferenceKeys.Companion.getXiaomiSettingsKey(), opened);

    }

    public final boolean isXiaomiSettingsOpened() {
        PreferencesStore preferencesStore = instance;
        return preferencesStore.getBoolean2(PreferenceKeys.Companion.getXiaomiSettingsKey(), false);
    }

    /**
     * Creates the instance on the first obtain() and returns that same object afterwards.
     */
    public static final class Factory {
        private Factory() {
        }

        public final AppPreferences obtain() {
            if (getInstance() == null) {
                setInstance(new AppPreferences());
            }
            AppPreferences appPreferences = getInstance();
            return appPreferences;
        }
    }

    public static AppPreferences obtain() { return Companion.obtain(); }

    public static final AppPreferences getInstance() {
        return instance;
    }

    /**
     * Replacing the instance changes the object that every accessor reads and writes through.
     */
    public static final void setInstance(AppPreferences appPreferences) {
        instance = appPreferences;
    }
}
