/*
 * Builds an invoice report across several bill types in parallel and appends one total row. query
 * reads the selected bill types, loads the user's org permission into instance fields, then
 * submits one BillTypeTask per type to a five-thread pool. Each task asks InvoiceDataSetFactory
 * for that type's data and returns its rows as plain arrays. The main thread waits on each future
 * in submission order, unions the rebuilt data sets, sorts them by invoice date and appends
 * getSumType's row. queryOrgPerm must run before submission because getDataSet reads those fields.
 */
package kd.fi.er.report.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.report.invoice.service.InvoiceDataSetFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询
 */
public class ErInvoiceInfoReportQuery extends AbstractReportListDataPlugin {

    private static Log logger = LogFactory.getLog(ErInvoiceInfoReportQuery.class);

    /**
     * Holds the five bill types searched when the filter names none; getSelBillType also treats it
     * as the full set for "<>" filters.
     */
    protected static List<String> billTypeList = Lists.newArrayList();
    private Map<String, Set<Long>> permOrgMap = new HashMap<>();
    private boolean hasAllOrgPerm = false;

    static {
        billTypeList.add("er_dailyreimbursebill");
        billTypeList.add("er_tripreimbursebill");
        billTypeList.add("er_invoiceorderbill");
        billTypeList.add("er_publicreimbursebill");
        billTypeList.add("er_checkingpaybill");
    }

    /**
     * Shared by all instances and fixed at five threads, so at most five bill types are queried at
     * once.
     */
    private static final ThreadPool THREAD_POOL =
            ThreadPools.newFixedThreadPool(ErInvoiceInfoReportQuery.class.getName(), 5);

    /**
     * Runs on a pool thread and deserializes its own FilterInfo from the Base64 string, so tasks
     * never share the caller's filter object.
     */
    private class BillTypeTask implements Callable<Tuple<RowMeta, List<Object[]>>> {

        private String billtype;
        private String filterInfoStr;

        public BillTypeTask(String billtype, String filterInfoStr) {
            this.billtype = billtype;
            this.filterInfoStr = filterInfoStr;
        }

        @Override
        public Tuple<RowMeta, List<Object[]>> call() {
            FilterInfo filterInfo = (FilterInfo) SerializationUtils.deSerializeFromBase64(filterInfoStr);
            DataSet dataSet = getDataSet(billtype, filterInfo);
            RowMeta rowMeta = dataSet.getRowMeta();
            String[] fieldNames = rowMeta.getFieldNames();
            List<Object[]> rowLst = new ArrayList<>();
            // Copies each row into an Object[] in RowMeta field order, so the main thread can
            // rebuild a data set with the same meta.
            for (Row row : dataSet) {
                Object[] arr = new Object[fieldNames.length];
                int i = 0;
                for (String fieldName : fieldNames) {
                    arr[i] = row.get(fieldName);
                    i++;
                }
                rowLst.add(arr);
            }
            return new Tuple(rowMeta, rowLst);
        }
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
        DataSet dataSet = null;
        FilterInfo filterInfo = queryParam.getFilter();
        List<String> selectBillTypes = getSelBillType(filterInfo.getFilterItem("custombilltype"));
        Iterator<String> iterator = selectBillTypes.iterator();
        List<Future<Tuple<RowMeta, List<Object[]>>>> futureLst = Lists.newArrayListWithExpectedSize(8);
        String filterInfoStr = SerializationUtils.serializeToBase64(filterInfo);
        RequestContext requestContext = RequestContext.get();
        queryOrgPerm(filterInfo);
        while (iterator.hasNext()) {
            String billtype = iterator.next();
            BillTypeTask task = new BillTypeTask(billtype, filterInfoStr);
            // The caller's RequestContext is passed along with each submitted task.
            futureLst.add(THREAD_POOL.submit(task, requestContext));
        }
        logger.info("ErInvoiceInfoReportQuery 主线程 结束 futureLst.size:" + futureLst.size());

        // 阻塞等待 发票查询结果
        for (Future<Tuple<RowMeta, List<Object[]>>> future : futureLst) {
            // get blocks until that bill type finishes and rethrows any task failure wrapped in
            // ExecutionException.
            Tuple<RowMeta, List<Object[]>> tuple = future.get();
            Algo algo = Algo.create(this.getClass().getName());
            DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(tuple.item1);
            for (Object[] row : tuple.item2){
                dataSetBuilder.append(row);
            }
            DataSet ds = dataSetBuilder.build();
            dataSet = unionDataSet(dataSet, ds);
        }
        logger.info("ErInvoiceInfoReportQuery 主线程 for(Future) 结束");
        // dataSet stays null when no bill type was selected, and then query returns null.
        if (dataSet != null) {
            DataSet sumSet = getSumType(dataSet);
            // Detail rows are sorted by invoiceDate descending, and the single total row is
            // unioned after them.
            DataSet union = dataSet.orderBy(new String[]{"invoiceDate desc"}).union(sumSet);
            logger.info("ErInvoiceInfoReportQuery 主线程 orderBy 结束");
            return union;
        }
        return null;
    }

