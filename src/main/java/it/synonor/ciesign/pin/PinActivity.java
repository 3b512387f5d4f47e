/*
 * Collects the card PIN and passes it on to either card registration or document signing. The
 * choice comes from the integer "type" extra, read once in onCreate: 1 registers, 2 signs, and any
 * other value, including 0 when the extras are missing, makes handlePin do nothing. Every onResume
 * runs setupViews and then setupPinInput, so the box length, subtitle, text watcher and layout
 * listener are set again each time the screen returns. A PIN reaches handlePin in one of two ways:
 * from the text watcher, when the box is full and fingerprint unlock is off, or from the biometric
 * callback, which decrypts the stored part and prepends the saved prefix. The static accessors let
 * the anonymous callbacks reach the private state.
 */
package it.synonor.ciesign.pin;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.chaos.view.PinView;

import it.synonor.cieidsdk.nfc.EnrollStore;
import it.synonor.ciesign.CieSignApplication;
import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;
import it.synonor.ciesign.navigation.HelpNavigator;
import it.synonor.ciesign.util.AppPreferences;
import it.synonor.ciesign.util.DialogHelper;
import it.synonor.ciesign.util.HideKeyboardKt;
import it.synonor.ciesign.widget.CustomTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

/**
 * The type Pin activity.
 */
public final class PinActivity extends AppCompatActivity {
    /**
     * Lazily created map from view id to the view found for it; see findCachedView.
     */
    private HashMap viewCache;

