/*
 * Shows one label page as a FrameLayout whose child item views are positioned in millimetres and
 * drawn at m_dpi times m_scale. The page subscribes to each child's selection, update and touch
 * events and re-publishes them to its own registered listeners. It then acts on them itself: the
 * touch handlers select, deselect and drag items, and the stretch handlers resize the single
 * selected item. Two optional stretch-button views belong to the page and are shown only while
 * exactly one unlocked item not of type 1 is selected. After changing the geometry fields, callers
 * run updateLayout to resize the page and updateChilds to push dpi and scale into the children.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bratatix.editprint.common.dslabel.DSItemView.DSItemViewSelectionChangedListener;
import com.bratatix.editprint.common.dslabel.DSItemView.DSItemViewTouchEventListener;
import com.bratatix.editprint.common.dslabel.DSItemView.DSItemViewUpdateEventListener;
import com.bratatix.editprint.common.dslabel.DSUtils.DSMathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Millimetres become pixels as mm / 25.4 * m_dpi * m_scale, and the touch code applies the
 * inverse, px / m_scale / m_dpi * 25.4, to turn finger movement back into millimetres.
 */
public class DSPageView extends FrameLayout {

    private final static String TAG = "DSPageView";
    /**
     * 页面数据
     */
    public DSPageData m_pageData = null;

    /**
     * 横坐标，单位：像素
     */
    public double m_pxx = 0.0;

    /**
     * 纵坐标，单位：像素
     */
    public double m_pxy = 0.0;

    /**
     * 页面宽度，单位：毫米
     */
    public double m_mmw = 0.0;

    /**
     * 页面高度，单位：毫米
     */
    public double m_mmh = 0.0;

    /**
     * 打印DPI
     */
    public double m_dpi = 0.0;

    /**
     * 显示放大比例
     */
    public double m_scale = 0.0;

    /**
     * 页面选择模式:单选
     */
    public static final int DSSelectionModeSingleSelection = 0;
    /**
     * 页面选择模式:多选
     */
    public static final int DSSelectionModeMultiSelection = 1;

    /**
     * 页面内选择模式
     */
    public int m_selectionMode = DSSelectionModeSingleSelection;
    /**
     * 绘制对齐辅助线
     */
    public boolean m_drawGuides = true;

    @Override
    protected void onDraw(Canvas canvas) {
        // Guides are drawn only when m_drawGuides is set and at least one child is selected;
        // otherwise nothing is painted here.
        if (m_drawGuides == false) {
            return;
        } else {
            List<DSItemView> items = DSUtils.getPageViewSelectedChildItemViews(this);
            if (items.isEmpty()) {
                return;
            } else {
                DSMathUtils.QRectF rect = DSUtils.getItemViewsBoundingRect(items);
                // The selection's bounding rectangle is in millimetres and is converted to view
                // pixels, e.g. 12.7 mm at 203 dpi and scale 2 gives 12.7 / 25.4 * 203 * 2 = 203
                // px.
                drawGuides(canvas, (float) (rect.left() / 25.4 * m_dpi * m_scale), (float) (rect.top() / 25.4 * m_dpi * m_scale), (float) (rect.right() / 25.4 * m_dpi * m_scale), (float) (rect.bottom() / 25.4 * m_dpi * m_scale));
            }
        }
    }

    /**
     * Draws four dashed blue lines across the whole page: two vertical ones at the left and right
     * edges of the selection and two horizontal ones at its top and bottom, so other items can be
     * lined up against them.
     */
    private void drawGuides(Canvas canvas, float left, float top, float right, float bottom) {
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);//不填充
        paint.setStrokeWidth(1);  //线的宽度
        // Dash pattern of 10 px drawn and 5 px skipped, started with a phase of 1.
        PathEffect pathEffect = new DashPathEffect(new float[]{10, 5}, 1);
        paint.setPathEffect(pathEffect);

        Path path = new Path();
        // Each moveTo begins a new sub-path, so the four lines stay separate instead of being
        // joined into one polyline.
        path.moveTo(left, 0);
        path.lineTo(left, getHeight());
        path.moveTo(right, 0);
        path.lineTo(right, getHeight());
        path.moveTo(0, top);
        path.lineTo(getWidth(), top);
        path.moveTo(0, bottom);
        path.lineTo(getWidth(), bottom);

