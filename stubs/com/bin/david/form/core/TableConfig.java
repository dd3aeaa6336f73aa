// Stand-in for the SmartTable library's table settings: the style of the cell text. The stand-in
// draws no column-letter row, so showXSequence is only kept.
package com.bin.david.form.core;

import android.graphics.Color;

import com.bin.david.form.data.style.FontStyle;

public class TableConfig {
    private FontStyle contentStyle = new FontStyle(36, Color.BLACK);
    private boolean showXSequence = true;

    public TableConfig setContentStyle(FontStyle contentStyle) {
        this.contentStyle = contentStyle;
        return this;
    }

    public FontStyle getContentStyle() {
        return contentStyle;
    }

    public TableConfig setShowXSequence(boolean showXSequence) {
        this.showXSequence = showXSequence;
        return this;
    }
}
