package ripple.lib.attrs;

import it.synonor.ciesign.R;

/**
 * The ripple background's attribute array, handed on from R.styleable and read by index:
 * 0 colour, 1 duration, 2 radius, 3 count, 4 scale, 5 stroke width, 6 type.
 */
public final class RippleAttrs {
    public static final int[] rippleBackground = R.styleable.RippleBackground;

    private RippleAttrs() {
    }
}
