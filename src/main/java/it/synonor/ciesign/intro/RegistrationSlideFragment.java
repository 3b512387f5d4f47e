/*
 * Intro slide that holds the user back until a PIN is stored in KeystorePinStore. The register
 * button opens the registration screen. Because onResume runs again on return, it rechecks the
 * store and hides the button once a PIN exists. canMoveFurther performs the same check each time
 * the user tries to advance.
 */
package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.SlideFragment;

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

import kotlin.jvm.internal.Intrinsics;

import pl.droidsonroids.gif.GifImageView;

public final class RegistrationSlideFragment extends SlideFragment {
    /**
     * Found under the same activate_nfc id that the NFC slide uses.
     */
    private Button registerButton;
    private HashMap viewCache;

    @Override
    public void onResume() {
        super.onResume();
        titleTextView.setText(R.string.titoloSlide4);
        descriptionTextView.setText(R.string.sottotitoloSlide4);
        // Visible only while no PIN is stored; GONE frees its space once registration is done.
        if (!KeystorePinStore.Companion.hasStoredPin(CieSignApplication.Companion.getInstance())) {
            registerButton.setVisibility(View.VISIBLE);
        } else {
            registerButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean canMoveFurther() {
        // With no stored PIN, the intro screen refuses to advance and uses the message below.
        return KeystorePinStore.Companion.hasStoredPin(CieSignApplication.Companion.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_slide_registration, container, false);
        titleTextView = (TextView)view.findViewById(R.id.txt_title_slide);
        descriptionTextView = (TextView)view.findViewById(R.id.txt_description_slide);
        imageView = (GifImageView)view.findViewById(R.id.image_slide);
        registerButton = (Button)view.findViewById(R.id.activate_nfc);
        // Stores a drawable resource id in the inherited image field.
        image = R.drawable.tutorial_busta;
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                androidx.fragment.app.FragmentActivity hostActivity = RegistrationSlideFragment.this.getActivity();
                // getActivity is null when the fragment is detached; the tap is then ignored.
                if (hostActivity != null) {
                    HelpNavigator.openRegistration(hostActivity);
                }

            }
        });
        return view;
    }

    @Override
    public int backgroundColor() {
        return R.color.totalWhiteColor;
    }

    @Override
    public int buttonsColor() {
        return R.color.primaryColor;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        // Returned as a literal, not a string resource.
        return "Registra la carta per usare al meglio l'applicazione";
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
