// Stand-in for the intro-screen library (agency.tango.materialintroscreen), not to be had here:
// a translation applied to a view as it comes in, percentage running from 0 to 1.
package agency.tango.materialintroscreen.animations;

import android.view.View;

public interface IViewTranslation {
    void translate(View view, float percentage);
}
