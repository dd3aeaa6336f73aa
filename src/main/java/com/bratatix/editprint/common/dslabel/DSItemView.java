package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every label item. Position and size are in mm: the content is the rectangle m_mmw ×
 * m_mmh whose top-left corner (m_mmx, m_mmy) is also the pivot it turns about, m_rotation degrees
 * clockwise. Content is drawn in printer dots (mm / 25.4 * m_dpi), and on screen each dot is
 * m_scale pixels. The view itself covers the rotated content's bounding box inside the page.
 */
public abstract class DSItemView extends View {

    public double m_mmx = 0;
    public double m_mmy = 0;
    public double m_mmw = 0;
    public double m_mmh = 0;
    public double m_dpi = 0;
    public double m_scale = 0;
    public double m_rotation = 0;
    public boolean m_locked = false;
    public DSItemData m_itemData = null;

    private final int m_itemType;
    /** Page pixels of the view's top-left corner, set by updateView. */
    private int m_pxLeft = 0;
    private int m_pxTop = 0;

    public interface DSItemViewSelectionChangedListener {
        void selectionChanged(DSItemView item);
    }

    public interface DSItemViewUpdateEventListener {
        void onUpdatedEvent(DSItemView item);
    }

    public interface DSItemViewTouchEventListener {
        void onTouchEvent(DSItemView item, MotionEvent ev);
    }

    private List<DSItemViewSelectionChangedListener> m_selectionChangedListeners = new ArrayList<DSItemViewSelectionChangedListener>();
    private List<DSItemViewUpdateEventListener> m_updateEventListeners = new ArrayList<DSItemViewUpdateEventListener>();
    private List<DSItemViewTouchEventListener> m_touchEventListeners = new ArrayList<DSItemViewTouchEventListener>();

    public DSItemView(Context context, int itemType) {
        super(context);
        m_itemType = itemType;
    }

    /**
     * Copies what every item has (its data, a copy of it, position, size, dpi, scale and rotation)
     * into item, for duplicate.
     */
    protected void copyItemFieldsTo(DSItemView item) {
        item.m_itemData = m_itemData == null ? null : m_itemData.duplicate();
        item.m_mmx = m_mmx;
        item.m_mmy = m_mmy;
        item.m_mmw = m_mmw;
        item.m_mmh = m_mmh;
        item.m_dpi = m_dpi;
        item.m_scale = m_scale;
        item.m_rotation = m_rotation;
    }

    /**
     * Draws a filled mmw × mmh rectangle in color, its top-left corner at the pivot (x, y) in
     * canvas px, turned angle degrees, scale px per printer dot.
     */
    protected void drawFilledRect(Canvas canvas, double x, double y, double angle, double scale, int color, double mmw, double mmh) {
        if (canvas == null || mmw <= 0 || mmh <= 0 || scale <= 0) return;
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.save();
        canvas.translate((float) x, (float) y);
        canvas.rotate((float) angle);
        canvas.scale((float) scale, (float) scale);
        canvas.drawRect(0, 0, (float) (mmw / 25.4 * m_dpi), (float) (mmh / 25.4 * m_dpi), paint);
        canvas.restore();
    }

    public int getItemType() {
        return m_itemType;
    }

    public abstract DSItemView duplicate();

    public abstract void renderContent();

    /**
     * Draws the content with its pivot at (x, y) on the canvas, turned angle degrees clockwise,
     * at scale canvas pixels per printer dot.
     */
    public abstract void drawContent(Canvas canvas, double x, double y, double angle, double scale);

    /**
     * Lays the view over the rotated content's bounding box and redraws it (and the page, whose
     * guides follow the selection), then tells the update listeners.
     */
    public void updateView() {
        DSUtils.DSMathUtils.QRectF rect = DSUtils.getItemViewBoundingRect(this);
        double pxPerMm = m_dpi * m_scale / 25.4;
        m_pxLeft = (int) Math.floor(rect.left() * pxPerMm);
        m_pxTop = (int) Math.floor(rect.top() * pxPerMm);
        int pxRight = (int) Math.ceil(rect.right() * pxPerMm);
        int pxBottom = (int) Math.ceil(rect.bottom() * pxPerMm);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pxRight - m_pxLeft, pxBottom - m_pxTop);
        params.leftMargin = m_pxLeft;
        params.topMargin = m_pxTop;
        setLayoutParams(params);
        invalidate();
        invalidateParent();
        for (DSItemViewUpdateEventListener listener : new ArrayList<DSItemViewUpdateEventListener>(m_updateEventListeners)) {
            listener.onUpdatedEvent(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double pxPerMm = m_dpi * m_scale / 25.4;
        double x = m_mmx * pxPerMm - m_pxLeft;
        double y = m_mmy * pxPerMm - m_pxTop;
        drawContent(canvas, x, y, m_rotation, m_scale);
        if (isSelected()) {
            // selection frame around the turned content: red when locked
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(m_locked ? Color.RED : Color.BLUE);
            canvas.save();
            canvas.translate((float) x, (float) y);
            canvas.rotate((float) m_rotation);
            canvas.drawRect(0, 0, (float) (m_mmw * pxPerMm), (float) (m_mmh * pxPerMm), paint);
            canvas.restore();
        }
    }

    /**
     * The unrotated content at one pixel per printer dot.
     */
    public Bitmap toBitmap() {
        int width = (int) Math.round(m_mmw / 25.4 * m_dpi);
        int height = (int) Math.round(m_mmh / 25.4 * m_dpi);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        drawContent(new Canvas(bitmap), 0, 0, 0, 1.0);
        return bitmap;
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected == isSelected()) {
            return;
        }
        super.setSelected(selected);
        invalidateParent();
        for (DSItemViewSelectionChangedListener listener : new ArrayList<DSItemViewSelectionChangedListener>(m_selectionChangedListeners)) {
            listener.selectionChanged(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        for (DSItemViewTouchEventListener listener : new ArrayList<DSItemViewTouchEventListener>(m_touchEventListeners)) {
            listener.onTouchEvent(this, ev);
        }
        return true;
    }

    private void invalidateParent() {
        if (getParent() instanceof View) {
            ((View) getParent()).invalidate();
        }
    }

    public void registerSelectionChangedListener(DSItemViewSelectionChangedListener listener) {
        if (listener != null && !m_selectionChangedListeners.contains(listener)) {
            m_selectionChangedListeners.add(listener);
        }
    }

    public void unregisterSelectionChangedListener(DSItemViewSelectionChangedListener listener) {
        m_selectionChangedListeners.remove(listener);
    }

    public void registerUpdateEventListener(DSItemViewUpdateEventListener listener) {
        if (listener != null && !m_updateEventListeners.contains(listener)) {
            m_updateEventListeners.add(listener);
        }
    }

    public void unregisterUpdateEventListener(DSItemViewUpdateEventListener listener) {
        m_updateEventListeners.remove(listener);
    }

    public void registerTouchEventListener(DSItemViewTouchEventListener listener) {
        if (listener != null && !m_touchEventListeners.contains(listener)) {
            m_touchEventListeners.add(listener);
        }
    }

    public void unregisterTouchEventListener(DSItemViewTouchEventListener listener) {
        m_touchEventListeners.remove(listener);
    }
}
