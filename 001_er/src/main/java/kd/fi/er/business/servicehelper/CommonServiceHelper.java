/*
 * Static helpers for expense-reimbursement and travel bills. They resolve a user's department,
 * company and position, count and sum open bills, look up exchange rates, check required fields,
 * compute day counts and push travel requests and vehicle bills to a travel service. getUserMap is
 * the hub for user data: getCompanyByUserId and getCompanyIdByUserId build on its "org" entry, and
 * it takes user records either from ActionLocalCache under USER_DYNAMIC_OBJECT_MAP or from a
 * StdPreCalContext when one is passed. Exchange-rate methods choose a date from a system parameter
 * and the bill, then call a private or map-returning variant that falls back to a rate of one.
 * Form helpers read and write an IDataModel or IFormView, and three of them restore the model's
 * data-changed flag so that values set by code do not count as user edits.
 */
package kd.fi.er.business.servicehelper;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang.StringUtils;

/**
 * Every member is static. KSObject, and KSMethod on selected methods, come from the platform's
 * script annotations package and make these helpers available to platform scripts.
 */
@KSObject
public class CommonServiceHelper {

    private static Log logger = LogFactory.getLog(CommonServiceHelper.class);
    
    /**
     * Bill status codes treated as outstanding. getTripReimburseOutStandingAmount and
     * getReceivableInDailyReimburse both pass them as an "in" list on billstatus, so changing this
     * array changes both sums.
     */
    protected static String[]  outStandingState = new String[] { "B", "C", "E", "F" };
    /**
     * Order entities that tripReimburseDelWriteOffApply loads one at a time when it looks for
     * orders tied to removed write-off applications. Adding an order type here makes that method
     * search it as well.
     */
    protected static String[] orderTypeArr = {"er_planebill","er_trainbill","er_vehiclebill","er_hotelbill"};

    /**
     * Cache key for ActionLocalCache. getUserMap stores bos_user records under this key plus the
     * user id, so repeated lookups of the same user in one action reuse one load instead of
     * querying again.
     */
    public static final String USER_DYNAMIC_OBJECT_MAP ="kd.fi.er.business.servicehelper.CommonServiceHelper.USER_DYNAMIC_OBJECT_MAP";
    
    /**
     * Private so the class is used only through its static methods.
     */
    private CommonServiceHelper() {
    }

    /**
     * Reads the id of the user bound to the current RequestContext and returns it as a Long.
     */
    public static Long getCurrentUserID() {
        return Long.valueOf(RequestContext.get().getUserId());
    }

    public static String getCurrentUserName() {
        return RequestContext.get().getUserName();
    }

    /**
     * Uses the login user's default department choice: no department filter and companySelection
     * taken from configuration.
     */
    public static Map<String, Object> getUserMap(Long userId) {
        return getUserMap(userId, null, false);
    }
    
    /**
     * Same as the three-argument form with forceMainDept false, so the configured companySelection
     * still applies.
     */
    public static Map<String, Object> getUserMap(Long userId, Long dptId) {
        return getUserMap(userId, dptId, false);
    }

