/*
 * Builds the mobile reimbursement-quota view. It reads audited department quota rows for the
 * current year and turns each row into an AmountEntity carrying labels, limits, used amounts and
 * the months or quarters still open for claims. It also builds the bill filters and the
 * default-organization choice that the quota pages use. getUserAllDept must run before
 * initDefaultOrg reads the page cache, because it fills the per-company department lists, the
 * main-position company and the two company lists there. Every amount comes from a
 * ReimburseAmountControlService picked by control method.
 */
package kd.fi.er.formplugin.mobile.amount.query;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static helpers; the state shared between calls lives in the form's page cache, under
 * the keys below and under each company id.
 */
public class AmountQueryAndReimburseForMobUtils {

    private static Log logger = LogFactory.getLog(AmountQueryAndReimburseForMobUtils.class);
    /**
     * 缓存组织
     */
    private static final String CACHE_POSITION_COMPANY = "cachePositionCompany";

    /**
     * 缓存组织 包括历史信息和岗位
     */
    private static final String CACHE_ALL_COMPANY = "cacheAllCompany";
    /**
     * 存主职岗位
     */
    private static final String MAIN_POSITION_COMANY = "mainCompany";

    /**
     * 对公额度统计
     * @param companyId 默认组织
     * @param depts 部门ID列表(逗号分隔)
     * @return
     */
    public static Map<String, AmountEntity> getDeptAmountInfo(Long companyId,String depts ){
        Map<String, AmountEntity> deptAmountMap = Maps.newHashMap();
        if (StringUtils.isBlank(depts)){
            return deptAmountMap;
        }
        //部门ID
        List<Long> deptList = Arrays.stream(StringUtils.split(depts, ',')).map(dept -> Long.parseLong(dept)).collect(Collectors.toList());
        //查询年度
        String[] regiom = {String.valueOf(Year.now())};
        // Each comma-separated piece must parse as a long or Long.parseLong throws. The year
        // filter holds only the current year, so from this caller only current-year rows reach
        // selectAmountInfo.
        logger.info("当前部门额度查询条件: companyId->" + companyId +" depts->" + depts);
        //查询过滤条件
        QFilter[] qFilters = {new QFilter("dept", "in", deptList),
                new QFilter("company", "=", companyId),
                new QFilter("auditstatus", "=", "1"),
                new QFilter("dateyear", "in", regiom)};

        // The aliases here (controlmethod, ctlcount, expenseimg, expensename, yeartotalamount) are
        // the column names selectAmountInfo reads from each row, so renaming one side alone breaks
        // the lookup.
        String selectClumn = "id,expenseitem,expenseitem.reimburseamountctlmethod as controlmethod," +
                "expenseitem.reimburseamountctlcount as ctlcount," +
                "expenseitem.expenseitemicon as expenseimg," +
                "expenseitem.name as expensename,employee," +
                "currency," +
                "dateyear," +
                "totalamount as yeartotalamount," +
                "company," +
                "amounttype," +
                "dept";
        //查询结果
        deptAmountMap = selectAmountInfo(qFilters, selectClumn, "er_dept_reimctl", companyId);
        return deptAmountMap;
    }

