/*
 * Employee self-service quota query that narrows the filters to the logged-in user and fills rows
 * with the personal routine. addConsignor separately expands an applicant id into the set of
 * people who entrusted that applicant with a given bill type.
 */
package kd.fi.er.report.amount.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 员工额度查询
 */
public class EmployeeAmountQueryService extends AbstractAmountQueryService {
    /**
     * 加上员工过滤
     * @param queryParam
     * @return
     */
    @Override
    public List<QFilter> getQFilters(ReportQueryParam queryParam) {
        List<QFilter> qFilters = super.getQFilters(queryParam);
        String userId = RequestContext.getOrCreate().getUserId();
        // A missing user id becomes 0 so Long.valueOf does not throw; the filter then targets
        // employee 0.
        if (userId == null) {
            userId = "0";
        }
        qFilters.add(new QFilter("employee", "=", Long.valueOf(userId)));
        return qFilters;
    }

    @Override
    public void processRowData(DynamicObject row, ReportQueryParam queryParam) {
        super.processRowDataForPersonal(row, queryParam);
    }

    /**
     * Queries enabled entrust records in which the applicant is the trustee. The returned set
     * always contains the applicant, plus each consignor whose entrust scope covers the bill type.
     */
    public Set<Long> addConsignor(Long applierId, String billtype) {
        QFilter qFilter = new QFilter("trustee", "=", applierId);
        QFilter pFilter = new QFilter("enable","=","1");
        QFilter[] qFilters = {qFilter,pFilter};
        DynamicObjectCollection result = QueryServiceHelper.query("er_entrustreimburse","id,consignor,rentrustedscope,entrustedscope.FBaseDataId.number",qFilters);
        Set<Long> applierIds = new HashSet<>();
        applierIds.add(applierId);

        for (DynamicObject entry : result) {
            addConsignor(applierIds, billtype,entry);

        }


        return applierIds;
    }

    private static void addConsignor(Set<Long> applierIds, String billtype, DynamicObject entrustReimburse) {
        //代理动作
        String rentrustedscope= (String) entrustReimburse.get("rentrustedscope");

        // Bill types are loaded from cache once per entrust record. The scope is a
        // semicolon-separated list of bill-type names, so "A;B" becomes [A, B]. It is matched
        // against the Chinese name of the bill type whose number equals billtype.
        Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache("er_billtype", "number,name", null);
        String[] rentrustedscopeArray = rentrustedscope.split(";");

        List<String> rentrustedscopeList = Arrays.asList(rentrustedscopeArray);
        for (Map.Entry<Object, DynamicObject> billType :  billTypes.entrySet()) {
            if(StringUtils.equals(billType.getValue().getString("number"),billtype)){

                if(rentrustedscopeList.contains(billType.getValue().getLocaleString("name").getLocaleValue_zh_CN())){
                    Long consignor = entrustReimburse.getLong("consignor");
                    // Records with no consignor add nothing.
                    if(consignor!=null){
                        applierIds.add(consignor);
                    }
                }

            }

        }
    }

}
