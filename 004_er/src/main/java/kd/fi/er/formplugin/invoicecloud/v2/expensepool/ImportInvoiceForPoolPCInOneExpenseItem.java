/*
 * Form plugin for an expense-pool bill on PC that imports invoices into one expense item and rolls
 * them up into the bill's header fields. It builds on the daily-reimbursement import plugin. A
 * toolbar click opens the invoice selection page. In dev config, the click instead fetches test
 * invoice JSON and runs the import directly. processInvoiceVO registers a chain of invoice
 * services. After they finish, reCalcField derives amounts, tax, goods name, trip cities and
 * invoice numbers from the invoice and invoice-item entries, and updateInvoiceLabel shows the
 * invoice count and total. Deleting invoice rows first removes their linked item rows. Changing
 * the cost company shows or hides the invoice UI and re-validates each VAT row's buyer name and
 * tax number.
 */
package kd.fi.er.formplugin.invoicecloud.v2.expensepool;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpensePoolByItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpensePoolItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.servicehelper.AdminDivisionServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCInOneExpenseItem;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForPoolPCInOneExpenseItem extends ImportInvoiceForDailyReimPCInOneExpenseItem {
    /**
     * Logger for failures while parsing or processing invoices in the dev-mode import path.
     */
    private static final Log log = LogFactory.getLog(ImportInvoiceForPoolPCInOneExpenseItem.class);
    /**
     * Toolbar item key that triggers the same import handling as the close-callback key.
     */
    private static final String IMPORTNOTCREATEITEM = "importnotcreateitem";
    /**
     * Control key of the label that shows how many invoices are in the invoice entry.
     */
    private static final String TOTALTICKETMOUNTLABEL = "totalticketmountlabel";

    @Override
    public void registerListener(EventObject e) {
        // Parent listeners are registered first; the checks below add listeners only when the
        // control exists on this form.
        super.registerListener(e);
        if (getControl("tbmain") != null) {
            addItemClickListeners("tbmain", "advcontoolbarap22");
        }
        // Hyperlink clicks on the invoice grid go to hyperLinkClick below, which opens the invoice
        // viewer for the invoiceno column.
        if (getControl("invoiceentry") != null) {
            ((EntryGrid) this.getControl("invoiceentry")).addHyperClickListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // In dev config, both import keys skip the selection page: a QueryBySerialNoAction built
        // with "test" returns JSON, which is parsed and passed straight to executeProcess.
        if (ErStdConfig.isDev() && (itemKey.equals(getCloseCallBackKey()) || itemKey.equals(IMPORTNOTCREATEITEM))) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();
            List<InvoiceVO> invoiceVOs = null;
            try {
                invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
            }
            return;
        }

        // Outside dev config, either key opens the invoice selection page; the comparison here
        // ignores case, unlike the dev-mode branch.
        if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())
                || StringUtils.equalsIgnoreCase(itemKey, IMPORTNOTCREATEITEM)) {
            this.showSelectedInvoicePage(this.getExtView());
        }

    }

    /**
     * Builds each processing service over the shared InvoiceContext, then registers them in a
     * fixed sequence at the end of the method.
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IDataModel model = this.getModel();

        IInvoiceService removeDuplicateInvoiceService =
                this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);

        IInvoiceService addInvoiceItemService =
                this.getPreHandleInvoiceServiceImpl(invoiceContext);

        // 1.VO ==> BO
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(
                invoiceContext,
                this.getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(getInvoiceCurrency());
        // 2.核销金额重新计算
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        // 3.费用项目映射（依赖）
        IInvoiceService mappingExpenseOrTripItemInvoiceService = this.getMappingItemImpl(invoiceContext);
        // 6.发票合并
        // 构建费用单据明细主键
        Long expenseOrTripItemEntryId = ErCommonUtils.getPk(getModel().getDataEntity().getPkValue());
        // 若为新增报销单，报销单ID为0
        if (expenseOrTripItemEntryId == null || expenseOrTripItemEntryId == 0) {
            expenseOrTripItemEntryId = ORM.create().genLongId(this.getView().getEntityId());
        }
        // The id is written to the model before the merge service is built, so the merge service
        // and the bill carry the same key.
        getModel().setValue("id", expenseOrTripItemEntryId);
        IInvoiceService mergeInvoiceServiceImpl = new MergeInvoicesInOneServiceImpl(invoiceContext, expenseOrTripItemEntryId, getModel());
        ((MergeInvoicesInOneServiceImpl) mergeInvoiceServiceImpl).setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());

        // 8.更新界面数据(增量)
        IInvoiceService incremetalServiceImpl = new CreateExpensePoolByItemEntryServiceImpl(invoiceContext, model);

        //9.发票更新界面
        CreateInvoiceServiceI createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);

        // 10. 消费明细更新界面
        IInvoiceService createExpenseOrTripItemService = this.getCreateExpenseOrTripItemService(invoiceContext);
        // Registration order: dedupe, pre-handle, VO-to-BO copy, offset amounts, item mapping,
        // merge, incremental page update, invoice entry creation, expense item creation.
        addProcessServices(removeDuplicateInvoiceService);
        addProcessServices(addInvoiceItemService);
        addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        addProcessServices(offsetAmountInvoiceService);
        addProcessServices(mappingExpenseOrTripItemInvoiceService);
        addProcessServices(mergeInvoiceServiceImpl);
        addProcessServices(incremetalServiceImpl);
        addProcessServices(createInvoiceEntryServiceImpl);
        addProcessServices(createExpenseOrTripItemService);
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // After processing, the header summary fields are rebuilt from the current entries rather
        // than patched.
        reCalcField();
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        // The parent's view update runs first; then the count and total labels are refreshed from
        // the invoice entry.
        super.loadAfterProcessUpdateView();
        updateInvoiceLabel();
    }

    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Duplicate removal is built against the current form model.
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // Passes isOrgOffset so item-entry creation knows whether the organization offsets input
        // tax.
        return new CreateExpensePoolItemEntryServiceImpl(invoiceContext, this.getModel(), isOrgOffset());
    }

    /**
     * Mapping runs against the bill type from getBillType, so a subclass can map to another item
     * type by overriding that method alone.
     */
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingItemWithOrgInvoiceServiceImp(
                invoiceContext,
                this.getBillType(),
                this.getModel().getDataEntity(true));
    }

    /**
     * Overridable hook; here it always selects expense-item mapping.
     */
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(
                invoiceContext);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only invoice-entry deletions trigger recalculation. Their item rows were already removed
        // in beforeDeleteRow, so the sums see consistent data.
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            // 删除发票时更新总发票张数和总金额
            updateInvoiceLabel();
            reCalcField();
        }
    }

    /**
     * 新增或删除发票后，重新计算金额汇总等字段
     */
    private void reCalcField() {
        // Both flags are read once at the start. isOrgOffset is applied only at the end, where it
        // can zero the tax fields set earlier.
        final boolean isOrgOffset = isOrgOffset();
        final boolean isImportNonDeductionTaxAmout = isNonOffsetImportTaxAmout();
        IDataModel model = this.getModel();
        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceItemEntryDOs = model.getEntryEntity("invoiceitementry");
        // 1.计算税率（利用invoiceItemEntry）
        BigDecimal taxRate = BigDecimal.ZERO;
        Set<BigDecimal> taxRates = invoiceItemEntryDOs.stream()
                .map(entry -> entry.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
        // The rate is used only when every item row shares one rate. For example, items at 0.06
        // and 0.06 give 0.06, while 0.06 and 0.13 give 0. A null rate counts as its own value in
        // the set.
        if (taxRates.size() == 1) {
            taxRate = taxRates.iterator().next();
        }
        // 2.抵扣税额
        BigDecimal taxAmount = invoiceEntryDOs.stream()
                .map(entry -> entry.getBigDecimal("taxamount_invoice"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // When non-deductible tax is not imported, only item rows chosen by getOffsetInvoiceItem
        // contribute their tax. If any item is not offset, the single rate found above is also
        // dropped to zero.
        if (!isImportNonDeductionTaxAmout) {
            // 税额为参与抵扣的发票明细税额之和，明细未全部抵扣时税率置零
            taxAmount = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItemEntryDOs)
                    .map(entry -> entry.getBigDecimal("invoiceitemtaxamout"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            boolean allOffset = InvoiceOffsetUtils.isInvoiceItemAllOffset(invoiceItemEntryDOs);
            if(!allOffset){
                taxRate = BigDecimal.ZERO;
            }
        }
        // 3.总金额
        BigDecimal totalAmount = invoiceEntryDOs.stream()
                .map(entry -> entry.getBigDecimal("totalamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // Airport construction fees are summed into their own field and are not subtracted from
        // the tax-exclusive amount.
        BigDecimal airportConstruAmount = invoiceEntryDOs.stream()
                .map(entry -> entry.getBigDecimal("invoiceairportconstfee"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // 4.不含税金额
        BigDecimal excludeTaxAmount = totalAmount.subtract(taxAmount);

        // 设置字段值
        model.setValue("expenseamount", totalAmount);
        model.setValue("airportconstructionfee", airportConstruAmount);
        // The rate is stored as a percentage, so 0.06 becomes 6.00.
        model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100)));
        model.setValue("taxamount", taxAmount);
        model.setValue("orientryamount", excludeTaxAmount);

        // 5.费用名称，取第一张发票明细中任一条非空的商品名称
        DynamicObject firtInvoiceItemDO; // 发票明细
        // The first invoice is row 0 of the invoice entry. Its items are the item rows whose
        // invoiceheadentryid equals that row's primary key.
        DynamicObject firstInvoiceDO = null;
        List<DynamicObject> firstInvoiceItems = null;
        if (invoiceEntryDOs.size() >= 1) {
            firstInvoiceDO = invoiceEntryDOs.get(0);
            Long firstInvoiceEntryId = (Long) firstInvoiceDO.getPkValue();
            firstInvoiceItems = invoiceItemEntryDOs.stream()
                    .filter(entry -> Objects.equals(firstInvoiceEntryId, entry.getLong("invoiceheadentryid")))
                    .collect(Collectors.toList());
        }
        // Picks any item of the first invoice with a non-blank goods name; with no invoices or no
        // such item, the result is null.
        firtInvoiceItemDO = (firstInvoiceItems == null) ? null : firstInvoiceItems.stream()
                .filter(entry -> StringUtils.isNotBlank(entry.getString("goodsname")))
                .findAny()
                .orElse(null);
        String goodName = "";
        Long goodCodeId = null;
        if (firtInvoiceItemDO != null) {
            goodName = firtInvoiceItemDO.getString("goodsname");
            String goodsCode = firtInvoiceItemDO.getString("goodscode");
            // The item's goods code is matched against mergecode in er_taxclasscode. With no
            // match, taxclasscode is left null.
            DynamicObject taxClassCodeDO = BusinessDataServiceHelper.loadSingleFromCache(
                    "er_taxclasscode", "id", new QFilter[]{new QFilter("mergecode", "=", goodsCode)});
            goodCodeId = taxClassCodeDO == null ? null : (Long) taxClassCodeDO.getPkValue();
        }
        // Both fields are always written, so with no invoices the name is cleared to "" and the
        // tax class to null.
        model.setValue("expensegoodsname", goodName);
        model.setValue("taxclasscode", goodCodeId);

        // 6. 设置开始-结束城市
        Long startCityId = null;//第一个城市
        Long destCityId = null;//最后一个城市
        Date startDate = null;//第一张差旅发票的开票日期
        // Only vehicle-type invoices that have an invoice date are used, sorted by ascending date.
        // The start city comes from the earliest invoice and the destination from the latest.
        Set<String> vehicleInvoiceTypes = InvoiceTypeComboBoxUtil.loadVehicleInvoiceTypes();
        List<DynamicObject> vehicleInvoiceEntryDOs = invoiceEntryDOs.stream()
                .filter(entry -> vehicleInvoiceTypes.contains(entry.getString("invoicetype"))
                        && entry.getDate("invoicedate") != null)
                .collect(Collectors.toList());
        vehicleInvoiceEntryDOs.sort(Comparator.comparing(vehicleInvoice -> vehicleInvoice.getDate("invoicedate")));
        if (!vehicleInvoiceEntryDOs.isEmpty()) {
            DynamicObject firstTripDO = vehicleInvoiceEntryDOs.get(0);
            DynamicObject lastTripDO = vehicleInvoiceEntryDOs.get(vehicleInvoiceEntryDOs.size() - 1);
            String startCity = firstTripDO.getString("istartcity");
            String destCity = lastTripDO.getString("idestcity");

            // One trailing localized city suffix is cut and every localized
            // special-administrative-region phrase is removed, so the names can be looked up as
            // plain city names.
            startCity = startCity.endsWith(ResManager.loadKDString("市", "ImportInvoiceForPoolPCInOneExpenseItem_2", "fi-er-formplugin")) ?
                    startCity.substring(0, startCity.length() - 1) : startCity;
            destCity = destCity.endsWith(ResManager.loadKDString("市", "ImportInvoiceForPoolPCInOneExpenseItem_2", "fi-er-formplugin")) ?
                    destCity.substring(0, destCity.length() - 1) : destCity;
            startCity = startCity.replace(ResManager.loadKDString("特别行政区", "ImportInvoiceForPoolPCInOneExpenseItem_3", "fi-er-formplugin"), "");
            destCity = destCity.replace(ResManager.loadKDString("特别行政区", "ImportInvoiceForPoolPCInOneExpenseItem_3", "fi-er-formplugin"), "");

            // The first city found for each name is used; with no match, that id stays null.
            List<DynamicObject> startCityDOs = AdminDivisionServiceHelper.getCityByName(startCity);
            List<DynamicObject> endCityDOs = AdminDivisionServiceHelper.getCityByName(destCity);
            if (!startCityDOs.isEmpty()) {
                startCityId = (Long) startCityDOs.get(0).getPkValue();
            }
            if (!endCityDOs.isEmpty()) {
                destCityId = (Long) endCityDOs.get(0).getPkValue();
            }
            // The start date is the earliest vehicle invoice's date; with no vehicle invoices, the
            // start date and both cities are written as null.
            startDate = firstTripDO.getDate("invoicedate");
        }
        model.setValue("tripfrom", startCityId);
        model.setValue("tripto", destCityId);
        // The trip city field gets the same value as the destination city.
        model.setValue("tripcityfield", destCityId);
        model.setValue("startdate", startDate);
        //差旅人
        String passenger = invoiceEntryDOs.stream()
                .filter(entry -> vehicleInvoiceTypes.contains(entry.getString("invoicetype")) && StringUtils.isNotBlank(entry.getString("passengername")))
                .map(entry -> entry.getString("passengername"))
                .findFirst()
                .orElse("");
        model.setValue("trippassenger", passenger);

        // 7.发票代码
        String invoiceCodeUnion = invoiceEntryDOs.stream()
                .map(entry -> entry.getString("invoicecode"))
                .collect(Collectors.joining(","));
        model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceCodeUnion));
        // 8.发票号码
        String invoiceNoUnion = invoiceEntryDOs.stream()
                .map(entry -> entry.getString("invoiceno"))
                .collect(Collectors.joining(","));
        model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceNoUnion));
        // 9.发票总张数
        model.setValue("invoicetotalcount", invoiceEntryDOs.size());

        // 处理非可抵扣进项税发票导入
        if (!isOrgOffset) {
            model.setValue("taxrate", BigDecimal.ZERO);
            model.setValue("taxamount", BigDecimal.ZERO);

        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Runs before invoice rows are removed, while their row indexes still map to the rows
        // being deleted, so the linked item rows can be found by invoice primary key.
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            int[] rowIndexs = e.getRowIndexs();
            if (rowIndexs != null && rowIndexs.length > 0) {
                //根据行号得到发票id
                IDataModel model = this.getModel();
                DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
                // An empty invoice entry has nothing to map the indexes to, so the method returns
                // early.
                if (invoiceEntry.size() == 0) {
                    return;
                }
                // Rows whose primary key is 0 are left out, so item rows linked to head id 0 are
                // not removed here.
                Set<Long> invoiceEntryIds = Arrays.stream(rowIndexs)
                        .mapToObj(index -> invoiceEntry.get(index))
                        .map(entry -> (Long) entry.getPkValue())
                        .filter(id -> !Objects.equals(id, 0L))
                        .collect(Collectors.toSet());
                // 得到待删除明细
                DynamicObjectCollection invoiceItemDOs = model.getEntryEntity("invoiceitementry");
                List<Integer> needDeleteInvoiceItemEntryRowIndexs =
                        Lists.newArrayListWithCapacity(invoiceItemDOs.size());
                // 若存在发票行的Id在待删除Id中，则将该发票明细行删除
                for (int i = 0; i < invoiceItemDOs.size(); i++) {
                    if (invoiceEntryIds.contains(
                            invoiceItemDOs.get(i).getLong("invoiceheadentryid"))) {
                        needDeleteInvoiceItemEntryRowIndexs.add(i);
                    }
                }

                // The item rows are deleted inside the model's beginInit/endInit block rather than
                // as an ordinary edit. Nothing is called when no item row matches.
                if (!needDeleteInvoiceItemEntryRowIndexs.isEmpty()) {
                    model.beginInit();
                    model.deleteEntryRows("invoiceitementry", needDeleteInvoiceItemEntryRowIndexs.stream()
                            .mapToInt(Integer::intValue)
                            .toArray());
                    model.endInit();
                }

            }

        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Labels are refreshed once the data is bound, so a loaded bill shows its invoice count
        // and total at once.
        super.afterBindData(e);
        updateInvoiceLabel();
    }

    /**
     * Shows the invoice count and the formatted sum of totalamount. Either label may be absent
     * from the form, so each is null-checked before it is set.
     */
    private void updateInvoiceLabel() {
        IDataModel dataModel = this.getModel();
        Label totalencashamountlabel = (Label) this.getControl("totalencashamountlabel");
        Label totalticketmountlabel = (Label) this.getControl(TOTALTICKETMOUNTLABEL);

        DynamicObjectCollection collection = dataModel.getEntryEntity("invoiceentry");
        BigDecimal sumtotal = BigDecimal.ZERO;
        for (DynamicObject o : collection) {
            sumtotal = sumtotal.add(o.getBigDecimal("totalamount"));
        }

        // Without a currency, the amount has no sign and uses precision 4; otherwise, the
        // currency's sign and amtprecision are used.
        String currencySign = ""; // 默认没有币种
        int amountPrecition = 4; // 默认金额精度4
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        if (currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision");
        }
        int ticketSize = collection.size();
        if (null != totalticketmountlabel) {
            totalticketmountlabel.setText(String.valueOf(ticketSize));
        }
        String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, sumtotal, amountPrecition);
        if (null != totalencashamountlabel) {
            totalencashamountlabel.setText(amountStr);
        }
    }

    /**
     * 点击发票号码查看发票
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        super.hyperLinkClick(hlcEvent);
        String fieldName = hlcEvent.getFieldName();
        int rowIndex = hlcEvent.getRowIndex();
        // Only the invoiceno column of rows imported from the invoice cloud opens the viewer;
        // other rows and columns do nothing beyond the parent's handling.
        if (StringUtils.equals(fieldName, "invoiceno")) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            String invoiceFrom = (String) getModel().getValue("invoicefrom", rowIndex);
            if (StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())) {
                DynamicObjectCollection invoiceMergeEntryDOs = new DynamicObjectCollection();
                // The merge entry is optional on the entity type. Its property is checked first,
                // and an empty collection is used when it is missing.
                boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoicemerge");
                if (hasInvoiceMergeEntry) {
                    invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
                }
                // The list holds the clicked row's serial number plus every serialno_merge from
                // merge rows whose keyserialno equals it, so the merged invoices are shown
                // together.
                String serialNo = (String) getModel().getValue("serialno", rowIndex);
                List<String> serialNos = Lists.newArrayList(serialNo);
                Set<String> serialNosFromInvoiceMergeEntry =
                        invoiceMergeEntryDOs.stream()
                                .filter(invoiceMerge -> StringUtils.equals(invoiceMerge.getString("keyserialno"), serialNo))
                                .map(invoiceMerge -> invoiceMerge.getString("serialno_merge"))
                                .collect(Collectors.toSet());
                serialNos.addAll(serialNosFromInvoiceMergeEntry);
                this.showInvoiceList(serialNos);
            }
        }
    }

    /**
     * 发票展示
     */
    @Override
    public void showInvoiceList(List<String> serialNos) {
        // 去除空白项
        serialNos.removeIf(serialNo -> StringUtils.isBlank(serialNo));
        // Without a tax registration number, the viewer is not opened and the user is asked to set
        // up the organization's invoice cloud config.
        String taxRegNum = this.getTaxRegNum();
        if (StringUtils.isBlank(taxRegNum)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先维护组织的发票云配置", "ImportInvoiceForPoolPCInOneExpenseItem_4", "fi-er-formplugin"));
            return;
        }
        // 查看发票
        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, getModel(), serialNos, ErCommonUtils.getPk(this.getCostCompanyDO()));
    }

    @Override
    protected boolean isUseExpenseDate() {
        // Always answers true to the parent's hook.
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        // Only the first entry of the change set is read. Clearing the company to null changes
        // neither visibility nor the invoice data.
        if (StringUtils.equals(property.getName(), "costcompany")) {
            ChangeData changeData = e.getChangeSet()[0];
            Object newCostCompanyDO = changeData.getNewValue();
            if (newCostCompanyDO != null) {
                // Visibility and validation are updated first; then InvoiceUtils.refresh runs with
                // the new company's primary key.
                this.updateImportInvoiceAfterEnableOrDisable();
                InvoiceUtils.refresh(this.getModel(), (Long) ((DynamicObject) newCostCompanyDO).getPkValue());
            }
        } else if (StringUtils.equals(property.getName(), "currency")) {
            // A currency change only alters the sign and precision of the total label, so only the
            // labels are refreshed.
            this.updateInvoiceLabel();
        }

    }

    private void updateImportInvoiceAfterEnableOrDisable() {
        // With a config for the cost company, the invoice controls are shown and the existing rows
        // are re-validated. Without one, the controls are hidden and every invoice row is deleted.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO()));
        if (config != null) {
            this.getView().setVisible(true, new String[]{"selectinvoiceallinone", "invoice_entry_container"});
            this.updateInvoiceValidateInfo(ErCommonUtils.getPk(this.getCostCompanyDO()));
        } else {
            this.getView().setVisible(false, new String[]{"selectinvoiceallinone", "invoice_entry_container"});
            int invoiceCount = getModel().getEntryRowCount("invoiceentry");
            if (invoiceCount > 0) {
                // range(0, count) covers every row index, so the whole invoice entry is cleared.
                getModel().deleteEntryRows("invoiceentry", IntStream.range(0, invoiceCount).toArray());
            }

        }

    }

    /**
     * Writes the buyer-check flags and message on each VAT invoice row. Nothing is done when
     * isEnableXhInvoiceCloud is on or the company has no config.
     */
    protected void updateInvoiceValidateInfo(Long companyId) {
        //星瀚开关打开,不校验
        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            return;
        }
        String result = ErStdConfig.get("invoicecloud.configpattern");

        InvoiceCloudCfgBO cfgbo = KingdeeInvoiceCloudConfig.getConfig(companyId);
        if (cfgbo == null) {
            return;
        }

        String companyName = KingdeeInvoiceCloudConfig.getCompanyNameBy(companyId);
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum(companyId);
        List<String> companyNames = Lists.newArrayList();
        List<String> taxRegNums = Lists.newArrayList();
        // A name holding "=" carries several companies, and the tax numbers are split the same way
        // into index-aligned lists. For example, names "A=B" with numbers "1=2" give [A, B] and
        // [1, 2], with signs removed from the names.
        if (companyName != null && companyName.contains("=")) {
            companyNames = Arrays.asList(companyName.split("=")).stream().map(name -> InvoiceUtils.removeSign(name)).collect(Collectors.toList());
            taxRegNums = Arrays.asList(taxRegNum.split("="));
        }
        IDataModel model = this.getModel();
        int invoiceCount = model.getEntryRowCount("invoiceentry");
        for (int rowIndex = 0; rowIndex < invoiceCount; rowIndex++) {
            String invoiceType = (String) model.getValue("invoicetype", rowIndex);
            // Only VAT invoice types are validated; rows of other types keep their current flags
            // and message.
            if (InvoiceUtils.VATINVOICE.contains(invoiceType)) {
                // Group validation is used only when the config pattern is "2" and more than one
                // company name was split out. Otherwise, org validation runs against the unsplit
                // name and number strings.
                if (StringUtils.isNotEmpty(result) && StringUtils.equals(result.trim(), "2") && companyNames.size() > 1) {
                    this.groupValidate(model, rowIndex, companyNames, taxRegNums);
                } else {
                    this.orgValidate(model, rowIndex, companyName, taxRegNum);
                }
            }
        }

    }

    /**
     * Checks a row's buyer against the listed companies by exact name and tax number at the same
     * index. Flags are "1" for pass, "0" for fail and " " for not checked.
     */
    private void groupValidate(IDataModel model, int rowIndex, List<String> companyNames, List<String> taxRegNums) {
        String buyerCompanyName = (String) model.getValue("buyerorgname", rowIndex);
        String buyerTaxNo = (String) model.getValue("buyertaxno", rowIndex);
        String personalInvoice = (String) model.getValue("personalinvoice", rowIndex);
        String passVerifyBuyerName = " ";
        String passVerifyBuyerTaxNo = " ";
        StringBuilder validateMsg = new StringBuilder();
        if (StringUtils.isNotBlank(buyerCompanyName)) {
            buyerCompanyName = InvoiceUtils.removeSign(buyerCompanyName);
            // A name match sets the name flag. The loop stops only when the tax number at that
            // index also matches, so a duplicate name later in the list can still supply the tax
            // match. For example, with [A, B] and [1, 2], buyer B with number 2 passes both at
            // index 1.
            for (int i = 0; i < companyNames.size(); i++) {
                String companyName = companyNames.get(i);
                if (StringUtils.equals(companyName, buyerCompanyName)) {
                    passVerifyBuyerName = "1";
                    if (StringUtils.equals(taxRegNums.get(i), buyerTaxNo)) {
                        passVerifyBuyerTaxNo = "1";
                        break;
                    }
                }
            }
            // For a personal invoice, both flags are reset to " " and no message is added, even if
            // a match was found.
            if (StringUtils.equals(personalInvoice, "1")) {
                passVerifyBuyerName = " ";
                passVerifyBuyerTaxNo = " ";
            } else {
                // With no name match, both flags fail and one combined message is added; a name
                // match with no tax match fails only the tax flag.
                if (!StringUtils.equals(passVerifyBuyerName, "1")) {
                    passVerifyBuyerName = "0";
                    passVerifyBuyerTaxNo = "0";
                    validateMsg.append(ResManager.loadKDString("发票抬头与企业抬头不一致,发票税号与企业税号不一致", "ImportInvoiceForPoolPCInOneExpenseItem_0",
                            "fi-er-formplugin"));
                }
                if (StringUtils.equals(passVerifyBuyerName, "1")) {
                    if (!StringUtils.equals(passVerifyBuyerTaxNo, "1")) {
                        passVerifyBuyerTaxNo = "0";
                        validateMsg.append(ResManager.loadKDString("发票税号与企业税号不一致", "ImportInvoiceForPoolPCInOneExpenseItem_1",
                                "fi-er-formplugin"));
                    }
                }
            }
        }
        // With a blank buyer name, the loop is skipped, both flags stay " " and an empty message
        // is written.
        model.setValue("validatemessage", validateMsg, rowIndex);
        model.setValue("passverifybuyername", passVerifyBuyerName, rowIndex);
        model.setValue("passverifybuyertaxno", passVerifyBuyerTaxNo, rowIndex);
    }

    /**
     * Checks a row's buyer against one company by containment, not equality. For example, company
     * name "A=B" passes buyer "B", and a tax number string passes any buyer number it contains.
     */
    private void orgValidate(IDataModel model, int rowIndex, String companyName, String taxRegNum) {
        String buyerCompanyName = (String) model.getValue("buyerorgname", rowIndex);
        String buyerTaxNo = (String) model.getValue("buyertaxno", rowIndex);
        String personalInvoice = (String) model.getValue("personalinvoice", rowIndex);
        String passVerifyBuyerName = " ";
        String passVerifyBuyerTaxNo = " ";
        StringBuilder validateMsg = new StringBuilder();
        if (StringUtils.isNotBlank(buyerCompanyName)) {
            buyerCompanyName = InvoiceUtils.removeSign(buyerCompanyName);
            companyName = InvoiceUtils.removeSign(companyName);
            // The name check runs only for a non-blank buyer name. A personal invoice that fails
            // adds no message and keeps the " " flag.
            if (StringUtils.isNotBlank(companyName) && companyName.contains(buyerCompanyName)) {
                passVerifyBuyerName = "1";
            } else if (!StringUtils.equals(personalInvoice, "1")) {
                passVerifyBuyerName = "0";
                validateMsg.append(ResManager.loadKDString("发票抬头与企业抬头不一致", "ImportInvoiceForPoolPCInOneExpenseItem_5",
                        "fi-er-formplugin"));
            }
        }
        // The tax check runs whether or not the buyer name was blank. Its message is separated
        // from an existing name message by a full-width comma.
        if (StringUtils.isNotBlank(taxRegNum) && taxRegNum.contains(buyerTaxNo)) {
            passVerifyBuyerTaxNo = "1";
        } else if (!StringUtils.equals(personalInvoice, "1")) {
            passVerifyBuyerTaxNo = "0";
            if (StringUtils.isNoneBlank(validateMsg)) {
                validateMsg.append('，');
            }
            validateMsg.append(ResManager.loadKDString("发票税号与企业税号不一致", "ImportInvoiceForPoolPCInOneExpenseItem_1",
                    "fi-er-formplugin"));
        }
        // A personal invoice always ends with both flags at " "; its message is always empty,
        // since the failure branches skip personal invoices.
        if (StringUtils.equals(personalInvoice, "1")) {
            passVerifyBuyerName = " ";
            passVerifyBuyerTaxNo = " ";
        }

        model.setValue("validatemessage", validateMsg, rowIndex);
        model.setValue("passverifybuyername", passVerifyBuyerName, rowIndex);
        model.setValue("passverifybuyertaxno", passVerifyBuyerTaxNo, rowIndex);
    }

}
