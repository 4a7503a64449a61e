/*
 * Handles invoices on the shared-service approval form. After data is bound, two toolbar items are
 * shown or hidden depending on whether the cost-bearing company has invoice cloud enabled, and the
 * invoice container is collapsed when there are no invoice rows. Deleting invoice rows is blocked
 * when any selected invoice is referenced by an expense item row. The import button either runs a
 * fixed serial-number query in dev configuration or opens the invoice selection page. Imported
 * invoices pass through a six-step service chain registered in processInvoiceVO. Ticking an
 * invoice's offset flag copies its tax amount into the offset amount.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 共享审批界面的发票处理插件.
 */

public class HandleInvoiceForSSCPluginV2 extends AbstractImportInvoiceForReimPCPlugin {

    private static final Log log = LogFactory.getLog(HandleInvoiceForSSCPluginV2.class);

    @Override
    protected String getCloseCallBackKey() {
        // Button key that the dev branch and the selection-page branch in itemClick both compare
        // against.
        return "importinvoice";
    }

    @Override
    public void afterBindData(final EventObject e) {
        // With no cost company, neither visibility call runs, so the two toolbar items keep
        // whatever visibility the form already had.
        final DynamicObject newCostCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");
        if (newCostCompanyDO != null) {
            // The primary key is cast to Long, so the company's pk must be a Long for this lookup
            // to work.
            final boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) newCostCompanyDO.getPkValue());
            if (invoiceIsEnabled) {
                log.info("共享审批界面: 该费用承担公司启用发票云了.");
                this.getView().setVisible(true, new String[]{"advcontoolbarap31", "advcontoolbarap22"});
            } else {
                log.info("共享审批界面: 该费用承担公司未启用发票云.");
                this.getView().setVisible(false, new String[]{"advcontoolbarap31", "advcontoolbarap22"});
            }
            log.info("共享审批界面,费用承担公司是: " + SerializationUtils.toJsonString(newCostCompanyDO));
        } else {
            log.info("共享审批界面,费用承担公司为空.");
        }
        // The container is collapsed only when the invoice entry has zero rows; a single row keeps
        // it expanded.
        final int invoiceCount = this.getModel().getEntryRowCount("invoiceentry");
        final AdvContainer invoiceHeadAdvCtn = this.getControl("invoice_entry_container");
        //有发票时展开发票容器,否则折叠
        if (invoiceCount > 0) {
            invoiceHeadAdvCtn.setCollapse(false);
        } else {
            invoiceHeadAdvCtn.setCollapse(true);
        }
    }

    @Override
    protected String getItemEntryEntityKey() {
        return "";
    }

    @Override
    protected Collection<DynamicObject> getAllItemEntryDOs() {
        return null;
    }

    @Override
    public void beforeDeleteRow(final BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        final int[] rowIndexs = e.getRowIndexs();
        final String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            final DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The rows chosen for deletion are looked up by position in this collection, so the
            // event's row indexes must match its order.
            final DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            //先找出来所有有费用项的发票.
            final Set<Long> invoiceHeadWithExpenseItemIds = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                    .filter(invoiceItem -> !Objects.equals(invoiceItem.getLong("itementryid"), 0L))
                    .map(invoiceItem -> invoiceItem.getLong("invoiceheadentryid")).collect(Collectors.toSet());
            //如果找到要删除的有费用项的发票
            final ArrayList<Object> notAllowDeleteInvoiceRowIndexs = Lists.newArrayList();
            // For example, if rows 0 and 2 are selected and only row 2's invoice id appears in an
            // item row with a non-zero itementryid, the list becomes [3].
            for (final int rowIndex : rowIndexs) {
                final DynamicObject invoiceHeadDO = invoiceHeadEntryDOs.get(rowIndex);
                final Object invoiceHeadId = invoiceHeadDO.getPkValue();
                if (invoiceHeadWithExpenseItemIds.contains(invoiceHeadId)) { //显示的行号从1开始
                    notAllowDeleteInvoiceRowIndexs.add(rowIndex + 1);
                }
            }
            if (!notAllowDeleteInvoiceRowIndexs.isEmpty()) {
                // One blocked row cancels the entire delete, including any selected rows that have
                // no expense item.
                e.setCancel(true);
                // Each blocked row is formatted as the localized "第n 行" and joined with commas;
                // for the list [3, 5] this gives "第3 行,第5 行".
                final String info = notAllowDeleteInvoiceRowIndexs.stream().map(i -> String.format(ResManager.loadKDString("第%1$s %2$s", "HandleInvoiceForSSCPluginV2_3", "fi-er-formplugin", new Object[0]), i,
                        ResManager.loadKDString("行", "HandleInvoiceForSSCPluginV2_1", "fi-er-formplugin", new Object[0]))).collect(Collectors.joining(","));
                this.getView().showMessage(String.format(ResManager.loadKDString("所选发票(%s)不是共享导入发票, 不能删除", "HandleInvoiceForSSCPluginV2_2", "fi-er-formplugin", new Object[0]), info));
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        // In dev configuration only the exact, case-sensitive key takes this branch, which parses
        // the result of a query for a fixed serial number and runs the import process directly.
        if (ErStdConfig.isDev() && itemKey.equals(this.getCloseCallBackKey())) {
            final QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            final String apiReturnJson = action.execute();
            try {
                final List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                this.executeProcess(invoiceVOs);
            } catch (final InvoiceCloudException e) {
                // A parse failure is only logged, so nothing is imported and the user sees no
                // message.
                log.error(e);
            }
        } else {
            // Outside dev configuration the key is compared without regard to case before the
            // selection page is opened.
            if (StringUtils.equalsIgnoreCase(itemKey, this.getCloseCallBackKey())) {
                this.showSelectedInvoicePage(this.getExtView());
            }
        }
    }

    @Override
    public void valiateAllInvoice() {

    }

    @Override
    public void valiateSelectedInvocie() {

    }

    /**
     * Each service is built against the same InvoiceContext, and the copy step receives the
     * invoice currency before it is registered.
     */
    @Override
    public void processInvoiceVO(final InvoiceContext invoiceContext) {
        //1、发票云处理
        final IInvoiceService beforeImportServiceImpl = this.getBeforeImportInvoiceServiceImpl(invoiceContext);
        //2、去除重复发票
        final IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        //3、预处理发票，设置导入状态、导入类型
        final IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
        //4、复制发票VO到BO
        final IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(this.getInvoiceCurrency());
        //5、发票抵扣
        final IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        //6、插入发票分录

        final IInvoiceService createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);
        // Services are registered in the numbered order: cloud handling, duplicate removal,
        // pre-handling, VO-to-entry copy, offset, then entry creation.
        this.addProcessServices(beforeImportServiceImpl);
        this.addProcessServices(removeDuplicateInvoiceService);
        this.addProcessServices(addInvoiceItemService);
        this.addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        this.addProcessServices(offsetAmountInvoiceService);
        this.addProcessServices(createInvoiceEntryServiceImpl);
    }

    /**
     * 处理完成后更新发票校验汇总.
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        // Refreshes the invoice validation summary once processing finishes, instead of updating
        // the view row by row.
        this.updateInvoiceValidateSummary();
    }

    @Override
    public boolean isPc() {
        // Always reports a PC client, whatever client is actually in use.
        return true;
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return null;
    }

    @Override
    public String getCustomeEventName() {
        return "";
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(final InvoiceContext invoiceContext) {
        return null;
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();

        if (StringUtils.equals(name, "offset_invoice")) {
            // Only the first entry of the change set is read, so the row and new value come from
            // that single change.
            final int rowIndex = e.getChangeSet()[0].getRowIndex();
            final Boolean isOffset = (Boolean) e.getChangeSet()[0].getNewValue();
            BigDecimal offsetAmount = BigDecimal.ZERO;
            if (isOffset) {
                // For example, ticking the flag on a row whose taxamount_invoice is 13.00 sets
                // offsetamount to 13.00, and unticking it resets the value to 0.
                offsetAmount = (BigDecimal) this.getModel().getValue("taxamount_invoice", rowIndex);
            }
            this.getModel().setValue("offsetamount", offsetAmount, rowIndex);
        }

    }

    @Override
    public void deleteItemWhenEntryIdIn(final Set<Long> needDelItemEntryId) {

    }

    @Override
    public void adjuestItemEntryAfterInvoiceDel(final Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {

    }
}
