package com.bratatix.editprint.common.dslabel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers on a DSPageView's items. All positions and sizes are in mm; alignment flags are 0x01
 * left, 0x02 horizontal centre, 0x04 right, 0x10 top, 0x20 vertical centre, 0x40 bottom.
 */
public class DSUtils {

    public static class DSMathUtils {
        public static class QPointF {
            public double x;
            public double y;

            public QPointF() {
            }

            public QPointF(double x, double y) {
                this.x = x;
                this.y = y;
            }
        }

        public static class QSizeF {
            public double w;
            public double h;

            public QSizeF(double w, double h) {
                this.w = w;
                this.h = h;
            }
        }

        public static class QRectF {
            private final double m_left;
            private final double m_top;
            private final double m_right;
            private final double m_bottom;

            public QRectF(double left, double top, double right, double bottom) {
                m_left = left;
                m_top = top;
                m_right = right;
                m_bottom = bottom;
            }

            public double left() {
                return m_left;
            }

            public double top() {
                return m_top;
            }

            public double right() {
                return m_right;
            }

            public double bottom() {
                return m_bottom;
            }
        }

        /**
         * p turned about origin by angle radians, clockwise on a y-down page.
         */
        public static QPointF moveAngle(QPointF origin, QPointF p, double angle) {
            double dx = p.x - origin.x;
            double dy = p.y - origin.y;
            return new QPointF(origin.x + dx * Math.cos(angle) - dy * Math.sin(angle), origin.y + dx * Math.sin(angle) + dy * Math.cos(angle));
        }
    }

    /**
     * The template file's own encoding. Mode 1 complements every byte (b ^ 0xFF), which is its own
     * inverse; mode 0, like any other, leaves the data as it is.
     */
    public static class DSEncryptUtils {
        public static byte[] Encrypt(byte[] data, int encryption) {
            if (encryption != 1) {
                return data;
            }
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                out[i] = (byte) (data[i] ^ 0xFF);
            }
            return out;
        }

