/*
 * Produces the expense detail report data. Expense detail rows are loaded from the target entity
 * using the UI filters, limited to the organizations the user may see, and limited to in-order or
 * finished bill states. The rows are then grouped by the chosen statistical dimensions, the period
 * and the currency, with eight amount columns summed. query drives the flow: it calls getDataSet,
 * which relies on orgProcess and getSql, and then sumByGroup. For a tree display, buildtreeData
 * joins rows to the organization structure and arranges them by cost company; otherwise each
 * grouped row gets a flat pid, rowid and isgroupnode.
 */
package kd.fi.er.report.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.report.DetailReportQueryUtil;
import kd.fi.er.report.treerpt.RowWrap;
import kd.fi.er.report.treerpt.RowWrapGroup;
import kd.fi.er.report.treerpt.TreeQueryParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用明细report，添加数据范围过滤
 */
public class ExpenseDetailReportQuery extends AbstractReportListDataPlugin {

    private static Log logger = LogFactory.getLog(ExpenseDetailReportQuery.class);
    /**
     * Entity queried by default through getTargetEntity; a subclass can override that protected
     * method to read another entity.
     */
    private static String ER_EXPENSE_DETAILDATA = "er_expense_detaildata";

    @Override
    public DataSet query(ReportQueryParam qParam, Object obj) throws Throwable {
        TreeQueryParam treeQueryParam = new TreeQueryParam(qParam);
        FilterInfo filterInfo = qParam.getFilter();
        // The rows already carry the permission and bill-status filters here; grouping happens
        // afterwards.
        DataSet dataSet = this.getDataSet(this.getTargetEntity(), treeQueryParam, filterInfo);
        String[] groups = new String[0];
        FilterItemInfo filterItemInfo = filterInfo.getFilterItem("pstatisticaldimension");
        //校验 统计维度 只能用=或者in
        if (filterItemInfo != null) {
            // The dimension value arrives either as one String or as a List of Strings. Any other
            // type leaves groups empty, which ends in the empty-dimension exception below.
            if (filterItemInfo.getValue() instanceof String) {
                groups = new String[]{filterItemInfo.getValue().toString()};
            } else if (filterItemInfo.getValue() instanceof List) {
                groups = (String[]) ((List) filterItemInfo.getValue()).toArray(new String[0]);
            }
            List<String> in = Arrays.asList("IN", "=");
            String compareType = filterItemInfo.getCompareType();
            // Only equality or IN are accepted, because the values are used as group-by field
            // names and not as a row filter; any other operator throws.
            if (!in.contains(compareType)) {
                throw new KDBizException(ResManager.loadKDString("统计维度只支持\"等于\"、\"在...中\"等条件查询", "ExpenseDetailReportPlugin_10", "fi-er-report"));
            }
        }
        if (groups != null && groups.length != 0) {
            // 统计维度
            List<String> statisticaldimension = new ArrayList(Arrays.asList(groups));
            // 统计周期
            String pstatisticalperiod = "";
            // The period code maps 1 to year, 2 to quarter and 3 to yearmonth, each a column of
            // getSql. When the value is not a String, the period stays empty and sumByGroup fills
            // statisticalperiod with an empty string.
            if (filterInfo.getFilterItem("pstatisticalperiod").getValue() instanceof String) {
                pstatisticalperiod = (String) filterInfo.getFilterItem("pstatisticalperiod").getValue();
                if ("1".equals(pstatisticalperiod)) {
                    pstatisticalperiod = "year";
                } else if ("2".equals(pstatisticalperiod)) {
                    pstatisticalperiod = "quarter";
                } else if ("3".equals(pstatisticalperiod)) {
                    pstatisticalperiod = "yearmonth";
                }
                statisticaldimension.add(pstatisticalperiod);
            }
            RefObject<List<String>> refObject = new RefObject(new ArrayList(10));
            // 进行汇总
            dataSet = this.sumByGroup(dataSet, statisticaldimension, refObject, pstatisticalperiod);
            if (treeQueryParam.isLevelShow()) {
                dataSet = this.buildtreeData(dataSet, treeQueryParam);
                return dataSet;
            } else {
                // Example: dimensions company and expenseitem with period 2 leave
                // statisticaldimension as company, expenseitem, quarter, companynumber,
                // expenseitemnumber, currency. rowid is then the concatenation of those six
                // values, which matches each row's grouping key.
                String virtualIdExpr = String.format("concat(%1s)", StringUtils.join(statisticaldimension.toArray(), ","));
                // Every row becomes a root, with pid '0' and isgroupnode false.
                dataSet = dataSet.addFields(new String[]{"'0'", virtualIdExpr, "false"}, new String[]{"pid", "rowid", "isgroupnode"});
                return dataSet;
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("统计维度不允许为空", "ExpenseDetailReportPlugin_0", "fi-er-report", new Object[0]));
        }
    }

