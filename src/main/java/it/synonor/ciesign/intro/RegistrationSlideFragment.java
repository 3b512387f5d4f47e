package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.k;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.synonor.ciesign.CieSignApplication;
import it.synonor.ciesign.R;
import it.synonor.ciesign.navigation.HelpNavigator;
import it.synonor.ciesign.util.KeystorePinStore;

import java.util.HashMap;

import kotlin.p.d.g_2;

import pl.droidsonroids.gif.GifImageView;

/**
 * Slide asking the user to register the card, with a button to the registration screen.
 */
public final class RegistrationSlideFragment extends k {
    private Button activateNfcButton;
    private HashMap viewCache;

    @Override
    public void C0() {
        super.C0();
        K1.setText(R.string.titoloSlide4);
        L1.setText(R.string.sottotitoloSlide4);
        // The register button is shown only while no PIN is stored in KeystorePinStore.
        if (!KeystorePinStore.Companion.hasStoredPin(CieSignApplication.Companion.getInstance())) {
            activateNfcButton.setVisibility(View.VISIBLE);
        } else {
            activateNfcButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean E1() {
        // True only once a PIN is stored, matching the button becoming hidden.
        return KeystorePinStore.Companion.hasStoredPin(CieSignApplication.Companion.getInstance());
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        g_2.e(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_slide_registration, container, false);
        K1 = (TextView)view.findViewById(R.id.txt_title_slide);
        L1 = (TextView)view.findViewById(R.id.txt_description_slide);
        M1 = (GifImageView)view.findViewById(R.id.image_slide);
        activateNfcButton = (Button)view.findViewById(R.id.activate_nfc);
        F1 = R.drawable.tutorial_busta;
        activateNfcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                androidx.fragment.app.d_2 hostActivity = RegistrationSlideFragment.this.j();
                // The host activity can be null, so registration opens only when it is present.
                if (hostActivity != null) {
                    HelpNavigator.openRegistration(hostActivity);
                }

            }
        });
        return view;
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
        // Fixed Italian text rather than a string resource.
        return "Registra la carta per usare al meglio l'applicazione";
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
