/*
 * Shows, on a trip reimbursement bill form, the available quota balance for each expense detail
 * row nested under trip rows, and repeats the selected row's balance in a header label. The
 * balances are recomputed after data binding and whenever a field in
 * reimburseControlRelativeFields or the person-control company field changes. For each valid row a
 * QuotaAmountBO is built, and the mode that QuotaCtrlModeFactory picks returns the balance. Three
 * company parameters (personal applicability, department applicability and the enable switch) are
 * cached in the page cache and cleared when the company changes. F7 listeners stop multi-select of
 * travelers for personal-controlled items and hide expense items whose control kind does not
 * apply.
 */
package kd.fi.er.formplugin.amount.control;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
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
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class NewTripReimAmountControlPCFormPlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(NewTripReimAmountControlPCFormPlugin.class);

    /**
     * 依赖字段清单
     **/
    protected static final String[] reimburseControlRelativeFields = {"org", "company", "applier", "headhappendate",
            "headexpenseitem", "travelexpenseitem", "entrycurrency", "travelcostdept", "travelhappendate",
            "travelquotactldept", "trip2travelers"};

    /**
     * 注册监听
     **/
    @Override
    public void registerListener(EventObject e) {
        // Listeners are registered once per form; the expense item filters use the company and
        // applicability lists as they are at this moment.
        addTravelersF7BeforeFilter();
        addExpenseItemF7BeforeFilter();
        addEntryRowClick();
    }

    /**
     * 表头可用余额变化
     **/
    private void addEntryRowClick() {
        // Some layouts may lack the detail grid; then no row click handling is installed.
        EntryGrid expenseEntry = this.getControl("entryentity");
        if (expenseEntry == null) {
            return;
        }
        expenseEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                // A row click only copies the selected row's already-computed balance text into
                // the header label; it does not recalculate.
                showHeadBalanceAmount();
            }
        });
    }

    /**
     * 过滤出差人
     */
    private void addTravelersF7BeforeFilter() {
        MulBasedataEdit applierF7 = (MulBasedataEdit) this.getControl("trip2travelers");
        applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 出差单行数量
            int tripRowCount = getModel().getEntryRowCount("tripentry");
            // 明细行数量
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            // With no trip row or no detail row there is no current item to inspect, so the picker
            // is left unrestricted.
            if (tripRowCount < 1 || entryRowCount < 1) {
                return;
            }
            // 当前出差明细行 索引
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            if (entryCurrentRowIndex < 0) {
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Reads the expense item of the current detail row inside the current trip row (detail
            // index first, then parent index).
            DynamicObject travelexpenseitem = (DynamicObject) getModel().getValue("travelexpenseitem", entryCurrentRowIndex, getModel().getEntryCurrentRowIndex("tripentry"));
            if (travelexpenseitem != null) {
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                // Personal quota control ("1") supports one traveler only, matching
                // validTravelRow, so the picker becomes single-select; other items keep the
                // default.
                if ("1".equals(isreimburseamountctl)) {
                    listShowParameter.setMultiSelect(false);
                }
            }
        });
    }

    /**
     * 费用项目过滤
     */
    private void addExpenseItemF7BeforeFilter() {
        DynamicObject company = (DynamicObject) getModel().getValue("company");
        // Without a company at registration, no expense item filter is installed for the rest of
        // the session.
        if (company == null) {
            return;
        }
        // 获取个人额度申请单，部门额度申请单控制
        List<String> empCltList = getEmpCltBill();
        List<String> deptCltList = getDeptCltBill();
        BasedataEdit entryExpItem = this.getControl("travelexpenseitem");
        addExpenseItemF7BeforeFilter(empCltList, deptCltList, entryExpItem);
        BasedataEdit headExpItem = this.getControl("headexpenseitem");
        addExpenseItemF7BeforeFilter(empCltList, deptCltList, headExpItem);

    }

    /**
     * Adds the same applicability filters to one expense item picker; a missing control is
     * skipped.
     */
    private void addExpenseItemF7BeforeFilter(List<String> empCltList, List<String> deptCltList, BasedataEdit expItem) {
        if (Objects.isNull(expItem)) {
            return;
        }
        expItem.addBeforeF7SelectListener(e -> {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            // 未勾选个人则过滤个人额度管控费用项目
            QFilter empReimburseAmountControlFilter = null;
            // "2" in the applicable-bill list means this bill type is under personal control; if
            // it is absent, items marked for personal control ("1") are hidden from both the list
            // and the tree.
            if (!empCltList.contains("2")) {
                empReimburseAmountControlFilter = new QFilter("isreimburseamountctl", "not in", "1");
                listShowParameter.getListFilterParameter().getQFilters().add(empReimburseAmountControlFilter);
                listShowParameter.getTreeFilterParameter().getQFilters().add(empReimburseAmountControlFilter);
            }
            // 未勾选部门则过滤部门额度管控费用项目
            QFilter deptReimburseAmountControlFilter = null;
            // Same rule for department control: without "2" in the department list, items marked
            // "2" are hidden.
            if (!deptCltList.contains("2")) {
                deptReimburseAmountControlFilter = new QFilter("isreimburseamountctl", "not in", "2");
                listShowParameter.getListFilterParameter().getQFilters().add(deptReimburseAmountControlFilter);
                listShowParameter.getTreeFilterParameter().getQFilters().add(deptReimburseAmountControlFilter);
            }
            Object treeFilterObj = listShowParameter.getCustomParam("treeFilter");
            // An existing serialized tree filter in the custom params is extended with the same
            // conditions and written back, so the tree stays consistent with the list.
            if (treeFilterObj != null) {
                QFilter treeFilter = QFilter.fromSerializedString(treeFilterObj.toString());
                treeFilter.and(empReimburseAmountControlFilter);
                treeFilter.and(deptReimburseAmountControlFilter);
                listShowParameter.setCustomParam("treeFilter", treeFilter.toSerializedString());
            }
        });
    }

    /**
     * 绑定数据后设置日期范围与余额显示
     **/
    @Override
    public void afterBindData(EventObject e) {
        // 日期弹起控件修改
        QuotaCtrlUtil.setHappenDateSelectedRange(getModel(), (DateEdit) this.getControl("headhappendate"), (DateEdit) this.getControl("travelhappendate"));
        // Order matters: column visibility first, then the per-row balances, then the header
        // label, which reads the row values just written.
        setExpBalanceFieldVisible();
        showExpenseBalanceAmount();
        showHeadBalanceAmount();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first change set entry is used; its row index is the detail row index within
        // the current trip row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowindex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "travelexpenseitem":
                // A cleared expense item returns here and so skips the balance refresh below.
                if (newValue == null) {
                    return;
                }
                DynamicObject travelexpenseitem = (DynamicObject) newValue;
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                // Switching a row to personal control while it has several travelers resets the
                // travelers to the applier alone. For example, two travelers become [applierId],
                // because validTravelRow accepts exactly one traveler.
                if ("1".equals(isreimburseamountctl)) // 个人的时候需要重新设置字段值
                {
                    int tripRowIndex = getModel().getEntryCurrentRowIndex("tripentry");
                    DynamicObjectCollection trip2travelers = (DynamicObjectCollection) this.getModel().getValue("trip2travelers", rowindex, tripRowIndex);
                    if (trip2travelers.size() > 1) {
                        DynamicObject applierOb = (DynamicObject) getModel().getValue("applier");
                        Long applierId = (Long) applierOb.getPkValue();
                        Long[] applierIds = new Long[]{applierId};
                        getModel().setValue("trip2travelers", applierIds, rowindex, tripRowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("不支持多出差人的个人额度控制，出差人已重置，请重新选择单个出差人。", "NewTripReimAmountControlPCFormPlugin_1",
                                "fi-er-formplugin", new Object[0]));
                    }
                }
                break;
            case "ismultiexpitem":
                setExpBalanceFieldVisible();
                break;
            // Removing the three cache keys forces getEmpCltBill, getDeptCltBill and
            // getIsEnableContrl to reread the parameters of the new company. There is no break, so
            // control falls into default, which only breaks.
            case "company":
                // 主体变化后清理缓存，重新获取
                this.getPageCache().remove("empCltBill");
                this.getPageCache().remove("deptCltBill");
                this.getPageCache().remove("getIsEnableContrl");
                setExpBalanceFieldVisible();
            default:
                break;
        }

        // Any change to a field the balance depends on triggers a full recompute of every row and
        // then the header label.
        if (Arrays.asList(reimburseControlRelativeFields).contains(propName)
                || StringUtils.equals(ReimburseControlUtils.getPersonReimCtlCompanyField(), propName)) {
            showExpenseBalanceAmount();
            showHeadBalanceAmount();
        }
    }

    /**
     * 设置明细
     */
    private void showExpenseBalanceAmount() {
        // Fills travelbalanceamount in every detail row of every trip row with a formatted balance
        // or "--". With no trip rows nothing is written. A missing company, a status outside
        // A/B/C/D, control disabled, no control company, or neither personal nor department
        // applicability sets every row to "--".
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripentries = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripentries == null || tripentries.isEmpty()) {
            return;
        }

        // The dirty flag is saved here and restored at the end, so writing display values does not
        // mark the bill as modified.
        boolean ischange = getModel().getDataChanged();

        DynamicObject company = (DynamicObject) getModel().getValue("company");
        if (company == null) {
            setBalanceAmountDefaultValue();
            return;
        }

        // 单据状态判断
        String billstatus = (String) getModel().getValue("billstatus");
        // A null billstatus passes this check and the calculation continues.
        if (billstatus != null && !Arrays.asList(new String[]{"A", "D", "B", "C"}).contains(billstatus)) {
            setBalanceAmountDefaultValue();
            return;
        }

        // 获取是否启用额度管控功能
        if (!getIsEnableContrl()) {
            setBalanceAmountDefaultValue();
            return;
        }
        DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(getModel().getDataEntity(true));
        if (amountControlCompanyDO == null) {
            setBalanceAmountDefaultValue();
            return;
        }
        // The bill's company supplies the currency parameters, while the control company found
        // above goes into the BO.
        Long companyId = ErCommonUtils.getPk(company);
        // 获取个人额度申请单，部门额度申请单控制
        List<String> empCltList = getEmpCltBill();
        List<String> deptCltList = getDeptCltBill();
        // 个人、部门均不适用时不计算余额
        if (!empCltList.contains("2") && !deptCltList.contains("2")) {
            setBalanceAmountDefaultValue();
            return;
        }
        // 公司参数 人员控制币种
        String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");

        // 公司参数 部门控制币种
        String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");

        // 遍历出差单
        for (int i = 0; i < tripentries.size(); i++) {
            DynamicObject entryentity = tripentries.get(i);
            DynamicObjectCollection travelEntries = entryentity.getDynamicObjectCollection("entryentity");
            if (travelEntries == null || travelEntries.isEmpty()) {
                continue;
            }
            // Header currency is shared by all rows; when it is missing, 0 is passed as its id.
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            Long currencyId = currency == null ? Long.valueOf(0L) : (Long) currency.getPkValue();

            // 遍历出差单明细
            for (int j = 0; j < travelEntries.size(); j++) {
                DynamicObject travelEntry = travelEntries.get(j);
                if (!validTravelRow(travelEntry)) {
                    // setValue takes the detail index j first, then the trip index i.
                    model.setValue("travelbalanceamount", "--", j, i);
                    continue;
                }
                QuotaAmountBO reimAmountBO = new QuotaAmountBO();
                reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue()); // 可用余额标准控制主体
                // 获取人员，部门控制
                reimAmountBO.setEmpCtlBill(empCltList);
                reimAmountBO.setDeptCtlBill(deptCltList);
                // 费用项目
                DynamicObject travelexpenseitem = travelEntry.getDynamicObject("travelexpenseitem");
                reimAmountBO.setExpenseItemId((Long) travelexpenseitem.getPkValue());
                // Count, method and type of control come from the expense item itself.
                reimAmountBO.setCtrlCount(travelexpenseitem.getInt("reimburseamountctlcount"));
                reimAmountBO.setCtrlMethod(travelexpenseitem.getString("reimburseamountctlmethod"));
                reimAmountBO.setCtrlType(travelexpenseitem.getString("reimctltype"));
                // 控制方式
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                reimAmountBO.setCtrlMode(isreimburseamountctl);

                // 行原币
                Long oriCurrencyId = (Long) travelEntry.getDynamicObject("entrycurrency").getPkValue();
                // 额度币种单位转换计算， 通过mode计算可用余额
                if ("1".equals(isreimburseamountctl)) {
                    reimAmountBO.setUserOrDeptId(
                            (Long) travelEntry.getDynamicObjectCollection("trip2travelers")
                                    .get(0).get("fbasedataid.id"));
                    QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, oriCurrencyId,
                            currencyId);

                } else if ("2".equals(isreimburseamountctl)) {
                    reimAmountBO
                            .setUserOrDeptId((Long) travelEntry.getDynamicObject("travelquotactldept").getPkValue());
                    QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, oriCurrencyId,
                            currencyId);
                }

                // 发生日期
                Date date = travelEntry.getDate("travelhappendate");
                // 获取月份
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar.MONTH is zero-based, so a March date gives 2, and adding 1 yields
                // YearMonth month 3.
                reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1));

                // 审核状态下排除当前单据
                boolean isAduit = false;
                // In status B or C this bill's own id is excluded from the used amount; in A or D
                // the exclusion list stays empty.
                if (Arrays.asList(new String[]{"B", "C"}).contains(billstatus)) {
                    isAduit = true;
                }
                List<Long> excludeReimbureBillIds = new ArrayList<>();
                if (isAduit) {
                    excludeReimbureBillIds.add((Long) model.getDataEntity().getPkValue());
                    log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
                }
                reimAmountBO.setNotInIds(excludeReimbureBillIds);
                // 获取规则模式
                QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
                // 获取余额
                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);

                // 控制类型为2且无额度时显示--，否则无额度按0显示
                if ("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null) {
                    model.setValue("travelbalanceamount", "--", j, i);
                } else {
                    // For control types other than "2", a missing quota is shown as zero,
                    // formatted in the currency that genQuotaCurrency put on the BO.
                    if (balanceAmount == null) {
                        balanceAmount = BigDecimal.ZERO;
                    }
                    // 按币种格式化金额
                    String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount,
                            new CurrencyBO(reimAmountBO.getCurrencyId()));
                    model.setValue("travelbalanceamount", balanceAmountStr, j, i);
                }
            }
        }
        getModel().setDataChanged(ischange);
    }

    /**
     * 出差分录必填行校验
     */
    private boolean validTravelRow(DynamicObject travelEntity) {
        // 费用项目、币种与发生日期不为空
        DynamicObject travelexpenseitem = travelEntity.getDynamicObject("travelexpenseitem");
        // A row needs an expense item, a row currency and a happen date; otherwise it shows "--".
        boolean on = travelexpenseitem != null && travelEntity.getDynamicObject("entrycurrency") != null
                && travelEntity.getDate("travelhappendate") != null;
        if (!on) {
            return false;
        }
        // 根据控制类型判断控制对象是否合法
        String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
        // Personal control needs exactly one traveler with a non-null id; none or two travelers
        // make the row invalid.
        if ("1".equals(isreimburseamountctl)) {
            DynamicObjectCollection travelers = travelEntity.getDynamicObjectCollection("trip2travelers");
            if (travelers == null || travelers.size() != 1 || (Long) travelers.get(0).get("fbasedataid.id") == null) {
                return false;
            }
        } else if ("2".equals(isreimburseamountctl)) {
            DynamicObject travelquotactldept = travelEntity.getDynamicObject("travelquotactldept");
            if (travelquotactldept == null) {
                return false;
            }
        } else {
            // Items with any other control value get no balance.
            return false;
        }
        return true;
    }

    /**
     * Writes "--" into every detail row of every trip row, keeping the dirty flag as it was.
     */
    private void setBalanceAmountDefaultValue() {
        boolean ischange = getModel().getDataChanged();
        DynamicObjectCollection tripEntrys = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntrys == null || tripEntrys.size() <= 0) {
            getModel().setDataChanged(ischange);
            return;
        }
        for (int i = 0; i < tripEntrys.size(); i++) {
            DynamicObject tripEntry = tripEntrys.get(i);
            DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
            if (entryEntrys == null || entryEntrys.size() <= 0) {
                continue;
            }
            for (int j = 0; j < entryEntrys.size(); j++) {
                getModel().setValue("travelbalanceamount", "--", j, i);
            }
        }
        getModel().setDataChanged(ischange);
    }

    /**
     * 当前行可用余额为空不显示
     */
    private void showHeadBalanceAmount() {
        // Works on the detail rows under the current trip row; with none, the label is left
        // unchanged.
        int entryRowCouont = getModel().getEntryRowCount("entryentity");
        if (entryRowCouont > 0) {
            // 获取当前选中的分录行
            int currentIndex = getModel().getEntryCurrentRowIndex("entryentity");
            // 出差分录 当前选中行--可用余额
            String balanceamount = (String) getModel().getValue("travelbalanceamount", currentIndex, getModel().getEntryCurrentRowIndex("tripentry"));

            // 修改标题控件--可用余额
            Label lab_headbalanceamount = (Label) this.getView().getControl("lab_headbalanceamount");
            // A layout without the label skips the update.
            if (lab_headbalanceamount == null) {
                return;
            }

            // Cleared first so a previous row's balance does not remain when the current row has
            // none or "--".
            lab_headbalanceamount.setText("");
            if (StringUtils.isBlank(balanceamount) || "--".equals(balanceamount)) {
                return;
            }

            // 标题与余额拼接
            lab_headbalanceamount.setText(String.format("%1$s%2$s", ResManager.loadKDString("可用余额 ",
                    "NewTripReimAmountControlPCFormPlugin_2", "fi-er-formplugin", new Object[0]), balanceamount));

            // Makes both the label and its container visible; nothing in this file hides them
            // again.
            getView().setVisible(true, new String[]{"lab_headbalanceamount", "flex_balanceamount"});
        }
    }

    /**
     * 获取个人额度申请单控制
     */
    private List<String> getEmpCltBill() {
        // Cached as the raw comma-separated parameter; a blank cache counts as missing, so the
        // parameter is read again.
        String pageEmpCltBill = this.getPageCache().get("empCltBill");
        if (StringUtils.isNotBlank(pageEmpCltBill)) {
            return Arrays
                    .asList(pageEmpCltBill.split(","));
        }

        DynamicObject company = (DynamicObject) getModel().getValue("company");
        // With no company an empty list is returned and nothing is cached.
        if (company == null) {
            return new ArrayList<>();
        }

        // Splitting "1,2" gives ["1","2"], which contains "2"; the returned Arrays.asList view is
        // fixed-size.
        String empCltBill = (String) ErCommonUtils.getEMParameter((Long) company.getPkValue(), "empquotaapplicablebill");
        this.getPageCache().put("empCltBill", empCltBill);
        return Arrays.asList(empCltBill.split(","));
    }

    /**
     * 获取部门额度申请单控制
     */
    private List<String> getDeptCltBill() {
        // Mirrors getEmpCltBill for the department parameter, under its own cache key.
        String pageDeptCltBill = this.getPageCache().get("deptCltBill");
        if (StringUtils.isNotBlank(pageDeptCltBill)) {
            return Arrays
                    .asList(pageDeptCltBill.split(","));
        }

        DynamicObject company = (DynamicObject) getModel().getValue("company");
        if (company == null) {
            return new ArrayList<>();
        }

        String deptCltBill = (String) ErCommonUtils.getEMParameter((Long) company.getPkValue(), "deptquotaapplicablebill");
        this.getPageCache().put("deptCltBill", deptCltBill);
        return Arrays.asList(deptCltBill.split(","));
    }

    /**
     * 是否启用管控
     */
    private Boolean getIsEnableContrl() {
        // Stored as "true" or "false"; both are non-blank, so a false result is cached as well.
        String isEnableContrl = this.getPageCache().get("getIsEnableContrl");
        if (StringUtils.isNotBlank(isEnableContrl)) {
            return Boolean.valueOf(isEnableContrl);
        }

        DynamicObject company = (DynamicObject) getModel().getValue("company");
        // With no company, false is returned without caching, so a later company triggers a real
        // lookup.
        if (company == null) {
            return Boolean.FALSE;
        }

        boolean isEnable = SystemParamterUtil.isEnableReimburseControlByCompany((Long) company.getPkValue());
        this.getPageCache().put("getIsEnableContrl", String.valueOf(isEnable));
        return isEnable;
    }


    /**
     * 设置分录可用余额字段可见性
     */
    private void setExpBalanceFieldVisible() {
        Boolean ismulit = (Boolean) getModel().getValue("ismultiexpitem");
        Boolean isEnableContrl = getIsEnableContrl();
        boolean isContainsTripReim = getEmpCltBill().contains("2") || getDeptCltBill().contains("2");
        String billstatus = (String) getModel().getValue("billstatus");
        // A null billstatus counts as not enabled here, whereas showExpenseBalanceAmount lets it
        // through.
        boolean isEnableStatus = Arrays.asList(new String[]{"A", "D", "B", "C"}).contains(billstatus);
        // If any condition fails, both the balance and happen date columns are hidden.
        if (!isEnableContrl || !isContainsTripReim || !isEnableStatus) {
            getView().setVisible(Boolean.FALSE, "travelbalanceamount", "travelhappendate");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "travelbalanceamount");
        // The row happen date column is shown only when the bill uses multiple expense items.
        if (ismulit) {
                this.getView().setVisible(Boolean.TRUE, "travelhappendate");
            } else {
                this.getView().setVisible(Boolean.FALSE, "travelhappendate");
            }
    }
}
