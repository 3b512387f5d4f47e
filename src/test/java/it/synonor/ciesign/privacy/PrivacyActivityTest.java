package it.synonor.ciesign.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.synonor.ciesign.R;
import it.synonor.ciesign.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Test
    public void showsPolicyWithoutCheckboxAndUpLeadsHome() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertEquals(View.GONE, privacy.findViewById(R.id.checkBox).getVisibility());
        assertTrue("Up is handled", shadowOf(privacy).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), privacy.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
