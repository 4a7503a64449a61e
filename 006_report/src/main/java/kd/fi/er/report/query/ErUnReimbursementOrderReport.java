/*
 * Builds the report of travel orders that have not yet been reimbursed: order rows matching the
 * user's filters and permissions are read, some vehicle orders are removed, and each row is
 * left-joined to its request bill and to an overtime setting so an aging value and an expiry flag
 * can be computed. query fills the two filter lists first, then builds the detail rows, then
 * derives one subtotal row per source book from the details and one grand total row from those
 * subtotals. Details and subtotals are sorted together so each subtotal follows its own book's
 * rows, and the grand total is appended last.
 */
package kd.fi.er.report.query;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅未报销单据报表
 * 展示未报销的单据数据明细，按源账簿生成小计，全局生成合计
 *
 */
public class ErUnReimbursementOrderReport extends AbstractReportListDataPlugin {

    /**
     * Entity read for the order rows, both in the first query and in the re-query after vehicle
     * orders are excluded.
     */
    private static final String RELATE_ENTITY_ALL_ORDER = "er_allorderbill";
    /**
     * Entity read for the request bills, matched to orders by their bill number.
     */
    private static final String RELATE_ENTITY_REQUEST_BILL = "er_tripreqbill";
    /**
     * Detail rows carry 0 here, subtotal rows 2 and the grand total 1, so sorting by index and
     * then this column puts each subtotal after the details of its book.
     */
    private static final String SUMMARY_TYPE = "summarytype";
    /**
     * 分组字段和汇总行行号字段
     */
    private static final String SUMMARY_ROW_INDEX = "sourcebookedname";

    /**
     * Copy of sourcebookedcode made during the first join; used as the sort key and as a subtotal
     * group key, and null on the grand total row.
     */
    private static final String ORDER_FIELD_INDEX = "index";

    // 差旅订单对象中的所有字段
    private static final String LEFT_SELECT_FIELDS = "id,sourcebookedid.number sourcebookedcode,sourcebookedid.name sourcebookedname,company.id companycol,expcommitcomnum.id expcommitcomcol,server servercol,operationtype operationtypecol,ordernum,happenddate happenddatecol,totalamount,currency.id currencycol,oabillnum,0 as summarytype,orderformid";
    /**
     * Columns kept from the order side of the request-bill join; the last entry duplicates the
     * book code into index.
     */
    private static final String[] LEFT_SELECT_ALIAS_FIELDS = new String[] {
            "id", "sourcebookedcode", "sourcebookedname", "companycol",
            "expcommitcomcol", "servercol", "operationtypecol", "ordernum", "happenddatecol",
            "totalamount", "currencycol", "oabillnum", "0 as summarytype","sourcebookedcode as index"
    };
    // 差旅订单对象中的所有字段+申请单字段
    private static final String[] LEFT_SELECT_RESULT_FIELDS = new String[] {
            "id", "sourcebookedcode", "sourcebookedname", "companycol",
            "expcommitcomcol", "servercol", "operationtypecol", "ordernum", "happenddatecol",
            "totalamount", "currencycol", "oabillnum", "summarytype","index","reqidcol","billno","orgcol","orgcolname","orgcolid"
    };

    // 需要的所有字段
    private static final String[] DATASET_SELECT_FIELDS = new String[] {
            "id", "sourcebookedcode", "sourcebookedname", "companycol",
            "expcommitcomcol", "servercol", "operationtypecol", "ordernum", "happenddatecol",
            "totalamount", "currencycol", "oabillnum", "summarytype","index", "reqidcol","billno","orgcol","orgcolname","orgcolid",
            "case when remindday is null THEN DATEDIF(Now(),DATEADD('Day',0,happenddatecol),'D') ELSE DATEDIF(Now(),DATEADD('Day',remindday,happenddatecol),'D') END billaging"
    };

