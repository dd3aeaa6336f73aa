package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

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
        if (canvas == null || m_mmw <= 0 || m_mmh <= 0 || scale <= 0) return;
        Paint paint = new Paint();
        paint.setColor(m_rectColor);
        canvas.save();
        canvas.translate((float) x, (float) y);
        canvas.rotate((float) angle);
        canvas.scale((float) scale, (float) scale);
        canvas.drawRect(0, 0, (float) (m_mmw / 25.4 * m_dpi), (float) (m_mmh / 25.4 * m_dpi), paint);
        canvas.restore();
    }
}
