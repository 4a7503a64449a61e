/*
 * Builds an order balance report by querying orders that match the user's filters (product type 2
 * excluded) and left-joining each order to its checking pay bill and its invoice. From the joins
 * it derives paid, invoiced and unbilled amounts per order and appends one total row per server
 * value. query sorts the user's filter items into order-level and result-level lists, then
 * buildDetailRowData runs the three entity queries and joins, and buildTotalRowData groups a copy
 * of the detail rows. Detail rows carry summarytype 0 and total rows 1, so sorting on index and
 * then summarytype places each server's total after its details.
 */
package kd.fi.er.report.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

public class ErOrderBalanceReport extends AbstractReportListDataPlugin {
    private static final String RELATE_ENTITY_ALL_ORDER = "er_allorderbill";
    private static final String RELATE_ENTITY_INVOICE_ORDER = "er_invoiceorderbill";
    private static final String RELATE_ENTITY_CHECKINGPAYBILL = "er_checkingpaybill";
    private static final String SUMMARY_TYPE = "summarytype";
    /**
     * Group key for total rows; every detail row also copies this value into index, so grouping on
     * both gives one total row per server.
     */
    private static final String SUMMARY_ROW_INDEX = "server";
    private static final String ORDER_FIELD_INDEX = "index";

    // 用于主数据集的查询字段
    private static final String ALL_ORDER_SELECT_FIELD = new StringBuffer()
            .append("id")
            .append(",")
            .append("server")
            .append(",")
            .append("expcommitcomnum")
            .append(",")
            .append("operationtype")
            .append(",")
            .append("ordernum")
            .append(",")
            .append("happenddate")
            .append(",")
            .append("checkingpayid")
            .append(",")
            .append("totalamount")
            .append(",")
            .append("invoiceid")
            .append(",")
            .append("company").toString();

    // 用于发票关联数据集的查询字段，空白的发票号码/代码按null处理
    private static final String INVOICE_ORDER_SELECT_FIELD = new StringBuffer()
            .append("id")
            .append(",")
            .append("case when vatcominvoicenum=null or vatcominvoicenum=' ' then null else vatcominvoicenum end vatcominvoicenum")
            .append(",")
            .append("case when vatcominvoicecode=null or vatcominvoicecode=' ' then null else vatcominvoicecode end vatcominvoicecode")
            .append(",")
            .append("case when vatdednvoicenum=null or vatdednvoicenum=' ' then null else vatdednvoicenum end vatdednvoicenum")
            .append(",")
            .append("case when vatdednvoicecode=null or vatdednvoicecode=' ' then null else vatdednvoicecode end vatdednvoicecode")
            .append(",")
            .append("invoicedate").toString();

    // 最终select sql，是上述查询的结果再进行查询sql的结果
    private static final String SELECT_FIELD = "id,server,expcommitcomnum bear_cost_company,company companycol,"
            + "operationtype server_type,ordernum order_number,happenddate order_date,"
            + "totalamount order_amount,totalamount payable_amount,"
            + "case when paybillnum = ' ' OR paybillnum is null THEN 0 ELSE totalamount END paid_amount,"
            + "case when vatcominvoicenum is null AND vatdednvoicenum  is null THEN 0 ELSE totalamount END invoice_amount,"
            + "case when vatcominvoicenum is null AND vatdednvoicenum is null THEN totalamount ELSE 0 END unbilled_amount,"
            + "case when vatcominvoicecode is not null then vatcominvoicecode WHEN vatdednvoicecode is not null THEN vatdednvoicecode else NULL end invoice_code,"
            + "case when vatcominvoicenum is not null then vatcominvoicenum WHEN vatdednvoicenum is not null THEN vatdednvoicenum else null end invoice_number,"
            + "case when vatcominvoicenum is not null OR vatdednvoicenum is not null THEN invoicedate ELSE NULL END invoice_date,"
            + "0 as summarytype, server as index,paybillnum";

    // 用于allOrder left join invoice，取自发票数据集的字段
    private static final String[] RIGHT_SELECT_FIELD = { "vatcominvoicenum", "vatcominvoicecode",
            "vatdednvoicenum", "vatdednvoicecode", "invoicedate" };

    // 用于allOrder left join checkingPay
    private static final String[] LEFT_SELECT_FIELD = ALL_ORDER_SELECT_FIELD.split(",");
    /**
     * Left-side columns kept from the invoice join; paybillnum comes from the earlier pay bill
     * join.
     */
    private static final String[] MAIN_SELECT_FIELD = { "id", "server", "expcommitcomnum", "operationtype",
            "ordernum", "happenddate", "checkingpayid", "totalamount", "invoiceid", "paybillnum", "company" };

