/*
 * Department report limited to the current user's own departments. The base filters gain a dept
 * in-list built from the department entries on the user record, and rows go through the base
 * class's departmental routine.
 */
package kd.fi.er.report.amount.service;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

public class DeptEmployeeQueryService extends AbstractAmountQueryService {
    @Override
    public List<QFilter> getQFilters(ReportQueryParam queryParam) {
        List<QFilter> qFilters = super.getQFilters(queryParam);
        qFilters.add(new QFilter("dept", "in", getOrgList()));
        return qFilters;
    }

    @Override
    public void processRowData(DynamicObject row, ReportQueryParam queryParam) {
        super.processRowDataForDepartmental(row, queryParam);
    }
    /**
     * Collects the dpt primary key, cast to Long, from each entryentity row of the current user;
     * when no user record is found the list is empty.
     */
    private List<Long> getOrgList() {
        DynamicObject user = CommonServiceHelper.getUser(CommonServiceHelper.getCurrentUserID());
        List<Long> allOrgList = Lists.newArrayList();
        if (user != null) {
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            allOrgList = userEntrys.stream().map(userEntry -> (Long) userEntry.getDynamicObject("dpt").getPkValue()).collect(Collectors.toList());
        }
        return allOrgList;
    }
}
