/*
 * Turns a text value into a barcode item that keeps the box size it is given and places the bars,
 * with optional text, inside that box. renderContent builds the bar bitmap through NZBarcode and a
 * one-line text layout of the data. fixupSize then enlarges m_mmw and m_mmh only when the content
 * needs more room. drawContent reads the cached objects and the box size and splits
 * m_barcodeAlignment into a horizontal and a vertical part. It paints the bars with the text
 * centred beneath them. renderContent must run after any setting changes, since drawContent never
 * rebuilds the bitmap.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;

import com.bratatix.autoreplyprint.NZBarcode;

public class DSItemBarcodeV1 extends DSItemView {
    /**
     * Type codes are passed unchanged as the first argument of GetBarcodeBitmap and
     * CP_Barcode_GetBarcodeWidth; ITF14 jumps to 28.
     */
    public static final int BarcodeV1TypeUPCA = 0;
    public static final int BarcodeV1TypeUPCE = 1;
    public static final int BarcodeV1TypeEAN13 = 2;
    public static final int BarcodeV1TypeEAN8 = 3;
    public static final int BarcodeV1TypeCODE39 = 4;
    public static final int BarcodeV1TypeITF = 5;
    public static final int BarcodeV1TypeCODEBAR = 6;
    public static final int BarcodeV1TypeCODE93 = 7;
    public static final int BarcodeV1TypeCODE128 = 8;
    public static final int BarcodeV1TypeCODE11 = 9;
    public static final int BarcodeV1TypeMSI = 10;
    public static final int BarcodeV1TypeITF14 = 28;

    public static final int BarcodeV1TextPositionNone = 0;
    public static final int BarcodeV1TextPositionBottomCenter = 1;

    public double m_mmBarcodeHeight = 0;
	public int m_barcodeUnitWidth = 0;
	public int m_barcodeType = BarcodeV1TypeCODE128;
    /**
     * Packed alignment: the low three bits choose horizontal placement and the bits under 0x70
     * vertical placement, as decoded in drawContent; 0 is top-left.
     */
    public int m_barcodeAlignment = 0;
	public int m_barcodeTextPosition = BarcodeV1TextPositionNone;
	/**
	 * Given to TextPaint.setTextSize, so it is a pixel size at print resolution, independent of
	 * m_dpi.
	 */
	public int m_barcodeTextFontSize = 24;
    public String m_data = null;

    private Bitmap m_barcodeBitmap = null;
    private StaticLayout m_barcodeTextLayout = null;

    public DSItemBarcodeV1(Context context) {
        super(context, 9);
    }

    /**
     * The cached bitmap and text layout are not copied, so the duplicate draws nothing until
     * renderContent runs on it; m_itemData is deep-copied through its own duplicate.
     */
    @Override
    public DSItemView duplicate ( ) {
        DSItemBarcodeV1 newItemBarcode = new DSItemBarcodeV1(getContext());
        newItemBarcode.m_itemData = (this.m_itemData != null) ? this.m_itemData.duplicate() : null;

        newItemBarcode.m_mmx = this.m_mmx ;
        newItemBarcode.m_mmy = this.m_mmy ;
        newItemBarcode.m_mmw = this.m_mmw ;
        newItemBarcode.m_mmh = this.m_mmh ;
        newItemBarcode.m_dpi = this.m_dpi ;
        newItemBarcode.m_scale = this.m_scale ;
        newItemBarcode.m_rotation = this.m_rotation;

        newItemBarcode.m_mmBarcodeHeight = this.m_mmBarcodeHeight;
	    newItemBarcode.m_barcodeUnitWidth = this.m_barcodeUnitWidth;
	    newItemBarcode.m_barcodeType = this.m_barcodeType;
        newItemBarcode.m_barcodeAlignment = this.m_barcodeAlignment;
        newItemBarcode.m_barcodeTextPosition = this.m_barcodeTextPosition;
	    newItemBarcode.m_barcodeTextFontSize = this.m_barcodeTextFontSize;
        newItemBarcode.m_data = this.m_data;
        return newItemBarcode;
    }

    private void renderBarcodeBitmap(){
        // 10 mm at 203 dpi gives 10/25.4*203 = 79.92, rounded to 80 pixels of bar height.
        int bar_height_pixels = (int)Math.round(m_mmBarcodeHeight/25.4*m_dpi);
        m_barcodeBitmap = NZBarcode.NZBarcodeHelper.GetBarcodeBitmap(m_barcodeType, m_barcodeUnitWidth, bar_height_pixels, 0, Color.BLACK, m_data);
    }

    private void renderBarcodeTextLayout(){
        m_barcodeTextLayout = null;
        if(m_barcodeTextPosition == BarcodeV1TextPositionBottomCenter){
            Typeface tf = DSTypeFace.getTypeFace( getContext(), 0, "");
            android.text.TextPaint textPaint = new android.text.TextPaint();
            textPaint.setTypeface(tf);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(m_barcodeTextFontSize);
            //set bold
            textPaint.setFakeBoldText(false);
            // Paint.setHinting was added in API level 14, so older systems skip it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                textPaint.setHinting(android.graphics.Paint.HINTING_OFF);
            }
            // Sizing the layout to the measured text width, rounded up, keeps the data on a single
            // line.
            int textWidth = (int)Math.ceil(Layout.getDesiredWidth(m_data, textPaint));
            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            m_barcodeTextLayout = new StaticLayout(m_data, textPaint, textWidth, alignment, (float)1.0, (float)0.0, false/*includepad*/);
        }
    }

    /**
     * Queries NZBarcode.INSTANCE for the width the current type and data would take at the given
     * unit width, without building a bitmap or changing any field.
     */
    public int getBarcodeWidth(int unitWidth){
        return NZBarcode.INSTANCE.CP_Barcode_GetBarcodeWidth(m_barcodeType, unitWidth, m_data);
    }

    /**
     * Pixel height of the text under the bars, or 0 without text; it reflects the layout from the
     * last renderContent, not the current m_barcodeTextPosition.
     */
    public int getBarcodeBottomTextHeight(){
        return m_barcodeTextLayout != null ? m_barcodeTextLayout.getHeight() : 0;
    }
        
    /**
     * Measures the content in millimetres without changing the item: bar width, and bar height
     * plus text height, e.g. a 508 by 254 pixel bitmap at 254 dpi with no text is 50.8 by 25.4 mm.
     * Returns 0 by 0 when there is no usable bitmap or dpi.
     */
    public DSUtils.DSMathUtils.QSizeF renderSize(){
        if(m_barcodeBitmap != null && m_barcodeBitmap.getWidth() > 0 && m_barcodeBitmap.getHeight() > 0 && m_dpi > 0){
            double textMmWidth = m_barcodeBitmap.getWidth()/m_dpi*25.4;
            double textMmHeight = m_barcodeBitmap.getHeight()/m_dpi*25.4;
            if(m_barcodeTextLayout != null){
                textMmHeight += m_barcodeTextLayout.getHeight()/m_dpi*25.4;
            }
            return new DSUtils.DSMathUtils.QSizeF(textMmWidth, textMmHeight);
        }else{
            return new DSUtils.DSMathUtils.QSizeF(0, 0);
        }
    }

    /**
     * Only enlarges the box, so a larger user-chosen size survives a re-render and leaves room for
     * alignment; a 0 by 0 measurement leaves the box untouched.
     */
    private void fixupSize(){
        DSUtils.DSMathUtils.QSizeF size = renderSize();
        if(m_mmw < size.w) m_mmw = size.w;
        if(m_mmh < size.h) m_mmh = size.h;
    }

    @Override
    public void renderContent(){
        renderBarcodeBitmap();
        renderBarcodeTextLayout();
        fixupSize();
    }

    @Override
    public void drawContent(Canvas canvas, double dstx, double dsty, final double rotation, final double scale){
        // Draws nothing until renderContent has produced a non-empty bitmap and the box has a
        // positive size.
        if(m_barcodeBitmap == null || m_barcodeBitmap.getWidth() <= 0 || m_barcodeBitmap.getHeight() <= 0 || m_mmw <= 0 || m_mmh <= 0 || scale <= 0) return;
        if (canvas == null) return;  // Do not draw if we have no canvas

        Paint curPaint = new Paint();

        canvas.save();
        
        // Rotation turns about (dstx, dsty) because it follows the translate; the scale then
        // applies to everything below in bitmap pixels.
        canvas.translate((float) dstx, (float) dsty);
        canvas.rotate((float) rotation);
        canvas.scale( (float) scale, (float) scale);

        // The box size converted to pixels at m_dpi, the same unit as the bitmap under the canvas
        // scale, so the offsets below are in bitmap pixels.
        float contentWidth = (float)(m_mmw/25.4*m_dpi);
        float contentHeight = (float)(m_mmh/25.4*m_dpi);

        float barcodeWidth = m_barcodeBitmap.getWidth();
        float barcodeHeight = m_barcodeBitmap.getHeight();

        // Zero without text, so the vertical step places the bars alone.
        float barcodeTextLayoutWidth = m_barcodeTextLayout != null ? m_barcodeTextLayout.getWidth() : 0;
        float barcodeTextLayoutHeight = m_barcodeTextLayout != null ? m_barcodeTextLayout.getHeight() : 0;

        float x = 0;
        float y = 0;
        float drawBarcodeX = 0;
        float drawBarcodeY = 0;
        float drawTextX = 0;
        float drawTextY = 0;

        // horizontal alignment: 2 = center, 4 = right, anything else = left
        switch (m_barcodeAlignment & 0x07) {
            // Example: a box 400 px wide, bars 300, text 200: centre puts the bars at x = 50 and
            // the text at 50 + 50 = 100; right puts them at 100 and 150. In every branch the text
            // stays centred under the bars and only the pair moves.
            case 2: {
                x = (contentWidth-barcodeWidth)/2;
                drawBarcodeX = x;
                drawTextX = x + (barcodeWidth - barcodeTextLayoutWidth)/2;
            } break;
            case 4: {
                x = (contentWidth-barcodeWidth);
                drawBarcodeX = x;
                drawTextX = x + (barcodeWidth - barcodeTextLayoutWidth)/2;
            } break;
            default: {
                x = 0;
                drawBarcodeX = x;
                drawTextX = x + (barcodeWidth - barcodeTextLayoutWidth)/2;
            } break;
        }

        // vertical alignment: 0x20 = middle, 0x40 = bottom, anything else = top
        switch (m_barcodeAlignment & 0x70) {
            // Bars and text move as one block of height barcodeHeight plus text height, with the
            // text right under the bars. Example: box 200 px high, bars 120, text 30: middle gives
            // y = 25 and text at 145, bottom gives y = 50 and text at 170.
            case 0x20: {
                y = (contentHeight-barcodeHeight-barcodeTextLayoutHeight)/2;
                drawBarcodeY = y;
                drawTextY = y + barcodeHeight;
            } break;
            case 0x40: {
                y = (contentHeight-barcodeHeight-barcodeTextLayoutHeight);
                drawBarcodeY = y;
                drawTextY = y + barcodeHeight;
            } break;
            default: {
                y = 0;
                drawBarcodeY = y;
                drawTextY = y + barcodeHeight;
            } break;
        }

        // No antialiasing or filtering, so scaled bars keep hard edges.
        curPaint.setAntiAlias(false);
        curPaint.setFilterBitmap(false);
        canvas.drawBitmap(m_barcodeBitmap, drawBarcodeX, drawBarcodeY, curPaint);
        if(m_barcodeTextLayout != null){
            // StaticLayout.draw paints at the canvas origin, so the text position is set by
            // translating; restore below undoes it.
            canvas.translate(drawTextX, drawTextY);
            m_barcodeTextLayout.draw(canvas);
        }

        canvas.restore();
    }
}
