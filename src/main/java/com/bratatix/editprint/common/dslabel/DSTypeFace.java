package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Typeface;

public class DSTypeFace {
    /**
     * Font type 1 is the system font family named fontName (the default face when no such family
     * exists); any other type, or no name, is the default face.
     */
    public static Typeface getTypeFace(Context context, int fontType, String fontName) {
        if (fontType == 1 && fontName != null && !fontName.isEmpty()) {
            return Typeface.create(fontName, Typeface.NORMAL);
        }
        return Typeface.DEFAULT;
    }
}
