/*
 * Turns a click on an amount cell of the loan and repayment report into a drill-down. The clicked
 * column picks a target list form and a QFilter, which LoanRepaymentServiceHelper builds from the
 * report's current filter after passing it through initFilterMap. ShowPageUtils then opens that
 * list in a new main tab. Each column-specific filter method receives the result of initFilterMap,
 * not the raw report filter.
 */
package kd.fi.er.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.er.business.servicehelper.LoanRepaymentServiceHelper;
import kd.fi.er.common.ShowPageUtils;

/**
 * 借款还款情况表
 */
public class LoanRepaymentRpt extends AbstractReportFormPlugin {

    public void reportListCellClick(CellClickEvent evt) {

        //get column name
        String fieldKey = evt.getFieldKey();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formType", "0");//open window mode
        paramMap.put("showType", ShowType.MainNewTabPage);

        ReportQueryParam queryParam = this.getQueryParam();
        LoanRepaymentServiceHelper queryExecutor = LoanRepaymentServiceHelper.getInstance();
        FilterInfo filterMap = queryParam.getFilter();
        // The filter goes through initFilterMap on every click, even when the clicked column ends
        // up opening nothing.
        filterMap = queryExecutor.initFilterMap(filterMap);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter listFilter = null;

        // The loan columns open er_loanbill and the loan-offset column opens er_reimbursebill. Any
        // other key leaves both formId and listFilter unset.
        switch (fieldKey) {
            case "beginbalanceamount":
                paramMap.put("formId", "er_loanbill");//form id
                listFilter = queryExecutor.getBeginBalanceFilter(filterMap);
                break;
            case "loanamount":
                paramMap.put("formId", "er_loanbill");//form id
                listFilter = queryExecutor.getLoanAmountFilter(filterMap);
                break;
            case "checkloanamount":
                paramMap.put("formId", "er_reimbursebill");//form id
                listFilter = queryExecutor.getCheckLoanAmountFilter(filterMap);
                break;
            case "repaymentamount":
                // no form id: no list page is opened for this column
                listFilter = queryExecutor.getRepaymentAmountFilter(filterMap);
                break;
            case "endbalanceamount":
                paramMap.put("formId", "er_loanbill");//form id
                listFilter = queryExecutor.getEndBalanceAmountFilter(filterMap);
                break;
            default:
                //do nothing
                break;
        }

        // setQFilter takes the serialised string form of the filter. When no case matched, the
        // parameter is passed on without a filter.
        if (listFilter != null) {
            listFilterParameter.setQFilter(listFilter.toSerializedString());
        }

        paramMap.put("listFilterParameter", listFilterParameter);// filter parameter
        //切换到列表界面进行展示
        if (paramMap.get("formId") != null) {
            // Only a matched column that set a form id navigates. For example, clicking
            // repaymentamount or an unknown column builds the map and returns without opening a
            // tab.
            ShowPageUtils.showPage(paramMap, this);
        }
    }

}
