/*
 * Draws an image item: drawContent moves the canvas to the pivot (x, y), turns and scales it, and
 * stretches the whole bitmap over the m_mmw × m_mmh rectangle converted to printer dots.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Image (type 7): m_bitmap stretched to m_mmw × m_mmh.
 */
public class DSItemBitmap extends DSItemView {
    public Bitmap m_bitmap = null;

    public DSItemBitmap(Context context) {
        super(context, 7);
    }

    /**
     * The copy shares the bitmap, which no item changes in place.
     */
    @Override
    public DSItemView duplicate() {
        DSItemBitmap item = new DSItemBitmap(getContext());
        copyItemFieldsTo(item);
        item.m_bitmap = m_bitmap;
        return item;
    }

    @Override
    public void renderContent() {
    }

    @Override
    public void drawContent(Canvas canvas, double x, double y, double angle, double scale) {
        // A missing bitmap or a non-positive size or scale draws nothing.
        if (canvas == null || m_bitmap == null || m_mmw <= 0 || m_mmh <= 0 || scale <= 0) return;
        Paint paint = new Paint();
        // Without filtering, stretched pixels stay sharp instead of blended.
        paint.setFilterBitmap(false);
        canvas.save();
        canvas.translate((float) x, (float) y);
        canvas.rotate((float) angle);
        canvas.scale((float) scale, (float) scale);
        // A null source rect takes the whole bitmap; 50 mm at 203 dpi is 50 / 25.4 * 203 ≈ 399.6
        // dots wide.
        canvas.drawBitmap(m_bitmap, null, new RectF(0, 0, (float) (m_mmw / 25.4 * m_dpi), (float) (m_mmh / 25.4 * m_dpi)), paint);
        canvas.restore();
    }
}
