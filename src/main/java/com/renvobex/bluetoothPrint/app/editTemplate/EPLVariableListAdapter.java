/*
 * Feeds a ListView with one row per EPL variable, read from a map keyed by integer in the same way
 * the counter adapter reads its counters. getItem and getView use the list position directly as
 * the map key, so the keys are expected to run from 0 to size minus one. Each row shows the
 * variable's name, prompt, current value, maximum field length, justification and fill character.
 * Unlike the counter rows, there is no increment.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.renvobex.bluetoothPrint.app.R;

import java.util.Map;

public class EPLVariableListAdapter extends BaseAdapter {
    private Context context = null;
    private Map<Integer, EPLPageData.EPLVariable> variables = null;

    public EPLVariableListAdapter(Context context, Map<Integer, EPLPageData.EPLVariable> variables) {
        this.context = context;
        this.variables = variables;
    }

    @Override
    public int getCount() {
        return variables.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no entry has this position as its key.
        return variables.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row; otherwise inflates the variable row layout with no parent.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.epl_variable_list_item, null);
        }
        if (view != null) {
            TextView tvVariableName = (TextView) view.findViewById(R.id.tvVariableName);
            TextView tvVariablePrompt = (TextView) view.findViewById(R.id.tvVariablePrompt);
            TextView tvVariableValue = (TextView) view.findViewById(R.id.tvVariableValue);
            TextView tvFieldMaximumLength = (TextView) view.findViewById(R.id.tvFieldMaximumLength);
            TextView tvFieldJustification = (TextView) view.findViewById(R.id.tvFieldJustification);
            TextView tvFieldFillChar = (TextView) view.findViewById(R.id.tvFieldFillChar);

            EPLPageData.EPLVariable v = variables.get(position);
            // Variable number 5 shows as V5.
            tvVariableName.setText(String.format("V%d", v.m_variableNumber));
            tvVariablePrompt.setText(v.m_variablePrompt + "");
            // A null prompt or value shows as the text null, because of the string concatenation.
            tvVariableValue.setText(v.m_variableValue + "");
            tvFieldMaximumLength.setText(String.format("%d", v.m_fieldMaximumLength));
            // Same mapping as the counter rows: N, L, C and R pick a resource, and anything else
            // leaves the field blank.
            switch (v.m_fieldJustification) {
                case 'N':
                    tvFieldJustification.setText(R.string.field_justification_none);
                    break;
                case 'L':
                    tvFieldJustification.setText(R.string.field_justification_left);
                    break;
                case 'C':
                    tvFieldJustification.setText(R.string.field_justification_center);
                    break;
                case 'R':
                    tvFieldJustification.setText(R.string.field_justification_right);
                    break;
                default:
                    tvFieldJustification.setText("");
                    break;
            }
            // The fill character is shown as a one-character string.
            tvFieldFillChar.setText("" + v.m_fieldFillChar);
        }
        return view;
    }
}
