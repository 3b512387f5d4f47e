/*
 * Intro slide asking the user to turn on NFC. onCreateView binds the layout views into fields
 * inherited from SlideFragment, plus the activate button, which opens NFC settings through
 * NfcHelper. onResume also runs on return from those settings; it re-reads the NFC state and swaps
 * the title, description and button visibility. canMoveFurther always returns true, so the slide
 * never blocks progress.
 */
package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.synonor.disigsdk.util.NfcHelper;

import it.synonor.ciesign.R;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import pl.droidsonroids.gif.GifImageView;

public final class NfcSlideFragment extends SlideFragment {
    /**
     * Assigned in onCreateView; onResume dereferences it, so the view must exist first.
     */
    private Button activateNfcButton;
    private HashMap viewCache;

    @Override
    public void onResume() {
        super.onResume();
        // Each of the three checks queries NfcHelper afresh. With NFC on, the title is
        // titoloSlide3 and the button is hidden; with NFC off, the title is abilita_nfc and the
        // button is shown.
        titleTextView.setText(NfcHelper.isNfcEnabled(requireActivity()) ? R.string.titoloSlide3 : R.string.abilita_nfc);
        descriptionTextView.setText(NfcHelper.isNfcEnabled(requireActivity()) ? R.string.sottotitoloSlide3POST : R.string.sottotitoloSlide3PRE);

        if (!NfcHelper.isNfcEnabled(requireActivity())) {
            activateNfcButton.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the button from the layout once NFC is on.
            activateNfcButton.setVisibility(View.GONE);
        }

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
        String message = getString(R.string.abilita_nfc_title_intro);
        Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.abilita_nfc_title_intro)");
        return message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.fragment_slide_nfc, container, false);
        titleTextView = (TextView)view.findViewById(R.id.txt_title_slide);
        descriptionTextView = (TextView)view.findViewById(R.id.txt_description_slide);
        imageView = (GifImageView)view.findViewById(R.id.image_slide);
        activateNfcButton = (Button)view.findViewById(R.id.activate_nfc);
        // Stores the drawable resource id in the inherited image field.
        image = R.drawable.tutorial_nfc;
        activateNfcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                NfcHelper.openNfcSettings(requireActivity());
            }
        });
        return view;
    }

    @Override
    public boolean canMoveFurther() {
        return true;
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