    // 需要的所有字段+过期天数
    private static final String[] DATASET_SELECT_FIELDS2 = new String[] {
            "id", "sourcebookedcode", "sourcebookedname", "companycol",
            "expcommitcomcol", "servercol", "operationtypecol", "ordernum", "happenddatecol",
            "totalamount", "currencycol", "oabillnum", "summarytype","index", "reqidcol","billno","orgcol","orgcolname","orgcolid", "billaging",
            "case when billaging < 0 THEN 1 ELSE 0 END expireflag"
    };

    // 申请单对象中的所有字段
    private static final String RIGHT_SELECT_FIELDS = "id reqidcol,billno,org orgcol,org.name as orgcolname,org.id as orgcolid";
    /**
     * Split on commas to give the right-side column list of the request-bill join.
     */
    private static final String RIGHT_SELECT_ALIAS_FIELDS = "reqidcol,billno,orgcol,orgcolname,orgcolid";


    // 查询条件规则
    private void buildFilters(ReportQueryParam queryParam, List<QFilter> orderFilterList, List<QFilter> resultFilters){
        // Each filter item is routed by property name: org filters go to resultFilters because
        // orgcolname and orgcolid exist only after the join, and the rest are rewritten to
        // order-entity paths; items with other names are ignored.
        FilterInfo commonFilterInfo = queryParam.getFilter();
        commonFilterInfo.getFilterItems().forEach(filterItem -> {
            String propName = filterItem.getPropName();
            Object value = filterItem.getValue();
            String compareType = filterItem.getCompareType();
            // 差旅账套
            if ("filter_orgcol.name".equals(propName)){
                // Applied later as a text filter on the joined data set rather than in the order
                // query.
                resultFilters.add(new QFilter("orgcolname", compareType, value));
            } else if ("filter_orgcol.id".equals(propName)){
                resultFilters.add(new QFilter("orgcolid", compareType, value));
            } else if ("happenddate".equals(propName) || "company.id".equals(propName) || "company.name".equals(propName)) {
                // 发生日期｜成本中心
                orderFilterList.add(new QFilter(propName, compareType, value));
            } else if("filter_sourcebookedcode".equals(propName)){
                // 源账簿编号
                orderFilterList.add(new QFilter("sourcebookedid.number", compareType, value));
            } else if("filter_sourcebookedname".equals(propName)){
                // 源账簿名称
                orderFilterList.add(new QFilter("sourcebookedid.name", compareType, value));
            } else if("filter_expcommitcomcol.name".equals(propName)){
                // 费用承担公司名称
                orderFilterList.add(new QFilter("expcommitcomnum.name", compareType, value));
            } else if("filter_expcommitcomcol.id".equals(propName)){
                // 费用承担公司
                orderFilterList.add(new QFilter("expcommitcomnum.id", compareType, value));
            } else if("filter_servercol".equals(propName)){
                // 服务商
                orderFilterList.add(new QFilter("server", compareType, value));
            } else if("filter_operationtypecol".equals(propName)){
                // 业务类型
                orderFilterList.add(new QFilter("operationtype", compareType, value));
            } else if("filter_ordernum".equals(propName)){
                // Order number, passed through under the entity's own field name.
                orderFilterList.add(new QFilter("ordernum", compareType, value));
            } else if("filter_totalamount".equals(propName)){
                // 订单金额
                orderFilterList.add(new QFilter("totalamount", compareType, value));
            } else if("filter_oabillnum".equals(propName)){
                // 单据编号
                orderFilterList.add(new QFilter("oabillnum", compareType, value));
            }

        });
        // 没有填写成本中心，根据权限过滤
        if (commonFilterInfo.getFilterItems("company.id") == null) {
            // Only when getFilterItems for company.id returns null does the permission helper add
            // a company.id condition for er_not_reimbursed_bill to the order filters.
            ErPermissionServiceHelper.setOrgFilterByPerm(orderFilterList, "company.id", null, "er_not_reimbursed_bill",
                    null);
        }
    }

