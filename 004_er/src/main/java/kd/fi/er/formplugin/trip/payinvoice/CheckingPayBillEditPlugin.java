/*
 * Edit plugin for a checking payment bill that keeps the payer's bank account and bank in step
 * with the payer, and flags ticket rows against invoice rows. Payer, payer type and account
 * changes flow through propertyChanged, which fills or clears payeraccount and payerbank. The
 * account field's button opens a bank-account list for the current payer type, and its close
 * callback writes the chosen account back. On binding, an empty payment mode gets the default, and
 * an empty payer is filled from the provider of the business record named in "server". Ticket
 * matching runs from the toolbar item and again after rows are deleted from either entry.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class CheckingPayBillEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit payerAccount = this.getControl("payeraccount");
        payerAccount.addButtonClickListener(this);
        // Item clicks are heard on the whole toolbar; itemClick then picks out
        // "invoicedetailmatch".
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("invoicedetailmatch".equals(itemKey)) {
            ticketNumMatch();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control key = (Control) evt.getSource();
        String keyName = key.getKey();
        switch (keyName) {
            case "payeraccount":
                selectAccountByPayer();
                break;
            default:
                break;
        }
    }

    /**
     * Marks ticket rows and invoice rows as matched when the invoice number contains the ticket
     * number as a substring, e.g. invoice "X123456" matches ticket "1234". Flags are cleared first,
     * so a row that no longer matches is unmarked.
     */
    private void ticketNumMatch() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
        // Only rows flagged travelbill whose serviceitem is "TICKET" take part; rows sharing a
        // ticket number fall into one group. Collectors.groupingBy throws NullPointerException if
        // a ticketnum or invoiceno is null.
        Map<String, List<DynamicObject>> entryMap = entryentity.stream().filter(e -> e.getBoolean("travelbill") && "TICKET".equals(e.getString("serviceitem"))).collect(Collectors.groupingBy(e -> e.getString("ticketnum")));
        Map<String, List<DynamicObject>> invoiceMap = invoiceentry.stream().collect(Collectors.groupingBy(e -> e.getString("invoiceno")));
        Set<String> entrySet = new HashSet<>(entryMap.keySet());
        Set<String> invoiceSet = new HashSet<>(invoiceMap.keySet());
        // Flags on every grouped row are reset before matching, so the loops below only ever set
        // flags to true.
        entryMap.values().forEach(l -> l.forEach(e -> e.set("match", false)));
        invoiceMap.values().forEach(l -> l.forEach(e -> e.set("invoicematch", false)));
        // Every invoice number is tested against every ticket number, so one invoice can match
        // several tickets and one ticket several invoices; all rows in both matching groups are
        // flagged.
        for (String invoiceNo : invoiceSet) {
            for (String ticketNum : entrySet) {
                if (!invoiceNo.contains(ticketNum)) {
                    continue;
                }
                entryMap.get(ticketNum).forEach(e -> e.set("match", true));
                invoiceMap.get(invoiceNo).forEach(e -> e.set("invoicematch", true));
            }
        }
        // The flags are set on the entity objects directly, so both grids are refreshed to show
        // them.
        this.getView().updateView("entryentity");
        this.getView().updateView("invoiceentry");
    }

    private void setMapValueMatch(Map<String, List<DynamicObject>> entryMap, Set<String> entrySet, String matchField) {
        for (Map.Entry entry : entryMap.entrySet()) {
            if (entrySet.contains(entry.getKey())) {
                ((List<DynamicObject>) entry.getValue()).stream().forEach(e -> e.set(matchField, true));
                continue;
            } else {
                ((List<DynamicObject>) entry.getValue()).stream().forEach(e -> e.set(matchField, false));
            }
        }
    }

    /**
     * Opens the bank-account picker for the current payer. A payer must be chosen first unless the
     * type is PAYER, in which case a null payer id is passed on.
     */
    private void selectAccountByPayer() {
        String payerType = (String) this.getModel().getValue("payertype");
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        DynamicObject payer = (DynamicObject) this.getModel().getValue("payer");
        if (payer == null && payerTypeEnum != PayerTypeEnum.PAYER) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择收款人", "CheckingPayBillEditPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        showBankInfo(payerType, payer == null ? null : (Long) payer.getPkValue());
    }

    /**
     * Only SUPPLIER, CUSTOMER and CASORG build a list; for any other type lsp stays null and no
     * form opens. The close callback id "payeeaccountbank" is what closedCallBack checks for.
     */
    private void showBankInfo(String payerEntityType, Long payerId) {
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
        ListShowParameter lsp = null;

        switch (payerTypeEnum) {
            case SUPPLIER:
                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
                break;
            case CUSTOMER:
                lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
                break;
            case CASORG:
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payerId);
                break;
            default:
                break;
        }

        if (lsp != null) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
            lsp.setCloseCallBack(closeCallBack);
            getView().showForm(lsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("payeeaccountbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // Only the first selected row is used. For CASORG the list rows are identified by
                // their header primary key; for the other types by the entry primary key, which is
                // what getBankInfo receives.
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                String payerType = (String) this.getModel().getValue("payertype");
                Object entryKey;
                if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
                    entryKey = rowInfo.getPrimaryKeyValues()[0];
                } else {
                    entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                }
                AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getBankInfo(payerType, (Long) entryKey);
                fillBankInfo(this.getModel(), accountInfo);
            }
        }
    }

    /**
     * A null account clears both payeraccount and payerbank instead of leaving values from an
     * earlier payer.
     */
    private void fillBankInfo(IDataModel model, AccountInfo accountInfo) {
        if (accountInfo != null) {
            this.getModel().setValue("payeraccount", accountInfo.getAccount());//账号
            this.getModel().setValue("payerbank", accountInfo.getBeBank());
        } else {
            this.getModel().setValue("payeraccount", null);
            this.getModel().setValue("payerbank", null);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    /**
     * A new bill starts with the default payment mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 支付方式
        DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
        this.getModel().setValue("paymode", ErCommonUtils.getPk(payMode));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        inituserinfo();
        IDataModel model = this.getModel();
        // 支付方式
        if(model.getValue("paymode") == null){
            DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
            model.setValue("paymode", ErCommonUtils.getPk(payMode));
        }
        // The payer is only defaulted from the server's provider when none is set, so a payer the
        // user chose is kept.
        if (model.getValue("payer") == null) {
            setPayInfo();
        }
    }

    /**
     * 初始化申请人信息
     */
    private void inituserinfo() {
        IDataModel model = this.getModel();
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier != null) {
            String url = ErCommonUtils.getUserImageFullPath(applier.getLong("id"));
            Image applierPic = getControl("applierpic");
            applierPic.setUrl(url);

            DynamicObjectCollection entryentity = applier.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.size() == 0) {
                return;
            }

            // Each entry that is not a part-time job writes its position to the same label, so
            // when there are several, the last one processed is shown.
            entryentity.stream().filter(entry -> !entry.getBoolean("ispartjob")).forEach(entry -> this.<Label>getControl("applier_position").setText(entry.getString("position")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("payer".equals(e.getProperty().getName())) {
            Object payertype = this.getModel().getValue("payertype");
            // The new payer is read from the change set. A null payer, or one with no default
            // account, falls through to the clearing below.
            DynamicObject payer = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (payer != null) {
                //根据收款人和收款人类型设置银行账号
                AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo((String) payertype, (Long) payer.getPkValue());
                if (accountInfo != null) {
                    this.getModel().setValue("payeraccount", accountInfo.getAccount());
                    this.getModel().setValue("payerbank", accountInfo.getBeBank());
                    return;
                }
            }
            //清空银行账号
            this.getModel().setValue("payeraccount", null);
            this.getModel().setValue("payerbank", null);
        } else if ("payertype".equals(e.getProperty().getName())) {
            //清空银行账号
            this.getModel().setValue("payeraccount", null);
            this.getModel().setValue("payerbank", null);
        } else if ("payeraccount".equals(e.getProperty().getName())) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // An account cleared to null or whitespace also clears the bank, so a bank is never
            // left without an account.
            if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                this.getModel().setValue("payerbank", null);
            }
        }
    }

    /**
     * Deleting a row in either entry can leave flags set for a partner that is gone, so matching
     * is run again over the remaining rows.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("entryentity".equals(name) || "invoiceentry".equals(name)) {
            ticketNumMatch();
        }
    }

    /**
     * 设置单据默认的 payer
     */
    private void setPayInfo() {
        IDataModel model = this.getModel();
        // "server" holds a number string used to look up the er_biz_info record. The method stops
        // silently if that value, the record, its provider or the provider's account list is
        // missing.
        Object server = model.getValue("server");
        if (Objects.isNull(server)) {
            return;
        }
        String serverNum = (String) server;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
                new QFilter[]{
                        new QFilter("number", "=", serverNum)
                });
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        Object provider = dynamicObject.get("provider");
        if (Objects.isNull(provider)) {
            return;
        }

        List<AccountInfo> accountInfo = PublicReimbursePayerAcctUtils.getAccountInfoByPayerId((String) model.getValue("payertype"), ErCommonUtils.getPk(provider));
        if (CollectionUtils.isEmpty(accountInfo)) {
            return;
        }
        // Falls back to the first account when none is marked default; for example, with accounts
        // A, B (default) and C, B is used.
        AccountInfo tmpAccountInfo = accountInfo.get(0);
        for (AccountInfo info : accountInfo) {
            if (info.isDefault()) {
                tmpAccountInfo = info;
                break;
            }
        }
        // The bank fields are filled before the payer is set to the provider's primary key.
        fillBankInfo(model, tmpAccountInfo);
        model.setValue("payer", ErCommonUtils.getPk(provider));
    }
}
