package it.synonor.ciesign.pin;

import it.synonor.ciesign.util.AppPreferences;
import it.synonor.ciesign.util.DialogHelper;

/**
 * This handles the fingerprint reset sheet shown by PinActivity. Only the second action changes
 * any state.
 */
public final class ResetFingerprintCallback implements DialogHelper.DialogActionListener {
    ResetFingerprintCallback() {
    }

    @Override
    public void onFirstAction() {
    }

    @Override
    public void onSecondAction() {
        // Storing an empty IV makes the next start offer the reset sheet again, if checkIv rejects
        // it. The fingerprint flag is also turned off.
        AppPreferences.Companion.obtain().setPrintIv(new byte[0]);
        AppPreferences.Companion.obtain().setFingerprintEnabled(false);
    }

    @Override
    public void onThirdAction() {
    }
}
