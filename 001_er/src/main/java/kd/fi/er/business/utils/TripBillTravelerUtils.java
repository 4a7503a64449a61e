/*
 * Helpers for the traveler field on trip bills. The traveler F7 picker and its lookup filter are
 * narrowed to the department, the company's subordinate orgs or the whole org tree, as set by the
 * company's multi-traveler range parameter. Travelers default to the applier, and a check decides
 * whether travelers must be reset when the company changes. Trip days are counted across itinerary
 * rows. All methods are static and share only the logger.
 */
package kd.fi.er.business.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class TripBillTravelerUtils {

    private static final Log logger = LogFactory.getLog(TripBillTravelerUtils.class);

    //出差人F7选择范围
    public static void getF7FilterInfo(DynamicObject company, DynamicObject dept, BasedataEdit travelerF7) {
        // The filter is built inside the listener, each time the picker opens, so it reads the
        // company's parameters and the write-off rows as they are at that moment. The company and
        // dept used are the ones captured when the listener was registered, and nothing is
        // filtered when company is null.
        travelerF7.addBeforeF7SelectListener(listener -> {
            if (company != null) {
                //关联申请单  业务规则
                boolean travelersrelationtripreq = SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(company), "travelersrelationtripreq");
                ListShowParameter list = (ListShowParameter) listener.getFormShowParameter();
                IFormView view = travelerF7.getView();
                // Entries are read from the parent view when there is one, except when the
                // picker's form is er_tripreimbill_grid, whose own view is used.
                if(view.getParentView() != null && !"er_tripreimbill_grid".equals(view.getFormShowParameter().getFormId())){
                    view = view.getParentView();
                }
                // Travelers are limited to those on the linked requests only on a trip
                // reimbursement bill with the linked-request rule on and at least one write-off
                // row. The null property check keeps forms that lack the writeoffapply entry from
                // failing on getEntryEntity.
                if (travelersrelationtripreq && ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())
                        && view.getModel().getProperty("writeoffapply") != null && view.getModel().getEntryEntity("writeoffapply").size() > 0) {
                    DynamicObjectCollection writeoffapply = view.getModel().getEntryEntity("writeoffapply");
                    //获取所有申请单出差人id
                    Set<Object> longSet = new HashSet<>();
                    for (DynamicObject item : writeoffapply) {
                        DynamicObjectCollection applytravelers = item.getDynamicObjectCollection("applytravelers");
                        for (DynamicObject apply : applytravelers) {
                            // A set keeps one id per person even when the same traveler is on
                            // several linked requests.
                            longSet.add(apply.getDynamicObject("fbasedataid").getPkValue());
                        }
                    }
                    //先清空之前过滤条件
                    list.getListFilterParameter().setQFilters(new ArrayList<>());
                    list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", longSet));
                }
                int multravelersrange = SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(company));
                Long viewType = 1L;
                // Range 1 allows departments under the company and range 2 departments under the
                // root org. Any other value allows only the given department. Each case also
                // requires enable = true.
                switch (multravelersrange) {
                    case 1:// 本公司
                        // The range filter below goes through setFilter, apart from the traveler-id
                        // filter held in the QFilters list, so both apply.
                        List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType,
                                Collections.singletonList(ErCommonUtils.getPk(company)), true);
                        list.getListFilterParameter()
                                .setFilter(new QFilter("entryentity.dpt.id", "in", allOrgList)
                                        .and(new QFilter("enable", "=", Boolean.TRUE)));
                        break;
                    case 2:// 跨公司
                        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                        allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, Collections.singletonList(rootOrgId), true);
                        list.getListFilterParameter()
                                .setFilter(new QFilter("entryentity.dpt.id", "in", allOrgList)
                                        .and(new QFilter("enable", "=", Boolean.TRUE)));
                        break;
                    default:// 部门
                        list.getListFilterParameter()
                                .setFilter(QFilter.of("entryentity.dpt.id=?", dept.get("id"))
                                        .and(new QFilter("enable", "=", Boolean.TRUE)));
                        break;
                }
                // The picker's org tree starts at a fixed org only for ranges 0 and 1: the
                // department pk for 0 and the company pk for 1. Range 2 and any other value set no
                // start org.
                if (multravelersrange == 0 || multravelersrange == 1) {
                    Long id = ErCommonUtils.getPk(dept);
                    if (multravelersrange == 1) {
                        id = ErCommonUtils.getPk(company);
                    }
                    listener.getFormShowParameter().setCustomParam("initRootOrgId", id);
                    listener.getFormShowParameter().setCustomParam("initOrgId", id);
                }
                list.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                // Only the QFilters list, which holds the traveler-id filter, is logged; the range
                // filter set through setFilter is not part of it.
                logger.info("获取当前单据的多出差人选择范围参数:" + list.getListFilterParameter().getQFilters().toString());
            }
        });
    }

    //获取出差人的基础资料联想F7的过滤条件
    public static QFilter getTravelerF7QFilter(DynamicObject company, DynamicObject dept) {
        // Uses the same range rules as the picker listener but returns one combined filter, the
        // department condition ANDed with enable = true, for the lookup field.
        int multravelersrange = SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(company));
        QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter deptQFilter = null;
        Long viewType = 1L;
        switch (multravelersrange) {
            case 1:// 本公司
                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType,
                        Collections.singletonList(ErCommonUtils.getPk(company)), true);
                deptQFilter = new QFilter("entryentity.dpt.id", "in", allOrgList);
                break;
            case 2:// 跨公司
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, Collections.singletonList(rootOrgId), true);
                deptQFilter = new QFilter("entryentity.dpt.id", "in", allOrgList);
                break;
            default:// 部门
                deptQFilter = QFilter.of("entryentity.dpt.id=?", dept.get("id"));
                break;
        }

        return deptQFilter.and(enableQFilter);
    }

    /**
     * 默认值：出差人为申请人。报销单还需赋值差旅费用出差人分录
     */
    public static void initGetTravelerDefaultValue(IDataModel model) {
        // A one-element array holding the applier's pk, used as the new value of every
        // multi-select traveler field below.
        Long[] applierIds = new Long[]{ErCommonUtils.getPk(model.getValue("applier"))};
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int i = 0; i < tripEntrys.size(); i++) {
            DynamicObject tripEntry = tripEntrys.get(i);
            DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
            //清空单据出差人分录
            travelers.clear();
            // Index i targets the i-th tripentry row. The collection is emptied first so no
            // earlier traveler is left beside the applier.
            model.setValue("travelers", applierIds, i);
            //报销单：出差人明细分录 差旅费用出差人赋值 单据出差人
            if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entrys.size(); j++) {
                    // For the expense entry, setValue takes the child row j first and the parent
                    // trip row i second.
                    DynamicObjectCollection entryTravelers = entrys.get(j).getDynamicObjectCollection("trip2travelers");
                    entryTravelers.clear();
                    //赋值申请人
                    model.setValue("trip2travelers", applierIds, j, i);
                }
            }

        }
    }

    //是否需要清空出差人
    public static boolean needRecoverTravels(Long oldCompanyId, Long newCompanyId) {
        // Travelers are reset whenever the new company's range is department (0), or when the
        // company changed and the range is not cross-company (2). For example, the same company
        // with range 1 gives false, another company with range 2 gives false, and another company
        // with range 1 gives true.
        int multravelersrange = SystemParamterUtil.getMulTravelersRange(newCompanyId);
        return 0 == multravelersrange
                || (!oldCompanyId.equals(newCompanyId) && 2 != multravelersrange);
    }


    //获取短日期格式
    private static Date getShortDate(Date date) {
        try {
            // Formatting to yyyy-MM-dd and parsing back drops the time of day, giving midnight in
            // the default time zone, so two dates on the same day compare equal.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String format = sdf.format(date);
            return sdf.parse(format);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // On a parse or format failure the original date, time included, is returned after
        // logging.
        return date;
    }


    //出差日期去除重复日期
    public static int getPlayDays(List<Date> startdateList, List<Date> enddateList, DynamicObjectCollection tripEntrys) {
        // Returns 0 when either date list is null.
        if (null != startdateList && null != enddateList) {
            int result = 0;
            //差旅默认设置天数去重复天数;(开启后行程相同天数去重)
            if ("true".equals(ErStdConfig.get("tripreqbill_days_distinct"))) {

                // In this branch the date lists are only null-checked. Days come from tripEntrys
                // rows that have both dates, sorted by start date.
                List<DynamicObject> collect = tripEntrys.stream().filter(it -> it.getDate("startdate") != null && it.getDate("enddate") != null).sorted(Comparator.comparing(o -> o.getDate("startdate"))).collect(Collectors.toList());
                // endDate holds the latest end date counted so far; it is null until the first row
                // is counted.
                Date endDate = null;
                for (DynamicObject item : collect) {
                    Date endate = getShortDate(item.getDate("enddate"));
                    Date startDate = getShortDate(item.getDate("startdate"));
                    if (endDate == null) {
                        //第一段行程，需计算+1天
                        result += (int) ((endate.getTime() - startDate.getTime()) / 86400000L) + 1;
                        endDate = endate;
                    } else if (startDate.after(endDate)) {
                        result += (int) ((endate.getTime() - startDate.getTime()) / 86400000L) + 1;
                        endDate = endate;
                    } else if (startDate.equals(endDate)) {
                        //开始日期与上一结束日期相同，当天不重复计算
                        result += (int) ((endate.getTime() - startDate.getTime()) / 86400000L);
                        endDate = endate;    //设置最近计算的结束日期;
                    } else if (startDate.before(endDate)) {
                        // An overlapping row adds only the days beyond the current end. Example:
                        // rows 1–3, 3–5, 4–7 and 10–10 give 3, then 2 (shared day 3 not
                        // recounted), then 7−5=2, then 1, for 8 days in total.
                        result += endDate.compareTo(endate) >= 0 ? 0 : (int) ((endate.getTime() - endDate.getTime()) / 86400000L);
                        endDate = endDate.compareTo(endate) >= 0 ? endDate : endate;    //设置最近计算的结束日期;
                    }
                }
            } else {
                // Rows are paired by position, and extra entries in the longer list are ignored.
                int rowSize = Math.min(startdateList.size(), enddateList.size());
                for (int i = 0; i < rowSize; ) {
                    Date start = startdateList.get(i);
                    Date end = enddateList.get(i);
                    // A row whose start equals the previous row's end is merged into one span.
                    // Example: rows 1–3, 3–5 and 8–9 become 1–5 (5 days) and 8–9 (2 days), 7 in
                    // total. The dates are compared exactly, time of day included, and only
                    // neighbouring rows in list order are merged.
                    while ((i + 1) < rowSize && startdateList.get(i + 1).compareTo(enddateList.get(i)) == 0) {
                        //B.开始日期=A.结束日期，则结束日期记为B.结束日期-开始日期+1
                        i++;
                        end = enddateList.get(i);
                    }
                    i++;
                    result += (int) ((end.getTime() - start.getTime()) / 86400000L) + 1;
                }
            }
            return result;
        }
        return 0;
    }

}
