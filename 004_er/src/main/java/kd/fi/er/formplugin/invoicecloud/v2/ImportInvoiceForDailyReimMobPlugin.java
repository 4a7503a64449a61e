/*
 * Mobile form plugin for a daily reimbursement bill that imports invoices from an invoice cloud
 * and keeps the expense entry rows, the invoice summary labels and the write-off and receive
 * amounts consistent with them. It overrides hooks of AbstractImportInvoiceForReimMobPlugin,
 * supplying the bill-specific services (before-import check, expense entry creation, expense-item
 * bill type) and the entry key "expenseentryentity". Import starts from the add-invoice button.
 * importInvoice checks the cost company's invoice cloud config, makes sure the bill has an id and
 * opens the import page with callback id "IMPORT_INVOICE_IN_MOB". closedCallBack then parses the
 * returned JSON and passes the invoices to handleXhInvoice. Deletion hooks either shrink the
 * expense rows tied to removed invoices or delete those rows.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.MobShowUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.daily.mobile.common.ExpenseEntryMobPlugin;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForDailyReimMobPlugin extends AbstractImportInvoiceForReimMobPlugin  {
private static final Log log=LogFactory.getLog(ImportInvoiceForDailyReimMobPlugin.class);

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Builds a new daily-reimbursement before-import check for each call, bound to this form's
        // model and the given invoice context.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext,this.getModel());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType(){
    return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Runs after the parent's setup, so a new bill gets a primary key if it has none;
        // importInvoice checks again because it sends the id to the import page.
        ErCommonUtils.genBillIdIfNotExist(this.getModel());
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        super.loadAfterProcessUpdateData(context);
        // After the base update, the page's offset state is refreshed first and refreshAccount
        // runs second, so write-off and receive amounts are recomputed from the updated entries.
        InvoiceOffsetUtils.refreshPage(this.getModel());
        refreshAccount();
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();

        // Once invoices are loaded, shows the expense grid and its panels, then refreshes the
        // invoice count and amount labels, the mobile expense total, and the enable and page
        // rules.
        this.getView().setVisible(true,"expenseentryentity","flexpanelap9","expenseflex","reimbursecontrolinfo");
        updateInvoiceLabel();
        CommonViewControlUtil.setExpenseAmount(this.getModel(),this.getView());

        MobShowUtils.updateInvoiceCloudEnable(this.getModel(),this.getView());
        MobShowUtils.accountPageRules(this.getModel(),this.getView());
        InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), "automapinvoice");
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // Passes this plugin's isOrgOffset flag to the expense entry creation service, together
        // with the context and model.
        return new CreateExpenseItemEntryServiceImpl(invoiceContext,this.getModel(),this.isOrgOffset());
    }



    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {
    IDataModel model = this.getModel();
    DynamicObjectCollection expenseEntryDOs = model.getDataEntity(true)
            .getDynamicObjectCollection("expenseentryentity");
    // Walks from the last row to the first, so deleting a row does not shift the indexes of rows
    // not yet checked. A forward loop would skip the row after each deletion. Ids that match no
    // row are ignored, and an empty set deletes nothing.
    for(int index=expenseEntryDOs.size()-1;index>=0;index--){
        DynamicObject  expenseEntryDO = expenseEntryDOs.get(index);
        //判断当前费用事由单分录id是否在需要删除的集合中
       if(needDelItemEntryId.contains(expenseEntryDO.getPkValue())){
           model.deleteEntryRow("expenseentryentity",index);
       }
    }

}

    @Override
    protected String getCloseCallBackKey() {
        // Empty close-callback key for this mobile form; the import callback uses its own action
        // id, "IMPORT_INVOICE_IN_MOB".
        return "";
    }


    @Override
    public boolean isPc() {
        // Reports a mobile form to the base class.
        return false;
    }


    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection expenseEntryDOs = bill
                .getDynamicObjectCollection("expenseentryentity");
        for(int index=expenseEntryDOs.size()-1;index>=0;index--){

            DynamicObject expenseEntryDO = expenseEntryDOs.get(index);
            if(adjuestItemEntryBOs.containsKey(expenseEntryDO.getPkValue())){
                AdjusetItemEntryBO adjusetItemEntryBO = adjuestItemEntryBOs.get(expenseEntryDO.getPkValue());

                BigDecimal oldTotalAmount = (BigDecimal) model.getValue("expenseamount", index);
                BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index);
                BigDecimal oldExcludeAmout = (BigDecimal) model.getValue("orientryamount", index);
                BigDecimal newTotalAmount = oldTotalAmount.subtract(adjusetItemEntryBO.getTotalAmount());
                BigDecimal newTaxAmount =  oldTaxAmount.subtract(adjusetItemEntryBO.getTaxAmount());
                BigDecimal newExcludeAmount = oldExcludeAmout.subtract(adjusetItemEntryBO.getExcludeTaxAmount());
                model.setValue("expenseamount", newTotalAmount, index);
                // The approved amount is reset to the same new total. Each of the two amounts is
                // also converted to local currency with the row's exchange rate, entry currency
                // and quote type.
                AmountUtils.refreshCurrAmount(model, newTotalAmount, "currexpenseamount", "exchangerate", "entrycurrency", "expquotetype", index);
                model.setValue("expeapproveamount", newTotalAmount, index);
                AmountUtils.refreshCurrAmount(model, newTotalAmount, "expeapprovecurramount", "exchangerate", "entrycurrency", "expquotetype", index);
                model.setValue("airportconstructionfee", adjusetItemEntryBO.getAirportConstructionFee(),index);
                // The BO's tax rate is stored as a percentage, so 0.06 is written as 6; a null
                // rate is written as 0.
                if(adjusetItemEntryBO.getTaxRate() != null){
                    model.setValue("taxrate", BigDecimal.valueOf(100).multiply(adjusetItemEntryBO.getTaxRate()),index);
                }else {
                    model.setValue("taxrate", BigDecimal.ZERO,index);
                }
                // When the subtraction leaves negative tax (old 2 minus removed 3 gives -1), tax
                // and approved tax are set to 0 and the tax-excluded amount takes the whole new
                // total instead of the subtracted value.
                if(newTaxAmount.compareTo(BigDecimal.ZERO) < 0){
                    model.setValue("taxamount", BigDecimal.ZERO,index);
                    model.setValue("approvetax", BigDecimal.ZERO,index);
                    model.setValue("orientryamount",newTotalAmount,index);
                }else {
                    model.setValue("taxamount", newTaxAmount,index);
                    model.setValue("approvetax", newTaxAmount,index);
                    model.setValue("orientryamount",newExcludeAmount,index);
                }

                // Invoice code and number fields are rewritten from the BO's union code and
                // number, passed through the length-limiting helpers.
                model.setValue("invoicelink",InvoiceUtils.getLimitedInvoiceCode(adjusetItemEntryBO.getUnionInvoiceCode()),index);
                model.setValue("invoiceno_entry",InvoiceUtils.getLimitedInvoiceNo(adjusetItemEntryBO.getUnionInvoiceNo()),index);
                // The row's offset flag is true only when the invoices mapped to this row allow
                // offset and, if the row has an expense item, that item's own offset flag is true
                // too.
                boolean invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(model.getDataEntity(true),ErCommonUtils.getPk(expenseEntryDO.getPkValue()),this.getView());
                DynamicObject expenseitem = expenseEntryDO.getDynamicObject("expenseitem");
                if(expenseitem != null){
                    invoiceOffset = invoiceOffset && expenseitem.getBoolean("offset");
                }
                model.setValue("offset",invoiceOffset,index);

                // Bill totals are refreshed once for each adjusted row, inside the loop.
                ExpenseEntryMobPlugin.refreshAmount(this.getModel(),this.getView());
            }
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        // Only deletions from the invoice entry refresh the count and amount labels and the mobile
        // expense total; other entries are ignored.
        if(StringUtils.equals(name, "invoiceentry")){
            updateInvoiceLabel();
            CommonViewControlUtil.setExpenseAmount(this.getModel(),this.getView());
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        String name = e.getEntryProp().getName();
        // Refreshes only the invoice labels here, not the mobile expense total that afterDeleteRow
        // also updates.
        if(StringUtils.equals(name, "invoiceentry")){
            updateInvoiceLabel();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String propName=e.getProperty().getName();
        // The amount label's currency sign and precision can depend on the bill currency, so a
        // currency change rebuilds the label.
        if("currency".equals(propName)){
            updateInvoiceLabel();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateInvoiceLabel();
        CommonViewControlUtil.setExpenseAmount(this.getModel(),this.getView());
        //恢复弹窗回调
        ShowInvoiceCloudPageUtil.registCheckback(this);
    }

    /**
     * Sums each invoice row's "count" field rather than counting rows, so one row can stand for
     * several invoices. Example: rows with counts 1 and 2 and amounts 100 and 50 show "3" and a
     * formatted 150. An empty entry shows 0 and a zero amount. The bill's company and currency
     * must both be set before this runs.
     */
    protected void updateInvoiceLabel(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream()
                .map(invoiceEntryDO->invoiceEntryDO.getBigDecimal("totalamount")).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        Label countLab = getControl("lbl_invoicecount");
        Label amountLab = this.getControl("lbl_totalamount");
        countLab.setText(String.valueOf(invoiceCount));
        //默认币别信息
        Integer amtprecision = 4;
        String sign = "￥";
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        // When the company has an invoice-entry currency different from the bill currency,
        // iscurrency is set to true and that currency's sign and precision are used; otherwise the
        // bill currency's sign and precision are used. This method never sets iscurrency back to
        // false.
        Long invoiceEntryCurrency = SystemParamterUtil.getInvoiceEntryCurrency((Long) company.getPkValue());
        if(!(invoiceEntryCurrency == null) && !currency.getPkValue().equals(invoiceEntryCurrency)){
            this.getModel().setValue("iscurrency",true);
            String selectPropties = "id,createorg,number,name,enable,sign,amtprecision";
            DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency, "bd_currency", selectPropties);
            if (invoiceCurrency != null){
                sign = invoiceCurrency.getString("sign");
                amtprecision = invoiceCurrency.getInt("amtprecision");
            }
        } else {
            sign = currency.getString("sign");
            amtprecision = currency.getInt("amtprecision");
        }
        // The total is formatted according to the current user's settings, with the chosen sign
        // and precision.
        String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceTotalAmount);
        amountLab.setText(formatMoneyByUser);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the ones that click handles, in addition to the parent's controls.
        this.addClickListeners("image_invoice","lbl_invoicecount","btn_add_invoice");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection expenseItemEntryDOs = dataEntity.getDynamicObjectCollection("expenseentryentity");
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control)source;
            String key = ctl.getKey();
            // Gathers invoice serial numbers for the current expense row from three sources:
            // numbers linked directly to the row id, numbers matched through the row's invoice
            // code and number, and numbers reached through the invoiceandexpense mapping. The
            // result is a list, so the same serial number can appear more than once.
            if(StringUtils.equals(key, "image_invoice")){
                //获取当前行
                int rowIndex = getModel().getEntryCurrentRowIndex("expenseentryentity");
                // The current row index must point to an existing expense row.
                DynamicObject expenseEntryDO = expenseItemEntryDOs.get(rowIndex);
                //获取当前行id
                Long itemEntryID = (Long)expenseEntryDO.getPkValue();
                //先获取费用分录上直接关联的序列号
                List<String> serialNos = new ArrayList<>();
                serialNos.addAll(getSerialNosByItemEntryId(itemEntryID));
                //通过分录上的发票代码和发票号码获取关联发票的序列号
                String rawInvoiceNo = expenseEntryDO.getString("invoiceno_entry");
                String rawInvoiceCode = expenseEntryDO.getString("invoicelink");
                // Both fields must be non-empty. Each is split on commas, and the unsplit string
                // is also added, so "A,B" yields the keys A, B and "A,B".
                if(StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)){
                    Set<String> invoiceNos = Arrays.stream(rawInvoiceNo.split(",")).collect(Collectors.toSet());
                    Set<String> invoiceCodes = Arrays.stream(rawInvoiceCode.split(",")).collect(Collectors.toSet());
                    invoiceNos.add(rawInvoiceNo);
                    invoiceCodes.add(rawInvoiceCode);
                    List<String> serialNosFromInvoiceMergeEntry = getSerialNosByInvoiceNoAndCode(invoiceNos,invoiceCodes);
                    //将这两部分序列号合并
                    serialNos.addAll(serialNosFromInvoiceMergeEntry);
                }
                //获取映射关系表中和当前费用分录关联的发票序列号
                Set<Long> invoiceEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense").stream()
                        .filter(entry -> Objects.equals(entry.getLong("expenseentryid"), itemEntryID))
                        .map(entry -> entry.getLong("invoiceentryid"))
                        .collect(Collectors.toSet());
                List<String> mapSerialNos = dataEntity.getDynamicObjectCollection("invoiceentry").stream().filter(entry -> invoiceEntryIds.contains(entry.getPkValue())
                ).map(entry -> entry.getString("serialno")).collect(Collectors.toList());
                serialNos.addAll(mapSerialNos);
                // 如有序列号，打开发票查看页面
                showInvoiceList(serialNos);
            } else if(StringUtils.equals(key, "lbl_invoicecount")) {
                // The count label opens every invoice serial number on the bill, using the cost
                // company's invoice cloud config.
                List<String> serialNos = getAllSerialNos();
                ShowInvoiceCloudPageUtil.showAllInvoiceList(this, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO())), serialNos);
            } else if("btn_add_invoice".equalsIgnoreCase(key)){
                // Starts the import and then records the clicked key with setMobClicKey.
                importInvoice();
                this.setMobClicKey("btn_add_invoice");
            }
        }
    }

    @Override
    protected String getItemEntryEntityKey() {
        return "expenseentryentity";
    }

    @Override
    protected DynamicObjectCollection getAllItemEntryDOs() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        return dataEntity.getDynamicObjectCollection("expenseentryentity");
    }


    @Override
    public void showInvoiceList(List<String> serialNos) {
        // A null or empty list only logs and returns; otherwise the invoices open in the
        // mini-program viewer with the cost company's config.
        if(serialNos == null || serialNos.isEmpty()){
            log.info("发票序列号为空, 不需要查看发票");
            return;
        }
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
        ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this,config, serialNos);
    }

    @Override
    protected void processWhenInvoiceIsDisable() {
        //删除所有发票分录
        int invoiceHeadCount = this.getModel().getEntryRowCount("invoiceentry");
        int[] rowIndexs = IntStream.range(0, invoiceHeadCount).toArray();
        this.getModel().deleteEntryRows("invoiceentry",rowIndexs);
        //删除来源于发票云的费用分录
        DynamicObjectCollection expenseItemEntryDOs = this.getModel().getEntryEntity("expenseentryentity");
        List<Integer> needDelExpenseItemRowIndexs = new ArrayList<>();
        for(int row=0;row<expenseItemEntryDOs.size();row++){
            String itemFrom = expenseItemEntryDOs.get(row).getString("itemfrom");
            if(StringUtils.equals(itemFrom,ItemFrom.InvoiceCloud.getValue())){
                needDelExpenseItemRowIndexs.add(row);
            }
        }
        // Skips the delete call when no expense row came from the invoice cloud.
        if(!expenseItemEntryDOs.isEmpty() && !needDelExpenseItemRowIndexs.isEmpty()){
            int[] deletedIndexs = needDelExpenseItemRowIndexs.stream().mapToInt(i -> i).toArray();
            this.getModel().deleteEntryRows("expenseentryentity",deletedIndexs);
        }

    }

    @Override
    protected void processWhenInvoiceIsEnable() {
    }

    public void importInvoice(){
        // Uses the cost company's id when one is set, otherwise the org of the current request.
        long orgid =  0L;
        Object costCompany = this.getModel().getValue("costcompany");
        if(costCompany == null){
            RequestContext requestContext = RequestContext.get();
            orgid = requestContext.getOrgId();
        } else {
            orgid = ((DynamicObject)costCompany).getLong("id");
        }
        //获取发票云配置信息
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgid);
        // Without a config, or with a blank registered firm name, a tip is shown and the import
        // page is not opened.
        if(config == null){
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先维护组织的发票云配置","ImportInvoiceForDailyReimMobPlugin_0",
                    "fi-er-formplugin"));
            return;
        }
        String firmname = config.getFirmname();
        if (StringUtils.isBlank(firmname)){
            this.getView().showTipNotification(ResManager.loadKDString(
                    "当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。","ImportInvoiceForDailyReimMobPlugin_2",
                    "fi-er-formplugin"));
            return;
        }
            log.info("打开小程序，选择发票");
            DynamicObject dataEntity =  this.getModel().getDataEntity();
            Long billId = (Long) dataEntity.getPkValue();
            // A null or 0 id is replaced by a generated one and written back to "id", so the bill
            // keeps the same id that is sent to the import page.
            if(billId == null || Objects.equals(billId, 0L)){
                // 生成单据id
                billId = ORM.create().genLongId(this.getModel().getDataEntityType());
                this.getModel().setValue("id",billId);
            }

            //构造导入请求参数
            ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
            // The request carries the bill id as a string, the invoice company, the config's tax
            // registration number and the bill's entity name.
            importRequestParam.setBillId(String.valueOf(billId));
            importRequestParam.setInvoiceCompanyId(orgid);
            importRequestParam.setTaxRegNum(config.getTaxRegnum());
            importRequestParam.setEntityName(dataEntity.getDataEntityType().getName());
            //打开导入发票页面
            InvoiceService.getInstanceService().showImportInvoicePageInMob(this,this.getModel(), new CloseCallBack(this,"IMPORT_INVOICE_IN_MOB"),importRequestParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event){
        String actionId = event.getActionId();
        // Only the import action is handled here; handleDeleteAttachment at the end runs for any
        // closed callback that reaches it.
        if(Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")){
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject)returnData;
                log.info("星瀚发票云导入发票，returnData: {}",importInvoiceReturnData);
                // The returned JSON is serialized again and parsed into SimpleXhInvoiceVO.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),SimpleXhInvoiceVO.class);
                if(simpleXhInvoiceVO.getInvoiceData() != null &&  !simpleXhInvoiceVO.getInvoiceData().isEmpty()){
                    // If handleXhInvoice reports failure, the button rules are refreshed and the
                    // method returns early. In that case attachments are not saved and
                    // handleDeleteAttachment is not reached.
                    if(!handleXhInvoice(this, simpleXhInvoiceVO,this.getModel())){
                        //处理失败，刷新按钮控件
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                //保存附件
                saveAttachment(this.getView(),simpleXhInvoiceVO.getAttachData());
            }else {
                //这个else的逻辑只用在测试环境流程跑通。正常逻辑必走if分支
                //returnData 会返回模拟数据
                if(ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()){
                    mobTest(returnData);
                }
            }

            log.info("导入发票，刷新按钮控件");
            invoiceDeletePageRule(isDeleting());
        }

        //关闭弹窗处理附件
        handleDeleteAttachment(event);
    }



    /**
     * Recalculates write-off amounts and the dependent totals after invoices change. The write-off
     * steps run between beginInit and endInit. The offset total, receive amount and page rules are
     * updated after endInit and reuse the write-off type read at the start.
     */
    protected void refreshAccount() {
        // 核销方式
        IDataModel model = this.getModel();
        String writeOffType = null;
        model.beginInit();
        writeOffType = (String) model.getValue("writeofftype");
        // 防止乱序，重新排序
        WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
        WriteOffMoneyUtils.writeOffMoney(model, writeOffType, this.getView()); // 原币 核销金额
        // 原币核销时折算本位币金额
        if (WriteOffTypeEnum.ORGI_WO.getValue().equalsIgnoreCase(writeOffType)) {
            if (model.getEntryRowCount("writeoffmoney") > 0) {
                for (int i = 0; i < model.getEntryRowCount("writeoffmoney"); i++) {
                    BigDecimal woAmount = (BigDecimal) model.getValue("accloanamount", i);
                    AmountUtils.refreshCurrAmount(model, woAmount, "curraccloanamount",
                            "loanexchangerate",
                            "writeoffquotetype", i);
                }
            }

            if (model.getEntryRowCount("writeoffapply") > 0) {
                for (int i = 0; i < model.getEntryRowCount("writeoffapply"); i++) {
                    BigDecimal woApplyAmount = (BigDecimal) model.getValue("reimbursedamount", i);
                    AmountUtils.refreshCurrAmount(model, woApplyAmount, "reimbursedcurramount",
                            "applyexchangerate",
                            "writeoffapplyquotetype", i);
                }
            }
        }
        model.endInit();

        CommonUtilHelper.setWriteOffAmountLable(model, this.getView());

        // 冲减金额
        BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, this.getView());
        model.setValue("totaloffsetamount", totalOffsetAmount);
        // 刷新收款金额
        WriteOffMoneyUtils.refreshReceiveAmount(this.getModel(), writeOffType, this.getView());

        // 刷新费用页签
        CommonViewControlUtil.expensePageRules(model, this.getView());
        // mob合计原币合计
        CommonViewControlUtil.setExpenseAmount(model, this.getView());
    }

    @Override
    protected String getMobClicKey(){
        // Returns the add-invoice button key, the same key that click records after starting an
        // import.
        return "btn_add_invoice";
    }
}