    /**
     * Builds the tree layout. Each joined row is extended with orgname, forgname, rowid, pid and
     * isgroupnode and handed to RowWrapGroup, and a DataSet is rebuilt from the rows it returns,
     * in that order.
     */
    private DataSet buildtreeData(DataSet rawData, TreeQueryParam treeQueryParam) {
        rawData = this.appendOrgInfo(rawData, treeQueryParam);
        RowMeta rowMeta = rawData.getRowMeta();
        int rawFieldCount = rowMeta.getFieldCount();
        Field[] newFields = new Field[rawFieldCount + 5];

        int i;
        for (i = 0; i < rawFieldCount; ++i) {
            newFields[i] = rowMeta.getField(i);
        }

        newFields[rawFieldCount] = new Field("orgname", DataType.StringType);
        newFields[rawFieldCount + 1] = new Field("forgname", DataType.StringType);
        newFields[rawFieldCount + 2] = new Field("rowid", DataType.StringType);
        newFields[rawFieldCount + 3] = new Field("pid", DataType.StringType);
        newFields[rawFieldCount + 4] = new Field("isgroupnode", DataType.BooleanType);
        RowMeta newMeta = new RowMeta(newFields);
        RowWrapGroup rowWrapGroup = new RowWrapGroup();
        Iterator iterator = rawData.iterator();
        int seq = 1;

        while (iterator.hasNext()) {
            // orgname, forgname, pid and isgroupnode are not set here and stay null in the array
            // passed to RowWrap.
            Object[] newRow = new Object[newFields.length];
            Row rawRow = (Row) iterator.next();

            for (i = 0; i < rawFieldCount; ++i) {
                newRow[i] = rawRow.get(i);
            }

            // rowid is a 1-based sequence over all input rows, so rows skipped below leave gaps in
            // the numbering.
            newRow[rawFieldCount + 2] = String.valueOf(seq);
            Long costcompany = rawRow.getLong("costcompany");
            String costCompanyNumber = rawRow.getString("number");
            // A null number means the left join in appendOrgInfo found no node for the cost
            // company in the chosen view, so the row is left out of the tree.
            if (costCompanyNumber != null) {
                rowWrapGroup.addRowWrap(new RowWrap(newRow, newMeta, rawRow.getBoolean("isleaf"), String.valueOf(seq), costcompany, rawRow.getLong("porgid"), rawRow.getString("longnumber"), rawRow.getString("pnumber"), costCompanyNumber));
            }

            ++seq;
        }

        List<RowWrap> list = rowWrapGroup.get();
        DataSetBuilder treeDataSetBuilder = Algo.create("fi.tree.expensedetail").createDataSetBuilder(newMeta);
        list.stream().forEach((v) -> {
            treeDataSetBuilder.append(v.getRowData());
        });
        return treeDataSetBuilder.build();
    }

    /**
     * Left-joins the grouped rows on costcompany to the organization structure nodes of the
     * selected view. This adds the parent id, parent number, leaf flag, long number and
     * organization number that buildtreeData needs.
     */
    private DataSet appendOrgInfo(DataSet oriDataSet, TreeQueryParam treeQueryParam) {
        String selectFields = "org orgid,parent porgid,parent.number pnumber,isleaf,longnumber,org.number number";
        Object value = treeQueryParam.getQueryParam().getFilter().getValue("orgview.id");
        // Without an orgview.id filter value the view defaults to 10L; the nodes come ordered by
        // level, ascending.
        DataSet orgDataSet = QueryServiceHelper.queryDataSet("TreeReportHelper.appendOrgInfo", "bos_org_structure", selectFields, new QFilter[]{(new QFilter("view.treetype", "=", "10")), (new QFilter("view", "=", value == null ? 10L : value))}, "level asc");

        try {
            oriDataSet = oriDataSet.join(orgDataSet, JoinType.LEFT).on("costcompany", "orgid").select(getDataSetCols(oriDataSet, new ArrayList<>()).toArray(new String[0]), new String[]{"porgid", "isleaf", "longnumber", "number", "pnumber"}).finish();
            return oriDataSet;
        } finally {
            if (orgDataSet != null) {
                orgDataSet.close();
            }

        }
    }

    /**
     * Returns the data set's field names in order, minus any listed in filterFields. appendOrgInfo
     * passes an empty list, so every original column survives the join.
     */
    public static List<String> getDataSetCols(DataSet ds, List<String> filterFields) {
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList(fields.length);
        Field[] fieldArray = fields;
        int fieldCount = fields.length;

        for (int index = 0; index < fieldCount; ++index) {
            Field field = fieldArray[index];
            if (!filterFields.contains(field.getName())) {
                list.add(field.getName());
            }
        }
        return list;
    }

