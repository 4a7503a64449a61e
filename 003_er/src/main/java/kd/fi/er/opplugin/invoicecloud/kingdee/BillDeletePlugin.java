/*
 * Handles deleting a business bill by running the base invoice-status update toward unused and
 * then asking InvoiceService to remove the link between the bill and its invoices. The deletion
 * request carries the bill's id and number plus the operation context held in inherited fields.
 * The status result returned to the caller holds only the error code of that unlink call.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 业务单据删除时将发票状态修改为未使用的操作插件
 */
public class BillDeletePlugin extends BillOpPlugin {
    private static Log logger = LogFactory.getLog(BillDeletePlugin.class);

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.unused;
    }

    @Override
    protected UpdateInvoiceStatusRespParam updateInvoiceStatus(
            DynamicObject dataEntity, String taxRegNum) throws Exception {
        // The base update runs first and its return value is discarded. The returned result
        // therefore reflects only the unlink call, never the base status update.
        super.updateInvoiceStatus(dataEntity, taxRegNum);
        DeleteInvoiceReqParam request = new DeleteInvoiceReqParam();
        BillOperationInfo billOperationInfo = new BillOperationInfo();
        // The operation info takes the bill's own id and number, and the entity name, icp id,
        // operation id and async flag come from fields inherited from BillOpPlugin.
        billOperationInfo.setBillId(dataEntity.getLong("id"));
        billOperationInfo.setBillNumber(dataEntity.getString("billno"));
        billOperationInfo.setBillMetadataNumber(billEntityName);
        billOperationInfo.setIcpId(icpId);
        billOperationInfo.setOperationId(operationId);
        billOperationInfo.setAsync(isAsyncOperation);
        // The organisation id is derived from getInvoiceOrgDO on the bill. The same lookup is
        // repeated as an argument of the unlink call below.
        billOperationInfo.setOrgId(ErCommonUtils.getPk(getInvoiceOrgDO(dataEntity)));
        request.setBillOperationInfo(billOperationInfo);
        DeleteInvoiceRespParam delRespParam = InvoiceService.getInstanceService()
                .deleteRelationBetweenInvoiceAndBill(
                        request,
                        dataEntity,
                        ErCommonUtils.getPk(getInvoiceOrgDO(dataEntity)), null);

        // Only the error code is carried over from the delete response, so any other detail in
        // that response is dropped here.
        UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
        result.setErrcode(delRespParam.getErrcode());
        return result;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("删除", "BillDeletePlugin_0",
                "fi-er-opplugin", new Object[0]);
    }
}
