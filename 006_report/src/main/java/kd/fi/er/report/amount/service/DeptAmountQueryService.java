/*
 * Department-quota report service that starts from the base filters and adds an org-permission
 * filter unless a company filter is present. It turns department name and number filter items into
 * dept.name and dept.number conditions, drops the raw filter-form entries, and keeps only expense
 * items under department control. Each row is filled by the base class's departmental routine.
 */
package kd.fi.er.report.amount.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class DeptAmountQueryService extends AbstractAmountQueryService {
    @Override
    public void processRowData(DynamicObject row, ReportQueryParam queryParam) {
        super.processRowDataForDepartmental(row, queryParam);
    }

    @Override
    public List<QFilter> getQFilters(ReportQueryParam queryParam) {
        List<QFilter> qFilters = super.getQFilters(queryParam);
        // An explicit company.id filter skips the permission filter. Otherwise the app id comes
        // from the appId filter item, falling back to em when the item is missing or blank.
        boolean isContainCompanyFilter = qFilters.stream().anyMatch(filter -> "company.id".equals(filter.getProperty()));
        String appId = "em";
        if (!isContainCompanyFilter) {
            FilterItemInfo appFilter = queryParam.getFilter().getFilterItem("appId");
            if(appFilter != null){
                appId = (String) appFilter.getValue();
            }
            appId = StringUtils.defaultIfBlank(appId, "em");
            ErPermissionServiceHelper.setOrgFilterByPerm(qFilters, null, appId, "er_dept_reimctl_query", null);
        }
        // 组织名称
        List<FilterItemInfo> deptNameFilterInfos = queryParam.getFilter().getFilterItems("deptnamefilter.name");
        // 组织编码
        List<FilterItemInfo> deptNumberFilterInfos = queryParam.getFilter().getFilterItems("deptnumberfilter.number");
        // Each item keeps its compare type and value and only its property changes; for example, a
        // deptnumberfilter.number item becomes a dept.number condition with the same operator and
        // value.
        List<QFilter> deptNameQFilters = Lists.newArrayList();
        if(deptNameFilterInfos != null){
            for (int i = 0; i < deptNameFilterInfos.size(); i++) {
                FilterItemInfo filter = deptNameFilterInfos.get(i);
                String propName = "dept.name";
                String compareType = filter.getCompareType();
                Object value = filter.getValue();
                deptNameQFilters.add(new QFilter(propName, compareType, value));
            }
        }
        List<QFilter> deptNumberQFilters = Lists.newArrayList();
        if(deptNumberFilterInfos != null){
            for (int i = 0; i < deptNumberFilterInfos.size(); i++) {
                FilterItemInfo filter = deptNumberFilterInfos.get(i);
                String propName = "dept.number";
                String compareType = filter.getCompareType();
                Object value = filter.getValue();
                deptNumberQFilters.add(new QFilter(propName, compareType, value));
            }
        }
        qFilters.addAll(deptNameQFilters);
        qFilters.addAll(deptNumberQFilters);
        // 移除部门过滤字段
        if(qFilters != null && qFilters.size() > 0){
            // The index steps back after each removal, so the element that shifts into the current
            // slot is still checked.
            for (int i = 0; i < qFilters.size(); i++) {
                QFilter qFilter = qFilters.get(i);
                if("deptnamefilter.name".equals(qFilter.getProperty()) || "deptnumberfilter.number".equals(qFilter.getProperty())){
                    qFilters.remove(qFilter);
                    i--;
                }
            }
        }
        // 查询维度为部门的管控
        qFilters.add(new QFilter("expenseitem.isreimburseamountctl", "=", "2"));
        return qFilters;
    }

    /**
     * Returns the organisation ids the current user may access on the finance amount query for the
     * given permission item; the string user id is converted with Long.valueOf.
     */
    public List<Long> allCanShowCompanyList() {
        String permItemId = "47150e89000000ac";
        String userId = RequestContext.getOrCreate().getUserId();
        return PermissionServiceHelper.getAllPermissionOrgs(Long.valueOf(userId), "er_finance_amount_query", permItemId);
    }
}
