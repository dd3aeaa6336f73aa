/*
 * Turns a text value into a QR code item that keeps the box size it is given and places the code
 * inside that box by m_qrcodeAlignment. renderContent builds the bitmap through NZQrcode, then
 * fixupSize enlarges m_mmw and m_mmh only when the bitmap, enlarged by m_unitWidth, needs more
 * room. drawContent scales the canvas by m_unitWidth and works out offsets in unscaled bitmap
 * pixels. getMaximumUnitWidth reads the same cached bitmap, so it returns 0 until renderContent
 * has run.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bratatix.autoreplyprint.NZQrcode;

public class DSItemQrcodeV1 extends DSItemView {
    public int m_version = 0;
    public int m_ecc = 0;
    public int m_unitWidth = 0;
    /**
     * Packed alignment: the low three bits choose horizontal placement and the bits under 0x70
     * vertical placement; 0 is top-left.
     */
    public int m_qrcodeAlignment = 0;
    public String m_data = null;

    private Bitmap m_bitmap = null;

    public DSItemQrcodeV1(Context context) {
        super(context, 10);
    }

    @Override
    public DSItemView duplicate() {
        // The cached bitmap is not copied, so the duplicate needs renderContent before it draws.
        DSItemQrcodeV1 newItemQrcode = new DSItemQrcodeV1(getContext());
        newItemQrcode.m_itemData = (this.m_itemData != null) ? this.m_itemData.duplicate() : null;

        newItemQrcode.m_mmx = this.m_mmx ;
        newItemQrcode.m_mmy = this.m_mmy ;
        newItemQrcode.m_mmw = this.m_mmw ;
        newItemQrcode.m_mmh = this.m_mmh ;
        newItemQrcode.m_dpi = this.m_dpi ;
        newItemQrcode.m_scale = this.m_scale ;
        newItemQrcode.m_rotation = this.m_rotation;

        newItemQrcode.m_version = this.m_version;
        newItemQrcode.m_ecc = this.m_ecc;
        newItemQrcode.m_unitWidth = this.m_unitWidth;
        newItemQrcode.m_qrcodeAlignment = this.m_qrcodeAlignment;
        newItemQrcode.m_data = this.m_data;
        return newItemQrcode;
    }

    private void renderBitmap(){
        m_bitmap = NZQrcode.NZQrcodeHelper.GetQrcodeBitmap(m_data, 0, m_ecc, 0, Color.BLACK);
    }
        
    /**
     * Largest whole unit width whose enlarged bitmap fits the given box in both directions.
     * Example at 200 dpi with a 25-pixel bitmap: 25.4 mm allows 200/25 = 8, 20 mm allows 157.48/25
     * = 6.3, so the result is 6. Returns 0 before a bitmap exists.
     */
    public int getMaximumUnitWidth(double mmWidth, double mmHeight){
        if(m_bitmap != null && m_bitmap.getWidth() > 0 && m_bitmap.getHeight() > 0){
            double unitWidthInWidth = mmWidth/25.4*m_dpi/m_bitmap.getWidth();
            double unitWidthInHeight = mmHeight/25.4*m_dpi/m_bitmap.getHeight();
            return (int)Math.min(unitWidthInWidth, unitWidthInHeight);
        }else{
            return 0;
        }
    }

    /**
     * Measures the bitmap enlarged by m_unitWidth in millimetres without changing the item; 0 by 0
     * without a bitmap.
     */
    public DSUtils.DSMathUtils.QSizeF renderSize(){
        if(m_bitmap != null){
            double textMmWidth = m_bitmap.getWidth()/m_dpi*25.4 * m_unitWidth;
            double textMmHeight = m_bitmap.getHeight()/m_dpi*25.4 * m_unitWidth;
            return new DSUtils.DSMathUtils.QSizeF(textMmWidth, textMmHeight);
        }else{
            return new DSUtils.DSMathUtils.QSizeF(0, 0);
        }
    }

    /**
     * Only enlarges the box, so a larger user-chosen size survives a re-render and leaves room for
     * alignment.
     */
    private void fixupSize(){
        DSUtils.DSMathUtils.QSizeF size = renderSize();
        if(m_mmw < size.w) m_mmw = size.w;
        if(m_mmh < size.h) m_mmh = size.h;
    }

    @Override
    public void renderContent(){
        renderBitmap();
        fixupSize();
    }

    @Override
    public void drawContent(Canvas canvas, double dstx, double dsty, final double rotation, final double scale){
        if(m_bitmap == null || m_bitmap.getWidth() <= 0 || m_bitmap.getHeight() <= 0 || m_mmw <= 0 || m_mmh <= 0 || scale <= 0) return;
        if (canvas == null) return;  // Do not draw if we have no canvas

        Paint curPaint = new Paint();

        canvas.save();
        
        canvas.translate((float) dstx, (float) dsty);
        canvas.rotate((float) rotation);
        canvas.scale( (float)(m_unitWidth*scale), (float)(m_unitWidth*scale));

        // Box size in bitmap pixels, divided by m_unitWidth because the canvas is already scaled
        // by it; e.g. 25.4 mm at 200 dpi with unit width 4 is 50, so a 25-pixel bitmap centred
        // sits at x = 12.5.
        float contentWidth = (float)(m_mmw/25.4*m_dpi/m_unitWidth);
        float contentHeight = (float)(m_mmh/25.4*m_dpi/m_unitWidth);

        float barcodeWidth = m_bitmap.getWidth();
        float barcodeHeight = m_bitmap.getHeight();

        float x = 0;
        float y = 0;

        // horizontal alignment: 2 = center, 4 = right, anything else = left
        switch (m_qrcodeAlignment & 0x07) {
            case 2: {
                x = (contentWidth-barcodeWidth)/2;
            } break;
            case 4: {
                x = (contentWidth-barcodeWidth);
            } break;
            default: break;
        }

        // vertical alignment: 0x20 = middle, 0x40 = bottom, anything else = top
        switch (m_qrcodeAlignment & 0x70) {
            case 0x20: {
                y = (contentHeight-barcodeHeight)/2;
            } break;
            case 0x40: {
                y = (contentHeight-barcodeHeight);
            } break;
            default: break;
        }

        curPaint.setAntiAlias(false);
        curPaint.setFilterBitmap(false);
        // For alignment values outside the listed cases, x and y stay 0 and the code sits at the
        // top-left of the box.
        canvas.drawBitmap(m_bitmap, x, y, curPaint);
        
        canvas.restore();
    }
}