    /**
     * Groups the rows by the fields in list, projects the result back onto the full original
     * column layout plus statisticalperiod, and sorts it. list is mutated by appending number
     * fields and currency, and refObject receives the final select list.
     */
    private DataSet sumByGroup(DataSet dataSet, List<String> list, RefObject<List<String>> refObject, String statisticalperiod) {
        DataSet totakDataSet = dataSet;
        //获取需要按编号分组排序的字段
        List<String> groupBysAndSort = new ArrayList<>(1);
        for (String s : list) {
            // Dimensions expenseitem, company and org also group by their number alias from getSql
            // (company adds companynumber), and these aliases are later used for sorting. Period
            // fields are excluded.
            if (!Arrays.asList("year", "quarter", "yearmonth").contains(s)
                    && Arrays.asList("expenseitem", "company", "org")
                    .contains(s)
            ) {
                groupBysAndSort.add(s + "number");
            }
        }
        list.addAll(groupBysAndSort);
        // Grouping by currency keeps amounts in different currencies in separate rows.
        list.add("currency");
        //分组
        GroupbyDataSet groupbyDataSet = totakDataSet.groupBy(list.toArray(new String[0])).
                sum("inorder").
                sum("finished").
                sum("inorder_notax").
                sum("finished_notax").
                sum("currapprove").
                sum("currtaxamt").
                sum("currapprovenotax").
                sum("entryamount");
        totakDataSet = groupbyDataSet.finish();

        //获取字段的交集
        Set<String> groupFieldsSet = new HashSet<>();
        // Aliases are upper-cased on both sides, so the membership check below ignores case.
        Stream.of(totakDataSet.getRowMeta().getFields()).forEach(record -> {
            groupFieldsSet.add(record.getAlias().toUpperCase());
        });
        //原生字段
        Field[] reportAllFields = dataSet.getRowMeta().getFields();
        List<String> groupSelectFields = Lists.newArrayListWithExpectedSize(32);
        for (Field field : reportAllFields) {
            String fieldName = field.getAlias().toUpperCase();
            String soleFields = fieldName;
            // Columns outside the grouping, such as applier or bizdate when grouping by company,
            // become null so that every original column still exists in the output.
            if (!groupFieldsSet.contains(fieldName)) {
                //不存在的时候，新生成一个字段
                soleFields = "null as " + fieldName;
            }
            // The period column is exposed a second time, e.g. QUARTER as statisticalperiod, so
            // the report reads a single column whichever period was chosen.
            if (statisticalperiod.equalsIgnoreCase(fieldName)) {
                //存在的时候
                groupSelectFields.add(fieldName + " as  statisticalperiod");
            }
            groupSelectFields.add(soleFields);
        }
        if (StringUtils.isEmpty(statisticalperiod)) {
            groupSelectFields.add("'' as  statisticalperiod");
        }
        refObject.getValue().addAll(groupSelectFields);

        //字段排序
        List<String> sortBy = new ArrayList<>(2);

        //添加固定到前列的数据
        sortBy.add("statisticalperiod desc");
        groupBysAndSort.stream().forEach(e -> sortBy.add(e + " desc"));
        // Orders the sort keys by the comparator's fixed ranks: statisticalperiod, then company,
        // org and expense item numbers, all descending. Example: statisticalperiod,
        // expenseitemnumber, companynumber becomes statisticalperiod, companynumber,
        // expenseitemnumber.
        sortBy.sort(new SortByFieldComparator());
        //字段排序
        totakDataSet = totakDataSet.select(groupSelectFields.toArray(new String[groupSelectFields.size()])).orderBy(sortBy.toArray(new String[0]));
        return totakDataSet;
    }

    /**
     * Ranks sort expressions by a fixed table. The static table is refilled with the same four
     * entries on each construction, and only those four expressions can be compared, since compare
     * subtracts their looked-up ranks.
     */
    private static class SortByFieldComparator implements Comparator {

        private static Map<String, Integer> sortByFields = new HashMap<>(8);

        private SortByFieldComparator() {
            sortByFields.put("statisticalperiod desc", 1);
            sortByFields.put("expenseitemnumber desc", 4);
            sortByFields.put("companynumber desc", 2);
            sortByFields.put("orgnumber desc", 3);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // A negative result puts o1 first, so lower ranks sort earlier.
            return sortByFields.get(o1) - sortByFields.get(o2);
        }
    }

