/*
 * Plugs into BillOpPlugin by supplying the audited invoice status as the target and a localized
 * audit label as the operation description.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;

/**
 * 审核业务单据: 发票状态更新为已审核
 */
public class BillAuditPlugin extends BillOpPlugin {

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.audited;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("审核", "BillAuditPlugin_0", "fi-er-opplugin", new Object[0]);
    }
}
