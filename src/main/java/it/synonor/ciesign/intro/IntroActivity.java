/*
 * Onboarding flow built on MaterialIntroActivity, with the slide list chosen by the int extra
 * "type". A value of 0 adds the full onboarding, 1 adds the registration and signature slides, 2
 * adds only the signature slide, and no extras at all add nothing. The full set adapts to NFC
 * hardware, NFC state and the storage permission. When the last slide is passed, the first
 * completion opens the main screen. Every completion stores isOnboardingDone, the flag that the
 * policy slide and the action bar setup also read.
 */
package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.SlideFragmentBuilder;
import agency.tango.materialintroscreen.animations.IViewTranslation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import it.synonor.disigsdk.util.NfcHelper;

import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;
import it.synonor.ciesign.navigation.HelpNavigator;
import it.synonor.ciesign.util.AppPreferences;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class IntroActivity extends MaterialIntroActivity {

    private HashMap viewCache;
    
    /**
     * Welcome, policy and privacy always come first, followed by the conditional slides. With NFC
     * present and on and storage granted, the list is welcome, policy, privacy, NFC tutorial,
     * registration, signature. With no NFC adapter and storage not granted, it is welcome, policy,
     * privacy, permissions.
     */
    private final void addFullOnboardingSlides() {
        addSimpleSlide(R.string.titoloSlide1,R.color.primaryColor, R.string.sottotitoloSlide1,R.drawable.onboard_ciesign_one);
        addSlide( new CheckPolicyFragment());
        addSlide(new PrivacySlideFragment());
        Context appCtx = this;
        boolean nfcSupported = NfcHelper.hasAdapter(appCtx);
        if (nfcSupported){
            addSimpleSlide(R.string.titoloSlide2,R.color.primaryColor, R.string.sottotitoloSlide2,R.drawable.tutorial_busta);
        }
        // The NFC slide is added only when the hardware exists but is switched off.
        if (nfcSupported && !NfcHelper.isNfcEnabled(appCtx)) {
            addSlide(new NfcSlideFragment());
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            addSlide(new IntroPermissionsSlide());
        }
        if (nfcSupported) {
            addSlide(new RegistrationSlideFragment());
            addSlide(new SignatureSlideFragment());
        }
    }

    private final void addRegistrationAndSignatureSlides() {
        addSlide(new RegistrationSlideFragment());
        addSlide(new SignatureSlideFragment());
    }

    private final void addSignatureSlide() {
        addSlide(new SignatureSlideFragment());
    }

    /**
     * The background is always white; colorRes only tints the buttons. getText keeps any styling
     * in the string resources.
     */
    private final void addSimpleSlide(int titleRes, int colorRes, int descriptionRes, int imageRes) {
        SlideFragmentBuilder builder = new SlideFragmentBuilder();
        builder.backgroundColor(R.color.totalWhiteColor);
        builder.image(imageRes);
        builder.buttonsColor(colorRes);
        builder.description(getText(descriptionRes));
        builder.title(getText(titleRes));
        addSlide(builder.build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Integer slideType;
        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findCachedViewById(ViewIds.toolbar));
        // The back button's alpha is set straight from the value passed in, so its opacity tracks
        // that value.
        getBackButtonTranslationWrapper().setEnterTranslation(new IViewTranslation() {
            @Override
            public final void translate(View view, float alpha) {
                view.setAlpha(alpha);
            }
        });
        // The action bar setup runs only when isOnboardingDone is true.
        if (AppPreferences.Companion.obtain().isOnboardingDone()) {
            ActionBar actionBar1 = getSupportActionBar();
            Intrinsics.checkNotNull(actionBar1);
            actionBar1.setDisplayHomeAsUpEnabled(true);
            ActionBar actionBar2 = getSupportActionBar();
            Intrinsics.checkNotNull(actionBar2);
            actionBar2.setDisplayShowHomeEnabled(true);
        }
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // getInt falls back to 0 when the extras exist but lack "type", so such an intent
            // still gets the full onboarding. Only an intent with no extras leaves slideType null.
            slideType = bundle.getInt("type", 0);
        } else {
            slideType = null;
        }
        // Any other value, for example 3, matches none of the branches and adds no slides.
        if (slideType != null && slideType == 0) {
            addFullOnboardingSlides();
        } else if (slideType != null && slideType == 1) {
            addRegistrationAndSignatureSlides();
        } else if (slideType != null && slideType == 2) {
            addSignatureSlide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The home item is the up arrow, which is shown only when onboarding was already done.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLastSlidePassed() {
        super.onLastSlidePassed();
        // The flag must be read before it is set; if the two steps were swapped, the main screen
        // would never open.
        AppPreferences.Factory factory = AppPreferences.Companion;
        // The main screen opens only when isOnboardingDone is false. setOnboardingDone(true) runs either
        // way, before finish.
        if (!factory.obtain().isOnboardingDone()) {
            HelpNavigator.openMainScreen(this);
        }
        factory.obtain().setOnboardingDone(true);
        finish();
    }

    // Looks up a view by id once and caches it
    public View findCachedViewById(int id) {
        // Same memoized lookup as the help screen: misses, including stored nulls, query
        // findViewById again.
        if (viewCache == null) {
            HashMap cache = new HashMap();
            viewCache = cache;
        }
        HashMap cache = viewCache;
        View view = (View)cache.get(id);
        if (view == null) {
            view = findViewById(id);
            cache.put(id, view);
        }
        return view;
    }
}
