package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Line (type 11) kept as start point (m_mmx, m_mmy), length m_mmLineLength, thickness
 * m_mmLineThickness and angle m_rotation (degrees, clockwise). renderContent makes the item box
 * the line's own: m_mmw is the length and m_mmh the thickness.
 */
public class DSItemLineV1 extends DSItemView {
    public int m_lineColor = Color.BLACK;
    public double m_mmLineLength = 0;
    public double m_mmLineThickness = 0;

    public DSItemLineV1(Context context) {
        super(context, 11);
    }

    @Override
    public DSItemView duplicate() {
        DSItemLineV1 item = new DSItemLineV1(getContext());
        copyItemFieldsTo(item);
        item.m_lineColor = m_lineColor;
        item.m_mmLineLength = m_mmLineLength;
        item.m_mmLineThickness = m_mmLineThickness;
        return item;
    }

    @Override
    public void renderContent() {
        m_mmw = m_mmLineLength;
        m_mmh = m_mmLineThickness;
    }

    @Override
    public void drawContent(Canvas canvas, double x, double y, double angle, double scale) {
        drawFilledRect(canvas, x, y, angle, scale, m_lineColor, m_mmLineLength, m_mmLineThickness);
    }
}
