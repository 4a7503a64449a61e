/*
 * Handles saving invoices added to a bill after the fact, with the base class moving the invoice
 * status to audited. A validator checks each bill's approved expense amounts against its invoices
 * when the company's system parameter does not allow amounts above the invoice. currenBillType and
 * getAmount pick the bill category and the amount field that check uses. For the saveinvoice
 * operation, HeadInvoiceStatusUtil.needScanSetting is applied to each bill inside the transaction.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.util.HeadInvoiceStatusUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 补票保存单据: 发票状态更新为已审核
 */
public class BillSupplementSavePlugin extends BillOpPlugin {

    private static final Log logger = LogFactory.getLog(BillSupplementSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // 校验费用承担公司
        fieldKeys.add("company");
        //核定金额与发票金额校验
        fieldKeys.add("expenseentryentity.expeapproveamount");
        fieldKeys.add("entryentity.orientryappamount");
        fieldKeys.add("invoiceitementry");
        fieldKeys.add("invoiceitementry.totalamount");
        fieldKeys.add("invoiceitementry.itementryid");
        fieldKeys.add("invoiceitementry.invoiceheadentryid");
        fieldKeys.add("invoiceandexpense");
        fieldKeys.add("invoiceandexpense.expenseentryid");
        fieldKeys.add("invoiceandexpense.invoiceentryid");
        fieldKeys.add("invoiceentry.totalamount");
        fieldKeys.add("imageno");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("company");
        fieldKeys.add("billno");
        fieldKeys.add("is_all_einvoice");
        fieldKeys.add("noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("expenseentryentity");
        fieldKeys.add("tripentry");
        fieldKeys.add("entryentity");
        fieldKeys.add("invoiceentry");
        fieldKeys.add("invoicetype");
        fieldKeys.add("expenseitem");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("itemfrom");
        fieldKeys.add("invoicefrom");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("settlementtype");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObject company = bill.getDynamicObject("company");
                    // A bill without a company is skipped without an error, because the
                    // over-invoice parameter is read per company.
                    if (company == null) {
                        continue;
                    }
                    final Long companyId = (Long) company.getPkValue();
                    DynamicObjectCollection invoiceItemEntryDOs = bill.getDynamicObjectCollection("invoiceitementry");
                    // Bills with no invoice item entries have nothing to compare and pass the
                    // check.
                    if (invoiceItemEntryDOs.isEmpty()) {
                        continue;
                    }

                    Boolean allowOver = SystemParamterUtil.isAmountOverInvoice(companyId);//系统参数是否允许超发票
                    //不允许超发票时校验核定金额
                    if (!allowOver) {
                        InvoiceUtils.BillEntityType type = currenBillType(bill.getDynamicObjectType().getName());
                        if (type != null) {
                            // For daily and public reimbursements the field is expeapproveamount,
                            // and for trip reimbursements it is orientryappamount. Each message
                            // returned by checkKeyAmount becomes a separate non-fatal error on the
                            // bill.
                            List<String> results = InvoiceUtils.checkKeyAmount(bill, type, getAmount(bill.getDynamicObjectType().getName()), ResManager.loadKDString("核定金额", "BillSupplementSavePlugin_1", "fi-er-opplugin", new Object[0]));
                            for (String result : results) {
                                this.addErrorMessage(dataEntity, result);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the saveinvoice operation key gets the scan-setting step. Other keys get just the
        // base transaction handling.
        if ("saveinvoice".equals(e.getOperationKey())) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dynamicObject : dataEntities) {
                // 保存后的处理
                HeadInvoiceStatusUtil.needScanSetting(dynamicObject);
            }
        }
    }

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.audited;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("保存后补发票", "BillSupplementSavePlugin_0", "fi-er-opplugin", new Object[0]);
    }

    /**
     * Maps the entity name to a bill category by testing daily, then public, then trip, and the
     * first match wins. Any other entity yields null, which makes the validator skip the amount
     * check.
     */
    protected InvoiceUtils.BillEntityType currenBillType(String entityId) {
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return InvoiceUtils.BillEntityType.DailyReimburse;
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return InvoiceUtils.BillEntityType.PublicReimburse;
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return InvoiceUtils.BillEntityType.TripReimburse;
        } else {
            return null;
        }
    }

    /**
     * Returns the approved-amount field name for the same three categories tested in the same
     * order as currenBillType. The validator calls it only after currenBillType has matched, so
     * the final fallback is not reached from there.
     */
    protected String getAmount(String entityId) {
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return "expeapproveamount";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "expeapproveamount";
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return "orientryappamount";
        }
        return "";
    }

}
