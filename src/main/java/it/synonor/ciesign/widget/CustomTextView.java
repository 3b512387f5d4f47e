/*
 * A text view that reads an integer font type from its XML attributes and, outside the layout
 * editor, applies the matching FontManager typeface once, during construction, in the same way as
 * CustomButton.
 */
package it.synonor.ciesign.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import it.synonor.ciesign.AttrIds;
import it.synonor.ciesign.util.FontManager;

public final class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFontFromAttrs(attrs, context);
    }

    private void applyFontFromAttrs(AttributeSet attrs, Context context) {
        int fontType;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                AttrIds.customFont,
                0,0);

        try {
            // Type 0 is used when the first AttrIds.customFont attribute is not set.
            fontType = typedArray.getInt(0, 0);
        } finally {
            // The typed array is recycled even if reading from it throws.
            typedArray.recycle();
        }

        // The layout editor preview keeps the default font.
        if(!isInEditMode()) {
            FontManager fontManager = FontManager.Companion.create(context);
            Typeface font = fontManager.getTypeface(fontType);

            // When FontManager has no typeface for the type, the default font stays.
            if(font != null) {
                setTypeface(font);
            }
        }
    }
}
