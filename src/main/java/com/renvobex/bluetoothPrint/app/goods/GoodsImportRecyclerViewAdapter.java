/*
 * Lists goods in RecyclerView rows, showing each item's name from Param1, its code from Param0 and
 * a used flag, and reports row taps to the caller's OnClickListener as an index into the list. The
 * adapter holds the caller's list directly, so changes to it appear once the caller notifies the
 * adapter.
 */
package com.renvobex.bluetoothPrint.app.goods;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.bluetoothPrint.app.R;

import java.util.List;

public class GoodsImportRecyclerViewAdapter
        extends RecyclerView.Adapter<GoodsImportRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list itself, not a copy; click indexes refer to positions in it.
     */
    private final List<Goods> mItems;
    private final OnClickListener mOnClickListener;


    public GoodsImportRecyclerViewAdapter(List<Goods> items, OnClickListener onclickListener) {
        mItems = items;
        mOnClickListener=onclickListener;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.template_goods_import, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Holders are recycled across positions, so each bind swaps in the item before refreshing
        // the views.
        holder.mItem = mItems.get(position);


        holder.refreshUi();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Receives the tapped item's index in mItems.
     */
    public interface OnClickListener{
        void onGoodsItemClicked(int index);

    }
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final View mView;

        public final TextView textViewValueGoodsName;
        public final TextView textViewValueGoodsNo;
        public final LinearLayout layoutGoodsItem;
        public final ImageView flagUsed;
        public Goods mItem;


        public ViewHolder(View view) {
            super(view);
            mView = view;

            layoutGoodsItem = (LinearLayout)mView.findViewById(R.id.layoutGoodsItem);
            textViewValueGoodsName = (TextView)mView.findViewById(R.id.textViewValueGoodsName);
            textViewValueGoodsNo =  (TextView)mView.findViewById(R.id.textViewValueGoodsNo);

            flagUsed = (ImageView) mView.findViewById(R.id.flagUsed);

            // Only the row layout is clickable here; the used flag starts hidden until refreshUi
            // sets it.
            layoutGoodsItem.setOnClickListener(this);
            flagUsed.setVisibility(View.GONE);


        }

        public void refreshUi() {
            textViewValueGoodsName.setText(mItem.Param1.Value);
            textViewValueGoodsNo.setText(mItem.Param0.Value);
            //是否被使用
            if (mItem.IsUsed) {
                flagUsed.setVisibility(View.VISIBLE);
            } else {
                flagUsed.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {

            // The index is looked up at click time from the current item with indexOf, giving the
            // first equal entry, or -1 if it is no longer in the list.
            final int position = mItems.indexOf(mItem);

            if (v == layoutGoodsItem) {
               mOnClickListener.onGoodsItemClicked(position);

            }
        }
    }
}
