/*
 * Shows the privacy text on a screen with an up arrow in the action bar. It reuses the slide
 * layout with the layout's checkbox hidden, and closes itself when back is pressed.
 */
package it.synonor.ciesign.privacy;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * The type Privacy activity.
 */
public final class PrivacyActivity extends AppCompatActivity {
    /**
     * Lazily created id-to-view map used by findCachedView.
     */
    private HashMap viewCache;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the base back handling, so closing does not depend on the default
        // behavior alone.
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reuses the slide layout and hides its checkbox, which GONE removes from
        // the layout.
        setContentView(R.layout.fragment_custom_slide);
        AppCompatCheckBox appCompatCheckBox = (AppCompatCheckBox) findCachedView(ViewIds.checkBox);
        Intrinsics.checkNotNullExpressionValue(appCompatCheckBox, "checkBox");
        appCompatCheckBox.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        // checkNotNull fails if the theme supplies no action bar, so this screen needs a theme
        // that has one.
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar2 = getSupportActionBar();
        Intrinsics.checkNotNull(actionBar2);
        actionBar2.setDisplayShowHomeEnabled(true);
    }

    /**
     * Calls findViewById only when the map holds no non-null view for the id, then stores the
     * result.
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
