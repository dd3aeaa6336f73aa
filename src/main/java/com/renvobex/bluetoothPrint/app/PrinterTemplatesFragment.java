/*
 * Shows the printer templates in a RecyclerView, editing, deleting and sharing them through the
 * host activity. The list and adapter created here are passed by reference to
 * TemplatesManagerActivity through setPrintObject, and this class only reads from the list.
 * Tapping an item copies its template to the local default path, reads its form content and opens
 * EditTemplateActivity. Returning from that editor makes the host refresh through
 * NotifyUpdaleTemplateList. Deleting asks for confirmation, removes the template files and then
 * reports the name through ListViewCtrl. The host must be all three of these types, or the casts
 * throw ClassCastException.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.bluetoothPrint.app.editTemplate.ShareTemplateUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateItem;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateItemRecyclerViewAdapter;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplatePath;
import com.renvobex.bluetoothPrint.app.helper.NotifyUpdaleTemplateList;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class PrinterTemplatesFragment extends Fragment {

    private static final String TAG = "PrtTemplatesFragment";
    /**
     * Request code for the editor launch; onActivityResult does not check it, so any returning
     * request triggers a refresh.
     */
    public static final int REQUEST_UPDATE_LIST = 4;

    ListViewCtrl ctrlActivity;
    private RecyclerView recyclerViewPrinterTemplates;

    /**
     * The adapter and the host activity hold this same list instance, so positions reported by the
     * adapter index directly into it.
     */
    private List<TemplateItem> templateItems = new ArrayList<>();
    private TemplateItemRecyclerViewAdapter templateItemRecyclerViewAdapter;


    /**
     * Implemented by the host activity; it receives the template name only after the template's
     * files have been deleted.
     */
    public interface ListViewCtrl
    {
            public void DeleteItem(String oldName);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_printer_templates, container, false);
        recyclerViewPrinterTemplates = v.findViewById(R.id.recyclerViewPrinterTemplates);
        recyclerViewPrinterTemplates.setLayoutManager(new LinearLayoutManager(getContext()));
        templateItemRecyclerViewAdapter = new TemplateItemRecyclerViewAdapter(templateItems, templateItemClickListener);
        // The download callback below does nothing, so its button is hidden for this list.
        templateItemRecyclerViewAdapter.mDownloadTemplateButtonVisibility = View.GONE;
        recyclerViewPrinterTemplates.setAdapter(templateItemRecyclerViewAdapter);

        ((TemplatesManagerActivity) getActivity()).setPrintObject(templateItems, templateItemRecyclerViewAdapter);
        // Stored for the delete confirmation handler; this cast fails if the host does not
        // implement ListViewCtrl.
        ctrlActivity = (ListViewCtrl)getActivity();
        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    private TemplateItemRecyclerViewAdapter.OnClickListener templateItemClickListener = new TemplateItemRecyclerViewAdapter.OnClickListener() {
        @Override
        public void onPrintButtonClick(int position)
        {
        }

        @Override
        public void onTemplateItemClicked(int position) {
            TemplateItem templateItem = templateItems.get(position);
            // The template is copied to the default path before its form content is read and the
            // editor is started with both extras.
            TemplateManager.copyTemplateFromPathToLocalDefaultPath(templateItem.m_templatePath);
            final String templateName = templateItem.m_templatePath.m_templateName;
            String templateFormContent = TemplateManager.readTemplateFormContentFromPath(templateItem.m_templatePath);
            Intent intent = new Intent(getContext(), EditTemplateActivity.class);
            intent.putExtra("Extra_TemplateName", templateName);
            intent.putExtra("Extra_TemplateFormContent", templateFormContent);
            // When the editor returns, onActivityResult asks the host to rebuild the list.
            startActivityForResult(intent, REQUEST_UPDATE_LIST);
        }

        @Override
        public void onDeleteButtonClick(int position) {
            // The path is captured when the item is tapped, so the confirm handler acts on that
            // template whatever happens to the list while the dialog is open.
            final TemplatePath templatePath = templateItems.get(position).m_templatePath;
            new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_are_you_sure_you_want_to_delete_the_template)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Files are deleted first and the host is told afterwards; cancelling
                            // the dialog changes nothing.
                            TemplateManager.deleteTemplateFromPath(templatePath);
                            ctrlActivity.DeleteItem(templatePath.m_templateName);
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();

        }

        @Override
        public void onShareButtonClick(int position) {
            TemplatePath templatePath = templateItems.get(position).m_templatePath;
            ShareTemplateUtils.shareTemplate(getActivity(), templatePath);

        }

        @Override
        public void onDownloadButtonClick(int position) {
        }

        @Override
        public void onManageTemplateDataClick(int position) {

        }


    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes on every return, including cancelled results.
        Log.e(TAG , "============================ 后退到仪表模板界面了，requestCode:" + requestCode);
        ((NotifyUpdaleTemplateList)getActivity()).Update();


    }

}
