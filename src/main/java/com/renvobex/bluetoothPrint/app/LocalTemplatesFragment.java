/*
 * Shows the templates stored in the local default template folder as a sorted list and handles
 * each row's actions. refreshTemplateItems rebuilds the list from the stored names and runs on
 * every onResume and after a delete. A row tap opens EditTemplateActivity with the template's name
 * and content, and when that activity returns, the host activity is told to update through
 * NotifyUpdaleTemplateList. Delete, share and download go through TemplateManager and the
 * editTemplate helpers.
 */
package com.renvobex.bluetoothPrint.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.DownloadTemplateUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.ShareTemplateUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateCreateUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateItem;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateItemRecyclerViewAdapter;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplatePath;
import com.renvobex.bluetoothPrint.app.helper.NotifyUpdaleTemplateList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalTemplatesFragment extends Fragment {
    private static final String TAG = "LocalTemplatesFragment";

    /**
     * Backs the adapter; refreshTemplateItems clears and refills it in place and then notifies the
     * adapter.
     */
    private List<TemplateItem> templateItems = new ArrayList<>();
    private RecyclerView recyclerViewLocalTemplates;
    private TemplateItemRecyclerViewAdapter templateItemRecyclerViewAdapter;


    private TemplateItemRecyclerViewAdapter.OnClickListener templateItemClickListener = new TemplateItemRecyclerViewAdapter.OnClickListener() {
        @Override
        public void onTemplateItemClicked(int position) {
            // position indexes templateItems, the list handed to the adapter in onCreateView.
            TemplateItem templateItem = templateItems.get(position);
            String templateName = templateItem.m_templatePath.m_templateName;
            String templateContent = TemplateManager.readTemplateFormContentFromPath(templateItem.m_templatePath);
            Intent intent = new Intent(getContext(), EditTemplateActivity.class);
            intent.putExtra("Extra_TemplateName", templateName);
            intent.putExtra("Extra_TemplateFormContent", templateContent);
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, REQUEST_UPDATE_LIST);
        }

        @Override
        public void onPrintButtonClick(int position) {
        }

        @Override
        public void onDeleteButtonClick(int position) {
            // The path is captured before the dialog opens, so the template deleted is the one on
            // the tapped row.
            final TemplatePath templatePath = templateItems.get(position).m_templatePath;
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_are_you_sure_you_want_to_delete_the_template)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TemplateManager.deleteTemplateFromPath(templatePath);
                            // Reloads from storage so the deleted template drops out of the list.
                            refreshTemplateItems();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();
        }

        @Override
        public void onShareButtonClick(int position) {
            final TemplatePath templatePath = templateItems.get(position).m_templatePath;
            ShareTemplateUtils.shareTemplate(getActivity(), templatePath);
        }

        @Override
        public void onDownloadButtonClick(int position) {
            final String templateContent = TemplateManager.readTemplateFormContentFromPath(templateItems.get(position).m_templatePath);
            // The stored content is parsed into a page view before the dialog is shown, and that
            // view is what downloadTemplate receives along with the chosen name.
            final DSPageView pageView = EPLUtils.createPageViewFromJsonString(getContext(), templateContent);

            View spinnerLayout = getLayoutInflater().inflate(R.layout.layout_save_template_spinner, null);
            final Spinner spinnerLineName = spinnerLayout.findViewById(R.id.spinnerLineName);
            // Preselects the spinner's first entry, so pressing OK without choosing uses that
            // name.
            spinnerLineName.setSelection(0);

            new AlertDialog.Builder(getActivity())
                    .setView(spinnerLayout)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String templateName = spinnerLineName.getSelectedItem().toString();
                            // An invalid name returns early; the AlertDialog button still
                            // dismisses the dialog, so no download happens.
                            if (!TemplateCreateUtils.ValidateTemplateName(getActivity(), templateName)) {
                                return;
                            }
                            DownloadTemplateUtils.downloadTemplate(getActivity(), templateName, pageView);
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();
        }

        @Override
        public void onManageTemplateDataClick(int position) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_templates, container, false);

        recyclerViewLocalTemplates = (RecyclerView) view.findViewById(R.id.recyclerViewPrinterTemplates);
        recyclerViewLocalTemplates.setLayoutManager(new LinearLayoutManager(getContext()));
        templateItemRecyclerViewAdapter = new TemplateItemRecyclerViewAdapter(templateItems, templateItemClickListener);
        recyclerViewLocalTemplates.setAdapter(templateItemRecyclerViewAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume!!!");
        // Refreshing on every resume picks up templates added or removed while the fragment was
        // not visible.
        refreshTemplateItems();
    }

    /**
     * Request code passed when opening the editor; onActivityResult does not check it.
     */
    public static final int REQUEST_UPDATE_LIST = 4;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request and result code and requires the host activity to implement
        // NotifyUpdaleTemplateList, otherwise the cast throws ClassCastException.
        Log.e(TAG,"============================ 后退到本地模板界面了，requestCode:" + requestCode);
        ((NotifyUpdaleTemplateList)getActivity()).Update();
    }

    private void refreshTemplateItems() {
        List<String> templateNames = TemplateManager.getTemplateNameListFromLocalDefaultTemplatePath();

        templateItems.clear();
        // Sorts the returned list in place in String order, which is case-sensitive, so ASCII
        // uppercase names come before lowercase ones.
        Collections.sort(templateNames);
        for (String templateName : templateNames) {
            TemplateItem item = new TemplateItem();
            // Each item holds only its path; the content is read from that path when a row is
            // tapped or downloaded.
            item.m_templatePath = TemplateManager.getLocalDefaultTemplatePath(templateName);
            templateItems.add(item);
        }
        templateItemRecyclerViewAdapter.notifyDataSetChanged();
    }


}