    /**
     * 根据用户输入，对各实体过滤字段分别进行分类组装
     */
    private void buildQFilter(ReportQueryParam queryParam, List<QFilter> invoiceFilterList,
            List<QFilter> orderBillFilterList, List<QFilter> resultFilterList) {
        // 用户在界面的输入
        FilterInfo commonFilterInfo = queryParam.getFilter();
        // Each filter item goes into at most one list; items not matched below are dropped.
        commonFilterInfo.getFilterItems().forEach(filterItem -> {
            String propName = filterItem.getPropName();
            Object value = filterItem.getValue();
            String compareType = filterItem.getCompareType();

            // 过滤条件为订单的
            if ("happenddate".equals(propName) || "company.id".equals(propName) || "company.name".equals(propName)
                    || "operationtype".equals(propName) || "ordernum".equals(propName)
                    || "expcommitcomnum.name".equals(propName)) {
                // These names are passed unchanged as order entity fields.
                orderBillFilterList.add(new QFilter(propName, compareType, value));
            } else if ("filter_server".equals(propName)) {
                orderBillFilterList.add(new QFilter("server", compareType, value));
            } else if ("filter_order_amount".equals(propName)) {
                // Order amount and payable amount are both taken from totalamount, so both filter
                // the same field.
                orderBillFilterList.add(new QFilter("totalamount", compareType, value));
            } else if ("filter_payable_amount".equals(propName)) {
                orderBillFilterList.add(new QFilter("totalamount", compareType, value));
            } else if ("filter_paid_amount".equals(propName)) {
                orderBillFilterList.add(new QFilter("payamount", compareType, value));
            } else if (("filter_paybillnum".equals(propName) || "filter_invoice_amount".equals(propName)
                    || "filter_unbilled_amount".equals(propName) || "filter_invoice_code".equals(propName)
                    || "filter_invoice_number".equals(propName) || "filter_invoice_date".equals(propName))
                    && !"is null".equals(compareType)) {
                // 结果数据集字段的过滤条件（is null 除外），去掉"filter_"前缀后在结果数据集上过滤
                resultFilterList.add(new QFilter(propName.substring(7, propName.length()), compareType, value));
            }

        });
    }

    /**
     * Returns detail rows plus per-server total rows, sorted by index and then summarytype.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object extra) throws Throwable {
        // 发票订单的过滤条件
        List<QFilter> invoiceFilterList = new ArrayList<QFilter>();
        // 差旅订单的过滤条件
        List<QFilter> orderBillFilterList = new ArrayList<QFilter>();
        // 差旅支付单的过滤条件，只用于查询paybillnum
        List<QFilter> checkingPayFilterList = new ArrayList<QFilter>();
        // 结果数据集过滤字段: paybillnum,invoice_amount,unbilled_amount,invoice_code,invoice_number,invoice_date
        List<QFilter> resultFilterList = new ArrayList<QFilter>();
        // Fills the order and result filter lists; the checking pay list is filled later from the
        // orders found.
        this.buildQFilter(queryParam,invoiceFilterList,orderBillFilterList,resultFilterList);
        DataSet result = buildDetailRowData(invoiceFilterList, orderBillFilterList, checkingPayFilterList,
                resultFilterList);
        DataSet totalRowDataSet = buildTotalRowData(result);
        // The union works only because buildTotalRowData selects the same column list as the
        // detail set.
        result = result.union(totalRowDataSet);
        return result.orderBy(new String[] { ORDER_FIELD_INDEX, SUMMARY_TYPE });
    }

    /**
     * 构建合计行数据
     */
    private DataSet buildTotalRowData(DataSet result) {
        // Groups a copy so that result can still be used in the union afterwards.
        DataSet totalRowDataSet = result.copy();
        totalRowDataSet = totalRowDataSet.groupBy(new String[] { SUMMARY_ROW_INDEX, ORDER_FIELD_INDEX })
                .sum("order_amount")
                .sum("payable_amount")
                .sum("paid_amount")
                .sum("invoice_amount")
                .sum("unbilled_amount").finish();
        // 获取合计数据集字段及结构信息
        Field[] totalFields = totalRowDataSet.getRowMeta().getFields();
        // Column aliases are compared in upper case so the check does not depend on letter case.
        Set<String> totalExistFields = new HashSet<String>();
        // 收集合计数据集中的字段
        Stream.of(totalFields).forEach(v -> totalExistFields.add(v.getAlias().toUpperCase()));
        Field[] allFields = result.getRowMeta().getFields();
        // 重构合计行字段：此处必须选出union所需的列，不然union时会出现字段数不一致的情况
        List<String> groupSelectFields = Lists.newArrayListWithExpectedSize(32);
        // Mirrors the detail columns in order; columns missing from the grouped set become null.
        // For example, ID becomes "null as ID", ORDER_AMOUNT stays as the sum, SUMMARYTYPE becomes
        // "1 as SUMMARYTYPE" and INDEX keeps the server value.
        for (Field field : allFields) {
            String fieldName = field.getAlias().toUpperCase();
            String temp = fieldName;
            if (!totalExistFields.contains(fieldName)) {
                temp = "null as " + fieldName;
                if ("summarytype".equalsIgnoreCase(fieldName)) {
                    temp = "1 as " + fieldName;
                }
            }
            if ("server".equalsIgnoreCase(fieldName)) {
                // The server column of a total row shows a localized total label, while index
                // still holds the real server value for sorting.
                temp = ResManager.loadKDString("'合计' as ", "ErOrderBalanceReport_0", "fi-er-report", new Object[0]) + fieldName;
            }
            groupSelectFields.add(temp);
        }
        totalRowDataSet = totalRowDataSet
                .select(groupSelectFields.toArray(new String[groupSelectFields.size()]));

        return totalRowDataSet;
    }

