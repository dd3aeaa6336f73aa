/*
 * Holds a template's data area: the field names and one map per row of values.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateData {
    // 数据区域内字段列表
    public List<String> m_dataFieldList = new ArrayList<String>();
    // 数据区域的值列表
    public List<Map<String,String>> m_dataItemList = new ArrayList<Map<String,String>>();
}
