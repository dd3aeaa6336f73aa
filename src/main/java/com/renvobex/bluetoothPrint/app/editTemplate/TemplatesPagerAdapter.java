/*
 * Supplies two tabs, local templates and printer templates, to a ViewPager. It creates the
 * matching fragment for each position and reads the tab titles from string resources.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renvobex.bluetoothPrint.app.LocalTemplatesFragment;
import com.renvobex.bluetoothPrint.app.PrinterTemplatesFragment;
import com.renvobex.bluetoothPrint.app.R;

public class TemplatesPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "TemplatesPagerAdapter";

    /**
     * Array order sets the tab order. getItem switches on the resource id at each position, so
     * adding a tab needs both a new entry here and a new case below.
     */
    private static final int[] TAB_TITLES = new int[]{
            R.string.template_local_template,
            R.string.template_printer_template
    };

    private final Context mContext;

    public TemplatesPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch (TAB_TITLES[position]) {
            case R.string.template_local_template:
                Log.e(TAG, "return new LocalTemplatesFragment();");
                return new LocalTemplatesFragment();
            case R.string.template_printer_template:
                Log.e(TAG, "return new PrinterTemplatesFragment();");
                return new PrinterTemplatesFragment();
        }
        // Reached only for an id with no case above; with the two entries shown, it is not
        // reached.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
