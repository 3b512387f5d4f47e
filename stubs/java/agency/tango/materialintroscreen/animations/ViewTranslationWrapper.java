// Stand-in for the intro-screen library (agency.tango.materialintroscreen), not to be had here:
// holds the translation that MaterialIntroActivity applies to one of its views when it comes in.
package agency.tango.materialintroscreen.animations;

import android.view.View;

public class ViewTranslationWrapper {
    private final View view;
    private IViewTranslation enterTranslation;

    public ViewTranslationWrapper(View view) {
        this.view = view;
    }

    public ViewTranslationWrapper setEnterTranslation(IViewTranslation enterTranslation) {
        this.enterTranslation = enterTranslation;
        return this;
    }

    /** Applies the enter translation at the given percentage (0 = out, 1 = fully in). */
    public void enterTranslate(float percentage) {
        if (enterTranslation != null) {
            enterTranslation.translate(view, percentage);
        }
    }
}
