/*
 * Wraps Android NFC use for reading an identity card over IsoDep. It finds the adapter, turns
 * foreground dispatch on and off for an activity, opens the system NFC settings, and shows how to
 * hold the card. The dispatch methods act only when an adapter exists and is enabled. They print
 * and swallow any exception, so callers get no error signal.
 */
package it.synonor.disigsdk.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.tech.IsoDep;
import android.provider.Settings;
import android.util.Log;

import it.synonor.ciesign.util.DialogHelper;

public class NfcHelper {
    public static void disableForeground(Activity activity) {
        try {
            if (NfcHelper.isNfcEnabled(activity)) {
                NfcAdapter adapter = NfcHelper.getAdapter(activity);
                adapter.disableForegroundDispatch(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes IsoDep tags to this activity while it is in front; the platform requires this on the
     * main thread while the activity is resumed, paired with disableForeground before it pauses.
     */
    public static void enableForeground(Activity activity) {
        try {
            if (NfcHelper.isNfcEnabled(activity)) {
                NfcAdapter adapter = NfcHelper.getAdapter(activity);
                // 536870912 is Intent.FLAG_ACTIVITY_SINGLE_TOP, so a tag is delivered to the
                // running activity rather than starting a new one. The intent stays mutable so that
                // the system can add the tag to it.
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
                // TECH_DISCOVERED together with the tech list limits dispatch to tags that support
                // IsoDep.
                IntentFilter mifare = new IntentFilter("android.nfc.action.TECH_DISCOVERED");
                String[][] techList = new String[][]{{IsoDep.class.getName()}};
                adapter.enableForegroundDispatch(activity, pendingIntent, new IntentFilter[]{mifare}, techList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries NfcAdapter.getDefaultAdapter first; only when that is null and the device reports the
     * NFC feature is NfcManager asked. The result can still be null, and each step is logged.
     */
    public static NfcAdapter getAdapter(Context c) {
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(c);
        if (mAdapter != null) {
            return mAdapter;
        }
        if (c.getPackageManager().hasSystemFeature("android.hardware.nfc")) {
            Log.i("IsoDepHelper", "Has NFC functionality");
            NfcManager manager = (NfcManager) c.getSystemService("nfc");
            if (manager != null) {
                mAdapter = manager.getDefaultAdapter();
                Log.i("IsoDepHelper", "NFC  Manager working");
            } else {
                Log.e("IsoDepHelper", "No NFC  Manager working");
            }
        } else {
            Log.e("IsoDepHelper", "Has No NFC functionality");
        }
        return mAdapter;
    }

    public static boolean hasAdapter(Context c) {
        return NfcHelper.getAdapter(c) != null;
    }

    public static boolean isNfcEnabled(Context context) {
        // The adapter is looked up twice, once in hasAdapter and once here; false when there is
        // none.
        return NfcHelper.hasAdapter(context) ? NfcHelper.getAdapter(context).isEnabled() : false;
    }

    public static void openNfcSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    /**
     * A one-button sheet telling how the card is read; the button only closes it.
     */
    public static void showInfo(Activity activity) {
        DialogHelper.instance.showOneButtonSheet(activity, "OK", "Lettura della carta",
                "Attiva l'NFC e appoggia la Carta d'Identit\u00e0 Elettronica sul retro del telefono, "
                        + "dove si trova l'antenna NFC. Tienila ferma finch\u00e9 la lettura non \u00e8 terminata.",
                new DialogHelper.DialogActionListener() {
                    // All three actions are empty, so no button press does anything here.
                    @Override
                    public void onFirstAction() {
                    }

                    @Override
                    public void onSecondAction() {
                    }

                    @Override
                    public void onThirdAction() {
                    }
                });
    }
}
