/*
 * Prepares apply bills for conversion into change bills. onPreparePropertys lists the fields the
 * operation loads. beforeExecuteOperationTransaction copies each approved amount of an apply bill
 * and of its expense rows into the matching ac-prefixed field. onAddValidators registers
 * ProjectBillValidator. Bills of other detail types pass through beforeExecuteOperationTransaction
 * unchanged.
 */
package kd.fi.er.opplugin.publicbiz.bill.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.validator.publicbiz.bill.project.ProjectBillValidator;

/**
 * @description: 公共业务申请单转变更单操作插件，处理单据金额相关数据
 */
public class PubBizApplyToChangeBillOp extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field read or written in beforeExecuteOperationTransaction appears in this list,
        // covering the header fields, the expenseentryentity collection and its row fields.
        e.getFieldKeys().add("detailtype");
        e.getFieldKeys().add("acapproveamount");
        e.getFieldKeys().add("acexpeapproveamount");
        e.getFieldKeys().add("acexpeapprovecurramount");
        e.getFieldKeys().add("actaxamount");
        e.getFieldKeys().add("acorientryamount");

        e.getFieldKeys().add("approveamount");
        e.getFieldKeys().add("expeapproveamount");
        e.getFieldKeys().add("expeapprovecurramount");
        e.getFieldKeys().add("taxamount");
        e.getFieldKeys().add("orientryamount");

        e.getFieldKeys().add("price");
        e.getFieldKeys().add("curprice");
        e.getFieldKeys().add("acprice");
        e.getFieldKeys().add("accurprice");
        e.getFieldKeys().add("expenseentryentity");

        e.getFieldKeys().add("availableamount");
        e.getFieldKeys().add("currexpenseamount");
        e.getFieldKeys().add("expenseamount");
        e.getFieldKeys().add("entrychangeableamount");
        e.getFieldKeys().add("wbsrcbilltype");
        e.getFieldKeys().add("wbsrcbillid");
        e.getFieldKeys().add("wbsrcbillno");


    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String detailType = dataEntity.getString("detailtype");
            // Only the two apply types get the copy, and they are matched without regard to case,
            // so BIZTYPE_APPLYBILL also matches.
            if (detailType.equalsIgnoreCase("biztype_applybill")
                    || detailType.equalsIgnoreCase("biztype_applyassetbill")) {
                // 需要将实批字段付值
                dataEntity.set("acapproveamount", dataEntity.get("approveamount"));
                // Each expense row copies six values as read: for example, taxamount 13 becomes
                // actaxamount 13 and price 100 becomes acprice 100.
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject entry : entrys) {
                    entry.set("actaxamount", entry.get("taxamount"));
                    entry.set("acorientryamount", entry.get("orientryamount"));
                    entry.set("acexpeapproveamount", entry.get("expeapproveamount"));
                    entry.set("acexpeapprovecurramount", entry.get("expeapprovecurramount"));
                    // 单价/含税单价
                    entry.set("acprice", entry.get("price"));
                    entry.set("accurprice", entry.get("curprice"));
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validation for this operation is delegated to ProjectBillValidator.
        e.addValidator(new ProjectBillValidator());
    }
}