    /**
     * The steps must run in this order: the filter lists are filled before buildDetailRows reads
     * them, and the grand total is summed from the subtotal rows, so it equals the sum of all
     * details.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        // 查询条件
        List<QFilter> mainFilters = new ArrayList<>();
        List<QFilter> resultFilters = new ArrayList<>();
        // Fills both lists in place; nothing is returned.
        buildFilters(queryParam, mainFilters, resultFilters);
        // 基础数据集
        DataSet detailDataSet = buildDetailRows(mainFilters, resultFilters);
        // 构造小计行
        DataSet subTotalDataSet = buildSummaryRows(detailDataSet, ResManager.loadKDString("小计", "ErUnReimbursementOrderReport_0", "fi-er-report", new Object[]{}), "2", new String[]{SUMMARY_ROW_INDEX,ORDER_FIELD_INDEX});

        // 构造合计行
        DataSet totalDataSet = buildSummaryRows(subTotalDataSet,ResManager.loadKDString("合计","ErUnReimbursementOrderReport_1", "fi-er-report", new Object[]{}),"1", new String[]{});
        // For example, two details of book A (index A, type 0) and its subtotal (index A, type 2)
        // sort as detail, detail, subtotal; the total is unioned after the sort, so it is not
        // sorted among them.
        return detailDataSet.union(subTotalDataSet).orderBy(new String[]{ORDER_FIELD_INDEX,SUMMARY_TYPE}).union(totalDataSet);
    }

    /**
     * 生成汇总行：按源账簿生成小计，全局生成合计。（小计合计逻辑相同，生成后进行union）
     *
     * @param detail    数据明细
     * @param summaryName   小计/合计
     * @param summaryType   汇总类型区分（小计/合计）
     * @param groupBy   分组依据字段
     * @return 汇总行数据集
     */
    private DataSet buildSummaryRows(DataSet detail, String summaryName, String summaryType , String[] groupBy) {
        // Works on a copy because the caller still unions detail itself. An empty groupBy
        // collapses all rows into a single total row.
        DataSet totalRowDataSet = detail.copy();
        totalRowDataSet = totalRowDataSet.groupBy(groupBy).sum(ReportConstant.TOTAL_AMOUNT).finish();
        // After grouping, only the group fields and the summed totalamount remain; the rest of
        // this method rebuilds the detail's full column list so the rows can be unioned.
        Field[] totalFields = totalRowDataSet.getRowMeta().getFields();
        Set<String> totalExistFields = new HashSet<>();
        // Aliases are compared in upper case so a name match does not depend on case.
        Stream.of(totalFields).forEach(totalField -> totalExistFields.add(totalField.getAlias().toUpperCase()));
        Field[] allFields = detail.getRowMeta().getFields();
        List<String> groupSelectFields = Lists.newArrayListWithExpectedSize(32);
        for (Field field : allFields) {
            String fieldName = field.getAlias().toUpperCase();
            String temp = fieldName;
            // A column missing from the grouped result becomes null, except summarytype, which
            // takes the given type. For a subtotal, INDEX and TOTALAMOUNT are kept and SUMMARYTYPE
            // becomes 2; for the grand total only TOTALAMOUNT is kept, so INDEX becomes null.
            if (!totalExistFields.contains(fieldName)) {
                temp = "null as " + fieldName;
                if (SUMMARY_TYPE.equalsIgnoreCase(fieldName)) {
                    // summaryType is inserted unquoted, so it is written as a numeric literal.
                    temp = String.format("%s as %s", summaryType, fieldName);
                }
            }
            // 给分组序号字段赋值小计或合计汉字标识
            if (SUMMARY_ROW_INDEX.equalsIgnoreCase(fieldName)) {
                // The label replaces the book name even when that column is a group field, so the
                // row shows the subtotal or total label in that column.
                temp = String.format("'%s' as %s", summaryName, fieldName);
            }
            groupSelectFields.add(temp);
        }
        // Columns are selected in the detail's order, which keeps the later unions aligned column
        // by column.
        totalRowDataSet = totalRowDataSet.select(groupSelectFields.toArray(new String[groupSelectFields.size()]));
        return totalRowDataSet;
    }

