package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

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
        if (canvas == null || m_mmw <= 0 || m_mmh <= 0 || scale <= 0) return;
        Paint paint = new Paint();
        paint.setColor(m_lineColor);
        canvas.save();
        canvas.translate((float) x, (float) y);
        canvas.rotate((float) angle);
        canvas.scale((float) scale, (float) scale);
        canvas.drawRect(0, 0, (float) (m_mmw / 25.4 * m_dpi), (float) (m_mmh / 25.4 * m_dpi), paint);
        canvas.restore();
    }
}
