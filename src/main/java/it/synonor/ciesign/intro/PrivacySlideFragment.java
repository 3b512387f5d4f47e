/*
 * Intro slide that inflates the privacy layout and makes the links in its text tappable.
 * canMoveFurther always returns true, so the slide never blocks the flow.
 */
package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.SlideFragment;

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

import kotlin.jvm.internal.Intrinsics;

public final class PrivacySlideFragment extends SlideFragment {
    /**
     * Kept only long enough to set its movement method in onCreateView.
     */
    private TextView privacyTextView;
    private HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View viewVar = inflater.inflate(R.layout.fragment_custom_slide_fea, container, false);
        privacyTextView = (TextView) viewVar.findViewById(R.id.privacy_text);
        Typeface.createFromAsset(getActivity() != null ? getActivity().getAssets() : null, "TitilliumWeb-Regular.ttf");
        AppPreferences.Companion.obtain().isOnboardingDone();

        TextView privacyText = privacyTextView;
        Intrinsics.checkNotNull(privacyText);
        // Without LinkMovementMethod, the links in the privacy text would render but not respond
        // to taps.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        return viewVar;
    }

    @Override
    public int backgroundColor() {
        // Returns color resource ids, not resolved color values.
        return R.color.totalWhiteColor;
    }

    @Override
    public int buttonsColor() {
        return R.color.primaryColor;
    }

    @Override
    public boolean canMoveFurther() {
        return true;
    }

    public void clearViewCache() {
        HashMap cache = viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called after super; drops any cached views once the view hierarchy is destroyed and
        // skips a null cache.
        clearViewCache();
    }
}
