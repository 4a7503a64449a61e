/*
 * Finance quota report service that takes the base filters and adds an org-permission filter
 * unless a company filter is given. It then renames employee name and number filter properties on
 * every filter and its nests. Rows are filled by the base class's personal routine.
 */
package kd.fi.er.report.amount.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 财务额度查询
 */
public class FinanceAmountQueryService extends AbstractAmountQueryService {
    @Override
    public void processRowData(DynamicObject row, ReportQueryParam queryParam) {
        super.processRowDataForPersonal(row, queryParam);
    }

    @Override
    public List<QFilter> getQFilters(ReportQueryParam queryParam) {
        List<QFilter> qFilters = super.getQFilters(queryParam);
        // A company.id filter skips the permission filter. Otherwise the app id comes from the
        // appId filter item and defaults to em when the item is missing or blank.
        boolean isContainCompanyFilter = qFilters.stream().anyMatch(filter -> "company.id".equals(filter.getProperty()));
        String appId = "em";
        if (!isContainCompanyFilter) {
            FilterItemInfo appFilter = queryParam.getFilter().getFilterItem("appId");
            if(appFilter != null){
                appId = (String) appFilter.getValue();
            }
            appId = StringUtils.defaultIfBlank(appId, "em");
            // 组装权限过滤条件
            ErPermissionServiceHelper.setOrgFilterByPerm(qFilters, null, appId, "er_finance_amount_query", null);
        }
        // 转换员工过滤
        for (QFilter q : qFilters) {
            replaceEmployeeFilterProperty(q);
        }
        // Filters that still carry the raw filter-form employee property names are dropped.
        if(qFilters != null && qFilters.size() > 0){
            for (int i = 0; i < qFilters.size(); i++) {
                QFilter qFilter = qFilters.get(i);
                if("employeenamefilter.name".equals(qFilter.getProperty()) || "employeenumberfilter.number".equals(qFilter.getProperty())){
                    qFilters.remove(qFilter);
                }
            }
        }

        return qFilters;
    }

    private void replaceEmployeeFilterProperty(QFilter q) {
        if ("employeenamefilter.name".equals(q.getProperty())) {
            q.__setProperty("employee.name");
        } else if ("employeenumberfilter.number".equals(q.getProperty())) {
            q.__setProperty("employee.number");
        }

        // Recurses into every nest so that nested conditions are renamed too.
        for (QFilter.QFilterNest nestQFilter : q.getNests(true)) {
            replaceEmployeeFilterProperty(nestQFilter.getFilter());
        }
    }
}
