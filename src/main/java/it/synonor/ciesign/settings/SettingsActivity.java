/*
 * Shows the registered-card settings and rebuilds them on every resume through refreshCardState,
 * which picks one of three states. With a stored PIN it shows the holder name and the info,
 * biometric, signature-graphic and remove actions. Without one it offers card registration when
 * the device has an NFC adapter, and otherwise hides those actions. The remove action asks for
 * confirmation, clears the stored PIN, enrolment files and preferences, then reruns
 * refreshCardState through the static refreshFromActivity. Texts and click listeners are set again
 * on each refresh, so views shared between states carry only the latest ones.
 */
package it.synonor.ciesign.settings;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import it.synonor.cieidsdk.nfc.EnrollStore;
import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;
import it.synonor.ciesign.navigation.HelpNavigator;
import it.synonor.ciesign.util.AppPreferences;
import it.synonor.ciesign.util.DialogHelper;
import it.synonor.ciesign.util.KeystorePinStore;
import it.synonor.disigsdk.util.NfcHelper;
import it.synonor.ciesign.widget.CustomTextView;
import it.synonor.ciesign.widget.dialog.CancelDialog;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * The type Settings activity.
 */
public final class SettingsActivity extends AppCompatActivity {
    /**
     * Lazily created id-to-view map; see findCachedView.
     */
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is filled in by refreshCardState from onResume, which the activity lifecycle
        // always runs after onCreate.
        setContentView(R.layout.activity_settings);
    }

    /**
     * Static entry point that lets the confirm listener, an inner class, rerun the private
     * refresh.
     */
    public static final void refreshFromActivity(SettingsActivity settingsActivity) {
        settingsActivity.refreshCardState();
    }

    /**
     * Branches on KeystorePinStore.hasStoredPin. The name value, biometric, graphic and remove
     * views get an explicit visibility in each branch, so a state change between refreshes leaves
     * none of them showing from the earlier state.
     */
    private final void refreshCardState() {
        KeystorePinStore.Companion companion = KeystorePinStore.Companion;
        Application application = getApplication();
        Intrinsics.checkNotNullExpressionValue(application, "application");
        if (companion.hasStoredPin(application)) {
            CustomTextView customTextView = (CustomTextView) findCachedView(ViewIds.name_value);
            Intrinsics.checkNotNullExpressionValue(customTextView, "name_value");
            customTextView.setVisibility(View.VISIBLE);
            CustomTextView customTextView2 = (CustomTextView) findCachedView(ViewIds.biometric);
            Intrinsics.checkNotNullExpressionValue(customTextView2, "biometric");
            customTextView2.setVisibility(View.VISIBLE);
            CustomTextView customTextView3 = (CustomTextView) findCachedView(ViewIds.graphic);
            Intrinsics.checkNotNullExpressionValue(customTextView3, "graphic");
            customTextView3.setVisibility(View.VISIBLE);
            CustomTextView customTextView4 = (CustomTextView) findCachedView(ViewIds.name_title);
            Intrinsics.checkNotNullExpressionValue(customTextView4, "name_title");
            customTextView4.setText(getString(R.string.title_name));
            // In the no-card branch the remove view serves as the register button, so its text,
            // visibility and listener are all reset here.
            CustomTextView customTextView5 = (CustomTextView) findCachedView(ViewIds.rimuovi);
            Intrinsics.checkNotNullExpressionValue(customTextView5, "rimuovi");
            customTextView5.setText(getString(R.string.rimuovi_carta));
            customTextView5.setVisibility(View.VISIBLE);
            Application application2 = getApplication();
            Intrinsics.checkNotNullExpressionValue(application2, "application");
            // An empty name leaves whatever text the name view already shows.
            String holderName = companion.readHolderNameOrEmpty(application2);
            if (!TextUtils.isEmpty(holderName)) {
                CustomTextView customTextView6 = (CustomTextView) findCachedView(ViewIds.name_value);
                Intrinsics.checkNotNullExpressionValue(customTextView6, "name_value");
                customTextView6.setText(holderName);
            }
            ((CustomTextView) findCachedView(ViewIds.info)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NfcHelper.showInfo(SettingsActivity.this);
                }
            });
            // Without fingerprint, the biometric entry offers enrolment through registration. With
            // it, the entry is hidden and its earlier listener is replaced by the no-op one, so no
            // handler from a previous refresh stays attached.
            if (!AppPreferences.Companion.obtain().isFingerprintEnabled()) {
                CustomTextView customTextView7 = (CustomTextView) findCachedView(ViewIds.biometric);
                Intrinsics.checkNotNullExpressionValue(customTextView7, "biometric");
                customTextView7.setText("AGGIUNGI CONTROLLO BIOMETRICO");
                ((CustomTextView) findCachedView(ViewIds.biometric)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        HelpNavigator.openRegistration(SettingsActivity.this);
                    }
                });
            } else {
                CustomTextView customTextView8 = (CustomTextView) findCachedView(ViewIds.biometric);
                Intrinsics.checkNotNullExpressionValue(customTextView8, "biometric");
                customTextView8.setVisibility(View.GONE);
                ((CustomTextView) findCachedView(ViewIds.biometric)).setOnClickListener(NoOpClickListener.INSTANCE);
            }
            ((CustomTextView) findCachedView(ViewIds.graphic)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    HelpNavigator.openSignatureEditor(SettingsActivity.this);
                }
            });
            ((CustomTextView) findCachedView(ViewIds.rimuovi)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    DialogHelper dialogHelper = DialogHelper.instance;
                    FragmentManager fragmentManager = SettingsActivity.this.getSupportFragmentManager();
                    Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
                    String string = SettingsActivity.this.getString(R.string.conferma_rimuovi);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.conferma_rimuovi)");
                    // The second text argument is empty; the listener gets the user's choice, and
                    // cancel leaves every store untouched.
                    dialogHelper.showRemoveDialog(fragmentManager, string, "", new CancelDialog.Listener() {
                        @Override
                        public void onConfirm() {
                            // Remove the registered card and every stored credential
                            KeystorePinStore.Companion pinStore = KeystorePinStore.Companion;
                            Application application = SettingsActivity.this.getApplication();
                            Intrinsics.checkNotNullExpressionValue(application, "application");
                            pinStore.clearStoredPin(application);
                            EnrollStore.Companion enrollStore = EnrollStore.Companion;
                            Application application1 = SettingsActivity.this.getApplication();
                            Intrinsics.checkNotNullExpressionValue(application1, "application");
                            enrollStore.clearUserFiles(application1);
                            AppPreferences.Factory preferences = AppPreferences.Companion;
                            preferences.obtain().setFingerprintEnabled(false);
                            // An empty IV and the fingerprint off match the state left by a fingerprint
                            // reset.
                            preferences.obtain().setPrintIv(new byte[0]);
                            // The onboarding flag is reset together with the card data.
                            preferences.obtain().setOnboardingDone(false);
                            // Runs after all the clears, so the screen is rebuilt from the cleared
                            // stores.
                            SettingsActivity.refreshFromActivity(SettingsActivity.this);
                        }

                        @Override
                        public void cancel() {
                        }
                    });
                }
            });
            // Returns so the no-card setup below is skipped.
            return;
        }
        CustomTextView customTextView9 = (CustomTextView) findCachedView(ViewIds.name_title);
        Intrinsics.checkNotNullExpressionValue(customTextView9, "name_title");
        customTextView9.setText("Nessuna Carta di Identit\u00e0 elettronica registrata");
        CustomTextView customTextView10 = (CustomTextView) findCachedView(ViewIds.name_value);
        Intrinsics.checkNotNullExpressionValue(customTextView10, "name_value");
        customTextView10.setVisibility(View.GONE);
        CustomTextView customTextView11 = (CustomTextView) findCachedView(ViewIds.biometric);
        Intrinsics.checkNotNullExpressionValue(customTextView11, "biometric");
        customTextView11.setVisibility(View.GONE);
        CustomTextView customTextView12 = (CustomTextView) findCachedView(ViewIds.graphic);
        Intrinsics.checkNotNullExpressionValue(customTextView12, "graphic");
        customTextView12.setVisibility(View.GONE);
        // Registration is offered only when NfcHelper reports an adapter; otherwise the remove
        // view is hidden as well.
        if (NfcHelper.hasAdapter(this)) {
            CustomTextView customTextView13 = (CustomTextView) findCachedView(ViewIds.rimuovi);
            Intrinsics.checkNotNullExpressionValue(customTextView13, "rimuovi");
            customTextView13.setText("REGISTRA LA TUA CARTA");
            customTextView13.setVisibility(View.VISIBLE);
            ((CustomTextView) findCachedView(ViewIds.rimuovi)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    HelpNavigator.openRegistration(SettingsActivity.this);
                }
            });
            return;
        }
        CustomTextView customTextView14 = (CustomTextView) findCachedView(ViewIds.rimuovi);
        Intrinsics.checkNotNullExpressionValue(customTextView14, "rimuovi");
        customTextView14.setVisibility(View.GONE);
    }

    @Override // androidx.fragment.app.FragmentActivity
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume, so the shown state follows the stores as they are whenever the
        // screen comes back to the front.
        refreshCardState();
    }

    /**
     * Lazy id-to-view cache: findViewById runs only when no non-null view is stored for the id,
     * and its result is then stored.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View findViewById = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), findViewById);
            return findViewById;
        }
        return view;
    }
}
