/*
 * Drives the edit form of a prepayment bill by reacting to its lifecycle events (new, copy, bind),
 * to expense and contract entry row changes, to field edits and to draw operations, reading and
 * writing everything through getModel() and getView(). afterCopyData puts an "iscopy" flag in the
 * page cache, and afterBindData reads it and then removes it, so the pushed-bill re-initialisation
 * is skipped for copies. Company-level system parameters (isgetaccountcurrency, relation contract,
 * er010, supplier filtering) decide which fields are filled, locked or shown. After contract or
 * expense rows change, the header contract summary and contract write-off amounts are recomputed
 * through ContractUtil and PublicBillUtil.
 */
package kd.fi.er.formplugin.publicbiz.bill.prepay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Draw;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;
import kd.fi.er.formplugin.publicbiz.bill.common.ChangedAccountByPayer;

import org.apache.commons.lang3.StringUtils;

public class PrePayBillEdit extends AbstractBillPlugIn implements ItemClickListener {

    private static final Log log = LogFactory.getLog(PrePayBillEdit.class);
    /**
     * 付款人类型与付款人字段关系
     */
    private static final Map<String, String> PAY_TYPE_MAP = Collections.unmodifiableMap(
            Arrays.stream(new String[][]{{"bd_supplier", "supplier"}, {"bd_customer", "customer"},
                    {"bos_user", "payer"}})
                    .collect(Collectors.toMap(item -> item[0], item -> item[1], (v1, v2) -> v1)));
    /**
     * This is the logger that afterCopyData writes to.
     */
    private static Log logger = LogFactory.getLog(PrePayBillEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clears any filters preset on the payer F7 and then adds a currency filter each time the
        // F7 list opens, but only when the company's isgetaccountcurrency parameter is "1". With
        // no company set, the parameter stays "0" and the list is left unfiltered.
        BasedataEdit realCardF7 = this.getControl("payer");
        realCardF7.setQFilters(new ArrayList<QFilter>());
        realCardF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String isgetaccountcurrency = "0";
            if (this.getModel().getValue("company") != null) {
                isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject) this.getModel().getValue("company")).getPkValue());
            }
            if ("1".equals(isgetaccountcurrency)) {
                int i = 0 ;
                // Adds the condition currency != 0 to the list's own filter list, leaving out list
                // rows whose currency equals 0.
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("currency", "!=", i));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshRepaymentDate();
    }

    private void refreshRepaymentDate() {
        // Only forms whose model has a repaymentdate property get the computed date, so forms
        // without that field skip this step.
        if (this.getModel().getProperty("repaymentdate") != null) {
            this.getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(this.getModel()));
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        refreshRepaymentDate();
        // afterBindData reads this flag and removes it once it has been used.
        this.getPageCache().put("iscopy", "true");
        //删除关联合同分录
        this.getModel().deleteEntryData("contractentry");
        logger.info("复制的数据不应该包含关联合同分录");
    }

    @Override
    public void afterBindData(EventObject e) {

        // Only the presence of the key counts; its stored value is never compared.
        boolean isCopy = this.getPageCache().get("iscopy") != null;

        IDataModel dataModel = this.getModel();

        // Defaults to "0". When a company is set and the form has the field, the value is replaced
        // by the company parameter and written to the model. The local value then decides below
        // whether header cost fields are copied into each row.
        String relationcontract = "0";
        if (dataModel.getValue("company") != null
                && dataModel.getProperty("relationcontract") != null) {
            relationcontract = SystemParamterUtil.getRelationContract((Long)((DynamicObject) this.getModel().getValue("company")).getPkValue());
            dataModel.setValue("relationcontract", relationcontract);
        }

        // Runs only for bills created by a push, not for copies.
        if (dataModel.getDataEntity().getDataEntityState().isPushChanged() && !isCopy) {
            String detailType = dataModel.getValue("detailtype").toString();
            // For contract-type pushed bills, detailtype is locked, and every expense row has its
            // amount and currency re-applied.
            if (WriteOffMoneyUtils.isContract(this.getModel())
                    && StringUtils.equalsIgnoreCase(detailType, "biztype_contract")) {
                getView().setEnable(Boolean.FALSE, "detailtype");
                DynamicObjectCollection expsCol = dataModel.getEntryEntity("expenseentryentity");
                for (int i = 0; i < expsCol.size(); i++) {
                    DynamicObject entry = expsCol.get(i);
                    BigDecimal expenseamount = entry.getBigDecimal("expenseamount");
                    DynamicObject entrycurrency = entry.getDynamicObject("entrycurrency");
                    //先静默清空，再重新赋值
                    dataModel.beginInit();
                    dataModel.setValue("expenseamount",null,i);
                    dataModel.setValue("entrycurrency",null,i);
                    dataModel.endInit();
                    dataModel.setValue("expenseamount",expenseamount,i);
                    dataModel.setValue("entrycurrency",entrycurrency,i);

                    // When the company's relation contract parameter is "0", each row takes the
                    // header cost department and cost company.
                    if ("0".equals(relationcontract)) {
                        dataModel.setValue("entrycostdept", dataModel.getValue("costdept"), i);
                        dataModel.setValue("entrycostcompany", dataModel.getValue("costcompany"), i);
                    }
                }
            } else if ("biztype_project".equals(detailType)) {
                getView().setEnable(Boolean.FALSE, "iscurrency");
            }

            DynamicObject billPayer = (DynamicObject) dataModel.getValue("billpayerid");
            if (billPayer != null) {
                //付款人的账户
                setAccountEntry(billPayer);
            }

            PublicBillUtil.setExpContactInfo(dataModel, getView());
        }

        // Runs on every bind, not only for pushes, but only when the form has a billpayerid
        // property and a payer has been chosen.
        if (dataModel.getDataEntityType().getProperties().containsKey("billpayerid")) {
            DynamicObject billpayer = (DynamicObject) dataModel.getValue("billpayerid");
            if (billpayer != null) {
                ChangedAccountByPayer.setTotalbillPayeramountLab(dataModel, getView(), billpayer);
            }
        }

        // Passing null as the entry name here differs from the row handlers, which pass
        // "expenseentryentity".
        ContractUtil.changeBillHeadContractsconn(dataModel, null);

        // The flag is removed so that a later rebind of the same page is treated as a non-copy.
        if (isCopy) {
            this.getPageCache().remove("iscopy");
        }
        //核销类型为1时显示合同核销相关字段
        String writeOffType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(dataModel.getValue("company")),"er010");
        if("1".equals(writeOffType)){
            getView().setVisible(true, "contractwriteoff");//合同核销金额
            getView().setVisible(true, "contractcanloanamount");//合同可借款金额
        }
        else{
            getView().setVisible(false, "contractwriteoff");//合同核销金额
            getView().setVisible(false, "contractcanloanamount");//合同可借款金额
        }

        //按应用控制合同相关字段显示
        viewControlByAppId(getView());
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only rows added to expenseentryentity are handled; adding rows to any other entry does
        // nothing here.
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        switch (entryName) {
            case "expenseentryentity":
                boolean ispush = (boolean) dataModel.getValue("ispush");
                String relationcontract = (String) dataModel.getValue("relationcontract");
                // New expense rows inherit a contract only when the relation contract value is
                // "1", the bill was not pushed, and at least one contract row exists. The code and
                // name are read from row 0 of their entry, so with several contracts every new row
                // takes the first one.
                if ("1".equals(relationcontract) && !ispush && dataModel.getEntryEntity("contractentry").size() > 0) {
                    RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                    String contractcode = (String) dataModel.getValue("contractcode", 0);
                    String contractname = (String) dataModel.getValue("contractname", 0);
                    if (rowDataEntities.length > 0) {
                        for (RowDataEntity rowDataEntity : rowDataEntities) {
                            int rowIndex = rowDataEntity.getRowIndex();
                            dataModel.setValue("entrycontractno", contractcode, rowIndex);
                            dataModel.setValue("entrycontractname", contractname, rowIndex);
                        }
                    }
                }
                // The header contract summary is recomputed for every added expense row, whether
                // or not a contract was copied into it.
                ContractUtil.changeBillHeadContractsconn(dataModel, entryName);
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        switch (entryName) {
            case "expenseentryentity":
                // After an expense row is removed, both the header contract summary and the
                // contract write-off total are recomputed.
                ContractUtil.changeBillHeadContractsconn(dataModel, entryName);
                //重新计算合同核销金额
                PublicBillUtil.calPreContractMoney(dataModel, PrePayContractWriteOffFields.getInstance());
                break;
            case "contractentry":
                DynamicObjectCollection contractEntity = dataModel.getEntryEntity("contractentry");
                // The contract fields on the expense rows are blanked only once the last contract
                // row is gone; deleting one of several contract rows leaves them as they are. Each
                // blanking setValue also reaches the entrycontractno case in propertyChanged,
                // which rebuilds contractsconn.
                if (contractEntity == null || contractEntity.isEmpty()) {
                    DynamicObjectCollection expentryEntity = dataModel.getEntryEntity("expenseentryentity");
                    if (expentryEntity != null && expentryEntity.size() > 0) {
                        for (int i = 0; i < expentryEntity.size(); i++) {
                            dataModel.setValue("entrycontractno", "", i);
                            dataModel.setValue("entrycontractname", "", i);
                        }
                    }
                }
                //重新计算合同核销金额
                PublicBillUtil.calPreContractMoney(dataModel,PrePayContractWriteOffFields.getInstance());
                break;
        }
    }

    /**
     * 填充付款人账户
     *
     * @param billPayer 往来单位
     */
    private void setAccountEntry(DynamicObject billPayer) {
        // Fills only the first account row (index 0), and only when that row's payertype matches
        // the bill's payer type. With no account rows it returns at once.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("accountentry");
        if (rowCount <= 0) {
            return;
        }
        int rowIndex = 0;

        String billpayertype = (String) model.getValue("billpayertype");

        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        // The field name is looked up before the type is renamed. For example, "bos_user" gives
        // the field "payer" and is then compared and queried as "er_payeer". A type not in the map
        // gives a null field name.
        String payFiledName = PAY_TYPE_MAP.get(billpayertype);
        billpayertype = StringUtils.equals(billpayertype, "bos_user") ? "er_payeer" : billpayertype;

        // A null result means the payer has no default account. The bank info and currency are
        // then skipped, but the payer id and name are still written.
        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(billpayertype, (Long) billPayer.getPkValue());

        String payerType = (String) model.getValue("payertype", rowIndex);
        if (StringUtils.equals(payerType, billpayertype)) {
            //判断是否有付款人银行账户
            if (null != accountInfo) {
                PublicReimbursePayerAcctUtils.fillBankInfo(model, accountInfo, rowIndex);
            }
            model.setValue(payFiledName, billPayer.getPkValue(), rowIndex);
            // The account currency is copied only when the isgetaccountcurrency parameter is "1"
            // and a default account was found.
            if ("1".equals(isgetaccountcurrency)) {
                if (accountInfo != null) {
                    Long tragCurrencyId = ErCommonUtils.getPk(accountInfo.getCurrency() == null ? null: accountInfo.getCurrency());
                    model.setValue("accountcurrency", tragCurrencyId, rowIndex);
                }
            }
            if (billPayer.getLocaleString("name").getLocaleValue() != null) {
                model.setValue("payername", billPayer.getLocaleString("name").getLocaleValue().trim(), rowIndex);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is used, so its new value and row index stand for
        // the whole change.
        Object propNewValue = valueSet[0].getNewValue();
        valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel model = getView().getModel();

        switch (propName) {
            // Changing detailtype empties the expense and contract entries. Project and contract
            // types force iscurrency to true and lock it; every other type unlocks it and sets it
            // to false.
            case "detailtype":
                //清除费用分录
                AmountQueryAndReimburseForMobUtils.clearEntry(model, "expenseentryentity");
                model.deleteEntryData("contractentry");
                if ("biztype_project".equals(propNewValue) || "biztype_contract".equals(propNewValue)) {
                    getView().setEnable(Boolean.FALSE, "iscurrency");
                    model.setValue("iscurrency", Boolean.TRUE);
                } else {
                    getView().setEnable(Boolean.TRUE, "iscurrency");
                    model.setValue("iscurrency", Boolean.FALSE);
                }
                break;
            // Makes sure at least one account row exists once a loan amount is entered.
            case "loanamount":
                if (model.getEntryEntity("accountentry").size() == 0) {
                    model.createNewEntryRow("accountentry");
                }
                break;
            case "entrycontractno":
                // 汇总费用分录的合同号到表头
                String contractno = model.getEntryEntity("expenseentryentity").stream().map(it -> it.getString("entrycontractno")).distinct().collect(Collectors.joining(","));
                DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
                IDataEntityProperty contractsconn = properties.get("contractsconn");
                if (contractsconn != null) {
                    model.setValue("contractsconn", contractno);
                }
                break;
            // Choosing a framework contract drops all linked contracts and blanks the contract
            // number and name on every expense row.
            case "frameworkcontract":
                model.deleteEntryData("contractentry");
                DynamicObjectCollection expentryEntity = model.getEntryEntity("expenseentryentity");
                if (expentryEntity.size() > 0) {
                    for (int i = 0; i < expentryEntity.size(); i++) {
                        model.setValue("entrycontractno", "", i);
                        model.setValue("entrycontractname", "", i);
                    }
                }
                break;
            // 计算合同费用核销总金额(费用分录合同核销金额之和)
            case "expeapproveamount":
            case "expeapprovecurramount":
                PublicBillUtil.calPreContractMoney(model,PrePayContractWriteOffFields.getInstance());
                break;
            // The edited row's write-off amount is passed on so that the write-off amount in the
            // current currency is refreshed for that same row.
            case "contractwriteoff":
                PublicBillUtil.refreshContractCurrWriteAmount(model, (BigDecimal) propNewValue, rowIndex);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate for every operation before any Draw check is made.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        IDataModel model = this.getModel();

        //控制项目流程必须有往来单位才可以往上游关联单
        if (this.isFilterSup() && args.getSource() instanceof Draw
                && ("draw_project".equalsIgnoreCase(((Draw) args.getSource()).getOperateKey())
                || "draw_contract".equalsIgnoreCase(((Draw) args.getSource()).getOperateKey()))) {
            if (model.getValue("billpayerid") == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择往来单位。", "PrePayBillEdit_0", "fi-er-formplugin"));
                args.setCancel(true);
            }
        }

        // 选择合同前必须有往来单位
        switch (operateKey) {
            case "drawunframcontract":
            case "drawframcontract":
                if (model.getValue("billpayerid") == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择往来单位。", "PrePayBillEdit_0", "fi-er-formplugin"));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
                break;
        }
    }

    private boolean isFilterSup() {
        // ErCommonUtils.getPk turns the company base-data value into its id for the parameter
        // lookup.
        Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
        return SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
    }

    /**
     * Leaves mobile bill and form views untouched. On any other view, app id "exp", compared
     * without case, hides the detail type, framework contract and advconap_contract fields, and
     * any other app id shows them.
     */
    protected void viewControlByAppId(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // 如果app不是移动，那么就需要做区分
        if (!(view instanceof MobileBillView || view instanceof MobileFormView)) {
            if (StringUtils.equalsIgnoreCase(appId, "exp")) {
                view.setVisible(Boolean.FALSE, "detailtype");
                view.setVisible(Boolean.FALSE, "frameworkcontract");
                view.setVisible(Boolean.FALSE, "advconap_contract");
            } else {
                view.setVisible(Boolean.TRUE, "detailtype");
                view.setVisible(Boolean.TRUE, "frameworkcontract");
                view.setVisible(Boolean.TRUE, "advconap_contract");
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before the data is shown. A company isgetaccountcurrency value of "1" forces
        // iscurrency to true; with "0" or no company, the current value is kept.
        String isgetaccountcurrency = "0";
        if (this.getModel().getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject) this.getModel().getValue("company")).getPkValue());
        }
        if ("1".equals(isgetaccountcurrency)) {
            this.getModel().setValue("iscurrency", Boolean.TRUE);
        }
    }
}
