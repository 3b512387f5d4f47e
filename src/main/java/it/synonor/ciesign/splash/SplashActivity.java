/*
 * Routes app launch either to the main screen or to the tutorial, based on the onboarding flag in
 * AppPreferences, and then closes itself.
 */
package it.synonor.ciesign.splash;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.synonor.ciesign.navigation.HelpNavigator;
import it.synonor.ciesign.util.AppPreferences;

public final class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isOnboardingDone chooses between home and the default navigation target.
        if (AppPreferences.Companion.obtain().isOnboardingDone()) {
            HelpNavigator.openMainScreen(this);
        } else {
            HelpNavigator.openTutorial(this, false);
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
