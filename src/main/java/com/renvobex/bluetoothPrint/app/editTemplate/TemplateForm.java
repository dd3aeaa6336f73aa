/*
 * Wraps a template's form content string.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

public class TemplateForm { // 模板打印页面元素对象
    public String m_formContent; // 模板内容，DSPageView转换得到的json字符串
    public TemplateForm(String form) {
        m_formContent = form;
    }
    public TemplateForm() {
    }
}
