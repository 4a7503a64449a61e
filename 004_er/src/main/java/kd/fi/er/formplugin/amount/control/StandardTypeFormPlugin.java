/*
 * Configures a standard type form. The expense item picker hides items already chosen in other
 * entry rows. After binding, preset records lock the number field, and records of an existing type
 * referenced from er_standard through stardardtype lock the dimension field.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StandardTypeFormPlugin extends AbstractFormPlugin {
    private final static String EXPENESITEM = "expenseitem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit expenseitem = (BasedataEdit) this.getControl(EXPENESITEM);
        expenseitem.addBeforeF7SelectListener(event -> {
            // 当前费用项目去重
            DynamicObjectCollection entryEntity = StandardTypeFormPlugin.this.getModel().getEntryEntity("entryentity");
            // Rows without an item contribute 0L, so the exclusion list still has one value per
            // row.
            if (!entryEntity.isEmpty()) {
                event.addCustomQFilter(new QFilter("id", "not in",
                        entryEntity.stream().map(v -> v.getDynamicObject(EXPENESITEM) == null ? Long.valueOf(0L) : v.getDynamicObject(EXPENESITEM).getPkValue())
                                .collect(Collectors.toList())));
            }
        });

    }

    /**
     * 预置数据不可改编码，已被标准引用时不可改维度
     **/
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean ispreset = (Boolean) this.getModel().getValue("ispreset");
        if (ispreset) {
            this.getView().setEnable(false, "number");
        }
        // The reference check runs only when the form is not opened in ADDNEW status.
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            QFilter qFilter = new QFilter("stardardtype", "=", this.getModel().getDataEntity().getPkValue());
            if (QueryServiceHelper.exists("er_standard", qFilter)) {
                this.getView().setEnable(false, "dimension");
            }

        }
    }

}
