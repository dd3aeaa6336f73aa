/*
 * Turns a text item's string and font settings into an Android StaticLayout, converts the layout's
 * pixel size into the item's millimetre box, and draws it onto a canvas. renderContent must run
 * before drawContent: it builds m_textLayout and sets m_mmw/m_mmh, and drawContent draws nothing
 * while the layout is missing or empty. The layout is as wide as the text's widest line, so the
 * box follows the text.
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

public class DSItemText extends DSItemView {

    public int	m_fontType	= 0;
    public String	m_fontName	= null;
    public int	m_fontSize	= 0;

    public int	m_widthScale	= 0;
    public int	m_heightScale	= 0;
    public boolean	m_bold		= false;
    public boolean	m_inverse	= false;

    public String m_data = null;

    private StaticLayout m_textLayout	= null;

    public DSItemText(Context context)
    {
        // item type 1: text
        super(context, 1);
    }

    /**
     * Copies settings and geometry but not m_textLayout, so the copy must go through renderContent
     * before it can draw; sharing m_data is harmless because a String cannot change.
     */
    @Override
    public DSItemView duplicate()
    {
        DSItemText item = new DSItemText(getContext());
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
        item.m_widthScale	= m_widthScale;
        item.m_heightScale	= m_heightScale;
        item.m_bold	= m_bold;
        item.m_inverse	= m_inverse;
        item.m_data	= m_data;

        return item;
    }

    private void renderTextLayout()
    {
        Typeface tf = DSTypeFace.getTypeFace(getContext(), m_fontType, m_fontName);
        TextPaint textpaint = new TextPaint();
        textpaint.setTypeface(tf);
        textpaint.setColor(m_inverse ? Color.WHITE : Color.BLACK);
        textpaint.setTextSize(m_fontSize);
        textpaint.setFakeBoldText(m_bold);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            textpaint.setHinting(Paint.HINTING_OFF);
        }
        // Rounding the desired width up keeps the last glyph from wrapping onto a new line; empty
        // text gives width 0, which drawContent then skips.
        int width = (int)Math.ceil(StaticLayout.getDesiredWidth(m_data, textpaint));
        m_textLayout = new StaticLayout(m_data, textpaint, width, Layout.Alignment.ALIGN_NORMAL, 1,0,false);
    }

    private void renderSize()
    {
        if(m_textLayout != null) {
            // Layout pixels at m_dpi become millimetres stretched by the integer scale factor,
            // e.g. 300 px at 300 dpi with m_widthScale 2 gives 300 / 300 * 25.4 * 2 = 50.8 mm.
            double mmw = (double)m_textLayout.getWidth() / m_dpi * 25.4 * m_widthScale;
            double mmh = (double)m_textLayout.getHeight() / m_dpi * 25.4 * m_heightScale;
            m_mmw = mmw;
            m_mmh = mmh;
        }
        else {
            m_mmw = 10;
            m_mmh = 10;
        }
    }

    @Override
    public void renderContent()
    {
        renderTextLayout();
        renderSize();
    }

    @Override
    public void drawContent(Canvas canvas, double x, double y, double angle, double scale)
    {
        if(m_textLayout == null || m_textLayout.getWidth() <= 0 || m_textLayout.getHeight() <= 0) {
            return;
        }
        if(m_mmw <= 0 || m_mmh <= 0 || scale <= 0) return;
        if (canvas == null) return;

        // The transforms sit inside save/restore so the caller's canvas state is unchanged; after
        // scaling, the layout draws in its own pixel units, stretched by the item's factors and
        // the view scale.
        canvas.save();
        canvas.translate((float)x, (float)y);
        canvas.rotate((float)angle);
        canvas.scale((float)(m_widthScale * scale), (float)(m_heightScale * scale));

        // The black rectangle is the layout's size and is drawn before the text so it lies under
        // the white text colour chosen for inverse mode.
        if(m_inverse) {
            Paint paint	= new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, m_textLayout.getWidth(), m_textLayout.getHeight(), paint);
        }

        m_textLayout.draw(canvas);

        canvas.restore();
    }

}
