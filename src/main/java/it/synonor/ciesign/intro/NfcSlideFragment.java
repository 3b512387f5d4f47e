package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.k;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import card.reader.nfc.util.NfcHelper;

import it.synonor.ciesign.R;

import java.util.HashMap;

import kotlin.p.d.g_2;

import pl.droidsonroids.gif.GifImageView;

/**
 * Slide asking the user to turn NFC on, with a button to the system NFC settings.
 */
public final class NfcSlideFragment extends k {
    private Button activateNfcButton;
    private HashMap viewCache;

    @Override
    public void C0() {
        super.C0();
        // NFC state is read again on every call. The title, text and button therefore follow the
        // current setting, including a change made in settings.
        K1.setText(NfcHelper.INSTANCE.isNfcEnabled(f1()) ? R.string.titoloSlide3 : R.string.abilita_nfc);
        L1.setText(NfcHelper.INSTANCE.isNfcEnabled(f1()) ? R.string.sottotitoloSlide3POST : R.string.sottotitoloSlide3PRE);

        // The settings button is shown only while NFC is off.
        if (!NfcHelper.INSTANCE.isNfcEnabled(f1())) {
            activateNfcButton.setVisibility(View.VISIBLE);
        } else {
            activateNfcButton.setVisibility(View.GONE);
        }

    }

    @Override
    public int C1() {
        return R.color.totalWhiteColor;
    }

    @Override
    public int D1() {
        return R.color.primaryColor;
    }

    @Override
    public String F1() {
        // Message text comes from R.string.abilita_nfc_title_intro.
        String message = L(R.string.abilita_nfc_title_intro);
        g_2.d(message, "getString(R.string.abilita_nfc_title_intro)");
        return message;
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        g_2.e(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_slide_nfc, container, false);
        K1 = (TextView)view.findViewById(R.id.txt_title_slide);
        L1 = (TextView)view.findViewById(R.id.txt_description_slide);
        M1 = (GifImageView)view.findViewById(R.id.image_slide);
        activateNfcButton = (Button)view.findViewById(R.id.activate_nfc);
        F1 = R.drawable.tutorial_nfc;
        activateNfcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Opens the system NFC settings. The user turns NFC on there.
                NfcHelper.INSTANCE.openNfcSettings(f1());
            }
        });
        return view;
    }

    @Override
    public boolean E1() {
        // Always true, so NFC being off does not hold this slide.
        return true;
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void o0() {
        super.o0();
        clearViewCache();
    }
}