        canvas.drawPath(path, paint);
    }

    /**
     * 更新FrameLayout的LayoutParams
     * 请在修改页面显示布局后，调用updateLayout以便更新显示
     */
    public void updateLayout() {
        // Example: a 50 mm wide page at 203 dpi and scale 1 is 50 / 25.4 * 203 ≈ 399.6 px, which
        // the int cast below truncates to 399.
        double pxWidth = m_mmw / 25.4 * m_dpi * m_scale;
        double pxHeight = m_mmh / 25.4 * m_dpi * m_scale;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) pxWidth, (int) pxHeight);
        // The page's pixel position becomes its margins inside the parent, with any fraction of a
        // pixel dropped.
        params.leftMargin = (int) m_pxx;
        params.topMargin = (int) m_pxy;

        setLayoutParams(params);
    }

    /**
     * 更新内部所有的子DSItemView
     */
    public void updateChilds() {
        // Copies the page's dpi and scale into every child item view and re-renders its content
        // before updateView, so a zoom or dpi change reaches all items in one pass.
        List<DSItemView> items = DSUtils.getPageViewAllChildItemViews(this);
        for (DSItemView item : items) {
            {
                item.m_dpi = m_dpi;
                item.m_scale = m_scale;
                item.renderContent();
                item.updateView();
            }
        }
    }

    public DSPageView(Context context) {
        super(context);
    }


    /**
     * A null item is ignored. The page subscribes to the item's three event kinds before adding
     * it. An item that is already selected raises a page selection event at once, so listeners and
     * the stretch buttons take it into account.
     */
    public void addChildItemView(DSItemView item) {
        if (item == null) {
            return;
        }
        item.registerSelectionChangedListener(m_itemViewSelectionChangedListener);
        item.registerUpdateEventListener(m_itemViewUpdateEventListener);
        item.registerTouchEventListener(m_itemViewTouchEventListener);
        addView(item);

        if (item.isSelected()) {
            triggerSelectionChangedEvent();
        }
    }

    /**
     * Unsubscribes first, so the page no longer reacts to the item. If the item was selected, the
     * selection event is raised only after the view has left the page.
     */
    public void removeChildItemView(DSItemView item) {
        if (item == null) {
            return;
        }
        item.unregisterSelectionChangedListener(m_itemViewSelectionChangedListener);
        item.unregisterUpdateEventListener(m_itemViewUpdateEventListener);
        item.unregisterTouchEventListener(m_itemViewTouchEventListener);
        removeView(item);

        if (item.isSelected()) {
            triggerSelectionChangedEvent();
        }
    }


    /**
     * 当前在拉伸按钮显示的DSItemView
     */
    private DSItemView m_stretchButtonsAttachedItemView = null;

    /**
     * 对应DSItemView的右边拉伸按钮
     */
    private View m_buttonStretchRight = null;
    /**
     * 对应DSItemView的下边拉伸按钮
     */
    private View m_buttonStretchBottom = null;

    /**
     * 右边按钮事件处理
     */
    private DSStretchButtonTouchEventHandler m_handlerStretchRight = new DSStretchButtonTouchEventHandler();
    /**
     * 下边按钮事件处理
     */
    private DSStretchButtonTouchEventHandler m_handlerStretchBottom = new DSStretchButtonTouchEventHandler();
    /**
     * 拉伸按钮的OnTouchListener
     */
    private OnTouchListener m_stretchButtonsTouchEventListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The event goes to the handler of whichever button received it, and then to the
            // page's touch listeners. Returning true consumes the event, so the button keeps
            // getting the MOVE events of the same gesture.
            if (v == m_buttonStretchRight) {
                m_handlerStretchRight.handleTouchEvent(v, event);
            } else if (v == m_buttonStretchBottom) {
                m_handlerStretchBottom.handleTouchEvent(v, event);
            }

            triggerStretchButtonTouchEvent(v, event);

            return true;
        }
    };

    /**
     * 同时只显示一个拉伸按钮组
     *
     * @param item
     */
    private void attachStretchButtonsToChildItemView(DSItemView item) {
        // Buttons appear only for a non-null, unlocked item. DSUtils places them first. An item
        // whose type is 1 then hides both, and a null or locked item also leaves both GONE.
        if (item != null && item.m_locked == false) {
            DSUtils.updateItemViewStretchButton(item, m_buttonStretchRight, m_buttonStretchBottom);
            // 类型为1的元素不显示拉伸按钮
            if (m_buttonStretchRight != null) {
                if (item.getItemType() != 1) {
                    m_buttonStretchRight.setVisibility(View.VISIBLE);
                } else {
                    m_buttonStretchRight.setVisibility(View.GONE);
                }
            }
            if (m_buttonStretchBottom != null) {
                if (item.getItemType() != 1) {
                    m_buttonStretchBottom.setVisibility(View.VISIBLE);
                } else {
                    m_buttonStretchBottom.setVisibility(View.GONE);
                }
            }
        } else {
            if (m_buttonStretchRight != null) {
                m_buttonStretchRight.setVisibility(View.GONE);
            }
            if (m_buttonStretchBottom != null) {
                m_buttonStretchBottom.setVisibility(View.GONE);
            }
        }
        // The field takes the argument in every case, null and locked items included; the stretch
        // handlers read it on DOWN and MOVE.
        m_stretchButtonsAttachedItemView = item;
    }

    /**
     * 设置拉伸按钮
     *
     * @param buttonStretchRight
     * @param buttonStretchBottom
     */
    public void setStretchButtons(View buttonStretchRight, View buttonStretchBottom) {
        // Each button is swapped independently. Passing the current view does nothing, and passing
        // null just removes the old one. New buttons become children of this page and share one
        // touch listener. They are not placed or shown here; that happens at the next selection or
        // update event through attachStretchButtonsToChildItemView.
        if (m_buttonStretchRight != buttonStretchRight) {
            if (m_buttonStretchRight != null) {
                this.removeView(m_buttonStretchRight);
                m_buttonStretchRight.setOnTouchListener(null);
                m_buttonStretchRight = null;
            }
            if (buttonStretchRight != null) {
                this.addView(buttonStretchRight);
                buttonStretchRight.setOnTouchListener(m_stretchButtonsTouchEventListener);

                m_buttonStretchRight = buttonStretchRight;
            }
        }
        if (m_buttonStretchBottom != buttonStretchBottom) {
            if (m_buttonStretchBottom != null) {
                this.removeView(m_buttonStretchBottom);
                m_buttonStretchBottom.setOnTouchListener(null);
                m_buttonStretchBottom = null;
            }
            if (buttonStretchBottom != null) {
                this.addView(buttonStretchBottom);
                buttonStretchBottom.setOnTouchListener(m_stretchButtonsTouchEventListener);
                m_buttonStretchBottom = buttonStretchBottom;
            }
        }
    }

    /**
     * 清除拉伸按钮
     */
    public void clearStretchButtons() {
        // Detaches and removes both buttons; m_stretchButtonsAttachedItemView keeps its value.
        if (m_buttonStretchRight != null) {
            this.removeView(m_buttonStretchRight);
            m_buttonStretchRight.setOnTouchListener(null);
            m_buttonStretchRight = null;
        }

        if (m_buttonStretchBottom != null) {
            this.removeView(m_buttonStretchBottom);
            m_buttonStretchBottom.setOnTouchListener(null);
            m_buttonStretchBottom = null;
        }
    }


    public interface DSPageViewSelectionChangedListener {
        void selectionChanged(DSPageView pageView);
    }

    private List<DSPageViewSelectionChangedListener> m_selectionChangedListeners = new ArrayList<DSPageViewSelectionChangedListener>();

    /**
     * Null and already registered listeners are ignored, so each listener is called at most once
     * per event.
     */
    public void registerSelectionChangedListener(DSPageViewSelectionChangedListener listener) {
        if (listener != null && m_selectionChangedListeners.contains(listener) == false) {
            m_selectionChangedListeners.add(listener);
        }
    }

    public void unregisterSelectionChangedListener(DSPageViewSelectionChangedListener listener) {
        if (listener != null && m_selectionChangedListeners.contains(listener) == true) {
            m_selectionChangedListeners.remove(listener);
        }
    }

    /**
     * External listeners run first; the internal step that places or hides the stretch buttons
     * runs after them.
     */
    public void triggerSelectionChangedEvent() {
        for (DSPageViewSelectionChangedListener listener : m_selectionChangedListeners) {
            if (listener != null) {
                listener.selectionChanged(this);
            }
        }

        handleSelectionChangedEvent();
    }

    private void handleSelectionChangedEvent() {
        List<DSItemView> items = DSUtils.getPageViewSelectedChildItemViews(this);
        // With exactly one selected item the buttons follow it. With none, or with two or more,
        // they are hidden.
        if (items.size() == 1) {
            attachStretchButtonsToChildItemView(items.get(0));
        } else {
            attachStretchButtonsToChildItemView(null);
        }
    }

    private DSItemViewSelectionChangedListener m_itemViewSelectionChangedListener = new DSItemViewSelectionChangedListener() {
        @Override
        public void selectionChanged(DSItemView item) {
            // Any child's selection change re-evaluates the whole page selection.
            triggerSelectionChangedEvent();
        }
    };

    public interface DSPageViewUpdateEventListener {
        void onUpdatedEvent(DSPageView pageView, DSItemView item);
    }

    private List<DSPageViewUpdateEventListener> m_updateEventListeners = new ArrayList<DSPageViewUpdateEventListener>();

    public void registerUpdateEventListener(DSPageViewUpdateEventListener listener) {
        if (listener != null && m_updateEventListeners.contains(listener) == false) {
            m_updateEventListeners.add(listener);
        }
    }

    public void unregisterUpdateEventListener(DSPageViewUpdateEventListener listener) {
        if (listener != null && m_updateEventListeners.contains(listener) == true) {
            m_updateEventListeners.remove(listener);
        }
    }

    public void triggerItemViewUpdatedEvent(DSItemView item) {
        for (DSPageViewUpdateEventListener listener : m_updateEventListeners) {
            if (listener != null) {
                listener.onUpdatedEvent(this, item);
            }
        }

        // Same order as for selection: listeners first, then the internal stretch-button refresh.
        handleItemViewUpdatedEvent(item);
    }

    public void handleItemViewUpdatedEvent(DSItemView item) {
        List<DSItemView> items = DSUtils.getPageViewSelectedChildItemViews(this);
        // Buttons are re-placed only when the updated item is the sole selected one; updates to
        // any other item leave them untouched.
        if (items.size() == 1 && items.get(0) == item) {
            attachStretchButtonsToChildItemView(item);
        }
    }

    private DSItemViewUpdateEventListener m_itemViewUpdateEventListener = new DSItemViewUpdateEventListener() {
        @Override
        public void onUpdatedEvent(DSItemView item) {
            triggerItemViewUpdatedEvent(item);
        }
    };

    /**
     * The page's touch listeners receive touches on the page background, on child items and on the
     * stretch buttons.
     */
    public interface DSPageViewTouchEventListener {
        void onPageViewTouchEvent(DSPageView pageView, MotionEvent ev);

        void onItemViewTouchEvent(DSItemView item, MotionEvent ev);

        void onStretchButtonTouchEvent(View stretchButton, MotionEvent ev);
    }

    private List<DSPageViewTouchEventListener> m_touchEventListeners = new ArrayList<DSPageViewTouchEventListener>();

    public void registerTouchEventListener(DSPageViewTouchEventListener listener) {
        if (listener != null && m_touchEventListeners.contains(listener) == false) {
            m_touchEventListeners.add(listener);
        }
    }

    public void unregisterTouchEventListener(DSPageViewTouchEventListener listener) {
        if (listener != null && m_touchEventListeners.contains(listener) == true) {
            m_touchEventListeners.remove(listener);
        }
    }

    public void triggerPageViewTouchEvent(MotionEvent ev) {
        for (DSPageViewTouchEventListener listener : m_touchEventListeners) {
            if (listener != null) {
                listener.onPageViewTouchEvent(this, ev);
            }
        }
    }

    public void triggerItemViewTouchEvent(DSItemView item, MotionEvent ev) {
        for (DSPageViewTouchEventListener listener : m_touchEventListeners) {
            if (listener != null) {
                listener.onItemViewTouchEvent(item, ev);
            }
        }
    }

    public void triggerStretchButtonTouchEvent(View stretchButton, MotionEvent ev) {
        for (DSPageViewTouchEventListener listener : m_touchEventListeners) {
            if (listener != null) {
                listener.onStretchButtonTouchEvent(stretchButton, ev);
            }
        }
    }

    private DSItemViewTouchEventListener m_itemViewTouchEventListener = new DSItemViewTouchEventListener() {
        @Override
        public void onTouchEvent(DSItemView item, MotionEvent ev) {
            // Listeners see the raw event before the internal handler changes the selection or
            // moves items.
            triggerItemViewTouchEvent(item, ev);//分发触摸事件，供类的用户统一处理
            m_itemViewTouchEventHandler.handleTouchEvent(item, ev);//这里统一处理触摸事件
        }
    };

    /**
     * DSItemView触摸事件处理
     */
    private DSItemViewTouchEventHandler m_itemViewTouchEventHandler = new DSItemViewTouchEventHandler();

    /**
     * 页面触摸事件处理
     */
    private DSPageViewTouchEventHandler m_pageViewTouchEventHandler = new DSPageViewTouchEventHandler();

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Page listeners are notified before the internal handler runs. Returning true keeps the
        // later MOVE and UP events of the gesture coming to this view.
        triggerPageViewTouchEvent(ev);//分发触摸事件，供类的用户统一处理
        m_pageViewTouchEventHandler.handleTouchEvent(ev);//这里统一处理触摸事件
        return true;
    }

    //拉伸按钮按下时的行为
    private class DSStretchButtonTouchEventHandler {
        private View lastView;
        private float lastPosX;
        private float lastPosY;
        private float actionDownPosX;
        private float actionDownPosY;

        /**
         * 记录按下按钮时Item的坐标大小
         */
        private double itemView_mmx;
        private double itemView_mmy;
        private double itemView_mmw;
        private double itemView_mmh;
        private double itemView_rotation;

        public void handleTouchEvent(View view, MotionEvent ev) {
            // Events from a view other than the one that got the last DOWN are dropped, so a
            // gesture begun on one button cannot drive the other.
            if (view != lastView && ev.getAction() != MotionEvent.ACTION_DOWN) {
                return;
            }

            lastView = view;

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    actionDownPosX = ev.getRawX();
                    actionDownPosY = ev.getRawY();
                    lastPosX = ev.getRawX();
                    lastPosY = ev.getRawY();

                    // The item's geometry is captured at DOWN so each MOVE works from the original
                    // size plus the total drag, rather than adding up small steps.
                    if (m_stretchButtonsAttachedItemView != null) {
                        itemView_mmx = m_stretchButtonsAttachedItemView.m_mmx;
                        itemView_mmy = m_stretchButtonsAttachedItemView.m_mmy;
                        itemView_mmw = m_stretchButtonsAttachedItemView.m_mmw;
                        itemView_mmh = m_stretchButtonsAttachedItemView.m_mmh;
                        itemView_rotation = m_stretchButtonsAttachedItemView.m_rotation;
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    if (m_stretchButtonsAttachedItemView != null) {
                        DSMathUtils.QPointF moveA = new DSMathUtils.QPointF(actionDownPosX, actionDownPosY);
                        DSMathUtils.QPointF moveB = new DSMathUtils.QPointF(ev.getRawX(), ev.getRawY());

                        // Degrees become radians with the sign flipped, e.g. a 30° item gives
                        // -0.5236 rad, so the drag can be taken along the item's own rotated axes.
                        double rotationAngleInRadian = -itemView_rotation * Math.PI / 180;

                        DSMathUtils.QPointF actualPosition = DSMathUtils.moveAngle(moveA, moveB, rotationAngleInRadian);

                        // Pixel offsets from the DOWN point become millimetres, e.g. 80 px at
                        // scale 1 and 203 dpi is 80 / 203 * 25.4 ≈ 10.01 mm.
                        double mmx = (actualPosition.x - actionDownPosX) / m_scale / m_dpi * 25.4;
                        double mmy = (actualPosition.y - actionDownPosY) / m_scale / m_dpi * 25.4;

                        // The right button uses only the x offset with the width saved at DOWN,
                        // and the bottom button only the y offset with the saved height, e.g. (30
                        // mm, 10.01 mm) for a 30 mm wide item.
                        if (view == m_buttonStretchRight) {
                            //右边拉伸按钮移动事件处理
                            DSUtils.onItemViewRightStretchButtonTotalMoved(m_stretchButtonsAttachedItemView, itemView_mmw, mmx);
                        } else if (view == m_buttonStretchBottom) {
                            //底边拉伸按钮移动事件处理
                            DSUtils.onItemViewBottomStretchButtonTotalMoved(m_stretchButtonsAttachedItemView, itemView_mmh, mmy);
                        }
                    }
                    lastPosX = ev.getRawX();
                    lastPosY = ev.getRawY();
                }
                break;
            }
        }


    }

    //页面触摸行为处理
    private class DSPageViewTouchEventHandler {

        private float lastPosX;
        private float lastPosY;
        private float actionDownPosX;
        private float actionDownPosY;
        private int moveDetermineThreshold = 3;//像素
        private boolean isMoved;

        public void handleTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    actionDownPosX = ev.getRawX();
                    actionDownPosY = ev.getRawY();
                    lastPosX = ev.getRawX();
                    lastPosY = ev.getRawY();
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    // The 3 px threshold is measured against the previous event, not the DOWN
                    // point, so a slow drag that moves under 3 px per event never counts as moved.
                    if (Math.abs(ev.getRawX() - lastPosX) >= moveDetermineThreshold || Math.abs(ev.getRawY() - lastPosY) >= moveDetermineThreshold) {
                        isMoved = true;
                    }
                    lastPosX = ev.getRawX();
                    lastPosY = ev.getRawY();
                }
                break;
                case MotionEvent.ACTION_UP: {
                    // A tap on the page background with no movement deselects every selected item.
                    // isMoved is reset for the next gesture either way.
                    if (isMoved == false) {
                        DSUtils.setItemViewsSelected(DSUtils.getPageViewSelectedChildItemViews(DSPageView.this), false);
                    }
                    isMoved = false;
                }
                break;
            }
        }

    }

    private class DSItemViewTouchEventHandler {

        private DSItemView lastItemView;
        private float lastPosX;
        private float lastPosY;
        private float actionDownPosX;
        private float actionDownPosY;
        private int moveDetermineThreshold = 3;//像素
        private boolean isMoved;
        private boolean isSelectedBeforActionDown;
        public void handleTouchEvent(DSItemView item, MotionEvent ev) {

            // Non-DOWN events from an item other than the one that received the last DOWN are
            // ignored.
            if (item != lastItemView && ev.getAction() != MotionEvent.ACTION_DOWN) {
                return;
            }

            lastItemView = item;

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The selection state before DOWN is kept so UP can tell a tap on an
                    // already-selected item from a fresh selection.
                    isSelectedBeforActionDown = item.isSelected();
                    // In single mode, touching an unselected item clears the others and selects
                    // it. Touching a selected item keeps the whole selection, so a drag moves
                    // every selected item together.
                    if(m_selectionMode == DSSelectionModeSingleSelection) {
                        if (isSelectedBeforActionDown == false) {
                            DSUtils.setItemViewsSelected(DSUtils.getPageViewSelectedChildItemViews(DSPageView.this), false);
                            item.setSelected(true);
                        }
                    }
                    else if(m_selectionMode == DSSelectionModeMultiSelection){
                        // In multi mode, DOWN only adds the item to the selection and never clears
                        // the others.
                        if (isSelectedBeforActionDown == false) {
                            item.setSelected(true);
                        }
                    }
                    actionDownPosX = ev.getRawX();
                    actionDownPosY = ev.getRawY();
                    lastPosX = ev.getRawX();
                    lastPosY = ev.getRawY();
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    // Every selected item is moved by the change since the previous event, even
                    // when it is below the tap threshold, e.g. 6 px at scale 2 and 300 dpi is 6 /
                    // 2 / 300 * 25.4 = 0.254 mm.
                    DSUtils.movePageViewChildItemViewsIgnoreLockedInPageRange(DSPageView.this, DSUtils.getPageViewSelectedChildItemViews(DSPageView.this), (ev.getRawX() - lastPosX) / m_scale / m_dpi * 25.4, (ev.getRawY() - lastPosY) / m_scale / m_dpi * 25.4);
                    if (Math.abs(ev.getRawX() - lastPosX) >= moveDetermineThreshold || Math.abs(ev.getRawY() - lastPosY) >= moveDetermineThreshold) {
                        isMoved = true;
                    }
                    lastPosX = ev.getRawX();
                    lastPosY = ev.getRawY();
                }
                break;
                case MotionEvent.ACTION_UP: {
                    if(m_selectionMode == DSSelectionModeMultiSelection) {
                        // In multi mode, an unmoved tap on an item that was already selected
                        // deselects it, so with the DOWN branch a tap toggles the item. Single
                        // mode never deselects on UP.
                        if(isMoved == false &&  isSelectedBeforActionDown == true) {
                            item.setSelected(false);
                        }
                    }
                    isMoved = false;
                }
                break;
            }
        }

    }

}
