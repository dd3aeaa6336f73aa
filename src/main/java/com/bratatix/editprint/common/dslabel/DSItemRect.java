package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Filled rectangle (type 4) of m_mmw × m_mmh in m_rectColor.
 */
public class DSItemRect extends DSItemView {
    public int m_rectColor = Color.BLACK;

    public DSItemRect(Context context) {
        super(context, 4);
    }

    @Override
    public DSItemView duplicate() {
        DSItemRect item = new DSItemRect(getContext());
        copyItemFieldsTo(item);
        item.m_rectColor = m_rectColor;
        return item;
    }

    /**
     * The size is the one set on the item, so there is nothing to compute.
     */
    @Override
    public void renderContent() {
    }

    @Override
    public void drawContent(Canvas canvas, double x, double y, double angle, double scale) {
        drawFilledRect(canvas, x, y, angle, scale, m_rectColor, m_mmw, m_mmh);
    }
}
