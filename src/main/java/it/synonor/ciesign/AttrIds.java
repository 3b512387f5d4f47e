package it.synonor.ciesign;

/**
 * Attribute arrays of the app's own widgets, handed on from R.styleable. The widgets read them by
 * index (see attrs.xml).
 */
public final class AttrIds {
    public static final int[] customFont = R.styleable.CustomFont;
    public static final int[] circularProgressBar = R.styleable.CircularProgressBar;

    private AttrIds() {
    }
}
