/*
 * Adjusts the shared invoice report dataset for the checking pay bill. getDataSet runs the
 * parent's query pipeline and then empties the result if a filter targets a column this bill
 * cannot supply. While the parent builds its query filters, it calls the two overridden hooks.
 * addBillCommonFilter replaces the parent's company conditions with ones on this bill's own
 * company fields. getMainDataSetFilter drops the validity-state condition.
 */
package kd.fi.er.report.invoice.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.report.invoice.service.util.InvoiceRptSQL;

/**
 * 核对付款单发票数据
 */
public class CheckingPayBillInvoiceInfoImpl extends AbstractInvoiceInfoDataSet {

    /**
     * logger for logging information.
     */
    private static Log logger = LogFactory.getLog(CheckingPayBillInvoiceInfoImpl.class);

    @Deprecated
    protected CheckingPayBillInvoiceInfoImpl(String billType) {
        super(billType);
    }

    protected CheckingPayBillInvoiceInfoImpl(String billType, Map<String, Set<Long>> permOrgMap) {
        super(billType, permOrgMap);
    }

    @Override
    public DataSet getDataSet(FilterInfo filterInfo) {
        // The parent builds the complete dataset first; the emptiness check below only runs on the
        // finished result.
        DataSet result = super.getDataSet(filterInfo);
        result = whereresult(filterInfo, result);
        return result;
    }

    /**
     * 相关字段不需要带出查询
     */
    private DataSet whereresult(FilterInfo filterInfo, DataSet result) {
        // The mere presence of any of these filter items empties the result, whatever its value.
        // "1 != 1" matches no row, so the dataset keeps its columns but has no rows.
        if (filterInfo.getFilterItem("customie_validatest") != null
                || filterInfo.getFilterItem("inoutamount") != null
                || filterInfo.getFilterItem("customcostdept.id") != null
                || filterInfo.getFilterItem("customcostdept.name") != null
                || filterInfo.getFilterItem("customhead_paydate") != null
                || filterInfo.getFilterItem("customseatgrade") != null) {
            result = result.where("1 != 1");
        }
        return result;
    }

    @Override
    protected String getHistoryBillSelectFieldsSQL() {
        return InvoiceRptSQL.historyCheckingPayBillSelectFieldsSQL;
    }

    @Override
    protected String getMainSelectFieldsSQL() {
        return InvoiceRptSQL.mainCheckingPaySelectFiedsSQL;
    }

    @Override
    protected void addBillCommonFilter(FilterInfo filterInfo, List<QFilter> list) {
        // The parent's filters are added first. Any filter on a property starting with
        // "costcompany." or "company." is then removed, so the mappings below are the only company
        // conditions. For example, a parent filter on costcompany.id is replaced by one built from
        // customcostcompany.id against company.id. The ownership-company and pay-company mappings
        // both target company.id.
        super.addBillCommonFilter(filterInfo, list);

        List<QFilter> orgFilter = list.stream().filter(v -> v.getProperty().startsWith("costcompany.") || v.getProperty().startsWith("company."))
                .collect(Collectors.toList());
        list.removeAll(orgFilter);

        /**
         * 归属公司过滤
         * 单据中字段：company.id
         */
        addList(list, getMainOrgFilter(filterInfo, "customcostcompany.id", "company.id"));
        /**
         * 报销公司过滤
         * 单据中字段：appliercompany.id
         */
        addList(list, getQFilter(filterInfo, "customcompany.id", "appliercompany.id"));
        /**
         * 支付公司过滤
         * 单据中字段：company.id
         */
        addList(list, getQFilter(filterInfo, "custompaycompany.id", "company.id"));

    }

    /**
     * 从单据获取发票信息
     */
    @Override
    protected List<QFilter> getMainDataSetFilter(FilterInfo filterInfo, Object[] historyBills) {
        // The parent's filter list is edited in place and returned.
        List<QFilter> mainDataSetFilter = super.getMainDataSetFilter(filterInfo, historyBills);
        // 有效/无效（非必填）在体系内字段中，无，不参与查询
        if (getQFilter(filterInfo, "customie_validatest", "invoiceentry.ie_validatest") != null) {
            List<QFilter> validatest = mainDataSetFilter.stream().filter(v -> v.getProperty().startsWith("invoiceentry.ie_validatest"))
                    .collect(Collectors.toList());
            mainDataSetFilter.removeAll(validatest);
        }
        return mainDataSetFilter;
    }


}