    /**
     * 构造数据集
     *
     * @param mainFilters       差旅订单对象筛选条件
     * @param resultFilters     申请单组织筛选条件
     * @return  构造后的数据集
     */
    private DataSet buildDetailRows(List<QFilter> mainFilters, List<QFilter> resultFilters) {
        // These fixed conditions go into the caller's list, so they also apply when
        // removeVehicleBills re-runs the order query with the same list.
        mainFilters.add(new QFilter("isapprove", "=", "0"));
        mainFilters.add(new QFilter("isreimburse", "=", "0"));
        mainFilters.add(new QFilter("happenddate", "is not null",null));
        // 排除产品类型为2的订单
        mainFilters.add(new QFilter("producttype", "!=","2"));

        // 0. 差旅订单数据集过滤金额为0的数据
        mainFilters.add(new QFilter("totalamount", "!=", BigDecimal.ZERO));
        // 1.获取差旅订单对象数据集
        DataSet mainDataSet = ErDaoFactory.getInstance(RELATE_ENTITY_ALL_ORDER).queryDataSet(this.getClass().getName(), LEFT_SELECT_FIELDS, mainFilters.toArray(new QFilter[mainFilters.size()]));


        // Collects the bill numbers of the remaining orders so that only matching request bills
        // are read.
        Set<String> billNOs = new HashSet<>();

        // 2.剔除车辆类型为2、3、4的用车订单
        mainDataSet = removeVehicleBills(mainDataSet, mainFilters);
        List<QFilter> billFilters = new ArrayList<>();
        // 3.获取差旅订单对应的申请单对象数据集
        if (!mainFilters.isEmpty()){
            // Iterates a copy rather than mainDataSet itself, which is still needed for the join
            // below; the copy is closed once the bill numbers are read.
            DataSet mainDataSetCopy = mainDataSet.copy();
            mainDataSetCopy.iterator().forEachRemaining(row -> {
                billNOs.add(row.getString(ReportConstant.OA_BILL_NUM));
            });
            billFilters.add(new QFilter("billno", "in", billNOs));
            mainDataSetCopy.close();
        }
        // The request bills are then left-joined on oabillnum = billno, so orders with no matching
        // request bill keep null request columns.
        DataSet requestDataSet = ErDaoFactory.getInstance(RELATE_ENTITY_REQUEST_BILL).queryDataSet(this.getClass().getName(), RIGHT_SELECT_FIELDS, billFilters.toArray(new QFilter[billFilters.size()]));

        // 4.差旅订单对象关联申请单对象
        DataSet orderbillAndReqbillDataset = mainDataSet.join(requestDataSet, JoinType.LEFT).on(ReportConstant.OA_BILL_NUM, "billno")
                .select(LEFT_SELECT_ALIAS_FIELDS, RIGHT_SELECT_ALIAS_FIELDS.split(",")).finish();
        // 5.关联过期天数设置
        DataSet overTimesDataset = ErDaoFactory.getInstance("er_overtime_setting").queryDataSet(this.getClass().getName(), "isp,servicetype,remindday", null);
        // Left join on provider and business type; rows with no matching overtime setting get a
        // null remindday.
        DataSet resultDataset = orderbillAndReqbillDataset.join(overTimesDataset, JoinType.LEFT)
                .on(ReportConstant.SERVER_COL, "isp")
                .on(ReportConstant.OPERATION_TYPE_COL, "servicetype")
                .select(LEFT_SELECT_RESULT_FIELDS, new String[]{"remindday"}).finish();
        // 6.按照报表格式重新构造数据行
        resultDataset = resultDataset.select(DATASET_SELECT_FIELDS);
        // billaging is defined by the previous select, so expireflag can refer to it only in a
        // second select. billaging is the day difference between now and happenddate plus
        // remindday, with a null remindday counted as 0 days, and expireflag is 1 when billaging
        // is below zero.
        resultDataset = resultDataset.select(DATASET_SELECT_FIELDS2);
        // The conditions are joined into one expression; for example two filters give " and f1 and
        // f2", and replaceFirst strips the leading " and " to leave "f1 and f2".
        StringBuilder resultFilter = new StringBuilder();
        resultFilters.forEach(filter -> {
            resultFilter.append(" and ");
            resultFilter.append(filter);
        });
        // With no org conditions the joined rows are returned unfiltered.
        if (!resultFilters.isEmpty()){
            resultDataset = resultDataset.filter(resultFilter.toString().replaceFirst(" and ",""));
        }
        return resultDataset;
    }

