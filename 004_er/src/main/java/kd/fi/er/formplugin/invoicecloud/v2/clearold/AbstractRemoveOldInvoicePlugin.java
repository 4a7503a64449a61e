/*
 * When a bill in status A or D loads with rows in the invoicemerge entry, afterLoadData shows an
 * OK-only confirm box whose callback id is "removeOldInvoice". confirmCallBack handles that id
 * only while the newer invoice cloud mode is off. It first collects serial numbers from
 * invoicemerge and invoiceentry and asks the invoice cloud to mark them unused. It then deletes
 * the related detail rows through the subclass hook, clears three entries, resets two summary
 * labels and saves the bill. The remote reset must succeed before anything local is removed.
 */
package kd.fi.er.formplugin.invoicecloud.v2.clearold;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 删除旧版本导入的发票数据
 */
public abstract class AbstractRemoveOldInvoicePlugin extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(AbstractRemoveOldInvoicePlugin.class);
    /**
     * Loads the localized body text for the confirm box under key
     * AbstractRemoveOldInvoicePlugin_0, with the Chinese text as the default.
     */
    private static String getMSG() {
        return ResManager.loadKDString("由于我们这次补丁对导入发票报销功能进行升级，升级后，历史暂存或审核不通过的报销单中导入的发票不能满足新模式下的发票管理需要，我们删除这些发票与费用明细信息。若这些发票仍需要报销，请您重新导入！",
                "AbstractRemoveOldInvoicePlugin_0", "fi-er-formplugin",
                new Object[0]);
    }

    /**
     * 费用明细信息与行程信息删除的实现方式
     */
    public abstract void deleteItemEntryWithInvoice();


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String actionId = messageBoxClosedEvent.getCallBackId();

        // 启用新版发票云则不删除单据发票数据
        if (StringUtils.equals(actionId, "removeOldInvoice") && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            IDataModel model = getModel();

            DynamicObject dataEntity = model.getDataEntity(true);

            DynamicObjectCollection invoiceMergeEntry = dataEntity.getDynamicObjectCollection("invoicemerge");

            // The whole bill and its invoicemerge rows are serialized to JSON and logged at warn
            // level before any deletion, keeping a record of the data being removed.
            String invoiceMergeJson = SerializationUtils.toJsonString(invoiceMergeEntry);
            String billJson = SerializationUtils.toJsonString(dataEntity);
            log.warn("清除老版本发票信息, 删除前的单据数据是:" + billJson);
            log.warn("老版本上的发票序列号是:" + invoiceMergeJson);
            // 同时收集invoicemerge与invoiceentry中的发票序列号, 统一重置为未使用
            Set<String> serialNosFromInvoiceMerge = dataEntity.getDynamicObjectCollection("invoicemerge").stream().map(invoiceMerge -> invoiceMerge.getString("serialno_merge")).collect(Collectors.toSet());

            Set<String> serialNosFromInvoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry").stream().map(invoiceEntry -> invoiceEntry.getString("serialno")).collect(Collectors.toSet());

            log.warn("即将重置发票为未使用serialNosFromInvoiceMerge>>>" + serialNosFromInvoiceMerge);
            log.warn("即将重置发票为未使用serialNosFromInvoiceEntry>>>" + serialNosFromInvoiceEntry);

            // With no serial numbers in either entry, the remote call is skipped and the code goes
            // straight to the local deletion.
            if (serialNosFromInvoiceMerge.size() > 0 || serialNosFromInvoiceEntry.size() > 0) {
                DynamicObject costCompanyDO = dataEntity.getDynamicObject("costcompany");
                // The cloud-side bill key and the bill's own billno are both passed to the status
                // update below.
                String billno_forCache = APIHelper.getBillNoCachedInCloud(dataEntity);

                Set<String> allSerialNos = Sets.newHashSet(serialNosFromInvoiceMerge);
                allSerialNos.addAll(serialNosFromInvoiceEntry);

                // For example, serial numbers {"S1", "S2"} become "S1,S2"; the order follows the
                // HashSet, so it is not fixed.
                String serialNosStr = StringUtils.join(allSerialNos, ",");

                log.warn("即将重置发票为未使用serialNosStr" + serialNosStr);

                // The invoice cloud configuration is chosen by the primary key of the bill's cost
                // company.
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
                // A failure or error reply in the remote reset is logged and the local deletion
                // and save are skipped, so the bill keeps its invoices and the prompt appears again
                // later.
                try {
                    if (!APIHelper.updateInvoiceStatus(config, InvoiceStatusEnum.unused, billno_forCache, serialNosStr, dataEntity.getString("billno")).isSuccess()) {
                        log.info("升级数据过程中发生异常: " + serialNosStr);
                        return;
                    }
                } catch (Exception e) {
                    log.info("升级数据过程中发生异常: " + serialNosStr);
                    log.error(e);
                    return;
                }
            }

            // 删除发票关联的明细数据
            deleteItemEntryWithInvoice();

            // 清除invoiceentry发票域中的数据
            model.deleteEntryData("invoiceentry");
            // 清除invoicemerge发票域中的数据
            model.deleteEntryData("invoicemerge");
            // 清除invoiceitementry与旧版本的明细域旧数据
            model.deleteEntryData("invoiceitementry");

            // 删除发票数量, 重置为 0
            Label countLab = this.getControl("lbl_invoicecount");

            // 删除发票总金额, 重置为 ￥0.00
            Label amountLab = this.getControl("lbl_totalamount");

            // Each label is reset only if the form has that control; a form without it simply
            // skips the reset.
            if (countLab != null) {
                countLab.setText("0");
            }

            if (amountLab != null) {
                amountLab.setText("\uffe50.00");
            }

            // Saving persists the cleared entries at once, so the old invoices do not come back on
            // the next load.
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        IDataModel model = getModel();
        String billStatus = (String) model.getValue("billstatus");
        // 对已暂存或审核不通过的历史数据删除老版本数据
        int oldInvoiceCount = model.getEntryRowCount("invoicemerge");
        // Only the invoicemerge row count triggers the prompt; a bill with rows in invoiceentry
        // alone is not prompted.
        if (Arrays.asList("A", "D").contains(billStatus) && oldInvoiceCount > 0) {
            // OK按钮的回调ID
            ConfirmCallBackListener callBack = new ConfirmCallBackListener("removeOldInvoice", this);
            getView().showConfirm(ResManager.loadKDString("数据升级", "AbstractRemoveOldInvoicePlugin_1", "fi-er-formplugin",
                    new Object[0]), getMSG(), MessageBoxOptions.OK, ConfirmTypes.Save, callBack);
        }
    }
}
