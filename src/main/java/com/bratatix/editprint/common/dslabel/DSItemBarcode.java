/*
 * Turns a text value into a one-dimensional barcode item that can be painted on a label.
 * renderContent asks NZBarcode for a black bar bitmap and, if text is on, builds a one-line text
 * layout of the same data. It then sets the item's millimetre width and height from those pixel
 * sizes. drawContent later paints the cached bitmap and text under the caller's translation,
 * rotation and scale. The bitmap and layout are shared between the two calls, so renderContent has
 * to run after any setting changes and before drawContent, or stale or no content is drawn.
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

public class DSItemBarcode extends DSItemView {
    /**
     * Type codes are passed unchanged as the first argument of GetBarcodeBitmap; the values are
     * not contiguous, ITF14 being 28.
     */
    public static final int BarcodeTypeUPCA = 0;
    public static final int BarcodeTypeUPCE = 1;
    public static final int BarcodeTypeEAN13 = 2;
    public static final int BarcodeTypeEAN8 = 3;
    public static final int BarcodeTypeCODE39 = 4;
    public static final int BarcodeTypeITF = 5;
    public static final int BarcodeTypeCODEBAR = 6;
    public static final int BarcodeTypeCODE93 = 7;
    public static final int BarcodeTypeCODE128 = 8;
    public static final int BarcodeTypeCODE11 = 9;
    public static final int BarcodeTypeMSI = 10;
    public static final int BarcodeTypeITF14 = 28;

    public static final int BarcodeTextPositionNone = 0;
    public static final int BarcodeTextPositionBottomCenter = 1;

    /**
     * Bar height in millimetres; it becomes pixels only when the bitmap is rendered.
     */
    public double m_mmBarcodeHeight = 0;
	public int m_barcodeUnitWidth = 0;
	public int m_barcodeType = BarcodeTypeCODE128;
	public int m_barcodeTextPosition = BarcodeTextPositionNone;
	/**
	 * Passed to TextPaint.setTextSize, so it is in pixels at print resolution and does not follow
	 * m_dpi.
	 */
	public int m_barcodeTextFontSize = 24;
    public String m_data = null;

    /**
     * Caches filled by renderContent and read by drawContent; both stay null until the first
     * render.
     */
    private Bitmap m_barcodeBitmap = null;
    private StaticLayout m_barcodeTextLayout = null;

    public DSItemBarcode(Context context) {
        super(context, 2);
    }

    /**
     * Copies placement and barcode settings and deep-copies m_itemData, but not the cached bitmap
     * or text layout, so the copy draws nothing until its own renderContent runs.
     */
    @Override
    public DSItemView duplicate ( ) {
        DSItemBarcode newItemBarcode = new DSItemBarcode(getContext());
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
	    newItemBarcode.m_barcodeTextPosition = this.m_barcodeTextPosition;
	    newItemBarcode.m_barcodeTextFontSize = this.m_barcodeTextFontSize;
        newItemBarcode.m_data = this.m_data;
        return newItemBarcode;
    }

    private void renderBarcodeBitmap(){
        // Millimetres to pixels: 10 mm at 203 dpi is 10/25.4*203 = 79.92, rounded to 80.
        int bar_height_pixels = (int)Math.round(m_mmBarcodeHeight/25.4*m_dpi);
        m_barcodeBitmap = NZBarcode.NZBarcodeHelper.GetBarcodeBitmap(m_barcodeType, m_barcodeUnitWidth, bar_height_pixels, 0, Color.BLACK, m_data);
    }

    private void renderBarcodeTextLayout(){
        m_barcodeTextLayout = null;
        if(m_barcodeTextPosition == BarcodeTextPositionBottomCenter){
            Typeface tf = DSTypeFace.getTypeFace( getContext(), 0, "");
            android.text.TextPaint textPaint = new android.text.TextPaint();
            textPaint.setTypeface(tf);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(m_barcodeTextFontSize);
            //set bold
            textPaint.setFakeBoldText(false);
            // Paint.setHinting exists only from API level 14, hence the version check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                textPaint.setHinting(android.graphics.Paint.HINTING_OFF);
            }
            // The layout width is the text's own width rounded up, so the data fits on one line
            // and the layout is exactly as wide as its text.
            int textWidth = (int)Math.ceil(Layout.getDesiredWidth(m_data, textPaint));
            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            m_barcodeTextLayout = new StaticLayout(m_data, textPaint, textWidth, alignment, (float)1.0, (float)0.0, false/*includepad*/);
        }
    }
        
    private void renderSize(){
        // Converts pixels back to millimetres, e.g. a 508-pixel-wide bitmap at 254 dpi is
        // 508/254*25.4 = 50.8 mm wide; text height is added below the bars while the width follows
        // the bars alone. Without a usable bitmap or dpi the item falls back to 10 by 6 mm.
        if(m_barcodeBitmap != null && m_barcodeBitmap.getWidth() > 0 && m_barcodeBitmap.getHeight() > 0 && m_dpi > 0){
            double textMmWidth = m_barcodeBitmap.getWidth()/m_dpi*25.4;
            double textMmHeight = m_barcodeBitmap.getHeight()/m_dpi*25.4;
            if(m_barcodeTextLayout != null){
                textMmHeight += m_barcodeTextLayout.getHeight()/m_dpi*25.4;
            }
            // Overwrites any width and height set earlier, so the item box is reset to the
            // rendered content on every render.
            m_mmw = textMmWidth;
            m_mmh = textMmHeight;
        }else{
            m_mmw = 10;
            m_mmh = 6;
        }
    }

    @Override
    public void renderContent(){
        // Bitmap and text must be built first because renderSize measures both.
        renderBarcodeBitmap();
        renderBarcodeTextLayout();

        renderSize();
    }

    @Override
    public void drawContent(Canvas canvas, double dstx, double dsty, final double rotation, final double scale){
        // Nothing is drawn until renderContent has produced a non-empty bitmap and a positive
        // size.
        if(m_barcodeBitmap == null || m_barcodeBitmap.getWidth() <= 0 || m_barcodeBitmap.getHeight() <= 0 || m_mmw <= 0 || m_mmh <= 0 || scale <= 0) return;
        if (canvas == null) return;  // Do not draw if we have no canvas

        Paint curPaint = new Paint();

        canvas.save();
        
        // Translate, then rotate, then scale: rotation turns about the item's origin at (dstx,
        // dsty) and the scale applies to bitmap pixels.
        canvas.translate((float) dstx, (float) dsty);
        canvas.rotate((float) rotation);
        canvas.scale( (float) scale, (float) scale);

        // Antialiasing and bitmap filtering are off so bar edges stay hard when the canvas is
        // scaled.
        curPaint.setAntiAlias(false);
        curPaint.setFilterBitmap(false);
        canvas.drawBitmap(m_barcodeBitmap, 0, 0, curPaint);
        if(m_barcodeTextLayout != null){
            // Integer halving centres the text under the bars; text wider than the bars gets a
            // negative offset and overhangs both sides. This translate moves only the text, and
            // restore undoes it.
            canvas.translate((float) ((m_barcodeBitmap.getWidth() - m_barcodeTextLayout.getWidth())/2) , (float) m_barcodeBitmap.getHeight());
            m_barcodeTextLayout.draw(canvas);
        }

        canvas.restore();
    }
}
