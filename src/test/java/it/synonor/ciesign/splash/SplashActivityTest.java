/*
 * Tests both ways the app can start. On a fresh install, AppStart.launch must end on IntroActivity
 * with a "type" extra of 0 and the first slide's title among the texts on screen. Once onboarding
 * is marked done, SplashActivity must start HomeActivity and finish itself.
 */
package it.synonor.ciesign.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.synonor.ciesign.AppStart;
import it.synonor.ciesign.home.HomeActivity;
import it.synonor.ciesign.intro.IntroActivity;
import it.synonor.ciesign.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void freshAppOpensTheFullIntroFromTheLauncher() throws Exception {
        IntroActivity intro = (IntroActivity) AppStart.launch();
        // The default of -1 makes a missing extra fail the test rather than read as 0.
        assertEquals(0, intro.getIntent().getIntExtra("type", -1));
        assertTrue(AppStart.visibleTexts(intro.getWindow().getDecorView(), new StringBuilder())
                .toString().contains(intro.getString(it.synonor.ciesign.R.string.titoloSlide1)));
    }

    @Test
    public void onboardedAppOpensHomeAndLeavesNoSplashBehind() {
        // The flag is set before the activity is built, so the splash sees it during setup.
        AppPreferences.Companion.obtain().setOnboardingDone(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the splash called finish, so it does not stay in the back stack under
        // home.
        assertTrue(splash.isFinishing());
    }
}
