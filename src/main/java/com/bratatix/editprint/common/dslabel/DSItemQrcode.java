/*
 * Turns a text value into a QR code item. renderContent asks NZQrcode for a black bitmap of m_data
 * and sets the item's millimetre size to that bitmap enlarged m_unitWidth times. drawContent
 * paints the cached bitmap with the same enlargement applied through the canvas scale, so
 * renderContent must run after any setting changes and before drawing.
 */
package com.bratatix.editprint.common.dslabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bratatix.autoreplyprint.NZQrcode;

public class DSItemQrcode extends DSItemView {
    public int m_version = 0;
    public int m_ecc = 0;
    /**
     * Enlargement factor used both in the size and in the canvas scale; 0 gives a zero-size item
     * that drawContent skips.
     */
    public int m_unitWidth = 0;
    public String m_data = null;

    private Bitmap m_bitmap = null;

    public DSItemQrcode(Context context) {
        super(context, 3);
    }

    @Override
    public DSItemView duplicate() {
        DSItemQrcode newItemQrcode = new DSItemQrcode(getContext());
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
        newItemQrcode.m_data = this.m_data;
        return newItemQrcode;
    }

    private void renderBitmap(){
        m_bitmap = NZQrcode.NZQrcodeHelper.GetQrcodeBitmap(m_data, 0, m_ecc, 0, Color.BLACK);
    }
        
    private void renderSize(){
        if(m_bitmap != null){
            // Millimetre size is bitmap pixels times m_unitWidth at m_dpi; without a bitmap the
            // item falls back to 10 by 10 mm.
            double textMmWidth = m_bitmap.getWidth()/m_dpi*25.4 * m_unitWidth;
            double textMmHeight = m_bitmap.getHeight()/m_dpi*25.4 * m_unitWidth;
            m_mmw = textMmWidth;
            m_mmh = textMmHeight;
        }else{
            m_mmw = 10;
            m_mmh = 10;
        }
    }

    @Override
    public void renderContent(){
        renderBitmap();
        renderSize();
    }

    @Override
    public void drawContent(Canvas canvas, double dstx, double dsty, final double rotation, final double scale){
        if(m_bitmap == null || m_bitmap.getWidth() <= 0 || m_bitmap.getHeight() <= 0 || m_mmw <= 0 || m_mmh <= 0 || scale <= 0) return;
        if (canvas == null) return;  // Do not draw if we have no canvas

        Paint curPaint = new Paint();

        canvas.save();
        
        canvas.translate((float) dstx, (float) dsty);
        canvas.rotate((float) rotation);
        // Scaling by m_unitWidth here enlarges each bitmap pixel into a block; filtering is off
        // below so blocks keep hard edges.
        canvas.scale( (float)(m_unitWidth*scale), (float)(m_unitWidth*scale));

        curPaint.setAntiAlias(false);
        curPaint.setFilterBitmap(false);
        canvas.drawBitmap(m_bitmap, 0, 0, curPaint);
        
        canvas.restore();
    }
}
