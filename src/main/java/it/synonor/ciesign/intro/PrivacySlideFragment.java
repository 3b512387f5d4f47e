package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.k;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.synonor.ciesign.R;
import it.synonor.ciesign.util.AppPreferences;

import java.util.HashMap;

import kotlin.p.d.g_2;

/**
 * Privacy notice slide whose text links are clickable.
 */
public final class PrivacySlideFragment extends k {
    private TextView privacyTextView;
    private HashMap viewCache;

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        g_2.e(inflater, "inflater");
        View viewVar = inflater.inflate(R.layout.fragment_custom_slide_fea, container, false);
        privacyTextView = (TextView) viewVar.findViewById(R.id.privacy_text);
        Typeface.createFromAsset(j() != null ? j().getAssets() : null, "TitilliumWeb-Regular.ttf");
        AppPreferences.Companion.obtain().isOptionTwo();

        TextView privacyText = privacyTextView;
        g_2.c(privacyText);
        // LinkMovementMethod is needed for links in the text to respond to taps.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        return viewVar;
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
    public boolean E1() {
        // Always true: this slide never blocks, unlike CheckPolicyFragment, which needs the
        // checkbox.
        return true;
    }

    public void clearViewCache() {
        HashMap cache = viewCache;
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
