package it.synonor.ciesign.intro;

import agency.tango.materialintroscreen.l;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import card.reader.nfc.util.NfcHelper;

import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;
import it.synonor.ciesign.navigation.HelpNavigator;
import it.synonor.ciesign.util.AppPreferences;

import java.util.HashMap;

import kotlin.p.d.g_2;

public final class IntroActivity extends agency.tango.materialintroscreen.a_2 {

    private HashMap viewCache;
    
    /**
     * Slide order follows call order. The NFC tutorial, registration and signature slides appear
     * only when NFC is supported. NfcSlideFragment is added only when NFC is supported but off.
     * IntroPermissionsSlide is added only when the check result is not 0.
     */
    private final void addFullOnboardingSlides() {
        addSimpleSlide(R.string.titoloSlide1,R.color.primaryColor, R.string.sottotitoloSlide1,R.drawable.onboard_ciesign_one);
        k0( new CheckPolicyFragment());
        k0(new PrivacySlideFragment());
        NfcHelper nfcHelper = NfcHelper.INSTANCE;
        Context appCtx = this;
        boolean nfcSupported = nfcHelper.isNfcSupported(appCtx);
        if (nfcSupported){
            addSimpleSlide(R.string.titoloSlide2,R.color.primaryColor, R.string.sottotitoloSlide2,R.drawable.tutorial_busta);
        }
        if (nfcSupported && !nfcHelper.isNfcEnabled(appCtx)) {
            k0(new NfcSlideFragment());
        }
        if (b.g.d.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            k0(new IntroPermissionsSlide());
        }
        if (nfcSupported) {
            k0(new RegistrationSlideFragment());
            k0(new SignatureSlideFragment());
        }
    }

    private final void addRegistrationAndSignatureSlides() {
        k0(new RegistrationSlideFragment());
        k0(new SignatureSlideFragment());
    }

    private final void addSignatureSlide() {
        k0(new SignatureSlideFragment());
    }

    private final void addSimpleSlide(int titleRes, int colorRes, int descriptionRes, int imageRes) {
        l builder = new l();
        builder.a(R.color.totalWhiteColor);
        builder.e(imageRes);
        builder.c(colorRes);
        builder.d(getText(descriptionRes));
        builder.f(getText(titleRes));
        k0(builder.b());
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
        Q((Toolbar) findCachedViewById(ViewIds.toolbar));
        // Applies the given alpha value to the view unchanged.
        n0().f(new agency.tango.materialintroscreen.n.a_2() {
            @Override
            public final void a(View view, float alpha) {
                view.setAlpha(alpha);
            }
        });
        // The action bar setup runs only when isOptionTwo is true.
        if (AppPreferences.Companion.obtain().isOptionTwo()) {
            androidx.appcompat.app.a_2 actionBar1 = J();
            g_2.c(actionBar1);
            actionBar1.s(true);
            androidx.appcompat.app.a_2 actionBar2 = J();
            g_2.c(actionBar2);
            actionBar2.t(true);
        }
        Intent intent = getIntent();
        g_2.d(intent, "intent");
        Bundle bundle = intent.getExtras();
        // getInt defaults to 0, so extras without "type" still give the full onboarding. Only a
        // missing extras bundle gives null.
        if (bundle != null) {
            slideType = bundle.getInt("type", 0);
        } else {
            slideType = null;
        }
        // 0 adds full onboarding, 1 adds registration and signature, 2 adds signature only. Null
        // or any other value adds no slides.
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
        g_2.e(item, "item");
        // android.R.id.home is the action bar Up button, which just closes the intro.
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
    public void u0() {
        super.u0();
        AppPreferences.Factory factory = AppPreferences.Companion;
        // The main screen is opened only when isOptionTwo is false. setOptionOne(true) runs either
        // way, before finish.
        if (!factory.obtain().isOptionTwo()) {
            HelpNavigator.openMainScreen(this);
        }
        factory.obtain().setOptionOne(true);
        finish();
    }

    // Looks up a view by id once and caches it
    public View findCachedViewById(int id) {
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
