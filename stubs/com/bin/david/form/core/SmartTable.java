// Stand-in for the SmartTable library's table view: draws the table name, a header row of column
// titles and one row per data item, with grid lines; drags scroll it and, when zoom is on, a pinch
// scales it.
package com.bin.david.form.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;

import java.util.List;

public class SmartTable<T> extends View {
    private static final int CellPadding = 16;

    private final TableConfig config = new TableConfig();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final GestureDetector scrollDetector;
    private final ScaleGestureDetector scaleDetector;
    private TableData<T> tableData;
    private boolean zoomEnabled;
    private float zoomMax = 1;
    private float zoomMin = 1;
    private float zoom = 1;
    private float offsetX;
    private float offsetY;
    // layout of the last measure: width of each column, height of each line
    private int[] columnWidths = new int[0];
    private int lineHeight;

    public SmartTable(Context context) {
        this(context, null);
    }

    public SmartTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.GRAY);
        scrollDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollTableBy(distanceX, distanceY);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(zoomMin, Math.min(zoomMax, zoom * detector.getScaleFactor()));
                scrollTableBy(0, 0);
                return true;
            }
        });
    }

    public void setTableData(TableData<T> tableData) {
        this.tableData = tableData;
        offsetX = 0;
        offsetY = 0;
        requestLayout();
        invalidate();
    }

    public TableConfig getConfig() {
        return config;
    }

    public void setZoom(boolean zoom, float maxZoom, float minZoom) {
        zoomEnabled = zoom;
        zoomMax = maxZoom;
        zoomMin = minZoom;
        this.zoom = Math.max(minZoom, Math.min(maxZoom, this.zoom));
        invalidate();
    }

    /**
     * Works out the column widths and line height from the texts, then asks for the whole table.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stub sizes the table name, the header and the cells alike from the content style,
        // and later colours only the cells with it; the library gives the name and the column
        // titles their own styles.
        textPaint.setTextSize(config.getContentStyle().getTextSize());
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        lineHeight = (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * CellPadding;
        int lines = 0;
        if (tableData != null) {
            List<Column> columns = tableData.getColumns();
            columnWidths = new int[columns.size()];
            for (int j = 0; j < columns.size(); j++) {
                float width = textPaint.measureText(columns.get(j).getColumnName());
                for (Object value : columns.get(j).getDatas()) {
                    width = Math.max(width, textPaint.measureText(String.valueOf(value)));
                }
                columnWidths[j] = (int) Math.ceil(width) + 2 * CellPadding;
            }
            // the table name, the header and the rows
            lines = 2 + tableData.getLineSize();
        }
        setMeasuredDimension(resolveSize(Math.round(tableWidth() * zoom), widthMeasureSpec),
                resolveSize(Math.round(lines * lineHeight * zoom), heightMeasureSpec));
    }

    private int tableWidth() {
        int width = 0;
        for (int columnWidth : columnWidths) width += columnWidth;
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tableData == null) return;
        List<Column> columns = tableData.getColumns();
        if (columnWidths.length != columns.size()) return;
        int width = tableWidth();
        int rows = tableData.getLineSize();
        canvas.save();
        canvas.translate(-offsetX, -offsetY);
        canvas.scale(zoom, zoom);
        float baseline = lineHeight - CellPadding - textPaint.getFontMetrics().descent;

        textPaint.setColor(Color.BLACK);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(tableData.getTableName(), width / 2f, baseline, textPaint);
        float x = 0;
        for (int j = 0; j < columns.size(); j++) {
            canvas.drawText(columns.get(j).getColumnName(), x + columnWidths[j] / 2f, lineHeight + baseline, textPaint);
            x += columnWidths[j];
        }

        textPaint.setFakeBoldText(false);
        textPaint.setColor(config.getContentStyle().getTextColor());
        for (int i = 0; i < rows; i++) {
            float top = (2 + i) * lineHeight;
            x = 0;
            for (int j = 0; j < columns.size(); j++) {
                canvas.drawText(String.valueOf(columns.get(j).getDatas().get(i)), x + columnWidths[j] / 2f, top + baseline, textPaint);
                x += columnWidths[j];
            }
        }

        // grid: under the name, then around every header and row cell
        int bottom = (2 + rows) * lineHeight;
        for (int line = 1; line <= 2 + rows; line++) {
            canvas.drawLine(0, line * lineHeight, width, line * lineHeight, linePaint);
        }
        x = 0;
        canvas.drawLine(0, lineHeight, 0, bottom, linePaint);
        for (int columnWidth : columnWidths) {
            x += columnWidth;
            canvas.drawLine(x, lineHeight, x, bottom, linePaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled) scaleDetector.onTouchEvent(event);
        scrollDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Moves the visible part, keeping it within the table.
     */
    private void scrollTableBy(float dx, float dy) {
        int lines = tableData == null ? 0 : 2 + tableData.getLineSize();
        float maxX = Math.max(0, tableWidth() * zoom - getWidth());
        float maxY = Math.max(0, lines * lineHeight * zoom - getHeight());
        offsetX = Math.max(0, Math.min(maxX, offsetX + dx));
        offsetY = Math.max(0, Math.min(maxY, offsetY + dy));
        invalidate();
    }
}
