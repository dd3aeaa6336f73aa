/*
 * Lists stored goods in RecyclerView rows showing name, code and a used flag, each row with set
 * and delete buttons. One click handler per holder routes taps on the row, the set button or the
 * delete button to the matching OnClickListener method, passing the item's index in the shared
 * list.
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

public class GoodsRecyclerViewAdapter
        extends RecyclerView.Adapter<GoodsRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list, held directly; click indexes refer to positions in it.
     */
    private final List<Goods> mItems;
    private final OnClickListener mOnClickListener;


    public GoodsRecyclerViewAdapter(List<Goods> items, OnClickListener onclickListener) {
        mItems = items;
        mOnClickListener=onclickListener;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.template_goods, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Holders are recycled, so each bind replaces mItem before refreshing the views.
        holder.mItem = mItems.get(position);


        holder.refreshUi();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Each method receives an index into mItems, or -1 when the bound item is no longer found.
     */
    public interface OnClickListener{
        void onGoodsItemClicked(int index);
        void onSetButtonClick(int index);
        void onDeleteButtonClick(int index);
    }
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final View mView;

        public final TextView textViewValueGoodsName;
        public final TextView textViewValueGoodsNo;
        public final LinearLayout layoutGoodsItem;
        public final ImageView flagUsed;
        public final ImageView buttonSet;
        public final ImageView buttonDelete;
        public Goods mItem;


        public ViewHolder(View view) {
            super(view);
            mView = view;

            layoutGoodsItem = (LinearLayout)mView.findViewById(R.id.layoutGoodsItem);
            textViewValueGoodsName = (TextView)mView.findViewById(R.id.textViewValueGoodsName);
            textViewValueGoodsNo =  (TextView)mView.findViewById(R.id.textViewValueGoodsNo);

            flagUsed = (ImageView) mView.findViewById(R.id.flagUsed);
            buttonSet= (ImageView) mView.findViewById(R.id.buttonSet);
            buttonDelete = (ImageView) mView.findViewById(R.id.buttonDelete);
            // All three views share this holder as their listener; onClick tells them apart by
            // identity.
            layoutGoodsItem.setOnClickListener(this);
            flagUsed.setVisibility(View.GONE);
            buttonSet.setOnClickListener(this);
            buttonDelete.setOnClickListener(this);

        }

        public void refreshUi() {
            // The name comes from Param1 and the code from Param0, so both must be non-null for
            // every bound item.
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

            // Computed from the current item rather than the adapter position, using indexOf, so
            // it is the first equal entry in the list.
            final int position = mItems.indexOf(mItem);
            // The checks are separate ifs, but each view matches at most one, so only one callback
            // fires per click.
            if (v == buttonSet) {

                mOnClickListener.onSetButtonClick(position);

            }
            if (v == buttonDelete) {

                mOnClickListener.onDeleteButtonClick(position);

            }
            if (v == layoutGoodsItem) {
               mOnClickListener.onGoodsItemClicked(position);

            }
        }
    }
}
