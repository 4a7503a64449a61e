/*
 * Drills down from an amount cell of the reimbursement and payment report. The clicked column
 * chooses the target list form and a QFilter that ReimPaymentServiceHelper builds from the report
 * filter after initFilterMap. ShowPageUtils then opens that list in a new main tab. Each of the
 * five known columns sets a form id, so only an unknown column opens nothing.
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
import kd.fi.er.business.servicehelper.ReimPaymentServiceHelper;
import kd.fi.er.common.ShowPageUtils;

/**
 * 报销还款情况表
 */
public class ReimPaymentRpt extends AbstractReportFormPlugin {

    public void reportListCellClick(CellClickEvent evt) {

        //get column name
        String fieldKey = evt.getFieldKey();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formType", "0");//open window mode
        paramMap.put("showType", ShowType.MainNewTabPage);

        ReportQueryParam queryParam = this.getQueryParam();
        ReimPaymentServiceHelper queryExecutor = ReimPaymentServiceHelper.getInstance();
        FilterInfo filterMap = queryParam.getFilter();
        filterMap = queryExecutor.initFilterMap(filterMap);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter listFilter = null;

        // Four columns open er_reimbursebill lists, while payamount opens pay_payment.
        switch (fieldKey) {
            case "beginnotpayamount":
                paramMap.put("formId", "er_reimbursebill");//form id
                listFilter = queryExecutor.getBeginNotPayAmountFilter(filterMap);
                break;
            case "reimamount":
                paramMap.put("formId", "er_reimbursebill");//form id
                listFilter = queryExecutor.getReimAmountFilter(filterMap);
                break;
            case "checkloanamount":
                paramMap.put("formId", "er_reimbursebill");//form id
                listFilter = queryExecutor.getCheckLoanAmountFilter(filterMap);
                break;
            case "payamount":
                paramMap.put("formId", "pay_payment");//form id
                listFilter = queryExecutor.getPayAmountFilter(filterMap);
                break;
            case "endnotpayamount":
                paramMap.put("formId", "er_reimbursebill");//form id
                listFilter = queryExecutor.getEndNotPayAmountFilter(filterMap);
                break;
            default:
                //do nothing
                break;
        }
        // The list receives the filter as a serialised string. For an unknown column no filter is
        // set, yet the empty parameter is still put in the map before the form-id check.
        if (listFilter != null) {
            listFilterParameter.setQFilter(listFilter.toSerializedString());
        }
        paramMap.put("listFilterParameter", listFilterParameter);// filter parameter
        //切换到列表界面进行展示
        if (paramMap.get("formId") != null) {
            // Reached only when a case set formId. An unmatched column leaves it absent.
            ShowPageUtils.showPage(paramMap, this);
        }
    }
}
