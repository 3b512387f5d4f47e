package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.k;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import it.synonor.ciesign.R;
import it.synonor.ciesign.util.AppPreferences;

import java.util.HashMap;

import kotlin.p.d.g_2;

/**
 * Policy acceptance slide with a checkbox and a privacy text whose links are clickable.
 */
public final class CheckPolicyFragment extends k {
    private CheckBox policyCheckBox;
    private TextView privacyTextView;
    private HashMap viewCache;

    @Override
    public boolean E1() {
        CheckBox checkBox = policyCheckBox;
        g_2.c(checkBox);
        // When isOptionTwo is true the checkbox is hidden, so this returns true without a tick.
        // Otherwise it needs the box checked. The checkbox must have been set by the view
        // inflation first.
        return checkBox.isChecked() || AppPreferences.Companion.obtain().isOptionTwo();
    }

    @Override
    public String F1() {
        // Message text comes from R.string.error_message_intro_policy.
        String message = L(R.string.error_message_intro_policy);
        g_2.d(message, "getString(R.string.error_message_intro_policy)");
        return message;
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        g_2.e(inflater, "inflater");
        View viewVar = inflater.inflate(R.layout.fragment_custom_slide, container, false);
        policyCheckBox = (CheckBox) viewVar.findViewById(R.id.checkBox);
        privacyTextView = (TextView) viewVar.findViewById(R.id.privacy_text);
        Typeface lightTypeface = Typeface.createFromAsset(j() != null ? j().getAssets() : null, "TitilliumWeb-Regular.ttf");
        CheckBox checkBox = policyCheckBox;
        g_2.c(checkBox);
        checkBox.setTypeface(lightTypeface);
        if (AppPreferences.Companion.obtain().isOptionTwo()) {
            checkBox = policyCheckBox;
            g_2.c(checkBox);
            // 8 equals View.GONE, so the box takes no space.
            checkBox.setVisibility(8);
        }
        TextView privacyText = privacyTextView;
        g_2.c(privacyText);
        // LinkMovementMethod makes links inside the privacy text clickable.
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
