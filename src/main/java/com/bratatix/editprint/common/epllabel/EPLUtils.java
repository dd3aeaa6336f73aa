/*
 * Converts label page views to and from EPL printer command text, and sends that text to a printer
 * port. Writing walks a page's child items, turns millimetre geometry into printer dots at the
 * page dpi, and emits command lines for each item type after the variable, counter and date/time
 * definitions. The result is then either encrypted and wrapped in JSON, or framed as a form store,
 * test print or form print command and encoded as GBK. Reading decrypts the JSON, clears the page
 * and parses the text line by line back into new items, where GV, GRAPH and BARCENTER lines pass
 * state to the lines that follow them. The loader depends on the writer's line order, such as the
 * ;dpi line coming before Q and q and BARCENTER coming directly before its B or b.
 */
package com.bratatix.editprint.common.epllabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Base64;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.NZCRC;
import com.bratatix.autoreplyprint.NZImage;
import com.bratatix.editprint.common.dslabel.DSItemBarcode;
import com.bratatix.editprint.common.dslabel.DSItemBarcodeV1;
import com.bratatix.editprint.common.dslabel.DSItemBitmap;
import com.bratatix.editprint.common.dslabel.DSItemBox;
import com.bratatix.editprint.common.dslabel.DSItemLine;
import com.bratatix.editprint.common.dslabel.DSItemLineV1;
import com.bratatix.editprint.common.dslabel.DSItemQrcode;
import com.bratatix.editprint.common.dslabel.DSItemQrcodeV1;
import com.bratatix.editprint.common.dslabel.DSItemRect;
import com.bratatix.editprint.common.dslabel.DSItemText;
import com.bratatix.editprint.common.dslabel.DSItemTextV1;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EPLUtils {
    private static final String TAG = "EPLUtils";
    /**
     * Acts only when the page data is EPLPageData. For the six text, barcode and qrcode item
     * classes it recomputes the displayed m_data from the stored m_itemData through the page
     * data's translate. Rendering and the view update run for every item once the page check
     * passes, so rects, lines, boxes and bitmaps are re-rendered as well.
     */
    public static void translatePageViewChildItemViewItemData(DSPageView pageView, DSItemView childItemView){
        if (EPLPageData.class.isInstance(pageView.m_pageData)) {
            EPLPageData epl_pageData = (EPLPageData) pageView.m_pageData;
            if (DSItemText.class.isInstance(childItemView)) {
                DSItemText itemText = (DSItemText) childItemView;
                itemText.m_data = epl_pageData.translate(childItemView.m_itemData);
            } else if (DSItemTextV1.class.isInstance(childItemView)) {
                DSItemTextV1 itemText = (DSItemTextV1) childItemView;
                itemText.m_data = epl_pageData.translate(childItemView.m_itemData);
            } else if (DSItemBarcode.class.isInstance(childItemView)) {
                DSItemBarcode itemBarcode = (DSItemBarcode) childItemView;
                itemBarcode.m_data = epl_pageData.translate(childItemView.m_itemData);
            } else if (DSItemBarcodeV1.class.isInstance(childItemView)) {
                DSItemBarcodeV1 itemBarcode = (DSItemBarcodeV1) childItemView;
                itemBarcode.m_data = epl_pageData.translate(childItemView.m_itemData);
            } else if (DSItemQrcode.class.isInstance(childItemView)) {
                DSItemQrcode itemQrcode = (DSItemQrcode) childItemView;
                itemQrcode.m_data = epl_pageData.translate(childItemView.m_itemData);
            } else if (DSItemQrcodeV1.class.isInstance(childItemView)) {
                DSItemQrcodeV1 itemQrcode = (DSItemQrcodeV1) childItemView;
                itemQrcode.m_data = epl_pageData.translate(childItemView.m_itemData);
            }
            childItemView.renderContent();
            childItemView.updateView();
        }
    }
    /**
     * Applies the translation above to every child item DSUtils returns for the page, in the order
     * returned.
     */
    public static void translatePageViewAllChildItemViewsItemData(DSPageView pageView){
        List<DSItemView> items = DSUtils.getPageViewAllChildItemViews(pageView);
        for (DSItemView item : items){
            translatePageViewChildItemViewItemData(pageView, item);
        }
    }
    //region Common
    private static int convertMMToPrintDot(double dpi,double mm){
        // Converts millimetres to whole printer dots: mm / 25.4 gives inches, and inches times dpi
        // gives dots, rounded to the nearest whole dot. For example 10 mm at 203 dpi is 0.3937
        // inch or 79.92 dots, written as 80. convertPrintDotToMM reverses this without rounding,
        // so reading it back gives 10.0098 mm rather than exactly 10.
        double inch = mm / 25.4;
        double dot = inch * dpi;
        int idot = (int) Math.round(dot);
        return idot;
    }
    /**
     * Returns a new bitmap stretched separately on each axis to width by height, without
     * filtering, so the aspect ratio is not kept. For example a 100x50 source asked for 200x200
     * gets scale factors 2.0 and 4.0.
     */
    private static Bitmap scaleBitmap(Bitmap bm, int width,int height) {
        int bm_height = bm.getHeight();
        int bm_width = bm.getWidth();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算缩放比例
        float scaleWidth = ((float) width / bm_width);
        float scaleHeight = ((float) height / bm_height);
        // 设置缩放比例
        matrix.postScale(scaleWidth, scaleHeight);
        // 建立新的bitmap，其内容是对原bitmap的缩放后的图
        Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0,
                bm_width, bm_height, matrix, false);
        return bitmap;
    }
    /**
     * Rotates about the origin by degrees through a matrix. Bitmap.createBitmap sizes the result
     * to the bounding box of the rotated source, so 90 or 270 degrees swaps width and height. This
     * is why the GRAPH writer takes the size from the returned bitmap rather than from w and h.
     */
    private static Bitmap rotateBitmap(Bitmap bm, float degrees) {
        int bm_height = bm.getHeight();
        int bm_width = bm.getWidth();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0,
                bm_width, bm_height, matrix,false);
        return bitmap;
    }

    //endregion
    //region Format String
    private static String encodeToEPLFormatString(String str){
        // Escapes text so it fits in one command line. Backslashes are doubled first so they stay
        // distinct from the escapes added after them. CRLF is folded to LF before LF is expanded,
        // so both CRLF and a lone LF end up as exactly one CRLF. Each CRLF then becomes the four
        // characters backslash, r, backslash, n. For example a, backslash, b, newline, c becomes
        // a, two backslashes, b, the literal text \r\n, c, with no real line break left to split
        // the command.
        str = str.replace("\\","\\\\");
        str = str.replace("\r\n","\n");
        str = str.replace("\n","\r\n");
        str = str.replace("\r\n","\\r\\n");
        return str;
    }
    /**
     * Undoes the escaping for fields read back by the loader. The literal \r\n becomes a single LF
     * (not CRLF), and then doubled backslashes collapse to one.
     */
    private static String decodeFromEPLFormatString(String str){
        str = str.replace("\\r\\n","\n");
        str = str.replace("\\\\","\\");
        return str;
    }
    /**
     * Replaces the half-width yen sign with its full-width form. Only the A and AT text writers
     * call this, so barcode and qrcode data keep the character as entered.
     */
    private static String convertsUnsupportedCharactersToEPLFormatString(String str) {
        str = str.replace("¥","￥");
        return str;
    }
    //endregion
    //region Text
    private static String EPLLabel_DrawTextUseCmdA(DSItemText itemText){
        // Builds an A command: x and y in dots, rotation as a count of quarter turns, font size,
        // horizontal and vertical multipliers, a style letter, then the escaped text. Rotation is
        // rounded, reduced modulo 360 and divided by 90, so 270.4 degrees gives 3 and 100 degrees
        // truncates to 1.
        int x = convertMMToPrintDot(itemText.m_dpi, itemText.m_mmx);
        int y = convertMMToPrintDot(itemText.m_dpi, itemText.m_mmy);
        int rotation = (int) (Math.round(itemText.m_rotation) % 360);
        rotation /= 90;
        int font_size = itemText.m_fontSize;
        int h_multiplier = itemText.m_widthScale;
        int v_multiplier = itemText.m_heightScale;
        // Style letters are N for normal, B for bold, R for inverse, and W when both flags are
        // set. The third test runs last, so it overrides the two before it. The loader maps the
        // same letters back onto m_bold and m_inverse.
        char font_style = 'N';
        if(itemText.m_bold){
            font_style = 'B';
        }
        if(itemText.m_inverse){
            font_style = 'R';
        }
        if(itemText.m_bold && itemText.m_inverse){
            font_style = 'W';
        }
        // The stored string is placed as it is after escaping, and no quotes are added here. Any
        // quotes or field references the command needs must already be in m_str; the GV path
        // relies on those quotes to find literal segments.
        String text = ((EPLStringData)itemText.m_itemData).m_str;
        text = encodeToEPLFormatString(text);
        text = convertsUnsupportedCharactersToEPLFormatString(text);
        // For x 80, y 40, rotation 0, font 3, multipliers 1 and 1, bold, and an m_str of "Hi" with
        // its quotes, this yields A80,40,0,3,1,1,B,"Hi" followed by CRLF.
        String cmd = String.format("A%d,%d,%d,%d,%d,%d,%c,%s\r\n"
                ,x,y,rotation,font_size,h_multiplier,v_multiplier,font_style,text);
        return cmd;
    }
    /**
     * Emits a GV graphic definition line followed by a line of image data. The first line holds
     * the GV id, rotation, bitmap width and height, compressed byte length, base64 font name and
     * base64 text; the second line holds the base64 compressed bitmap. Font name and text are
     * base64 so that commas or line breaks in them cannot break the loader's split(","); the
     * loader recovers them from fields 5 and 6 and skips the image line. Below SDK 8, where
     * android.util.Base64 is not available, the result is empty.
     */
    private static String EPLLabel_ConvertTextBitmapToGVCmd(String fontName,String text,Bitmap bm,int graph_id,int rotation){

        String cmd = "";
        if(Build.VERSION.SDK_INT >= 8){
            byte[] graphData = NZImage.NZImageHelper.CompressBitmapToJBIGData(bm,1);
            String graphBase64Data = Base64.encodeToString(graphData,Base64.NO_WRAP);
            // getBytes here and new String in the loader both use the platform default charset.
            String fontNameBase64Data = Base64.encodeToString(fontName.getBytes(),Base64.NO_WRAP);
            String textBase64Data = Base64.encodeToString(text.getBytes(),Base64.NO_WRAP);
            cmd = String.format("GV%d,%d,%d,%d,%d,%s,%s\r\n%s\r\n",graph_id,rotation,bm.getWidth(),bm.getHeight(),graphData.length,fontNameBase64Data,textBase64Data,graphBase64Data);
        }
        return cmd;
    }
    /**
     * Cuts a label string into quoted segments, kept with their quotes, and the unquoted runs
     * between them, in order. For "AB"V00"C" (quotes included) it yields "AB", V00 and "C". An
     * empty pair of quotes is dropped. An opening quote with no closing quote ends the scan, so
     * the rest of the string is left out.
     */
    private static List<String> EPLLabel_SplitCmdAText(String Label){
        List<String> texts = new ArrayList<>();
        int nLabelLen = Label.length();
        int offset = 0;
        // offset always points at the start of the next piece. Each branch either moves it forward
        // to a quote or to the end, or breaks out of the loop.
        while(offset!=nLabelLen){
            char ch = Label.charAt(offset);
            if(ch == '"'){
                int nPos = Label.indexOf('"',offset + 1);
                if(nPos!=-1){
                    // nPos - offset > 1 is false only for two adjacent quotes, so an empty literal
                    // produces no piece, though offset still moves past it.
                    if(nPos-offset>1){
                        texts.add(Label.substring(offset,nPos+1));
                    }
                    offset = nPos+1;
                }else{
                    break;
                }
            }else{
                int nPos = Label.indexOf('"',offset + 1);
                if(nPos!=-1){
                    texts.add(Label.substring(offset,nPos));
                    offset = nPos;
                }else{
                    texts.add(Label.substring(offset));
                    offset = nLabelLen;
                }
            }
        }
        return texts;
    }
    /**
     * Splits a loaded A command's text into G-number tokens and the text between them; this undoes
     * the G%02d placeholders written by the GV path. For G00V00G01 it yields G00, V00 and G01. A G
     * with no digit after it ends the scan and drops the rest.
     */
    private static List<String> EPLLabel_SplitCmdGVAText(String Label){
        List<String> texts = new ArrayList<>();
        int nLabelLen = Label.length();
        int offset = 0;
        while(offset!=nLabelLen){
            char ch = Label.charAt(offset);
            if(ch == 'G'){
                // gvaND holds the index of the last digit after the G, so the token runs from
                // offset through gvaND. For G00 at offset 0, gvaND ends at 2 and the token length
                // is 3.
                int gvaND = -1;
                int nPos = offset + 1;
                while(nPos<Label.length()){
                    char gch = Label.charAt(nPos);
                    if(Character.isDigit(gch)){
                        gvaND = nPos;
                        nPos++;
                    }else{
                        break;
                    }
                }
                if(gvaND!=-1){
                    int gvaNDLen = gvaND + 1 - offset;
                    texts.add(Label.substring(offset,offset + gvaNDLen));
                    offset = offset + gvaNDLen;
                }else{
                    break;
                }
            }else{
                int nPos = Label.indexOf('G',offset + 1);
                if(nPos!=-1){
                    texts.add(Label.substring(offset,nPos));
                    offset = nPos;
                }else{
                    texts.add(Label.substring(offset));
                    offset = nLabelLen;
                }
            }
        }
        return texts;
    }
    /**
     * Renders each quoted literal of the text to a bitmap and sends it as a GV graphic. It then
     * emits one A command whose text has those literals replaced by G00, G01 and so on, while
     * unquoted parts such as field references stay as text. Rendering happens on a clone, so the
     * page item's m_data and rendered content are not changed. The clone's m_itemData string is
     * replaced before the A command is built from it. Empty text produces no commands.
     */
    private static String EPLLabel_DrawTextUseCmdGVA(DSItemText itemText){
        // GV rotation is always 0; rotation is carried by the A command that places the graphics.
        int nRotation = 0;
        String label_string = ((EPLStringData)itemText.m_itemData).m_str;
        label_string = encodeToEPLFormatString(label_string);
        String cmds = "";
        if(label_string.length()>0){
            DSItemText clone_itemText = (DSItemText) itemText.duplicate();
            List<String> texts = EPLLabel_SplitCmdAText(label_string);
            // graph_id numbers the GV commands from 0 in output order. The A text refers to each
            // one as G%02d, while GV writes the id with %d. The loader rebuilds the key GV0 from
            // G00 by parsing the digits.
            int graph_id = 0;
            for (int i=0;i<texts.size();i++) {
                String text = texts.get(i);
                if(text.startsWith("\"")){
                    // Quotes are stripped before rendering, so the bitmap and the base64 text in
                    // GV hold only the literal's characters.
                    text = text.replace("\"","");
                    if(text.length()>0){
                        clone_itemText.m_data = text;
                        clone_itemText.renderContent();
                        Bitmap bm = clone_itemText.toBitmap();
                        String cmd = EPLLabel_ConvertTextBitmapToGVCmd(clone_itemText.m_fontName,text,bm,graph_id,nRotation);
                        cmds += cmd;
                        // The placeholder replaces the quoted literal in place, so the list keeps
                        // its order for the join below.
                        texts.set(i,String.format("G%02d",graph_id));
                        graph_id += 1;
                    }
                }
            }
            // texts is empty only when the splitter found nothing, such as for a string that is a
            // lone unclosed quote; in that case no A command is emitted.
            if(!texts.isEmpty()){
                String converted_label_string = "";
                for(String text: texts){
                    converted_label_string += text;
                }
                ((EPLStringData)clone_itemText.m_itemData).m_str = converted_label_string;
                // The A command is built from the clone, so it uses the item's position, font
                // size, scales and style together with the joined placeholder text.
                cmds += EPLLabel_DrawTextUseCmdA(clone_itemText);

            }
        }
        return cmds;
    }
    /**
     * Any m_fontType other than 1 uses the plain A command.
     */
    private static String EPLLabel_DrawTextUseCmdAuto(DSItemText itemText){
        // font type 1 is rendered as graphics (GV) referenced from the A command
        if(itemText.m_fontType!=1){
            return EPLLabel_DrawTextUseCmdA(itemText);
        }else{
            return EPLLabel_DrawTextUseCmdGVA(itemText);
        }
    }
    /**
     * Builds the AT text command. Unlike A, it carries a box size, spacing, a numeric style word
     * and alignment letters, and it keeps rotation in degrees (rounded and reduced modulo 360)
     * rather than quarter turns. The fields are x, y, w, h, char spacing, line spacing, font size,
     * style, horizontal and vertical multipliers, rotation, horizontal letter, vertical letter and
     * text. That makes fourteen fields, which is the count the loader requires before it treats a
     * line as AT.
     */
    private static String EPLLabel_DrawTextUseCmdAT(DSItemTextV1 itemText){
        int x = convertMMToPrintDot(itemText.m_dpi, itemText.m_mmx);
        int y = convertMMToPrintDot(itemText.m_dpi, itemText.m_mmy);
        int w = convertMMToPrintDot(itemText.m_dpi, itemText.m_mmw);
        int h = convertMMToPrintDot(itemText.m_dpi, itemText.m_mmh);
        int rotation = (int) (Math.round(itemText.m_rotation) % 360);
        int font_size = itemText.m_fontSize;
        int char_spacing = itemText.m_charSpacing;
        int line_spacing = itemText.m_lineSpacing;
        int h_multiplier = itemText.m_widthScale;
        int v_multiplier = itemText.m_heightScale;
        // Style bits are 0x01 bold, 0x02 inverse and 0x04 underline, with opacity scaled to 0 to
        // 255 in bits 8 to 15. For bold with m_alpha 0.5, round(127.5) is 128, shifted to 0x8000,
        // giving 0x8001, which is written as 32769.
        int font_style = 0;
        if(itemText.m_bold){
            font_style = font_style | 0x01;
        }
        if(itemText.m_inverse){
            font_style = font_style | 0x02;
        }
        if(itemText.m_underline){
            font_style = font_style | 0x04;
        }
        // An opacity of 0 writes no bits. The loader sets m_alpha only when those bits are
        // nonzero, so an alpha of 0 reads back as the new item's starting value.
        if(itemText.m_alpha>0){
            int alpha8bits = (int) Math.round((itemText.m_alpha * 0xFF));
            font_style = font_style | (alpha8bits << 8);
        }
        // horizontal alignment bits: 0x01 left, 0x02 center, 0x04 right
        char H_OPERATOR;
        // Only the low three bits are examined, and they must match one flag exactly. A
        // combination such as 0x03, or no flag at all, falls to the default L.
        int H_ALIGN = itemText.m_textAlignment & 0x07;
        switch (H_ALIGN)
        {
            case 0x01:
            {
                H_OPERATOR = 'L';
            }
            break;
            case 0x02:
            {
                H_OPERATOR = 'C';
            }
            break;
            case 0x04:
            {
                H_OPERATOR = 'R';
            }
            break;
            default:
            {
                H_OPERATOR = 'L';
            }
            break;
        }
        // vertical alignment bits: 0x10 top, 0x20 center, 0x40 bottom
        char V_OPERATOR;
        // Bits 0x70 are handled the same way; a missing or combined flag gives U.
        int V_ALIGN = itemText.m_textAlignment & 0x70;
        switch (V_ALIGN)
        {
            case 0x10:
            {
                V_OPERATOR = 'U';
            }
            break;
            case 0x20:
            {
                V_OPERATOR = 'C';
            }
            break;
            case 0x40:
            {
                V_OPERATOR = 'D';
            }
            break;
            default:
            {
                V_OPERATOR = 'U';
            }
            break;
        }
        // The text gets the same escaping and yen substitution as in the A command and is placed
        // last. The loader takes everything after the thirteenth comma, commas included.
        String text = ((EPLStringData)itemText.m_itemData).m_str;
        text = encodeToEPLFormatString(text);
        text = convertsUnsupportedCharactersToEPLFormatString(text);
        String cmd = String.format("AT%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%c,%c,%s\r\n"
                ,x,y,w,h,char_spacing,line_spacing,font_size,font_style,h_multiplier,v_multiplier,rotation,H_OPERATOR,V_OPERATOR,text);
        return cmd;
    }
    //endregion Text
    //region Barcode
    private static String EPLLabel_DrawBarcodeUseCmdB(DSItemBarcode itemBarcode){
        // Builds a B barcode command: x, y, quarter-turn rotation, type code, narrow and wide bar
        // widths, height in dots, human-readable flag and data. Type indexes 0 to 10 pick from the
        // table; any other index writes "1" unless it equals the ITF14 constant, which writes
        // ITF14. The loader maps the code back to its table index, so all three copies of this
        // table must keep the same order.
        int x = convertMMToPrintDot(itemBarcode.m_dpi, itemBarcode.m_mmx);
        int y = convertMMToPrintDot(itemBarcode.m_dpi, itemBarcode.m_mmy);
        int rotation = (int) (Math.round(itemBarcode.m_rotation) % 360);
        rotation /= 90;
        String barcode_type = "1";
        String[] barcode_types = {"UA0","UE0" ,"E30" ,"E80" ,"3"   ,"2"   ,"K"   ,"9"    ,"1"     ,"CODE11","MSI"};
        if(itemBarcode.m_barcodeType >= 0 && itemBarcode.m_barcodeType <= 10){
            barcode_type = barcode_types[itemBarcode.m_barcodeType];
        }
        if(itemBarcode.m_barcodeType == DSItemBarcode.BarcodeTypeITF14){
            barcode_type = "ITF14";
        }
        // Narrow and wide bars both take m_barcodeUnitWidth, so the wide-to-narrow ratio written
        // is always 1:1.
        int narrow_bar_width = itemBarcode.m_barcodeUnitWidth;
        int wide_bar_width = itemBarcode.m_barcodeUnitWidth;
        int height = convertMMToPrintDot(itemBarcode.m_dpi, itemBarcode.m_mmBarcodeHeight);
        // Every text position other than BottomCenter writes N, and N loads back as no text.
        char print_hri = 'N';
        // text position 1: human readable text below the barcode
        if(itemBarcode.m_barcodeTextPosition == DSItemBarcode.BarcodeTextPositionBottomCenter){
            print_hri = 'B';
        }
        // The data is escaped but gets no yen substitution, and no quotes are added.
        String data = ((EPLStringData)itemBarcode.m_itemData).m_str;
        data = encodeToEPLFormatString(data);
        String cmd = String.format("B%d,%d,%d,%s,%d,%d,%d,%c,%s\r\n"
                ,x,y,rotation,barcode_type,narrow_bar_width,wide_bar_width,height,print_hri,data);
        return cmd;
    }
    /**
     * Writes a BARCENTER line with the item's rectangle and alignment, then a B command placed at
     * 0,0. The loader treats BARCENTER as a prefix for the next B or b and takes the position and
     * size from it, not from the B line. The low three alignment bits become the first letter (L,
     * C or R, default C), and bits 0x70 become the second letter (U, C or D, default U).
     */
    private static String EPLLabel_DrawBarcodeV1UseCmdBARCENTERB(DSItemBarcodeV1 itemBarcode){
        int x = convertMMToPrintDot(itemBarcode.m_dpi, itemBarcode.m_mmx);
        int y = convertMMToPrintDot(itemBarcode.m_dpi, itemBarcode.m_mmy);
        int w = convertMMToPrintDot(itemBarcode.m_dpi, itemBarcode.m_mmw);
        int h = convertMMToPrintDot(itemBarcode.m_dpi, itemBarcode.m_mmh);
        char Y_OPERATOR;
        int Y_ALIGN = itemBarcode.m_barcodeAlignment & 0x07;
        switch (Y_ALIGN)
        {
            case 0x01:
            {
                Y_OPERATOR = 'L';
            }
            break;
            case 0x02:
            {
                Y_OPERATOR = 'C';
            }
            break;
            case 0x04:
            {
                Y_OPERATOR = 'R';
            }
            break;
            default:
            {
                Y_OPERATOR = 'C';
            }
            break;
        }
        char X_OPERATOR;
        int X_ALIGN = itemBarcode.m_barcodeAlignment & 0x70;
        switch (X_ALIGN)
        {
            case 0x10:
            {
                X_OPERATOR = 'U';
            }
            break;
            case 0x20:
            {
                X_OPERATOR = 'C';
            }
            break;
            case 0x40:
            {
                X_OPERATOR = 'D';
            }
            break;
            default:
            {
                X_OPERATOR = 'U';
            }
            break;
        }
        int rotation = (int) (Math.round(itemBarcode.m_rotation) % 360);
        rotation /= 90;
        // The rectangle is converted for the rotation before it is written. For one quarter turn
        // with x 400, y 100, w 200, h 80, newBARCENTERRectParamNoneRotation gives x 320 and swaps
        // the size to w 80, h 200. The loader's WithRotation variant adds the width back to get
        // 400 and swaps the size again, which restores the item.
        BARCENTERRectParam rectParam = BARCENTERRectParam.newBARCENTERRectParamNoneRotation(x,y,w,h,rotation);
        // The alignment letters are remapped for the same rotation. For rotation 1, horizontal L
        // and vertical U are written as R and U, and the loader maps them back to L and U.
        BARCENTERAlignParam alignParam = BARCENTERAlignParam.newBARCENTERAlignParamNoneRotation(Y_OPERATOR,X_OPERATOR,rotation);
        String cmd = String.format("BARCENTER%d,%d,%d,%d,%c,%c\r\n"
                ,rectParam.x,rectParam.y,rectParam.w,rectParam.h,alignParam.hAlign,alignParam.vAlign);
        {
            // Uses the same type table and fallbacks as the plain B writer.
            String barcode_type = "1";
            String[] barcode_types = {"UA0","UE0" ,"E30" ,"E80" ,"3"   ,"2"   ,"K"   ,"9"    ,"1"     ,"CODE11","MSI"};
            if(itemBarcode.m_barcodeType >= 0 && itemBarcode.m_barcodeType <= 10){
                barcode_type = barcode_types[itemBarcode.m_barcodeType];
            }
            if(itemBarcode.m_barcodeType == DSItemBarcodeV1.BarcodeV1TypeITF14){
                barcode_type = "ITF14";
            }
            int narrow_bar_width = itemBarcode.m_barcodeUnitWidth;
            int wide_bar_width = itemBarcode.m_barcodeUnitWidth;
            int height = convertMMToPrintDot(itemBarcode.m_dpi, itemBarcode.m_mmBarcodeHeight);
            char print_hri = 'N';
            if(itemBarcode.m_barcodeTextPosition == DSItemBarcodeV1.BarcodeV1TextPositionBottomCenter){
                print_hri = 'B';
            }
            String data = ((EPLStringData)itemBarcode.m_itemData).m_str;
            data = encodeToEPLFormatString(data);
            // x and y are 0 because the BARCENTER line before this one carries the position.
            // Rotation is written as a quarter-turn count, which the loader passes to the
            // WithRotation conversion.
            String itemCmd = String.format("B%d,%d,%d,%s,%d,%d,%d,%c,%s\r\n"
                    ,0,0,rotation,barcode_type,narrow_bar_width,wide_bar_width,height,print_hri,data);
            cmd += itemCmd;
        }
        return cmd;
    }
    //endregion
    //region Qrcode
    private static String EPLLabel_DrawQrcodeUseCmdb(DSItemQrcode itemQrcode){
        // Builds a b command for a QR symbol: x, y, the Q type, s with the module size, e with the
        // error-correction letter, then the escaped data. m_ecc indexes L, M, Q, H, so it must be
        // 0 to 3. Rotation only moves the written origin and is not itself a field of the command.
        int x = convertMMToPrintDot(itemQrcode.m_dpi, itemQrcode.m_mmx);
        int y = convertMMToPrintDot(itemQrcode.m_dpi, itemQrcode.m_mmy);
        int w = convertMMToPrintDot(itemQrcode.m_dpi, itemQrcode.m_mmw);
        int h = convertMMToPrintDot(itemQrcode.m_dpi, itemQrcode.m_mmh);
        int rotation = (int) (Math.round(itemQrcode.m_rotation) % 360);
        rotation /= 90;
        // The origin is shifted per quarter turn. One turn subtracts h from x; two turns subtract
        // w from x and h from y; three turns subtract w from y. For x 300, y 200, w and h 120 at
        // rotation 2, the command starts at 180, 80.
        switch (rotation)
        {
            case 1:
            {
                x = x - h;
            }
            break;
            case 2:
            {
                y = y - h;
                x = x - w;
            }
            break;
            case 3:
            {
                y = y - w;
            }
            break;
        }
        // The module size comes from m_unitWidth; the loader reads it back by dropping the s
        // prefix.
        int magnification = itemQrcode.m_unitWidth;
        char[] eccs = {'L','M','Q','H'};
        char ecc_level = eccs[itemQrcode.m_ecc];
        String data = ((EPLStringData)itemQrcode.m_itemData).m_str;
        data = encodeToEPLFormatString(data);
        String cmd = String.format("b%d,%d,Q,s%d,e%c,%s\r\n"
                ,x,y,magnification,ecc_level,data);
        return cmd;
    }
    /**
     * Uses the same BARCENTER prefix scheme as the V1 barcode. The rectangle and alignment go on
     * the BARCENTER line, converted for rotation, and the b command follows at 0,0 with the same
     * fields as the plain QR writer. For b lines the loader takes the BARCENTER rectangle and
     * letters as written, without the rotation step it uses for B.
     */
    private static String EPLLabel_DrawQrcodeV1UseCmdBARCENTERb(DSItemQrcodeV1 itemQrcode){
        int x = convertMMToPrintDot(itemQrcode.m_dpi, itemQrcode.m_mmx);
        int y = convertMMToPrintDot(itemQrcode.m_dpi, itemQrcode.m_mmy);
        int w = convertMMToPrintDot(itemQrcode.m_dpi, itemQrcode.m_mmw);
        int h = convertMMToPrintDot(itemQrcode.m_dpi, itemQrcode.m_mmh);
        char Y_OPERATOR;
        int Y_ALIGN = itemQrcode.m_qrcodeAlignment & 0x07;
        switch (Y_ALIGN)
        {
            case 0x01:
            {
                Y_OPERATOR = 'L';
            }
            break;
            case 0x02:
            {
                Y_OPERATOR = 'C';
            }
            break;
            case 0x04:
            {
                Y_OPERATOR = 'R';
            }
            break;
            default:
            {
                Y_OPERATOR = 'C';
            }
            break;
        }
        char X_OPERATOR;
        int X_ALIGN = itemQrcode.m_qrcodeAlignment & 0x70;
        switch (X_ALIGN)
        {
            case 0x10:
            {
                X_OPERATOR = 'U';
            }
            break;
            case 0x20:
            {
                X_OPERATOR = 'C';
            }
            break;
            case 0x40:
            {
                X_OPERATOR = 'D';
            }
            break;
            default:
            {
                X_OPERATOR = 'U';
            }
            break;
        }
        int rotation = (int) (Math.round(itemQrcode.m_rotation) % 360);
        rotation /= 90;
        // Rotation values other than 1 to 3 leave the rectangle unchanged and copy the letters as
        // they are.
        BARCENTERRectParam rectParam = BARCENTERRectParam.newBARCENTERRectParamNoneRotation(x,y,w,h,rotation);
        BARCENTERAlignParam alignParam = BARCENTERAlignParam.newBARCENTERAlignParamNoneRotation(Y_OPERATOR,X_OPERATOR,rotation);
        String cmd = String.format("BARCENTER%d,%d,%d,%d,%c,%c\r\n"
                ,rectParam.x,rectParam.y,rectParam.w,rectParam.h,alignParam.hAlign,alignParam.vAlign);
        {
            int magnification = itemQrcode.m_unitWidth;
            char[] eccs = {'L','M','Q','H'};
            char ecc_level = eccs[itemQrcode.m_ecc];
            String data = ((EPLStringData)itemQrcode.m_itemData).m_str;
            data = encodeToEPLFormatString(data);
            String itemCmd = String.format("b%d,%d,Q,s%d,e%c,%s\r\n"
                    ,0,0,magnification,ecc_level,data);
            cmd += itemCmd;
        }
        return cmd;
    }
    //endregion
    //region Graphic
    private static String EPLLabel_DrawRectUseCmdL(DSItemRect itemRect){
        // Writes a filled rectangle as LO, or as LW when the colour is exactly Color.WHITE; any
        // other colour, grey included, is written as LO. The fields are x, y, width and height in
        // dots. The loader turns LO back into black and LW into white.
        String fillBlackOrWhite = "LO";
        if(itemRect.m_rectColor == Color.WHITE){
            fillBlackOrWhite = "LW";
        }
        int x = convertMMToPrintDot(itemRect.m_dpi, itemRect.m_mmx);
        int y = convertMMToPrintDot(itemRect.m_dpi, itemRect.m_mmy);
        int w = convertMMToPrintDot(itemRect.m_dpi, itemRect.m_mmw);
        int h = convertMMToPrintDot(itemRect.m_dpi, itemRect.m_mmh);
        String cmd = String.format("%s%d,%d,%d,%d\r\n"
                ,fillBlackOrWhite,x,y,w,h);
        return cmd;
    }
    /**
     * Writes an LS line from the start point to the end point that DSUtils derives from the item,
     * with the thickness in dots between them. A white line gets a W suffix on the thickness
     * field, for example LS10,20,3W,100,200. The loader strips the W from that field before
     * parsing the number.
     */
    private static String EPLLabel_DrawLineUseCmdL(DSItemLine itemLine){
        String supportColor = "";
        if(itemLine.m_lineColor == Color.WHITE){
            supportColor = "W";
        }
        DSUtils.DSMathUtils.QPointF startPos = new DSUtils.DSMathUtils.QPointF();
        DSUtils.DSMathUtils.QPointF endPos = new DSUtils.DSMathUtils.QPointF();
        DSUtils.getLine_StartPos_EndPos(itemLine, startPos, endPos);
        int x1 = convertMMToPrintDot(itemLine.m_dpi, startPos.x);
        int y1 = convertMMToPrintDot(itemLine.m_dpi, startPos.y);
        int x2 = convertMMToPrintDot(itemLine.m_dpi, endPos.x);
        int y2 = convertMMToPrintDot(itemLine.m_dpi, endPos.y);
        double mmThickness = DSUtils.getLine_Thickness(itemLine);
        int thickness = convertMMToPrintDot(itemLine.m_dpi, mmThickness);
        String cmd = String.format("LS%d,%d,%d%s,%d,%d\r\n"
                ,x1,y1,thickness,supportColor,x2,y2);
        return cmd;
    }
    /**
     * Same as the writer above, for the V1 line class. The loader recreates every LS line as
     * DSItemLineV1, so both classes load back as V1.
     */
    private static String EPLLabel_DrawLineV1UseCmdL(DSItemLineV1 itemLine){
        String supportColor = "";
        if(itemLine.m_lineColor == Color.WHITE){
            supportColor = "W";
        }
        DSUtils.DSMathUtils.QPointF startPos = new DSUtils.DSMathUtils.QPointF();
        DSUtils.DSMathUtils.QPointF endPos = new DSUtils.DSMathUtils.QPointF();
        DSUtils.getLine_StartPos_EndPos(itemLine, startPos, endPos);
        int x1 = convertMMToPrintDot(itemLine.m_dpi, startPos.x);
        int y1 = convertMMToPrintDot(itemLine.m_dpi, startPos.y);
        int x2 = convertMMToPrintDot(itemLine.m_dpi, endPos.x);
        int y2 = convertMMToPrintDot(itemLine.m_dpi, endPos.y);
        double mmThickness = DSUtils.getLine_Thickness(itemLine);
        int thickness = convertMMToPrintDot(itemLine.m_dpi, mmThickness);
        String cmd = String.format("LS%d,%d,%d%s,%d,%d\r\n"
                ,x1,y1,thickness,supportColor,x2,y2);
        return cmd;
    }
    /**
     * Writes an X box from the top-left corner to the opposite corner, with the border thickness
     * between them. The right and bottom edges are summed in millimetres before a single
     * conversion, so rounding happens once. For x 5 mm and w 20 mm at 203 dpi, x1 is 40 and x2 is
     * round(25 / 25.4 * 203) = 200. The loader rebuilds the width as x2 minus x1.
     */
    private static String EPLLabel_DrawBoxUseCmdX(DSItemBox itemBox){
        int x1 = convertMMToPrintDot(itemBox.m_dpi, itemBox.m_mmx);
        int y1 = convertMMToPrintDot(itemBox.m_dpi, itemBox.m_mmy);
        int x2 = convertMMToPrintDot(itemBox.m_dpi, itemBox.m_mmx + itemBox.m_mmw);
        int y2 = convertMMToPrintDot(itemBox.m_dpi, itemBox.m_mmy + itemBox.m_mmh);
        int thickness = convertMMToPrintDot(itemBox.m_dpi, itemBox.m_mmBoxBorderWidth);
        String cmd = String.format("X%d,%d,%d,%d,%d\r\n"
                ,x1,y1,thickness,x2,y2);
        return cmd;
    }
    /**
     * Writes a GRAPH command with x, y, the width and height of the prepared bitmap and the
     * compressed byte count, followed by the base64 image data alone on the next line. The source
     * is stretched to the item's size in dots and then rotated by the item's exact rotation in
     * degrees, so the written size is that of the rotated bitmap. Any failure, such as a null
     * m_bitmap, is caught and gives an empty string, so the page is written without that item.
     */
    private static String EPLLabel_DrawBitmapUseCmdGRAPH(DSItemBitmap itemBitmap){
        try{
            int x = convertMMToPrintDot(itemBitmap.m_dpi, itemBitmap.m_mmx);
            int y = convertMMToPrintDot(itemBitmap.m_dpi, itemBitmap.m_mmy);
            int w = convertMMToPrintDot(itemBitmap.m_dpi, itemBitmap.m_mmw);
            int h = convertMMToPrintDot(itemBitmap.m_dpi, itemBitmap.m_mmh);
            int rotation = (int) (Math.round(itemBitmap.m_rotation) % 360);
            rotation /= 90;
            // The origin is moved per quarter turn, exactly as in the plain QR writer.
            switch (rotation)
            {
                case 1:
                {
                    x = x - h;
                }
                break;
                case 2:
                {
                    y = y - h;
                    x = x - w;
                }
                break;
                case 3:
                {
                    y = y - w;
                }
                break;
            }
            Bitmap bm = scaleBitmap(itemBitmap.m_bitmap,w,h);
            bm = rotateBitmap(bm, (float) itemBitmap.m_rotation);
            int outbin_width = bm.getWidth();
            int outbin_height = bm.getHeight();
            // The loader compares the decoded byte count with this length field and drops the
            // image if they differ.
            byte[] outbin = NZImage.NZImageHelper.CompressBitmapToJBIGData(bm,1);
            String cmd = "";
            if(Build.VERSION.SDK_INT >= 8){
                byte[] bin_base64 = Base64.encode(outbin,Base64.NO_WRAP);
                // base64 output is plain ASCII, so the default charset of new String does not
                // change it.
                cmd = String.format("GRAPH%d,%d,%d,%d,%d\r\n%s\r\n",x,y,outbin_width,outbin_height,outbin.length,new String(bin_base64));
            }
            return cmd;
        }catch (Throwable e){
            e.printStackTrace();
        }
        return "";
    }
    //endregion
    //region Define Variables and Counters
    private static String EPLVariable_GenerateDefineVariableCmd(EPLPageData.EPLVariable variable){

        // Writes V, a two-digit number, a two-digit maximum length, the justification and fill
        // characters side by side, the quoted prompt and the quoted value. For number 0, length
        // 20, justification N, fill space, prompt Name and value Bob, this gives V00,20,N
        // ,"Name","Bob".
        String str = String.format("V%02d,%02d,%c%c,\"%s\",\"%s\"\r\n"
                , variable.m_variableNumber
                ,variable.m_fieldMaximumLength
                ,variable.m_fieldJustification,variable.m_fieldFillChar
                ,variable.m_variablePrompt
                ,variable.m_variableValue);
        return str;
    }
    private static String EPLCounter_GenerateDefineCounterCmd(EPLPageData.EPLCounter counter){

        // Uses the same layout as a variable plus an increment field written as sign and
        // magnitude, so 3 is written as +3 and -2 as -2. The loader accepts either sign or none. A
        // full line looks like C00,05,L0,+1,"Qty","1".
        String str = String.format("C%02d,%02d,%c%c,%c%d,\"%s\",\"%s\"\r\n"
                , counter.m_counterNumber
                ,counter.m_fieldMaximumLength
                ,counter.m_fieldJustification,counter.m_fieldFillChar
                ,(counter.m_counterIncrement < 0)?'-':'+',Math.abs(counter.m_counterIncrement)
                ,counter.m_counterPrompt
                ,counter.m_counterValue);
        return str;
    }
    /**
     * Translates Java-style patterns into TD and TT commands by plain substring replacement:
     * yyyy-MM-dd becomes TDY4-MN-DD, and HH:mm:ss becomes TTH:M:S. An empty pattern writes nothing
     * for that half, and both format strings must be non-null. The loader reverses each
     * replacement, so patterns built only from these tokens and separators read back the same.
     */
    private static String EPLPageData_GenerateDateTimeFormatCmd(EPLPageData epl_pageData){
        String cmd = "";
        String date_format = epl_pageData.m_dateVariableValueFormat;
        int date_format_len = date_format.length();
        if(date_format_len>0){
            String TD_format = "TD";
            date_format = date_format.replace("yyyy", "Y4");
            date_format = date_format.replace("MM", "MN");
            date_format = date_format.replace("dd", "DD");
            TD_format += date_format;
            cmd += TD_format + "\r\n";
        }
        String time_format = epl_pageData.m_timeVariableValueFormat;
        int time_format_len = time_format.length();
        if(time_format_len>0){
            String TT_format = "TT";
            time_format = time_format.replace("HH", "H");
            time_format = time_format.replace("mm", "M");
            time_format = time_format.replace("ss", "S");
            TT_format += time_format;
            cmd += TT_format + "\r\n";
        }
        return cmd;
    }
    /**
     * Emits V lines for variables, then C lines for counters. Each kind is written by counting
     * keys up from 0 and stopping at the first missing key, so only a run starting at 0 without
     * gaps is written; keys 0, 1 and 3 write V00 and V01 only. A null map writes nothing for that
     * kind. The TD and TT lines, if any, close the block.
     */
    private static String EPLPageData_GenerateDefineAllVariablesCmd(EPLPageData epl_pageData){
        String cmd = "";
        if(epl_pageData.m_variableMap!=null){
            for(int i=0;true;i++){
                if(epl_pageData.m_variableMap.containsKey(i)){
                    EPLPageData.EPLVariable variable = epl_pageData.m_variableMap.get(i);
                    cmd += EPLVariable_GenerateDefineVariableCmd(variable);
                }else{
                    break;
                }
            }
        }
        if(epl_pageData.m_counterMap!=null){
            for(int i=0;true;i++){
                if(epl_pageData.m_counterMap.containsKey(i)){
                    EPLPageData.EPLCounter counter = epl_pageData.m_counterMap.get(i);
                    cmd += EPLCounter_GenerateDefineCounterCmd(counter);
                }else{
                    break;
                }
            }
        }
        cmd += EPLPageData_GenerateDateTimeFormatCmd(epl_pageData);
        return cmd;
    }
    /**
     * Builds the ? block that supplies field values: one line per variable, then one per counter,
     * using the same key order and stop-at-gap rule as the definitions. The lines therefore follow
     * the order in which the fields were defined. Empty values are sent as a single space, so no
     * line is blank. If neither map has key 0, nothing is emitted, not even the ? line.
     */
    private static String EPLPageData_GenerateDownloadAllVariablesCmd(EPLPageData epl_pageData){
        String cmd = "";
        {
            String data = "";
            if(epl_pageData.m_variableMap!=null){
                for(int i=0;true;i++){
                    if(epl_pageData.m_variableMap.containsKey(i)){
                        EPLPageData.EPLVariable variable = epl_pageData.m_variableMap.get(i);
                        String variableValue = variable.m_variableValue;
                        if(variableValue.length() == 0){
                            variableValue = " ";
                        }
                        data +=  variableValue + "\r\n";
                    }else{
                        break;
                    }
                }
            }
            if(epl_pageData.m_counterMap!=null){
                for(int i=0;true;i++){
                    if(epl_pageData.m_counterMap.containsKey(i)){
                        EPLPageData.EPLCounter counter = epl_pageData.m_counterMap.get(i);
                        String counterValue = counter.m_counterValue;
                        if(counterValue.length() == 0){
                            counterValue = " ";
                        }
                        data += counterValue + "\r\n";
                    }else{
                        break;
                    }
                }
            }
            if(data.length()>0){
                cmd += "?\r\n" + data;
            }
        }
        return cmd;
    }
    //endregion
    //region Draw Items
    private static String DSPageView_GenerateEPLFormContentCmd(DSPageView pageView) {
        // Writes the page settings, then each child item's commands in the order DSUtils returns
        // the items. A setting is skipped when it holds the value the loader resets to (density
        // outside 0 to 15, speed 0 or less, one copy, no cut), so an omitted line reads back as
        // that same value. Item types not listed in the switch produce nothing.
        List<DSItemView> childItemViews = DSUtils.getPageViewAllChildItemViews(pageView);
        EPLPageData epl_pageData = (EPLPageData) pageView.m_pageData;
        String cmds = "";
        // Print Density
        if (epl_pageData.m_printDensity >= 0 && epl_pageData.m_printDensity <= 15) {
            cmds += String.format("D%d\r\n", epl_pageData.m_printDensity);
        }
        // Print Speed
        if (epl_pageData.m_printSpeed_inchPerSecond > 0) {
            cmds += String.format("S%d\r\n", epl_pageData.m_printSpeed_inchPerSecond);
        }
        // Select International Font
        cmds += "I0\r\n";
        // Setting Reference Point
        if (!epl_pageData.m_upsideDownPrint) {
            cmds += "ZT\r\n";
        } else {
            cmds += "ZB\r\n";
        }
        // Print copies
        if (epl_pageData.m_printCopies > 1) {
            cmds += String.format("COPY%d\r\n", epl_pageData.m_printCopies);
        }
        // Cut the paper after printing
        if (epl_pageData.m_cutPaper) {
            cmds += "f100\r\n";
        }
        // dpi of the form, read back when loading; it comes before Q and q, which the loader
        // converts with it
        cmds += String.format(";dpi%.1f\r\n",pageView.m_dpi);
        //  Print Form Height
        cmds += String.format("Q%d,50\r\n", convertMMToPrintDot(pageView.m_dpi, pageView.m_mmh));
        // Print Form Width
        cmds += String.format("q%d\r\n", convertMMToPrintDot(pageView.m_dpi, pageView.m_mmw));
        {
            // Set orientation base position
            cmds += "j0\r\n";
        }
        // start position
        cmds += "R0,0\r\n";
        // getItemType selects the writer, and each cast expects the item's class to match its type
        // number.
        for (DSItemView itemView : childItemViews) {
            switch (itemView.getItemType()) {
                case 1: { // text
                    cmds += EPLLabel_DrawTextUseCmdAuto((DSItemText) itemView);
                }
                break;
                case 8: { // text V1
                    cmds += EPLLabel_DrawTextUseCmdAT((DSItemTextV1) itemView);
                }
                break;
                case 2: { // barcode
                    cmds += EPLLabel_DrawBarcodeUseCmdB((DSItemBarcode) itemView);
                }
                break;
                case 9: { // barcode V1
                    cmds += EPLLabel_DrawBarcodeV1UseCmdBARCENTERB((DSItemBarcodeV1) itemView);
                }
                break;
                case 3: { // qrcode
                    cmds += EPLLabel_DrawQrcodeUseCmdb((DSItemQrcode) itemView);
                }
                break;
                case 10: { // qrcode V1
                    cmds += EPLLabel_DrawQrcodeV1UseCmdBARCENTERb((DSItemQrcodeV1) itemView);
                }
                break;
                case 4: { // rect
                    cmds += EPLLabel_DrawRectUseCmdL((DSItemRect) itemView);
                }
                break;
                case 5: { // line
                    cmds += EPLLabel_DrawLineUseCmdL((DSItemLine) itemView);
                }
                break;
                case 11: { // line V1
                    cmds += EPLLabel_DrawLineV1UseCmdL((DSItemLineV1) itemView);
                }
                break;
                case 6: { // box
                    cmds += EPLLabel_DrawBoxUseCmdX((DSItemBox) itemView);
                }
                break;
                case 7: { // bitmap
                    cmds += EPLLabel_DrawBitmapUseCmdGRAPH((DSItemBitmap) itemView);
                }
                break;
            }
        }
        return cmds;
    }
    //endregion Draw Items
    //region Bind Variables and Counters

    private static EPLPageData.EPLVariable EPLVariable_CreateVariableFromCmd(String cmd) {
        // Parses a V line written by the variable writer back into an EPLVariable. It needs at
        // least four comma fields and a leading V; otherwise it returns null and the loader skips
        // the line. The value field is optional and defaults to empty. A non-numeric number or
        // length throws NumberFormatException, which ends the whole load.
        String[] cmdParams = cmd.split(",");
        if (cmdParams != null && cmdParams.length >= 4 && cmdParams[0].startsWith("V")) {
            int variableNumber = Integer.parseInt(cmdParams[0].substring(1));
            int fieldMaximumLength = Integer.parseInt(cmdParams[1]);
            // Justification and fill come from one field of up to two characters, defaulting to N
            // and a space. The writer's space fill survives because split keeps inner spaces and
            // this field is not trimmed.
            char fieldJustification = (cmdParams[2].length() >= 1) ? cmdParams[2].charAt(0) : 'N';
            char fieldFillChar = (cmdParams[2].length() >= 2) ? cmdParams[2].charAt(1) : ' ';
            // Quotes are removed anywhere in the prompt, not only at its ends, and surrounding
            // spaces are trimmed.
            String variablePrompt = cmdParams[3].trim().replace("\"", "");
            String variableValue = "";
            if (cmdParams.length >= 5) {
                variableValue = cmdParams[4].trim().replace("\"", "");
            }
            EPLPageData.EPLVariable variable = new EPLPageData.EPLVariable();
            variable.m_variableNumber = variableNumber;
            variable.m_fieldMaximumLength = fieldMaximumLength;
            variable.m_fieldJustification = fieldJustification;
            variable.m_fieldFillChar = fieldFillChar;
            variable.m_variablePrompt = variablePrompt;
            variable.m_variableValue = variableValue;
            return variable;
        }
        return null;
    }

    /**
     * Parses a C line in the same way but needs at least five fields. The increment accepts a
     * leading plus, a leading minus or a bare number, so +1, -2 and 4 give 1, -2 and 4.
     */
    private static EPLPageData.EPLCounter EPLCounter_CreateCounterFromCmd(String cmd) {
        String[] cmdParams = cmd.split(",");
        if (cmdParams != null && cmdParams.length >= 5 && cmdParams[0].startsWith("C")) {
            int counterNumber = Integer.parseInt(cmdParams[0].substring(1));
            int fieldMaximumLength = Integer.parseInt(cmdParams[1]);
            char fieldJustification = (cmdParams[2].length() >= 1) ? cmdParams[2].charAt(0) : 'N';
            char fieldFillChar = (cmdParams[2].length() >= 2) ? cmdParams[2].charAt(1) : ' ';
            int counterIncrement = 0;
            if (cmdParams[3].charAt(0) == '+') {
                counterIncrement = Integer.parseInt(cmdParams[3].substring(1));
            } else if (cmdParams[3].charAt(0) == '-') {
                counterIncrement = -Integer.parseInt(cmdParams[3].substring(1));
            } else {
                counterIncrement = Integer.parseInt(cmdParams[3]);
            }
            String counterPrompt = cmdParams[4].trim().replace("\"", "");
            String counterValue = "";
            if (cmdParams.length >= 6) {
                counterValue = cmdParams[5].trim().replace("\"", "");
            }
            EPLPageData.EPLCounter counter = new EPLPageData.EPLCounter();
            counter.m_counterNumber = counterNumber;
            counter.m_fieldMaximumLength = fieldMaximumLength;
            counter.m_fieldJustification = fieldJustification;
            counter.m_fieldFillChar = fieldFillChar;
            counter.m_counterIncrement = counterIncrement;
            counter.m_counterPrompt = counterPrompt;
            counter.m_counterValue = counterValue;
            return counter;
        }
        return null;
    }

    /**
     * Returns everything after the paramIndex-th comma, trimmed, so the last field of a command
     * keeps any commas it contains. For A10,20,0,3,1,1,N,"a,b" with index 7 it returns "a,b" with
     * its quotes. If there are fewer commas than paramIndex, it returns an empty string.
     */
    private static String EPLCmdUtils_GetCmdTextParam(String cmd, int paramIndex) {
        int textStartOffset = -1;
        {
            int paramIterationIndex = 0;
            for (int i = 0; i < cmd.length(); i++) {
                if (cmd.charAt(i) == ',') {
                    paramIterationIndex += 1;
                }
                if (paramIterationIndex == paramIndex) {
                    textStartOffset = i + 1;
                    break;
                }
            }
        }
        String textOfCmd = "";
        if (textStartOffset != -1) {
            textOfCmd = cmd.substring(textStartOffset).trim();
        }
        return textOfCmd;
    }

    /**
     * Linear search by exact string equality (compareTo returning 0); a null array or no match
     * gives -1.
     */
    private static int StringArray_IndexOf(String[] array, String search) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i].compareTo(search) == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True exactly when the search above finds a match.
     */
    private static boolean StringArray_Contains(String[] array, String search) {
        if (StringArray_IndexOf(array, search) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rectangle in dots carried from a BARCENTER line to the barcode or QR line after it. For
     * quarter turns 1 to 3 the two factories undo each other. NoneRotation moves the origin back
     * by the rotated extent and swaps w and h for odd turns; WithRotation adds the extent back and
     * swaps again. Any other rotation value, 0 included, passes the rectangle through unchanged.
     */
    private static class BARCENTERRectParam {
        public int x;
        public int y;
        public int w;
        public int h;

        public BARCENTERRectParam(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }


        /**
         * Writer side. Rotation 2 with x 400, y 300, w 200, h 80 gives x 200, y 220 and the same
         * size.
         */
        public static BARCENTERRectParam newBARCENTERRectParamNoneRotation(int x, int y, int w, int h, int rotation) {
            int des_x = x;
            int des_y = y;
            int des_w = w;
            int des_h = h;
            switch (rotation) {
                case 1: {
                    des_x = x - h;
                    des_w = h;
                    des_h = w;
                }
                break;
                case 2: {
                    des_x = x - w;
                    des_y = y - h;
                    des_w = w;
                    des_h = h;
                }
                break;
                case 3: {
                    des_y = y - w;
                    des_w = h;
                    des_h = w;
                }
                break;
            }
            return new BARCENTERRectParam(des_x, des_y, des_w, des_h);
        }

        /**
         * Loader side, applied to the written rectangle. For rotation 3, a written x 100, y 50, w
         * 80, h 200 gives y 250, w 200, h 80. That is the item whose y 250 NoneRotation had turned
         * into 50.
         */
        public static BARCENTERRectParam newBARCENTERRectParamWithRotation(int x, int y, int w, int h, int rotation) {
            int des_x = x;
            int des_y = y;
            int des_w = w;
            int des_h = h;
            switch (rotation) {
                case 1: {
                    des_x = x + w;
                    des_w = h;
                    des_h = w;
                }
                break;
                case 2: {
                    des_x = x + w;
                    des_y = y + h;
                    des_w = w;
                    des_h = h;
                }
                break;
                case 3: {
                    des_y = y + h;
                    des_w = h;
                    des_h = w;
                }
                break;
            }
            return new BARCENTERRectParam(des_x, des_y, des_w, des_h);
        }
    }

    /**
     * Alignment letter pair carried with the BARCENTER rectangle: hAlign is L, C or R, and vAlign
     * is U, C or D. For odd quarter turns the factories move a horizontal choice into the vertical
     * letter and the other way round, and a half turn mirrors both. Rotation 0 and unlisted values
     * copy the letters. When remapping, any letter not listed maps to C.
     */
    private static class BARCENTERAlignParam {
        public char hAlign;
        public char vAlign;

        public BARCENTERAlignParam(char hAlign, char vAlign) {
            this.hAlign = hAlign;
            this.vAlign = vAlign;
        }


        /**
         * Writer side. For rotation 3, horizontal L becomes vertical D and vertical U becomes
         * horizontal L. The WithRotation factory maps that written pair back to horizontal L and
         * vertical U.
         */
        public static BARCENTERAlignParam newBARCENTERAlignParamNoneRotation(char hAlign, char vAlign, int rotation) {
            char des_hAlign = 'C';
            char des_vAlign = 'C';
            switch (rotation) {
                case 0: {
                    des_hAlign = hAlign;
                    des_vAlign = vAlign;
                }
                break;
                case 1: {
                    switch (hAlign) {
                        case 'L':
                            des_vAlign = 'U';
                            break;
                        case 'R':
                            des_vAlign = 'D';
                            break;
                        default:
                            des_vAlign = 'C';
                            break;
                    }
                    switch (vAlign) {
                        case 'D':
                            des_hAlign = 'L';
                            break;
                        case 'U':
                            des_hAlign = 'R';
                            break;
                        default:
                            des_hAlign = 'C';
                            break;
                    }
                }
                break;
                case 2: {
                    switch (hAlign) {
                        case 'L':
                            des_hAlign = 'R';
                            break;
                        case 'R':
                            des_hAlign = 'L';
                            break;
                        default:
                            des_hAlign = 'C';
                            break;
                    }
                    switch (vAlign) {
                        case 'D':
                            des_vAlign = 'U';
                            break;
                        case 'U':
                            des_vAlign = 'D';
                            break;
                        default:
                            des_vAlign = 'C';
                            break;
                    }
                }
                break;
                case 3: {
                    switch (hAlign) {
                        case 'L':
                            des_vAlign = 'D';
                            break;
                        case 'R':
                            des_vAlign = 'U';
                            break;
                        default:
                            des_vAlign = 'C';
                            break;
                    }
                    switch (vAlign) {
                        case 'D':
                            des_hAlign = 'R';
                            break;
                        case 'U':
                            des_hAlign = 'L';
                            break;
                        default:
                            des_hAlign = 'C';
                            break;
                    }
                }
                break;
                default: {
                    des_hAlign = hAlign;
                    des_vAlign = vAlign;
                }
                break;
            }
            return new BARCENTERAlignParam(des_hAlign, des_vAlign);
        }

        /**
         * Loader side: for each quarter turn it undoes the factory above. A half turn undoes
         * itself, so case 2 matches the writer's case 2. For rotation 1, the written pair R, U
         * becomes L, U again.
         */
        public static BARCENTERAlignParam newBARCENTERAlignParamWithRotation(char hAlign, char vAlign, int rotation) {
            char des_hAlign = 'C';
            char des_vAlign = 'C';
            switch (rotation) {
                case 0: {
                    des_hAlign = hAlign;
                    des_vAlign = vAlign;
                }
                break;
                case 1: {
                    switch (hAlign) {
                        case 'L':
                            des_vAlign = 'D';
                            break;
                        case 'R':
                            des_vAlign = 'U';
                            break;
                        default:
                            des_vAlign = 'C';
                            break;
                    }
                    switch (vAlign) {
                        case 'D':
                            des_hAlign = 'R';
                            break;
                        case 'U':
                            des_hAlign = 'L';
                            break;
                        default:
                            des_hAlign = 'C';
                            break;
                    }
                }
                break;
                case 2: {
                    switch (hAlign) {
                        case 'L':
                            des_hAlign = 'R';
                            break;
                        case 'R':
                            des_hAlign = 'L';
                            break;
                        default:
                            des_hAlign = 'C';
                            break;
                    }
                    switch (vAlign) {
                        case 'D':
                            des_vAlign = 'U';
                            break;
                        case 'U':
                            des_vAlign = 'D';
                            break;
                        default:
                            des_vAlign = 'C';
                            break;
                    }
                }
                break;
                case 3: {
                    switch (hAlign) {
                        case 'L':
                            des_vAlign = 'U';
                            break;
                        case 'R':
                            des_vAlign = 'D';
                            break;
                        default:
                            des_vAlign = 'C';
                            break;
                    }
                    switch (vAlign) {
                        case 'D':
                            des_hAlign = 'L';
                            break;
                        case 'U':
                            des_hAlign = 'R';
                            break;
                        default:
                            des_hAlign = 'C';
                            break;
                    }
                }
                break;
                default: {
                    des_hAlign = hAlign;
                    des_vAlign = vAlign;
                }
                break;
            }
            return new BARCENTERAlignParam(des_hAlign, des_vAlign);
        }
    }

    //endregion
    //region Bind Items
    private static void DSPageView_LoadEPLFormContentCmd(DSPageView pageView, String formString) {
        // Rebuilds the page from form text. Existing items, variables and counters are dropped
        // first, and the settings the writer can omit are reset to the values that mean omitted.
        // Lines are split on CRLF, trimmed and dispatched on their first character; lines starting
        // with other characters, such as I, j, R, N, U and P, are ignored. Items are created with
        // the page's dpi and scale, rendered and added in file order. A malformed number throws
        // out to the caller and leaves the items added so far on the page.
        EPLPageData epl_pageData = (EPLPageData) pageView.m_pageData;
        DSUtils.removePageViewChildItemViews(pageView, DSUtils.getPageViewAllChildItemViews(pageView));
        // variableMap and counterMap must already exist, because they are cleared rather than
        // replaced.
        epl_pageData.m_variableMap.clear();
        epl_pageData.m_counterMap.clear();
        // the settings the writer leaves out when they have these values
        epl_pageData.m_printDensity = -1;
        epl_pageData.m_printSpeed_inchPerSecond = 0;
        epl_pageData.m_printCopies = 1;
        epl_pageData.m_cutPaper = false;
        // A dpi of 0 is set to 203. A ;dpi line replaces it before any dot value is converted,
        // because the writer puts that line ahead of Q, q and every item.
        if (pageView.m_dpi == 0) {
            pageView.m_dpi = 203;
        }
        if (formString != null) {
            // font name of the last GV command; the next A command uses its graphics
            String pendingGVFontName = null;
            // set by BARCENTER, applies to the next barcode or qrcode
            String ImportantBarCenterCmd = null;
            // Both parameters are set together by BARCENTER and are read only while
            // ImportantBarCenterCmd is non-null.
            BARCENTERRectParam barCenterRectParam = null;
            BARCENTERAlignParam barCenterAlignParam = null;
            // Maps a GV id such as GV0 to its decoded text. GV lines fill it, and the next plain A
            // line that follows a GV consumes and clears it.
            Map<String, String> DefineGraphicsMap = new HashMap<>();
            {
                {
                    // Splitting on CRLF leaves a lone LF inside its line. Command text escapes its
                    // own newlines, so only real command breaks split here.
                    String[] lines = formString.split("\r\n");
                    if (lines != null) {
                        for (int line_i = 0; line_i < lines.length; line_i++) {
                            String cmd = lines[line_i].trim();
                            if (cmd.length() == 0) {
                                continue;
                            }
                            // Every comma splits here. Fields that may contain commas, namely the
                            // trailing text or data, are read again with
                            // EPLCmdUtils_GetCmdTextParam.
                            String[] cmdParams = cmd.split(",");
                            if (cmdParams == null || cmdParams.length == 0) {
                                continue;
                            }
                            char cmdCh = cmd.charAt(0);
                            switch (cmdCh) {
                                //region Set Global
                                case ';': {
                                    if (cmdParams[0].startsWith(";dpi")) {
                                        // The number after ;dpi is read as a double, so ;dpi203.0
                                        // gives 203.0.
                                        pageView.m_dpi = Double.parseDouble(cmdParams[0].substring(4));
                                    }
                                }
                                break;
                                case 'D': {
                                    // D followed by digits sets the density; a bare D is ignored,
                                    // and the reset value -1 stays.
                                    if (cmdParams[0].length() > 1) {
                                        epl_pageData.m_printDensity = Integer.parseInt(cmdParams[0].substring(1));
                                    }
                                }
                                break;
                                case 'C': {
                                    // COPY shares its first letter with counter definitions, so it
                                    // is tested first; COPY3 sets three copies.
                                    if (cmdParams[0].startsWith("COPY")) {
                                        epl_pageData.m_printCopies = Integer.parseInt(cmdParams[0].substring(4));
                                    } else {
                                        //Define Counter
                                        EPLPageData.EPLCounter newCounter = EPLCounter_CreateCounterFromCmd(cmd);
                                        if (newCounter != null) {
                                            // A later C line with the same number replaces the
                                            // earlier one in the map.
                                            epl_pageData.m_counterMap.put(newCounter.m_counterNumber, newCounter);
                                        }
                                    }
                                }
                                break;
                                case 'S': {
                                    // S followed by digits sets the speed; a bare S keeps the
                                    // reset value 0.
                                    if (cmdParams[0].length() > 1) {
                                        epl_pageData.m_printSpeed_inchPerSecond = Integer.parseInt(cmdParams[0].substring(1));
                                    }
                                }
                                break;
                                case 'T': {
                                    // Reverses the writer's date and time token replacements. An
                                    // empty TD or TT leaves the current format as it is rather
                                    // than clearing it.
                                    if (cmdParams[0].startsWith("TD")) {
                                        String date_format = cmdParams[0].substring(2);
                                        if (date_format.length() != 0) {
                                            date_format = date_format.replace("Y4", "yyyy");
                                            date_format = date_format.replace("MN", "MM");
                                            date_format = date_format.replace("DD", "dd");
                                            epl_pageData.m_dateVariableValueFormat = date_format;
                                        }
                                    } else if (cmdParams[0].startsWith("TT")) {
                                        String time_format = cmdParams[0].substring(2);
                                        if (time_format.length() != 0) {
                                            time_format = time_format.replace("H", "HH");
                                            time_format = time_format.replace("M", "mm");
                                            time_format = time_format.replace("S", "ss");
                                            epl_pageData.m_timeVariableValueFormat = time_format;
                                        }
                                    }
                                }
                                break;
                                //endregion
                                case 'G': {
                                    if (cmdParams.length >= 3 && cmdParams[0].startsWith("GG")) {
                                        // GG is ignored
                                    } else if (cmdParams.length >= 5 && cmdParams[0].startsWith("GRAPH")) {
                                        //region Bitmap
                                        int x = Integer.parseInt(cmdParams[0].substring(5));
                                        int y = Integer.parseInt(cmdParams[1]);
                                        int bin_width = Integer.parseInt(cmdParams[2]);
                                        int bin_height = Integer.parseInt(cmdParams[3]);
                                        int length = Integer.parseInt(cmdParams[4]);
                                        // The image data is on the line after GRAPH. That line is
                                        // consumed even when its byte count does not match or the
                                        // SDK is below 8, so it is never parsed as a command. A
                                        // GRAPH on the last line adds nothing.
                                        int next_line_i = line_i + 1;
                                        if (next_line_i < lines.length) {
                                            // the next line holds the base64 image data
                                            byte[] bin_base64 = lines[next_line_i].getBytes();
                                            if (Build.VERSION.SDK_INT >= 8) {
                                                byte[] outbin = Base64.decode(bin_base64, Base64.NO_WRAP);
                                                // Compares against the GRAPH length field; a
                                                // mismatch drops the image without adding an item.
                                                if (length == outbin.length) {
                                                    // The item's size comes from the width and height
                                                    // fields in dots, not from the decoded bitmap.
                                                    Bitmap bitmap = NZImage.NZImageHelper.DecodeBitmapFromJBIGData(outbin, 0, Color.BLACK);
                                                    DSItemBitmap itemBitmap = new DSItemBitmap(pageView.getContext());
                                                    itemBitmap.m_dpi = pageView.m_dpi;
                                                    itemBitmap.m_scale = pageView.m_scale;
                                                    itemBitmap.m_mmx = convertPrintDotToMM(itemBitmap.m_dpi, x);
                                                    itemBitmap.m_mmy = convertPrintDotToMM(itemBitmap.m_dpi, y);
                                                    itemBitmap.m_mmw = convertPrintDotToMM(itemBitmap.m_dpi, bin_width);
                                                    itemBitmap.m_mmh = convertPrintDotToMM(itemBitmap.m_dpi, bin_height);
                                                    itemBitmap.m_bitmap = bitmap;
                                                    itemBitmap.renderContent();
                                                    itemBitmap.updateView();
                                                    pageView.addChildItemView(itemBitmap);
                                                }
                                            }
                                            line_i = next_line_i;
                                        }
                                        //endregion
                                    } else if (cmdParams.length >= 7 && (cmdParams[0].startsWith("GV") && Build.VERSION.SDK_INT >= 8)) {
                                        // Stores the text under the id from the first field, for
                                        // example GV0 from GV0,0,120,40,... The font name is kept
                                        // for the next plain A line, and a second GV overwrites
                                        // it. The image line is skipped and never decoded; only
                                        // the text and the font name are used.
                                        String defineGraphicsId = cmdParams[0];
                                        String fontNameBase64Data = cmdParams[5];
                                        pendingGVFontName = new String(Base64.decode(fontNameBase64Data, Base64.NO_WRAP));
                                        String textBase64Data = cmdParams[6];
                                        String text = new String(Base64.decode(textBase64Data, Base64.NO_WRAP));
                                        // skip the image data line
                                        line_i += 1;
                                        DefineGraphicsMap.put(defineGraphicsId, text);
                                    }
                                }
                                break;
                                case 'V': {
                                    //Define Variable
                                    EPLPageData.EPLVariable newVariable = EPLVariable_CreateVariableFromCmd(cmd);
                                    if (newVariable != null) {
                                        epl_pageData.m_variableMap.put(newVariable.m_variableNumber, newVariable);
                                    }
                                }
                                break;
                                //region Formating Field
                                case 'A': {
                                    // An A line with at least fourteen fields that starts with AT
                                    // is a V1 text; any other A line with at least eight fields is
                                    // a plain A text. AT is tested first because it also starts
                                    // with A.
                                    if (cmdParams.length >= 14 && cmdParams[0].startsWith("AT")) {
                                        {
                                            int x = Integer.parseInt(cmdParams[0].substring(2));
                                            int y = Integer.parseInt(cmdParams[1]);
                                            int w = Integer.parseInt(cmdParams[2]);
                                            int h = Integer.parseInt(cmdParams[3]);
                                            int char_spacing = Integer.parseInt(cmdParams[4]);
                                            int line_spacing = Integer.parseInt(cmdParams[5]);
                                            int font_size = Integer.parseInt(cmdParams[6]);
                                            int font_style = Integer.parseInt(cmdParams[7]);
                                            int h_multiplier = Integer.parseInt(cmdParams[8]);
                                            int v_multiplier = Integer.parseInt(cmdParams[9]);
                                            int rotation = Integer.parseInt(cmdParams[10]);
                                            char H_OPERATOR = 'L';
                                            if (cmdParams[11].length() > 0) {
                                                H_OPERATOR = cmdParams[11].charAt(0);
                                            }
                                            // V_OPERATOR also defaults to L, which matches none of
                                            // U, C and D, so an empty vertical field adds no
                                            // vertical bit.
                                            char V_OPERATOR = 'L';
                                            if (cmdParams[12].length() > 0) {
                                                V_OPERATOR = cmdParams[12].charAt(0);
                                            }
                                            // Everything after the thirteenth comma is the text,
                                            // commas included, and its escapes are then undone.
                                            String text = EPLCmdUtils_GetCmdTextParam(cmd, 13);
                                            text = decodeFromEPLFormatString(text);

                                            DSItemTextV1 itemText = new DSItemTextV1(pageView.getContext());
                                            itemText.m_dpi = pageView.m_dpi;
                                            itemText.m_scale = pageView.m_scale;
                                            itemText.m_itemData = new EPLStringData(text);
                                            // m_data holds the text after translate, while
                                            // m_itemData keeps the raw string that the writers
                                            // save.
                                            itemText.m_data = epl_pageData.translate(itemText.m_itemData);
                                            // AT text always loads with font type 0 and an empty
                                            // font name, since AT lines carry neither.
                                            itemText.m_fontType = 0;
                                            itemText.m_fontName = "";
                                            itemText.m_fontSize = font_size;
                                            itemText.m_widthScale = h_multiplier;
                                            itemText.m_heightScale = v_multiplier;
                                            itemText.m_charSpacing = char_spacing;
                                            itemText.m_lineSpacing = line_spacing;
                                            // The alignment bits are rebuilt from the letters
                                            // using the values the AT writer tests: L 0x01, C
                                            // 0x02, R 0x04, U 0x10, C 0x20, D 0x40.
                                            itemText.m_textAlignment = 0;
                                            switch (H_OPERATOR) {
                                                case 'L':
                                                    itemText.m_textAlignment |= 0x01;
                                                    break;
                                                case 'C':
                                                    itemText.m_textAlignment |= 0x02;
                                                    break;
                                                case 'R':
                                                    itemText.m_textAlignment |= 0x04;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            switch (V_OPERATOR) {
                                                case 'U':
                                                    itemText.m_textAlignment |= 0x10;
                                                    break;
                                                case 'C':
                                                    itemText.m_textAlignment |= 0x20;
                                                    break;
                                                case 'D':
                                                    itemText.m_textAlignment |= 0x40;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if ((font_style & 0x01) != 0) {
                                                itemText.m_bold = true;
                                            }
                                            if ((font_style & 0x02) != 0) {
                                                itemText.m_inverse = true;
                                            }
                                            if ((font_style & 0x04) != 0) {
                                                itemText.m_underline = true;
                                            }
                                            if ((font_style & 0x08) != 0) {
                                                itemText.m_deleteline = true;
                                            }
                                            // Opacity bits 8 to 15 map back to the range 0 to 1;
                                            // 128 reads as 0.502, not exactly the 0.5 that was
                                            // written.
                                            int alpha8bits = (font_style >> 8) & 0xFF;
                                            if (alpha8bits != 0) {
                                                itemText.m_alpha = (alpha8bits / 255.0);
                                            }

                                            // Rotation stays in degrees, as AT writes it.
                                            itemText.m_rotation = rotation;
                                            itemText.m_mmx = convertPrintDotToMM(itemText.m_dpi, x);
                                            itemText.m_mmy = convertPrintDotToMM(itemText.m_dpi, y);
                                            itemText.m_mmw = convertPrintDotToMM(itemText.m_dpi, w);
                                            itemText.m_mmh = convertPrintDotToMM(itemText.m_dpi, h);
                                            itemText.renderContent();
                                            itemText.updateView();
                                            pageView.addChildItemView(itemText);
                                        }
                                    } else if (cmdParams.length >= 8 && cmdParams[0].length() > 1) {
                                        {
                                            // The command holds rotation as a quarter-turn count,
                                            // and the item stores it in degrees, so 3 becomes 270.
                                            int x = Integer.parseInt(cmdParams[0].substring(1));
                                            int y = Integer.parseInt(cmdParams[1]);
                                            int rotation = Integer.parseInt(cmdParams[2]) * 90;
                                            int font_size = Integer.parseInt(cmdParams[3]);
                                            // A written font size below 16, such as 3, loads back
                                            // as 24.
                                            if (font_size < 16) {
                                                font_size = 24;
                                            }
                                            int font_scale_w = Integer.parseInt(cmdParams[4]);
                                            int font_scale_h = Integer.parseInt(cmdParams[5]);
                                            String font_style = cmdParams[6];
                                            // The text starts after the seventh comma.
                                            String text = EPLCmdUtils_GetCmdTextParam(cmd, 7);
                                            text = decodeFromEPLFormatString(text);

                                            int fontTypeForCreateItemText = 0;
                                            String fontNameForCreateItemText = "";

                                            // replace G## references with the texts of the preceding GV commands
                                            {
                                                // G tokens are looked up only when a GV line came
                                                // before this A line. Each G## becomes the stored
                                                // text wrapped in quotes, other pieces are copied as
                                                // they are, and the item becomes font type 1 with
                                                // the recorded font name. For G00V00 with GV0
                                                // holding Hello, the text becomes "Hello"V00. The
                                                // map and the pending font are then cleared, so
                                                // later A lines load as plain text.
                                                if (pendingGVFontName != null) {
                                                    List<String> gvas = EPLLabel_SplitCmdGVAText(text);
                                                    text = "";
                                                    for (String gva : gvas) {
                                                        if (gva.startsWith("G")) {
                                                            // G00 loses its G and parses to 0, which gives the
                                                            // key GV0 that the GV branch stored.
                                                            String gva_text = gva.replace("G", "");
                                                            int graph_id = Integer.parseInt(gva_text);
                                                            String defineGraphicsId = String.format("GV%d", graph_id);
                                                            String graphicText = DefineGraphicsMap.get(defineGraphicsId);
                                                            // Quotes are added only where they are missing, so a
                                                            // stored text that already has them is not quoted
                                                            // twice.
                                                            if (graphicText.length() > 0) {
                                                                if (!graphicText.startsWith("\"")) {
                                                                    graphicText = "\"" + graphicText;
                                                                }
                                                                if (!graphicText.endsWith("\"")) {
                                                                    graphicText = graphicText + "\"";
                                                                }
                                                            }
                                                            text += graphicText;
                                                        } else {
                                                            text += gva;
                                                        }
                                                    }
                                                    DefineGraphicsMap.clear();
                                                    fontTypeForCreateItemText = 1;
                                                    fontNameForCreateItemText = pendingGVFontName;
                                                    pendingGVFontName = null;
                                                }
                                            }

                                            DSItemText itemText = new DSItemText(pageView.getContext());
                                            itemText.m_dpi = pageView.m_dpi;
                                            itemText.m_scale = pageView.m_scale;
                                            itemText.m_itemData = new EPLStringData(text);
                                            itemText.m_data = epl_pageData.translate(itemText.m_itemData);
                                            itemText.m_fontType = fontTypeForCreateItemText;
                                            itemText.m_fontName = fontNameForCreateItemText;
                                            itemText.m_fontSize = font_size;
                                            itemText.m_widthScale = font_scale_w;
                                            itemText.m_heightScale = font_scale_h;
                                            // The letters R, B and W set the same flags the A
                                            // writer reads; N or any other letter leaves both off.
                                            if (font_style.compareTo("R") == 0) {
                                                itemText.m_inverse = true;
                                            }
                                            if (font_style.compareTo("B") == 0) {
                                                itemText.m_bold = true;
                                            }
                                            if (font_style.compareTo("W") == 0) {
                                                itemText.m_inverse = true;
                                                itemText.m_bold = true;
                                            }
                                            // Plain A lines carry no box size, so m_mmw and m_mmh
                                            // are not set here.
                                            itemText.m_rotation = rotation;
                                            itemText.m_mmx = convertPrintDotToMM(itemText.m_dpi, x);
                                            itemText.m_mmy = convertPrintDotToMM(itemText.m_dpi, y);
                                            itemText.renderContent();
                                            itemText.updateView();
                                            pageView.addChildItemView(itemText);
                                        }
                                    }
                                }
                                break;
                                case 'B': {
                                    // A BARCENTER line only stores its rectangle and letters and
                                    // sets the flag; nothing is added to the page until the next B
                                    // or b line uses them. Each alignment letter defaults to C
                                    // when its field is missing or empty.
                                    if (cmdParams.length >= 5 && cmdParams[0].startsWith("BARCENTER")) {
                                        int rectX = Integer.parseInt(cmdParams[0].substring(9));
                                        int rectY = Integer.parseInt(cmdParams[1]);
                                        int rectW = Integer.parseInt(cmdParams[2]);
                                        int rectH = Integer.parseInt(cmdParams[3]);
                                        barCenterRectParam = new BARCENTERRectParam(rectX, rectY, rectW, rectH);
                                        barCenterAlignParam = new BARCENTERAlignParam('C', 'C');
                                        if (cmdParams.length >= 5 && cmdParams[4].length() > 0) {
                                            barCenterAlignParam.hAlign = cmdParams[4].charAt(0);
                                        }
                                        if (cmdParams.length >= 6 && cmdParams[5].length() > 0) {
                                            barCenterAlignParam.vAlign = cmdParams[5].charAt(0);
                                        }
                                        ImportantBarCenterCmd = "BARCENTER";
                                    } else if (cmdParams.length >= 9 && cmdParams[0].length() > 1) {
                                        int x = Integer.parseInt(cmdParams[0].substring(1));
                                        int y = Integer.parseInt(cmdParams[1]);
                                        int rotation = Integer.parseInt(cmdParams[2]) * 90;
                                        String barcode_type = cmdParams[3];
                                        // The data starts after the eighth comma, so commas inside
                                        // the data are kept.
                                        String text = EPLCmdUtils_GetCmdTextParam(cmd, 8);
                                        text = decodeFromEPLFormatString(text);
                                        String[] barcode_types = {"UA0", "UE0", "E30", "E80", "3", "2", "K", "9", "1", "CODE11", "MSI"};
                                        // unknown types fall back to index 8 ("1")
                                        int final_barcode_type = DSItemBarcodeV1.BarcodeV1TypeCODE128;
                                        if (StringArray_Contains(barcode_types, barcode_type)) {
                                            final_barcode_type = StringArray_IndexOf(barcode_types, barcode_type);
                                        }
                                        if ("ITF14".compareTo(barcode_type) == 0) {
                                            final_barcode_type = DSItemBarcodeV1.BarcodeV1TypeITF14;
                                        }
                                        if (final_barcode_type < 0) {
                                            final_barcode_type = DSItemBarcodeV1.BarcodeV1TypeCODE128;
                                        }
                                        int narrow_bar_width = Integer.parseInt(cmdParams[4]);
                                        int wide_bar_width = Integer.parseInt(cmdParams[5]);
                                        int height = Integer.parseInt(cmdParams[6]);
                                        // Only an exact N means no human-readable text; any other
                                        // letter loads as bottom-centre text.
                                        char print_hri = cmdParams[7].trim().compareTo("N") == 0 ? 'N' : 'B';

                                        DSItemBarcodeV1 itemBarcode = new DSItemBarcodeV1(pageView.getContext());
                                        itemBarcode.m_dpi = pageView.m_dpi;
                                        itemBarcode.m_scale = pageView.m_scale;
                                        itemBarcode.m_itemData = new EPLStringData(text);
                                        itemBarcode.m_data = epl_pageData.translate(itemBarcode.m_itemData);
                                        itemBarcode.m_barcodeUnitWidth = narrow_bar_width;
                                        itemBarcode.m_rotation = rotation;
                                        itemBarcode.m_barcodeType = final_barcode_type;
                                        itemBarcode.m_barcodeTextPosition = (print_hri == 'N') ? DSItemBarcodeV1.BarcodeV1TextPositionNone : DSItemBarcodeV1.BarcodeV1TextPositionBottomCenter;
                                        // Without a BARCENTER before it, the position comes from
                                        // the B line itself, and no box size or alignment is set.
                                        itemBarcode.m_mmx = convertPrintDotToMM(itemBarcode.m_dpi, x);
                                        itemBarcode.m_mmy = convertPrintDotToMM(itemBarcode.m_dpi, y);
                                        itemBarcode.m_mmBarcodeHeight = convertPrintDotToMM(itemBarcode.m_dpi, height);
                                        if (ImportantBarCenterCmd != null) {
                                            {
                                                int rect_x = barCenterRectParam.x;
                                                int rect_y = barCenterRectParam.y;
                                                int rect_w = barCenterRectParam.w;
                                                int rect_h = barCenterRectParam.h;
                                                {
                                                    {
                                                        // The B line's rotation in degrees is turned back
                                                        // into quarter turns, so the WithRotation
                                                        // conversions can undo the writer's changes to the
                                                        // rectangle and letters.
                                                        int rotation_not_that_much = (rotation / 90);
                                                        barCenterRectParam = BARCENTERRectParam.newBARCENTERRectParamWithRotation(rect_x, rect_y, rect_w, rect_h, rotation_not_that_much);
                                                        barCenterAlignParam = BARCENTERAlignParam.newBARCENTERAlignParamWithRotation(barCenterAlignParam.hAlign, barCenterAlignParam.vAlign, rotation_not_that_much);
                                                    }
                                                }

                                                itemBarcode.m_mmx = convertPrintDotToMM(itemBarcode.m_dpi, barCenterRectParam.x);
                                                itemBarcode.m_mmy = convertPrintDotToMM(itemBarcode.m_dpi, barCenterRectParam.y);
                                                itemBarcode.m_mmw = convertPrintDotToMM(itemBarcode.m_dpi, barCenterRectParam.w);
                                                itemBarcode.m_mmh = convertPrintDotToMM(itemBarcode.m_dpi, barCenterRectParam.h);
                                                // The alignment bits are rebuilt from the restored
                                                // letters, using the values the V1 barcode writer
                                                // tests.
                                                itemBarcode.m_barcodeAlignment = 0;
                                                switch (barCenterAlignParam.hAlign) {
                                                    case 'L':
                                                        itemBarcode.m_barcodeAlignment |= 0x01;
                                                        break;
                                                    case 'C':
                                                        itemBarcode.m_barcodeAlignment |= 0x02;
                                                        break;
                                                    case 'R':
                                                        itemBarcode.m_barcodeAlignment |= 0x04;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                switch (barCenterAlignParam.vAlign) {
                                                    case 'U':
                                                        itemBarcode.m_barcodeAlignment |= 0x10;
                                                        break;
                                                    case 'C':
                                                        itemBarcode.m_barcodeAlignment |= 0x20;
                                                        break;
                                                    case 'D':
                                                        itemBarcode.m_barcodeAlignment |= 0x40;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            //reset flag
                                            ImportantBarCenterCmd = null;
                                        }
                                        itemBarcode.renderContent();
                                        itemBarcode.updateView();
                                        pageView.addChildItemView(itemBarcode);
                                    }
                                }
                                break;
                                case 'b': {
                                    if (cmdParams.length >= 6 && cmdParams[0].length() > 1) {
                                        // Every b line loads as a DSItemQrcodeV1. The module size
                                        // is the fourth field without its first character, so s4
                                        // gives 4, and a negative value is replaced by 3.
                                        int x = Integer.parseInt(cmdParams[0].substring(1));
                                        int y = Integer.parseInt(cmdParams[1]);
                                        int magnification = Integer.parseInt(cmdParams[3].substring(1));
                                        if (magnification < 0) {
                                            magnification = 3;
                                        }
                                        // The ECC letter follows the e prefix; an unknown letter
                                        // keeps 0, the same as L.
                                        String eccStr = cmdParams[4].substring(1).trim();
                                        int ECC = 0;
                                        if (eccStr.compareTo("L") == 0) {
                                            ECC = 0;
                                        } else if (eccStr.compareTo("M") == 0) {
                                            ECC = 1;
                                        } else if (eccStr.compareTo("Q") == 0) {
                                            ECC = 2;
                                        } else if (eccStr.compareTo("H") == 0) {
                                            ECC = 3;
                                        }
                                        // The data starts after the fifth comma.
                                        String text = EPLCmdUtils_GetCmdTextParam(cmd, 5);
                                        text = decodeFromEPLFormatString(text);

                                        DSItemQrcodeV1 itemQrcode = new DSItemQrcodeV1(pageView.getContext());
                                        itemQrcode.m_dpi = pageView.m_dpi;
                                        itemQrcode.m_scale = pageView.m_scale;
                                        itemQrcode.m_itemData = new EPLStringData(text);
                                        itemQrcode.m_data = epl_pageData.translate(itemQrcode.m_itemData);
                                        itemQrcode.m_ecc = ECC;
                                        itemQrcode.m_unitWidth = magnification;
                                        // m_version is set to 0, since the b line carries no
                                        // version field.
                                        itemQrcode.m_version = 0;
                                        itemQrcode.m_mmx = convertPrintDotToMM(itemQrcode.m_dpi, x);
                                        itemQrcode.m_mmy = convertPrintDotToMM(itemQrcode.m_dpi, y);
                                        // With a pending BARCENTER, its rectangle and letters are
                                        // applied as written, without the rotation conversion used
                                        // for B lines. The flag is then cleared, so only this
                                        // symbol uses them.
                                        if (ImportantBarCenterCmd != null) {
                                            itemQrcode.m_mmx = convertPrintDotToMM(itemQrcode.m_dpi, barCenterRectParam.x);
                                            itemQrcode.m_mmy = convertPrintDotToMM(itemQrcode.m_dpi, barCenterRectParam.y);
                                            itemQrcode.m_mmw = convertPrintDotToMM(itemQrcode.m_dpi, barCenterRectParam.w);
                                            itemQrcode.m_mmh = convertPrintDotToMM(itemQrcode.m_dpi, barCenterRectParam.h);
                                            itemQrcode.m_qrcodeAlignment = 0;
                                            switch (barCenterAlignParam.hAlign) {
                                                case 'L':
                                                    itemQrcode.m_qrcodeAlignment |= 0x01;
                                                    break;
                                                case 'C':
                                                    itemQrcode.m_qrcodeAlignment |= 0x02;
                                                    break;
                                                case 'R':
                                                    itemQrcode.m_qrcodeAlignment |= 0x04;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            switch (barCenterAlignParam.vAlign) {
                                                case 'U':
                                                    itemQrcode.m_qrcodeAlignment |= 0x10;
                                                    break;
                                                case 'C':
                                                    itemQrcode.m_qrcodeAlignment |= 0x20;
                                                    break;
                                                case 'D':
                                                    itemQrcode.m_qrcodeAlignment |= 0x40;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            //reset flag
                                            ImportantBarCenterCmd = null;
                                        }
                                        itemQrcode.renderContent();
                                        itemQrcode.updateView();
                                        pageView.addChildItemView(itemQrcode);
                                    }
                                }
                                break;
                                case 'L': {
                                    // LO and LW lines load as DSItemRect, black for O and white
                                    // for W; LS lines load as DSItemLineV1.
                                    if ((cmdParams[0].startsWith("LO") || cmdParams[0].startsWith("LW")) && cmdParams.length >= 4) {
                                        {
                                            int x = Integer.parseInt(cmdParams[0].substring(2));
                                            int y = Integer.parseInt(cmdParams[1]);
                                            int w = Integer.parseInt(cmdParams[2]);
                                            int h = Integer.parseInt(cmdParams[3]);
                                            int fill_black_or_white = (cmdParams[0].charAt(1) == 'O') ? Color.BLACK : Color.WHITE;
                                            {
                                                DSItemRect itemRect = new DSItemRect(pageView.getContext());
                                                itemRect.m_dpi = pageView.m_dpi;
                                                itemRect.m_scale = pageView.m_scale;
                                                itemRect.m_rectColor = fill_black_or_white;
                                                itemRect.m_mmx = convertPrintDotToMM(itemRect.m_dpi, x);
                                                itemRect.m_mmy = convertPrintDotToMM(itemRect.m_dpi, y);
                                                itemRect.m_mmw = convertPrintDotToMM(itemRect.m_dpi, w);
                                                itemRect.m_mmh = convertPrintDotToMM(itemRect.m_dpi, h);
                                                itemRect.renderContent();
                                                itemRect.updateView();
                                                pageView.addChildItemView(itemRect);
                                            }
                                        }
                                    } else if (cmdParams[0].startsWith("LS") && cmdParams.length >= 5) {
                                        {
                                            int lineColor = Color.BLACK;
                                            // A W anywhere in the thickness field marks a white
                                            // line. It is removed before the number is parsed, so
                                            // 3W gives a thickness of 3.
                                            if (cmdParams[2].contains("W")) {
                                                lineColor = Color.WHITE;
                                            }
                                            int x1 = Integer.parseInt(cmdParams[0].substring(2));
                                            int y1 = Integer.parseInt(cmdParams[1]);
                                            int w = Integer.parseInt(cmdParams[2].replace("W", ""));
                                            int x2 = Integer.parseInt(cmdParams[3]);
                                            int y2 = Integer.parseInt(cmdParams[4]);
                                            {
                                                DSItemLineV1 itemLine = new DSItemLineV1(pageView.getContext());
                                                itemLine.m_dpi = pageView.m_dpi;
                                                itemLine.m_scale = pageView.m_scale;
                                                itemLine.m_lineColor = lineColor;
                                                // The end points and thickness are passed to DSUtils
                                                // in millimetres, and it sets the line item's
                                                // geometry from them.
                                                DSUtils.setLine_StartPos_EndPos_Thickness(itemLine
                                                        , convertPrintDotToMM(itemLine.m_dpi, x1),
                                                        convertPrintDotToMM(itemLine.m_dpi, y1),
                                                        convertPrintDotToMM(itemLine.m_dpi, x2),
                                                        convertPrintDotToMM(itemLine.m_dpi, y2),
                                                        convertPrintDotToMM(itemLine.m_dpi, w)
                                                );
                                                itemLine.renderContent();
                                                itemLine.updateView();
                                                pageView.addChildItemView(itemLine);
                                            }
                                        }
                                    }
                                }
                                break;
                                case 'X': {
                                    // X lines load as boxes, with width and height taken from the
                                    // corner differences; X40,40,3,200,120 gives 160 by 80 dots
                                    // with a 3-dot border.
                                    if (cmdParams.length >= 5 && cmdParams[0].length() > 1) {
                                        {
                                            int x1 = Integer.parseInt(cmdParams[0].substring(1));
                                            int y1 = Integer.parseInt(cmdParams[1]);
                                            int w = Integer.parseInt(cmdParams[2]);
                                            int x2 = Integer.parseInt(cmdParams[3]);
                                            int y2 = Integer.parseInt(cmdParams[4]);
                                            {
                                                DSItemBox itemBox = new DSItemBox(pageView.getContext());
                                                itemBox.m_dpi = pageView.m_dpi;
                                                itemBox.m_scale = pageView.m_scale;
                                                // The border colour is always black, since X lines
                                                // carry no colour.
                                                itemBox.m_boxBorderColor = Color.BLACK;
                                                itemBox.m_mmx = convertPrintDotToMM(itemBox.m_dpi, x1);
                                                itemBox.m_mmy = convertPrintDotToMM(itemBox.m_dpi, y1);
                                                itemBox.m_mmw = convertPrintDotToMM(itemBox.m_dpi, x2 - x1);
                                                itemBox.m_mmh = convertPrintDotToMM(itemBox.m_dpi, y2 - y1);
                                                itemBox.m_mmBoxBorderWidth = convertPrintDotToMM(itemBox.m_dpi, w);
                                                itemBox.renderContent();
                                                itemBox.updateView();
                                                pageView.addChildItemView(itemBox);
                                            }
                                        }
                                    }
                                }
                                break;
                                //endregion
                                case 'Z': {
                                    // ZT and ZB set the upside-down flag; other Z lines are
                                    // ignored.
                                    if (cmdParams[0].compareTo("ZT") == 0) {
                                        epl_pageData.m_upsideDownPrint = false;
                                    } else if (cmdParams[0].compareTo("ZB") == 0) {
                                        epl_pageData.m_upsideDownPrint = true;
                                    }
                                }
                                break;
                                case 'f': {
                                    // Any f command with an argument turns cutting on. The
                                    // argument value is not kept, and the writer always writes
                                    // f100.
                                    if (cmdParams[0].length() > 1) {
                                        epl_pageData.m_cutPaper = true;
                                    }
                                }
                                break;
                                // Q and q are converted with the dpi in effect at this point, so
                                // the ;dpi line must come before them; Q600 at 203 dpi gives about
                                // 75.07 mm.
                                case 'Q': {
                                    if (cmdParams[0].length() > 1) {
                                        int h = Integer.parseInt(cmdParams[0].substring(1));
                                        pageView.m_mmh = convertPrintDotToMM(pageView.m_dpi, h);
                                    }
                                }
                                break;
                                case 'q': {
                                    if (cmdParams[0].length() > 1) {
                                        int w = Integer.parseInt(cmdParams[0].substring(1));
                                        pageView.m_mmw = convertPrintDotToMM(pageView.m_dpi, w);
                                    }
                                }
                                break;
                                default: {
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        // One layout pass runs after all items are added. It also runs when formString is null, in
        // which case the page has only been cleared.
        pageView.updateLayout();
    }

    //endregion Bind Items
    //region Common
    private static double convertPrintDotToMM(double dpi, int dot) {
        // Reverses convertMMToPrintDot without rounding: dots / dpi gives inches, and inches times
        // 25.4 gives millimetres. 203 dots at 203 dpi is exactly 25.4 mm. The loader replaces a
        // dpi of 0 with 203 before converting.
        double mm = ((double) dot) / dpi * 25.4;
        return mm;
    }


    //endregion
    //region Save EPL File and Support Encrypt / Decrypt Method
    private static String EPLEncrypt_FormToJsonString(String strForm) {
        // Encrypts the form text's bytes with DSUtils mode 1 and base64-encodes the result. It
        // then wraps it in a JSON object whose dataFormat is EPL, whose dataEncryption holds the
        // mode and whose dataBase64 holds the data. Returns null below SDK 8 or on any exception.
        String ret = null;
        try {
            if (Build.VERSION.SDK_INT >= 8) {
                int encryption = 1;
                // getBytes uses the platform default charset, and the decryptor rebuilds the
                // string the same way.
                byte[] encryptedData = DSUtils.DSEncryptUtils.Encrypt(strForm.getBytes(), encryption);
                {
                    String strBase64 = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
                    JSONObject jo = new JSONObject();
                    jo.put("dataFormat", "EPL");
                    jo.put("dataEncryption", encryption);
                    jo.put("dataBase64", strBase64);
                    ret = jo.toString();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reverses the wrapper. dataFormat must be present, but its value is not compared;
     * dataEncryption selects the mode passed to DSUtils, and dataBase64 holds the data. A missing
     * field, bad base64 or an exception during decryption is caught and gives null.
     */
    private static String EPLDecrypt_FormFromJsonString(String strJson) {
        String ret = null;
        try {
            if (Build.VERSION.SDK_INT >= 8) {
                JSONObject jo = new JSONObject(strJson);
                // throws if the field is missing
                jo.getString("dataFormat");
                int encryption = jo.getInt("dataEncryption");
                {
                    String strBase64 = jo.getString("dataBase64");

                    byte[] encryptedData = Base64.decode(strBase64, Base64.NO_WRAP);
                    byte[] decryptedData = DSUtils.DSEncryptUtils.Decrypt(encryptedData, encryption);

                    ret = new String(decryptedData);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }
    //endregion
    //region Common Method
    public static String serializePageViewToJsonString(DSPageView pageView) {
        // The saved form text is the variable, counter and date/time definitions followed by the
        // page content; no ? value block is included. Returns null if the page data is not
        // EPLPageData, if building throws, or if the wrapper returns null.
        try {
            String eplPageData = EPLPageData_GenerateDefineAllVariablesCmd((EPLPageData) pageView.m_pageData);
            String eplForm = eplPageData + DSPageView_GenerateEPLFormContentCmd(pageView);
            return EPLEncrypt_FormToJsonString(eplForm);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns true when the JSON decrypted and the form text parsed. A null decryption leaves the
     * page untouched and returns false. An exception during parsing also returns false, after the
     * page has already been cleared.
     */
    public static boolean deserializePageViewFromJsonString(DSPageView pageView, String strJson){
        try {
            String str = EPLDecrypt_FormFromJsonString(strJson);
            if(str!=null){
                DSPageView_LoadEPLFormContentCmd(pageView,str);
                return true;
            }else{
                return false;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Always returns a new page with fresh EPLPageData, even when loading fails; in that case the
     * page is left untouched or partly loaded.
     */
    public static DSPageView createPageViewFromJsonString(Context context,String strJson){
        DSPageView pageView = new DSPageView(context);
        pageView.m_pageData = new EPLPageData();
        deserializePageViewFromJsonString(pageView,strJson);
        return pageView;
    }
    /**
     * Fills field values from a map keyed by prompt text. Variables with no entry or an empty
     * entry get a single space, and counters get 0. Keys are read from 0 up to the map size minus
     * one, so both maps must be numbered from 0 without gaps.
     */
    public static void applyKeyValueMapToEPLPageData(EPLPageData eplPageData, Map<String,String> dataMap){
        if(eplPageData!=null && dataMap!=null){
            {
                int variable_count = eplPageData.m_variableMap.size();
                for(int i=0;i<variable_count;i++){
                    EPLPageData.EPLVariable variable = eplPageData.m_variableMap.get(i);
                    String new_value = dataMap.get(variable.m_variablePrompt);
                    if(new_value == null || new_value.length() == 0){
                        new_value = " ";
                    }
                    variable.m_variableValue = new_value;
                }
            }
            {
                int counter_count = eplPageData.m_counterMap.size();
                for(int i=0;i<counter_count;i++){
                    EPLPageData.EPLCounter counter = eplPageData.m_counterMap.get(i);

                    String new_value = dataMap.get(counter.m_counterPrompt);
                    if(new_value == null || new_value.length() == 0){
                        new_value = "0";
                    }
                    counter.m_counterValue = new_value;
                }
            }
        }
    }
    /**
     * Works in the other direction: maps each prompt to its current value, variables first and
     * then counters. A counter that shares a prompt with a variable overwrites it in the result.
     */
    public static Map<String,String> getKeyValueMapFromEPLPageData(EPLPageData eplPageData){
        Map<String,String> dataMap = new HashMap<>();
        if(eplPageData!=null){
            {
                int variable_count = eplPageData.m_variableMap.size();
                for(int i=0;i<variable_count;i++){
                    EPLPageData.EPLVariable variable = eplPageData.m_variableMap.get(i);
                    dataMap.put(variable.m_variablePrompt,variable.m_variableValue);
                }
            }
            {
                int counter_count = eplPageData.m_counterMap.size();
                for(int i=0;i<counter_count;i++){
                    EPLPageData.EPLCounter counter = eplPageData.m_counterMap.get(i);

                    dataMap.put(counter.m_counterPrompt,counter.m_counterValue);
                }
            }
        }
        return dataMap;
    }
    /**
     * Like the apply method, but it returns a new map, leaves the page data untouched, and
     * advances counter values for a given page. Each counter value is the start value plus the
     * increment times pageIndex. A start of 5, an increment of 2 and a pageIndex of 3 give 11. A
     * start that is not a number counts as 0, so the same increment and pageIndex give 6.
     */
    public static Map<String,String> getSpecifiedPageIndexKeyValueMapDataFromInitialData(EPLPageData eplPageData, Map<String,String> dataMap, int pageIndex){
        Map<String,String> specifiedDataMap = new HashMap<>();
        if(eplPageData!=null && dataMap!=null){
            {
                int variable_count = eplPageData.m_variableMap.size();
                for(int i=0;i<variable_count;i++){
                    EPLPageData.EPLVariable variable = eplPageData.m_variableMap.get(i);
                    String new_value = dataMap.get(variable.m_variablePrompt);
                    if(new_value == null || new_value.length() == 0){
                        new_value = " ";
                    }
                    specifiedDataMap.put(variable.m_variablePrompt,new_value);
                }
            }
            {
                int counter_count = eplPageData.m_counterMap.size();
                for(int i=0;i<counter_count;i++){
                    EPLPageData.EPLCounter counter = eplPageData.m_counterMap.get(i);
                    String new_value = dataMap.get(counter.m_counterPrompt);
                    if(new_value == null || new_value.length() == 0){
                        new_value = "0";
                    }

                    int counterValue = 0;
                    {
                        int value = 0;
                        try {
                            value = Integer.parseInt(new_value);
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                        counterValue = value;
                    }
                    counterValue = counterValue + (counter.m_counterIncrement * pageIndex);
                    new_value = "" + counterValue;

                    specifiedDataMap.put(counter.m_counterPrompt,new_value);
                }
            }
        }
        return specifiedDataMap;
    }
    //endregion
    //region Test Print EPL File
    public static boolean isEPLFormNameValid(String name){
        // A form name is accepted when its trimmed GBK encoding is 1 to 8 bytes. A CJK character
        // takes two bytes in GBK, so four of them fit. A null name throws inside the try and
        // returns false.
        boolean isValid = false;
        try{
            byte[] bytes = name.trim().getBytes("GBK");
            if(bytes.length > 0 && bytes.length <= 8){
                isValid = true;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return isValid;
    }
    /**
     * Keeps the leading characters of the trimmed name while the GBK byte total stays within 8.
     * ABCDEFG followed by one CJK character is 9 bytes, so the result is ABCDEFG. On an exception,
     * the characters kept so far are returned.
     */
    public static String trimmedEPLFormName(String name){
        String new_name = "";
        try{
            int bytesCount = 0;
            name = name.trim();
            int nLen = name.length();
            for(int i=0;i<nLen;i++){
                String ch = name.substring(i,i+1);
                byte[] bytes = ch.getBytes("GBK");
                if(bytes.length + bytesCount > 8){
                    break;
                }else{
                    new_name += ch;
                    bytesCount += bytes.length;
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return new_name;
    }
    /**
     * Frames plain form text for storage in the printer under name. Blank lines and N come first,
     * FK deletes any stored form with that name, and FS starts storing. The content follows, FE
     * ends storing, and FR retrieves the form. The frame is encoded as GBK, and the result is null
     * if that encoding fails.
     */
    private static byte[] generateEPLFormStoreCmd(String name,String eplFormContent){
        String FormStorCmd = "";
        {
            FormStorCmd += "\r\n";
            FormStorCmd += "\n";
            FormStorCmd += "N\r\n";
            FormStorCmd += "FK\"" + name + "\"\r\n";
            FormStorCmd += "FS\"" + name + "\"\r\n";
            FormStorCmd += eplFormContent + "\r\n";
            FormStorCmd += "\r\n";
            FormStorCmd += "\r\n";
            FormStorCmd += "FE\r\n";
            FormStorCmd += "FR\"" + name + "\"\r\n";
        }
        byte[] data = null;
        try {
            data = FormStorCmd.getBytes("GBK");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Uses the same framing, but EFS carries the name and the CRC value in place of FS, and the
     * encrypted bytes are sent as base64 lines of at most 255 source bytes each. 600 bytes give
     * chunks of 255, 255 and 90, which become lines of 340, 340 and 120 characters. Since 255 is a
     * multiple of three, only the last line can carry base64 padding.
     */
    private static byte[] generateEncryptedEPLFormStoreCmd(String name,byte[] encryptedData,int crc){
        String FormStorCmd = "";
        {
            FormStorCmd += "\r\n";
            FormStorCmd += "\n";
            FormStorCmd += "N\r\n";
            FormStorCmd += "FK\"" + name + "\"\r\n";
            FormStorCmd += "EFS\"" + name + "\"" + String.format(",%d",crc) + "\r\n";
            {
                // Below SDK 8 no data lines are written, and the frame is sent with no content.
                if(Build.VERSION.SDK_INT >= 8){
                    int block = 255;
                    int nCryptoLen = encryptedData.length;
                    int offset = 0;
                    while(offset<nCryptoLen){
                        int left = nCryptoLen - offset;
                        int len = Math.min(left,block);
                        String strCryptoBase64Data = android.util.Base64.encodeToString(encryptedData,offset,len,Base64.NO_WRAP);
                        FormStorCmd += strCryptoBase64Data + "\r\n";
                        offset += len;
                    }
                }
            }
            FormStorCmd += "\r\n";
            FormStorCmd += "\r\n";
            FormStorCmd += "FE\r\n";
            FormStorCmd += "FR\"" + name + "\"\r\n";
        }
        byte[] data = null;
        try {
            data = FormStorCmd.getBytes("GBK");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return data;
    }
    /**
     * Decrypts a saved JSON form, frames it with the store commands and writes it to the port in
     * one call. Returns true only when the port reports every byte written; a null decryption, a
     * failed encoding or an exception gives false.
     */
    public static boolean downloadTemplateFromJsonString(String name,String strJson,Pointer port,int nJobTimeOutMilliSeconds){
        boolean ret = false;
        try{
            String strForm = EPLDecrypt_FormFromJsonString(strJson);
            if(strForm!=null){
                byte[] data = generateEPLFormStoreCmd(name,strForm);
                if(data!=null){
                    int nBytesWritten = 0;
                    nBytesWritten = AutoReplyPrint.INSTANCE.CP_Port_Write(port
                            ,data,data.length
                            , nJobTimeOutMilliSeconds);
                    if(nBytesWritten == data.length){
                        ret = true;
                    }
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds the same form text as serialization and GBK-encodes it. It passes the bytes to
     * CP_CRC_Encrypt, which fills an output buffer of the same length and sets crc, then frames
     * both with EFS. Returns null on any exception.
     */
    public static byte[] generateEncryptedEPLFormStoreCmd(String name,DSPageView pageView){
        byte[] cmd = null;
        try{
            String eplPageData = EPLPageData_GenerateDefineAllVariablesCmd((EPLPageData) pageView.m_pageData);
            String eplForm = eplPageData + DSPageView_GenerateEPLFormContentCmd(pageView);

            byte[] eplFormData = eplForm.getBytes("GBK");
            byte[] eplFormEncryptedData = new byte[eplFormData.length];

            IntByReference crc = new IntByReference();
            NZCRC.INSTANCE.CP_CRC_Encrypt(eplFormData,eplFormData.length,eplFormEncryptedData,crc);
            cmd = generateEncryptedEPLFormStoreCmd(name,eplFormEncryptedData,crc.getValue());
        }catch (Throwable e){
            e.printStackTrace();
        }
        return cmd;
    }
    /**
     * Builds a one-off print: UN, N, the definitions, the ? value block with the current values,
     * the page content, a blank line and P1. No FS, FE or FR is sent, so nothing is framed for
     * storage.
     */
    private static byte[] generateEPLFormTestPrintCmd(DSPageView pageView){
        String eplPageData = EPLPageData_GenerateDefineAllVariablesCmd((EPLPageData) pageView.m_pageData);
        eplPageData += EPLPageData_GenerateDownloadAllVariablesCmd((EPLPageData) pageView.m_pageData);
        String FormTestPrintCmd = "";
        {
            FormTestPrintCmd = "\r\n";
            FormTestPrintCmd += "UN\r\n";
            FormTestPrintCmd += "N\r\n";
            FormTestPrintCmd += eplPageData;
            FormTestPrintCmd += DSPageView_GenerateEPLFormContentCmd(pageView);
            FormTestPrintCmd += "\r\n";
            FormTestPrintCmd += "P1\r\n";
        }
        byte[] data = null;
        try {
            data = FormTestPrintCmd.getBytes("GBK");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return data;
    }
    /**
     * Sends the test print to the port in one write and returns true only when every byte was
     * written.
     */
    public static boolean testPrint(DSPageView pageView,Pointer port,int nJobTimeOutMilliSeconds){
        boolean ret = false;
        try{
            byte[] data = generateEPLFormTestPrintCmd(pageView);
            if(data!=null){
                int nBytesWritten = 0;
                nBytesWritten = AutoReplyPrint.INSTANCE.CP_Port_Write(port
                        ,data,data.length
                        , nJobTimeOutMilliSeconds);
                if(nBytesWritten == data.length){
                    ret = true;
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return ret;
    }
    //endregion
    //region EPL Format Print
    public static byte[] generateEPLFormPrintCmd(EPLPageData eplPageData, Map<String,String> dataMap,String eplFormName,int printCount,int printerId){
        // Prints a form already stored under eplFormName. FR selects the form, and ? is followed
        // by one value line per variable (keys 0 to 99) and per counter (keys 0 to 9), each run
        // stopping at its first missing key. P then ends the command with printCount and
        // printerId. Missing or empty values become a space for variables and 0 for counters, as
        // in the apply method.
        byte[] cmd = null;
        {
            String eplPageDataStr = "\r\n";
            // The ? line is written even when there are no variables or counters.
            eplPageDataStr += "?\r\n";
            {
                for(int i=0;i<=99;i++){
                    // eplPageData and dataMap must be non-null, because this method does not test
                    // them.
                    EPLPageData.EPLVariable variable = eplPageData.m_variableMap.get(i);
                    if(variable!=null){
                        String new_value = dataMap.get(variable.m_variablePrompt);
                        if(new_value == null || new_value.length() == 0){
                            new_value = " ";
                        }
                        eplPageDataStr += new_value + "\r\n";
                    }else{
                        break;
                    }
                }
            }
            {
                for(int i=0;i<=9;i++){
                    EPLPageData.EPLCounter counter = eplPageData.m_counterMap.get(i);
                    if(counter!=null){
                        String new_value = dataMap.get(counter.m_counterPrompt);
                        if(new_value == null || new_value.length() == 0){
                            new_value = "0";
                        }
                        eplPageDataStr += new_value + "\r\n";
                    }else{
                        break;
                    }
                }
            }

            String FormPrintCmd = "";
            {
                FormPrintCmd += "\r\n";
                FormPrintCmd += "UN\r\n";
                FormPrintCmd += "FR\"" + eplFormName + "\"\r\n";
                FormPrintCmd += eplPageDataStr;
                // printCount and printerId fill the two P parameters; for example, 2 and 1 give
                // P2,1.
                FormPrintCmd += String.format("P%d,%d\r\n",printCount,printerId);
            }
            try {
                cmd = FormPrintCmd.getBytes("GBK");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return cmd;
    }
    //endregion
}
