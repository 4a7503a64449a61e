package kd.fi.er.opplugin.publicbiz.bill.importinit;

import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;

/**
 * @description: 公共业务单据-初始化引入单据插件基类，由子类给出对应单据类别的引入数据处理类
 */
public abstract class ErPubBillInitImportPlugin extends BatchImportPlugin {

    /**
     * 获取对应单据类别的引入数据处理类
     */
    protected abstract ErBillImportDataHandle getHandle();
}
