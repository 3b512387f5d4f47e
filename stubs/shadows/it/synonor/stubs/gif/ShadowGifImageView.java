// Stand-in (Robolectric shadow) for pl.droidsonroids.gif.GifImageView, whose GIF decoder is native
// code that Robolectric cannot load: setImageResource shows the resource as a plain drawable.
package it.synonor.stubs.gif;

import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import pl.droidsonroids.gif.GifImageView;

@Implements(GifImageView.class)
public class ShadowGifImageView extends ShadowView {

    @Implementation
    protected void setImageResource(int resId) {
        ImageView view = (ImageView) realView;
        view.setImageDrawable(resId == 0 ? null : ContextCompat.getDrawable(view.getContext(), resId));
    }
}
