package com.renvobex.bluetoothPrint.app.helper;

/**
 *
 * @Description:通知更新模板列表
 */
public interface NotifyUpdaleTemplateList {
    //更新模板
    void  Update();
}
