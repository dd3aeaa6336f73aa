package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Straight line (type 5). It starts at (m_mmx, m_mmy) and runs m_mmw long at m_rotation degrees
 * (clockwise from the x axis), m_mmh thick on the clockwise side. DSUtils.get/setLine_* read and
 * set it by its end points.
 */
public class DSItemLine extends DSItemView {
    public int m_lineColor = Color.BLACK;

    public DSItemLine(Context context) {
        super(context, 5);
    }

    @Override
    public DSItemView duplicate() {
        DSItemLine item = new DSItemLine(getContext());
        copyItemFieldsTo(item);
        item.m_lineColor = m_lineColor;
        return item;
    }

    @Override
    public void renderContent() {
    }

    @Override
    public void drawContent(Canvas canvas, double x, double y, double angle, double scale) {
        drawFilledRect(canvas, x, y, angle, scale, m_lineColor, m_mmw, m_mmh);
    }
}