    /**
     * 构建明细行数据
     */
    private DataSet buildDetailRowData(List<QFilter> invoiceFilterList, List<QFilter> orderBillFilterList,
            List<QFilter> checkingPayFilterList, List<QFilter> resultFilterList) {
        // 排除产品类型为2的订单
        orderBillFilterList.add(new QFilter("producttype", "!=", "2"));

        IErDao allOrderDao = ErDaoFactory.getInstance(RELATE_ENTITY_ALL_ORDER);
        // Rows come back with the columns of ALL_ORDER_SELECT_FIELD, which LEFT_SELECT_FIELD later
        // selects again by name.
        DataSet allOrderDataSet = allOrderDao.queryDataSet(this.getClass().getName(), ALL_ORDER_SELECT_FIELD,
                orderBillFilterList.toArray(new QFilter[orderBillFilterList.size()]));
        if (orderBillFilterList.size() > 0) {
            // 根据查出的订单收集关联的发票id和支付单id
            DataSet allOrderTemp = allOrderDataSet.copy();
            Set<Long> invoiceIds = new HashSet<Long>();

            Set<Long> checkingPaybillIds = new HashSet<Long>();
            allOrderTemp.iterator().forEachRemaining(v -> {
                // invoiceid is read as a string and parsed to Long; duplicate ids collapse in the
                // sets.
                invoiceIds.add(Long.valueOf(v.getString("invoiceid")));
                checkingPaybillIds.add(v.getLong("checkingpayid"));
            });

            // Restricts the invoice and pay bill queries to the rows linked to the orders found.
            invoiceFilterList.add(new QFilter("id", "in", invoiceIds));
            checkingPayFilterList.add(new QFilter("id", "in", checkingPaybillIds));
            // The copy is closed once it has been read; allOrderDataSet itself is still used in
            // the joins.
            allOrderTemp.close();
        }

        // 查询发票数据集对象
        IErDao invoiceOrderDao = ErDaoFactory.getInstance(RELATE_ENTITY_INVOICE_ORDER);
        DataSet invoiceOrderDataSet = invoiceOrderDao.queryDataSet(this.getClass().getName(),
                INVOICE_ORDER_SELECT_FIELD, invoiceFilterList.toArray(new QFilter[invoiceFilterList.size()]));

        // 拼接结果数据集的过滤条件
        StringBuilder resultFilter = new StringBuilder();
        // Each condition gets a leading " and "; the first one is removed later, so two filters A
        // and B give "A and B".
        resultFilterList.forEach(v -> {
            resultFilter.append(" and ");
            resultFilter.append(v);
        });

        // 查询支付单数据集对象
        IErDao checkingPayDao = ErDaoFactory.getInstance(RELATE_ENTITY_CHECKINGPAYBILL);
        // Only the pay bill number is needed, to fill paybillnum on each order.
        DataSet checkingPayDataSet = checkingPayDao.queryDataSet(this.getClass().getName(), "id,paybillnum",
                checkingPayFilterList.toArray(new QFilter[checkingPayFilterList.size()]));

        // A left join keeps orders without a pay bill; their paybillnum is null, so paid_amount
        // becomes 0.
        allOrderDataSet = allOrderDataSet.join(checkingPayDataSet, JoinType.LEFT).on("checkingpayid", "id")
                .select(LEFT_SELECT_FIELD, new String[] { "paybillnum" }).finish();

        // Orders without a matching invoice get null invoice columns, so invoice_amount becomes 0
        // and unbilled_amount equals totalamount.
        DataSet result = allOrderDataSet.join(invoiceOrderDataSet, JoinType.LEFT).on("invoiceid", "id")
                .select(MAIN_SELECT_FIELD, RIGHT_SELECT_FIELD).finish();

        if (resultFilterList.size() > 0) {
            // 按结果字段的条件过滤查询结果
            result = result.select(SELECT_FIELD.split(",")).filter(resultFilter.toString().replaceFirst(" and ", ""));
        } else {
            result = result.select(SELECT_FIELD.split(","));
        }

        return result;
    }

}