        public static byte[] Decrypt(byte[] data, int encryption) {
            return Encrypt(data, encryption);
        }
    }

    /**
     * Keeps each state (from the listener) in a file of m_stageDirectory. The top of the undo list
     * is the current state; Undo moves it to the redo list and restores the one below.
     */
    public static class DSUndoRedoManager {
        public interface DSUndoRedoListener {
            byte[] onGetCurrentState();

            void onCurrentStateChanged(byte[] state);

            void onUndoRedoListChanged();
        }

        public String m_stageDirectory = null;
        public DSUndoRedoListener m_listener = null;
        public List<String> m_undoFileList = new ArrayList<String>();
        public List<String> m_redoFileList = new ArrayList<String>();

        /**
         * Forgets every state, then stages the current one as the base.
         */
        public void Reset() {
            deleteFiles(m_undoFileList);
            Stage();
        }

        public void Stage() {
            byte[] state = m_listener.onGetCurrentState();
            try {
                File directory = new File(m_stageDirectory);
                directory.mkdirs();
                File file = File.createTempFile("stage", ".json", directory);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(state);
                } finally {
                    out.close();
                }
                m_undoFileList.add(file.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            deleteFiles(m_redoFileList);
            m_listener.onUndoRedoListChanged();
        }

        public void Undo() {
            if (m_undoFileList.size() > 1) {
                m_redoFileList.add(m_undoFileList.remove(m_undoFileList.size() - 1));
                m_listener.onCurrentStateChanged(readFile(m_undoFileList.get(m_undoFileList.size() - 1)));
                m_listener.onUndoRedoListChanged();
            }
        }

        public void Redo() {
            if (!m_redoFileList.isEmpty()) {
                String path = m_redoFileList.remove(m_redoFileList.size() - 1);
                m_undoFileList.add(path);
                m_listener.onCurrentStateChanged(readFile(path));
                m_listener.onUndoRedoListChanged();
            }
        }

        private static void deleteFiles(List<String> paths) {
            for (String path : paths) {
                new File(path).delete();
            }
            paths.clear();
        }

        /**
         * Null when the file cannot be read.
         */
        private static byte[] readFile(String path) {
            File file = new File(path);
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    byte[] data = new byte[(int) file.length()];
                    in.readFully(data);
                    return data;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The item children in z order (stretch handles and other views left out).
     */
    public static List<DSItemView> getPageViewAllChildItemViews(DSPageView pageView) {
        List<DSItemView> items = new ArrayList<DSItemView>();
        for (int i = 0; i < pageView.getChildCount(); i++) {
            View child = pageView.getChildAt(i);
            if (child instanceof DSItemView) {
                items.add((DSItemView) child);
            }
        }
        return items;
    }

    public static List<DSItemView> getPageViewSelectedChildItemViews(DSPageView pageView) {
        List<DSItemView> items = new ArrayList<DSItemView>();
        for (DSItemView item : getPageViewAllChildItemViews(pageView)) {
            if (item.isSelected()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Bounding box of the item's content turned about its pivot.
     */
    static DSMathUtils.QRectF getItemViewBoundingRect(DSItemView item) {
        DSMathUtils.QPointF origin = new DSMathUtils.QPointF(item.m_mmx, item.m_mmy);
        double angle = Math.toRadians(item.m_rotation);
        double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        double[][] corners = {{0, 0}, {item.m_mmw, 0}, {0, item.m_mmh}, {item.m_mmw, item.m_mmh}};
        for (double[] corner : corners) {
            DSMathUtils.QPointF p = DSMathUtils.moveAngle(origin, new DSMathUtils.QPointF(item.m_mmx + corner[0], item.m_mmy + corner[1]), angle);
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        return new DSMathUtils.QRectF(left, top, right, bottom);
    }

    /**
     * Union of the items' bounding boxes; a zero rect for no items.
     */
    public static DSMathUtils.QRectF getItemViewsBoundingRect(List<DSItemView> items) {
        if (items.isEmpty()) {
            return new DSMathUtils.QRectF(0, 0, 0, 0);
        }
        double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        for (DSItemView item : items) {
            DSMathUtils.QRectF rect = getItemViewBoundingRect(item);
            left = Math.min(left, rect.left());
            top = Math.min(top, rect.top());
            right = Math.max(right, rect.right());
            bottom = Math.max(bottom, rect.bottom());
        }
        return new DSMathUtils.QRectF(left, top, right, bottom);
    }

    public static void setItemViewsSelected(List<DSItemView> items, boolean selected) {
        for (DSItemView item : new ArrayList<DSItemView>(items)) {
            item.setSelected(selected);
        }
    }

    /**
     * updateView lets the page show or hide the stretch handles for the new state.
     */
    public static void setItemViewsLocked(List<DSItemView> items, boolean locked) {
        for (DSItemView item : items) {
            item.m_locked = locked;
            item.updateView();
        }
    }

    public static void selectOnlyOneItemViewInPageView(DSPageView pageView, DSItemView item) {
        List<DSItemView> others = getPageViewSelectedChildItemViews(pageView);
        others.remove(item);
        setItemViewsSelected(others, false);
        item.setSelected(true);
    }

    public static void removePageViewChildItemViews(DSPageView pageView, List<DSItemView> items) {
        for (DSItemView item : new ArrayList<DSItemView>(items)) {
            pageView.removeChildItemView(item);
        }
    }

    /**
     * Adds a copy of each item to the page, at the same place; returns the copies.
     */
    public static List<DSItemView> pasteItemViewsToPageView(DSPageView pageView, List<DSItemView> items) {
        List<DSItemView> copies = new ArrayList<DSItemView>();
        for (DSItemView item : items) {
            DSItemView copy = item.duplicate();
            copy.m_dpi = pageView.m_dpi;
            copy.m_scale = pageView.m_scale;
            copy.renderContent();
            copy.updateView();
            pageView.addChildItemView(copy);
            copies.add(copy);
        }
        return copies;
    }

    public static void moveItemViews(List<DSItemView> items, double dx, double dy) {
        for (DSItemView item : items) {
            item.m_mmx += dx;
            item.m_mmy += dy;
            item.updateView();
        }
    }

    /**
     * Moves the unlocked items together, stopping them at the page edges. Items already past an
     * edge are not pulled back.
     */
    public static void movePageViewChildItemViewsIgnoreLockedInPageRange(DSPageView pageView, List<DSItemView> items, double dx, double dy) {
        List<DSItemView> unlocked = new ArrayList<DSItemView>();
        for (DSItemView item : items) {
            if (!item.m_locked) {
                unlocked.add(item);
            }
        }
        if (unlocked.isEmpty()) {
            return;
        }
        DSMathUtils.QRectF rect = getItemViewsBoundingRect(unlocked);
        if (dx < 0) {
            dx = Math.max(dx, Math.min(0, -rect.left()));
        } else {
            dx = Math.min(dx, Math.max(0, pageView.m_mmw - rect.right()));
        }
        if (dy < 0) {
            dy = Math.max(dy, Math.min(0, -rect.top()));
        } else {
            dy = Math.min(dy, Math.max(0, pageView.m_mmh - rect.bottom()));
        }
        moveItemViews(unlocked, dx, dy);
    }

    /**
     * Moves each item so that its bounding box meets the target on the flagged sides.
     */
    private static void alignItemViewsToRect(List<DSItemView> items, DSMathUtils.QRectF target, int flags) {
        for (DSItemView item : items) {
            DSMathUtils.QRectF rect = getItemViewBoundingRect(item);
            double dx = 0;
            double dy = 0;
            if ((flags & 0x01) != 0) {
                dx = target.left() - rect.left();
            } else if ((flags & 0x02) != 0) {
                dx = (target.left() + target.right() - rect.left() - rect.right()) / 2;
            } else if ((flags & 0x04) != 0) {
                dx = target.right() - rect.right();
            }
            if ((flags & 0x10) != 0) {
                dy = target.top() - rect.top();
            } else if ((flags & 0x20) != 0) {
                dy = (target.top() + target.bottom() - rect.top() - rect.bottom()) / 2;
            } else if ((flags & 0x40) != 0) {
                dy = target.bottom() - rect.bottom();
            }
            item.m_mmx += dx;
            item.m_mmy += dy;
            item.updateView();
        }
    }

    /**
     * Aligns each item against the page.
     */
    public static void layoutPageViewChildItemViews(DSPageView pageView, List<DSItemView> items, int flags) {
        alignItemViewsToRect(items, new DSMathUtils.QRectF(0, 0, pageView.m_mmw, pageView.m_mmh), flags);
    }

    /**
     * Aligns the items against the bounding box of them all.
     */
    public static void alignItemViewsAuto(List<DSItemView> items, int flags) {
        alignItemViewsToRect(items, getItemViewsBoundingRect(items), flags);
    }

    /**
     * Flag 8 spaces the items evenly across, 128 evenly down, between the two outermost ones.
     */
    public static void distributeItemViewsAuto(List<DSItemView> items, int flags) {
        if (items.size() < 3) {
            return;
        }
        final boolean horizontal = (flags & 8) != 0;
        if (!horizontal && (flags & 128) == 0) {
            return;
        }
        List<DSItemView> sorted = new ArrayList<DSItemView>(items);
        Collections.sort(sorted, new Comparator<DSItemView>() {
            @Override
            public int compare(DSItemView a, DSItemView b) {
                DSMathUtils.QRectF ra = getItemViewBoundingRect(a);
                DSMathUtils.QRectF rb = getItemViewBoundingRect(b);
                return horizontal ? Double.compare(ra.left(), rb.left()) : Double.compare(ra.top(), rb.top());
            }
        });
        DSMathUtils.QRectF bounds = getItemViewsBoundingRect(sorted);
        double total = 0;
        for (DSItemView item : sorted) {
            DSMathUtils.QRectF rect = getItemViewBoundingRect(item);
            total += horizontal ? rect.right() - rect.left() : rect.bottom() - rect.top();
        }
        double gap = ((horizontal ? bounds.right() - bounds.left() : bounds.bottom() - bounds.top()) - total) / (sorted.size() - 1);
        double position = horizontal ? bounds.left() : bounds.top();
        for (DSItemView item : sorted) {
            DSMathUtils.QRectF rect = getItemViewBoundingRect(item);
            if (horizontal) {
                item.m_mmx += position - rect.left();
                position += rect.right() - rect.left() + gap;
            } else {
                item.m_mmy += position - rect.top();
                position += rect.bottom() - rect.top() + gap;
            }
            item.updateView();
        }
    }

    private static List<DSItemView> sortedByZOrder(final DSPageView pageView, List<DSItemView> items) {
        List<DSItemView> sorted = new ArrayList<DSItemView>(items);
        Collections.sort(sorted, new Comparator<DSItemView>() {
            @Override
            public int compare(DSItemView a, DSItemView b) {
                return pageView.indexOfChild(a) - pageView.indexOfChild(b);
            }
        });
        return sorted;
    }

    /**
     * Brings the items to the front, keeping their order, with the stretch handles still above.
     */
    public static void moveItemViewsToPageViewTop(DSPageView pageView, List<DSItemView> items) {
        for (DSItemView item : sortedByZOrder(pageView, items)) {
            item.bringToFront();
        }
        List<View> others = new ArrayList<View>();
        for (int i = 0; i < pageView.getChildCount(); i++) {
            if (!(pageView.getChildAt(i) instanceof DSItemView)) {
                others.add(pageView.getChildAt(i));
            }
        }
        for (View other : others) {
            other.bringToFront();
        }
    }

    /**
     * Sends the items to the back, keeping their order.
     */
    public static void moveItemViewsToPageViewBottom(DSPageView pageView, List<DSItemView> items) {
        List<DSItemView> sorted = sortedByZOrder(pageView, items);
        for (int i = sorted.size() - 1; i >= 0; i--) {
            pageView.removeView(sorted.get(i));
            pageView.addView(sorted.get(i), 0);
        }
    }

    /**
     * Turns the page a quarter clockwise: width and height swap, and each item's pivot (x, y)
     * goes to (old height - y, x) while the item turns 90 degrees more.
     */
    public static void clockwiseRotatePageView(DSPageView pageView) {
        double oldHeight = pageView.m_mmh;
        pageView.m_mmh = pageView.m_mmw;
        pageView.m_mmw = oldHeight;
        for (DSItemView item : getPageViewAllChildItemViews(pageView)) {
            double x = item.m_mmx;
            item.m_mmx = oldHeight - item.m_mmy;
            item.m_mmy = x;
            item.m_rotation = (item.m_rotation + 90) % 360;
        }
        pageView.updateLayout();
        pageView.updateChilds();
    }

    /**
     * The page drawn on white at scale pixels per printer dot. Needs no layout, so it works for a
     * page that is not on screen.
     */
    public static Bitmap getPageViewPreviewBitmap(DSPageView pageView, double scale) {
        double pxPerMm = pageView.m_dpi * scale / 25.4;
        int width = Math.max(1, (int) Math.round(pageView.m_mmw * pxPerMm));
        int height = Math.max(1, (int) Math.round(pageView.m_mmh * pxPerMm));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        for (DSItemView item : getPageViewAllChildItemViews(pageView)) {
            item.drawContent(canvas, item.m_mmx * pxPerMm, item.m_mmy * pxPerMm, item.m_rotation, scale);
        }
        return bitmap;
    }

    /**
     * Centres the handles on the middle of the item's right edge and of its bottom edge.
     */
    public static void updateItemViewStretchButton(DSItemView item, View buttonRight, View buttonBottom) {
        DSMathUtils.QPointF origin = new DSMathUtils.QPointF(item.m_mmx, item.m_mmy);
        double angle = Math.toRadians(item.m_rotation);
        double pxPerMm = item.m_dpi * item.m_scale / 25.4;
        placeStretchButton(buttonRight, DSMathUtils.moveAngle(origin, new DSMathUtils.QPointF(item.m_mmx + item.m_mmw, item.m_mmy + item.m_mmh / 2), angle), pxPerMm);
        placeStretchButton(buttonBottom, DSMathUtils.moveAngle(origin, new DSMathUtils.QPointF(item.m_mmx + item.m_mmw / 2, item.m_mmy + item.m_mmh), angle), pxPerMm);
    }

    private static void placeStretchButton(View button, DSMathUtils.QPointF center, double pxPerMm) {
        if (button == null) {
            return;
        }
        ViewGroup.LayoutParams oldParams = button.getLayoutParams();
        int width = oldParams != null ? oldParams.width : 0;
        int height = oldParams != null ? oldParams.height : 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = (int) Math.round(center.x * pxPerMm - width / 2.0);
        params.topMargin = (int) Math.round(center.y * pxPerMm - height / 2.0);
        button.setLayoutParams(params);
    }

    /**
     * New unit width for a code whose size follows its unit: the one that comes nearest the
     * wanted size, at least 1.
     */
    private static int unitWidthForSize(int unitWidth, double size, double wantedSize) {
        if (unitWidth <= 0 || size <= 0) {
            return unitWidth;
        }
        return (int) Math.max(1, Math.round(wantedSize * unitWidth / size));
    }

    /**
     * The width becomes the width at the press plus the drag, at least one printer dot. Codes
     * whose size follows the content change their unit width instead, lines their length.
     */
    public static void onItemViewRightStretchButtonTotalMoved(DSItemView item, double mmwAtDown, double totalDx) {
        double width = Math.max(25.4 / item.m_dpi, mmwAtDown + totalDx);
        if (item instanceof DSItemBarcode) {
            DSItemBarcode barcode = (DSItemBarcode) item;
            barcode.m_barcodeUnitWidth = unitWidthForSize(barcode.m_barcodeUnitWidth, barcode.m_mmw, width);
        } else if (item instanceof DSItemQrcode) {
            DSItemQrcode qrcode = (DSItemQrcode) item;
            qrcode.m_unitWidth = unitWidthForSize(qrcode.m_unitWidth, qrcode.m_mmw, width);
        } else if (item instanceof DSItemLineV1) {
            ((DSItemLineV1) item).m_mmLineLength = width;
        } else {
            item.m_mmw = width;
        }
        item.renderContent();
        item.updateView();
    }

    /**
     * As the right handle, for the height: a barcode's bars grow, a line's thickness.
     */
    public static void onItemViewBottomStretchButtonTotalMoved(DSItemView item, double mmhAtDown, double totalDy) {
        double minimum = 25.4 / item.m_dpi;
        double height = Math.max(minimum, mmhAtDown + totalDy);
        if (item instanceof DSItemBarcode) {
            DSItemBarcode barcode = (DSItemBarcode) item;
            // the caption below the bars keeps its height
            barcode.m_mmBarcodeHeight = Math.max(minimum, height - (barcode.m_mmh - barcode.m_mmBarcodeHeight));
        } else if (item instanceof DSItemQrcode) {
            DSItemQrcode qrcode = (DSItemQrcode) item;
            qrcode.m_unitWidth = unitWidthForSize(qrcode.m_unitWidth, qrcode.m_mmh, height);
        } else if (item instanceof DSItemLineV1) {
            ((DSItemLineV1) item).m_mmLineThickness = height;
        } else {
            item.m_mmh = height;
        }
        item.renderContent();
        item.updateView();
    }

    /**
     * The two ends of a DSItemLine or DSItemLineV1: the pivot, and the point m_mmw along the line's
     * angle.
     */
    public static void getLine_StartPos_EndPos(DSItemView line, DSMathUtils.QPointF startPos, DSMathUtils.QPointF endPos) {
        double angle = Math.toRadians(line.m_rotation);
        double length = line instanceof DSItemLineV1 ? ((DSItemLineV1) line).m_mmLineLength : line.m_mmw;
        startPos.x = line.m_mmx;
        startPos.y = line.m_mmy;
        endPos.x = line.m_mmx + length * Math.cos(angle);
        endPos.y = line.m_mmy + length * Math.sin(angle);
    }

    public static double getLine_Thickness(DSItemView line) {
        return line instanceof DSItemLineV1 ? ((DSItemLineV1) line).m_mmLineThickness : line.m_mmh;
    }

    public static void setLine_StartPos_EndPos_Thickness(DSItemView line, double x1, double y1, double x2, double y2, double thickness) {
        double length = Math.hypot(x2 - x1, y2 - y1);
        double degree = Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
        if (line instanceof DSItemLineV1) {
            setLine_StartPos_Length_Thickness_Degree((DSItemLineV1) line, x1, y1, length, thickness, degree);
        } else {
            line.m_mmx = x1;
            line.m_mmy = y1;
            line.m_mmw = length;
            line.m_mmh = thickness;
            line.m_rotation = degree;
        }
    }

    /**
     * The line from (x, y), length long at degree (clockwise from the x axis).
     */
    public static void setLine_StartPos_Length_Thickness_Degree(DSItemLineV1 line, double x, double y, double length, double thickness, double degree) {
        line.m_mmx = x;
        line.m_mmy = y;
        line.m_mmLineLength = length;
        line.m_mmLineThickness = thickness;
        line.m_mmw = length;
        line.m_mmh = thickness;
        line.m_rotation = degree;
    }
}
