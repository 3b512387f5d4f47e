/*
 * Intro slide holding a policy checkbox. The user cannot move forward until the box is ticked,
 * unless onboarding was already completed, in which case the box is hidden and the slide never
 * blocks. onCreateView and canMoveFurther read the same isOnboardingDone preference, so they agree
 * on whether the box counts. Links in the privacy text are made tappable.
 */
package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.SlideFragment;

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

import kotlin.jvm.internal.Intrinsics;

public final class CheckPolicyFragment extends SlideFragment {
    /**
     * Set in onCreateView; canMoveFurther depends on it being non-null.
     */
    private CheckBox policyCheckBox;
    private TextView privacyTextView;
    private HashMap viewCache;

    @Override
    public boolean canMoveFurther() {
        CheckBox checkBox = policyCheckBox;
        Intrinsics.checkNotNull(checkBox);
        // When isOnboardingDone is true the checkbox is hidden, so this returns true without a tick.
        // Otherwise it needs the box checked. The checkbox must have been set by the view
        // inflation first.
        return checkBox.isChecked() || AppPreferences.Companion.obtain().isOnboardingDone();
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        // Text returned for the intro screen to show when canMoveFurther is false.
        String message = getString(R.string.error_message_intro_policy);
        Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.error_message_intro_policy)");
        return message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View viewVar = inflater.inflate(R.layout.fragment_custom_slide, container, false);
        policyCheckBox = (CheckBox) viewVar.findViewById(R.id.checkBox);
        privacyTextView = (TextView) viewVar.findViewById(R.id.privacy_text);
        // The font is loaded from the app assets each time the view is created and is applied only
        // to the checkbox.
        Typeface lightTypeface = Typeface.createFromAsset(getActivity() != null ? getActivity().getAssets() : null, "TitilliumWeb-Regular.ttf");
        CheckBox checkBox = policyCheckBox;
        Intrinsics.checkNotNull(checkBox);
        checkBox.setTypeface(lightTypeface);
        if (AppPreferences.Companion.obtain().isOnboardingDone()) {
            checkBox = policyCheckBox;
            Intrinsics.checkNotNull(checkBox);
            // Hidden with GONE, so the box takes no space.
            checkBox.setVisibility(View.GONE);
        }
        TextView privacyText = privacyTextView;
        Intrinsics.checkNotNull(privacyText);
        // LinkMovementMethod lets taps on links inside the privacy text be followed instead of
        // ignored.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        return viewVar;
    }

    @Override
    public int backgroundColor() {
        // Returns a color resource id, not a resolved color value.
        return R.color.totalWhiteColor;
    }

    @Override
    public int buttonsColor() {
        return R.color.primaryColor;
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
        // Runs after super so that any cached views are dropped once the view hierarchy is gone; a
        // null cache is skipped.
        clearViewCache();
    }
}