    /**
     * Set by the first global layout pass, so the box sizing runs once per activity instance even
     * though each resume registers another layout listener.
     */
    private boolean layoutDone;
    private PinView pinView;
    private BiometricPrompt biometricPrompt;
    /**
     * Flow selector copied from the intent extras; stays 0 when the intent or its extras are
     * absent.
     */
    private int type;
    /**
     * Null until the first setupPinInput call assigns it.
     */
    private TextWatcher pinWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when no extras carry a type, and with type 0 handlePin ignores any PIN it
        // gets.
        int i = 0;
        setContentView(R.layout.activity_pin);
        if (getIntent() != null) {
            Intent intent2 = getIntent();
            Intrinsics.checkNotNullExpressionValue(intent2, "intent");
            if (intent2.getExtras() != null) {
                Intent intent3 = getIntent();
                Intrinsics.checkNotNullExpressionValue(intent3, "intent");
                Bundle extras = intent3.getExtras();
                Intrinsics.checkNotNull(extras);
                i = extras.getInt("type");
            }
        }
        this.type = i;
        TextView textView = (TextView) findViewById(R.id.textView_subtitle);
        // Only the PIN box is kept in a field; the other views are looked up later through
        // findCachedView.
        this.pinView = (PinView) findViewById(R.id.pinView);
    }

    /**
     * This accessor and the four below let the anonymous watcher, layout listener and biometric
     * callback read and change private fields and call handlePin.
     */
    public static final PinView getPinView(PinActivity pinActivity) {
        return pinActivity.pinView;
    }

    public static final int getType(PinActivity pinActivity) {
        return pinActivity.type;
    }

    public static final boolean isLayoutDone(PinActivity pinActivity) {
        return pinActivity.layoutDone;
    }

    public static final void submitPin(PinActivity pinActivity, String pin) {
        pinActivity.handlePin(pin);
    }

    public static final void setLayoutDone(PinActivity pinActivity, boolean done) {
        pinActivity.layoutDone = done;
    }

    /**
     * Runs on every resume, so with fingerprint enabled a new prompt is built and authentication
     * starts each time the screen comes back.
     */
    private final void setupViews() {
        // The biometric prompt is started only when the fingerprint is enabled.
        if (AppPreferences.Companion.obtain().isFingerprintEnabled()) {
            setupBiometric();
            PinView pinView2 = this.pinView;
            Intrinsics.checkNotNull(pinView2);
            pinView2.setItemCount(8);
        } else {
            PinView pinView4 = this.pinView;
            Intrinsics.checkNotNull(pinView4);
            pinView4.setItemCount(4);
        }
        PinView pinView3 = this.pinView;
        Intrinsics.checkNotNull(pinView3);
        pinView3.setItemCount(4);
        // The casts assume these ids resolve to ImageViews in the activity_pin layout; a missing
        // view fails the null check that follows.
        ImageView imageView = (ImageView) findCachedView(ViewIds.imageView_logo_authentication);
        Intrinsics.checkNotNullExpressionValue(imageView, "imageView_logo_authentication");
        // The authentication logo replaces the plain one.
        imageView.setVisibility(View.VISIBLE);
        ImageView imageView2 = (ImageView) findCachedView(ViewIds.imageView_logo);
        Intrinsics.checkNotNullExpressionValue(imageView2, "imageView_logo");
        imageView2.setVisibility(View.GONE);
    }

    /**
     * Builds a prompt whose callbacks run on the main thread. It then either starts fingerprint
     * authentication bound to the cipher from EnrollStore or, when checkIv rejects the stored IV,
     * shows a one-button sheet whose ResetFingerprintCallback can clear the IV and turn
     * fingerprint off.
     */
    private final void setupBiometric() {
        Executor executor = ContextCompat.getMainExecutor(this);
        this.biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Intrinsics.checkNotNullParameter(errString, "errString");
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Intrinsics.checkNotNullParameter(result, "result");
                super.onAuthenticationSucceeded(result);
                EnrollStore.Companion companion = EnrollStore.Companion;
                Application application = PinActivity.this.getApplication();
                Intrinsics.checkNotNullExpressionValue(application, "application");
                // The result may carry no crypto object, in which case null is passed as the
                // cipher.
                BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
                String pin = companion.readDecrypted(application, cryptoObject != null ? cryptoObject.getCipher() : null);
                Application application2 = PinActivity.this.getApplication();
                Intrinsics.checkNotNullExpressionValue(application2, "application");
                String fullPin = companion.readPin(application2) + pin;
                EditText editText = PinActivity.getPinView(PinActivity.this);
                Intrinsics.checkNotNull(editText);
                // Setting the text fires the watcher, but the watcher does not submit while
                // fingerprint unlock is enabled, so the next line is the only submission.
                editText.setText(pin);
                PinActivity.submitPin(PinActivity.this, fullPin);
            }
        });
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(getString(R.string.title_get_fingerprint));
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        String string = getString(R.string.subtitle_get_fingerprint);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.subtitle_get_fingerprint)");
        // Fills the subtitle resource's format with one empty-string argument.
        String format = String.format(string, Arrays.copyOf(new Object[]{""}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        builder.setSubtitle(format);
        // build() rejects prompt info that has no negative button text unless device credentials
        // are allowed, so this must be set before building.
        builder.setNegativeButtonText(getString(R.string.back_save_fingerprint));
        BiometricPrompt.PromptInfo promptInfo = builder.build();
        Intrinsics.checkNotNullExpressionValue(promptInfo, "BiometricPrompt.PromptIn…nt))\n            .build()");
        EnrollStore.Companion companion = EnrollStore.Companion;
        // Only a stored IV that passes checkIv leads to authentication with the cipher from
        // getCipher.
        if (companion.checkIv(AppPreferences.Companion.obtain().getPrintIv())) {
            BiometricPrompt biometricPrompt2 = this.biometricPrompt;
            if (biometricPrompt2 != null) {
                biometricPrompt2.authenticate(promptInfo, new BiometricPrompt.CryptoObject(companion.getCipher()));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("biometricPrompt");
                throw null;
            }
        } else {
            DialogHelper dialogHelper = DialogHelper.instance;
            String string2 = getString(R.string.reset_fingerprint_button_text);
            Intrinsics.checkNotNullExpressionValue(string2, "getString(R.string.reset_fingerprint_button_text)");
            String string3 = getString(R.string.reset_fingerprint_title_text);
            Intrinsics.checkNotNullExpressionValue(string3, "getString(R.string.reset_fingerprint_title_text)");
            String string4 = getString(R.string.reset_fingerprint_subtitle_text);
            Intrinsics.checkNotNullExpressionValue(string4, "getString(R.string.reset…ingerprint_subtitle_text)");
            dialogHelper.showOneButtonSheet(this, string2, string3, string4, new ResetFingerprintCallback());
        }
    }

    /**
     * Sets the box length and subtitle from type: 8 digits for type 1, 4 for type 2, and any other
     * type keeps the count set by setupViews. It then installs the submit watcher and a one-shot
     * layout listener that sizes the boxes.
     */
    private final void setupPinInput() {
        int i = this.type;
        if (i == 1) {
            PinView pinView2 = this.pinView;
            Intrinsics.checkNotNull(pinView2);
            pinView2.setItemCount(8);
            TextView subtitleView = (CustomTextView) findCachedView(ViewIds.textView_subtitle);
            Intrinsics.checkNotNullExpressionValue(subtitleView, "textView_subtitle");
            subtitleView.setText(getText(R.string.cifre8));
        } else if (i == 2) {
            PinView pinView3 = this.pinView;
            Intrinsics.checkNotNull(pinView3);
            pinView3.setItemCount(4);
            TextView subtitleView2 = (CustomTextView) findCachedView(ViewIds.textView_subtitle);
            Intrinsics.checkNotNullExpressionValue(subtitleView2, "textView_subtitle");
            subtitleView2.setText(getText(R.string.cifre4));
        }
        EditText editText = this.pinView;
        Intrinsics.checkNotNull(editText);
        // Each resume replaces the previous resume's watcher, so one watcher submits the PIN.
        editText.removeTextChangedListener(this.pinWatcher);
        editText.addTextChangedListener(this.pinWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Intrinsics.checkNotNullParameter(s, "s");
                int length = s.toString().length();
                PinView view = PinActivity.getPinView(PinActivity.this);
                Intrinsics.checkNotNull(view);
                // Submit once the PIN is complete, unless biometric unlock is in use
                if (length == view.getItemCount() && !AppPreferences.Companion.obtain().isFingerprintEnabled()) {
                    // The keyboard is hidden before the PIN is handed on to the next screen.
                    HideKeyboardKt.hideKeyboard(PinActivity.this);
                    // For signing (type 2) only the last digits are typed, so the stored prefix
                    // from EnrollStore.readPin is put in front. For registration the typed text is
                    // the whole PIN. With type 2 and 4 boxes, the submitted value is the prefix
                    // followed by the 4 typed digits.
                    if (PinActivity.getType(PinActivity.this) == 2) {
                        PinActivity.submitPin(PinActivity.this, EnrollStore.Companion.readPin(CieSignApplication.Companion.getInstance()) + s.toString());
                    } else {
                        PinActivity.submitPin(PinActivity.this, s.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Intrinsics.checkNotNullParameter(s, "s");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intrinsics.checkNotNullParameter(s, "s");
            }
        });
        EditText editText2 = this.pinView;
        Intrinsics.checkNotNull(editText2);
        // Added on every resume; the listener removes itself on its first call, and layoutDone
        // limits the sizing to one run per activity instance.
        editText2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                PinActivity.getPinView(PinActivity.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!PinActivity.isLayoutDone(PinActivity.this)) {
                    PinActivity.setLayoutDone(PinActivity.this, true);
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager windowManager = PinActivity.this.getWindowManager();
                    Intrinsics.checkNotNullExpressionValue(windowManager, "windowManager");
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    // Width in pixels of the default display, not of the view.
                    float screenWidth = metrics.widthPixels;
                    PinView view = PinActivity.getPinView(PinActivity.this);
                    Intrinsics.checkNotNull(view);
                    // Square boxes sized so that 8 of them fit the screen width
                    float itemSize = (screenWidth - (view.getItemSpacing() * 9 + 32)) / 8;
                    PinView view1 = PinActivity.getPinView(PinActivity.this);
                    Intrinsics.checkNotNull(view1);
                    // Truncated toward zero. With a width of 1080 px and item spacing 10, (1080 -
                    // (90 + 32)) / 8 = 119.75, so the boxes are 119 px wide and 119 px high.
                    int size = (int) itemSize;
                    view1.setItemWidth(size);
                    PinView view2 = PinActivity.getPinView(PinActivity.this);
                    Intrinsics.checkNotNull(view2);
                    view2.setItemHeight(size);
                }
            }
        });
    }

    /**
     * Routes the finished PIN by type. Type 1 starts card registration with it. Type 2 starts
     * signing with the "signType" int and the "uri" string extras, where uri defaults to an empty
     * string. Any other type drops the PIN. Type 2 can only come from the extras, so checkNotNull
     * finds them here.
     */
    private final void handlePin(String pin) {
        int i = this.type;
        if (i == 1) {
            HelpNavigator.startCardRegistration(this, pin);
        } else if (i == 2) {
            Intent intent = getIntent();
            Intrinsics.checkNotNullExpressionValue(intent, "intent");
            Bundle extras = intent.getExtras();
            Intrinsics.checkNotNull(extras);
            int i2 = extras.getInt("signType");
            Intent intent2 = getIntent();
            Intrinsics.checkNotNullExpressionValue(intent2, "intent");
            Bundle extras2 = intent2.getExtras();
            Intrinsics.checkNotNull(extras2);
            String string = extras2.getString("uri", "");
            Intrinsics.checkNotNullExpressionValue(string, "uri");
            HelpNavigator.startSigning(this, string, i2, pin);
        }
    }

    @Override // androidx.fragment.app.FragmentActivity
    protected void onResume() {
        super.onResume();
        // Order matters: setupPinInput runs after setupViews, so its type-based item count
        // replaces the one set there.
        setupViews();
        setupPinInput();
    }

    /**
     * Returns the view for an id, calling findViewById only on a cache miss and storing the
     * result. A missing view is stored as null, which reads back as a miss, so its lookup repeats
     * on every call.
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
