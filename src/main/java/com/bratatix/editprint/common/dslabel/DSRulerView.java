/*
 * Draws a ruler strip along the bottom or right edge by mapping tick values linearly onto pixel
 * positions set by the caller through the from/to fields. The Top, Left and None positions draw
 * nothing.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DSRulerView extends View {

    public static final int DSRulerTickPositionNone = 0;
    public static final int DSRulerTickPositionTop = 1;
    public static final int DSRulerTickPositionLeft = 2;
    public static final int DSRulerTickPositionBottom = 3;
    public static final int DSRulerTickPositionRight = 4;
    public int m_rulerTickPosition = DSRulerTickPositionNone;

    public double m_fromPixel = 0.0;
    public double m_toPixel = 0.0;
    public double m_fromTick = 0.0;
    public double m_toTick = 0.0;

    protected DSRulerView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (m_rulerTickPosition) {
            case DSRulerTickPositionTop:
                break;
            case DSRulerTickPositionLeft:
                break;
            case DSRulerTickPositionBottom:
                // A zero tick span would divide by zero and a zero pixel span would put every tick
                // at one spot, so either one skips drawing.
                if (m_toTick - m_fromTick == 0.0 || m_toPixel - m_fromPixel == 0.0) {
                    break;
                } else {
                    Paint paint = new Paint();
                    double height = getHeight();
                    // Pixels per tick, e.g. ticks 0 to 50 over pixels 0 to 400 give 8, so tick 10
                    // lands at x = 80.
                    double scale = (m_toPixel - m_fromPixel) / (m_toTick - m_fromTick);
                    paint.setColor(Color.BLUE);
                    canvas.drawLine((float) m_fromPixel, (float) (height - 1), (float) m_toPixel, (float) (height - 1), paint);
                    paint.setColor(Color.BLUE);
                    // One line per whole tick from the truncated fromTick up to, but not
                    // including, toTick: with toTick 50 the last tick is 49. Multiples of 10 span
                    // the full height; the others cover only the lower half.
                    for (int i = (int) m_fromTick; i < m_toTick; i++) {
                        double x = m_fromPixel + (i - m_fromTick) * scale;
                        if (i % 10 == 0) {
                            canvas.drawLine((float) x, 0, (float) x, (float) height, paint);
                        } else {
                            canvas.drawLine((float) x, (float) height / 2, (float) x, (float) height, paint);
                        }
                    }
                    paint.setColor(Color.RED);
                    paint.setTextSize((float) height / 2);

                    // Labels come every 10 ticks, starting from fromTick truncated to a multiple
                    // of ten, e.g. 23.5 gives 20, drawn (20 - 23.5) * scale px before m_fromPixel.
                    for (int i = ((int) m_fromTick) / 10 * 10; i < m_toTick; i += 10) {
                        double x = m_fromPixel + (i - m_fromTick) * scale;
                        canvas.drawText(String.format("%d", i), (float) x, (float) height / 2, paint);
                    }

                    // Both branches end in break, so the Bottom case never falls through into
                    // Right.
                    break;
                }
            case DSRulerTickPositionRight:
                if (m_toTick - m_fromTick == 0.0 || m_toPixel - m_fromPixel == 0.0) {
                    break;
                } else {
                    Paint paint = new Paint();
                    double width = getWidth();
                    double scale = (m_toPixel - m_fromPixel) / (m_toTick - m_fromTick);
                    paint.setColor(Color.BLUE);
                    canvas.drawLine((float) (width - 1), (float) m_fromPixel, (float) (width - 1), (float) m_toPixel, paint);
                    paint.setColor(Color.BLUE);
                    for (int i = (int) m_fromTick; i < m_toTick; i++) {
                        double y = m_fromPixel + (i - m_fromTick) * scale;
                        if (i % 10 == 0) {
                            canvas.drawLine(0, (float) y, (float) width, (float) y, paint);
                        } else {
                            canvas.drawLine((float) width / 2, (float) y, (float) width, (float) y, paint);
                        }
                    }
                    paint.setColor(Color.RED);
                    paint.setTextSize((float) width / 2);
                    for (int i = ((int) m_fromTick) / 10 * 10; i < m_toTick; i += 10) {
                        double y = m_fromPixel + (i - m_fromTick) * scale;
                        // Right-edge labels start at x = 0 with their baseline on the tick line,
                        // and the text size is half the view width.
                        canvas.drawText(String.format("%d", i), 0, (float) y, paint);
                    }

                    break;
                }
        }
    }
}
