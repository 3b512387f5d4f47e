// Stand-in for the intro-screen library (agency.tango.materialintroscreen), not to be had here:
// builds a plain slide (image, title, description, colours) whose values travel as arguments.
package agency.tango.materialintroscreen;

import android.os.Bundle;

public class SlideFragmentBuilder {
    private int backgroundColor;
    private int buttonsColor;
    private int image;
    private CharSequence title;
    private CharSequence description;

    public SlideFragmentBuilder backgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public SlideFragmentBuilder buttonsColor(int buttonsColor) {
        this.buttonsColor = buttonsColor;
        return this;
    }

    public SlideFragmentBuilder image(int image) {
        this.image = image;
        return this;
    }

    public SlideFragmentBuilder description(CharSequence description) {
        this.description = description;
        return this;
    }

    public SlideFragmentBuilder title(CharSequence title) {
        this.title = title;
        return this;
    }

    public SlideFragment build() {
        Bundle args = new Bundle();
        args.putInt(SlideFragment.BACKGROUND_COLOR, backgroundColor);
        args.putInt(SlideFragment.BUTTONS_COLOR, buttonsColor);
        args.putInt(SlideFragment.IMAGE, image);
        args.putCharSequence(SlideFragment.TITLE, title);
        args.putCharSequence(SlideFragment.DESCRIPTION, description);
        SlideFragment slide = new SlideFragment();
        slide.setArguments(args);
        return slide;
    }
}
