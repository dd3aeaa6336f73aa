/*
 * Shows a list of saved label templates in a RecyclerView, one card per TemplateItem, and passes
 * taps to a caller-supplied OnClickListener by list position. On each bind, the holder reads the
 * template's form text from storage through TemplateManager and turns it into a page view. It then
 * fills in the name, the page size and a preview bitmap. The adapter keeps the caller's list and
 * two button visibility settings that every holder reads when it is bound. To update the cards,
 * the caller must change the list or those fields and then notify the adapter.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.renvobex.bluetoothPrint.app.R;

import java.util.List;

public class TemplateItemRecyclerViewAdapter extends RecyclerView.Adapter<TemplateItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied. The caller changes items through this same list and must call
     * a notify method afterwards, because getItemCount and onClick read it live.
     */
    private final List<TemplateItem> mItems;
    private final OnClickListener mOnClickListener;

    public TemplateItemRecyclerViewAdapter(List<TemplateItem> items, OnClickListener listener) {
        mItems = items;
        mOnClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.template_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mItems.get(position);
        holder.refreshUi();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Applied to every card inside refreshUi, so a change shows only on cards bound after it. For
     * example, set one to View.GONE and then call notifyDataSetChanged to hide that button on all
     * visible cards.
     */
    public int mDownloadTemplateButtonVisibility = View.VISIBLE;
    public int mDeleteTemplateButtonVisibility = View.VISIBLE;

    /**
     * Inner, not static, so the holder can reach the adapter's list, listener and visibility
     * fields. Each holder is its own click listener for the card body and all five buttons.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View mView;
        public final LinearLayout layoutTemplateItem;
        public final TextView textViewTemplateTitle;
        public final TextView textViewTemplateInfo;
        public final ImageView imageViewTemplatePreview;
        public final ImageView buttonManageTemplateData;
        public final ImageView buttonDeleteTemplate;
        public final ImageView buttonShareTemplate;
        public final ImageView buttonDownloadTemplate;
        public final ImageView buttonPrintTemplate;
        public TemplateItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            layoutTemplateItem = (LinearLayout) mView.findViewById(R.id.layoutTemplateItem);
            textViewTemplateTitle = (TextView) mView.findViewById(R.id.textViewTemplateTitle);
            textViewTemplateInfo = (TextView) mView.findViewById(R.id.textViewTemplateInfo);
            imageViewTemplatePreview = (ImageView) mView.findViewById(R.id.imageViewTemplatePreview);
            buttonManageTemplateData = (ImageView) mView.findViewById(R.id.buttonManageTemplateData);
            buttonDeleteTemplate = (ImageView) mView.findViewById(R.id.buttonDeleteTemplate);
            buttonShareTemplate = (ImageView) mView.findViewById(R.id.buttonShareTemplate);
            buttonDownloadTemplate = (ImageView) mView.findViewById(R.id.buttonDownloadTemplate);
            buttonPrintTemplate = (ImageView) mView.findViewById(R.id.buttonPrintTemplate);
            layoutTemplateItem.setOnClickListener(this);
            buttonManageTemplateData.setOnClickListener(this);
            buttonDeleteTemplate.setOnClickListener(this);
            buttonShareTemplate.setOnClickListener(this);
            buttonDownloadTemplate.setOnClickListener(this);
            buttonPrintTemplate.setOnClickListener(this);
        }

        public void refreshUi() {
            buttonDownloadTemplate.setVisibility(mDownloadTemplateButtonVisibility);
            buttonDeleteTemplate.setVisibility(mDeleteTemplateButtonVisibility);
            // Reads and parses the template file on the main thread at every bind. The resulting
            // page view supplies both the size text and the preview.
            String templateForm = TemplateManager.readTemplateFormContentFromPath(this.mItem.m_templatePath);
            DSPageView pageView = EPLUtils.createPageViewFromJsonString(this.mView.getContext(), templateForm);
            String title = mItem.m_templatePath.m_templateName;
            // Sizes are rounded to whole numbers with no unit, so a 50.0 by 30.0 page gives
            // "50x30".
            String info = String.format("%.0fx%.0f", pageView.m_mmw, pageView.m_mmh);
            Bitmap previewBitmap = DSUtils.getPageViewPreviewBitmap(pageView, 1.0);
            textViewTemplateTitle.setText(title);
            textViewTemplateInfo.setText(info);
            imageViewTemplatePreview.setImageBitmap(previewBitmap);
            EPLPageData eplPageData = (EPLPageData) pageView.m_pageData;
        }

        @Override
        public void onClick(View v) {
            // The position is looked up at click time rather than kept from binding, so it follows
            // later inserts or removals. indexOf returns the first element equal to mItem, or -1
            // if the item has left the list, and that -1 is passed on unchanged.
            final int pos = mItems.indexOf(mItem);
            if (v == layoutTemplateItem) {
                mOnClickListener.onTemplateItemClicked(pos);
            }
            else if (v == buttonManageTemplateData) {
                mOnClickListener.onManageTemplateDataClick(pos);
            }
            else if (v == buttonDeleteTemplate) {
                mOnClickListener.onDeleteButtonClick(pos);
            }
            else if (v == buttonShareTemplate) {
                mOnClickListener.onShareButtonClick(pos);
            }
            else if (v == buttonDownloadTemplate) {
                mOnClickListener.onDownloadButtonClick(pos);
            }
            else if (v == buttonPrintTemplate) {
                mOnClickListener.onPrintButtonClick(pos);
            }
        }
    }

    /**
     * Each callback gets the item's current index in the adapter's list, which may be -1 as noted
     * in onClick.
     */
    public interface OnClickListener {
        void onTemplateItemClicked(int itemPosition);
        void onManageTemplateDataClick(int itemPosition);
        void onDeleteButtonClick(int itemPosition);
        void onShareButtonClick(int itemPosition);
        void onDownloadButtonClick(int itemPosition);
        void onPrintButtonClick(int itemPosition);
    }
}
