/*
 * Draws an outlined box item: drawContent converts the border width from mm to printer dots, moves
 * the canvas to the pivot, turns and scales it, then strokes a rectangle inset so the whole border
 * stays inside m_mmw × m_mmh. renderContent computes nothing, and duplicate copies the colour and
 * border width besides the common fields.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Outlined box (type 6): a border m_mmBoxBorderWidth wide, inside the m_mmw × m_mmh rectangle.
 */
public class DSItemBox extends DSItemView {
    public int m_boxBorderColor = Color.BLACK;
    /**
     * At the default of zero, drawContent draws nothing until a width is set.
     */
    public double m_mmBoxBorderWidth = 0;

    public DSItemBox(Context context) {
        super(context, 6);
    }

    @Override
    public DSItemView duplicate() {
        DSItemBox item = new DSItemBox(getContext());
        copyItemFieldsTo(item);
        item.m_boxBorderColor = m_boxBorderColor;
        item.m_mmBoxBorderWidth = m_mmBoxBorderWidth;
        return item;
    }

    @Override
    public void renderContent() {
    }

    @Override
    public void drawContent(Canvas canvas, double x, double y, double angle, double scale) {
        if (canvas == null || m_mmw <= 0 || m_mmh <= 0 || m_mmBoxBorderWidth <= 0 || scale <= 0) return;
        // For example, 0.5 mm at 203 dpi is about 4 dots.
        float border = (float) (m_mmBoxBorderWidth / 25.4 * m_dpi);
        Paint paint = new Paint();
        paint.setColor(m_boxBorderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        // Saving and restoring keeps the translate, rotate and scale from affecting later drawing
        // on the same canvas.
        canvas.save();
        canvas.translate((float) x, (float) y);
        canvas.rotate((float) angle);
        canvas.scale((float) scale, (float) scale);
        // The stroke is centred on its path, so the path runs half a border inside the edges.
        canvas.drawRect(border / 2, border / 2, (float) (m_mmw / 25.4 * m_dpi) - border / 2, (float) (m_mmh / 25.4 * m_dpi) - border / 2, paint);
        canvas.restore();
    }
}
