/*
 * Feeds a ListView with one row per EPL counter, taken from a map of counter data keyed by
 * integer. getCount, getItem and getView all read the same map. Rows are fetched by using the list
 * position as the map key, so the keys are expected to run from 0 to size minus one. Each row
 * shows the counter's name, prompt, value, increment, maximum field length, justification and fill
 * character.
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

public class EPLCounterListAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * The map reference is stored as given, so changes made to it appear once the list is told its
     * data changed.
     */
    private Map<Integer, EPLPageData.EPLCounter> counters = null;

    public EPLCounterListAdapter(Context context, Map<Integer, EPLPageData.EPLCounter> counters) {
        this.context = context;
        this.counters = counters;
    }

    @Override
    public int getCount() {
        return counters.size();
    }

    @Override
    public Object getItem(int position) {
        // A position with no matching key returns null.
        return counters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; a new one is inflated without a parent.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.epl_counter_list_item, null);
        }
        if (view != null) {
            TextView tvCounterName = (TextView) view.findViewById(R.id.tvCounterName);
            TextView tvCounterPrompt = (TextView) view.findViewById(R.id.tvCounterPrompt);
            TextView tvCounterValue = (TextView) view.findViewById(R.id.tvCounterValue);
            TextView tvCounterIncrement = (TextView) view.findViewById(R.id.tvCounterIncrement);
            TextView tvFieldMaximumLength = (TextView) view.findViewById(R.id.tvFieldMaximumLength);
            TextView tvFieldJustification = (TextView) view.findViewById(R.id.tvFieldJustification);
            TextView tvFieldFillChar = (TextView) view.findViewById(R.id.tvFieldFillChar);

            EPLPageData.EPLCounter v = counters.get(position);
            // Counter number 3 shows as C3.
            tvCounterName.setText(String.format("C%d", v.m_counterNumber));
            // Concatenating with an empty string turns a null prompt or value into the text null
            // rather than throwing.
            tvCounterPrompt.setText(v.m_counterPrompt + "");
            tvCounterValue.setText(v.m_counterValue + "");
            tvCounterIncrement.setText(String.format("%d", v.m_counterIncrement));
            tvFieldMaximumLength.setText(String.format("%d", v.m_fieldMaximumLength));
            // Justification codes N, L, C and R map to string resources; any other character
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
            tvFieldFillChar.setText("" + v.m_fieldFillChar);
        }
        return view;
    }
}