    /**
     * Builds a map with tel, name, number, org (a department DynamicObject) and applierpositionstr
     * for a user. The user's job entries are scanned in order and the first entry that fits the
     * mode wins. If the user is not found, an empty map is returned. Example in the default mode
     * with no dptId: entries A (part-time) then B (not part-time) give org B, because A is written
     * and then skipped.
     */
    public static Map<String, Object> getUserMap(Long userId, Long dptId, boolean forceMainDept) {
        Map<String, Object> resultMap = new HashMap<>();
        // The supplier runs getUser only when the action cache has no record for this user id, so
        // the bos_user query happens at most once per user per action.
        DynamicObject user  =  ActionLocalCache.get().get(USER_DYNAMIC_OBJECT_MAP,userId,() -> getUser(userId));
        DynamicObject mainDpt = null;
        String position = null;
        if (user != null) {
            resultMap.put("tel", user.get("phone"));
            resultMap.put("name", user.get("name"));
            resultMap.put("number", user.get("number"));
            //申请人实体
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            //判断取部门还是公司控制参数
            String companySelection = null;
            // forceMainDept pins the mode to "1", ignoring configuration. A missing or empty
            // configured value also falls back to "1", so only an explicit "2" selects the
            // company-matching branch below.
            if (forceMainDept) {
                companySelection = "1";
            } else {
                companySelection = ErStdConfig.get("companySelection");
                companySelection = (companySelection != null && !companySelection.isEmpty()) ? companySelection : "1";
            }
            //登录组织
            long orgId = RequestContext.get().getOrgId();
            for (DynamicObject userEntry : userEntrys) {
                //判断是否兼职公司
                DynamicObject dept = userEntry.getDynamicObject("dpt");
                // In any mode other than "2", each entry visited overwrites org and
                // applierpositionstr. The loop stops at the first fitting entry, so if none fits,
                // the last entry's values remain.
                if (!companySelection.equals("2")) {
                    //当前登录组织下的岗位
                    resultMap.put("applierpositionstr", userEntry.getString("position"));
                    //组织按用户填充
                    if (dptId == null || dptId == 0) {
                        //判断用户是不是兼职组织
                        boolean isPartjob = userEntry.getBoolean("ispartjob");
                        resultMap.put("org", dept);
                        if (isPartjob) {
                            continue;
                        }
                    } else {
                        // With a dptId, the loop stops on the entry whose department primary key
                        // equals dptId. If none matches, the last entry's department and position
                        // are left in the map.
                        resultMap.put("org", dept);
                        if (!Objects.equal(dptId, ErCommonUtils.getPk(dept))) {
                            continue;
                        }
                    }
                    break;
                }
                else {
                    // In mode "2" an explicit dptId takes priority over the company match and
                    // behaves like the dptId case above.
                    if(dptId!=null && dptId !=0) {
                        resultMap.put("org",dept);
                        resultMap.put("applierpositionstr", userEntry.getString("position"));
                        if(!Objects.equal(dptId, ErCommonUtils.getPk(dept))) {
                            continue;
                        }
                        break;
                    }
                    else {
                        // Resolves the company that owns this entry's department. Entries whose
                        // department yields no company, null or 0, are skipped entirely and cannot
                        // become the fallback either.
                        Long companyPk = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(dept));
                        if (companyPk == null || companyPk == 0) {
                            continue;
                        }
                        //当前岗位组织所属的公司和登陆组织所属公司一样
                        if (companyPk.compareTo(orgId) == 0) {
                            resultMap.put("org",dept);
                            //当前登录组织下的岗位
                            resultMap.put("applierpositionstr", userEntry.getString("position"));
                            break;
                        }
                        else {
                            // The fallback keeps the last non-part-time entry seen. It is applied
                            // only if no entry matched the login company.
                            if (!userEntry.getBoolean("ispartjob")) {
                                mainDpt = dept;
                                position = userEntry.getString("position");
                            }
                        }
                    }
                }
            }
            // putIfAbsent keeps any value set in the loop. In mode "2" with no match, the
            // remembered main department and its position are used. With an empty entry list, both
            // keys end up mapped to null.
            resultMap.putIfAbsent("org", mainDpt);
            resultMap.putIfAbsent("applierpositionstr", position);
            return resultMap;

        } else {
            return resultMap;
        }
    }
    
    
    
    /**
     * Same selection rules as the three-argument getUserMap. When a StdPreCalContext is given, the
     * user record comes from its preloaded user set instead of the action cache, so batch standard
     * calculations avoid one query per user.
     */
    public static Map<String, Object> getUserMap(Long userId, Long dptId, boolean forceMainDept,StdPreCalContext stdPreCalContext) {
        Map<String, Object> resultMap = new HashMap<>();
        DynamicObject user = null;
        // A null context falls back to the shared action cache, so callers without precomputed
        // data still work.
        if(stdPreCalContext != null) {
            user = stdPreCalContext.getUserDynamicObj().getUserObjByUserId(userId);
        }
        else {
            user = ActionLocalCache.get().get(USER_DYNAMIC_OBJECT_MAP,userId,() -> getUser(userId));
        }
        DynamicObject mainDpt = null;
        String position = null;
        if (user != null) {
            resultMap.put("tel", user.get("phone"));
            resultMap.put("name", user.get("name"));
            resultMap.put("number", user.get("number"));
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            //判断取部门还是公司控制参数
            String companySelection = null;
            if (forceMainDept) {
                companySelection = "1";
            } else {
                companySelection = ErStdConfig.get("companySelection");
                companySelection = (companySelection != null && !companySelection.isEmpty()) ? companySelection : "1";
            }
            //登录组织
            long orgId = RequestContext.get().getOrgId();
            // Loop body mirrors the other overload entry for entry, so any rule change must be
            // made in both places to keep the results consistent.
            for (DynamicObject userEntry : userEntrys) {
                //判断是否兼职公司
                DynamicObject dept = userEntry.getDynamicObject("dpt");
                if (!companySelection.equals("2")) {
                    resultMap.put("applierpositionstr", userEntry.getString("position"));
                    if (dptId == null || dptId == 0) {
                        //判断用户是不是兼职组织
                        boolean isPartjob = userEntry.getBoolean("ispartjob");
                        resultMap.put("org", dept);
                        if (isPartjob) {
                            continue;
                        }
                    } else {
                        resultMap.put("org", dept);
                        if (!Objects.equal(dptId, ErCommonUtils.getPk(dept))) {
                            continue;
                        }
                    }
                    break;
                }
                else {
                    if(dptId!=null && dptId !=0) {
                        resultMap.put("org",dept);
                        resultMap.put("applierpositionstr", userEntry.getString("position"));
                        if(!Objects.equal(dptId, ErCommonUtils.getPk(dept))) {
                            continue;
                        }
                        break;
                    }
                    else {
                        // Company resolution here does not use the context, so even with a context
                        // each department is resolved through CoreBaseBillServiceHelper.
                        Long companyPk = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(dept));
                        if (companyPk == null || companyPk == 0) {
                            continue;
                        }
                        //当前岗位组织所属的公司和登陆组织所属公司一样
                        if (companyPk.compareTo(orgId) == 0) {
                            resultMap.put("org",dept);
                            //当前登录组织下的岗位
                            resultMap.put("applierpositionstr", userEntry.getString("position"));
                            break;
                        }
                        else {
                            if (!userEntry.getBoolean("ispartjob")) {
                                mainDpt = dept;
                                position = userEntry.getString("position");
                            }
                        }
                    }
                }
            }
            // An unmatched mode "2" lookup falls back to the last non-part-time entry, as in the
            // other overload.
            resultMap.putIfAbsent("org", mainDpt);
            resultMap.putIfAbsent("applierpositionstr", position);
            return resultMap;

        } else {
            return resultMap;
        }
    }
    
    
    
    
    


    /**
     * Loads one bos_user record through the platform cache. It selects exactly the header and
     * job-entry fields that getUserMap reads: phone, name, number, and each entry's position, dpt
     * and ispartjob.
     */
    public static DynamicObject getUser(Long userId) {
        QFilter qFilter = new QFilter("id", "=", userId);
        QFilter[] qFilters = new QFilter[]{qFilter};
        String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";

        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
    }


    /**
     * Batch form of getUser with the same field list. The result is keyed by primary key, so
     * callers look users up by id.
     */
    public static Map<Object, DynamicObject> getUsers(Set<Long> allUserIds) {
        QFilter qFilter = new QFilter("id", "in", allUserIds);
        QFilter[] qFilters = new QFilter[]{qFilter};
        String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";

        return BusinessDataServiceHelper.loadFromCache("bos_user", selectFields, qFilters);
    }

    /**
     * 获取当前登录人/当前申请人的收款账户数量
     * @param currentUser
     * @param applierId
     * @return
     */
    public static int getPayerCount(Long currentUser, Long applierId) {
        // Counts enabled er_payeer accounts linked to the current user as creator, as payer, or
        // through the userid multi-select base-data field.
        QFilter qFilter = new QFilter("creator", "=", currentUser);
        qFilter = qFilter.or("payer", "=", currentUser);
        qFilter = qFilter.or("userid.FBASEDATAID", "=", currentUser);
        // The applier's three conditions are added only when an applier is given and differs from
        // the current user, so the same person's conditions are not added twice.
        if (applierId != null && applierId.compareTo(currentUser) != 0) {
            qFilter = qFilter.or("creator", "=", applierId);
            qFilter = qFilter.or("payer", "=", applierId);
            qFilter = qFilter.or("userid.FBASEDATAID", "=", applierId);
        }
        // Adds the enable = "1" condition to the combined filter before the query.
        qFilter = qFilter.and("enable", "=", "1");
        DynamicObjectCollection payerAccount = QueryServiceHelper.query("er_payeer", "id", new QFilter[] { qFilter });
        // A null result counts as zero accounts.
        if (payerAccount == null) {
            return 0;
        } else {
            return payerAccount.size();
        }
    }

    /**
     * 获取差旅当前未报销人金额
     * @param userId
     * @return
     */
    public static BigDecimal getTripReimburseOutStandingAmount(Long userId) {
        // Sums notpayamount over the applier's er_tripreimbursebill rows whose status is one of
        // outStandingState. The result is zero when no rows match.
        BigDecimal amount = BigDecimal.ZERO;
        QFilter userFilter = new QFilter("applier", "=", userId);
        QFilter qFilter = userFilter.and("billstatus" , "in", Arrays.asList(outStandingState));
        QFilter[] qFilters = new QFilter[] { qFilter };
        DynamicObjectCollection objs = QueryServiceHelper.query("er_tripreimbursebill", "id,notpayamount", qFilters);
        for (DynamicObject obj : objs) {
            BigDecimal notpayamount = obj.getBigDecimal("notpayamount");
            amount = amount.add(notpayamount);
        }

        return amount;
    }

    /**
     * EmPage用：获取差旅各种未报销单子的数量
     * @param userId
     * @return
     */
    public static Map<String, Object> getNotReimburseCountUsedByEmPage(Long userId) {
        // Counts four kinds of pending bills where the user is applier or creator, logs them, and
        // returns each count plus their sum.
        long totalCount = 0L;
        ORM orm = ORM.create();
        QFilter userFilter = new QFilter("applier", "=", userId);
        // The OR with creator is applied to userFilter in place; its return value is not
        // reassigned.
        userFilter.or("creator", "=", userId);

        // 1.日常费用申请单
        QFilter[] dailyApplybillFilter = new QFilter[]{QFilter.of("billstatus='E' and balanceamount>0"),userFilter};
        int dailyApplyBill_count = orm.count("fi.er.dailyapplybill", "er_dailyapplybill", dailyApplybillFilter);
        //2.日常费用申请单(借款)
        QFilter[] dailyLoanbillFilter = new QFilter[]{QFilter.of("billstatus='G' and balanceamount>0"),userFilter};;
        int dailyLoanBill_count = orm.count("fi.er.dailyloanbill", "er_dailyloanbill", dailyLoanbillFilter);
        //3.差旅申请单
        QFilter[] tripReqbillFilter = new QFilter[]{QFilter.of("isloan='0' and billstatus='E'"), userFilter};
        int auditTripReqBill_count = orm.count("fi.er.tripreqbill", "er_tripreqbill", tripReqbillFilter);
        //4.差旅申请单(借款)
        QFilter[] tripReqLoanbillFilter = new QFilter[]{QFilter.of("isloan='1' and billstatus='G' and loanamount>0"), userFilter};
        // Counts er_tripreqbill again, this time with the loan flag and a positive loanamount. The
        // first argument is only the query's algorithm key.
        int loanTripReqBill_count = orm.count("fi.er.tripReqLoanbill", "er_tripreqbill", tripReqLoanbillFilter);
        logger.info(String.format("当前用户(%d)各类待报销的单据数据情况如下:费用申请单:%d,借款单:%d, 出差申请单:%d, 出差申请单借款单:%d", userId,
                dailyApplyBill_count, dailyLoanBill_count, auditTripReqBill_count, loanTripReqBill_count));
        // The int counts are added first and then widened to long. tripNotReimburseCount is stored
        // separately and is not part of this total.
        totalCount = dailyApplyBill_count + dailyLoanBill_count + auditTripReqBill_count + loanTripReqBill_count;

        Map<String, Object> countMap = new HashMap<>();
        countMap.put("dailyApplyCount", dailyApplyBill_count);
        countMap.put("dailyLoanCount", dailyLoanBill_count);
        countMap.put("tripReqCount", auditTripReqBill_count);
        countMap.put("loanTripReqCount", loanTripReqBill_count);
        // Unlike the four counts above, this value always uses the request's current user, not the
        // userId argument.
        countMap.put("tripNotReimburseCount", getNoReimburseCount());
        countMap.put("totalCount", totalCount);
        return countMap;
    }

    /**
     * Counts the current user's trip requests that are still waiting for reimbursement after bills
     * that already have active follow-up bills are removed by getNoReimburseFilter.
     */
    private static int getNoReimburseCount() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 查询列表项数据
        QFilter specialFilter = new QFilter("creator", "=", userId).or(new QFilter("applier", "=", userId));
        ORM orm = ORM.create();
        return orm.count("fi.er.tripreqbill", "er_tripreqbill", new QFilter[] { getNoReimburseFilter(specialFilter), specialFilter });
    }

    /**
     * Returns a status filter for trip requests awaiting reimbursement. It then adds "id not in"
     * clauses for requests whose downstream repayment or reimbursement bills are already in
     * certain statuses. To do this it loads the matching requests once and groups them by the
     * isloan flag.
     */
    public static QFilter getNoReimburseFilter(QFilter specialFilter) {
        //查询出待报销的差旅申请单
        QFilter statusFilter = QFilter.of("isloan='0' and billstatus='E'")
                .or(QFilter.of("isloan='1' and billstatus='G' and balanceamount>0"));
        DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,isloan",
                new QFilter[] { statusFilter, specialFilter });

        // 全部查询出后需要进行数据的后处理，排除不应该出现在待报销数据中的数据
        // 若借款单或者差旅申请单已经生成了报销单则不应该再出现在待报销单据中
        if (reqBills.length > 0) {
            // Groups by the isloan boolean. A group with no bills yields null from map.get, and
            // getNotValidReqBillIdFilter accepts that and returns an empty exclusion.
            Map<Boolean, List<DynamicObject>> map = Stream.of(reqBills).collect(Collectors.groupingBy(v -> v.getBoolean("isloan")));
            // 还款单判断
            List<DynamicObject> tripReqLoanList = map.get(true);
            // Loan requests are excluded when they already have an er_repaymentbill in status A, B
            // or C.
            QFilter notValidTripLoanIdFilter = getNotValidReqBillIdFilter(tripReqLoanList, Lists.newArrayList("A", "B", "C"), "er_repaymentbill");
            List<DynamicObject> tripReqList = map.get(false);
            // 差旅报销单判断
            QFilter notValidTripIdFilter = getNotValidReqBillIdFilter(tripReqList, Lists.newArrayList("B", "C"), "er_tripreimbursebill");
            return statusFilter.and(notValidTripLoanIdFilter).and(notValidTripIdFilter);
        }
        // When no candidate request exists, the plain status filter is enough and no tracking
        // lookups are made.
        return statusFilter;
    }

    /**
     * 获取符合条件的待生成的数据。例如：单据转换失败或还款单作废等情况存在数据排除
     *
     * @param billList         需筛选的数据
     * @param notValidStatusList      目标单需排除的状态
     * @param targetBill       目标单据标识（报销单或者还款单）
     */
    private static QFilter getNotValidReqBillIdFilter(List<DynamicObject> billList, List<String> notValidStatusList, String targetBill) {
        // Starts empty so an empty or null list produces "id not in" an empty set.
        Set<Long> notValidIds = new HashSet<>();
        if (billList != null && !billList.isEmpty()) {
            // Collects the primary keys of the source trip requests and assumes they are Long,
            // because they are copied into a Long array.
            Long[] tripLoanIds = billList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray(new Long[0]);
            // BFTrackerServiceHelper.findTargetBills follows conversion links from the requests to
            // their downstream bills, grouped by entity name. Only the targetBill entry is used.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", tripLoanIds);
            HashSet<Long> targetBillIds = targetBills.get(targetBill);
            QFilter repaymentIdFilter = new QFilter("id", "in", targetBillIds);
            QFilter repaymentStatusFilter = new QFilter("billstatus", "in", notValidStatusList);
            // Keeps only those downstream bills whose status is in notValidStatusList, reading
            // just their ids.
            DynamicObject[] notValidRepayment = QueryServiceHelper
                .query(targetBill, "id", new QFilter[] { repaymentIdFilter, repaymentStatusFilter })
                .toArray(new DynamicObject[0]);
            // Traces those bills back to their source bills. The er_tripreqbill ids found become
            // the exclusion set. Example: request 10 converted to reimbursement 55 with status B
            // gives source 10, so the filter becomes "id not in [10]".
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(targetBill,
                Stream.of(notValidRepayment).map(e -> e.getLong("id")).collect(Collectors.toList()).toArray(new Long[0]));
            notValidIds = sourceBills.get("er_tripreqbill");
        }
        return new QFilter("id", "not in", notValidIds);
    }

    /**
     * 根据id来获取单据
     *
     * @param formId
     * @param id
     * @return
     */
    @KSMethod
    public static DynamicObject getObjById(String formId, Long id) {
        // 从缓存中获得单据数据
        Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache(formId,
                new QFilter[] { QFilter.of("id = ?", id) });

        // The id filter returns at most one row. An empty map means no such bill, and null is
        // returned.
        return dataFromCache.isEmpty() ? null : dataFromCache.values().iterator().next();
    }


    /**
     * 根据属性获取实体单据
     *
     * @param formId  实体ID
     * @param propName   过滤字段
     * @param propValue 字段内容
     */
    @KSMethod
    public static DynamicObject getObjByProp(String formId, String propName, Object propValue) {
        // Wraps the single condition in a map so it goes through the same path as a multi-column
        // lookup.
        Map<String, Object> columAndValue = new HashMap<>();
        columAndValue.put(propName, propValue);
        return getObjByProps(formId, columAndValue);
    }

    /**
     * Returns the first row matching every column/value pair by equality, or null. Only id, name
     * and number are selected, so other fields are not filled on the result.
     */
    private static DynamicObject getObjByProps(String entityId, Map<String, Object> columAndValue) {

        DynamicObject dynamicObject = null;
        // A blank entity id or no conditions returns null without querying.
        if (StringUtils.isEmpty(entityId) || columAndValue == null || columAndValue.size() == 0) {
            return dynamicObject;
        }
        //获得查询条件
        QFilter[] qFilters = new QFilter[columAndValue.size()];

        int i = 0;
        for (Map.Entry<String, Object> entry : columAndValue.entrySet()) {
            String colum = entry.getKey();
            Object value = entry.getValue();
            QFilter qTemper = new QFilter(colum, "=", value);
            qFilters[i++] = qTemper;
        }

        DynamicObject[] dynamicObjects = QueryServiceHelper.query(entityId, "id,name,number",
                qFilters).toArray(new DynamicObject[0]);

        if (dynamicObjects != null && dynamicObjects.length > 0) {
            dynamicObject = dynamicObjects[0];
        }
        return dynamicObject;
    }

    /**
     * Returns MD5.md5crypt of the message unchanged.
     */
    public static String getMD5(String message) {
        return MD5.md5crypt(message);
    }

    //自动填充字段
    public static DynamicObject executeRedundancyField(DynamicObject dynamicObject) {
        // Derives summary fields on the bill from its trip entries, edits the passed object in
        // place and returns it. An empty entry list returns null and leaves the bill unchanged.
        DynamicObjectCollection tripentry = dynamicObject.getDynamicObjectCollection("tripentry");
        int size = tripentry.size();
        if (size == 0) {
            return null;
        }
        String rvehicle = null;
        // The route start and the first leg's destination come from the first row. The final
        // destination comes from the last row, so row order matters.
        DynamicObject fromObject = (DynamicObject) tripentry.get(0).get("from");
        DynamicObject firstToObject = (DynamicObject) tripentry.get(0).get("to");
        rvehicle = (String) tripentry.get(0).get("vehicle");
        DynamicObject toObject = (DynamicObject) tripentry.get(size - 1).get("to");
        // Start date is the earliest startdate over all rows and end date the latest enddate,
        // independent of row order. rfirstenddate comes from the first row only.
        Date rstartdate = tripentry.stream().sorted(Comparator.comparing(e -> e.getDate("startdate"))).findFirst().get().getDate("startdate");
        Date rfirstenddate = tripentry.get(0).getDate("enddate");
        Date renddate = tripentry.stream().sorted((e1, e2) -> e2.getDate("enddate").compareTo(e1.getDate("enddate"))).findFirst().get().getDate("enddate");
        dynamicObject.set("rstartdate", rstartdate);
        dynamicObject.set("rfirstenddate", rfirstenddate);
        dynamicObject.set("renddate", renddate);
        dynamicObject.set("rvehicle", rvehicle);
        // Any bill with more than one leg has its summary vehicle replaced by the code 6,
        // overriding the first row's vehicle set just above.
        if (size > 1) {
            dynamicObject.set("rvehicle", 6);
        }
        // Route names are filled only when both the first origin and the last destination are set.
        // Otherwise the dates and vehicle are still written.
        if (fromObject != null && toObject != null) {
            String fromName = fromObject.getString("name").trim();
            String toName = toObject.getString("name").trim();
            String firstToName = firstToObject.getString("name").trim();
            // A trip that ends where it began shows the last leg's origin as the destination.
            // Example: legs A→B then B→A give rfrom A and rto B.
            if (fromName.equals(toName)) {//往返行程，取最后一段行程的出发地
                toObject = (DynamicObject) tripentry.get(size - 1).get("from");
                // This replacement name is not trimmed, unlike the other names.
                toName = toObject.getString("name");
            }
            dynamicObject.set("rfrom", fromName);
            dynamicObject.set("rto", toName);
            dynamicObject.set("rfirstto", firstToName);
            return dynamicObject;
        }

        return dynamicObject;
    }



    public static void  handlePayerDeptAndCompInfo(DynamicObject dynamicObject) {
          // Fills each account entry's payer department and payer company from the user behind its
          // payer account. The first pass maps account id to user id; the second writes the
          // department and company.
          Set<Long> userIdSet = new HashSet<>();
        Map<Long,Long>  payerUserMap = new HashMap<>();  //账户Id -- 用户Id
        DynamicObjectCollection accountEntries = dynamicObject.getDynamicObjectCollection("accountentry");
        //收集用户信息
        for(DynamicObject accountEntry : accountEntries) {
              DynamicObject payer = accountEntry.getDynamicObject("payer");
              if (payer == null) {
                  continue;
              }
            Long payerInfoId = (Long)payer.getPkValue();
                Long userId  = 0L;
              // Employee accounts resolve to the account's own payer user. Other accounts resolve
              // to the user who created the account record.
              if(accountEntry.getDynamicObject("payer").getBoolean("isemployee")) {
                   userId = (Long) accountEntry.getDynamicObject("payer").getDynamicObject("payer").getPkValue();
              }
              else {
                  userId = (Long) accountEntry.getDynamicObject("payer").getDynamicObject("creator").getPkValue();
              }
            userIdSet.add(userId);
            // Several entries using the same account share one map entry, so each account is
            // resolved to a single user.
            payerUserMap.put(payerInfoId,userId);
        }
        if(userIdSet.size() > 0 ) {
          // One query resolves a department for every collected user, which avoids a user lookup
          // per entry.
          Map<Long,Object> userDeptMap = getUserMapInfo(userIdSet);
          if(null != userDeptMap) {
              for (DynamicObject accountEntry : accountEntries) {
                  DynamicObject payer = accountEntry.getDynamicObject("payer");
                  if (payer == null) {
                      continue;
                  }
                  Long payerId = accountEntry.getLong("payer.id");
                  Long userId = payerUserMap.get(payerId);
                  // Entries whose user has no department in the result are left as they are.
                  DynamicObject dept = (DynamicObject) userDeptMap.get(userId);
                  if (null != dept) {
                      accountEntry.set("payerdeptid", dept); //收款账户部门信息
                      Long deptId = (Long) dept.getPkValue();
                      //设置对应收款账户公司信息
                      Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
                      if (null != company) {
                          Long companyId = (Long) company.get("id");
                          accountEntry.set("payercompid_id", companyId); //收款账户公司信息
                      }
                  }
              }
          }
        }
    }


    private static  Map<Long,Object> getUserMapInfo(Set<Long> userIdSet) {
        // Maps user id to a department: the first non-part-time job entry, or the last entry with
        // a department if every entry is part-time. Users with no department are left out of the
        // map.
        Map<Long,Object>  resultMap = new HashMap<>();
        IErDao userDao = ErDaoFactory.getInstance("bos_user");
        QFilter qfilter = new QFilter("id","in",userIdSet);
        String seletFields = "id,entryentity.dpt,entryentity.ispartjob";
        DynamicObject[] dynamicObjects = userDao.query(seletFields,qfilter);
        for(DynamicObject userObject : dynamicObjects ) {
             Long userId =  userObject.getLong("id");
             DynamicObjectCollection  userEntrys = userObject.getDynamicObjectCollection("entryentity");
             for(DynamicObject userEntry : userEntrys) {
                 boolean isPartjob = userEntry.getBoolean("ispartjob");
                 DynamicObject dept = userEntry.getDynamicObject("dpt");
                 // Entries without a department are skipped and never end the scan.
                 if(dept == null) {
                     continue;
                 }
                 resultMap.put(userId,dept);
                 // Each department found overwrites the previous one until a main, non-part-time
                 // entry stops the loop. Example: part-time X, then main Y, then part-time Z gives
                 // Y.
                 if(!isPartjob) {
                     break;
                 }
             }
        }
        return resultMap;
    }

    /**
     * 获取汇率
     * @param sourceCurrencyId 币别 from
     * @param targetCurrencyId 币别 to
     * @param companyId 组织，兼容company和orgId，必须传id 可兼容传入companyId 与 orgId
     * @return
     */
    @Deprecated
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long companyId) {
        // Uses today's date. Because companyId is a Long, Java overload resolution binds this call
        // to the private Long/Date variant, not the Object/Object one.
        return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, new Date());
    }


    /**
     * 获取汇率 -- 从系统参数中获取
     * @param sourceCurrencyId 币别 from
     * @param targetCurrencyId 币别 to
     * @param companyId 组织，兼容company和orgId，必须传id 可兼容传入companyId 与 orgId
     * @param bill IDataModel 、IFormView、单据业务数据 均可
     * @return
     */
    @Deprecated
    public static BigDecimal getExchangeRateFromSysParams(Long sourceCurrencyId, Long targetCurrencyId, Long companyId, Object bill) {
        // A parameter value of 0 means today's date. Any other value takes the date from the bill
        // argument, whose type decides how the date is read.
        int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(companyId);
        if (0 == exchangeRateFrom)
            // 使用当前日期
            return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, new Date());
        // 使用单据日期
        DynamicObject dynamicObject;
        if (bill instanceof IDataModel)
            dynamicObject = ((IDataModel) bill).getDataEntity();
        else if (bill instanceof IFormView)
            dynamicObject = ((IFormView) bill).getModel().getDataEntity();
        else if (bill instanceof DynamicObject)
            dynamicObject = (DynamicObject) bill;
        else if (bill instanceof Date) {
            // A Date argument is used directly as the rate date.
            return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, (Date) bill);
        } else
            // 传入参数异常 使用当前日期
            return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, new Date());
        Date bizDate = null;
        // 获取单据上的业务日期 bizdate
        if ((bizDate = dynamicObject.getDate("bizdate")) == null)
            return BigDecimal.ONE;
        return getExchangeRate(sourceCurrencyId, targetCurrencyId, companyId, bizDate);
    }
    /**
     * 获取汇率
     * @param sourceCurrencyId 币别 from
     * @param targetCurrencyId 币别 to
     * @param companyId 组织，兼容company和orgId，必须传id 可兼容传入companyId 与 orgId
     * @param costCompany 费用归属公司
     * @return
     */
    @Deprecated
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Object companyId, Object costCompany) {
        // The rate table is resolved from both company and cost company. The lookup always uses
        // today's date, and a missing rate becomes one.
        Long exrateTableId = BaseCurrencyServiceHelper.getExrateTableId(companyId, costCompany);
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, sourceCurrencyId, targetCurrencyId, new Date());

        return null == exchangeRate ? BigDecimal.ONE : exchangeRate;
    }

    /**
     * 获取汇率
     * @param sourceCurrencyId 币别 from
     * @param targetCurrencyId 币别 to
     * @param orgId 组织，兼容company和orgId，必须传id 可兼容传入companyId 与 orgId
     * @return
     */
    @Deprecated
    private static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        // Starts at one, which is the result for every early exit below.
        BigDecimal exchangeRate = BigDecimal.ONE;

        if (null == date) {
            date = new Date();
        }

        // Missing, zero or identical currencies need no conversion. Example: source 5 and target 5
        // return 1 without reading any table.
        if (sourceCurrencyId == null || targetCurrencyId == null || sourceCurrencyId.compareTo(0L) == 0
                || targetCurrencyId.compareTo(0L) == 0 || sourceCurrencyId.compareTo(targetCurrencyId) == 0) {
            return exchangeRate;
        }

        // The table is chosen from the organization alone. An organization with no configured
        // table yields one.
        Long exchangeRateTableId = BaseCurrencyServiceHelper.getExrateTableId(orgId);
        if (exchangeRateTableId == null) {
            return exchangeRate;
        }

        exchangeRate = BaseDataServiceHelper
                .getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, date);
        if (exchangeRate == null)
            exchangeRate = BigDecimal.ONE;
        return exchangeRate;
    }

    /**
     * 获取汇率
     * @param sourceCurrencyId 币别 from
     * @param targetCurrencyId 币别 to
     * @param orgId 组织，兼容company和orgId，必须传id 可兼容传入companyId 与 orgId
     * @param isTrust 是否信任汇率表
     * @return
     */
    @Deprecated
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Boolean isTrust,
                                             Date date) {
        return BigDecimal.ONE;
    }
    


    /**
     * 获取汇率及标价方式（当前日期）
     * @param companyId 组织，兼容company和orgId，必须传id 可兼容传入companyId 与 orgId
     * @param costCompany 费用所属公司
     * @param sourceCurrencyId 币别 from
     * @param targetCurrencyId 币别 to
     * @return
     */
    @Deprecated
    public static Map<String, Object> getExchangeRateAndQuoteType(Object companyId, Object costCompany, Long sourceCurrencyId, Long targetCurrencyId) {
        // Fixes the rate date to today and delegates to the five-argument variant, so the result
        // always has a non-null exchangeRate.
        return getExchangeRateAndQuoteType(companyId, costCompany, sourceCurrencyId, targetCurrencyId, new Date());
    }

    /**
     * 获取汇率 -- 从系统参数中获取
     * @param company 费用承担公司 （兼容companyId）
     * @param costCompany 费用所属公司
     * @param sourceCurrencyId 币别 from
     * @param targetCurrencyId 币别 to
     * @param bill IDataModel 、IFormView、单据业务数据 均可
     * @return
     */
    public static Map<String, Object> getExchangeRateFromSysParams(Object company, Object costCompany, Long sourceCurrencyId, Long targetCurrencyId, Object bill) {
        // Accepts a company as a DynamicObject or as a Long id. Any other type fails on the cast.
        Long companyId = 0L;
        Long costCompanyId = 0L;
        if(company instanceof DynamicObject) {
        	companyId = (ErCommonUtils.getPk(company));
        }
        else {
        	companyId = (Long)company;
        }
        // Cost company also accepts a String id, which is parsed as a long, for callers that hold
        // the id as text.
        if(costCompany instanceof DynamicObject){
            costCompanyId = ErCommonUtils.getPk(costCompany);
        }
        else if(costCompany instanceof String) {
        	costCompanyId = Long.parseLong((String)costCompany);
        }
        else {
        	costCompanyId = (Long)costCompany;
        }
        // The parameter is read for the expense-bearing company only. 0 selects today's date;
        // other values select the bill's date as below.
        int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(companyId);
        if (0 == exchangeRateFrom)
            // 使用当前日期
            return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, new Date());
        // 使用单据日期
        DynamicObject dynamicObject;
        if (bill instanceof IDataModel)
            dynamicObject = ((IDataModel) bill).getDataEntity();
        else if (bill instanceof IFormView)
            dynamicObject = ((IFormView) bill).getModel().getDataEntity();
        else if (bill instanceof DynamicObject)
            dynamicObject = (DynamicObject) bill;
        else if (bill instanceof Date) {
            return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, (Date) bill);
        } else
            // 传入参数异常 使用当前日期
            return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, new Date());
        Date bizDate = null;
        // 获取单据上的业务日期 bizdate
        if ((bizDate = dynamicObject.getDate("bizdate")) == null) {
        	// Repayment bills without bizdate fall back to their repaymentdate.
        	if(ErEntityTypeUtils.isRepaymentBill(dynamicObject.getDataEntityType().getName())) {
        		bizDate = dynamicObject.getDate("repaymentdate");
        	}
            // With no usable date this returns null instead of a map, so callers must check for
            // null before reading exchangeRate.
            if (null == bizDate)
                return null;
        }
        return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, bizDate);
    }

    /**
     * Returns the platform's rate map with quoteType normalized to "1" or "0", without putting in
     * a default rate. When no rate table is configured, an empty map is returned and exchangeRate
     * stays absent.
     */
    public static Map<String, Object> getExchangeRateAndQuoteTypeNoDefault(Object companyId, Object costCompany, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        Long exrateTableId = BaseCurrencyServiceHelper.getExrateTableId(companyId, costCompany);
        if(exrateTableId ==null){
            logger.info(String.format("CommonServiceHelper>>> exrateTableId not configured, companydId = %s, costCompanyId = %s",companyId, costCompany));
            return new HashMap<>(2);
        }

        // The map comes from BaseDataServiceHelper and is changed in place below.
        Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(sourceCurrencyId, targetCurrencyId,
                exrateTableId, date);
        logger.info(String.format("CommonServiceHelper>>> quoteType = %s, exchangeRate = %s", exchangeRateMap.get("quoteType"), exchangeRateMap.get("exchangeRate")));

        // Boolean true becomes "1". False or a missing quoteType becomes "0", so callers can rely
        // on a string.
        if(exchangeRateMap.get("quoteType") != null && (Boolean)exchangeRateMap.get("quoteType")) {
        	exchangeRateMap.put("quoteType", "1");
        }
        else {
        	exchangeRateMap.put("quoteType", "0");
        }
        return exchangeRateMap;
    }

    public static Map<String, Object> getExchangeRateAndQuoteType(Object companyId, Object costCompany, Long sourceCurrencyId, Long targetCurrencyId, Date date) {

        Map<String, Object> exchangeRateMap = getExchangeRateAndQuoteTypeNoDefault(companyId,costCompany,sourceCurrencyId,targetCurrencyId,date);
        // Adds a rate of one whenever none was found. Example: with no rate table the result is
        // {exchangeRate=1} and no quoteType key.
        if(exchangeRateMap.get("exchangeRate") == null) {
            exchangeRateMap.put("exchangeRate",BigDecimal.ONE);
        }
        return exchangeRateMap;
    }



    /**
     * 判断必录校验
     *
     * @param dobjet
     * @param requireProps
     * @param formPlugin
     * @return
     */
    public static boolean requireValidate(DynamicObject dobjet, String[] requireProps, AbstractFormPlugin formPlugin) {
        // Uses the default prompt that names the first empty field.
        return requireValidate(dobjet, requireProps, formPlugin, null);
    }

    public static boolean requireValidate(DynamicObject dobjet, String[] requireProps, AbstractFormPlugin formPlugin,
                                          String message) {
        // Checks properties in array order and stops at the first empty one, so only one
        // notification is shown per call.
        for (String propName : requireProps) {
            IDataEntityProperty property = dobjet.getDynamicObjectType().getProperties().get(propName);
            Object propValue = dobjet.get(propName);
            // A value also counts as empty when its String.valueOf form is blank.
            if (propValue == null || propValue == BigDecimal.ZERO || StringUtils.isBlank(String.valueOf(propValue))) {
                if (StringUtils.isEmpty(message)) {
                    String displayNameStr = propName;
                    try {
                        // The display name is read by reflection so any property type exposing
                        // getDisplayName works. If that fails, the error is logged and the raw
                        // property name is shown.
                        Method method = property.getClass().getMethod("getDisplayName");
                        if (method != null) {
                            Object result = method.invoke(property);
                            if (result != null) {
                                displayNameStr = ((LocaleString) result).getLocaleValue();
                            }
                        }
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        //如果出错则把属性的英文字段返回
                        logger.error(e);
                    }
                    // The prompt template is localized through ResManager and the caption is
                    // inserted into it.
                    formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "CommonServiceHelper_0", "fi-er-business", new Object[0]), displayNameStr));
                } else {
                    formPlugin.getView().showTipNotification(message);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 判断必录校验
     *
     * @param model
     * @param requireProps
     * @param formPlugin
     * @param message
     * @return
     */
    public static boolean requireValidate(IDataModel model, String[] requireProps, AbstractFormPlugin formPlugin,
                                          String message) {
        // Reads values through the model rather than an entity. The first empty field shows the
        // given message as an error notification and returns false.
        for (String propName : requireProps) {
            Object propValue = model.getValue(propName);
            if (propValue == null || propValue == BigDecimal.ZERO || StringUtils.isBlank(String.valueOf(propValue))) {
                formPlugin.getView().showErrorNotification(message);
                return false;
            }
        }
        return true;
    }

    /**
     * 计算住宿的天数，从开始到开始算一天，实际天数
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return
     */
    public static Long calcHotelNightDays(Date startDate, Date endDate) {
        // Counts hotel nights. A stay of 24 hours or less counts as one night; longer stays count
        // calendar dates between check-in and check-out. An end before the start, an identical
        // time, or a null argument gives 0.
        Long dayCount = 0L;

        if (null != startDate && null != endDate) {
            Long oneDayM = 24L * 60L * 60L * 1000L;
            if (endDate.before(startDate)) {
                return dayCount;
            }
            Long diff = endDate.getTime() - startDate.getTime();
            if (diff.longValue() == 0L) {
                return dayCount;
            }
            // Example: check-in at 08:00 and check-out at 20:00 on the same day is 12 hours, which
            // gives 1.
            if (diff <= oneDayM) {
                return 1L;
            }
            // Both dates are turned into text by TripCommonUtil and parsed back with the
            // yyyy-MM-dd pattern, so the time of day no longer affects the result. Example: day 1
            // at 20:00 to day 3 at 08:00 is 36 hours, and day 1 to day 3 gives 2 nights.
            Date start = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(startDate), "yyyy-MM-dd");
            Date end = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(endDate), "yyyy-MM-dd");
            dayCount = (end.getTime() - start.getTime()) / oneDayM;
        }
        return dayCount;
    }

    /**
     * 计算用车的天数，最少1天，按日期差加1天计算
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return
     */
    public static Long calcVehicleDays(Date startDate, Date endDate) {
        // Vehicle days are inclusive. A span shorter than 24 hours, an end before the start, or
        // equal times return 1; otherwise the result is the calendar-date difference plus one.
        Long dayCount = 1L;

        if (null != startDate && null != endDate) {
            Long oneDayM = 24L * 60L * 60L * 1000L;
            if (endDate.before(startDate)) {
                return dayCount;
            }
            Long diff = endDate.getTime() - startDate.getTime();
            if (diff.longValue() == 0L) {
                return dayCount;
            }
            // A span of exactly 24 hours continues to the date count. Example: day 1 at 09:00 to
            // day 2 at 09:00 gives 1 + 1 = 2.
            if (diff < oneDayM) {
                return dayCount;
            }
            Date start = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(startDate), "yyyy-MM-dd");
            Date end = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(endDate), "yyyy-MM-dd");
            dayCount = (end.getTime() - start.getTime()) / oneDayM;
        }
        return dayCount + 1;
    }

    /**
     * 日期相减得到之间的天数，跨日且不超过一天的算一天，其他的按日期差计算
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return
     */
    public static Long calcDays(Date startDate, Date endDate) {
        // Day difference with a special case for short spans. Spans on the same date under 24
        // hours give 0. Other spans of 24 hours or less give 1. Longer spans give the
        // calendar-date difference.
        Long dayCount = 0L;

        if (null != startDate && null != endDate) {
            Long oneDayM = 24L * 60L * 60L * 1000L;
            if (endDate.before(startDate)) {
                return dayCount;
            }
            Long diff = endDate.getTime() - startDate.getTime();
            // The date-only values are parsed before the early checks because the same-date test
            // below needs them.
            Date start = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(startDate), "yyyy-MM-dd");
            Date end = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(endDate), "yyyy-MM-dd");
            if (diff.longValue() == 0L) {
                return dayCount;
            }
            // Example: day 1 from 08:00 to 20:00 gives 0. Day 1 at 23:00 to day 2 at 01:00 crosses
            // midnight and falls to the next check, giving 1.
            if (start.getTime() == end.getTime() && diff < oneDayM) {
                return dayCount;
            }
            if (diff <= oneDayM) {
                return 1L;
            }
            dayCount = (end.getTime() - start.getTime()) / oneDayM;
        }
        return dayCount;
    }

    // 账户币别格式化
    public static String getCurUserAmountFormatValueByCurrency(BigDecimal amount, DynamicObject currency) {

        // Without a currency, two decimal places and no symbol are used.
        int amtprecision = 2;
        String sign = "";
        if (currency != null) {
            amtprecision = currency.getInt("amtprecision");
            sign = currency.getString("sign");
        }

        if (null == amount) {
            // A null amount is shown as zero at the currency's precision.
            amount = BigDecimal.ZERO.setScale(amtprecision);
        } else {
            // Rounds half up to the currency precision before formatting. Example: 12.345 at
            // precision 2 becomes 12.35.
            amount = amount.setScale(amtprecision, RoundingMode.HALF_UP);
        }

        // Formatting follows the current request user's amount format settings.
        return AmountUtils.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()), sign, amtprecision, amount);
    }

    public static DynamicObjectCollection getTripOrderByNumber(String orderformid, String oabillNum, boolean isReimburse) {
        ORM orm = ORM.create();
        // Selects all fields of orders in the given order entity tied to one OA bill number.
        // Orders whose total still equals the initial order amount from ConvertUtil are skipped.
        QFilter qFilter = new QFilter("oaBillNum", "=", oabillNum);
        qFilter = qFilter.and("isreimburse", "=", isReimburse);
        qFilter = qFilter.and("totalamount", "!=",ConvertUtil.getOrderAmountInit());
        QFilter[] qFilters = new QFilter[]{qFilter};
        // The query result is turned into plain objects, so rows are read-only snapshots, not bill
        // entities.
        DataSet ds = orm.queryDataSet("fi.er.tripreimburseOrder", orderformid, "*", qFilters);
        return orm.toPlainDynamicObjectCollection(ds);
    }

    /**
     * 需要获取订单的申请单id
     * @param oabillNum
     * @return
     */
    public static DynamicObject[] getTripOrderByNumber(Set<String> oabillNum, boolean isReimburse) {
		// Set-based form over er_allorderbill, with the same reimbursement and initial-amount
		// conditions as the single-number variant.
		QFilter qFilter = new QFilter("oaBillNum", "in", oabillNum);
        qFilter = qFilter.and("isreimburse", "=", isReimburse);
        qFilter = qFilter.and("totalamount", "!=",ConvertUtil.getOrderAmountInit());
        QFilter[] qFilters = new QFilter[]{qFilter};
        return QueryServiceHelper
                .query("er_allorderbill","id,totalamount,isreimburse,orderformid,isconfirm,oabillnum", qFilters).toArray(new DynamicObject[0]);
    }

    public static DynamicObjectCollection getTripOrderObj(Long userId, String orderType) {
        ORM orm = ORM.create();
        // Returns the given order type's rows booked for the user, matched through sourceBookedId.
        QFilter qFilter = new QFilter("sourceBookedId", "=",userId);
        QFilter[] qFilters = new QFilter[]{qFilter};
        return orm.query(orderType,"id,orderdate,orderNum,oaBillNum,isConfirm,isReimburse,orderformid, totalamount",qFilters);
    }

    /**
     * 获取给定日期某月的最后一天
     *
     * @param calendar
     * @param month
     * @return
     */
    @Deprecated
    public static Date getMonthLastDay(Calendar calendar, Integer month) {
        // Calendar field numbers are the java.util.Calendar constants: 5 DAY_OF_MONTH, 2 MONTH, 11
        // HOUR_OF_DAY, 12 MINUTE, 13 SECOND, 14 MILLISECOND. Month is 1-based here, so 1 is
        // subtracted.
        calendar.clear(5);
        calendar.clear(2);
        calendar.set(2, month - 1);
        // 2月取最小的最大天数
        if (month == 2) {
            // getLeastMaximum for February is 28, so leap-year February still returns the 28th.
            calendar.set(5, calendar.getLeastMaximum(5));
        }
        else {
            calendar.set(5, calendar.getActualMaximum(5));
        }
        // 将小时置0
        calendar.set(11, 0);
        // 将分钟置0
        calendar.set(12, 0);
        // 将秒置0
        calendar.set(13, 0);
        // 将毫秒置0
        calendar.set(14, 0);
        // 获得该月最后一天的时间
        return calendar.getTime();
    }
    
    public static Date getLastDayOfLastMonthBy(Date date) {
    	// Goes to day 1 of the date's month and steps back one day, which is already the previous
    	// month's last day. Example: any day in January gives December 31 of the prior year.
    	LocalDate localDate = ErCommonUtils.getLocalDateFromDate(date);
		LocalDate lastDayOfLastMonth = localDate.with(TemporalAdjusters.firstDayOfMonth())
				.plusDays(-1)
				.with(TemporalAdjusters.lastDayOfMonth());
    	return ErCommonUtils.getDateFromLocalDate(lastDayOfLastMonth);
    }
    
    public static Date getLastDayOfMonthBy(Date date) {
    	LocalDate localDate = ErCommonUtils.getLocalDateFromDate(date);
		// Moves to the last day of the same month. The LocalDate conversion in ErCommonUtils
		// decides the time of day of the returned Date.
		LocalDate lastDay = localDate.with(TemporalAdjusters.lastDayOfMonth());
    	return ErCommonUtils.getDateFromLocalDate(lastDay);
    }


    public static DynamicObject[] getTripPersonalSetting(long userid){
        QFilter qA=new QFilter("user","=",userid);
        QFilter[] qFilters=new QFilter[]{qA};
        // All personal travel settings rows stored for the user, loaded as full entities.
        return BusinessDataServiceHelper.load("er_tripsettingdata",
                "id,date,remaincyc,iscurrency,ispush,iscalendar,remaintime,ispartner, ismultireimburser", qFilters);
    }

    /**
     * 刷新差旅申请单描述字段
     * @param model
     * @param billNo 差旅申请单号
     * @return void
     */
    @KSMethod
    public static void changeReqBillInfo(IDataModel model, String billNo ){
        // Copies the current form's description and cost department onto every er_tripreqbill with
        // this bill number and saves them. An unknown number leaves everything unchanged.
        QFilter qA=new QFilter("billNo","=",billNo);
        QFilter[] qFilters=new QFilter[]{qA};
        DynamicObject[] reqTripInfos =BusinessDataServiceHelper.load("er_tripreqbill",
                "id,billNo,description,costdept", qFilters);
        if(reqTripInfos.length == 0){
            return;
        }
        for(DynamicObject reqTripInfo : reqTripInfos){
            reqTripInfo.set("description",model.getValue("description"));
            reqTripInfo.set("costdept",model.getValue("costdept"));
        }
        SaveServiceHelper.save(reqTripInfos);
    }

    /**
     * 获取传入日期所属的月份的起始日期与结束日期：
     * @param date
     * @return Tuple<Date, Date> [startDate, endDate];
     */
    public static Tuple<Date, Date> getDateRange(Date date) {

        // Sets the time to the first day of the month at 00:00:00.000 in the default Calendar time
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);

        Date startDate = calendar.getTime();

        // Moves forward one month and back one second to reach the month's last second. Example: a
        // day in a 30-day month gives day 1 00:00:00 to day 30 23:59:59.
        calendar.add(2, +1);
        calendar.add(13, -1);

        Date endDate = calendar.getTime();

        return Tuple.create(startDate, endDate);
    }




    public static Boolean initCurrency(){
        boolean iscurrency=false;
        // Reads the current user's settings. If several rows exist, the last row's iscurrency
        // wins; no rows gives false.
        DynamicObject[] personalSettingInfos =getTripPersonalSetting(getCurrentUserID());

        for(DynamicObject personalSettingInfo : personalSettingInfos){
            //多币别
            iscurrency=personalSettingInfo.getBoolean("iscurrency");
        }
        return iscurrency;
    }

    /**
     * 判断是不是自动需要推送到商旅
     * @param userID
     * @return
     */

    public static boolean noApprovaWhiteList(Long userID,String enble){
        // Returns true only if a whitelist row exists for the user with the given enble value.
        boolean flag = false;
        QFilter qFilter  = new QFilter("user", "=", userID);
        QFilter qFilter1  = new QFilter("enble", "=", enble);
        QFilter[] qFilters = new QFilter[]{qFilter, qFilter1};

        DynamicObject objs = BusinessDataServiceHelper.loadSingle("er_businesswhitelist","id",qFilters);

        if(objs != null){
            flag = true;
        }
        return  flag;
    }


    /**
     * 出差申请单提交商旅
     */
    public static   void noApprovalPush(Long applierUserId,String billNo,String billId,String server,String status) {

        // A missing or zero applier id skips the push.
        if (applierUserId == null || applierUserId.intValue() == 0) {
            return;
        }

            // Only whitelisted appliers, checked with enble "1", are pushed without waiting for
            // approval.
            Boolean isNoApprova = CommonServiceHelper.noApprovaWhiteList(applierUserId,"1");
            if (isNoApprova) {
                try {
                    logger.info(String.format("商旅集成,出差申请单同步,免审同步开始,服务商:%s,出差单编号:%s",server,billNo));
                    // Logs only when reqPush returns false. Any exception from the push is wrapped
                    // in a RuntimeException and passed up to the caller.
                    boolean result = TripCommonUtil.reqPush(billNo, billId, server, status);
                    if (result) {
                    } else {
                        logger.info(String.format("商旅集成,出差申请单同步,免审同步结束,服务商:%s,出差单编号:%s",server,billNo));
                    }
                }catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
    }


    /**
     * 审批通过与作废后，同步数据
     *
     * @param applierUserId
     * @param billNo
     * @param status 同步状态
     */
    public static void approvalAndCloseBillPush(Long applierUserId, String billNo, String billId, String server,String status) {

        // Pushes a travel request to the travel service after approval or voiding, with the given
        // status, for appliers allowed the "book" function.
        if (applierUserId == null || applierUserId.intValue() == 0) {
            return;
        }
        //判断申请人是否有权限
        if (TrialOrgServiceHelper.isHaveFunction(applierUserId,"book")) {
            logger.info(String.format("商旅集成,出差申请单同步,开始,服务商:%s,出差单编号:%s",server,billNo));
            // As in noApprovalPush, only a false result is logged after the push. Exceptions are
            // not caught here.
            boolean result = TripCommonUtil.reqPush(billNo, billId, server,status);
            if (result) {
            } else {
                logger.info(String.format("商旅集成,出差申请单同步,结束,服务商:%s,出差单编号:%s",server,billNo));
            }
        }else {
            logger.info(String.format("商旅集成,出差申请单同步,申请人不在试点组织中,未进行同步,服务商:%s,出差单编号:%s,",server,billNo));
        }
    }


    /**
     * 用车单同步到商旅
     *
     * @param applierUserId
     * @param billNo
     * @param server 服务商
     * @param status 同步状态
     */
    public static void dailyVehicleBillPush(Long applierUserId, String billNo, String billId, String server,String status) {

        // Finds the travel service for this server through TripCommonUtil.getStandtripname and
        // TripServiceFactory, then sends the vehicle bill with the given status.
        if (applierUserId == null || applierUserId.intValue() == 0) {
            return;
        }
        //判断申请人是否有权限

        if (TrialOrgServiceHelper.isHaveFunction(applierUserId,"book")) {
            logger.info(String.format("商旅集成,用车同步,开始,服务商:%s,用车单编号:%s", server , billNo));
            String  tripServiceName = TripCommonUtil.getStandtripname().get(server);
            ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
            iTripService.synDilyVehicleToTrip(billId, String.valueOf(status));
            logger.info(String.format("商旅集成,用车同步,结束,服务商:%s,用车单编号:%s", server , billNo));
        }else {
            logger.info(String.format("商旅集成,用车同步,申请人不在试点组织中,未进行同步,服务商:%s,用车单编号:%s,", server , billNo));
        }
    }

    public static Long getCompanyIdByUserId(Long userId) {
        // Returns the "id" of the user's company map, or null when the user has no department or
        // company.
        Long companyId = null;
        Map<String, Object> company = getCompanyByUserId(userId);
        if (company != null) {
            companyId = (Long) company.get("id");
        }
        return companyId;
    }
    
    public static Long getCompanyIdByUserId(Long userId,StdPreCalContext stdPreCalContext) {
        // Same as the one-argument form but resolves the user and company through the precomputed
        // context when it is not null.
        Long companyId = null;
        Map<String, Object> company = getCompanyByUserId(userId,stdPreCalContext);
        if (company != null) {
            companyId = (Long) company.get("id");
        }
        return companyId;
    }
    
 

    public static Map<String, Object> getCompanyByUserId(Long userId) {
        Map<String, Object> company = null;
        //获取用户所属组织
        Map<String, Object> userMap = getUserMap(userId);
        DynamicObject dept = (DynamicObject) userMap.get("org");
        if (dept != null) {
            Long deptId = (Long) dept.getPkValue();
            // getCompanyfromOrg returns a map; callers read its "id" entry.
            company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        }
        return company;
    }
    
    
    public static Map<String, Object> getCompanyByUserId(Long userId,StdPreCalContext stdPreCalContext) {
        Map<String, Object> company = null;
        //获取用户所属组织
        Map<String, Object> userMap = getUserMap(userId,null,false,stdPreCalContext);
        DynamicObject dept = (DynamicObject) userMap.get("org");
        if (dept != null) {
            Long deptId = (Long) dept.getPkValue();
            if(stdPreCalContext != null) {
                // With a context, the company comes from its department-to-company data and no
                // organization lookup is made.
                company = stdPreCalContext.getDepCompanyObj().getComByOrgs(deptId);
            }
            else {
                company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            }
            
        }
        return company;
    }
    
    
    
    

    /**
     * 单据类型关联费用项目，根据单据类型查询其下所有的费用项目
     * @param billType 单据类型
     * @return List<Long> 费用项目id集合
     */
    public static List<Long> getRelatedExpenseItemByBillType(String billType) {

        // Returns the expense item ids linked to a bill type. An unknown or blank type, or one
        // with no links, gives an empty list.
        List<Long> relatedExpenseItem = new ArrayList<Long>();
        logger.info("CommonServiceHelper.getRelatedExpenseItemByBillType.billType.arg = "+billType);

        // 单据类型特殊处理
        if (StringUtils.isNotBlank(billType)) {
            // Workflow task forms append _ssc to the bill number. Two of them also differ in their
            // base name, so they are mapped explicitly; all others just have _ssc removed.
            // Example: er_tripreimbursebill_ssc becomes er_tripreimbursebill.
            if (billType.indexOf("ssc") != -1) {
                if ("er_dailyreimbursebil_ssc".equals(billType)) {
                    billType = "er_dailyreimbursebill";
                }
                else if ("er_publicreimburse_ssc".equals(billType)) {
                    billType = "er_publicreimbursebill";
                }
                else {
                    billType = billType.replace("_ssc", "");
                }
            }
            //移动端的传的单据类型和编码不一致
            else if ("er_tripitem_edit_mb".equals(billType)) {
                // The mobile trip edit form maps to the trip reimbursement bill type.
                billType = "er_tripreimbursebill";
            }
        }

        logger.info("CommonServiceHelper.getRelatedExpenseItemByBillType.billType.query = "+billType);


        QFilter filter = new QFilter("number", "=", billType);
        // Bill types are looked up by number through the cache. If several share the number, only
        // the first key is used.
        Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("er_billtype",
                "id,number", new QFilter[] {filter});

        List<Long> billTypeIdList = new ArrayList<Long>();
        billTypeMap.keySet().forEach(key -> {
            Long fid = (Long) key;
            billTypeIdList.add(fid);
        });

        // 查询费用项目类型
        if (!billTypeIdList.isEmpty()) {
            // The link rows are read through a query, so expenseitem holds the item's id directly.
            filter = new QFilter("billtype", "=", billTypeIdList.get(0));
            DynamicObject[] objects = QueryServiceHelper
                    .query("er_expenseitembill", "expenseitem", new QFilter[] { filter }).toArray(new DynamicObject[0]);
            for (DynamicObject obj : objects) {
                Long expenseitemId = obj.getLong("expenseitem");
                relatedExpenseItem.add(expenseitemId);
            }
        }
        return relatedExpenseItem;

    }

    /**
     * 单据类型关联费用项目，给定费用项目循环是否存在关联该单据的费用项目并返回列表
     * @param billType 单据类型
     * @param expenseItemIdSet 费用项目id集合
     * @return List<Long> 费用项目id集合
     */
    public static List<Long> getRelatedExpenseItemForBillType(String billType, Set<Long> expenseItemIdSet) {

        // Like getRelatedExpenseItemByBillType, but returns only those ids from expenseItemIdSet
        // that are linked to the bill type.
        List<Long> relatedExpenseItem = new ArrayList<Long>();
        logger.info("CommonServiceHelper.getRelatedExpenseItemForBillType.billType:"+billType+" , expenseItemIdSet:"+ expenseItemIdSet);

        // 单据类型特殊处理
        if (StringUtils.isNotBlank(billType)) {
            if (billType.indexOf("ssc") != -1) {
                if ("er_dailyreimbursebil_ssc".equals(billType)) {
                    billType = "er_dailyreimbursebill";
                }
                else if ("er_publicreimburse_ssc".equals(billType)) {
                    billType = "er_publicreimbursebill";
                }
                else {
                    billType = billType.replace("_ssc", "");
                }
            }
            //移动端的传的单据类型和编码不一致
            else if ("er_tripitem_edit_mb".equals(billType)) {
                billType = "er_tripreimbursebill";
            }
        }

        logger.info("CommonServiceHelper.getRelatedExpenseItemForBillType.billType:"+billType);

        QFilter filter = new QFilter("number", "=", billType);
        Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("er_billtype",
                "id,number", new QFilter[] {filter});

        List<Long> billTypeIdList = new ArrayList<Long>();
        billTypeMap.keySet().forEach(key -> {
            Long fid = (Long) key;
            billTypeIdList.add(fid);
        });

        // 查询费用项目类型
        if (!billTypeIdList.isEmpty()) {
            filter = new QFilter("billtype", "=", billTypeIdList.get(0));
            // Adds the set restriction to the bill-type condition, so only linked items from the
            // given set come back.
            QFilter qFilter = filter.and("expenseitem", "in", expenseItemIdSet);
            // Loads entities, not query rows, so the item id is read through the expenseitem.id
            // path.
            DynamicObject[] objects = BusinessDataServiceHelper.load( "er_expenseitembill","expenseitem",new QFilter[]{qFilter});
            for (DynamicObject obj : objects) {
                Long expenseitemId = (Long) obj.get("expenseitem.id");
                relatedExpenseItem.add(expenseitemId);
            }
        }
        return relatedExpenseItem;

    }

    /**
     * 获取日常报销单未完结的金额
     *
     * @return
     */
    public static BigDecimal getReceivableInDailyReimburse(Long userId) {
        BigDecimal amount = BigDecimal.ZERO;

        // Sums notpayamount of the applier's er_dailyreimbursebill rows in the outstanding
        // statuses.
        ORM orm = ORM.create();
        QFilter userFilter = new QFilter("applier", "=", userId);
        QFilter qFilter = userFilter.and("billstatus" , "in", Arrays.asList(outStandingState));
        QFilter[] qFilters = new QFilter[] { qFilter };

        DataSet ds = orm.queryDataSet("fi.er.dailyreimbursebill",
                "er_dailyreimbursebill", "id,notpayamount", qFilters);

        // The DataSet is closed in finally so the query resources are released even if reading
        // fails.
        try {
            DynamicObjectCollection dynamicObjects = orm.toPlainDynamicObjectCollection(ds);
            if (!dynamicObjects.isEmpty()) {
                for (DynamicObject tripreimburOutstanding : dynamicObjects) {
                    BigDecimal notpayamount = tripreimburOutstanding.getBigDecimal("notpayamount");
                    amount = amount.add(notpayamount);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return amount;
    }

    /**
     * 折叠或展开右侧的关联单据面板
     * @param view 页面视图
     * @param falg 折叠状态
     */
    public  static  void isHiddenApprovalFlex(IFormView view,Boolean falg){
        // Collapses or expands the right-hand pane of the hasrecordorder split container. Forms
        // without that control are left unchanged.
        SplitContainer splitContainer = view.getControl("hasrecordorder");
        if(null != splitContainer) {
            splitContainer.changeFlexStatus(SplitDirection.right, falg);
        }
    }


    /**
    * 是否是从审批中心进补录入口
    * @params
    * @return
    */
    public  static  boolean isSSC(IFormView view){
        // True only when the parent form id contains "task_". A null view or a missing parent form
        // id gives false.
        if( view!=null ){
            FormShowParameter parameter = view.getFormShowParameter();
            String fromId = parameter.getParentFormId();
            if( fromId!=null && fromId.contains("task_") ){
                return true;
            }
        }


        return  false;
    }





    /**
     * 重组单据类型，因工作流任务单据中的单据类型是单据编码多了_ssc.
     *
     * @params
     * @return
     */
    public static String getEntityfromSSC(String billType) {
        // Applies the same _ssc mapping as the expense item lookups, without the mobile form
        // mapping. A null type is returned as null.
        if (billType != null) {
            if (billType.indexOf("ssc") != -1) {
                if ("er_dailyreimbursebil_ssc".equals(billType)) {
                    billType = "er_dailyreimbursebill";
                } else if ("er_publicreimburse_ssc".equals(billType)) {
                    billType = "er_publicreimbursebill";
                } else {
                    billType = billType.replace("_ssc", "");
                }
            }
        }
        return billType;
    }
    

    /***
     * 是否场景化
     * @param view
     * @return
     */
    public  static boolean isSCENE(IFormView view){
        // True only when the custom parameter SCENE equals AUDITFLOW, ignoring case. A missing
        // view, show parameter or parameter gives false.
        if(view == null) { return false;}
        FormShowParameter formShowParameter = view.getFormShowParameter();
        if( formShowParameter == null ) { return false;}
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        //SCENE=AUDITFLOW
        String sceneSign = "SCENE";
        if(customParams != null && customParams.size() >= 1 && customParams.get(sceneSign) != null){
            if(StringUtils.equalsIgnoreCase("AUDITFLOW",customParams.get(sceneSign).toString())){
                return true;
            }else {
                return false;
            }
        }
        return false;
    }


    /**
     * 判断应用是否为全员应用
     * @return
     */
    public  static  boolean isFullApp(String appId){
        // A null app id gives false; otherwise BizAppServiceHelp decides.
        if(appId == null) return false;
        return  BizAppServiceHelp.isAllUserApp(appId);
    }


    /***
     * 按公司参数设置行程是否多目的地
     * @param model
     * @param view
     */
    public  static void setMulWayToVisible(IDataModel model, IFormView view) {


        // A bill without a company passes id 0 to the parameter lookup.
        DynamicObject compay = (DynamicObject)model.getValue("company");
        long compayId = compay == null?0:(long)compay.getPkValue();
        logger.info(view.getClass().getName() + "setMulWayToVisible compayId:" + compayId);
        // The data-changed flag is saved before setting the value and restored afterwards, so
        // setting it in code does not mark the bill as modified.
        boolean ischanged = model.getDataChanged();
        model.setValue("ismulwayto", SystemParamterUtil.getTripEntryMulWayTo(compayId));
        model.setDataChanged(ischanged);

    }

    /**
     * 是否多出差人开关
     * @param model
     * @param view
     */
    public  static void setIsMulTravelers(IDataModel model, IFormView view) {

        // Same pattern as setMulWayToVisible: the company's multi-traveler parameter is written to
        // ismultravelers while the data-changed flag is kept.
        boolean ischanged = model.getDataChanged();
        DynamicObject compay = (DynamicObject) model.getValue("company");
        long compayId = compay == null ? 0 : (long) compay.getPkValue();
        logger.info(view.getClass().getName() + "setIsMulTravelers compayId:" + compayId);
        boolean ismultravelers = SystemParamterUtil.getIsMulTravelers(compayId);
        model.setValue("ismultravelers", ismultravelers);
        model.setDataChanged(ischanged);
    }



    /***
     * 按公司参数设置抵扣税额的显示方式
     * @param model
     * @param view
     */
    public  static void getDeductibleTaxShowType(IDataModel model, IFormView view) {


        DynamicObject compay = (DynamicObject) model.getValue("company");
        long compayId = compay == null ? 0 : (long) compay.getPkValue();
        logger.info(view.getClass().getName() + "getDeductibleTaxShowType compayId:" + compayId);
        // Only the values 1 and 2 write the field; any other value leaves the current display type
        // unchanged.
        int deductibleTaxShowType = SystemParamterUtil.getloancheckparam(compayId, "deductibletaxshowtype");
        boolean ischanged = model.getDataChanged();
        switch (deductibleTaxShowType) {
            case 1:
                model.setValue("deductibletaxshowtype", "1");
                break;
            case 2:
                model.setValue("deductibletaxshowtype", "2");
                break;
            default:
        }
        model.setDataChanged(ischanged);
    }


    /**
     * 如果收款类型是 payer 需要对页面变更重置为收款单位，如果收款类型是 账号，存在账号对应账号 仍然是 账号名。
     * @param model
     */
    public static void setPayerNameInEditStatus(IDataModel model){
        // Only bills in status A or D are adjusted; other statuses return before any row is read.
        String billStatus = (String)model.getValue("billstatus");
        DynamicObjectCollection receiveEntry = model.getEntryEntity("accountentry");
        if (!ErBillStatusEnum.A.toString().equals(billStatus) && !ErBillStatusEnum.D.toString().equals(billStatus)) {
            return;
        }
        // When the entry has no payertype property, every row is treated as a payer-type row.
        IDataEntityProperty payerTypeProperty = receiveEntry.getDynamicObjectType()
            .getProperties().get("payertype");
        for (int i = 0; i < receiveEntry.size(); i++) {
            DynamicObject accountEntry = receiveEntry.get(i);
            DynamicObject payerObj = accountEntry.getDynamicObject("payer");
            // A row with no payer, or a non-payer type, ends the whole scan, so rows after it are
            // left unchanged.
            if (payerObj == null) {
                return;
            }
            if (payerTypeProperty != null
                && !PayerTypeEnum.PAYER.getType().equalsIgnoreCase(accountEntry.getString("payertype"))) {
                return;
            }
            String payerName = accountEntry.getString("payername");
            String outPayer = payerObj.getString("outpayer");
            // Resets the shown payer name to the payer account's outpayer value when they differ.
            if (!payerName.equals(outPayer)) {
                accountEntry.set("payername", outPayer);
            }
        }
    }

    /**
     * 根据日期计算补助天数
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return
     */
    public static BigDecimal getSubsidyDaysByDate(Date startDate, Date endDate, Long companyId) {
        BigDecimal subsidyDays = new BigDecimal(0);
        if (null != startDate && null != endDate) {
            // The millisecond difference is cut to whole days before the standard service converts
            // it. Example: 50 hours gives 2, and calDaycount maps that by company.
            Long diff = endDate.getTime() - startDate.getTime();
            // 相差天数
            Long dayCount = diff / (24 * 60 * 60 * 1000L);
            IErTripStdControlService erTripStdControlService = new ErTripStdControlServiceImpl();
            subsidyDays = erTripStdControlService.calDaycount(dayCount, companyId);
        }
        return subsidyDays;
    }


    /**
     * 住宿天数
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static BigDecimal getLiveDaysByDate(Date startDate, Date endDate) {
        // Same rules as calcHotelNightDays, returned as BigDecimal: 0 for a reversed or zero span,
        // 1 up to 24 hours, otherwise the calendar-date difference.
        Long dayCount = 0L;
        if (null != startDate && null != endDate) {
            Long oneDayM = 24L * 60L * 60L * 1000L;
            if (endDate.before(startDate)) {
                return new BigDecimal(dayCount);
            }
            Long diff = endDate.getTime() - startDate.getTime();
            if (diff.longValue() == 0L) {
                return new BigDecimal(dayCount);
            }
            if (diff <= oneDayM) {
                return new BigDecimal(1);
            }
            Date start = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(startDate), "yyyy-MM-dd");
            Date end = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(endDate), "yyyy-MM-dd");
            dayCount = (end.getTime() - start.getTime()) / oneDayM;
        }
        return new BigDecimal(dayCount);
    }


    /***
     * 作废配置项开关
     * @param model
     * @param view
     * @return
     */
    public  static void setUnsubmitToVisible(IDataModel model, IFormView view, String unsumbit){
        String  billstatus = (String) model.getValue("billstatus");

        // The company's parameter is read for every call, but it is used only when the bill status
        // is C; other statuses leave the button's visibility unchanged.
        boolean isAuditRevocationBill = SystemParamterUtil.getIsAuditRevocationBill(model.getDataEntity().getLong("company.id"));
        if( Objects.equal("C",billstatus) ){ //状态为C的单据，根据控制参数显示作废按钮
            if(isAuditRevocationBill){
                view.setVisible(Boolean.TRUE,new String[]{unsumbit});
            }else {
                view.setVisible(Boolean.FALSE,new String[]{unsumbit});
            }
        }
    }
  


    /***
     * 将数组转换为list集合
     * @param array
     * @param <E>
     * @return
     */
    public static <E> List<E> transferArrayToList(E[] array){
        // Returns a new, changeable ArrayList holding the array's elements in order.
        List<E> transferedList = new ArrayList<E>();
        Arrays.stream(array).forEach(arr -> transferedList.add(arr));
        return transferedList;
    }


    /**
     * 核销申请单，把原先前置单据关联单据改为后置单据关联单据
     */
    public static void updateRelateCount(List<String> billNumbers,DynamicObjectCollection writeOffApplyEntity){
        // Sets each write-off row's relatecount to the number of downstream trip reimbursement
        // bills of its application, leaving out those in status H. Numbers with no matching
        // request give "0".
        if(!billNumbers.isEmpty()) {
            QFilter qFilter = new QFilter("billno", "in", billNumbers);
            DynamicObject[] bills = QueryServiceHelper.query("er_tripreqbill", "billno,id", new QFilter[]{qFilter}).toArray(new DynamicObject[0]);
            Map<Long,String> idToNumberMap = new HashMap<>(bills.length);
            for(DynamicObject bill : bills){
                idToNumberMap.put(bill.getLong("id"),bill.getString("billno"));
            }
            // Ids come from the map, so duplicate bill numbers in the input are handled once.
            List<Long> ids = idToNumberMap.entrySet().stream().map(it -> it.getKey()).collect(Collectors.toList());

            Map<String,Integer> numberCount =  new HashMap<>(ids.size());
            ORM orm =ORM.create();
            for(int i =0;i<ids.size();i++) {
                // One tracker lookup per request id, so the cost grows with the number of
                // applications.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", new Long[]{ids.get(i)});
                int count = (!targetBills.isEmpty() && targetBills.get("er_tripreimbursebill") != null) ?
                        targetBills.get("er_tripreimbursebill").size() : 0;
                if (count != 0) {
                    QFilter discardFilter = new QFilter("id", "in", targetBills.get("er_tripreimbursebill"));
                    discardFilter.and("billstatus", "=", "H");
                    // Example: three downstream reimbursement bills with one in status H give a
                    // count of 2.
                    int discardCount = orm.count("kd.fi.er.business.servicehelper.CommonServiceHelper.updateRelateCount", "er_tripreimbursebill", new QFilter[]{discardFilter});
                    count -= discardCount;
                }
                numberCount.put(idToNumberMap.get(ids.get(i)),count);
            }
            // The property handle is read once so each row's change flag can be cleared by its
            // ordinal.
            DynamicProperty relCountProp = writeOffApplyEntity.getDynamicObjectType().getProperty("relatecount");
            for (DynamicObject row : writeOffApplyEntity) {
                String billNumebr = row.getString("applybillno");
                // The count is stored as text. Clearing the biz-changed flag right after keeps
                // this computed value from counting as a user edit.
                row.set("relatecount",numberCount.getOrDefault(billNumebr,0).toString());
                row.getDataEntityState().setBizChanged(relCountProp.getOrdinal(), false);
            }
        }

    }



    /**
     * Removes the trip data brought in by the write-off application rows at rowIndexs. A saved
     * reimbursement deletes trip rows by source entry id. An unsaved one deletes expense rows
     * through relation rows and order numbers.
     */
    public static void tripReimburseDelWriteOffApply(IDataModel model, IFormView view, int[] rowIndexs) {

        DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        Boolean isNewTripReimburse = false;
        // A single trip row with no source entry id marks a new, unsaved reimbursement, which
        // selects the second branch below.
        if (tripEntry.size() == 1 && tripEntry.get(0).getLong("tripentrysourceid") == 0) {
            //新建差旅报销单未保存
            isNewTripReimburse = true;
        }

        //删除核销申请
        DynamicObjectCollection writeOffEntry = model.getDataEntity(true).getDynamicObjectCollection("writeoffapply");
        Set<String> deleteNumber = new HashSet<>(3);
        // rowIndexs are positions in the writeoffapply entry. Their application numbers drive both
        // branches.
        for (int i = 0; i < rowIndexs.length; i++) {
            DynamicObject row = writeOffEntry.get(rowIndexs[i]);
            deleteNumber.add(row.getString("applybillno"));
        }

        if (!isNewTripReimburse) {
            //已经保存的差旅报销单
            DynamicObject[] bills = BusinessDataServiceHelper.load("er_tripreqbill", "tripentry.id", new QFilter[]{new QFilter("billno", "in", deleteNumber)});

            //判断是否存在差旅明细明细
            Set<Long> deleteTripSourceIDs = new HashSet<>();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection reqTripEntry = bill.getDynamicObjectCollection("tripentry");

                //需要删除的行明细id集合
                List<Long> tripEntryIds = reqTripEntry.stream().map(v -> (Long) v.getPkValue()).collect(Collectors.toList());
                deleteTripSourceIDs.addAll(tripEntryIds);
            }

            //存在该行明细
            List<Integer> deleteTripEntryIndex = new LinkedList<>();
            //删除交易明细
            model.beginInit();
            DynamicObjectCollection deletes = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
            for (int i = 0; i < deletes.size(); i++) {
                Long sourceEntryId = deletes.get(i).getLong("tripentrysourceid");
                if (deleteTripSourceIDs.contains(sourceEntryId)) {
                    deleteTripEntryIndex.add(i);
                }
            }
            int[] indexs = deleteTripEntryIndex.stream().mapToInt(Integer::valueOf).toArray();
            InvoiceUtils.outLog(model, "tripentry", indexs);
            model.endInit();
            model.deleteEntryRows("tripentry", indexs);
        } else {


            //新建单据，差旅报销单尚未保存的情况，明细交易明细由核销明细分录即核销引用费用关联明细业务数据删除
            //删除核销引用费用关联分录
            Set<Long> deleteRowId = new HashSet<>(rowIndexs.length);
            // Relation rows are matched to write-off rows by the write-off entry primary key.
            for (int i = 0; i < rowIndexs.length; i++) {
                //核销申请分录ID
                deleteRowId.add((Long)writeOffEntry.get(rowIndexs[i]).getPkValue());
            }
            DynamicObjectCollection writeOffTripRelate = model.getDataEntity(true).getDynamicObjectCollection("writeofftriprelate");
            Set<Long> deleteEntryRowIds = new HashSet<>();
            List<Integer> delRelateIndex = new LinkedList<>();
            for (int i = 0; i < writeOffTripRelate.size(); i++) {
                DynamicObject row = writeOffTripRelate.get(i);
                if (deleteRowId.contains(row.getLong("writeoffentryid"))) {
                    // Each matching relation row gives the id of an expense row to delete and its
                    // own index, so both entries can be cleaned up.
                    deleteEntryRowIds.add(row.getLong("expenseid")); //明细分录ID
                    delRelateIndex.add(i);
                }
            }
            int[] delRelateIndexArr = delRelateIndex.stream().mapToInt(Integer::valueOf).toArray();
            model.deleteEntryRows("writeofftriprelate", delRelateIndexArr);

            //删除交易明细分录
            List<Integer> delExpenseItems = new ArrayList<>(1);
            // Only order numbers on the first trip row's expense entries are considered, since an
            // unsaved reimbursement here has a single trip row.
            List<String> ordernums = tripEntry.get(0).getDynamicObjectCollection("entryentity").stream().filter(v -> StringUtils.isNotBlank(v.getString("ordernum")))
                    .map(v -> v.getString("ordernum")).collect(Collectors.toList());

            QFilter qFilter = new QFilter("ordernum","in",ordernums);
            qFilter.and(new QFilter("oabillnum","in",deleteNumber));
            List<String> delOrderNums = new LinkedList<>();
            // Each order entity is loaded separately. An expense row is also removed when its
            // order belongs to one of the removed application numbers.
            for (int i=0;i<orderTypeArr.length;i++) {
                DynamicObject[] orders =BusinessDataServiceHelper.load(orderTypeArr[i],"oabillnum,ordernum",new QFilter[]{qFilter});
                for(DynamicObject order : orders) {
                    if(deleteNumber.contains(order.getString("oabillnum"))) {
                        delOrderNums.add(order.getString("ordernum"));
                    }
                }
            }


            model.beginInit();
            DynamicObjectCollection entryOne = model.getDataEntity(true).getDynamicObjectCollection("tripentry")
                    .get(0).getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryOne.size(); i++) {
                // A row is deleted if its id came from a relation row or its order number matched
                // a removed application.
                if (deleteEntryRowIds.contains(entryOne.get(i).getPkValue()) || delOrderNums.contains(entryOne.get(i).getString("ordernum"))) {
                    delExpenseItems.add(i);
                }
            }
            model.endInit();
            // Views are refreshed only when rows were actually removed.
            if (!delExpenseItems.isEmpty()) {
                model.deleteEntryRows("entryentity", delExpenseItems.stream().mapToInt(Integer::valueOf).toArray());
                view.updateView("entryentity");
                view.updateView("tripentry");
            }
        }

    }  




    /**
     * 获取父表单Id
     * @param view
     */
    public static String getParentViewFormId(IFormView view){
    	String sourceFormId = "";
        // Looks up the parent view by its page id without plugins. When there is no parent view or
        // show parameter, "" is returned.
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        FormShowParameter formShowParameter;
        if (parentView != null && (formShowParameter = parentView.getFormShowParameter()) != null) {
             
            // A parent list reports the bill form it lists, not its own list form id.
            if (formShowParameter instanceof ListShowParameter) {
                ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
                sourceFormId = listShowParameter.getBillFormId();
            }
            else {
                sourceFormId = formShowParameter.getFormId();
            }
            return sourceFormId;
        }
    	return sourceFormId;
    }




    /**
     * 获取费用承担组织类型
     * @param view
     */
    public static String getBillCostOrgShowType(IFormView view){
        IDataModel model = view.getModel();
        //注意，部分单据没有该字段
        if(model == null || model.getProperty("expensesassumeshowtypes") == null){
           return "1";
        }
    		String showTypes = (String)model.getValue("expensesassumeshowtypes");
    		if(showTypes != null) {
    			// Uses the first comma-separated entry after stripping leading and trailing
    			// commas. Example: ",2,3," gives "2". A null value falls through to "1".
    			return StringUtils.strip(showTypes, ",").split(",")[0];
    		}
		return "1";
    }


}
