/*
 * Shows one dialog for adding or editing a goods number and name. It keeps the views, the edited
 * Goods and the dialog in static fields, so show must run before UpdateMsg or GetEditGoods, and
 * each new show replaces what the previous one stored. The OK button only passes the dialog to the
 * caller's listener and does not dismiss it, while Cancel dismisses directly.
 */
package com.renvobex.bluetoothPrint.app.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.R;

public class GoodsEditDialog
{
    /**
     * 警示信息
     */
    private static TextView mMsg;
    /**
     * 商品号
     */
    private static EditText mGoodsId;
    /**
     * 商品名
     */
    private static EditText mGoodsName;

    private static Goods mGoods;

    private static AlertDialog dialog;

    public static void show(final Activity activity, String title, Goods goods, String okStr, String cancelStr, boolean cancelable, final AlertDialogBtnClickListener listener)
    {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_edit_goods, null);
        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        mGoodsId = (EditText) v.findViewById(R.id.textViewValueGoodsNo);
        mGoodsName = (EditText) v.findViewById(R.id.textViewValueGoodsName);
        mMsg = (TextView) v.findViewById(R.id.msg);
        Button okBtn = (Button) v.findViewById(R.id.okButton);
        Button cancelBtn = (Button) v.findViewById(R.id.cancelButton);

        mMsg.setVisibility(View.GONE);
        tvTitle.setText(title);

        // A null goods marks a new entry; GetEditGoods builds it from the typed text later.
        GoodsEditDialog.mGoods = goods;
        if(goods != null)
        {
            // For an existing entry both Param0 and Param1 must be non-null here.
            mGoodsId.setText(goods.Param0.Value);
            mGoodsName.setText(GoodsEditDialog.mGoods.Param1.Value);
        }
        else
        {
            mGoodsId.setText("");
            mGoodsName.setText("");
        }

        okBtn.setText(okStr);
        cancelBtn.setText(cancelStr);

        okBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Reads the static dialog at click time; it is assigned below before the dialog is
                // shown, so it is set by the time a click arrives.
                listener.clickOK(dialog);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        // Back-key cancel is always allowed; the cancelable argument only controls touching
        // outside, set below.
        builder.setCancelable(true);

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    /**
     * 更新消息
     * @param msg
     */
    public static void UpdateMsg(String msg)
    {
        mMsg.setVisibility(View.VISIBLE);
        mMsg.setText(msg);
    }

    /**
     * 获取要编辑的商品
     * @return
     */
    public static Goods GetEditGoods()
    {
        if(GoodsEditDialog.mGoods == null)
        {
            // 新商品：商品号类型为0，商品名类型为1
            GoodsEditDialog.mGoods = new Goods();
            // Both new cores get Id 0 and group maxGoodsCount + 1, e.g. 6 when maxGoodsCount is 5.
            // GoodsCoreDao.insertGoods does not write Id, so the 0 is not stored. The new Goods is
            // kept, so a later call takes the update branch.
            GoodsEditDialog.mGoods.Param0 = new GoodsCore(0, mGoodsId.getText().toString(),
                    0, MyApplication.getGoodsHelper().maxGoodsCount + 1);
            GoodsEditDialog.mGoods.Param1 = new GoodsCore(0, mGoodsName.getText().toString(),
                    1, MyApplication.getGoodsHelper().maxGoodsCount + 1);
        }
        else
        {
            // Writes straight into the Goods passed to show, so the caller's object changes even
            // if it is never saved.
            GoodsEditDialog.mGoods.Param0.Value = mGoodsId.getText().toString();
            GoodsEditDialog.mGoods.Param1.Value = mGoodsName.getText().toString();
        }

        return GoodsEditDialog.mGoods;
    }

    public interface AlertDialogBtnClickListener
    {
        public void clickOK(DialogInterface dialog);
    }
}
