/*
 * Groups a template's path, form and data.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

public class TemplateItem { // 模板对象
    public TemplatePath m_templatePath; // 模板的路径，该类封装了模板名称
    public TemplateForm m_templateForm; // 模板的页面内元素对象
    public TemplateData m_templateData; // 模板的值
}
