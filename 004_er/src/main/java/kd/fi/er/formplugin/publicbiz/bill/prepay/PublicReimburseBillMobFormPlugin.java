/*
 * Runs the mobile edit form of a public reimbursement bill. It shows or hides the picker buttons
 * according to the detail type, the company's contract parameter and the framework-contract flag.
 * A button click builds a floating picker form whose close callback carries an action id. When the
 * picker closes, closedCallBack maps that id to a source entity and a conversion rule.
 * callRleAfterClosedCallBack then draws the selected rows into this bill and pushes them into the
 * model, after which it refreshes amounts and write-off data. Before a save or submit, the header
 * amount is recalculated.
 */
package kd.fi.er.formplugin.publicbiz.bill.prepay;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.formplugin.daily.mobile.common.ExpenseEntryMobPlugin;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.reimburse.ErReimburseBaseBillEdit;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.mobile.ErReimburseUpRequestMobPlugin;

import org.apache.commons.lang3.StringUtils;

public class PublicReimburseBillMobFormPlugin extends AbstractMobBillPlugIn implements ClickListener {
    /**
     * Form ids of the floating pickers opened by the add buttons. pubpreypayFromId is also used as
     * the close-callback action id of the prepay picker.
     */
    private static final String projectFromId = "er_pub_drawproject_mb";
    private static final String contractFromId = "er_draw_contractitem_mb";
    private static final String pubreimcontractFromId =  "er_pub_drawcontract_mb";
    private static final String pubpreypayFromId = "er_draw_prepay_mb";
    private static final String PAGE_CACHE_NOT_FIRST_LOAD = "pageCacheNotFirstLoad";
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (operate instanceof Save || operate instanceof Submit) {
            ErReimburseBaseBillEdit.refreshBillHeadAmount(this.getModel());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        this.resetDetailTypeComboItems();
        this.changeVisibleByDetailType();
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            ExpenseEntryMobPlugin.refreshAmount(this.getModel(), this.getView());
            if (this.getView() instanceof MobileBillView) {
                ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(this.getModel(), this.getView(), false);
            }
        }
        CommonViewControlUtil.contractPageRule(dataModel, formView, Boolean.FALSE);
    }

    /**
     * Replaces the choices of the detailtype combo with exactly three values, in this order:
     * biztype_project, biztype_contract and biztype_other. The captions are localized through
     * resource keys. These value strings must stay identical to the ones tested in
     * changeVisibleByDetailType and handleApplierChanged.
     */
    private void resetDetailTypeComboItems() {
        IFormView thisview = this.getView();
        ComboEdit comboEdit = (ComboEdit)thisview.getControl("detailtype");
        List<ComboItem> items = new ArrayList();
        ComboItem item = new ComboItem();
        item.setValue("biztype_project");
        item.setCaption(new LocaleString(ResManager.loadKDString("立项", "PublicReimburseBillMobFormPlugin_0", "fi-er-formplugin", new Object[0])));
        items.add(item);
        item = new ComboItem();
        item.setValue("biztype_contract");
        item.setCaption(new LocaleString(ResManager.loadKDString("合同", "PublicReimburseBillMobFormPlugin_1", "fi-er-formplugin", new Object[0])));
        items.add(item);
        item = new ComboItem();
        item.setValue("biztype_other");
        item.setCaption(new LocaleString(ResManager.loadKDString("无", "PublicReimburseBillMobFormPlugin_2", "fi-er-formplugin", new Object[0])));
        items.add(item);
        comboEdit.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        IFormView view = this.getView();
        // A detail-type change first re-applies visibility, then clears all rows that were drawn
        // under the previous type.
        if ("detailtype".equalsIgnoreCase(propName)) {
            this.changeVisibleByDetailType();
            this.doOtherThingsWhenDetailTypeChanged();
        } else if ("applier".equalsIgnoreCase(propName)) {
            this.handleApplierChanged();
        } else if ("frameworkcontract".equalsIgnoreCase(propName)) {
            // A true value offers the framework-contract picker and hides the ordinary
            // reimbursement-contract picker. A false value does the reverse. This is the same
            // pairing changeVisibleByDetailType uses.
            if ((Boolean)propValue) {
                view.setVisible(Boolean.TRUE, new String[]{"btn_concontract_add"});
                view.setVisible(Boolean.FALSE, new String[]{"btn_reimcontract_add"});
            } else {
                view.setVisible(Boolean.TRUE, new String[]{"btn_reimcontract_add"});
                view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add"});
            }
        } else if ("relationcontract".equalsIgnoreCase(propName)) {
            this.changeVisibleByDetailType();
            CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            CommonViewControlUtil.setAmountToLabel(this.getModel(), this.getView(), "accountentry", "receiveamount", "label_account_amount", currency);
        }

    }

    /**
     * Clears the expense, invoice, invoice-item, invoice-expense link, account and write-off apply
     * entries. Only after that does it recompute the expense amount and the receive label, so the
     * totals never include the rows just removed.
     */
    private void doOtherThingsWhenDetailTypeChanged() {
        this.getModel().deleteEntryData("expenseentryentity");
        this.getModel().deleteEntryData("invoiceentry");
        this.getModel().deleteEntryData("invoiceitementry");
        this.getModel().deleteEntryData("invoiceandexpense");
        this.getModel().deleteEntryData("accountentry");
        this.getModel().deleteEntryData("writeoffapply");
        CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        CommonViewControlUtil.setAmountToLabel(this.getModel(), this.getView(), "accountentry", "receiveamount", "label_account_amount", currency);
    }

    private void handleApplierChanged() {
        this.getModel().setValue("detailtype", "biztype_other");
    }

    /**
     * Decides which add buttons are visible. The relation-contract parameter stays "0" when no
     * company is set, so only a company whose parameter returns "1" gets the
     * reimbursement-contract buttons. Example: detail type biztype_project, parameter "1",
     * framework false. The expense buttons are hidden, btn_concontract_add is hidden,
     * btn_reimcontract_add is shown, btn_contract_add is hidden, btn_project_add is shown and
     * flexpanelap2 is hidden.
     */
    private void changeVisibleByDetailType() {
        IDataModel model = this.getModel();
        String relationcontract = "0";
        Boolean frameworkcontract = (Boolean)model.getValue("frameworkcontract");
        if (model.getValue("company") != null) {
            relationcontract = SystemParamterUtil.getRelationContract((Long)((DynamicObject)model.getValue("company")).getPkValue());
        }

        Object newValue = model.getValue("detailtype");
        IFormView view = this.getView();
        // For "other", the project and contract pickers are hidden and the plain expense add
        // buttons are shown. The reimbursement-contract buttons then depend on the parameter and
        // the framework flag.
        if ("biztype_other".equals(newValue)) {
            view.setVisible(Boolean.FALSE, new String[]{"btn_project_add", "btn_contract_add"});
            view.setVisible(Boolean.TRUE, new String[]{"addexpensebuttonflex", "btn_expense_add"});
            if ("1".equals(relationcontract)) {
                if (!frameworkcontract) {
                    view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add"});
                    view.setVisible(Boolean.TRUE, new String[]{"btn_reimcontract_add"});
                } else {
                    view.setVisible(Boolean.TRUE, new String[]{"btn_concontract_add"});
                    view.setVisible(Boolean.FALSE, new String[]{"btn_reimcontract_add"});
                }
            } else {
                view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add", "btn_reimcontract_add"});
            }
        } else {
            // Covers biztype_project, biztype_contract and any other non-"other" value. Example:
            // biztype_contract with parameter "0" hides the expense buttons, shows
            // btn_contract_add, hides both reimbursement-contract buttons and hides
            // btn_project_add.
            boolean project = "biztype_project".equals(newValue);
            if ("1".equals(relationcontract)) {
                if (project) {
                    view.setVisible(Boolean.FALSE, new String[]{"addexpensebuttonflex", "btn_expense_add"});
                } else {
                    view.setVisible(Boolean.TRUE, new String[]{"addexpensebuttonflex", "btn_expense_add"});
                }

                if (!frameworkcontract) {
                    view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add"});
                    view.setVisible(Boolean.TRUE, new String[]{"btn_reimcontract_add"});
                } else {
                    view.setVisible(Boolean.TRUE, new String[]{"btn_concontract_add"});
                    view.setVisible(Boolean.FALSE, new String[]{"btn_reimcontract_add"});
                }

                view.setVisible(Boolean.FALSE, new String[]{"btn_contract_add"});
            } else {
                view.setVisible(Boolean.FALSE, new String[]{"addexpensebuttonflex", "btn_expense_add"});
                // The contract-item picker is shown for every non-project value in this branch.
                view.setVisible(!project? true : false, new String[]{"btn_contract_add"});
                view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add", "btn_reimcontract_add"});
            }

            view.setVisible(project ? true:false, new String[]{"btn_project_add"});
            // flexpanelap2 is hidden for every non-"other" type. The "other" branch leaves its
            // visibility as it was.
            view.setVisible(false, new String[]{"flexpanelap2"});
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // These keys are the same strings click dispatches on. A key added here without a matching
        // branch in click does nothing.
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_project_add", "btn_contract_add", "btn_concontract_add", "btn_reimcontract_add", "label_conract_delete", "label_contract_done","lab_draw_prepay"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        if ("btn_project_add".equals(key)) {
            this.addProject(evt);
        } else if ("btn_contract_add".equals(key)) {
            this.addContract(evt);
        } else  if ("btn_concontract_add".equals(key)||"btn_reimcontract_add".equals(key)) {
            this.addReimContract(evt);
        }
        else if ("label_conract_delete".equals(key)) {
            // The delete label applies the contract page rule with TRUE. The done label,
            // afterBindData and afterDeleteEntry all apply it with FALSE.
            CommonViewControlUtil.contractPageRule(dataModel, formView, Boolean.TRUE);
        } else if ("label_contract_done".equals(key)) {
            CommonViewControlUtil.contractPageRule(dataModel, formView, Boolean.FALSE);
        }else if ("lab_draw_prepay".equals(key)){
            String detailtype = (String)dataModel.getValue("detailtype");
            // The prepay picker opens only after two checks pass. First, when the company filters
            // pickers by supplier, a bill payer must already be chosen. Second, for a project-type
            // bill whose project-bill relation config is "2", the project number check in
            // PublicBillUtil must succeed.
            if(this.isFilterSup() && dataModel.getValue("billpayerid")==null){

                formView.showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PublicReimburseBotpUpPlugin_0", "fi-er-formplugin", new Object[0]));
                return ;
            }
            if ("biztype_project".equals(detailtype) && "2".equals(ErStdConfig.getApplyprojectbillRelated()) && !PublicBillUtil.checkProjectNo(formView)) {

                return;
            }

            MobileFormShowParameter showParameter = new  MobileFormShowParameter();
            showParameter.setFormId(pubpreypayFromId);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);

            // The close callback's action id is the picker's form id, which closedCallBack
            // compares against pubpreypayFromId.
            showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
            formView.showForm(showParameter);
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch(name) {
            case "contractentry":
                int contractEntrySize = model.getEntryRowCount("contractentry");
                if (contractEntrySize == 0) {
                    CommonViewControlUtil.contractPageRule(model, view, Boolean.FALSE);
                }
            default:
        }
    }
    /**
     * Opens the contract-item picker. It passes the distinct wbsrcentryid values of the current
     * expense rows as entrySourceIds; for example, rows holding 10, 10 and 12 pass [10, 12].
     */
    private void addContract(EventObject evt) {
        //合同BOTP,展示
        MobileFormShowParameter showParameter = new  MobileFormShowParameter();
        Map<String, Object> customParam = new HashMap();
        IDataModel model = this.getModel();
        DynamicObjectCollection expCollection = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        Long[] entrySourceIds = null;
        if (expCollection != null) {
            entrySourceIds = expCollection.stream().map((row) -> {
                return row.getLong("wbsrcentryid");
            }).distinct().toArray((size) -> {
                return new Long[size];
            });
        }

        // The variable called applier holds the bill payer (billpayerid). When the supplier filter
        // is on and it is empty, the picker is not opened.
        DynamicObject applier = (DynamicObject)model.getValue("billpayerid");
        if(isFilterSup() && applier==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PublicReimburseBillMobFormPlugin_3", "fi-er-formplugin", new Object[0]));
            return ;
        }

        showParameter.setFormId(contractFromId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId("1GARA29DA8+R");
        showParameter.setCloseCallBack(new CloseCallBack(this, "select_contract_bill"));
        customParam.put("entrySourceIds", Arrays.stream(entrySourceIds).toArray());
        customParam.put("sourceFormid", "contractBill");
        customParam.put("costCompany", ErCommonUtils.getPk(this.getModel().getValue("costcompany")));
        customParam.put("company", ErCommonUtils.getPk(this.getModel().getValue("company")));
        if(applier != null){
            // The "applierid" parameter carries the bill payer's number. It is added only when a
            // bill payer exists.
            customParam.put("applierid", applier.get("number"));
        }
        // The picker's filter is serialized into customFilterStr. It keeps rows with
        // reimbursableamt above zero whose contract status number is "04".
        QFilter botpFilter = new QFilter("reimbursableamt",">",0);
        botpFilter = botpFilter.and("contract.contractstatus.number","in","04");
        customParam.put("customFilterStr",botpFilter.toSerializedString());
        showParameter.setCustomParams(customParam);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the project picker with the same entrySourceIds collection as addContract. It also
     * passes the applier, the bill payer and its type, and this bill's entity id.
     */
    private void addProject(EventObject evt) {
        MobileFormShowParameter showParameter = new  MobileFormShowParameter();
        Map<String, Object> customParam = new HashMap();
        IDataModel model = this.getModel();
        DynamicObjectCollection expCollection = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        Long[] entrySourceIds = null;
        if (expCollection != null) {
            entrySourceIds = expCollection.stream().map((row) -> {
                return row.getLong("wbsrcentryid");
            }).distinct().toArray((size) -> {
                return new Long[size];
            });
        }
        if(isFilterSup() && this.getModel().getValue("billpayerid")==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PublicReimburseBillMobFormPlugin_3", "fi-er-formplugin", new Object[0]));
            // Cancels the triggering event when it is a BeforeClickEvent, so the click does not
            // proceed.
            if(evt instanceof BeforeClickEvent) {
                ((BeforeClickEvent)evt).setCancel(true);
            }
            return ;
        }

        showParameter.setFormId(projectFromId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCloseCallBack(new CloseCallBack(this, "select_project_bill"));
        showParameter.setAppId("1GARA29DA8+R");
        customParam.put("entrySourceIds", Arrays.stream(entrySourceIds).toArray());
        customParam.put("sourceFormid", "projectBill");
        customParam.put("costCompany", ErCommonUtils.getPk(this.getModel().getValue("costcompany")));
        customParam.put("company", ErCommonUtils.getPk(this.getModel().getValue("company")));
        customParam.put("applierId", ErCommonUtils.getPk(this.getModel().getValue("applier")));
        customParam.put("formId",this.getView().getEntityId());
        customParam.put("billpayerid",ErCommonUtils.getPk(this.getModel().getValue("billpayerid")));
        customParam.put("billpayertype",this.getModel().getValue("billpayertype"));
        // The project filter keeps bills whose billstatus is "E" and whose currency matches this
        // bill's currency.
        QFilter ruleFilter = new QFilter("billstatus","=","E");
        ruleFilter = ruleFilter.and("currency","=",ErCommonUtils.getPk(model.getValue("currency")));
        customParam.put("customFilterStr",ruleFilter.toSerializedString());
        showParameter.setCustomParams(customParam);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the reimbursement-contract picker. Unlike the other pickers, it requires a bill payer
     * whatever the supplier-filter setting is.
     */
    private void addReimContract(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        //合同BOTP,展示
        MobileFormShowParameter showParameter = new  MobileFormShowParameter();
        Map<String, Object> customParam = new HashMap();
        IDataModel model = this.getModel();
        DynamicObjectCollection contractCollection = model.getEntryEntity("contractentry");
        Long[] sourceIds = null;
        Long[] entrySourceIds = null;
        DynamicObject billpayer = (DynamicObject) model.getValue("billpayerid");
        if (billpayer == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PrePayMobEdit_0", "fi-er-formplugin", new Object[0]));
            return ;
        }
        showParameter.setFormId(pubreimcontractFromId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);

        showParameter.setAppId("1GARA29DA8+R");
        // Both buttons open the same form. The pressed key decides the frameworkcontract parameter
        // and the action id, and closedCallBack later uses that id to choose the conversion rule.
        if("btn_concontract_add".equals(key)){
            showParameter.setCloseCallBack(new CloseCallBack(this, "select_concontract_bill"));
            customParam.put("frameworkcontract", Boolean.TRUE);

        }else{
            showParameter.setCloseCallBack(new CloseCallBack(this, "select_reimcontract_bill"));
            customParam.put("frameworkcontract", Boolean.FALSE);

        }

        // The distinct source entry ids and source bill ids of the existing contract rows are
        // passed to the picker as entrySourceIds and sourceIds.
        if (contractCollection != null) {
            entrySourceIds = contractCollection.stream().map((row) -> {
                return row.getLong("contractsrcentryid");
            }).distinct().toArray((size) -> {
                return new Long[size];
            });
            sourceIds = contractCollection.stream().map((row) -> {
                return row.getLong("contractsid");
            }).distinct().toArray((size) -> {
                return new Long[size];
            });
        }
        customParam.put("entrySourceIds", Arrays.stream(entrySourceIds).toArray());
        customParam.put("sourceIds", Arrays.stream(sourceIds).toArray());
        customParam.put("sourceFormid", "pubreimcontractBill");
        customParam.put("costCompany", ErCommonUtils.getPk(model.getValue("costcompany")));
        customParam.put("company", ErCommonUtils.getPk(model.getValue("company")));
        customParam.put("applier", ErCommonUtils.getPk(model.getValue("applier")));
        customParam.put("billpayer", ErCommonUtils.getPk(billpayer));
        showParameter.setCustomParams(customParam);
        this.getView().showForm(showParameter);
    }

    /**
     * Reads the company's supplier-filter parameter. It is true when pickers require a bill payer
     * first.
     */
    private boolean isFilterSup(){
        Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
        return SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        IDataModel model = this.getModel();
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, "select_project_bill")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection)event.getReturnData();
            String botpId = "1118651014484977664";
            this.callRleAfterClosedCallBack(model, selectBill, "er_applyprojectbill", botpId,actionId);
        } else if (StringUtils.equals(actionId, "select_contract_bill")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection)event.getReturnData();
            String botpId = "1169498026969047040";
            this.callRleAfterClosedCallBack(model, selectBill, "pmbs_contractpayitem", botpId,actionId);
        }else if (StringUtils.equals(actionId, "select_concontract_bill")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection)event.getReturnData();
            String botpId = "1584977819061053440";
            this.callRleAfterClosedCallBack(model, selectBill, "er_contractbill", botpId,actionId);
        }else if (StringUtils.equals(actionId, "select_reimcontract_bill")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection)event.getReturnData();
            String botpId = "1576896511969905664";
            this.callRleAfterClosedCallBack(model, selectBill, "er_contractbill", botpId,actionId);
        }else if (StringUtils.equals(actionId, pubpreypayFromId)){
            // 获取返回数据
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection)event.getReturnData();
            String botpId = "1132478843148526592";
            this.callRleAfterClosedCallBack(model, selectBill, "er_prepaybill", botpId,actionId);
        }
    }

    /**
     * Does nothing when the selection is null or empty. Otherwise it draws the selected source
     * rows into this bill's entity type on this page, using the given rule. When the conversion
     * does not succeed, resultList stays empty: no bill is pushed, but the refresh steps below
     * still run.
     */
    private void callRleAfterClosedCallBack(IDataModel model, ListSelectedRowCollection selectBill, String entityNumber, String RuleId,String actionId) {
        if (selectBill != null && !selectBill.isEmpty()) {

            DrawArgs args = new DrawArgs();
            args.setSourceEntityNumber(entityNumber);
            args.setTargetEntityNumber(model.getDataEntityType().getName());
            args.setTargetPageId(this.getView().getPageId());
            args.getSelectedRows().addAll(selectBill);
            args.setRuleId(RuleId);
            List<DynamicObject> resultList = Lists.newArrayListWithExpectedSize(4);
            ConvertOperationResult result = ConvertServiceHelper.draw(args);
            if (result.isSuccess()) {
                // The provider loads reference data for the converted objects. The conversion
                // result is released with the same provider and entity type once the objects are
                // copied into resultList.
                IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                    public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                        BusinessDataReader.loadRefence(dataEntitys, type);
                    }
                };
                List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, (BillEntityType) model.getDataEntityType());
                resultList.addAll(dataEntitys);
                result.release(refProvider, (BillEntityType) model.getDataEntityType());
            }

            Iterator billIterator = resultList.iterator();

            // The outer loop runs only once. The inner loop pushes every converted bill, then the
            // refresh steps run and the method returns.
            while(true) {
                while(billIterator.hasNext()) {
                    DynamicObject bill = (DynamicObject)billIterator.next();
                    // For contract-item draws, each expense row's local amounts are rebuilt. An
                    // exchange rate of zero becomes 1, then expenseamount × rate is rounded
                    // half-up to the entry currency's precision. Example: 200 × 6.5 with precision
                    // 2 gives 1300.00, which goes into both currexpenseamount and
                    // expeapprovecurramount.
                    if (actionId.equals("select_contract_bill")) {
                        bill.getDynamicObjectCollection("expenseentryentity").stream().forEach((dynamicobject) -> {
                            BigDecimal exchangerate = (BigDecimal)dynamicobject.get("exchangerate");
                            if (exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                                dynamicobject.set("exchangerate", new BigDecimal("1"));
                            }

                            int amtprecision = ((DynamicObject)dynamicobject.get("entrycurrency")).getInt("amtprecision");
                            BigDecimal expenseamount = ((BigDecimal)dynamicobject.get("expenseamount")).multiply((BigDecimal)dynamicobject.get("exchangerate")).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
                            dynamicobject.set("currexpenseamount", expenseamount);
                            dynamicobject.set("expeapprovecurramount", expenseamount);
                        });
                    }

                    ((IBillModel)model).push(bill);
                }

                // The view is refreshed after every bill is pushed and before the account and
                // contract refreshes read the entries.
                this.getView().updateView();
                DynamicObjectCollection accountEntries = model.getEntryEntity("accountentry");
                // When account rows exist, the receive amount is recalculated using the company's
                // loan check type as the write-off type. It falls back to CURR_WO when there is no
                // company or the value is empty.
                if (!accountEntries.isEmpty()) {
                    DynamicObject company = (DynamicObject)this.getModel().getValue("company");
                    Object woType = null;
                    if (company != null) {
                        woType = ErCommonUtils.getLoanCheckType(Long.parseLong(company.getPkValue().toString()));
                    }

                    if (woType == null || woType.toString().isEmpty()) {
                        woType = WriteOffTypeEnum.CURR_WO.getValue();
                    }

                    WriteOffMoneyUtils.refreshReceiveAmount(model, woType.toString(), this.getView());
                }

                // After contract or project draws, the expense contact info is set and contracts
                // are written off. When writeofftype is "1", each contract row's current write-off
                // amount is refreshed by index from its contractwriteoff. The contract write-off
                // view is updated last.
                if ("select_concontract_bill".equals(actionId) || "select_reimcontract_bill".equals(actionId)|| "select_project_bill".equals(actionId)) {
                    PublicBillUtil.setExpContactInfo(model, this.getView());
                    PublicBillUtil.writeOffContract(model, PublicContractWriteOffFields.getInstance());
                    String writeOffType = (String)model.getValue("writeofftype");
                    if ("1".equals(writeOffType) && model.getEntryRowCount("contractentry") > 0) {
                        DynamicObjectCollection contracts = model.getEntryEntity("contractentry");

                        for(int i = 0; i < contracts.size(); ++i) {
                            PublicBillUtil.refreshContractCurrWriteAmount(model, contracts.get(i).getBigDecimal("contractwriteoff"), i);
                        }
                    }

                    PublicBillUtil.updateContractWriteoffView(model, this.getView());
                }

                // This literal equals pubpreypayFromId, so only the prepay draw refreshes the
                // write-off info, the write-off area and the writeoffmoney field.
                if ("er_draw_prepay_mb".equals(actionId)) {
                    PublicBillUtil.refreshWriteOffInfo(model);
                    ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(model, this.getView(), false);
                    this.getView().updateView("writeoffmoney");
                }
                return;

            }
        }
    }
}
