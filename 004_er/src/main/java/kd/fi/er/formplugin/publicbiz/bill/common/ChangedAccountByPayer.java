/*
 * Keeps a bill's payment account entry ("accountentry") in line with the header payer.
 * propertyChanged reacts to changes of the payer, payer type, applier, account currency, cost
 * company and contract relation: it clears or rebuilds account rows, prunes contract, expense,
 * invoice and prepayment write-off rows, and resets the payer balance label. afterAddRow fills
 * each newly added account row with a default pay mode, currency and payer type, and for
 * qualifying rows the payer's bank details and receive amount. All methods work on the shared
 * model and view of the open bill. The balance label shows a SQL sum of prepayment balances for
 * the payer and cost company.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class ChangedAccountByPayer extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(ChangedAccountByPayer.class);
    /**
     * <p>
     * 表头付款对象类型 -> 分录收款对象类型
     */
    public static final Map<String, String> PAYERTYPE;
    static {
        // Only these three header payer types have an account-row counterpart; any other
        // billpayertype gives null from PAYERTYPE.get, and afterAddRow writes that null into the
        // row's payertype.
        Map<String, String> temp = new HashMap<>();
        temp.put("bd_supplier", "bd_supplier");
        temp.put("bd_customer", "bd_customer");
        //员工，个人==》账户管理中 为了后端业务统一，的转换
        temp.put("bos_user", "er_payeer");
        // Wrapped read-only because the map is public and shared by every plugin instance.
        PAYERTYPE = Collections.unmodifiableMap(temp);
    }

    /**
     * On a new bill whose payer type is employee, the applier becomes the payer before the account
     * entry is refreshed, so the default row can use that payer. billpayertype must already hold a
     * value here, because toString is called on it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object billPayerType = this.getModel().getValue("billpayertype");
        if (StringUtils.equals(billPayerType.toString(), "bos_user")) {
            IDataModel model = this.getModel();
            autoBringBillPayer(model);
            PublicBillUtil.refreshAccountEntry(model);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first entry of the change set is read, so for multi-row changes the new value,
        // old value and row index all come from that first change.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        IDataModel model = this.getModel();
        int rowIndex = valueSet[0].getRowIndex();
        // detailtype and billpayertype are read after the change has been applied, so in the
        // billpayertype case billPayerType already holds the new type.
        Object detailType = model.getValue("detailtype");
        Object billPayerType = model.getValue("billpayertype");
        Boolean isFilterSup = Boolean.FALSE;

        switch (propName) {
            case "billpayerid":
                //付款分录不超过一行时，按付款对象重建付款分录
                if (model.getEntryRowCount("accountentry") <= 1) {
                    // A public reimbursement bill with exactly one account row keeps that row only
                    // when all of these hold: header and row payer types are supplier, the new
                    // payer equals row 0's supplier, and row 0's receive amount is non-zero. For
                    // example, supplier 1001 chosen while row 0 has supplier 1001 and 500.00
                    // leaves the row untouched; the same with 0.00 rebuilds it.
                    if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())
                            && model.getEntryRowCount("accountentry") == 1){
                        Long billpayerid = ErCommonUtils.getPk(model.getValue("billpayerid"));
                        Long supplier = ErCommonUtils.getPk(model.getValue("supplier",0));
                        //对公报销单，付款对象与分录供应商一致且收款金额不为0时，保留已有付款分录
                        BigDecimal orireceiveamount = (BigDecimal)model.getValue("orireceiveamount",0);
                        if(!"bd_supplier".equals(model.getValue("billpayertype").toString())
                                || !"bd_supplier".equals(model.getValue("payertype",0).toString()) ||
                                billpayerid == null || !billpayerid.equals(supplier) ||
                                BigDecimal.ZERO.compareTo(orireceiveamount) == 0
                        ){
                            // A non-null payer rebuilds the entry through billPayerChange;
                            // clearing the payer only empties the account entry.
                            if (null != propValue) {
                                billPayerChange((DynamicObject)propValue);
                            }else{
                                AmountQueryAndReimburseForMobUtils.clearEntry(model,"accountentry");

                            }
                        }
                    }else {
                        if (null != propValue) {
                            billPayerChange((DynamicObject)propValue);
                        }else{
                            AmountQueryAndReimburseForMobUtils.clearEntry(model,"accountentry");
                        }
                    }


                }

                //新付款对象不在合同分录的甲乙方中时，清空合同分录
                if (model.getEntryEntity("contractentry").size() > 0) {
                    // Collects the party A and party B keys of every contract row into one set, so
                    // the new payer is compared against both sides at once.
                    HashSet setparts = new HashSet();

                    Set<Long> partaSet = model.getEntryEntity("contractentry").stream().map(row -> row.getDynamicObject("contractpartanew") == null ? Long.getLong("0") : (Long) row.getDynamicObject("contractpartanew").getPkValue()).collect(Collectors.toSet());
                    Set<Long> partbSet = model.getEntryEntity("contractentry").stream().map(row -> row.getDynamicObject("contractpartb") == null ? Long.getLong("0") : (Long) row.getDynamicObject("contractpartb").getPkValue()).collect(Collectors.toSet());
                    setparts.addAll(partaSet);
                    setparts.addAll(partbSet);

                    // If the new payer is neither party on any contract row, the whole contract
                    // entry is removed; a cleared payer leaves it in place.
                    if ((null != propValue) && !setparts.contains(((DynamicObject)propValue).getPkValue())) {
                        model.deleteEntryData("contractentry");
                    }
                }

                //更换原有付款对象时，清理费用明细及核销分录
                if (null != oldValue && ((Long)((DynamicObject)oldValue).getPkValue()).longValue() != 0L) {
                    // Reached only when a real previous payer (non-zero key) existed, so the first
                    // selection of a payer does not clear expense or write-off rows. The company
                    // parameter decides whether expense rows depend on the supplier.
                    Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
                    isFilterSup = SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
                    this.deleteExpenseLogic(detailType.toString(), isFilterSup);
                    //删除核销分录中来源为预付单的行
                    this.deleteWriteoffEntryLogic();
                }
                break;
            case "billpayertype":

                //清空支付信息
                AmountQueryAndReimburseForMobUtils.clearEntry(model,"accountentry");

                // Unlike billpayerid, a type change always clears expense and prepayment write-off
                // rows, whatever the old value was.
                Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
                isFilterSup = SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
                this.deleteExpenseLogic(detailType.toString(), isFilterSup);
                //删除核销分录中来源为预付单的行
                this.deleteWriteoffEntryLogic();

                // The balance label is reset to zero at the currency precision; for precision 2
                // and sign "¥" it reads "¥ 0.00". A currency with no sign falls back to "¥".
                DynamicObject currency = (DynamicObject)model.getValue("currency");
                int precision = currency.getInt("amtprecision");
                String sign = currency.getString("sign");
                sign = sign == null ? "¥" : sign;
                Label loanBalanceLabel = (Label)this.getView().getControl("lab_totalbillpayeramount");
                loanBalanceLabel.setText(sign + " " + new BigDecimal("0").setScale(precision));
                this.getView().updateView("lab_totalbillpayeramount");

                //选择员工，付款对象为当前单据申请人
                if (StringUtils.equals(billPayerType.toString(), "bos_user")) {
                    autoBringBillPayer(model);
                }
                break;
            case "applier":
                //选择员工，付款对象为当前单据申请人
                if (StringUtils.equals(billPayerType.toString(), "bos_user")) {
                    // The applier is copied into billpayerid in init mode, so the change is
                    // written without running the billpayerid handling above. updateView is then
                    // needed so the screen shows the new payer.
                    model.beginInit();
                    autoBringBillPayer(model);
                    model.endInit();
                    this.getView().updateView("billpayerid");
                }
                break;
            //   根据币别取出汇率，
            case "accountcurrency":
                // 查询单据日期和币别汇率
                Map<String, Object> exchangeRateMap = AmountChangeUtil.refreshEnrtyExchangeRate(model, getView(), (DynamicObject) propValue);
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateMap.get("exchangeRate"), BigDecimal.ONE);
                String accQuoteType = (String) ObjectUtils.defaultIfNull(exchangeRateMap.get("quoteType"), "0");
                // accquotetype is written only when the bill's entity defines that property.
                if (model.getProperty("accquotetype") != null) {
                    model.setValue("accquotetype", accQuoteType, rowIndex);
                }
                BigDecimal accexchangerate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateMap.get("exchangeRate"), BigDecimal.ONE);
                model.setValue("accexchangerate", accexchangerate, rowIndex);
                break;
            case "costcompany":
                // The balance is summed per payer and cost company, so a new cost company needs a
                // fresh sum. Without a payer the label is left as it was.
                DynamicObject billpayer = (DynamicObject)this.getModel().getValue("billpayerid");
                if (billpayer != null) {
                    setTotalbillPayeramountLab(this.getModel(), this.getView(), billpayer);
                }
                break;
            case "relationcontract":
                // Rows are dropped only when switching from one contract relation value to
                // another. Setting the first value or clearing it keeps expense, account and
                // contract rows.
                if (null !=oldValue && null != propValue) {
                    model.deleteEntryData("expenseentryentity");
                    model.deleteEntryData("accountentry");
                    model.deleteEntryData("contractentry");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the account entry, then for non-contract detail types adds one row. Because the entry
     * was just emptied, that new row is index 0, which is why later writes target row 0. For
     * non-public bills with isgetaccountcurrency "0", row 0 takes the single currency shared by
     * all expense rows, or else the header currency. Expense rows in USD and USD give USD; USD and
     * EUR give the header currency. The receive amount is the sum of approved expense amounts.
     * With no company the parameter defaults to "0".
     */
    private void billPayerChange(DynamicObject propValue) {
        /**选择了收款账户时，往账户分录里面添加一行*/
        IDataModel model = this.getModel();
        String isgetaccountcurrency = "0";
        if (this.getModel().getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
        }

        AmountQueryAndReimburseForMobUtils.clearEntry(model,"accountentry");

        // 关联合同类交易类型不按付款对象新增付款分录
        if(isNeedToAddARowByPayer()) {
            return;
        }
        int rowIndex = model.createNewEntryRow("accountentry");
        //设置默认支付方式
        DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
        model.setValue("paymode", ErCommonUtils.getPk(payMode), rowIndex);
        DynamicObjectCollection expCollection = model.getEntryEntity("expenseentryentity");
        // 非对公报销单：按费用明细设置支付币别和收款金额
        if (!ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId()) && "0".equals(isgetaccountcurrency)) {
            Set<Object> entrycurrency = (Set)expCollection.stream().map((v) -> {
                return v.get("entrycurrency");
            }).collect(Collectors.toSet());
            if (entrycurrency.size() == 1) {
                model.setValue("accountcurrency", ((DynamicObject)entrycurrency.iterator().next()).getPkValue(), 0);
            } else {
                model.setValue("accountcurrency", ((DynamicObject)model.getValue("currency")).getPkValue(), 0);
            }

            BigDecimal expenseamount = AmountChangeUtil.sumAmountBy(expCollection, "expeapprovecurramount");
            model.setValue("receiveamount", expenseamount, 0);
            AmountChangeUtil.setReciveAmount(this.getView(), model, expenseamount, "0");
        }
        // The balance label is refreshed even when contract detail types returned early above? No:
        // the early return skips this, so contract-type bills keep their previous label.
        setTotalbillPayeramountLab(model, this.getView(), propValue);
    }
    /**
     * Shared with the costcompany case. A null payer shows zero; a payer without a cost company
     * returns without touching the label. The SQL sums fBalanceAmount over prepayment bills of
     * that payer and cost company. SUM over no rows gives null, which the handler treats as zero.
     * Balances 100.005 and 50 with precision 2 give 150.005, rounded half-up to 150.01, shown as
     * "¥150.01" with no space, unlike the reset in propertyChanged.
     */
    public static void setTotalbillPayeramountLab(IDataModel model, IFormView view, DynamicObject billpayer) {
        //获取总账户的余额
        BigDecimal totalbalanceamount = BigDecimal.ZERO;
        if (null != billpayer) {
            if (model.getValue("costcompany") == null) {
                return;
            } else {
                Long costcompanyid = (Long)((DynamicObject)model.getValue("costcompany")).getPkValue();
                String sql = "select  sum(t.fBalanceAmount) BalanceAmount  from t_er_prepaybill  t   where  fbillpayerid = " + (Long)billpayer.getPkValue() + " and FCostCompanyID=" + costcompanyid;
                totalbalanceamount = DB.query(DBRoute.of("er"), sql, new ResultSetHandler<BigDecimal>() {
                    public BigDecimal handle(ResultSet resultSet) throws Exception {
                        BigDecimal balanceamount = BigDecimal.ZERO;

                        while(resultSet.next()) {
                            if (resultSet.getBigDecimal("BalanceAmount") != null) {
                                balanceamount = balanceamount.add(resultSet.getBigDecimal("BalanceAmount"));
                            }
                        }

                        return balanceamount;
                    }
                });
            }
        }

        DynamicObject currency = (DynamicObject)model.getValue("currency");
        String sign = currency.getString("sign");
        sign = sign == null ? "¥" : sign;
        totalbalanceamount = totalbalanceamount.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
        Label loanBalanceLabel = (Label)view.getControl("lab_totalbillpayeramount");
        loanBalanceLabel.setText(sign + totalbalanceamount);
        view.updateView("lab_totalbillpayeramount");
    }

    /**
     * 对公报销单交易类型为关联合同或关联概要合同时，不按付款对象新增付款分录
     * @return
     */
    protected boolean isNeedToAddARowByPayer() {
        // A true result tells billPayerChange not to add a row. "biztype_contract" is matched
        // case-sensitively and "biztype_contractestimate" case-insensitively. Bills that are not
        // public reimbursement bills always get false.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        boolean flag = false;
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            //对公报销单
            Object detailType = model.getValue("detailtype");
            if (StringUtils.equals(detailType.toString(), "biztype_contract")) {
                // 对公报销单：交易类型-关联合同
                flag = true;
            }else if(StringUtils.equalsIgnoreCase(detailType.toString(),"biztype_contractestimate")) {
                // 对公报销单：交易类型-关联概要合同
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Handles only account entry rows that were not added by a copy-row operation. Every added row
     * gets the default pay mode, a mapped payer type and, except for the contract detail type, the
     * header currency. Rows chosen by adjustToJudgle also get payee details from the header payer,
     * and a receive amount.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String entityId = view.getEntityId();
        // When the company parameter is "1", a supplier or customer account's own currency
        // overrides the header currency on the row.
        String isgetaccountcurrency = "0";
        if (this.getModel().getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
        }

        if ("accountentry".equalsIgnoreCase(entryName)) {
            //复制付款分录行时排除进入
            if (isCopyEntryRowInvoke()) {
                return;
            }
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // 默认支付方式
            DynamicObject paymode = PayeeServiceHelper.getDefaultPayMode();

            if (rowDataEntities.length > 0) {
                for(RowDataEntity rowDataEntity:rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();

                    DynamicObject currency = (DynamicObject)model.getValue("currency");
                    //设置默认支付方式，
                    model.setValue("paymode", paymode == null ? null : paymode.getPkValue(), rowIndex);

                    String detailType = model.getValue("detailtype").toString();
                    //交易类型不是关联合同时，支付币别取单据币种
                    if (!StringUtils.equalsIgnoreCase(detailType, "biztype_contract")) {
                        // For biztype_contract, matched case-insensitively, the row currency is
                        // left as set elsewhere.
                        model.setValue("accountcurrency", null == currency ? null:currency.getPkValue(), rowIndex);
                    }
                    // payertype is written in init mode, and updateView then refreshes that one
                    // cell.
                    model.beginInit();
                    model.setValue("payertype", (Object)PAYERTYPE.get(model.getValue("billpayertype").toString()), rowIndex);
                    model.endInit();
                    view.updateView("payertype", rowIndex);


                    // 按付款对象设置该行收款信息
                    if (this.adjustToJudgle(rowIndex)) {
                        DynamicObject billpayer = (DynamicObject)model.getValue("billpayerid");
                        if (null != billpayer) {
                            String billpayertype = (String)model.getValue("billpayertype");
                            switch(billpayertype) {
                                case "bd_supplier":
                                case "bd_customer":
                                    //供应商或客户
                                    AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo((String)model.getValue("billpayertype"),(Long)billpayer.getPkValue());
                                    if (accountInfo != null) {
                                        PublicReimbursePayerAcctUtils.fillBankInfo(model,accountInfo, rowIndex);
                                    }

                                    if (StringUtils.equalsIgnoreCase("bd_supplier", billpayertype)) {
                                        model.setValue("supplier", billpayer.getPkValue(), rowIndex);
                                    } else {
                                        model.setValue("customer", billpayer.getPkValue(), rowIndex);
                                    }
                                    // Only with parameter "1" and a found account; accountInfo
                                    // without a currency writes a null currency.
                                    if ("1".equals(isgetaccountcurrency) && accountInfo != null) {
                                        Long tragCurrencyId = ErCommonUtils.getPk(accountInfo.getCurrency() == null ? null : accountInfo.getCurrency());
                                        model.setValue("accountcurrency", tragCurrencyId, rowIndex);
                                    }
                                    //对方户名取付款对象名称
                                    if (billpayer.getLocaleString("name").getLocaleValue() != null) {
                                        model.setValue("payername", billpayer.getLocaleString("name").getLocaleValue().trim(), rowIndex);
                                    }
                                    break;
                                case "bos_user":
                                    //员工
                                    List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID((Long)billpayer.getPkValue(), model.getDataEntity().getPkValue(), false);
                                    model.beginInit();
                                    model.setValue("payer", billpayer.getPkValue(), rowIndex);
                                    model.setValue("payertype", PAYERTYPE.get((String)model.getValue("billpayertype")), rowIndex);
                                    model.endInit();
                                    if (defaultAccts.size() > 0) {
                                        CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccts.get(0));
                                    } else {
                                        // When the employee has no default account, the payee
                                        // fields of the added row are cleared.
                                        model.setValue("payer", null, rowIndex);
                                        model.setValue("payername", null, rowIndex);
                                        model.setValue("payeraccount", null, rowIndex);
                                        model.setValue("payeraccountname", null, rowIndex);
                                        model.setValue("payerbank", null, rowIndex);
                                    }

                                    // Refreshes detailtype for the row after the employee fill.
                                    view.updateView("detailtype", rowIndex);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Without a header payer, the payee fields of row 0 are cleared,
                            // whatever row was added.
                            model.setValue("payer", null, 0);
                            model.setValue("payername", null, 0);
                            model.setValue("payeraccount", null, 0);
                            model.setValue("payeraccountname", null, 0);
                            model.setValue("payerbank", null, 0);
                        }

                        // 有支付币别时，按单据金额设置收款金额
                        if (null != (DynamicObject)model.getValue("accountcurrency",0)) {
                            BigDecimal payAmount = BigDecimal.ZERO;
                            String loanType = "1";
                            if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                                payAmount = (BigDecimal)model.getValue("payamount");
                                loanType = (String)model.getValue("writeofftype");
                            } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
                                payAmount = (BigDecimal)model.getValue("approveamount");
                            }
                            if (payAmount.compareTo(BigDecimal.ZERO)>0){
                                AmountChangeUtil.setReciveAmount(this.getView(), model, payAmount, loanType);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * After the last contract row is deleted, every expense row's contract number and name are
     * blanked. While any contract row remains, expense rows are left as they are.
     */
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        switch (entryName) {
            case "contractentry":
                DynamicObjectCollection contractEntity = dataModel.getEntryEntity("contractentry");
                if (contractEntity != null && !contractEntity.isEmpty()) {
                    // 当合同分录不为空时，不处理
                } else {
                    // 合同分录为空时，清空费用分录合同字段关联数据
                    DynamicObjectCollection expentryEntity = dataModel.getEntryEntity("expenseentryentity");
                    if (expentryEntity != null && expentryEntity.size() > 0) {
                        for (int i = 0; i < expentryEntity.size(); i++) {
                            dataModel.setValue("entrycontractno", "", i);
                            dataModel.setValue("entrycontractname", "", i);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Walks the current thread's stack from the innermost frame. It returns true if the copy-row
     * operation frame appears before the form service dispatch frame. That dispatch frame bounds
     * the search to the current request, so older frames are never inspected.
     */
    private boolean isCopyEntryRowInvoke() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            String str = stackTraceElement.toString();
            if (str.contains("kd.bos.form.operate.formop.CopyEntryRow.invokeOperation")) {
                return true;
            } else if (str.contains("kd.bos.mservice.form.FormServiceImpl.invokeMethod")) {
                break;
            }
        }
        return false;
    }

    /**
     * 是否调整为根据付款对象对其他B区字段的赋值
     * @param rowIndex
     * @return
     */
    private boolean adjustToJudgle(int rowIndex){
        // relationcontract is compared with the string "1". For example, row 2 on a public bill
        // with detail type biztype_other gives false, and row 0 on any bill gives true.
        boolean flag = false;
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)){
            // 对公报销单：
            //   未关联合同且交易类型为关联合同/关联概要合同时，每一行都赋值
            //   其他情况仅第一行赋值
            String detailType = this.getModel().getDataEntity().getString("detailtype");
            if (!"1".equals(this.getModel().getValue("relationcontract"))
                    && (StringUtils.equalsIgnoreCase(detailType, "biztype_contract")
                     || StringUtils.equalsIgnoreCase(detailType, "biztype_contractestimate"))) {
                flag = true;
            }else{
                flag = rowIndex == 0;
            }
        } else {
            flag = rowIndex == 0;
        }
        return flag;
    }

    /**
     * Sets billpayerid to the applier's key, so the applier must be set. Whether the change runs
     * the billpayerid handling depends on the caller: the applier case wraps this call in init
     * mode, the other callers do not.
     */
    private void autoBringBillPayer(IDataModel model) {
        DynamicObject applier = (DynamicObject)model.getValue("applier");
        Long applierId = (Long)applier.getPkValue();
        model.setValue("billpayerid", applierId);
    }

    /**
     * 场景：切换付款对象时，按交易类型清空费用明细分录及对公报销单的发票分录
     */
    private void deleteExpenseLogic(String detailType, boolean isFilterSup) {
        // Nothing is deleted when supplier filtering is off or the header detail type is
        // biztype_other. For biztype_contract, expense rows (and invoice rows on public bills) go
        // only when PublicBillUtil.deleteExpEntryBypayerChanged returns true; because of
        // short-circuiting it is called for that type only. A contract type with a false answer
        // falls to the else branch, matches none of its types, and keeps the rows. Project,
        // estimate and contract-estimate types always delete them.
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        if (!isFilterSup || "biztype_other".equals(dataModel.getValue("detailtype"))) {
            // 未启用按供应商过滤或交易类型为其他时，不删除费用明细
        } else {
            if(StringUtils.equals(detailType,"biztype_contract")
                    && PublicBillUtil.deleteExpEntryBypayerChanged(dataModel, view)) {
                // 这种情况下 费用明细 需要删除 整个分录
                dataModel.deleteEntryData("expenseentryentity");
                if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
                    // 对公报销单清空发票分录
                    dataModel.deleteEntryData("invoiceentry");
                    log.info("对公报销单切换往来单位清空发票分录");
                }
                log.info("预付单/对公报销单切换往来单位清空费用明细分录");
            } else {
                // 项目费用申请/费用预估/关联概要合同时删除费用明细
                if(StringUtils.equals(detailType, "biztype_project")
                        || StringUtils.equals(detailType, "biztype_estimate")
                        || StringUtils.equals(detailType, "biztype_contractestimate")){
                    dataModel.deleteEntryData("expenseentryentity");
                    log.info("预付单/对公报销单切换往来单位清空费用明细分录");
                    if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
                        // 对公报销单清空发票分录
                        dataModel.deleteEntryData("invoiceentry");
                        log.info("对公报销单切换往来单位清空发票分录");
                    }
                }
            }
        }
        // Logged on every call, including calls that deleted nothing.
        log.info("预付单/对公报销单切换往来单位清空关联合同分录");
    }

    /**
     * 删除核销分录中来源为预付单的行
     * **/
    private void deleteWriteoffEntryLogic(){
        // Only public reimbursement bills have this handling. Write-off rows whose source bill
        // type is er_prepaybill (any letter case) are collected by index. Rows [prepay, loan,
        // prepay] give [0, 2].
        if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())){
            DynamicObjectCollection writeOffMoneyEntryEntity = getModel().getDataEntity().getDynamicObjectCollection("writeoffmoney");
            List<Integer> prepayEntryIndex = Lists.newArrayList();
            if (writeOffMoneyEntryEntity == null || writeOffMoneyEntryEntity.size() == 0){
                return;
            }
            for (int i = writeOffMoneyEntryEntity.getStartRowIndex(); i < writeOffMoneyEntryEntity.size(); i++) {
                if (StringUtils.equalsIgnoreCase("er_prepaybill",writeOffMoneyEntryEntity.get(i).getString("srcbilltype"))){
                    prepayEntryIndex.add(i);
                }
            }
            // All collected rows are removed in one call. Deleting them one by one would shift the
            // remaining indexes after each removal.
            int[] removeEntryIndex = prepayEntryIndex.stream().mapToInt(Integer::intValue).toArray();
            Optional.ofNullable(removeEntryIndex).ifPresent(p -> {
                getModel().deleteEntryRows("writeoffmoney",p);
            });
        }

    }

}
