/*
 * PC plugin for the public reimbursement bill. When the bill opens from a "pur_invoice" parent as
 * a pushed bill still in status A, it fetches invoice data from the invoice entry by serial
 * number, or by download address if no serial numbers exist. It then imports those invoices
 * without expense items, links the expense and invoice rows, refreshes the validation summary and
 * queues a client callback that saves the bill. Invoice rows whose source is PurReceipt cannot be
 * deleted, and their number or address links open the stored download address.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.component.ImportInvoiceForPubWithoutItemService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.pool.reim.util.ReimBotpUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ImageUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForPubReimPCPlugin extends ImportInvoiceForDailyReimPCPlugin {

    private final static Log log = LogFactory.getLog(ImportInvoiceForPubReimPCPlugin.class);

    /**
     * The callback name is matched in clientCallBack. The save therefore runs when the client
     * calls back, not during afterBindData itself.
     */
    private static final String CALLBACK_SAVE = "CALLBACK_SAVE";

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView formView = this.getView();
        DynamicObject billDO = formView.getModel().getDataEntity();

        String sourceFormId = CommonServiceHelper.getParentViewFormId(formView);
        boolean fromPurReceipt = StringUtils.equals("pur_invoice", sourceFormId);
        if (fromPurReceipt) {
            // The push check needs the bill's primary key to be a Long.
            boolean isPush = ReimBotpUtils.isPush((Long) billDO.getPkValue(), "T_ER_PUBREIMBILL_TC");
            String billStatus = (String) getModel().getValue("billstatus");
            if (isPush && ErBillStatusEnum.A.toString().equals(billStatus)) {
                handleBillFromPurReceipt(e);
                // The save callback is queued even when handleBillFromPurReceipt returned early
                // because no invoice data was found.
                this.getView().addClientCallBack(CALLBACK_SAVE);
            }
        }
    }

    private void handleBillFromPurReceipt(EventObject e) {
        List<InvoiceVO> invoiceVOS = fetchInvoiceData();
        if (CollectionUtils.isEmpty(invoiceVOS)) {
            log.info("发票签收单下推后，没有获取到发票数据");
            return;
        }
        IInvoiceService service = getImportInvoiceWithoutItemService(invoiceVOS);
        service.process();

        // 发票分录和费用明细建立关联关系
        BillOfInvoice bill = BillOfInvoice.DailyReimburseBill;
        List<Long> expenseEntryIds = getEntryIds(bill.getExpenseEntryEntityName());
        List<Long> invoiceEntryIds = getEntryIds("invoiceentry");
        RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntryBy(this.getView(), bill, expenseEntryIds, invoiceEntryIds);

        // 刷新发票验证报告
        updateInvoiceValidateSummary();
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (e.getName().equals(CALLBACK_SAVE)) {
            this.getView().invokeOperation("save");
        }
    }

    private List<Long> getEntryIds(String entry) {
        DynamicObjectCollection entries = getModel().getEntryEntity(entry);
        // Rows whose primary key equals 0L are dropped. Every other key is cast to Long.
        return entries.stream().filter(expenseEntry -> !Objects.equals(expenseEntry.getPkValue(), 0L)).map(e -> (Long) e.getPkValue()).collect(Collectors.toList());
    }

    private List<InvoiceVO> fetchInvoiceData() {
        DynamicObject billDO = getModel().getDataEntity(true);
        // 提取序列号
        DynamicObjectCollection invoiceEntryDOs = billDO.getDynamicObjectCollection("invoiceentry");
        // Blank serial numbers are skipped and duplicates collapse into the set. For example, rows
        // with "A", "A" and "" give {"A"}.
        Set<String> serialNos = invoiceEntryDOs.stream().filter(e -> StringUtils.isNotBlank(e.getString("serialno"))).map(e -> e.getString("serialno")).collect(Collectors.toSet());

        log.info(String.format("发票信息分录上获取到的序列号：%s", String.join(",", serialNos)));
        if (CollectionUtils.isEmpty(serialNos)) {
            // 发票信息分录上没有序列号，通过 URL 地址列表，调用发票云接口，获取发票信息
            Set<String> urls = invoiceEntryDOs.stream().filter(e -> StringUtils.isNotBlank(e.getString("invaddr"))).map(e -> e.getString("invaddr")).collect(Collectors.toSet());
            log.info("发票信息分录上没有序列号，把 url 传给发票云获取发票信息：" + urls);
            // 拿到序列号
            serialNos = ImageUtils.fetchInvoiceData(urls, ErCommonUtils.getPk(getCompany()), "er_publicreimbursebill_" + billDO.getPkValue(), billDO.getString("billno"));
        }

        // If neither path yields serial numbers, an empty list is returned, and the caller logs
        // this and stops.
        if (CollectionUtils.isEmpty(serialNos)) {
            return Collections.emptyList();
        }

        // 批量查询发票
        return InvoiceService.getInstanceService().queryInvoicesBySerialNos(this, serialNos, getCostCompanyDO());
    }

    private IInvoiceService getImportInvoiceWithoutItemService(List<InvoiceVO> invoiceVOs) {
        // A fresh context is configured by buildInvoiceConfig before the fetched invoices are
        // placed into it.
        InvoiceContext invoiceContext = new InvoiceContext();
        buildInvoiceConfig(invoiceContext);
        invoiceContext.setInvoiceVOs(invoiceVOs);
        return new ImportInvoiceForPubWithoutItemService(invoiceContext, this.getView(), this.getModel(), this.getInvoiceCurrency());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // The parent's checks run first; this method can still cancel a deletion the parent
        // allowed.
        super.beforeDeleteRow(e);

        DynamicObject billDO = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = billDO.getDynamicObjectCollection("invoiceentry");
        String entityName = e.getEntryProp().getName();
        if (StringUtils.equals(entityName, "invoiceentry")) {
            // A single PurReceipt row among the selection cancels the whole deletion. For example,
            // deleting rows 1 and 2 where only row 2 came from PurReceipt removes neither.
            boolean isFromPurReceipt = Arrays.stream(e.getRowIndexs())
                    .mapToObj(index -> entryEntities.get(index))
                    .anyMatch(invoiceEntry -> StringUtils.equals(invoiceEntry.getString("invoicefrom"), InvoiceFrom.PurReceipt.getValue()));
            if (isFromPurReceipt) {
                this.getView().showTipNotification(ResManager.loadKDString("来源于采购商城的发票不允许删除。", "ImportInvoiceForPubReimPCPlugin_2", "fi-er-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        super.hyperLinkClick(hlcEvent);

        String filedName = hlcEvent.getFieldName();
        int rowIndex = hlcEvent.getRowIndex();
        if ("invoiceno".equals(filedName) || "invaddr".equals(filedName)) {
            // toString requires "invoicefrom" to be non-null on the clicked row.
            String invoiceFrom = this.getModel().getValue("invoicefrom", rowIndex).toString();
            // Only PurReceipt rows open the stored address. Links on other rows get only the
            // parent's handling.
            if (InvoiceFrom.PurReceipt.getValue().equals(invoiceFrom)) {
                Object url = this.getModel().getValue("invaddr", rowIndex);
                // A null or blank address shows a tip instead of opening a page.
                if (url != null && StringUtils.isNotBlank(url.toString())) {
                    this.getView().openUrl(url.toString());
                } else {
                    String tips = ResManager.loadKDString("发票下载地址为空，无法下载", "ImportInvoiceForPubReimPCPlugin_3", "fi-er-formplugin", new Object[]{});
                    this.getView().showTipNotification(tips);
                }
            }
        }
    }
}