    /**
     * 查询页面应有的组织权限
     *
     * @param filterInfo
     */
    private void queryOrgPerm(FilterInfo filterInfo) {
        // A blank appId falls back to "em", and the permission result is stored under that appId.
        // The all-orgs flag is only ever set, never cleared.
        FilterItemInfo appFilter = filterInfo.getFilterItem("appId");
        String appId = (String) appFilter.getValue();
        appId = StringUtils.isBlank(appId) ? "em" : appId;
        HasPermOrgResult permResult = PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID(),
                appId, "er_invoiceinfo_query", "47150e89000000ac");
        if (permResult.hasAllOrgPerm()) {
            this.hasAllOrgPerm = true;
        }
        permOrgMap.put(appId, new HashSet<>(permResult.getHasPermOrgs()));
    }

    /**
     * Sums totalamount, taxamount_invoice, count and offsetamount over all rows and keeps the
     * minimum currency, giving a one-row set. That row is then projected into the full report
     * layout. Each report field absent from the totals becomes null, so invoiceDate becomes "null
     * as INVOICEDATE". The exceptions are invoicetype, which becomes '999', and summarytype, which
     * becomes integer 1.
     */
    private DataSet getSumType(DataSet dataSet) {
        // Grouping runs on a copy; query still sorts and unions the original afterwards.
        DataSet totakDataSet = dataSet.copy();
        totakDataSet = totakDataSet.groupBy(null).sum("totalamount").sum("taxamount_invoice").sum("count").sum("offsetamount").min("currency").finish();
        Field[] group_field = totakDataSet.getRowMeta().getFields();
        Set<String> group_fields = new HashSet<>();
        Stream.of(group_field).forEach(record -> {
            // Aliases are upper-cased, and so are the report field names below, so the membership
            // check ignores case.
            group_fields.add(record.getAlias().toUpperCase());
        });
        Field[] reportAllFields = dataSet.getRowMeta().getFields();
        List<String> group_select_fields = Lists.newArrayListWithExpectedSize(32);
        for (Field field : reportAllFields) {
            String fieldName = field.getAlias().toUpperCase();
            String emptyField = fieldName;
            if (!group_fields.contains(fieldName) && !"currency".equals(fieldName)) {
                emptyField = "null as " + fieldName;
                if ("invoicetype".equalsIgnoreCase(fieldName)) {
                    emptyField = "'999' as " + fieldName;
                }
                if ("summarytype".equalsIgnoreCase(fieldName)) {
                    emptyField = String.format("cast(1 as integer) as %s", fieldName);
                }
            }
            group_select_fields.add(emptyField);
        }
        // 投影出dataSet的字段
        return totakDataSet.select(group_select_fields.toArray(new String[group_select_fields.size()]));
    }

    /**
     * The first data set starts the union, and each later one is appended to it.
     */
    private DataSet unionDataSet(DataSet dataSet, DataSet unionDataSet) {
        if (dataSet == null) {
            return unionDataSet;
        }
        return dataSet.union(unionDataSet);
    }

    /***
     * 按单据类型获取发票数据集
     * @param billType
     * @param filterInfo
     * @return
     */
    protected DataSet getDataSet(String billType, FilterInfo filterInfo) {
        // With all-org permission, the factory receives null instead of the permission map.
        return InvoiceDataSetFactory.getInstance(billType, hasAllOrgPerm ? null : permOrgMap).getDataSet(filterInfo);
    }

    /**
     * 获取发票查询条件的单据类型
     *
     * @param filterItem
     * @return
     */
    private List<String> getSelBillType(FilterItemInfo filterItem) {
        if (filterItem != null) {
            // 单据类型 包含 <>，则另外判断
            if ("<>".equals(filterItem.getCompareType())) {
                List<String> res = new ArrayList<>(billTypeList);
                res.remove(filterItem.getValue());
                return res;
            } else if (filterItem.getValue() instanceof String) {
                List<String> retList = Lists.newArrayList();
                retList.add((String) filterItem.getValue());
                return retList;
            }
            return (List<String>) filterItem.getValue();
        }

        return billTypeList;
    }
}
