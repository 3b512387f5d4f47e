/*
 * Checks that PrivacyActivity opened on its own shows the policy text with its checkbox hidden,
 * and that Up leads to HomeActivity. The UpRecorder shadow is installed for the whole class
 * through @Config, so the Up press is captured as an intent that the test can inspect instead of a
 * screen change.
 */
package it.synonor.ciesign.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import it.synonor.ciesign.R;
import it.synonor.ciesign.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrivacyActivityTest.UpRecorder.class)
public class PrivacyActivityTest {

    /**
     * Up goes through Activity.navigateUpTo, which Android answers by finishing the screen down to
     * its parent; Robolectric's answer does nothing (no start, no finish), so the intent handed to
     * Android is kept here.
     */
    @Implements(Activity.class)
    public static class UpRecorder extends ShadowActivity {
        /**
         * Static, so it is shared by every test in the class; it stays null until navigateUpTo is
         * called and then holds the last intent passed.
         */
        static Intent up;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            up = upIntent;
            // Returning true tells the caller the navigation happened, as Android would.
            return true;
        }
    }

    @Test
    public void showsPolicyWithoutCheckboxAndUpLeadsHome() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // With the checkbox gone the screen only presents the policy and asks for no acceptance.
        assertEquals(View.GONE, privacy.findViewById(R.id.checkBox).getVisibility());
        TextView policy = privacy.findViewById(R.id.privacy_text);
        assertEquals(View.VISIBLE, policy.getVisibility());
        assertEquals(privacy.getString(R.string.privacy_body), policy.getText().toString());
        // clickMenuItem with android.R.id.home simulates the action bar's Up button and returns
        // whether the activity handled it.
        assertTrue("Up is handled", shadowOf(privacy).clickMenuItem(android.R.id.home));
        // The recorded intent must target HomeActivity by class name.
        assertEquals(HomeActivity.class.getName(), UpRecorder.up.getComponent().getClassName());
    }
}
