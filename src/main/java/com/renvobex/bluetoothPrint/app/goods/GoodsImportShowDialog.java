/*
 * Shows a preview of spreadsheet goods in a SmartTable with OK and Cancel buttons, keeping the
 * dialog, rows and message view in static fields. show must be called first, because UpdateMsg and
 * GetExcelGoodsList read those fields. GetExcelGoodsList turns the previewed rows into Goods pairs
 * numbered after GoodsHelper's maxGoodsCount for insertion.
 */
package com.renvobex.bluetoothPrint.app.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.data.table.TableData;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.R;

import java.util.ArrayList;
import java.util.List;

public class GoodsImportShowDialog {
    /**
     * Only one dialog is tracked; each show replaces the earlier references.
     */
    private static AlertDialog dialog = null;
    private static List<GoodsExcel> mExcelGoods;
    private static TableData<GoodsExcel> mtableData;
    private static TextView mMsg;

    public interface AlertDialogBtnClickListener {
        void clickOK(DialogInterface dialog);
    }

    public static void show(final Activity activity, final List<GoodsExcel> excelGoods, String titleText, TableData<GoodsExcel> data, String ok, String cancel, boolean isCancelable, final AlertDialogBtnClickListener btnClickListener) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_show_goodsimport, null);
        TextView title = (TextView) layout.findViewById(R.id.title);
        SmartTable table = (SmartTable) layout.findViewById(R.id.table);
        mMsg = layout.findViewById(R.id.msg);
        Button okBtn = (Button) layout.findViewById(R.id.okButton);
        Button cancelBtn = (Button) layout.findViewById(R.id.cancelButton);
        mMsg.setVisibility(View.GONE);
        title.setText(titleText);
        mtableData = data;
        mExcelGoods = excelGoods;
        table.setTableData(data);
        table.getConfig().setContentStyle(new FontStyle( 50, Color.BLUE));
        table.getConfig().setShowXSequence(false);
        okBtn.setText(ok);
        cancelBtn.setText(cancel);
        // OK hands the dialog to the listener without dismissing it, so the listener decides when
        // to close; the lambda reads the static field at click time.
        okBtn.setOnClickListener((view) -> {
            btnClickListener.clickOK(dialog);
        });
        cancelBtn.setOnClickListener((view) -> {
            dialog.dismiss();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        // Back-key cancel is always allowed; isCancelable only controls touches outside the
        // dialog.
        builder.setCancelable(true);
        dialog = builder.create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(isCancelable);
        dialog.show();
    }

    public static void UpdateMsg(String text) {
        // The message line starts hidden in show and appears on the first update.
        mMsg.setVisibility(View.VISIBLE);
        mMsg.setText(text);
    }

    public static List<Goods> GetExcelGoodsList() {
        List<Goods> goodsList = new ArrayList<>();
        for (int i = 0; i < mExcelGoods.size(); i++) {
            Goods goods = new Goods();
            // Groups continue after the current maximum: with maxGoodsCount 5, three rows get
            // groups 6, 7 and 8, and both rows of an item share one group; ids are 0 here.
            goods.Param0=new GoodsCore(0,mExcelGoods.get(i).getGoodsCode(),0,MyApplication.getGoodsHelper().maxGoodsCount+1+i);
            goods.Param1=new GoodsCore(0,mExcelGoods.get(i).getGoodsName(),1,MyApplication.getGoodsHelper().maxGoodsCount+1+i);
            goodsList.add(goods);
        }
        return goodsList;
    }
}
