/*
 * A button that reads an integer font type from its XML attributes and, outside the layout editor,
 * asks FontManager for the matching typeface and applies it. The lookup runs once, from the
 * constructor.
 */
package it.synonor.ciesign.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import it.synonor.ciesign.AttrIds;
import it.synonor.ciesign.util.FontManager;

public final class CustomButton extends AppCompatButton {
    public CustomButton(Context context, AttributeSet attrs){
        super(context, attrs);

        applyFontFromAttrs(attrs, context);
    }

    private void applyFontFromAttrs(AttributeSet attrs, Context context) {
        int fontType;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                AttrIds.customFont,
                0, 0
        );

        try {
            //Extract the font type attribute from XML
            fontType = typedArray.getInt(0, 0 );
        } finally {
            // The finally block recycles the typed array even if reading it throws.
            typedArray.recycle();
        }

        // Skipped in the layout editor preview, where FontManager is not consulted.
        if(!isInEditMode()){
            FontManager fontManager = FontManager.Companion.create(context);
            Typeface typeface = fontManager.getTypeface(fontType);
            // A null typeface leaves the button's inherited font in place.
            if (null != typeface) {
                setTypeface(typeface);
            }
        }
    }


}
