/*
 * Shows, on an expense reimbursement bill, the remaining quota balance for the employee or
 * department that controls each expense line and expense item. Events such as data binding, row
 * clicks, entry-row copies and changes to related fields lead to showBalanceAmount. That method
 * runs a chain of guards, then either writes "--" into every row, fills the per-row column
 * amount_balanceamount, or writes a single header label (reimbursecontrolinfo) for the current
 * row. Company-level parameters are read once and kept in the page cache under fixed keys, and a
 * company change clears those keys. Refreshes caused by property changes are deferred through one
 * client callback per request.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ModelTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 员工/部门定额管控：在单据中展示管控对象在费用项目上的可用余额
 * </p>
 */
public class ReimburseAmountControlFormPlugin extends AbstractBillPlugIn {
    /**
     * Property names whose change triggers a balance refresh in propertyChanged; the company field
     * that getPersonReimCtlCompanyField returns is checked in addition to this list.
     */
    protected static final String[] reimburseControlRelativeFields = new String[]{"company", "applier", "expenseitem", "happendate", "entrycurrency", "reimburser", "ismultireimburser", "org", "entrycostdept", "reimctldept"};

    private static final Log log = LogFactory.getLog(ReimburseAmountControlFormPlugin.class);

    /**
     * 当前单据的费用明细当前行
     */
    public static final String CURRENT_EXPENSE_ENTRY_INDEX = "currentExpenseEntryIndex";

    /**
     * Read once when the plugin instance is created. When it equals "2", the header bizdate
     * replaces each row's happendate as the date that picks the quota month.
     */
    private String quotaDateField = ErStdConfig.get("quotaDateField");


    /**
     * 刷新可用额度的客户端回调标识
     */
    private static final String LIMITCONTROL = "limitcontrol";