    /**
     * Combines the UI filters, the permission filter from orgProcess and the in-order-or-finished
     * status filter, then selects getSql's columns from billType.
     */
    private DataSet getDataSet(String billType, TreeQueryParam treeQueryParam, FilterInfo filterInfo) {
        //通过UI上的条件过滤出基础的qfilters
        List<QFilter> qFilters = DetailReportQueryUtil.getQfilter(treeQueryParam.getQueryParam().getFilter());
        this.orgProcess(qFilters, treeQueryParam, filterInfo);
        qFilters.add(DetailReportQueryUtil.getInOrderStatus().or(DetailReportQueryUtil.getFinishedStatus()));
        return ORM.create().queryDataSet(this.getClass().getName() + "." + billType, billType, this.getSql(), qFilters.toArray(new QFilter[0]));
    }

    /**
     * Replaces a UI filter on the entity's permission dimension with one that is limited to the
     * organizations the user is permitted to see.
     */
    private void orgProcess(List<QFilter> qFilters, TreeQueryParam treeQueryParam, FilterInfo filterInfo) {
        Iterator<QFilter> iterator = qFilters.iterator();
        QFilter permQf = null;
        String permissionField = MetadataServiceHelper.getDataEntityType("er_expense_detail_query").getPermissionControlType().getDataDimensionField();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            String property = filter.getProperty();
            // A filter on company.id, costdept.id or costcompany.id is removed only when its field
            // is the permission dimension of er_expense_detail_query and it uses = or in. Its
            // values are intersected below instead of being kept as a separate filter.
            if (StringUtils.equalsAny(property, new CharSequence[]{"company.id", "costdept.id", "costcompany.id"}) &&
                    StringUtils.equals(permissionField, property.split("\\.")[0]) && StringUtils.equalsAny(filter.getCP(), new CharSequence[]{"=", "in"})) {
                permQf = filter;
                iterator.remove();
            }

        }

        //应用ID
        FilterItemInfo item = filterInfo.getFilterItem("appId");
        String appId = "em";//费控
        if (item != null) {
            // appId falls back to em when the appId item is absent or its value is empty.
            appId = StringUtils.defaultIfEmpty((String) item.getValue(), appId);
        }
        //费用明细查询有权限的公司
        Set<Long> orgIDs = ErPermissionServiceHelper.getOrgListWithPerm(appId, "er_expense_detail_query", "47150e89000000ac").stream().collect(Collectors.toSet());

        //取两者的交集
        if (permQf != null) {
            Object value = permQf.getValue();
            if (value instanceof Long) {
                value = Collections.singletonList((Long) value);
            }
            // Example: permitted organizations 100 and 200 with a UI filter costcompany.id = 100
            // leave only 100. A single Long value is first wrapped as a one-element list.
            orgIDs.retainAll((List<Long>) value);
        }

        //再过滤一次区分下组织查询的范围
        if (permissionField != null) {
            // The permitted set goes into the query whenever a permission field exists, even if no
            // UI organization filter was removed.
            qFilters.add(new QFilter(permissionField + ".id", "in", orgIDs));
        }
    }

    protected String getTargetEntity() {
        return ER_EXPENSE_DETAILDATA;
    }


    /**
     * Each status and encashamount pair falls into at most one of the two fragments. For example,
     * E counts as finished only when encashamount is 0, and as in-order when it is positive.
     */
    protected String getFinishedStatus(){
        return " (billstatus in ('G', 'I') and encashamount > 0 ) or (billstatus in ('E', 'I') and encashamount = 0 )";
    }

    protected String getInOrderStatus(){
        return " (billstatus in ('B', 'C', 'E', 'F') and encashamount > 0 ) or (billstatus in ('B', 'C') and encashamount = 0 )";
    }

    /**
     * Select list for getDataSet. The number aliases companynumber, orgnumber and
     * expenseitemnumber are what sumByGroup groups and sorts by. inorder and finished split
     * entryappamount by the status fragments, and the _notax pair splits curprice the same way,
     * with 0 otherwise.
     */
    protected String getSql(){
        return "company, org,  applier," +
                "bizdate, billstatus, currency, costcompany," +
                "costdept, applier.number as appliernumber, org.number as orgnumber, company.number as companynumber," +
                "costcompany.number as costcompanynumber, costdept.number as costdeptnumber, travelitem.number as travelitemnumber, " +
                "expenseitem.number as expenseitemnumber, stdproject.number as stdprojectnumber," +
                "travelitem, expenseitem, stdproject, year, quarter, yearmonth, ( case when " + this.getInOrderStatus() + "  then entryappamount  else 0 end ) as inorder, ( case when " + this.getFinishedStatus() + " then entryappamount  else 0 end ) as finished, ( case when " + this.getInOrderStatus() + "  then curprice  else 0 end ) as inorder_notax, ( case when " + this.getFinishedStatus() + " then curprice  else 0 end ) as finished_notax , entryappamount as currapprove , deductibletax as currtaxamt ,curprice as currapprovenotax,entryamount";
    }
}