    /**
     * 查询核心逻辑
     * @param qFilters 过滤条件
     * @param selectClumn  需要查询的字段
     * @param entityName 查询的表
     * @param company 默认组织
     * @return
     */
    public static Map<String, AmountEntity> selectAmountInfo(QFilter[] qFilters, String selectClumn, String entityName, Long company) {
        // Entities are keyed so that a later row with the same item, method, currency and
        // department can reuse and extend the entity built by an earlier row.
        Map<String, AmountEntity> deptAmountMap = Maps.newHashMap();

        //对公额度查询
        IErDao dao = ErDaoFactory.getInstance(entityName);
        // The DataSet must be closed, which the finally block below does even when handling a row
        // throws.
        DataSet amountInfo = dao.queryDataSet(AmountQueryAndReimburseForMobUtils.class.getName(), selectClumn, qFilters);
        try {
        //当前时间
        LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
        //是否允许查看上一年
        boolean allowPreviousYear = ReimburseControlUtils.isAllowPreviousYear(company);
        //上一年允许查看的截止时间点
        Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(company);
        AmountEntity amountRow = null;
        // Each row is one audited quota record; rows left by continue add nothing to the map.
        for (Iterator<Row> iter = amountInfo.iterator(); iter.hasNext();) {
            Row row = iter.next();
            String year = row.getString("dateyear");// 年度
            String controlmethod = row.getString("controlmethod");//控制方式
            // The period is recomputed per row from today, because the monthly branch shifts it
            // back one month and both the monthly and quarterly branches may replace it with
            // December of the row's year.
            YearMonth yearMonth = YearMonth.from(LocalDate.now());
            long currencyId = row.getLong("currency");// 币别Id
            long expenseItemId = row.getLong("expenseitem");// 费用项目Id
            long companyId = row.getLong("company");// 组织
            long deptId = row.getLong("dept");// 部门
            String expenseImgUrl = row.getString("expenseimg");// 费用项目照片
            String expenseNameLab = row.getString("expensename");// 费用项目名称
            Integer ctlcount = row.getInteger("ctlcount");// 控制次数
            // A missing control count is treated as zero, which means no bill-count limit and
            // skips the count check in the open-period helpers.
            if(ctlcount == null) {
            	ctlcount = 0;
            }
            String controlMethodLab = AmountControlName.getName(controlmethod);// 控制方式名称
			// Only a positive count appears in the label; for example a count of 3 appends the
			// localized "(3次)".
			if (ctlcount > 0) {
				String ctlcountstr = String.format(ResManager.loadKDString("(%s次)",
						"AmountQueryAndReimburseForMobUtils_10", "fi-er-formplugin", new Object[0]),ctlcount);
				controlMethodLab += ctlcountstr;
			}
            // The year total is copied into every entity, though only the yearly and accumulative
            // branch gives it a label.
            BigDecimal yearTotalAmount = row.getBigDecimal("yeartotalamount");// 年总额
            // The key concatenates four parts without separators: item 101, a method value m,
            // currency 1 and department 5 give "101" + m + "1" + "5".
            String key = String.valueOf(expenseItemId).concat(controlmethod).concat(String.valueOf(currencyId)).concat(String.valueOf(deptId));
            // The service is looked up through the enum for the row's method; only the three
            // branches below call it, so the final else branch runs even when the map has no
            // entry.
            ReimburseAmountControlService service = ReimburseAmountControlService.controlServiceMap
                    .get(ErExpenseItemConstant.ReimburseAmountCtlMethod.getEnumByValue(controlmethod));// 核心类
            String yearTotalLab = null;
            String balanceLab = null;
            String usedLabe = null;
            BigDecimal balanceamount = BigDecimal.ZERO;
            BigDecimal usedAmount = BigDecimal.ZERO;
            // Yearly and accumulative rows report the current month's used and remaining amounts
            // next to the year total, each queried with a fresh empty list as the last argument.
            if (controlmethod.equals(ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue())
                    || controlmethod.equals(ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue())) {// 按年总量和累计金额
            	// 年总额，可报销
                yearTotalLab = ResManager.loadKDString("年总额", "AmountQueryAndReimburseForMobUtils_0",
                        "fi-er-formplugin", new Object[0]);
                balanceLab = ResManager.loadKDString("可报销", "AmountQueryAndReimburseForMobUtils_1", "fi-er-formplugin",
                        new Object[0]);
                usedLabe = ResManager.loadKDString("已报销", "AmountQueryAndReimburseForMobUtils_2",
                        "fi-er-formplugin", new Object[0]);
                usedAmount = service.getDeptReimbursedAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth,
                        new ArrayList<>());
                balanceamount = service.getDeptReimburseBalanceAmount(companyId, deptId, expenseItemId, currencyId, yearMonth
                        , new ArrayList<>());
                // These rows always build a new entity, so a later row with the same key replaces
                // an earlier one instead of merging.
                amountRow = new AmountEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab, controlMethodLab,
                        controlmethod, balanceLab, balanceamount, usedLabe, usedAmount, yearTotalLab, yearTotalAmount, "2", deptId);
            }
			else
				if (controlmethod.equals(ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())
						|| controlmethod.equals(ErExpenseItemConstant.ReimburseAmountCtlMethod.MonthlyAndIndex.getValue())) {// 按月额度
					// 可报月(去年)，月额度，可报月(今年)
					yearTotalLab = ResManager.loadKDString("可报月(去年)", "AmountQueryAndReimburseForMobUtils_3",
							"fi-er-formplugin", new Object[0]);
					balanceLab = ResManager.loadKDString("月额度", "AmountQueryAndReimburseForMobUtils_4", "fi-er-formplugin",
							new Object[0]);
					usedLabe = ResManager.loadKDString("可报月(今年)", "AmountQueryAndReimburseForMobUtils_5",
							"fi-er-formplugin", new Object[0]);
					// Monthly limits are read for the previous month, e.g. in June the limit for
					// May; a last-year row uses December of that year instead.
					yearMonth = yearMonth.minusMonths(1);
					// Rows for last year are dropped entirely when the company does not allow
					// viewing the previous year.
					if (!allowPreviousYear && year.equals(String.valueOf(Year.now().minusYears(1)))) {
						continue;
					}

					if (year.equals(String.valueOf(Year.now().minusYears(1)))) {
						// 在上一年可报时间段,返回12月
						if (currentLocalDate.getMonthValue() > deadlineMonth.getValue()) {
							continue;
						}
						yearMonth = YearMonth.of(Integer.parseInt(year), 12);
					}
					// The limit is read for the chosen month only; the open-month lists below
					// query each month separately.
					balanceamount = service.getDeptReimburseLimitAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth);
					// A second row with the same key, such as last year and this year of one item,
					// reuses the first row's entity, so labels and limit come from whichever row
					// arrived first.
					if (deptAmountMap.get(key) != null) {
						amountRow = deptAmountMap.get(key);
					} else {
						amountRow = new AmountEntity(expenseImgUrl, expenseItemId,
								currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab,
								balanceamount, usedLabe, usedAmount,
								yearTotalLab, yearTotalAmount, "2", deptId);
					}
					// 如果上一年可报销与当前时间有交叠
					if (allowPreviousYear && currentLocalDate.getMonthValue() <= deadlineMonth.getValue()) {
						// Last year's open months are added whenever previous-year viewing is
						// allowed and the deadline has not passed, whatever year this row is for;
						// this year's open months are added for every monthly row.
						amountRow.addLastyearmonths(getUnreimbursedMonths(companyId, deptId, expenseItemId, currencyId,
								Year.now().minusYears(1), ctlcount));
					}
					amountRow.addThisyearmonths(
							getUnreimbursedMonths(companyId, deptId, expenseItemId, currencyId, Year.now(), ctlcount));
				}
        else if (controlmethod.equals(ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue())) { // 按季额度
            	// 可报季(去年)，季额度，可报季(今年)
				yearTotalLab = ResManager.loadKDString("可报季(去年)", "AmountQueryAndReimburseForMobUtils_7",
						"fi-er-formplugin", new Object[0]);
				balanceLab = ResManager.loadKDString("季额度", "AmountQueryAndReimburseForMobUtils_8", "fi-er-formplugin",
						new Object[0]);
				usedLabe = ResManager.loadKDString("可报季(今年)", "AmountQueryAndReimburseForMobUtils_9",
						"fi-er-formplugin", new Object[0]);
				// 如果年度不允许查看上一年，就跳过
				if (!allowPreviousYear && year.equals(String.valueOf(Year.now().minusYears(1)))) {
					continue;
				}

				// The cutoff here compares quarter numbers: (first month of quarter + 2) / 3 gives
				// 1 to 4, so in May (April gives 2) with a March deadline (January gives 1) the
				// last-year row is skipped.
				if (year.equals(String.valueOf(Year.now().minusYears(1)))) {
					// 在上一年可报时间段,返回12月
					if ((currentLocalDate.getMonth().firstMonthOfQuarter().getValue() + 2) / 3 > (deadlineMonth
							.firstMonthOfQuarter().getValue() + 2) / 3) {
						continue;
					}
					yearMonth = YearMonth.of(Integer.parseInt(year), 12);
				}
				// Unlike the monthly branch, the current-year period is the current month itself,
				// not the previous one.
				balanceamount = service.getDeptReimburseLimitAmountByMonth(companyId, deptId, expenseItemId, currencyId,
						yearMonth);
				if (deptAmountMap.get(key) != null) {
					amountRow = deptAmountMap.get(key);
				} else {
					amountRow = new AmountEntity(expenseImgUrl, expenseItemId,
							currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab,
							balanceamount, usedLabe, usedAmount, yearTotalLab,
							yearTotalAmount, "2", deptId);
				}
				// This check still compares months, not quarters, so with a March deadline last
				// year's open quarters are added only through March.
				if(allowPreviousYear && currentLocalDate.getMonthValue() <= deadlineMonth.getValue()) {
					amountRow.addLastyearmonths(getUnreimbursedQuarters(companyId, deptId, expenseItemId, currencyId, Year.now().minusYears(1), ctlcount));
				}
				amountRow.addThisyearmonths(getUnreimbursedQuarters(companyId, deptId, expenseItemId, currencyId, Year.now(), ctlcount));
            }else {
				// Any other method gets an entity with null labels and zero amounts, so only the
				// item, currency, method and year total carry data.
				amountRow = new AmountEntity(expenseImgUrl, expenseItemId,
						currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab, balanceamount, usedLabe,
						usedAmount, yearTotalLab, yearTotalAmount, "2", deptId);
			}
            // put overwrites, so for a reused entity this stores the same object again.
            deptAmountMap.put(key, amountRow);
        }
        } finally {
            amountInfo.close();
        }
        return deptAmountMap;
    }

    /**
     * <h2>现在可以可报销月份</h2>
     *
     * @param companyId
     * @param deptId
     * @param expenseItemId
     * @param currencyId
     * @param year
     * @param ctlcount
     * @return List<String>
     */
    public static List<String> getUnreimbursedMonths(Long companyId, Long deptId, Long expenseItemId, Long currencyId, Year year, Integer ctlcount) {
        // Past years scan all twelve months; the current year scans only finished months, e.g. in
        // June months 1 to 5, and in January none, giving an empty list.
        int region = year.isBefore(Year.now()) ? 12 : YearMonth.now().getMonth().getValue() - 1;

        // The monthly service is used for MonthlyAndIndex rows as well.
        ReimburseAmountControlService service = ReimburseAmountControlService.controlServiceMap.get(ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly);
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= region; i++) {
            YearMonth yearMonth = year.atMonth(i);
            // Each month costs one balance query plus, when a count limit applies, one bill query,
            // so a past year can issue up to 24 queries per call.
            BigDecimal balanceAmount = service.getDeptReimburseBalanceAmount(companyId, deptId, expenseItemId, currencyId, yearMonth, Collections.emptyList());
            // A month counts as open only when its remaining balance is strictly positive and,
            // unless ctlcount is zero, fewer bills than ctlcount exist in its period.
            if (BigDecimal.ZERO.compareTo(balanceAmount) < 0) {
                if ((ctlcount != null && ctlcount == 0) || !isOverExpItemCtlCount(service, yearMonth, companyId, currencyId, deptId, expenseItemId, ctlcount)) {
                    // Months are returned as plain numbers, e.g. "3" for March.
                    list.add(String.valueOf(i));
                }
            }
        }
        return list;
    }

    /**
     * <h2>未报销的季度</h2>
     *
     * @param companyId
     * @param userId
     * @param expenseItemId
     * @param currencyId
     * @param year
     * @param ctlcount
     * @return List<String>
     */
    protected static List<String> getUnreimbursedQuarters(Long companyId, Long userId, Long expenseItemId, Long currencyId, Year year, Integer ctlcount) {
        // Past years check four quarters; the current year checks up to and including the running
        // quarter, e.g. in May quarters 1 and 2.
        int region = year.isBefore(Year.now()) ? 4 : (YearMonth.now().getMonth().firstMonthOfQuarter().getValue() + 2) / 3;

        ReimburseAmountControlService service = ReimburseAmountControlService.controlServiceMap.get(ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly);
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= region; i++) {
            // Each quarter is represented by its last month, so quarter 2 passes June to the
            // service, and the id passed as userId is given to the service in the department
            // position.
            YearMonth yearMonth = year.atMonth(i * 3);
            BigDecimal balanceAmount = service.getDeptReimburseBalanceAmount(companyId, userId, expenseItemId, currencyId, yearMonth, Collections.emptyList());
            if (BigDecimal.ZERO.compareTo(balanceAmount) < 0) {
                // ctlcount is unboxed here, so callers must pass a non-null value;
                // selectAmountInfo turns null into zero first.
                if (ctlcount == 0 || !isOverExpItemCtlCount(service, yearMonth, companyId, currencyId, userId, expenseItemId, ctlcount)) {
                    list.add(String.valueOf(i));
                }
            }
        }
        return list;
    }

    /**
     * Returns true when the department already has at least ctlcount daily reimbursement bills,
     * outside statuses A, D and H, for the expense item in the bill-date period the service maps
     * yearMonth to; an empty result never counts as over.
     */
    private static boolean isOverExpItemCtlCount(ReimburseAmountControlService service, YearMonth yearMonth, Long companyId, Long currencyId, Long deptId, Long expenseItemId, Integer ctlcount) {

        Map<String, LocalDate> reimburseBillHappenDatePeriod = service.getReimburseBillHappenDatePeriod(yearMonth);

        // The compared date field is configurable, so the pattern is filled with its name twice,
        // e.g. a field f gives "f >= ? and f <= ?".
        String quotaDateField = ErStdConfig.getQuotaDateField();
        String filterStr = "%s >= ? and %s <= ?";
        filterStr = String.format(filterStr, quotaDateField, quotaDateField);
        // start and end come from the service's period map and are converted to Date for the two
        // placeholders.
        QFilter qFilter = QFilter.of(filterStr, ErCommonUtils.getDateFromLocalDate(reimburseBillHappenDatePeriod.get("start")),
                ErCommonUtils.getDateFromLocalDate(reimburseBillHappenDatePeriod.get("end")));

        QFilter currencyQFilter = ReimburseControlUtils.getDeptCtlCurrency(companyId)
                .getCurrencyQFilter(currencyId);
        // Status A, D and H bills are left out of the count, the same set the two filter builders
        // below exclude.
        QFilter deptQFilter = ReimburseControlUtils.getReimCtlDeptQFilter(companyId, deptId)
                .and(currencyQFilter)
                .and("expenseentryentity.expenseitem", "=", expenseItemId).and("billstatus", "not in", Arrays.asList("A", "D", "H"));
        // 期间内该部门该费用项目的报销单数
        DynamicObjectCollection dailyReimburseBills = QueryServiceHelper.query(
                "er_dailyreimbursebill", "id", new QFilter[]{qFilter, deptQFilter});

        if (!dailyReimburseBills.isEmpty()) {
            if (dailyReimburseBills.size() >= ctlcount) {
                return true;
            }

        }

        return false;
    }


    /**
     * <h2>构建一个过滤器</h2>
     *
     * @param rowData 一行数据
     * @param model   模型
     * @return QFilter
     */
    public static QFilter getQFilter(DynamicObject rowData, IDataModel model) {
        // 费用項目+报销日期+币别+部门
        Long expenseitemid = Long.parseLong(rowData.getString("expenseitemid"));
        // The filter matches bills whose entry happen date falls between 1 January and 31 December
        // of the current year, for the row's expense item, department and currency; the row's
        // expenseitemid must be a numeric string.
        DynamicObject currency = rowData.getDynamicObject("currency");
        DynamicObject dept = rowData.getDynamicObject("dept");
        // The organization comes from the form's org field rather than from the row, and both it
        // and the row's dept must be set before this is called, since their primary keys are read.
        DynamicObject company = (DynamicObject) model.getValue("org");
        // The year is turned into a string and parsed back, which yields the current year
        // unchanged.
        String year = String.valueOf(LocalDate.now().getYear());
        LocalDate beginDate = LocalDate.of(Integer.parseInt(year), 1, 1);
        LocalDate endDate = LocalDate.of(Integer.parseInt(year), 12, 31);

        // 各币别额度
        QFilter currencyQFilter = ReimburseControlUtils.getDeptCtlCurrency(ErCommonUtils.getPk(company))
                .getCurrencyQFilter(ErCommonUtils.getPk(currency));

        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem= ? and expenseentryentity.happendate >= ? and expenseentryentity.happendate <= ? ", new Object[]{
                expenseitemid, ErCommonUtils.getDateFromLocalDate(beginDate),
                ErCommonUtils.getDateFromLocalDate(endDate)
        });

        // Department scope and the status exclusion form one chain, which is then joined with AND
        // to the item, date and currency parts.
        QFilter specialQFilter = ReimburseControlUtils.getReimCtlDeptQFilter((Long) company.getPkValue(), (Long) dept.getPkValue()).and(new QFilter("billstatus", "not in", Arrays.asList("A", "D", "H")));


        return qFilter.and(specialQFilter).and(currencyQFilter);
    }

    /**
     * <h2>构建一个过滤器</h2>
     *
     * @param rowData 一行数据
     * @param model   模型
     * @return QFilter
     */
    public static QFilter getQFilterPersonal(DynamicObject rowData, IDataModel model) {
        // 报销人+费用項目+报销日期+币别
        Long expenseitemid = Long.parseLong(rowData.getString("expenseitemid"));
        // Uses the same year range and status exclusion as getQFilter, but scopes to the current
        // user as reimburser and to person-level company and currency filters instead of a
        // department.
        DynamicObject currency = rowData.getDynamicObject("currency");

        DynamicObject company = (DynamicObject) model.getValue("org");
        String year = String.valueOf(LocalDate.now().getYear());
        LocalDate beginDate = LocalDate.of(Integer.parseInt(year), 1, 1);
        LocalDate endDate = LocalDate.of(Integer.parseInt(year), 12, 31);

        // 各币别额度
        QFilter currencyQFilter = ReimburseControlUtils.getPersonCtlCurrency(ErCommonUtils.getPk(company)).getCurrencyQFilter(ErCommonUtils.getPk(currency));

        QFilter qFilter = QFilter.of("expenseentryentity.reimburser=? and expenseentryentity.expenseitem= ? and expenseentryentity.happendate >= ? and expenseentryentity.happendate <= ? ",
                CommonServiceHelper.getCurrentUserID(),
                expenseitemid, ErCommonUtils.getDateFromLocalDate(beginDate), ErCommonUtils.getDateFromLocalDate(endDate));
        QFilter andQFilter = qFilter.and(new QFilter("billstatus", "not in", Arrays.asList("A", "D", "H")))
                .and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(ErCommonUtils.getPk(company)))
                .and(currencyQFilter);

        return andQFilter;
    }


    /**
     * <h2>清除分录</h2>
     * 
     * @param model
     * @param enteyName void
     */
    public static void clearEntry(IDataModel model, String enteyName) {
        // Acts only when the named property holds a DynamicObjectCollection; anything else, or an
        // empty collection, leaves the model untouched.
        DynamicObject dataEntry = model.getDataEntity(true);
        Object entry = dataEntry.get(enteyName);
        if (entry instanceof DynamicObjectCollection) {
            DynamicObjectCollection dyObjColl = (DynamicObjectCollection)entry;
            if (dyObjColl != null && !dyObjColl.isEmpty()) {
                int count = dyObjColl.size();
                // Rows are deleted from the last index down so every remaining index stays valid;
                // deleting upward would shift rows under later indexes.
                for (int index = count - 1; index >= 0; index--) {
                    model.deleteEntryRow(enteyName, index);
                }
            }
        }
    }

    /**
     * 获取用户所有组织 含所有岗位在用人单位的组织
     * 
     * @param formPlugin
     * @return
     */
    public static Set<Long> getUserAllDept(AbstractFormPlugin formPlugin) {

        // Results are cached in the page cache for the form's lifetime; an empty result is not
        // cached, so the next call rebuilds it and appends the departments to the per-company
        // lists again.
        IPageCache pageCache = formPlugin.getPageCache();

        // 缓存读取，只在打开表单上取第一次
        String cacheNoPositionCompany = pageCache.get(CACHE_ALL_COMPANY);
        if (StringUtils.isNotBlank(cacheNoPositionCompany)) {
            // A cache hit returns only the company set; the per-company and main-company entries
            // written by the first call stay in the cache.
            return JSON.parseArray(cacheNoPositionCompany, Long.class).stream().collect(Collectors.toSet());
        }

        Long userid = CommonServiceHelper.getCurrentUserID();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userid, "bos_user");
        Set<Long> allCompanyList = Sets.newHashSet();
        if (user != null) {
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            // Each position of the user maps a department to its company; departments whose
            // company is null or 0 are skipped.
            for (DynamicObject userEntry : userEntrys) {
                boolean isPartjob = userEntry.getBoolean("ispartjob");// 是否兼职
                Long deptId = (Long)userEntry.getDynamicObject("dpt").getPkValue();
                Long copanyid = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
                if (copanyid == null || copanyid.longValue() == 0L) {
                    continue;
                }
                // Departments are collected per company under the company id as a comma-separated
                // string, e.g. departments 11 and 12 of company 7 give "11,12" under "7", the form
                // getDeptAmountInfo splits.
                String caCheDepts = pageCache.get(copanyid.toString());
                if (caCheDepts == null) {
                    caCheDepts = String.valueOf(deptId);
                }
                else {
                    caCheDepts += "," + deptId;
                }
                pageCache.put(copanyid.toString(), caCheDepts);
                // isPartjob为false，先选主职岗位上的组织
                if (!isPartjob) {
                    // A non-part-time position records its company as the main one; if several
                    // exist, the last one seen wins.
                    pageCache.put(MAIN_POSITION_COMANY, copanyid.toString());
                }
                allCompanyList.add(copanyid);
            }
        }
        // 过滤掉未开启个人限额的
        allCompanyList
                .removeAll(allCompanyList.stream().filter(companyid -> !SystemParamterUtil.isEnableReimburseControlByCompany(companyid)).collect(Collectors.toSet()));

        // Companies with reimbursement control switched off were removed just above, so this list
        // holds only enabled position companies; initDefaultOrg falls back to it when no main
        // company applies.
        if (!allCompanyList.isEmpty()) {
            pageCache.put(CACHE_POSITION_COMPANY, JSON.toJSONString(allCompanyList));
        }

        // 历史个人限额组织，可能的报销单没有选个人维度
        DynamicObjectCollection personAmountCompany = QueryServiceHelper.query("er_reimburseamount",
            "company,expenseitem,expenseitem.reimburseamountctlmethod,dateyear",
            new QFilter[] {new QFilter("employee_id", "=", userid).and("auditstatus", "=", "1")});
        // Audited personal quota rows of the user add their company when the row is for the
        // current year or uses the monthly, monthly-and-index or quarterly method; companies added
        // here are not checked for enabled control.
        if (personAmountCompany != null && personAmountCompany.size() > 0) {
            String yerNow = Year.now().toString();
            for (DynamicObject dynamicObject : personAmountCompany) {
                // 年度
                String year = dynamicObject.getString("dateyear");
                //控制方式
                String rctrl = dynamicObject.getString("expenseitem.reimburseamountctlmethod");
                if (!StringUtils.equals(yerNow,year) && !StringUtils.equals(rctrl,ErExpenseItemConstant.ReimburseAmountCtlMethod.MonthlyAndIndex.getValue()) && !StringUtils.equals(rctrl,ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())
                        && !StringUtils.equals(rctrl,ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue())){
                    continue;
                }
                allCompanyList.add(dynamicObject.getLong("company"));
            }
        }

        if (!allCompanyList.isEmpty()) {
            pageCache.put(CACHE_ALL_COMPANY, JSON.toJSONString(allCompanyList));
        }

        return allCompanyList;
    }

    /**
     * 获取个人主职岗位的组织
     * 
     * @param formPlugin
     * @return
     */
    public static Long initDefaultOrg(AbstractFormPlugin formPlugin) {

        // getUserAllDept runs first because it fills the page cache entries read below; on a cache
        // hit they keep the values an earlier call stored.
        IPageCache pageCache = formPlugin.getPageCache();

        // 获取用户所有组织
        Set<Long> allAmountOrg = getUserAllDept(formPlugin);
        // 只有一个则不让改
        if (allAmountOrg.size() == 1) {
            // With exactly one organization the org field is disabled, leaving nothing to choose.
            formPlugin.getView().setEnable(Boolean.FALSE, new String[] {"org"});
        }
        // isPartjob==false时，返回的是主岗位组织，最优
        String companyId = pageCache.get(MAIN_POSITION_COMANY);
        // Preference order is the enabled main-position company, then the first cached position
        // company, then any company from the full set.
        if (companyId != null && SystemParamterUtil.isEnableReimburseControlByCompany(Long.parseLong(companyId))) {
            return Long.parseLong(companyId);
        }

        // 如果兼职里没设置主职岗位，则取开启用人单位的一个，自己有个人维度
        String cacheNoPositionCompany = pageCache.get(CACHE_POSITION_COMPANY);
        if (StringUtils.isNotBlank(cacheNoPositionCompany)) {
            List<Long> positionCompanyList = JSON.parseArray(cacheNoPositionCompany, Long.class);
            if (!positionCompanyList.isEmpty()) {
                // The cached list was serialized from a HashSet, so its first element follows no
                // position order; if the full set is also empty, the final findFirst().get()
                // throws NoSuchElementException.
                return positionCompanyList.get(0);
            }
        }

        // 都没有则随机取一个历史的
        return allAmountOrg.stream().findFirst().get();
    }

    /**
     * 是否显示额度查询入口
     * 
     * @return
     */
    public static Boolean isCanShowAmtQuery() {

        // Repeats the position-to-company mapping of getUserAllDept without the page cache and
        // without the historical quota rows, answering only whether some position company has
        // reimbursement control enabled.
        Long userid = CommonServiceHelper.getCurrentUserID();
        DynamicObject user = CommonServiceHelper.getUser(userid);
        Set<Long> allCompanyList = Sets.newHashSet();
        if (user != null) {
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            List<Long> allOrgList = userEntrys.stream().map(userEntry -> (Long)userEntry.getDynamicObject("dpt").getPkValue()).collect(Collectors.toList());
            for (Long deptId : allOrgList) {
                // 岗位组织
                Long copanyid = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
                if (copanyid == null || copanyid.longValue() == 0L) {
                    continue;
                }
                allCompanyList.add(copanyid);
            }
        }
        // 过滤掉未开启个人限额的
        allCompanyList
                .removeAll(allCompanyList.stream().filter(companyid -> !SystemParamterUtil.isEnableReimburseControlByCompany(companyid)).collect(Collectors.toSet()));
        if (!allCompanyList.isEmpty()) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
}