    /**
     * Hooks up the row-click refresh and the expense-item selection filters when the form
     * registers its listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        addEntryRowClick();
        addExpenseItemF7BeforeFilter();
    }

    /**
     * Records the clicked expense row in the page cache so that showHeadBalanceAmount reports on
     * that row and not the model's current row.
     */
    private void addEntryRowClick() {
        EntryGrid expenseEntry = this.getControl("expenseentryentity");
        expenseEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                int row = evt.getRow();
                // Stored as a string because the page cache holds strings; showHeadBalanceAmount
                // parses it back with Integer.parseInt.
                ReimburseAmountControlFormPlugin.this.getPageCache().put(CURRENT_EXPENSE_ENTRY_INDEX, String.valueOf(row));
                // 在费用明细中展示余额或为移动端单据时，不刷新表头提示
                if (!ReimburseAmountControlFormPlugin.this.getIsShowInExp()
                        && !ReimburseAmountControlFormPlugin.this.getView().getFormShowParameter().getFormId()
                        .equals("er_dailyreimbursebill_mob") && !ReimburseAmountControlFormPlugin.this.getView().getFormShowParameter().getFormId()
                        .equals("er_publicreimbursebill_mob")) {
                    // The header label is refreshed only on the PC bill when balances are not
                    // shown per row, because in that case the label depends on which row is
                    // selected.
                    ReimburseAmountControlFormPlugin.this.showBalanceAmount();
                }
            }
        });
    }

    /**
     * 费用项目 F7 过滤
     */
    private void addExpenseItemF7BeforeFilter() {
        // 当前单据头公司是否开启定额制单控制
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        // Without a company no parameters can be read, so no filter listeners are attached. A
        // company chosen later does not add them, since registration happens only in
        // registerListener.
        if (company == null) { // 公司为空，什么都不过滤
            return;
        }
        // When quota control is off for the company, every expense item stays selectable.
        boolean isEnable = SystemParamterUtil.isEnableReimburseControlByCompany((Long) company.getPkValue());
        // 未开启制单控制不过滤
        if (!isEnable) {
            return;
        }

        // Both lists are captured here, once, and the lambdas below reuse them. The filters
        // therefore follow the company's parameters as they stood at registration time.
        List<String> empCltList = this.getEmpCltBill();
        List<String> deptCltList = this.getDeptCltBill();

        BasedataEdit entryExpItem = this.getControl("expenseitem");
        if (entryExpItem != null) {
            // The same filter is applied to the list and to the tree of the selection dialog, so a
            // hidden item cannot be reached through either view. For example, on a public
            // reimbursement bill whose employee list is ["1"], the list lacks "3", so items with
            // isreimburseamountctl "1" are removed.
            entryExpItem.addBeforeF7SelectListener(e -> {
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();

                // Public reimbursement bills are matched against the code "3" in the
                // applicable-bill lists, and every other bill type against "1". The same pairing
                // appears in setExpBalanceFieldVisible and showBalanceAmount.
                if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                    if (!empCltList.contains("3")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));
                    }
                    if (!deptCltList.contains("3")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));
                    }
                } else {
                    if (!empCltList.contains("1")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));
                    }
                    if (!deptCltList.contains("1")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));
                    }
                }
            });
        }


        // Applies the same rules to the expense-item field named entryexpenseitem, when the form
        // has it, so both expense-item pickers offer the same items.
        BasedataEdit shareEntryExpItem = this.getControl("entryexpenseitem");
        if (shareEntryExpItem != null) {
            shareEntryExpItem.addBeforeF7SelectListener(e -> {
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();

                if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                    if (!empCltList.contains("3")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));
                    }
                    if (!deptCltList.contains("3")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));
                    }
                } else {
                    if (!empCltList.contains("1")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "1"));
                    }
                    if (!deptCltList.contains("1")) {
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "not in", "2"));
                    }
                }
            });
        }
    }

    /**
     * Runs in a fixed order: date range, then column visibility, then values. It then resets the
     * dirty flag so the balance values written during binding do not make an unchanged bill count
     * as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.setHapendDateSelectedRange();
        this.setExpBalanceFieldVisible();
        this.showBalanceAmount();
        this.getModel().setDataChanged(false);
    }

    private void setHapendDateSelectedRange() {
        // QuotaCtrlUtil sets the selectable happendate range first. The lines below may then
        // replace only the minimum with 1990-01-01.
        QuotaCtrlUtil.setHappenDateSelectedRange(this.getModel(), new DateEdit[]{this.getControl("happendate")});
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            LocalDate minLocalDate = LocalDate.of(1990, 1, 1);
            DateEdit happenDE = this.getControl("happendate");
            happenDE.setMinDate(ErCommonUtils.getDateFromLocalDate(minLocalDate));
        } else {
            // On other bill types the lower bound is relaxed only when specialbill is blank;
            // otherwise the minimum set by QuotaCtrlUtil stays.
            String special = (String) this.getModel().getValue("specialbill");
            if (StringUtils.isBlank(special)) {
                LocalDate minLocalDate = LocalDate.of(1990, 1, 1);
                DateEdit happenDE = this.getControl("happendate");
                happenDE.setMinDate(ErCommonUtils.getDateFromLocalDate(minLocalDate));
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The LIMITCONTROL callback is the one registered in propertyChanged, so field edits made
        // in one request produce a single refresh on the next round trip.
        super.clientCallBack(e);
        if (LIMITCONTROL.equals(e.getName())) {
            this.showBalanceAmount();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any change can reach the refresh check below. The company branch first drops the four
        // cached parameters so that the getters read them again for the new company.
        String propName = e.getProperty().getName();
        if (StringUtils.equals("company", propName)) {
            this.getPageCache().remove("empCltBill");
            this.getPageCache().remove("deptCltBill");
            this.getPageCache().remove("getIsEnableContrl");
            this.getPageCache().remove("getIsShowInExp");
            // Visibility is re-evaluated at once. The values themselves are refreshed through the
            // deferred callback, because "company" is in the related-field list.
            this.setExpBalanceFieldVisible();
        }

        // 同一次请求中只登记一次刷新回调
        if (ThreadCache.get(LIMITCONTROL) != null) {
            // The thread cache lasts for the current request. Once a callback has been registered,
            // later property changes in that same request return here without registering another.
            return;
        }
        // When the quota date comes from bizdate, any property change triggers a refresh, not only
        // the related fields.
        boolean isBizDateQuota = "bizdate".equals(ErStdConfig.getQuotaDateField());
        if (Arrays.asList(ReimburseAmountControlFormPlugin.reimburseControlRelativeFields).contains(propName) || StringUtils.equals(ReimburseControlUtils.getPersonReimCtlCompanyField(), propName) || isBizDateQuota) {
            ThreadCache.put(LIMITCONTROL, LIMITCONTROL);
            // 定额管控
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getPageCache().put(CURRENT_EXPENSE_ENTRY_INDEX, String.valueOf(rowIndex));
            this.getView().addClientCallBack(LIMITCONTROL);
        }
    }

    private void setExpBalanceFieldVisible() {
        // The column amount_balanceamount is shown only when control is enabled, the bill type is
        // in either applicable-bill list, and the status is one of A, D, B or C. Otherwise it is
        // hidden and the label is cleared.
        Boolean isEnableContrl = this.getIsEnableContrl();
        boolean isContainsTripReim; // 当前单据是否为定额管控的应用单据
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            isContainsTripReim = this.getEmpCltBill().contains("3") || this.getDeptCltBill().contains("3");
        } else {
            isContainsTripReim = this.getEmpCltBill().contains("1") || this.getDeptCltBill().contains("1");
        }
        String billstatus = (String) this.getModel().getValue("billstatus");
        // A null status is not in the list, so an unset billstatus hides the column.
        // showBalanceAmount, by contrast, lets a null status through.
        boolean isEnableStatus = Arrays.asList("A", "D", "B", "C").contains(billstatus);
        if (isEnableContrl && isContainsTripReim && isEnableStatus) {
            // 公共字段赋值
            ((Label) this.getControl("reimbursecontrolinfo")).setText("");
            // PC端按参数控制分录费用可用余额是否显示
            if (this.getView().getFormShowParameter().getFormConfig().getModelType()
                    .equalsIgnoreCase(ModelTypeEnum.PC_BIll.getType())) {
                // Only the PC model type is governed by the show-in-expense parameter; on other
                // model types this branch leaves the column's visibility unchanged.
                if (getIsShowInExp()) {
                    this.getView().setVisible(true, new String[]{"amount_balanceamount"});
                } else {
                    this.getView().setVisible(false, new String[]{"amount_balanceamount"});
                }
            }
        } else {
            ((Label) this.getControl("reimbursecontrolinfo")).setText("");
            this.getView().setVisible(false, new String[]{"amount_balanceamount"});
        }
    }

    /**
     * Reads the cached comma-separated value first and rebuilds the list from it. A blank cached
     * value counts as a cache miss and reads the parameter again.
     */
    private List<String> getEmpCltBill() {
        String pageEmpCltBill = this.getPageCache().get("empCltBill");
        if (StringUtils.isNotBlank(pageEmpCltBill)) {
            // For example, a cached "1,3" gives ["1","3"], so both the "1" and "3" checks succeed.
            return Arrays.asList(pageEmpCltBill.split(","));
        }
        // 公司为空时返回空列表
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company == null) {
            // The empty list is returned without being cached, so the next call asks the company
            // again.
            return new ArrayList<>();
        }
        // 获取员工定额管控对应的应用单据
        String empCltBill = (String) ErCommonUtils.getEMParameter((Long) company.getPkValue(), "empquotaapplicablebill");
        this.getPageCache().put("empCltBill", empCltBill);
        // The result of Arrays.asList is a fixed-size list; callers only read it with contains.
        return Arrays.asList(empCltBill.split(","));
    }

    /**
     * Works like getEmpCltBill but for the department parameter deptquotaapplicablebill, under the
     * cache key "deptCltBill".
     */
    private List<String> getDeptCltBill() {
        String pageDeptCltBill = this.getPageCache().get("deptCltBill");
        if (StringUtils.isNotBlank(pageDeptCltBill)) {
            return Arrays.asList(pageDeptCltBill.split(","));
        }
        // 公司为空时返回空列表
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company == null) {
            return new ArrayList<>();
        }
        // 获取部门定额管控对应的应用单据
        String deptCltBill = (String) ErCommonUtils.getEMParameter((Long) company.getPkValue(), "deptquotaapplicablebill");
        this.getPageCache().put("deptCltBill", deptCltBill);
        return Arrays.asList(deptCltBill.split(","));
    }

    /**
     * Caches the company's quota-control switch as the text "true" or "false". Boolean.valueOf
     * turns it back, and any other text would read as false.
     */
    private Boolean getIsEnableContrl() {
        String isEnableContrl = this.getPageCache().get("getIsEnableContrl");
        if (StringUtils.isNotBlank(isEnableContrl)) {
            return Boolean.valueOf(isEnableContrl);
        }
        // 公司为空时不启用
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        // No company means control is treated as disabled; this answer is not cached.
        if (company == null) {
            return Boolean.FALSE;
        }
        boolean isEnable = SystemParamterUtil
                .isEnableReimburseControlByCompany((Long) company.getPkValue());
        this.getPageCache().put("getIsEnableContrl", String.valueOf(isEnable));
        return isEnable;
    }

    /**
     * Caches whether balances belong in the expense rows (true) or in the header label (false),
     * using the same string scheme as getIsEnableContrl.
     */
    private Boolean getIsShowInExp() {
        String getIsShowInExp = this.getPageCache().get("getIsShowInExp");
        if (StringUtils.isNotBlank(getIsShowInExp)) {
            return Boolean.valueOf(getIsShowInExp);
        }
        // 公司为空时不在费用明细中展示
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company == null) {
            return Boolean.FALSE;
        }
        boolean isShow = SystemParamterUtil
                .isShowBalanceAmtInExpdetail((Long) company.getPkValue());
        this.getPageCache().put("getIsShowInExp", String.valueOf(isShow));
        return isShow;
    }


    /**
     * Entry point of every refresh. Each guard that fails calls setBalanceAmountDefaultValue, so
     * the screen never keeps balances from an earlier state. Once all guards pass, it chooses
     * per-row or header display.
     */
    private void showBalanceAmount() {
        // Skipped during batch Excel import of expense entries, so the per-row quota lookups do
        // not run for each imported row.
        if (ErCommonUtils.isBatchExcelImportExpenseEnry(this.getPageCache())) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // 分录
        if (expenseEntries.size() == 0) {
            // With no rows there is nothing to fill and nothing to reset.
            return;
        }
        // 单据头公司
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company == null) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        String billStatus = (String) this.getModel().getValue("billstatus");
        // A null status passes this check; only a known status outside A, D, B and C resets the
        // display.
        if (billStatus != null && !Arrays.asList("A", "D", "B", "C").contains(billStatus)) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        // 当前单据头公司是否开启定额制单控制
        if (!this.getIsEnableContrl()) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        // This company's id is the one sent to the quota lookup. Checking it here is what lets
        // showHeadBalanceAmount and showExpenseBalanceAmount read its primary key without a null
        // check.
        DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(dataEntity);
        if (amountControlCompanyDO == null) {
            this.setBalanceAmountDefaultValue();
            return;
        }
        List<String> empCltList = this.getEmpCltBill();
        List<String> deptCltList = this.getDeptCltBill();
        // 员工/部门定额管控中，只要有一个应用单据包含当前单据类型，都显示
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            // The display is shown when either the employee list or the department list contains
            // the bill's code.
            if (!empCltList.contains("3") && !deptCltList.contains("3")) {
                this.setBalanceAmountDefaultValue();
                return;
            }
        } else {
            if (!empCltList.contains("1") && !deptCltList.contains("1")) {
                this.setBalanceAmountDefaultValue();
                return;
            }
        }

        // Non-PC forms always get per-row balances, whatever the show-in-expense parameter says.
        if (this.getView().getFormShowParameter().getFormConfig().getModelType()
                .equalsIgnoreCase(ModelTypeEnum.PC_BIll.getType())) {
            // 是否在费用中展示可用额度
            if (this.getIsShowInExp()) {
                this.showExpenseBalanceAmount();
            } else {
                this.showHeadBalanceAmount();
            }
        } else {
            this.showExpenseBalanceAmount();
        }
    }

    /**
     * Clears the header label and writes "--" into each row's balance cell, to mark that no
     * balance applies.
     */
    private void setBalanceAmountDefaultValue() {
        IDataModel model = this.getModel();
        // 公共字段赋值
        ((Label) this.getControl("reimbursecontrolinfo")).setText("");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // 分录费用可用余额
        if (expenseEntries != null && expenseEntries.size() > 0) {
            for (int j = 0; j < expenseEntries.size(); j++) {
                // The write is wrapped in beginInit/endInit so it is treated as initialization.
                // updateView then pushes each row's cell to the client explicitly.
                model.beginInit();
                this.getModel().setValue("amount_balanceamount", "--", j);
                model.endInit();
                this.getView().updateView("amount_balanceamount", j);
            }
        }
    }

    /**
     * Computes the balance for a single row and writes it into the header label as "name|expense
     * item|balance".
     */
    private void showHeadBalanceAmount() {
        ((Label) this.getControl("reimbursecontrolinfo")).setText("");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // The row stored by a click or property change wins; the model's current row is used only
        // when none is stored.
        String rowIndexStr = this.getPageCache().get(CURRENT_EXPENSE_ENTRY_INDEX);
        int currentRowIndex = 0;
        if (StringUtils.isNotBlank(rowIndexStr)) {
            currentRowIndex = Integer.parseInt(rowIndexStr);
        } else {
            currentRowIndex = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
        }
        if (currentRowIndex >= 0 && expenseEntries.size() > 0) {
            // A stored index can outlast deleted rows. For example, a cached "5" with three rows
            // falls back to row 0. A negative index skips the lookup and clears the label.
            if (currentRowIndex >= expenseEntries.size()) {
                currentRowIndex = 0;
            }
            DynamicObject expenseEntry = expenseEntries.get(currentRowIndex);
            // validRow guarantees that expenseitem, entrycurrency, happendate and the controlling
            // person or department are present, so the getPkValue calls below cannot meet a null
            // there.
            if (!validRow(expenseEntry)) {// 当前行校验， 无需提示
                ((Label) this.getControl("reimbursecontrolinfo")).setText("");
                return;
            }

            IDataModel model = this.getModel();
            Long companyId = ErCommonUtils.getPk((DynamicObject) model.getValue("company"));
            // The company parameters personctlcurrency and deptctlcurrency are each passed to
            // genQuotaCurrency, depending on the control mode.
            String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
            String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
            List<String> empCltList = this.getEmpCltBill();
            List<String> deptCltList = this.getDeptCltBill();
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            // A missing header currency becomes 0L so that genQuotaCurrency always receives a
            // non-null id.
            Long currencyId = currency == null ? Long.valueOf(0L) : (Long) currency.getPkValue();
            DynamicObject amountControlCompanyDO =
                    ReimburseControlUtils.getReimburseControlCompany(model.getDataEntity());
            QuotaAmountBO reimAmountBO = new QuotaAmountBO();
            reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue());
            reimAmountBO.setEmpCtlBill(empCltList);
            reimAmountBO.setDeptCtlBill(deptCltList);
            DynamicObject expenseitem = expenseEntry.getDynamicObject("expenseitem");
            reimAmountBO.setExpenseItemId((Long) expenseitem.getPkValue());
            reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
            reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
            reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));
            String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
            reimAmountBO.setCtrlMode(isreimburseamountctl);
            Long oriCurrencyId = (Long) expenseEntry.getDynamicObject("entrycurrency").getPkValue();
            // 表头提示信息格式：可用额度: 管控对象|费用项目|可用余额
            String showName = "";
            // In employee mode, public reimbursement bills are charged to the header applier and
            // other bills to the row's reimburser. The name shown follows the same choice.
            if ("1".equals(isreimburseamountctl)) { // 员工定额管控
                if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                    reimAmountBO.setUserOrDeptId((Long) dataEntity.getDynamicObject("applier").getPkValue());
                } else {
                    reimAmountBO.setUserOrDeptId((Long) expenseEntry.getDynamicObject("reimburser").getPkValue());
                }
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, oriCurrencyId,
                        currencyId);
                if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                    showName =
                            dataEntity.getDynamicObject("applier").getLocaleString("name").getLocaleValue();
                } else {
                    showName =
                            expenseEntry.getDynamicObject("reimburser").getLocaleString("name").getLocaleValue();
                }
            } else if ("2".equals(isreimburseamountctl)) { // 部门定额管控
                // In department mode the row's reimctldept is both the controlled object and the
                // displayed name.
                reimAmountBO.setUserOrDeptId((Long) expenseEntry.getDynamicObject("reimctldept").getPkValue());
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, oriCurrencyId,
                        currencyId);
                // 取部门名称
                showName = expenseEntry.getDynamicObject("reimctldept").getString("name");
            }
            // The quota period is the month of this date. When quotaDateField is "2", the header
            // bizdate is used for every row instead.
            Date date = expenseEntry.getDate("happendate");
            if ("2".equals(this.quotaDateField)) {
                date = (Date) model.getValue("bizdate");
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.MONTH is zero-based, hence the +1. For example, a date in March gives
            // YearMonth 2024-03 from get(Calendar.YEAR)=2024 and get(Calendar.MONTH)=2.
            reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
            // 单据状态为 B、C 时，自身不占用定额

            boolean isAduit = false;
            // A status of B or C adds the bill's own primary key to notInIds. The lookup then
            // leaves out this bill's own usage, as the existing comment describes.
            if (Arrays.asList("B", "C").contains((String) model.getValue("billstatus"))) {
                isAduit = true;
            }

            // 排除当前单据占用
            List<Long> excludeReimbureBillIds = new ArrayList<>();
            if (isAduit) {
                excludeReimbureBillIds.add((Long) this.getModel().getDataEntity().getPkValue());
                log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
            }
            reimAmountBO.setNotInIds(excludeReimbureBillIds);

            // The factory picks the calculation for this BO, and the chosen mode returns the
            // balance.
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
            BigDecimal balanceAmount;
            balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
            // When ctrlType is "2", a null balance means no message is shown, and the label is
            // cleared. For any other type, a null balance is displayed as zero.
            if ("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null) {
                ((Label) this.getControl("reimbursecontrolinfo")).setText("");
                return;
            } else {
                if (balanceAmount == null) {
                    balanceAmount = BigDecimal.ZERO;
                }
                // Formatted with the currency id held in the BO after genQuotaCurrency, so the
                // symbol matches the currency the quota is counted in.
                String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount,
                        new CurrencyBO(reimAmountBO.getCurrencyId()));
                String expenseItemName = expenseitem.getLocaleString("name").getLocaleValue();
                // The template is loaded through ResManager under its resource key, so
                // translations can replace the text while the three %n$s placeholders keep their
                // order.
                String template = ResManager.loadKDString("可用额度: %1$s|%2$s|%3$s",
                        "ReimburseAmountControlFormPlugin_0", "fi-er-formplugin");
                String reimburseControlInfo = String.format(template, showName, expenseItemName,
                        balanceAmountStr);
                ((Label) this.getControl("reimbursecontrolinfo")).setText(reimburseControlInfo);
            }
        } else {
            ((Label) this.getControl("reimbursecontrolinfo")).setText("");
            return;
        }
    }

    /**
     * Computes a balance for every expense row and writes it into that row's amount_balanceamount.
     * The parameters, currency and control company are read once, outside the loop.
     */
    private void showExpenseBalanceAmount() {
        IDataModel model = this.getModel();
        Long companyId = ErCommonUtils.getPk((DynamicObject) model.getValue("company"));
        String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
        String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
        List<String> empCltList = this.getEmpCltBill();
        List<String> deptCltList = this.getDeptCltBill();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Long currencyId = currency == null ? Long.valueOf(0L) : (Long) currency.getPkValue();
        DynamicObject amountControlCompanyDO =
                ReimburseControlUtils.getReimburseControlCompany(model.getDataEntity());
        // Read once before the loop, because when quotaDateField is "2" every row takes this same
        // header date.
        Date bizDate = (Date) model.getValue("bizdate");

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
        for (int i = 0; i < expenseEntries.size(); i++) {
            DynamicObject expenseEntry = expenseEntries.get(i);
            // Rows that fail validRow get "--" and are skipped, so an incomplete row cannot stop
            // the rows after it from being filled.
            if (!validRow(expenseEntry)) {
                // Unlike setBalanceAmountDefaultValue, these writes use plain setValue, without
                // beginInit/endInit or updateView.
                model.setValue("amount_balanceamount", "--", i);
                continue;
            }
            // A new BO is built for each row, because the expense item, currency, controlled
            // object and month can differ from row to row.
            QuotaAmountBO reimAmountBO = new QuotaAmountBO();
            reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue());
            reimAmountBO.setEmpCtlBill(empCltList);
            reimAmountBO.setDeptCtlBill(deptCltList);
            DynamicObject expenseitem = expenseEntry.getDynamicObject("expenseitem");
            reimAmountBO.setExpenseItemId((Long) expenseitem.getPkValue());
            reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
            reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
            reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));
            String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
            reimAmountBO.setCtrlMode(isreimburseamountctl);
            Long oriCurrencyId = (Long) expenseEntry.getDynamicObject("entrycurrency").getPkValue();
            if ("1".equals(isreimburseamountctl)) { // 员工定额管控
                // 对公报销单取申请人，其他单据取报销人
                if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                    reimAmountBO.setUserOrDeptId((Long) dataEntity.getDynamicObject("applier").getPkValue());
                } else {
                    reimAmountBO.setUserOrDeptId((Long) expenseEntry.getDynamicObject("reimburser").getPkValue());
                }
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, oriCurrencyId,
                        currencyId);
            } else if ("2".equals(isreimburseamountctl)) { // 部门定额管控
                reimAmountBO.setUserOrDeptId((Long) expenseEntry.getDynamicObject("reimctldept").getPkValue());
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, oriCurrencyId,
                        currencyId);
            }
            Date date = expenseEntry.getDate("happendate");
            if ("2".equals(this.quotaDateField)) {
                date = bizDate;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
            // 单据状态为 B、C 时，自身不占用定额

            boolean isAduit = false;
            // The own-bill exclusion depends only on the header status, so it comes out the same
            // for every row.
            if (Arrays.asList("B", "C").contains((String) model.getValue("billstatus"))) {
                isAduit = true;
            }

            // 排除当前单据占用
            List<Long> excludeReimbureBillIds = new ArrayList<>();
            if (isAduit) {
                excludeReimbureBillIds.add((Long) this.getModel().getDataEntity().getPkValue());
                log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
            }
            reimAmountBO.setNotInIds(excludeReimbureBillIds);

            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
            BigDecimal balanceAmount;
            balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
            // As in the header path, ctrlType "2" with a null balance gives "--", while any other
            // null balance is shown as zero.
            if ("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null) {
                model.setValue("amount_balanceamount", "--", i);
            } else {
                if (balanceAmount == null) {
                    balanceAmount = BigDecimal.ZERO;
                }
                String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount,
                        new CurrencyBO(reimAmountBO.getCurrencyId()));
                model.setValue("amount_balanceamount", balanceAmountStr, i);
            }
        }
    }

    // 当前行校验
    private boolean validRow(DynamicObject entry) {
        DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
        // The expense item, entry currency and happen date are needed in every mode.
        boolean hasRequired = expenseitem != null && entry.getDynamicObject("entrycurrency") != null
                && entry.getDate("happendate") != null;
        if (!hasRequired) {
            return false;
        }
        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
        if ("1".equals(isreimburseamountctl)) { // 员工定额管控
            DynamicObject reimburser;
            // Checks the same person that the lookup will use: the header applier on public
            // reimbursement bills, the row's reimburser otherwise.
            if (ErEntityTypeUtils.isPublicReimburseBill(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                reimburser = this.getModel().getDataEntity().getDynamicObject("applier");
            } else {
                reimburser = entry.getDynamicObject("reimburser");
            }
            if (reimburser == null) {
                return false;
            }
        } else if ("2".equals(isreimburseamountctl)) { // 部门定额管控
            DynamicObject reimctldept = entry.getDynamicObject("reimctldept");
            if (reimctldept == null) {
                return false;
            }
        } else { // 非员工/部门定额管控
            // Any isreimburseamountctl value other than "1" or "2", including null, means the item
            // is not quota-controlled, so the row gets no balance.
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // A copied row arrives without a computed balance, so the display is recomputed after the
        // copyentryrow operation.
        if (StringUtils.equals(operateKey, "copyentryrow")) {
            this.showBalanceAmount();
        }
    }
}
