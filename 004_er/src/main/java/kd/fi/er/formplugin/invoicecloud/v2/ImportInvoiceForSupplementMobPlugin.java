/*
 * Mobile form plugin that adds invoices afterwards to expense rows that were chosen for
 * supplementing. A button opens a floating form, either the daily or the general reimburse
 * version. If that form closes with a non-empty map, the invoice chooser opens. Imported invoices
 * must pass check, which enforces one invoice type per selected row. They are then linked to the
 * selected rows, the rows' expense fields are refreshed and the "saveinvoice" operation runs. The
 * selected rows are shared through the page cache under ER_REIMBURSE_SUPPLEMENT. Switching
 * needsuppleinvoice on forces automapinvoice off.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.util.SimpleRelateExpenseOrTripItemAndInvoiceUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap.ImportInvoiceAbstractNoAutoMapMobPlugin;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForSupplementMobPlugin extends ImportInvoiceAbstractNoAutoMapMobPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobPlugin.class);

    /**
     * One value serves three purposes: the page-cache key for the selected rows, the default form
     * id and the close callback action id.
     */
    private static String ER_REIMBURSE_SUPPLEMENT = "er_reimburse_supplement";

    @Override
    public boolean check(InvoiceContext invoiceContext) {
        // When the configuration does not require matching invoice types, no check is made and the
        // import is allowed.
        if (!ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice()) {
            return false;
        }

        // 选择行分录，用于做校验用
        Map<Long, Integer> map = getChooseEntryMap();

        DynamicObject bill = this.getView().getModel().getDataEntity(true);
        // 获得费用与发票的映射
        Map<Long, Set<Long>> expenseInvoiceMap = InvoiceUtils.getInvoiceItemColl(bill,
                "invoiceandexpense", "expenseentryid", "invoiceentryid");
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        // Types are collected across all imported invoices, before looking at any single row.
        Set<String> importTypes =
            invoiceContext.getInvoiceVOs().stream().map(m -> m.getInvoiceType()).collect(Collectors.toSet());
        // Mixed types reject the whole import and name every selected row. For example, selected
        // row indexes 0 and 2 show as "1,3" because the cached indexes are zero-based.
        if (importTypes.size() > 1) {
            // Clearing the value objects discards the imported invoices before returning true to
            // block the import.
            invoiceContext.getInvoiceVOs().clear();
            List<String> indexs = new ArrayList<>(map.size());
            map.values().forEach(m -> indexs.add(String.valueOf(m + 1)));

            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行费用明细对应的发票必须是同一类型的发票。",
                "ImportInvoiceForDailyReimPCWithoutExpenseItem_3", "fi-er-formplugin", new Object[0]), String.join(",", indexs.toArray(new String[0]))));
            return true;
        }

        for (Map.Entry<Long, Integer> entry : map.entrySet()) {
            // A row with no linked invoices is skipped, even if its key is missing from the
            // mapping.
            Set<Long> invoiceEntryIds = expenseInvoiceMap.get(entry.getKey());
            if (invoiceEntryIds == null || invoiceEntryIds.size() == 0) {
                continue;
            }
            // Adds the types of invoices already linked to this row to the imported types. A row
            // holding a type A invoice, plus an import of type B, gives two types and is rejected,
            // naming only that row.
            Set<String> invoiceTypes = invoices.stream().filter(m -> invoiceEntryIds.contains(m.getLong("id")))
                    .map(m -> m.getString("invoicetype")).collect(Collectors.toSet());
            invoiceTypes.addAll(invoiceContext.getInvoiceVOs().stream().map(m -> m.getInvoiceType()).collect(Collectors.toSet()));
            if (invoiceTypes.size() > 1) {
                invoiceContext.getInvoiceVOs().clear();
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行费用明细对应的发票必须是同一类型的发票。",
                    "ImportInvoiceForDailyReimPCWithoutExpenseItem_3", "fi-er-formplugin", new Object[0]), entry.getValue() + 1));
                return true;
            }
        }
        return false;
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext) {
        // 获得导入的发票, 用以更新后续费用字段
        Set<Long> newInvoiceIds = invoiceContext.getInvoiceEntryBOs().stream().map(InvoiceEntryBO::getEntryId)
                .collect(Collectors.toSet());

        // 获得选择的行id
        Set<Long> entryIds = getChooseEntryids();
        // log 处理费用 关联发票id日志
        if (CollectionUtils.isEmpty(entryIds) || newInvoiceIds.size() == 0 || CollectionUtils.isEmpty(invoiceContext.getInvoiceVOs())) {
            // Nothing is linked unless there are selected rows, new invoice entry ids and imported
            // value objects.
            log.error("没有选择待后补发票的费用明细分录, 或是没有发票导入");
            return;
        }

        // 更新自动匹配发票开关
        InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), new String[] {"automapinvoice"});

        // First creates the mapping rows between each selected expense entry and each new invoice.
        // Then refreshes the expense fields from the same two id sets, and finally runs
        // "saveinvoice" to persist the result.
        SimpleRelateExpenseOrTripItemAndInvoiceUtil.createMapinfo(this.getModel(), entryIds, newInvoiceIds);
        // 更新单据上费用关联发票字段
        SimpleRelateExpenseOrTripItemAndInvoiceUtil.refreshExpenseField(this.getModel(), getBillOfInvoice(), entryIds,
                newInvoiceIds);
        OperateOption operateOption = OperateOption.create();
        this.getView().invokeOperation("saveinvoice", operateOption);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // This reads the new value of whichever property changed. It is only converted when the
        // property is needsuppleinvoice, so other properties never reach toString.
        Object automapinvoice = e.getChangeSet()[0].getNewValue();
        // 如果补发票开关开启, 那么系统自动将自动匹配发票关闭
        if ("needsuppleinvoice".equals(propName) && Boolean.parseBoolean(automapinvoice.toString())) {
            this.getModel().setValue("automapinvoice", "0");
            String str = ResManager.loadKDString("按钮开启后，可以在单据审核通过之后补发票。", "ImportInvoiceForSupplementReimMobPlugin_1", "fi-er-formplugin", new Object[0]);
            this.getView().showTipNotification(str);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        this.getView().setVisible(false, new String[]{"lab_done_invoice"});
        this.getView().setVisible(true, new String[]{"lab_delete_invoice"});
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {"btn_suppleinvoice"});
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control)source;
            String key = ctl.getKey();
            switch (key) {
                case "btn_suppleinvoice":
                    MobileFormShowParameter showSupplementParameter = new MobileFormShowParameter();
                    String formId = ER_REIMBURSE_SUPPLEMENT;
                    // Only the form id switches for daily reimburse bills. The callback id stays
                    // ER_REIMBURSE_SUPPLEMENT, so closedCallBack handles both forms in one branch.
                    if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())) {
                        formId = "er_dailyreimburse_supple";
                    }
                    showSupplementParameter.setFormId(formId);
                    showSupplementParameter.getOpenStyle().setShowType(ShowType.Floating);
                    showSupplementParameter.setCloseCallBack(new CloseCallBack(this, ER_REIMBURSE_SUPPLEMENT));
                    this.getView().showForm(showSupplementParameter);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object result;
        if (ER_REIMBURSE_SUPPLEMENT.equals(actionId)) {
            result = event.getReturnData();
            // The returned map is only tested for being non-empty; its contents are not read here.
            if (!(result instanceof Map) || ((Map)result).isEmpty()) {
                return;
            }
            this.openChooseInvoicePage();
        } else if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            result = event.getReturnData();
            if (result instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject)result;
                log.info("星瀚发票云导入发票，returnData: {}", importInvoiceReturnData);
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                // If invoice data is present and handleXhInvoice returns false, the delete-page
                // rule is refreshed and the method returns. Attachments are not saved and
                // handleDeleteAttachment is skipped.
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty() && !handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())) {
                    this.invoiceDeletePageRule(this.isDeleting());
                    return;
                }
                this.saveAttachment(this.getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                this.mobTest(result);
            }

            log.info("导入发票，刷新按钮控件");
            this.invoiceDeletePageRule(this.isDeleting());
            this.handleDeleteAttachment(event);
        }
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // With no invoice entries the grid's visibility and the vector icon are left unchanged.
        if (collection.size() > 0) {
            this.getView().setVisible(true, new String[] {"invoiceentry"});
            Vector vector = this.getView().getControl("vectorap111");
            if (vector != null) {
                vector.setFontClass("kdfont kdfont-shouqi7");
            }
        }

    }

    @Override
    protected BillOfInvoice getBillOfInvoice() {
        // Returns the daily reimburse kind even when the general supplement form was opened.
        return BillOfInvoice.DailyReimburseBill;
    }

    @Override
    protected String getMobClicKey() {
        // 标签控件点击使用的控件key
        return "suppleinvoicelabel";
    }


    protected Map<Long, Integer> getChooseEntryMap() {
        // Holds a JSON map from expense entry id to row index; a missing or empty value yields an
        // empty map.
        String supplementEntryIds = this.getView().getPageCache().get(ER_REIMBURSE_SUPPLEMENT);
        if (StringUtils.isEmpty(supplementEntryIds)) {
            return new HashMap<>(2);
        }

        // After JSON parsing the keys and values may not be Long and Integer, so each one is
        // converted through its string form. For example, {"101":0} becomes 101L mapped to 0, and
        // pairs with a null key or value are dropped.
        Map<Long, Integer> m = SerializationUtils.fromJsonString(supplementEntryIds, Map.class);
        Map<Long, Integer> map = Maps.newHashMapWithExpectedSize(m.size());
        for (Map.Entry entry  : m.entrySet()) {
            if (entry.getValue() == null || entry.getKey() == null ) {
                continue;
            }
            map.put(Long.parseLong(entry.getKey().toString()), Integer.parseInt(entry.getValue().toString()));
        }
        return map;
    }

    protected Set<Long> getChooseEntryids() {
        return getChooseEntryMap().keySet();
    }

}