    /**
     * 项目常量类
     */
    private static class ReportConstant {
        /**
         * 源账簿编号
         */
        public static final String SOURCE_BOOKED_CODE = "sourcebookedcode";

        /**
         * 源账簿名称
         */
        public static final String SOURCE_BOOKED_NAME = "sourcebookedname";

        /**
         * 差旅账套
         */
        public static final String ORG_COL = "orgcol";

        /**
         * 成本中心
         */
        public static final String COMPANY_COL = "companycol";

        /**
         * 服务商
         */
        public static final String SERVER_COL = "servercol";

        /**
         * 业务类型
         */
        public static final String OPERATION_TYPE_COL = "operationtypecol";

        /**
         * 订单号
         */
        public static final String ORDER_NUM = "ordernum";

        /**
         * 订单日期
         */
        public static final String HAPPENDDATE_COL = "happenddatecol";

        /**
         * 订单金额
         */
        public static final String TOTAL_AMOUNT = "totalamount";

        /**
         * 单据编号
         */
        public static final String OA_BILL_NUM = "oabillnum";

        /**
         * 用于标识小计合计
         */
        public static final String SUMMARY_TYPE = "summarytype";


    }

    /**
     * 根据订单号剔除车辆类型为2、3、4的用车订单
     */
    private DataSet removeVehicleBills(DataSet mainDataSet, List<QFilter> mainFilters) {
        // Iterates a copy so that mainDataSet can still be returned unchanged when there is
        // nothing to remove.
        DataSet copy = mainDataSet.copy();
        Iterator<Row> iterator = copy.iterator();
        Set<String> vehicleOrderNumSet = new HashSet<>();
        while (iterator.hasNext()){
            Row row = iterator.next();
            String orderFormId = row.getString("orderformid");
            // 不是用车订单
            if (!StringUtils.equals(orderFormId, "er_vehiclebill")){
                continue;
            }
            vehicleOrderNumSet.add(row.getString("ordernum"));
        }
        DynamicObjectCollection vehicleBills = QueryServiceHelper.query("er_vehiclebill", "id,vehicletype,ordernum", new QFilter[]{new QFilter("ordernum", "in", vehicleOrderNumSet)});
        // Of those vehicle bills, only the ones with vehicletype 2, 3 or 4 are excluded.
        Set<String> removeOrderNumSet = vehicleBills.stream().filter(dynamicObject -> Lists.newArrayList("2", "3", "4").contains(dynamicObject.getString("vehicletype"))).map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toSet());
        // When there is something to remove, the exclusion is added to the caller's list and the
        // order query is run again with all conditions; otherwise the original data set is
        // returned and mainFilters is left unchanged.
        if (removeOrderNumSet.size() > 0){
            mainFilters.add(new QFilter("ordernum", "not in", removeOrderNumSet));
            return ErDaoFactory.getInstance(RELATE_ENTITY_ALL_ORDER).queryDataSet(this.getClass().getName(), LEFT_SELECT_FIELDS, mainFilters.toArray(new QFilter[mainFilters.size()]));
        }
        return mainDataSet;

    }
}
