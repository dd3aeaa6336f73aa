/*
 * Lays out a text item inside a millimetre box it is given, with alignment, line spacing,
 * underline, strike-through and transparency, and draws it on a canvas. renderContent builds the
 * StaticLayout at the box width, then enlarges the box only where the laid-out text needs more
 * room; drawContent relies on that layout and does nothing until it exists. Horizontal alignment
 * is handled by the layout itself, vertical alignment by shifting the canvas while drawing.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class DSItemTextV1 extends DSItemView {
    private static final String TAG = "DSItemTextV1";

    public int	m_fontType	= 0;
    public String	m_fontName	= null;
    public int	m_fontSize	= 0;
    public int	m_charSpacing	= 0;
    public int	m_lineSpacing	= 0;
    public int	m_widthScale	= 0;
    public int	m_heightScale	= 0;
    public int	m_textAlignment	= 0;
    public boolean	m_bold		= false;
    public boolean	m_inverse	= false;
    public boolean m_underline = false;
    public boolean m_deleteline = false;
    public double  m_alpha	= 0;


    public String m_data = null;

    private StaticLayout m_textLayout	= null;

    public DSItemTextV1(Context context)
    {
        // item type 8: text (version 1)
        super(context, 8);
    }

    @Override
    public DSItemView duplicate()
    {
        DSItemTextV1 item = new DSItemTextV1(getContext());
        item.m_itemData = m_itemData == null ? null : m_itemData.duplicate();

        item.m_mmx	= m_mmx;
        item.m_mmy	= m_mmy;
        item.m_mmw	= m_mmw;
        item.m_mmh	= m_mmh;
        item.m_dpi	= m_dpi;
        item.m_scale	= m_scale;
        item.m_rotation	= m_rotation;
        item.m_fontType	= m_fontType;
        item.m_fontName	= m_fontName;
        item.m_fontSize	= m_fontSize;
        item.m_charSpacing	= m_charSpacing;
        item.m_lineSpacing	= m_lineSpacing;
        item.m_widthScale	= m_widthScale;
        item.m_heightScale	= m_heightScale;
        item.m_textAlignment	= m_textAlignment;
        item.m_bold	= m_bold;
        item.m_inverse	= m_inverse;
        item.m_underline= m_underline;
        item.m_deleteline = m_deleteline;
        item.m_alpha = m_alpha;
        item.m_data	= m_data;

        return item;
    }

    private void renderTextLayout()
    {
        Typeface tf = DSTypeFace.getTypeFace(getContext(), m_fontType, m_fontName);
        TextPaint textpaint = new TextPaint();
        textpaint.setTypeface(tf);
        textpaint.setColor(m_inverse ? Color.WHITE : Color.BLACK);
        // Must follow setColor, which also sets the alpha channel; m_alpha is a transparency
        // fraction, so 0 gives 255 (opaque) and 0.25 gives round(191.25) = 191.
        textpaint.setAlpha((int)Math.round((1.0 - m_alpha) * 255));
        textpaint.setTextSize(m_fontSize);
        textpaint.setFakeBoldText(m_bold);
        textpaint.setUnderlineText(m_underline);
        textpaint.setStrikeThruText(m_deleteline);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            textpaint.setHinting(Paint.HINTING_OFF);
        }
        // The wrap width is the box width in pixels divided by the horizontal stretch, because
        // drawing multiplies by m_widthScale again: 25.4 mm at 300 dpi is 300 px, and with
        // m_widthScale 2 the layout wraps at 150. The division is integer division on the rounded
        // long, so m_widthScale must be nonzero.
        int width = (int)(Math.round(m_mmw / 25.4 * m_dpi) / m_widthScale);
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        // alignment flags: 0x04 = right, 0x02 = horizontal center
        if((m_textAlignment & 4) != 0) {
            align = Layout.Alignment.ALIGN_OPPOSITE;
        }
        else if((m_textAlignment & 2) != 0) {
            align = Layout.Alignment.ALIGN_CENTER;
        }

        float spacingmult = 1;
        // m_lineSpacing is extra pixels added between lines on top of the normal 1x line height.
        float spacingadd = m_lineSpacing;
        m_textLayout = new StaticLayout(m_data, textpaint, width, align, spacingmult,spacingadd,false);
    }

    /**
     * Returns the layout's size in millimetres with the same pixel-to-mm conversion as the stored
     * box, or 0 x 0 when no layout exists yet.
     */
    public DSUtils.DSMathUtils.QSizeF renderSize()
    {
        if(m_textLayout != null) {
            double mmw = (double)m_textLayout.getWidth() / m_dpi * 25.4 * m_widthScale;
            double mmh = (double)m_textLayout.getHeight() / m_dpi * 25.4 * m_heightScale;
            return new DSUtils.DSMathUtils.QSizeF(mmw, mmh);
        }
        return new DSUtils.DSMathUtils.QSizeF(0,0);
    }

    private void fixupSize()
    {
        DSUtils.DSMathUtils.QSizeF size = renderSize();
        if(m_mmw < size.w) m_mmw = size.w;
        if(m_mmh < size.h) m_mmh = size.h;
    }

    @Override
    public void renderContent()
    {
        renderTextLayout();
        fixupSize();
    }

    @Override
    public void drawContent(Canvas canvas, double x, double y, double angle, double scale)
    {
        if(m_textLayout == null || m_textLayout.getWidth() <= 0 || m_textLayout.getHeight() <= 0) {
            return;
        }
        if(m_mmw <= 0 || m_mmh <= 0 || scale <= 0) return;
        if (canvas == null) return;

        canvas.save();
        canvas.translate((float)x, (float)y);
        canvas.rotate((float)angle);
        canvas.scale((float)(m_widthScale * scale), (float)(m_heightScale * scale));

        float width = (float)(m_mmw / 25.4 * m_dpi);
        float height = (float)(m_mmh / 25.4 * m_dpi);
        if(m_inverse) {
            Paint paint	= new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, width, height, paint);
        }

        // alignment flags: 0x40 = bottom, 0x20 = vertical center
        if((m_textAlignment & 0x40) != 0) {
            canvas.translate(0, (height - m_textLayout.getHeight() * m_heightScale) / m_heightScale);
        }
        else if((m_textAlignment & 0x20) != 0) {
            canvas.translate(0, (height - m_textLayout.getHeight() * m_heightScale) / 2 / m_heightScale);
         }
        m_textLayout.draw(canvas);

        canvas.restore();
    }

}
