/*
 * Hosts a label page view with a top and a left ruler, places the page beside the rulers, sets its
 * zoom, and lets the user drag it by touch. The page view's m_pxx/m_pxy offsets, m_scale, m_dpi
 * and millimetre size are the shared state: updateLayout, the fit methods and the drag handler
 * change them, and each path ends by refreshing the page and then calling updateRuler so the ticks
 * match the page's current position and zoom. Rulers are 60 px thick with 60 px margins so the two
 * strips do not overlap at the top-left corner.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DSLabelView extends FrameLayout {
    private static final String TAG = "DSLabelView";

    private DSPageView	m_pageView;
    private DSRulerView m_topRuler;
    private DSRulerView m_leftRuler;

    public DSLabelView(Context context)
    {
        super(context);
        // Lets onDraw run for this ViewGroup, which otherwise skips drawing itself.
        setWillNotDraw(false);
        m_pageView = new DSPageView(context);
        m_pageView.setBackgroundColor(Color.WHITE);
        // Page touches reach the drag handler through m_pageViewTouchEventListener; both fields
        // are initialised before this constructor body runs.
        m_pageView.registerTouchEventListener(m_pageViewTouchEventListener);
        addView(m_pageView);

        LayoutParams topRulerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 60);
        topRulerParams.leftMargin = 60;
        m_topRuler = new DSRulerView(context);
        m_topRuler.m_rulerTickPosition = DSRulerView.DSRulerTickPositionBottom;
        m_topRuler.setLayoutParams(topRulerParams);

        addView(m_topRuler);

        LayoutParams leftRulerParams = new FrameLayout.LayoutParams(60, LayoutParams.MATCH_PARENT);
        leftRulerParams.topMargin = 60;
        m_leftRuler = new DSRulerView(context);
        m_leftRuler.m_rulerTickPosition = DSRulerView.DSRulerTickPositionRight;
        m_leftRuler.setLayoutParams(leftRulerParams);
        addView(m_leftRuler);
    }

    public DSPageView getPageView()
    {
        return m_pageView;
    }

    /**
     * Maps each ruler's pixel span to millimetres on the page. The visible span is the ruler
     * length cut to the page's zoomed size; the first tick is how far the ruler start lies past
     * the page origin, converted back to mm, e.g. ruler left 60, page m_pxx -240, scale 1, dpi 300
     * gives (60 + 240) / 1 / 300 * 25.4 = 25.4 mm.
     */
    public void updateRuler()
    {
        int topRulerVisibleWidth = Math.min(m_topRuler.getWidth(), (int)Math.ceil(m_pageView.m_mmw / 25.4 * m_pageView.m_dpi * m_pageView.m_scale));
        m_topRuler.m_fromPixel =	0;
        m_topRuler.m_toPixel =		0 + topRulerVisibleWidth;
        m_topRuler.m_fromTick =		(m_topRuler.getLeft() - m_pageView.m_pxx) / m_pageView.m_scale / m_pageView.m_dpi * 25.4;
        m_topRuler.m_toTick =		m_topRuler.m_fromTick + topRulerVisibleWidth / m_pageView.m_scale / m_pageView.m_dpi * 25.4;
        m_topRuler.invalidate();

        int leftRulerVisibleHeight = Math.min(m_leftRuler.getHeight(), (int)Math.ceil(m_pageView.m_mmh / 25.4 * m_pageView.m_dpi * m_pageView.m_scale));
        m_leftRuler.m_fromPixel =	0;
        m_leftRuler.m_toPixel =		0 + leftRulerVisibleHeight;
        m_leftRuler.m_fromTick =	(m_leftRuler.getTop() - m_pageView.m_pxy) / m_pageView.m_scale / m_pageView.m_dpi * 25.4;
        m_leftRuler.m_toTick =		m_leftRuler.m_fromTick + leftRulerVisibleHeight / m_pageView.m_scale / m_pageView.m_dpi * 25.4;
        m_leftRuler.invalidate();
    }

    /**
     * Snaps the page against the ruler edge on an axis only when the whole zoomed page fits in the
     * remaining space; otherwise the current drag offset is kept. The page, its children and then
     * the rulers are refreshed in that order so the rulers read the final offsets.
     */
    public void updateLayout()
    {
        double page_w_px = m_pageView.m_mmw / 25.4 * m_pageView.m_dpi * m_pageView.m_scale;
        if(getWidth() - (m_leftRuler.getLeft() + m_leftRuler.getWidth()) >= page_w_px) {
            m_pageView.m_pxx = m_leftRuler.getLeft() + m_leftRuler.getWidth();
        }

        double page_h_px = m_pageView.m_mmh / 25.4 * m_pageView.m_dpi * m_pageView.m_scale;
        if(getHeight() - (m_topRuler.getTop() + m_topRuler.getHeight()) >= page_h_px) {
            m_pageView.m_pxy = m_topRuler.getTop() + m_topRuler.getHeight();
        }

        m_pageView.updateLayout();
        m_pageView.updateChilds();
        updateRuler();
    }

    public void setPageScale(double scale)
    {
        m_pageView.m_scale = scale;
        updateLayout();
    }
    public void setPageScaleToFitRect()
    {
        double page_w_px = m_pageView.m_mmw / 25.4 * m_pageView.m_dpi;
        double page_h_px = m_pageView.m_mmh / 25.4 * m_pageView.m_dpi;
        int visible_w = getWidth() - (m_leftRuler.getLeft() + m_leftRuler.getWidth());
        int visible_h = getHeight() - (m_topRuler.getTop() + m_topRuler.getHeight());
        // The smaller ratio keeps the whole page visible: a 50 x 30 mm page at 254 dpi is 500 x
        // 300 px, and a 1000 x 450 px free area gives min(2, 1.5) = 1.5.
        double scale = Math.min(visible_w / page_w_px, visible_h / page_h_px);
        setPageScale(scale);
    }
    public void setPageScaleToFitWidth()
    {
        double page_w_px = m_pageView.m_mmw / 25.4 * m_pageView.m_dpi;
        int visible_w = getWidth() - (m_leftRuler.getLeft() + m_leftRuler.getWidth());
        // Only the width is fitted, so a tall page can extend below the visible area and has to be
        // dragged.
        double scale = visible_w / page_w_px;
        setPageScale(scale);
    }

    /**
     * Tracks one drag gesture; positions are raw screen coordinates, so moving the page under the
     * finger does not shift the reference used for the next delta.
     */
    private class DSPageViewTouchEventHandler {
        private float lastPosX = 0;
        private float lastPosY = 0;

        private float actionDownPosX = 0;
        private float actionDownPosY = 0;

        private int moveDetermineThreshold = 3;
        private boolean isMoved;

        public DSPageViewTouchEventHandler() {
        }

        public void handleTouchEvent(DSPageView pageView, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    actionDownPosX = event.getRawX();
                    actionDownPosY = event.getRawY();
                    lastPosX = event.getRawX();
                    lastPosY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // drag the page, keeping it inside the area beside the rulers
                    if (m_leftRuler.getLeft() + m_leftRuler.getWidth() + pageView.getWidth() < getWidth()) {
                        pageView.m_pxx = m_leftRuler.getLeft() + m_leftRuler.getWidth();
                    } else {
                        float dx = event.getRawX() - lastPosX;
                        // Dragging left stops where the page's right edge would pass this view's
                        // right edge; dragging right stops at the ruler edge, e.g. m_pxx 50 with
                        // ruler edge 60 and dx 20 snaps to 60 instead of 70.
                        if (dx < 0) {
                            if (pageView.m_pxx + dx + pageView.getWidth() < getWidth()) {
                                pageView.m_pxx = getWidth() - pageView.getWidth();
                            } else {
                                pageView.m_pxx += dx;
                            }
                        } else if (dx > 0) {
                            if (pageView.m_pxx + dx > m_leftRuler.getLeft() + m_leftRuler.getWidth()) {
                                pageView.m_pxx = m_leftRuler.getLeft() + m_leftRuler.getWidth();
                            } else {
                                pageView.m_pxx += dx;
                            }
                        }
                    }
                    // The vertical axis follows the same rules against the top ruler and this
                    // view's bottom edge.
                    if (m_topRuler.getTop() + m_topRuler.getHeight() + pageView.getHeight() < getHeight()) {
                        pageView.m_pxy = m_topRuler.getTop() + m_topRuler.getHeight();
                    } else {
                        float dy = event.getRawY() - lastPosY;
                        if (dy < 0) {
                            if (pageView.m_pxy + dy + pageView.getHeight() < getHeight()) {
                                pageView.m_pxy = getHeight() - pageView.getHeight();
                            } else {
                                pageView.m_pxy += dy;
                            }
                        } else if (dy > 0) {
                            if (pageView.m_pxy + dy > m_topRuler.getTop() + m_topRuler.getHeight()) {
                                pageView.m_pxy = m_topRuler.getTop() + m_topRuler.getHeight();
                            } else {
                                pageView.m_pxy += dy;
                            }
                        }
                    }
                    pageView.updateLayout();
                    updateRuler();
                    if (Math.abs(event.getRawX() - lastPosX) >= moveDetermineThreshold || Math.abs(event.getRawY() - lastPosY) >= moveDetermineThreshold) {
                        isMoved = true;
                    }
                    // The last position is stored after clamping, so each move event applies only
                    // the finger travel since the previous event.
                    lastPosX = event.getRawX();
                    lastPosY = event.getRawY();
                }
                break;
                case MotionEvent.ACTION_UP:
                    isMoved = false;
                    break;
            }
        }
    }

    /**
     * Only page-level touches act; item and stretch-button touches are received and ignored here.
     */
    private DSPageView.DSPageViewTouchEventListener m_pageViewTouchEventListener = new DSPageView.DSPageViewTouchEventListener() {
        @Override
        public void onPageViewTouchEvent(DSPageView pageView, MotionEvent event) {
            m_pageViewTouchEventHandler.handleTouchEvent(pageView, event);
        }

        @Override
        public void onItemViewTouchEvent(DSItemView itemView, MotionEvent event) {

        }

        @Override
        public void onStretchButtonTouchEvent(View stretchButton, MotionEvent event) {

        }
    };

    /**
     * A single handler instance keeps the drag state across all events of a gesture.
     */
    private DSPageViewTouchEventHandler	m_pageViewTouchEventHandler = new DSPageViewTouchEventHandler();
}
