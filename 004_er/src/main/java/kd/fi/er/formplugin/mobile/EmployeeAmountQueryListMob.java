/*
 * Shows the signed-in employee's approved reimbursement quotas for the chosen company on a mobile
 * form, and lets them start a reimbursement or open usage details from a quota card. On creation,
 * and whenever the org field changes, the amount entry is cleared and rebuilt. The rebuild runs
 * two queries, one over personal quotas and one over department quotas. It folds each query's rows
 * into AmountEntity values keyed by expense item, control method, currency and owner, then writes
 * those values into card-entry rows. Balances and unreimbursed months or quarters come from the
 * QuotaCtrlMode chosen for each row. Card clicks read the focused row back from the model to open
 * the reimburse flow or the usage-detail form.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;
import kd.fi.er.formplugin.mobile.amount.query.AmountControlName;
import kd.fi.er.formplugin.mobile.amount.query.AmountEntity;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;
import kd.fi.er.formplugin.util.AmountQueryAndReimburseUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Mobile form plugin that listens for clicks on the amount cards, row clicks on the amount entry,
 * and F7 selection on the org field.
 */
public class EmployeeAmountQueryListMob extends AbstractMobBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(EmployeeAmountQueryListMob.class);
    /**
     * Registers handlers for the reimburse button and the three clickable card areas, hooks this
     * plugin as row-click listener on the amount entry, and hooks F7 interception on the org field
     * so its selection range can be narrowed.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("balanceentrycard", "reimbursebutton", "usedareacard");
        AbstractGrid grid = this.getView().getControl("amountentryentity");
        grid.addRowClickListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        this.addClickListeners("lastyearlabel");
    }

    /**
     * Fills org with the default company from the mobile helper and then builds the quota list for
     * that company.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long defaltCompnyId = AmountQueryAndReimburseForMobUtils.initDefaultOrg(this);
        this.getModel().setValue("org", defaltCompnyId);
        initAmountEntry();
    }

    /**
     * Rebuilds the amount entry from scratch for the current org; propertyChanged also calls it
     * when org is edited.
     */
    protected void initAmountEntry() {
        DynamicObjectCollection amountEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("amountentryentity");
        // Existing rows are removed first so that a change of org does not leave cards from the
        // previous company behind.
        if (!amountEntry.isEmpty()) {
            AmountQueryAndReimburseForMobUtils.clearEntry(this.getModel(), "amountentryentity");
        }

        // With no org there is no company id to query on, so the entry stays empty.
        if (this.getModel().getDataEntity(true).getDynamicObject("org") == null) {
            return;
        }
        // Personal rows are appended first and department rows after them, because each
        // setAmountEntryEntity call adds a new batch of rows at the end.
        Map<String, AmountEntity> personalMap = buildPersonAmountEntry();
        setAmountEntryEntity(personalMap);
        Map<String, AmountEntity> deptMap = buildDeptAmountEntry();
        setAmountEntryEntity(deptMap);

        // When neither query yields a row, the empty-state panel is shown in place of the card
        // list.
        if (personalMap.size() <= 0 && deptMap.size() <= 0) {
            this.getView().setVisible(true, "defaultflexpanelap");
            this.getView().setVisible(false, "amountentryentity");
        } else {

            this.getView().setVisible(false, "defaultflexpanelap");

            this.getView().setVisible(true, "amountentryentity");
        }
    }

    /**
     * Queries this year's approved personal quotas of the current user in the selected company and
     * turns them into card data.
     */
    protected Map<String, AmountEntity> buildPersonAmountEntry() {
        Long companyId = (Long) this.getModel().getDataEntity(true).getDynamicObject("org").getPkValue();
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = requestContext.getCurrUserId();
        String[] regiom = new String[] { Year.now().toString() };
        logger.info("当前额度查询条件: companyId->" + companyId + " currentUserId->" + currentUserId);
        // Keeps only rows for the current user and company, with audit status "1" and the current
        // year as dateyear.
        QFilter[] qFilters = new QFilter[] { new QFilter("employee", "=", currentUserId), new QFilter("company", "=", companyId), new QFilter("auditstatus", "=", "1"), new QFilter("dateyear", "in", regiom) };
        // The employee column is aliased as userdeptid, so buildAmountEntry reads the owner id
        // from the same column as it does for department rows.
        DataSet amountInfo = QueryServiceHelper.queryDataSet(EmployeeAmountQueryListMob.class.getName(), "er_reimburseamount", "id,expenseitem,expenseitem.isreimburseamountctl as ctrlmode,expenseitem.reimburseamountctlmethod as controlmethod,expenseitem.reimburseamountctlcount as ctlcount,"
                + "expenseitem.expenseitemicon as expenseimg,expenseitem.name as expensename,employee as userdeptid,currency,dateyear,totalamount as yeartotalamount,company,amounttype ",
                qFilters, null);

        // Filters the data set in memory, keeping rows whose year is the current year or whose
        // control method is Monthly or MonthlyAndIndex.
        amountInfo = amountInfo.filter(new QFilter("dateyear", "=", Year.now()).or("controlmethod", "=", ReimburseAmountCtlMethod.Monthly.getValue()).or("controlmethod", "=", ReimburseAmountCtlMethod.MonthlyAndIndex.getValue()).toString());
        return buildAmountEntry(amountInfo);
    }

    /**
     * Queries this year's approved department quotas for the departments listed in the page cache,
     * plus the company itself, and turns them into card data.
     */
    protected Map<String, AmountEntity> buildDeptAmountEntry() {
        Map<String, AmountEntity> deptAmountMap = Maps.newHashMap();
        Long companyId = (Long) this.getModel().getDataEntity(true).getDynamicObject("org").getPkValue();
        // The page cache entry keyed by the company id holds a comma-separated list of department
        // ids. The company id is appended, so a cached "11,12" for company 5 becomes "11,12,5".
        String depts = this.getPageCache().get(String.valueOf(companyId)).concat("," + String.valueOf(companyId));

        if (StringUtils.isBlank(depts)) {
            return deptAmountMap;
        }

        // Each comma-separated token must parse as a long. Empty tokens are dropped by
        // StringUtils.split, so ",5" yields only [5].
        List<Long> deptList = Arrays.stream(StringUtils.split(depts, ','))
                .map(dept -> Long.parseLong(dept))
                .collect(Collectors.toList());
        String[] regiom = new String[] { Year.now().toString() };
        logger.info("当前部门额度查询条件: companyId->" + companyId + " depts->" + depts);
        QFilter[] qFilters = new QFilter[] {
                new QFilter("dept", "in", deptList),
                new QFilter("company", "=", companyId),
                new QFilter("auditstatus", "=", "1"),
                new QFilter("dateyear", "in", regiom) };

        // Here dept is aliased as userdeptid, which makes department rows key and display under
        // the department id, not the employee.
        String selectClumn = "id,expenseitem,expenseitem.isreimburseamountctl as ctrlmode,"
                + "expenseitem.reimburseamountctlmethod as controlmethod,expenseitem.reimburseamountctlcount as ctlcount,"
                + "expenseitem.expenseitemicon as expenseimg,expenseitem.name as expensename,"
                + "employee,currency,dateyear,totalamount as yeartotalamount,"
                + "company,amounttype,dept as userdeptid";

        DataSet amountInfo = QueryServiceHelper.queryDataSet(AmountQueryAndReimburseForMobUtils.class.getName(),
                "er_dept_reimctl", selectClumn, qFilters, null);
        return buildAmountEntry(amountInfo);
    }

    /**
     * Turns each quota row into an AmountEntity. It works out the balance, the used amount and,
     * for monthly and quarterly quotas, the unreimbursed periods, and merges rows that share the
     * same key. It closes the data set when done.
     */
    protected Map<String, AmountEntity> buildAmountEntry(DataSet amountInfo) {
        Map<String, AmountEntity> amountMap = new HashMap<>();
        Long companyId = (Long) this.getModel().getDataEntity(true).getDynamicObject("org").getPkValue();
        // The previous-year allowance and its deadline month are company settings. They decide
        // whether last year's periods are shown, and for how long into the current year.
        boolean allowPreviousYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
        Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(companyId);
        String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(companyId);
        String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(companyId);
        LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
        Iterator<Row> iter = amountInfo.iterator();
        while (iter.hasNext()) {
            String yearTotalLab = "";
            String balanceLab = "";
            String usedLabe = "";
            Row row = iter.next();
            // A fresh QuotaAmountBO is built for every row, because the period methods below
            // change its happen date as they scan.
            QuotaAmountBO reimAmountBO = new QuotaAmountBO();
            reimAmountBO.setCompanyId(companyId);
            Long userdeptid = row.getLong("userdeptid");
            reimAmountBO.setUserOrDeptId(userdeptid);
            // The same list of codes "1", "2" and "3" is set as both the employee and the
            // department bill filter.
            List<String> empCltList = new ArrayList();
            empCltList.add("1");
            empCltList.add("2");
            empCltList.add("3");
            reimAmountBO.setEmpCtlBill(empCltList);
            reimAmountBO.setDeptCtlBill(empCltList);
            Long expenseItemId = row.getLong("expenseitem");
            reimAmountBO.setExpenseItemId(expenseItemId);
            String ctrlmode = row.getString("ctrlmode");
            reimAmountBO.setCtrlMode(ctrlmode);
            String controlmethod = row.getString("controlmethod");
            reimAmountBO.setCtrlMethod(controlmethod);
            Long currencyId = row.getLong("currency");
            // Control mode "1" takes its currency from the person-control setting and "2" from the
            // department-control setting. Any other mode leaves the currency unset on the BO.
            if ("1".equals(ctrlmode)) {
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, currencyId, currencyId);
            } else if ("2".equals(ctrlmode)) {
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, currencyId, currencyId);
            }
            // The control-mode strategy is picked from the BO as filled so far. It is then asked
            // for the balance, the used amount and the per-period checks.
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
            String year = row.getString("dateyear");
            // Defaults the happen date to the current month. The monthly and quarterly branches
            // override it before asking for the balance.
            YearMonth yearMonth = YearMonth.from(LocalDate.now());
            reimAmountBO.setHappenDate(yearMonth);
            BigDecimal balanceAmount;
            // Monthly quotas report the balance of the month before the current one. In January,
            // for example, this is December of last year.
            if (ReimburseAmountCtlMethod.Monthly.getValue().equals(controlmethod)) {
                yearTotalLab = ResManager.loadKDString("可报月(去年)", "EmployeeAmountQueryListMob_3", "fi-er-formplugin", new Object[0]);
                balanceLab = ResManager.loadKDString("月额度", "EmployeeAmountQueryListMob_4", "fi-er-formplugin", new Object[0]);
                usedLabe = ResManager.loadKDString("可报月(今年)", "EmployeeAmountQueryListMob_5", "fi-er-formplugin", new Object[0]);
                yearMonth = yearMonth.minusMonths(1L);
                // A last-year monthly row is skipped when previous-year use is off, or when the
                // current month is past the deadline month. If it is kept, its balance is taken at
                // December of that year.
                if (!allowPreviousYear && year.equals(Year.now().minusYears(1L).toString())) {
                    continue;
                }
                if (year.equals(Year.now().minusYears(1L).toString())) {
                    if (currentLocalDate.getMonthValue() > deadlineMonth.getValue()) {
                        continue;
                    }
                    yearMonth = YearMonth.of(Integer.parseInt(year), 12);
                }
                reimAmountBO.setHappenDate(yearMonth);
                balanceAmount = quotaCtrlMode.getQuotaAmount(reimAmountBO);
            } else if (ReimburseAmountCtlMethod.Quarterly.getValue().equals(controlmethod)) {
                yearTotalLab = ResManager.loadKDString("可报季(去年)", "EmployeeAmountQueryListMob_10", "fi-er-formplugin", new Object[0]);
                balanceLab = ResManager.loadKDString("季额度", "EmployeeAmountQueryListMob_11", "fi-er-formplugin", new Object[0]);
                usedLabe = ResManager.loadKDString("可报季(今年)", "EmployeeAmountQueryListMob_12", "fi-er-formplugin", new Object[0]);
                if (!allowPreviousYear && year.equals(Year.now().minusYears(1L).toString())) {
                    continue;
                }
                if (year.equals(Year.now().minusYears(1L).toString())) {
                    // (firstMonthOfQuarter + 2) / 3 turns a month into its quarter number. May,
                    // for example, gives (4 + 2) / 3 = 2. A last-year row is skipped when the
                    // current quarter is later than the deadline month's quarter, such as May (Q2)
                    // against a March deadline (Q1).
                    if ((currentLocalDate.getMonth().firstMonthOfQuarter().getValue() + 2) / 3 > (deadlineMonth.firstMonthOfQuarter().getValue() + 2) / 3) {
                        continue;
                    }
                    yearMonth = YearMonth.of(Integer.parseInt(year), 12);
                }
                reimAmountBO.setHappenDate(yearMonth);
                balanceAmount = quotaCtrlMode.getQuotaAmount(reimAmountBO);
            } else {
                yearTotalLab = ResManager.loadKDString("年总额", "EmployeeAmountQueryListMob_0", "fi-er-formplugin", new Object[0]);
                balanceLab = ResManager.loadKDString("可报销", "EmployeeAmountQueryListMob_1", "fi-er-formplugin", new Object[0]);
                usedLabe = ResManager.loadKDString("已报销", "EmployeeAmountQueryListMob_2", "fi-er-formplugin", new Object[0]);
                balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
            }
            // The used amount is read after the happen date has been set by the branch above, so
            // it refers to the same period as the balance.
            BigDecimal usedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO);
            String expenseImgUrl = row.getString("expenseimg");
            String expenseNameLab = row.getString("expensename");
            String controlMethodLab = AmountControlName.getName(controlmethod);
            // A null count is read as 0. A positive count is appended to the method label, so 3
            // turns the label into the method name followed by "(3次)".
            Integer ctlcount = row.getInteger("ctlcount");
            if (ctlcount == null) {
                ctlcount = 0;
            }
            if (ctlcount > 0) {
                String ctlcountstr = String.format(ResManager.loadKDString("(%s次)", "EmployeeAmountQueryListMob_13", "fi-er-formplugin", new Object[0]), ctlcount);
                controlMethodLab = controlMethodLab + ctlcountstr;
            }
            // The count must be on the BO before the period scans below, because they compare the
            // number of reimbursed bills against it.
            reimAmountBO.setCtrlCount(ctlcount);
            BigDecimal yearTotalAmount = row.getBigDecimal("yeartotalamount");
            // The key joins expense item, control method, currency and owner id as strings. Item
            // 100, method "2", currency 1 and owner 7 give "100217".
            String key = String.valueOf(expenseItemId).concat(controlmethod).concat(String.valueOf(currencyId)).concat(String.valueOf(userdeptid));

            AmountEntity amountRow;
            // For monthly and quarterly quotas, a row whose key already exists is reused, so its
            // period lists build up. Its first balance and labels are kept.
            if (controlmethod.equals(ReimburseAmountCtlMethod.Monthly.getValue())) {
                if (amountMap.get(key) != null) {
                    amountRow = amountMap.get(key);
                } else {
                    amountRow = new AmountEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab, balanceAmount, usedLabe, usedAmount, yearTotalLab, yearTotalAmount, ctrlmode, userdeptid);
                }
                // Last year's open months are added only while previous-year use is on and the
                // current month has not passed the deadline month.
                if (allowPreviousYear && currentLocalDate.getMonthValue() <= deadlineMonth.getValue()) {
                    amountRow.addLastyearmonths(getUnreimbursedMonths(reimAmountBO, Year.now().minusYears(1L)));
                }
                // The current year's months are always added. In January the list comes back
                // empty, because no month of the year has yet closed.
                amountRow.addThisyearmonths(getUnreimbursedMonths(reimAmountBO, Year.now()));
            } else if (ReimburseAmountCtlMethod.Quarterly.getValue().equals(controlmethod)) {
                if (amountMap.get(key) != null) {
                    amountRow = amountMap.get(key);
                } else {
                    amountRow = new AmountEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab, balanceAmount, usedLabe, usedAmount, yearTotalLab, yearTotalAmount, ctrlmode, userdeptid);
                }
                if (allowPreviousYear && (currentLocalDate.getMonth().firstMonthOfQuarter().getValue() + 2) / 3 <= (deadlineMonth.firstMonthOfQuarter().getValue() + 2) / 3) {
                    amountRow.addLastyearmonths(getUnreimbursedQuarters(reimAmountBO, Year.now().minusYears(1L)));
                }
                amountRow.addThisyearmonths(getUnreimbursedQuarters(reimAmountBO, Year.now()));
            } else {
                // For other methods, a row with a duplicate key replaces the earlier one, so the
                // last row read wins.
                amountRow = new AmountEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab, balanceAmount, usedLabe, usedAmount, yearTotalLab, yearTotalAmount, ctrlmode, userdeptid);
            }
            amountRow.setCtlcount(ctlcount);
            amountMap.put(key, amountRow);
        }
        // Closes the data set once all of its rows have been read.
        amountInfo.close();
        logger.info("当前额度查询结果: size->" + amountMap.size() + " result->" + amountMap.toString());
        return amountMap;
    }

    /**
     * Writes each AmountEntity into a newly created card row and works out whether the card may
     * start a reimbursement.
     */
    private void setAmountEntryEntity(Map<String, AmountEntity> amountMap) {
        if (amountMap.size() <= 0) {
            return;
        }
        IDataModel model = this.getModel();
        // Rows are written from the first returned index upward, which relies on the batch rows
        // being contiguous.
        int[] newRowIndex = model.batchCreateNewEntryRow("amountentryentity", amountMap.size());
        int i = newRowIndex[0];
        for (Map.Entry<String, AmountEntity> entry : amountMap.entrySet()) {
            // flag starts at 2 and each empty period list takes away 1. When it reaches 0, the
            // card is marked as not reimbursable.
            int flag = 2;
            AmountEntity amountEntity = entry.getValue();
            model.setValue("currency", amountEntity.getCurrencyid(), i);
            model.setValue("expenseitemid", amountEntity.getExpenseid(), i);
            model.setValue("expenseimg", amountEntity.getExpenseimgurl(), i);
            model.setValue("expensenamelab", amountEntity.getExpensenamelab(), i);
            model.setValue("controlmethodlab", amountEntity.getControlmethodlab(), i);
            model.setValue("balancelab", amountEntity.getBalancelab(), i);
            model.setValue("balanceamount", amountEntity.getBalanceamount(), i);
            model.setValue("usedlabe", amountEntity.getUsedlabe(), i);
            model.setValue("usedamount", amountEntity.getUsedamount(), i);
            model.setValue("yeartotallab", amountEntity.getYeartotallab(), i);
            model.setValue("lastmonthlabel", amountEntity.getYeartotallab(), i);
            model.setValue("yeartotalamount", amountEntity.getYeartotalamount(), i);
            model.setValue("controlmethod", amountEntity.getControlmethod(), i);

            // Department fields are filled only when the amount type is "2".
            String amountType = amountEntity.getAmounttype();
            if (StringUtils.equals(amountType, "2")) {
                model.setValue("amounttype", amountEntity.getAmounttype(), i);
                model.setValue("dept", amountEntity.getDeptId(), i);
            }
            // For non-periodic methods, a zero balance alone makes the card not reimbursable.
            if (!amountEntity.getControlmethod().equals(ReimburseAmountCtlMethod.Monthly.getValue())
                    && !amountEntity.getControlmethod().equals(ReimburseAmountCtlMethod.Quarterly.getValue())) {
                if (amountEntity.getBalanceamount().compareTo(BigDecimal.ZERO) == 0) {
                    flag = 0;
                }
            } else {
                // Duplicate period numbers, which can come from merged rows, are removed before
                // the labels are built.
                List<String> monthList = amountEntity.getLastyearmonths().stream().distinct().collect(Collectors.toList());
                // Only the two "labe" fields count towards flag. The return value of the
                // "lastyearmonthlabel" call is ignored, and click later reads that field to decide
                // whether last year's details open.
                flag -= setMonthLabel(model, monthList, i, "lastyearmonthlabe");
                // A second field receives the same last-year text, and the click handler reads
                // this one for the last-year label.
                setMonthLabel(model, monthList, i, "lastyearmonthlabel");
                monthList = amountEntity.getThisyearmonths().stream().distinct().collect(Collectors.toList());
                flag -= setMonthLabel(model, monthList, i, "thisyearmonthlabe");
            }

            // A card becomes non-reimbursable only through this check. With one empty list flag is
            // still 1, so the card keeps its default state.
            if (flag == 0) {
                model.setValue("iscanreimburse", false, i);
            }
            ++i;
        }
    }

    /**
     * Writes a list of period numbers as space-separated text into the given field and returns 0.
     * An empty or null list writes the "无" text instead and returns 1.
     */
    private int setMonthLabel(IDataModel model, List<?> monthList, int index, String monthLabelName) {
        String monthLabel = "";
        int flag;
        if (monthList != null && monthList.size() > 0) {
            // strip the surrounding brackets of the list's string form
            monthLabel = monthList.toString().substring(1, monthList.toString().lastIndexOf(93));
            // For example, the list [1, 3, 5] becomes "1, 3, 5" once the brackets are stripped,
            // and "1 3 5" after this replace.
            monthLabel = monthLabel.replaceAll(", ", " ");
            model.setValue(monthLabelName, monthLabel, index);
            flag = 0;
        } else {
            // An empty list also clears the matching has-months flag for the last-year or
            // this-year field. Other field names only get the placeholder text.
            switch (monthLabelName) {
                case "lastyearmonthlabe":
                    model.setValue("ishaslastyearmonth", false, index);
                    break;
                case "thisyearmonthlabe":
                    model.setValue("ishasthisyearmonth", false, index);
                    break;
                default:
                    break;
            }
            flag = 1;
            String usedLabe = ResManager.loadKDString("无", "EmployeeAmountQueryListMob_8", "fi-er-formplugin", new Object[0]);
            model.setValue(monthLabelName, usedLabe, index);
        }
        return flag;
    }

    /**
     * Lists, as strings, the months of the given year that still have a positive balance and have
     * not used up their bill count. It changes the BO's happen date on every step.
     */
    protected List<String> getUnreimbursedMonths(QuotaAmountBO reimAmountBO, Year year) {
        // A past year scans all 12 months. The current year scans only closed months, so in April
        // the scan covers 1 to 3, and in January it covers nothing.
        int region = year.isBefore(Year.now()) ? 12 : YearMonth.now().getMonth().getValue() - 1;
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        List<String> list = new ArrayList();

        for(int i = 1; i <= region; ++i) {
            YearMonth yearMonth = year.atMonth(i);
            reimAmountBO.setHappenDate(yearMonth);
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
            // A count of 0 means no limit on the number of bills. Otherwise, a month that already
            // holds as many bills as the count is skipped.
            if (reimAmountBO.getCtrlCount() == 0 || reimbursedBills.size() < reimAmountBO.getCtrlCount()) {
                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                // Only a strictly positive balance counts, so a month with a null or zero balance
                // is left out.
                if (balanceAmount != null && BigDecimal.ZERO.compareTo(balanceAmount) < 0) {
                    list.add(String.valueOf(i));
                }
            }
        }

        return list;
    }

    /**
     * Does the same scan as getUnreimbursedMonths, but over quarters, and returns quarter numbers
     * 1 to 4 as strings.
     */
    protected List<String> getUnreimbursedQuarters(QuotaAmountBO reimAmountBO, Year year) {
        // A past year scans all four quarters. The current year scans up to and including the
        // current quarter, so in May the scan covers 1 and 2.
        int region = year.isBefore(Year.now()) ? 4 : (YearMonth.now().getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        List<String> list = new ArrayList();

        for(int i = 1; i <= region; ++i) {
            // Each quarter is checked at its last month: i = 2 gives June.
            YearMonth yearMonth = year.atMonth(i * 3);
            reimAmountBO.setHappenDate(yearMonth);
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
            if (reimAmountBO.getCtrlCount() == 0 || reimbursedBills.size() < reimAmountBO.getCtrlCount()) {
                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                if (balanceAmount != null && BigDecimal.ZERO.compareTo(balanceAmount) < 0) {
                    list.add(String.valueOf(i));
                }
            }
        }

        return list;
    }

    /**
     * Sends clicks on the card controls to their actions, using the entry's focused row as the
     * card index.
     */
    @Override
    public void click(EventObject evt) {
        evt.getSource();
        CardEntry entry = this.getControl("amountentryentity");
        // The focus row is -1 when no card is focused. The two detail branches check for this
        // before they read row values.
        int index = entry.getEntryState().getFocusRow();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // The balance card and the reimburse button lead to the same reimbursement flow.
            case "balanceentrycard":
            case "reimbursebutton":
                this.toReimburse(this.getModel(), index);
                break;
            case "usedareacard":
                // Current-year usage details open only for a card whose used amount is above zero.
                if (index != -1 && ((BigDecimal) this.getModel().getValue("usedamount", index)).compareTo(BigDecimal.ZERO) > 0) {
                    this.showReimburseAmountUseDetail(index, LocalDate.now().getYear());
                }
                break;
            case "lastyearlabel":
                // Last-year details need a focused row, a non-blank last-year label and a used
                // amount above zero.
                if (index >= 0 && StringUtils.isNotBlank((String) this.getModel().getValue("lastyearmonthlabel", index)) && ((BigDecimal) this.getModel().getValue("usedamount", index)).compareTo(BigDecimal.ZERO) > 0) {
                    this.showReimburseAmountUseDetail(index, LocalDate.now().getYear() - 1);
                }
                break;
            default:
                break;
        }

    }

    /**
     * A change of org rebuilds the whole quota list for the new company.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "org":
                this.initAmountEntry();
                break;
            default:
                break;
        }
    }

    /**
     * Starts a daily reimbursement from the card at the given index. It passes on the card's
     * balance, expense item, currency and company, with the last day of last month as the happen
     * date.
     */
    protected void toReimburse(IDataModel model, Integer index) {
        BigDecimal balanceamount = (BigDecimal) model.getValue("balanceamount", index.intValue());
        IFormView thisView = this.getView();
        // A missing balance is only logged. A zero balance shows a tip instead of starting a bill.
        if (balanceamount == null) {
            EmployeeAmountQueryListMob.logger.error("当前可报销额度为空。所选行数:" + index);
            return;
        }

        if (balanceamount.compareTo(BigDecimal.ZERO) == 0) {
            thisView.showTipNotification(ResManager.loadKDString("当前可报销额度为0，请重新选择数据。", "EmployeeAmountQueryListMob", "fi-er-opplugin", new Object[0]));
            return;
        }
        // The current user id is taken from the request context as the reimbursing user.
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        Long expenseItemId = Long.valueOf(String.valueOf(model.getValue("expenseitemid", index.intValue())));
        Long currencyId = (Long) ((DynamicObject) model.getValue("currency", index.intValue())).getPkValue();
        Long companyId = (Long) ((DynamicObject) model.getValue("org")).getPkValue();
        String controlMethod = String.valueOf(model.getValue("expenseitemid", index.intValue()));
        BigDecimal balanceAmount;
        if (controlMethod.equals(ReimburseAmountCtlMethod.Monthly.getValue())) {
            ReimburseAmountControlService service = ReimburseAmountControlService.controlServiceMap.get(ReimburseAmountCtlMethod.getEnumByValue(controlMethod));
            YearMonth yearMonth = YearMonth.from(LocalDate.now()).minusMonths(1L);
            balanceAmount = service.getReimburseBalanceAmount(companyId, currentUserId, expenseItemId, currencyId, yearMonth, Collections.emptyList());
        } else {
            balanceAmount = (BigDecimal) model.getValue("balanceamount", index.intValue());
        }
        // Amount type "2" starts the department variant with the card's department id. Every other
        // value, null included, starts the employee variant.
        String amountType = (String) model.getValue("amounttype", index.intValue());
        if (StringUtils.equals(amountType, "2")) {
            Long deptId = (Long) ((DynamicObject) model.getValue("dept", index.intValue())).getPkValue();
            AmountQueryAndReimburseUtils.CreateDailyReimburseByDeptReimParam param = new AmountQueryAndReimburseUtils.CreateDailyReimburseByDeptReimParam();
            param.setBalanceAmount(balanceAmount);
            param.setCompanyId(companyId);
            param.setCurrencyId(currencyId);
            param.setDeptId(deptId);
            param.setExpenseItemId(expenseItemId);
            param.setFormPlugin(this);
            // The happen date is the last day of the month before today, so a call in March gets
            // the last day of February.
            param.setHappendDate(CommonServiceHelper.getLastDayOfLastMonthBy(new Date()));
            param.setUserId(currentUserId);
            AmountQueryAndReimburseUtils.createDailyReimburseByDeptReim(param);
        } else {
            AmountQueryAndReimburseUtils.CreateDailyReimburseByEmployeeReimParam param = new AmountQueryAndReimburseUtils.CreateDailyReimburseByEmployeeReimParam();
            param.setBalanceAmount(balanceAmount);
            param.setCompanyId(companyId);
            param.setCurrencyId(currencyId);
            param.setExpenseItemId(expenseItemId);
            param.setFormPlugin(this);
            param.setHappendDate(CommonServiceHelper.getLastDayOfLastMonthBy(new Date()));
            param.setUserId(currentUserId);
            AmountQueryAndReimburseUtils.createDailyReimburseByEmployeeReim(param);

        }
    }

    /**
     * Opens the usage-detail form as a floating view. It passes a QuotaAmountBO describing the
     * card's expense item, owner, currency and year as the custom parameter "reimAmountQueryBean".
     */
    private void showReimburseAmountUseDetail(int index, int year) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject rowData = model.getEntryRowEntity("amountentryentity", index);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("已用额度", "EmployeeAmountQueryListMob_14", "fi-er-formplugin", new Object[0]));
        showParameter.setFormId("er_reimctl_usedetail_mb");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        // The detail query is scoped to the form's org, and the year argument chooses between this
        // year and last year.
        reimAmountBO.setCompanyId(ErCommonUtils.getPk(model.getValue("org")));

        // Sets the expense item on the BO through QuotaCtrlUtil, from the card's expenseitemid
        // field.
        QuotaCtrlUtil.genQuotaExpItem(reimAmountBO, Long.valueOf(rowData.getString("expenseitemid")));
        List<String> deptCltList = new ArrayList();
        deptCltList.add("1");
        deptCltList.add("2");
        deptCltList.add("3");
        reimAmountBO.setEmpCtlBill(deptCltList);
        reimAmountBO.setDeptCtlBill(deptCltList);
        reimAmountBO.setHappenYear(year);
        String reimburseType = rowData.getString("amounttype");
        // Type "1" uses the current user and the person-control currency. Type "2" uses the card's
        // department and the department-control currency. Any other type leaves owner and currency
        // unset.
        if (StringUtils.equals(reimburseType, "1")) {
            reimAmountBO.setUserOrDeptId(RequestContext.get().getCurrUserId());
            String personCtlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(model.getValue("org")));
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtlCurrency, ErCommonUtils.getPk(rowData.getDynamicObject("currency")), ErCommonUtils.getPk(rowData.getDynamicObject("currency")));
            showParameter.setCustomParam("isDeptAmount", false);
        } else if (StringUtils.equals(reimburseType, "2")) {
            reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(rowData.getDynamicObject("dept")));
            String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(model.getValue("org")));
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, ErCommonUtils.getPk(rowData.getDynamicObject("currency")), ErCommonUtils.getPk(rowData.getDynamicObject("currency")));
            showParameter.setCustomParam("isDeptAmount", true);
        }
        // The form receives the BO itself as a custom parameter, together with isDeptAmount when
        // the type is "1" or "2".
        showParameter.setCustomParam("reimAmountQueryBean", reimAmountBO);
        view.showForm(showParameter);
    }

    /**
     * Opens a floating mobile list of the bills behind a card. Department cards are filtered by
     * the department filter and get their own caption, while every other card gets the personal
     * filter.
     */
    private void showMobList(String billFormId, String formId, Map<String, Object> paraMap, String Caption, Integer index) {
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId(this.getView().getFormShowParameter().getAppId());
        if (Caption != null) {
            showParameter.setCaption(Caption);
        }
        // paraMap is set as the custom parameters before the amounttype entry is added to it
        // below.
        showParameter.setCustomParams(paraMap);
        showParameter.setHasRight(true);

        DynamicObject rowData = this.getModel().getDataEntity(true).getDynamicObjectCollection("amountentryentity").get(index.intValue());
        // For amount type "2", the caption passed in is replaced by the department-details
        // caption.
        if (StringUtils.equals("2", rowData.getString("amounttype"))) {
            showParameter.setCaption(ResManager.loadKDString("部门额度详情(已报销)", "EmployeeAmountQueryListMob_7", "fi-er-formplugin", new Object[0]));
            paraMap.put("amounttype", "2");
            showParameter.getListFilterParameter().setFilter(AmountQueryAndReimburseForMobUtils.getQFilter(rowData, this.getModel()));
        } else {
            paraMap.put("amounttype", "1");
            showParameter.getListFilterParameter().setFilter(AmountQueryAndReimburseForMobUtils.getQFilterPersonal(rowData, this.getModel()));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Before the org picker opens, it is given the range of departments visible to the current
     * user as the custom parameter "range".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((Control) event.getSource()).getKey();
        if (StringUtils.equals(key, "org")) {
            event.getFormShowParameter().setCustomParam("range", AmountQueryAndReimburseForMobUtils.getUserAllDept(this));
        }

    }
}
