package com.bratatix.editprint.common.epllabel;

import com.bratatix.editprint.common.dslabel.DSItemData;

/**
 * The raw EPL data string of an item, e.g. "Price: "V00"kg", before EPLPageData.translate.
 */
public class EPLStringData extends DSItemData {
    public String m_str;

    public EPLStringData(String str) {
        m_str = str;
    }

    @Override
    public DSItemData duplicate() {
        return new EPLStringData(m_str);
    }
}
