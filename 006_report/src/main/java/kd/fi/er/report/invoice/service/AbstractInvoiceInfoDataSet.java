/*
 * Builds the invoice report rows for one bill type by merging invoice records already stored in
 * er_invoiceinforptbill with invoice entries read directly from the bills, then attaching
 * accounting voucher data. getDataSet drives the flow: it reads history rows, inner-joins them to
 * their bills, and unions them with the live bill rows, which exclude every bill number already
 * found in history. It then joins the result to vouchers found through ai_daptracker and
 * gl_voucher, and for bill types with a vouchercode property it fills missing voucher columns from
 * the bill itself. Every filter comes from report items named "custom..." through getQFilter, and
 * these are combined with OR when the filter text contains "is null", otherwise with AND.
 * permOrgMap restricts cost companies to permitted organisations, and null means no restriction.
 */
package kd.fi.er.report.invoice.service;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.report.invoice.service.util.InvoiceRptSQL;

import org.apache.commons.lang3.StringUtils;

/**
 * 抽象的基类统计查询数据
 */
public abstract class AbstractInvoiceInfoDataSet {

    /**
     * Passed as the first argument to every queryDataSet call in this class.
     */
    public final static String algoKey = "kd.fi.er.report.invoice.service.dataset";

    private static Log logger = LogFactory.getLog(AbstractInvoiceInfoDataSet.class);

    /**
     * 单据类型
     */
    private String billType;

    /**
     * Maps an appId to the organisation ids the user may query; getMainOrgFilter reads it, and a
     * null map means no organisation restriction is applied.
     */
    private Map<String, Set<Long>> permOrgMap = null;

    /**
     * Leaves permOrgMap null, so getMainOrgFilter falls back to the always-true 1=1 condition
     * whenever no cost company is chosen.
     */
    @Deprecated
    protected AbstractInvoiceInfoDataSet(String billType) {
        this.billType = billType;
    }

    protected AbstractInvoiceInfoDataSet(String billType, Map<String, Set<Long>> permOrgMap) {
        this.billType = billType;
        this.permOrgMap = permOrgMap;
    }

    public DataSet getDataSet(FilterInfo filterInfo) {
        logger.info("报表查询 getDataSet 执行 " + getBillType() + " 开始");
        // Besides the user's criteria, this list holds billtype = this bill type, and it holds
        // 1!=1 when a criterion refers to a field the history table lacks, which empties the
        // history side.
        List<QFilter> historyInvoiceInfoFilter = getHistoryInfoFilter(filterInfo, getBillType());

        DataSet historyInvoiceInfoSet = QueryServiceHelper.queryDataSet(algoKey, "er_invoiceinforptbill",
                getHistoryInvoiceSelectFieldsSQL(), historyInvoiceInfoFilter.toArray(new QFilter[] {}), null);

        // Every occurrence of the text billtype in the select list becomes a constant column, e.g.
        // with billType er_tripreimbursebill it reads 'er_tripreimbursebill' as billtype, so rows
        // from both sources carry their bill type.
        String billSelectSQL = getHistoryBillSelectFieldsSQL()//
                .replace("billtype", String.format("'%s' as billtype", billType));

        // 已经关联过的发票对应的单据
        Object[] historyBills = mapValCollects2List(historyInvoiceInfoSet, "excelbillno");
        // historyBills holds the excelbillno of each history row, duplicates and nulls included;
        // with no history rows it is an empty array, and getMainDataSet reuses it for its "not in"
        // filter.
        QFilter billNoFilter = new QFilter("billno", "in", historyBills);
        List<QFilter> historyBillInfoFilters = getHistoryBillInfoFilter(filterInfo);
        // Restricts the bill query to bills referenced by history, on top of the organisation and
        // common bill filters.
        addList(historyBillInfoFilters, billNoFilter);

        DataSet historyBillDataSet = QueryServiceHelper.queryDataSet(algoKey, billType, billSelectSQL,
                historyBillInfoFilters.toArray(new QFilter[] {}), null);

        // The inner join drops history rows whose bill does not pass the bill filters; projecting
        // to InvoiceRptSQL.joinSelectFields gives the same columns as getMainDataSet, which the
        // union below relies on.
        DataSet historyDataSet = historyInvoiceInfoSet.join(historyBillDataSet, JoinType.INNER)//
                .on("excelbillno", "billno")//
                .select(InvoiceRptSQL.joinSelectFields) //
                .finish();

        // Bills already in historyBills are excluded here, so each bill number reaches the union
        // from only one of the two sources.
        DataSet mainDataSet = getMainDataSet(filterInfo, historyBills);

        DataSet result = historyDataSet.union(mainDataSet);

        // Voucher rows are looked up by the id column of the merged rows, so they must be built
        // after the union.
        DataSet dapDataSet = getDapDataSet(filterInfo, result);

        // The column list is taken before the voucher join, so the joined output has exactly these
        // columns plus the six voucher columns selected below.
        List<String> fields = Stream.of(result.getRowMeta().getFields()).map(Field::getName)
                .collect(Collectors.toList());

        // LEFT keeps report rows that have no voucher; with voucher criteria under AND logic the
        // join becomes RIGHT, so rows without a matching filtered voucher drop out.
        JoinType dapJoinType = JoinType.LEFT;
        if ((!getDapFilter(filterInfo).isEmpty()) && (!orLogic(filterInfo))) {
            dapJoinType = JoinType.RIGHT;
        }

        DataSet finish = result.join(dapDataSet, dapJoinType)//
                .on("id", "sourcebillid")//
                .select(fields.toArray(new String[] {}),//
                        new String[] {"voucherdate", "vouchercode", "vouchertype", "vouchercreator", "voucherid",
                                "voucherinfo"})//
                .finish();

        // 按发票来源过滤
        QFilter invoiceItemQF = getQFilter(filterInfo, "custominvoicefrom", "invoicefrom");
        // Invoice source is filtered only after the voucher join, as an expression built from the
        // QFilter's text on the finished dataset.
        if (invoiceItemQF != null) {
            finish = finish.filter(invoiceItemQF.toString());
        }

        // 单据上存在凭证编号字段时
        if (existExt()) {
            // 然后关联出凭证
            // 1。vouchercode 有值的就算出来了
            DataSet ret1 = finish.copy().filter("vouchercode is not null");

            // 2。vouchercode为空的，从单据本身取凭证信息
            DataSet ret2 = finish.filter("vouchercode is null");
            // Rows without a voucher code are matched by bill id (id to fid) against the bill's
            // own voucher date and code, and the union with ret1 restores the full set; this
            // branch returns before the closing log line.
            DataSet dapDataSetByBill = getDapDataSetByBillInfo(filterInfo, ret2);
            return ret1.union(ret2.join(dapDataSetByBill, JoinType.LEFT)//
                    .on("id", "fid")//
                    .select(fields.toArray(new String[] {}),//
                            new String[] {"voucherdate", "vouchercode", "vouchertype", "vouchercreator", "voucherid",
                                    "voucherinfo"})//
                    .finish());
        }

        logger.info("报表查询 getDataSet 执行 " + getBillType() + " 结束");
        return finish;
    }
    
    /**
     * True when the bill entity's metadata declares a vouchercode property, which decides whether
     * getDataSet takes the voucher fallback from the bill.
     */
    private boolean existExt( ) {
    	return MetadataServiceHelper.getDataEntityType(billType).getProperty("vouchercode")!=null;
    }

    /**
     * Returns one row per matching bill, with voucherid, vouchertype and vouchercreator fixed to 0
     * and voucherinfo to a blank, so the columns line up with getDapDataSet's output.
     */
    private DataSet getDapDataSetByBillInfo(FilterInfo filterInfo, DataSet resultDataSet) {
        DataSet filterDs = resultDataSet.copy();
        Object[] ids = mapValCollects2List(filterDs, "id");

        // 单据id取别名fid，用于关联
        return QueryServiceHelper.queryDataSet(algoKey, billType,
                "id as fid,to_char(voucherdate,'yyyy-MM-dd') as voucherdate,vouchercode, 0 as voucherid,"
                        + " 0 as vouchertype, 0 as vouchercreator, ' ' as voucherinfo",
                new QFilter[] {new QFilter("id", "in", ids)}, null);
    }

    /**
     * Looks up vouchers in two steps: ai_daptracker links source bill ids to voucher ids, and
     * gl_voucher is then read for those ids with the user's voucher criteria applied on top.
     */
    private DataSet getDapDataSet(FilterInfo filterInfo, DataSet resultDataSet) {
        Object[] ids = mapValCollects2List(resultDataSet, "id");
        List<QFilter> dapFilter = getDapFilter(filterInfo);
        DataSet relationDs = QueryServiceHelper.queryDataSet(algoKey, "ai_daptracker",
                "sourcebillid,voucherid", new QFilter[] {new QFilter("sourcebillid", "in", ids)}, null);

        Object[] voucherIds = mapValCollects2List(relationDs, "voucherid");
        // getDapFilter returns a new list on each call, so adding the id condition here does not
        // affect the emptiness check in getDataSet.
        dapFilter.add(new QFilter("id", "in", voucherIds));

        DataSet voucherDs = QueryServiceHelper.queryDataSet(algoKey, "gl_voucher",//
                "billno, to_char(bookeddate,'yyyy-MM-dd') as voucherdate,id," + //
                        "vouchertype.id,vouchertype.name," + //
                        "creator.id,creator.name", //
                dapFilter.toArray(new QFilter[] {}), null);

        // voucherinfo joins the voucher type name, voucher number and creator name with hyphens,
        // e.g. type T, number 0012, creator C gives T-0012-C.
        JoinDataSet result = relationDs.join(voucherDs)//
                .on("voucherid", "id")//
                .select(new String[] {"sourcebillid", "voucherid",//
                        "billno as vouchercode", //
                        "vouchertype.id as vouchertype", //
                        "creator.id as vouchercreator", //
                        "voucherdate", //
                        "vouchertype.name + '-'"
                                + "+ billno +'-' "//
                                + "+creator.name as voucherinfo" //
                });

        return result.finish();
    }

    /**
     * Maps the report's voucher criteria onto gl_voucher fields; for the two .id criteria
     * getQFilter falls back to the matching .name criterion when no id was chosen.
     */
    private List<QFilter> getDapFilter(FilterInfo filterInfo) {
        List<QFilter> list = Lists.newArrayList();
        // 凭证编号
        addList(list, getQFilter(filterInfo, "customvouchercode", "billno"));
        // 凭证日期
        addList(list, getQFilter(filterInfo, "customvoucherdate", "bookeddate"));
        // 凭证字
        addList(list, getQFilter(filterInfo, "customvouchertype.id", "vouchertype.id"));
        // 凭证制单人
        addList(list, getQFilter(filterInfo, "customvouchercreator.id", "creator.id"));

        return list;
    }

    /**
     * 用于查历史记录中的单据条件
     */
    protected List<QFilter> getHistoryBillInfoFilter(FilterInfo filterInfo) {
        // Applied only to the bill query that joins history rows, and carries the organisation
        // criteria plus the shared bill criteria.
        List<QFilter> list = Lists.newArrayList();
        // 组织
        addList(list, getQFilter(filterInfo, "customorg.id", "org.id"));
        addList(list, getQFilter(filterInfo, "customorg.name", "org.name"));
        addBillCommonFilter(filterInfo, list);
        return list;
    }

    /**
     * Shared by the history bill query and the main query, so both sides of the union obey the
     * same bill-level criteria.
     */
    protected void addBillCommonFilter(FilterInfo filterInfo, List<QFilter> list) {
        // 成本承担公司
        addList(list, getMainOrgFilter(filterInfo, "customcostcompany.id", "costcompany.id"));
        // 付款公司
        addList(list, getQFilter(filterInfo, "customcompany.id", "company.id"));
        // 报销单单号
        addList(list, getQFilter(filterInfo, "custombillno", "billno"));
        // 单据日期
        addList(list, getQFilter(filterInfo, "custombizdate", "bizdate"));
        // 审核日期
        addList(list, getQFilter(filterInfo, "customauditdate", "auditdate"));
        // 提交人
        addList(list, getQFilter(filterInfo, "customapplier.id", "applier.id"));
        // 单据状态
        addList(list, getQFilter(filterInfo, "custombillstatus", "billstatus"));
    }

    /**
     * An explicit criterion wins; otherwise the result is 1=1 when permOrgMap is null, or an "in"
     * over the permitted organisations for the appId filter item, where a blank appId counts as
     * "em" and an unknown appId gives an empty set.
     */
    protected QFilter getMainOrgFilter(FilterInfo filterInfo, String propName, String filterPropName) {
        QFilter costcompanyFilter = getQFilter(filterInfo, propName, filterPropName);
        if (costcompanyFilter != null) {
            return costcompanyFilter;
        }

        if (this.permOrgMap == null) {
            logger.info("可以查看所有组织数据 所以permOrgMap 为null， 所以filter条件设置为 1=1 ");
            return QFilter.of("1=1");
        }
        // 有查询权限的组织
        FilterItemInfo filterItem = filterInfo.getFilterItem("appId");
        String appId = StringUtils.defaultIfBlank((String)filterItem.getValue(), "em");
        return new QFilter(filterPropName, "in", permOrgMap.getOrDefault(appId, Collections.EMPTY_SET));
    }

    /**
     * 获得当前人员下有发票查询权限的组织列表
     * <p>
     * 注意：该函数已经添加了锁
     */
    private Set<Long> getOrgListWithQueryPerm(String appId) {
        // Locking on the shared map makes the check and the insert one step, so concurrent callers
        // with the same appId query the permission service only once and then share the cached
        // set.
        synchronized (permOrgMap) {
            Set<Long> permOrgs = permOrgMap.get(appId);
            if (permOrgs == null) {
                permOrgs = new HashSet<>();
                permOrgMap.put(appId, permOrgs);
                permOrgs.addAll(ErPermissionServiceHelper.getOrgListWithQueryPerm(appId, "er_invoiceinfo_query"));
            }
            return permOrgs;
        }
    }

    /**
     * Builds criteria for er_invoiceinforptbill, whose columns have no invoiceentry prefix, unlike
     * the same criteria in getMainDataSetFilter.
     */
    protected List<QFilter> getHistoryInfoFilter(FilterInfo filterInfo, String billType) {
        List<QFilter> list = Lists.newArrayList();
        // 单据类型
        addList(list, new QFilter("billtype", "=", billType));

        addList(list, getQFilter(filterInfo, "custominvoicetype", "invoicetype"));

        addList(list, getQFilter(filterInfo, "custominvoicedate", "invoicedate"));
        addList(list, getQFilter(filterInfo, "custominvoicecode", "invoicecode"));
        addList(list, getQFilter(filterInfo, "custominvoiceno", "invoiceno"));
        addList(list, getQFilter(filterInfo, "customtotalamount", "totalamount"));
        addList(list, getQFilter(filterInfo, "customtaxrate_invoice", "taxrate_invoice"));
        addList(list, getQFilter(filterInfo, "customtaxamount_invoice", "taxamount_invoice"));
        addList(list, getQFilter(filterInfo, "customcount", "count"));
        addList(list, getQFilter(filterInfo, "customgoodsname", "goodsname"));
        addList(list, getQFilter(filterInfo, "custompassengername", "passengername"));
        addList(list, getQFilter(filterInfo, "custombuyerorgname", "buyerorgname"));
        addList(list, getQFilter(filterInfo, "custommakeoutcompname", "makeoutcompname"));
        // 增加一些公共过滤条件
        addList(list, getQFilter(filterInfo, "customoffset_invoice", "offset_invoice"));
        addList(list, getQFilter(filterInfo, "customoffsetamount", "offsetamount"));


        addList(list, getQFilter(filterInfo, "custominvoicefromcity", "invoicefromcity"));
        addList(list, getQFilter(filterInfo, "custominvoicetocity", "invoicetocity"));

        // When any listed criterion is set, the history table cannot evaluate it, so 1!=1 returns
        // no history rows; historyBills is then empty and every row comes from getMainDataSet,
        // where these fields exist.
        if (!(getQFilter(filterInfo, "customie_validatest", "invoiceentry.ie_validatest") == null && //
                getQFilter(filterInfo, "custompaycompany.id", "paycompany.id") == null && //
                getQFilter(filterInfo, "customcostdept.id", "costdept.id") == null && //
                getQFilter(filterInfo, "customvalidatemessage", "invoicevalidatemessage") == null && //
                getQFilter(filterInfo, "custominvoiceischange", "invoiceischange") == null && //
                getQFilter(filterInfo, "customsequencenum", "invoicesequencenum") == null && //
                getQFilter(filterInfo, "customsequencenuminfo", "invoicesequencenuminfo") == null && //
                getQFilter(filterInfo, "custominoutamount", "inoutamount") == null && //
                getQFilter(filterInfo, "customdescription", "description") == null && //
                getQFilter(filterInfo, "customhead_paydate", "head_paydate") == null && //
                getQFilter(filterInfo, "customseatgrade", "seatgrade") == null && //
                getQFilter(filterInfo, "custombuyertaxno", "buyertaxno") == null && //
                getQFilter(filterInfo, "customsalertaxno_h", "salertaxno_h") == null && //
                getQFilter(filterInfo, "customremark_invoice", "remark_invoice") == null && //
                getQFilter(filterInfo, "customreasonfortransferou", "reasonfortransferout") == null//
        )) {// 如果用到历史记录中没有的字段，则不查历史记录
            addList(list, QFilter.of("1!=1"));
        }

        return list;
    }

    /**
     * Skips null so callers can pass getQFilter results straight in when a criterion was not set.
     */
    protected static void addList(List<QFilter> list, QFilter qFilter) {
        if (qFilter != null) {
            list.add(qFilter);
        }
    }

    /**
     * Reads invoice entries from the bills, then attaches one goods name per invoice entry from
     * the item subentries.
     */
    protected DataSet getMainDataSet(FilterInfo filterInfo, Object[] historyBills) {
        QFilter[] commonFilters = getMainDataSetFilter(filterInfo, historyBills).toArray(new QFilter[] {});

        String mainSelectFieldSQL = getMainSelectFieldsSQL()//
                .replace("billtype", String.format("'%s' as billtype", billType));

        DataSet mainDataSet = QueryServiceHelper.queryDataSet(algoKey, billType, mainSelectFieldSQL, commonFilters,
                null);


        // 下面处理查询发票子单据中的商品（不展开商品）

        QFilter[] invocieItemFilters = getInvoiceItemsFilter(filterInfo, mainDataSet).toArray(new QFilter[] {});

        // With a goods name criterion under AND logic, RIGHT keeps only invoices whose items
        // passed that criterion; otherwise LEFT keeps invoices without matching items and leaves
        // goodsname empty.
        JoinType joinType = JoinType.LEFT;
        if ((filterInfo.getFilterItems("customgoodsname") != null) && //
                (!orLogic(filterInfo))) {
            joinType = JoinType.RIGHT;
        }
        // 处理商品名称，（取序号最小的goodsname）
        DataSet invoiceItemDs = QueryServiceHelper.queryDataSet(algoKey, billType,
                "invoiceitementry.invoiceheadentryid,"
                        + "invoiceitementry.goodsname as goodsname,invoiceitementry.seq", //
                invocieItemFilters, null).groupBy(new String[] {"invoiceitementry.invoiceheadentryid"})//
                .minP("invoiceitementry.seq", "goodsname")//
                .finish();
        // Before this join, items are grouped per invoice entry and minP keeps the goods name of
        // the lowest seq, e.g. items seq 1 A and seq 2 B give A.
        return mainDataSet.join(invoiceItemDs, joinType)//
                .on("invoiceentry.id", "invoiceitementry.invoiceheadentryid")//
                .select(InvoiceRptSQL.joinSelectFields)//
                .finish();

    }


    /**
     * Limits the item query to the bills and invoice entries already in the main dataset, so items
     * of other rows are never read.
     */
    protected List<QFilter> getInvoiceItemsFilter(FilterInfo filterInfo, DataSet mainDataSet) {
        List<QFilter> list = Lists.newArrayList();
        list.add(new QFilter("id", "in", mapValCollects2List(mainDataSet, "id")));
        list.add(new QFilter("invoiceitementry.invoiceheadentryid", "in",
                mapValCollects2List(mainDataSet, "invoiceentry.id")));

        if (filterInfo.getFilterItems("customgoodsname") != null) {
            addList(list, getQFilter(filterInfo, "customgoodsname", "invoiceitementry.goodsname"));
        }
        return list;
    }


    /**
     * Criteria for the live bill query: field paths carry the invoiceentry prefix, and a few
     * criteria map to different fields depending on the bill type.
     */
    protected List<QFilter> getMainDataSetFilter(FilterInfo filterInfo, Object[] historyBills) {
        List<QFilter> list = Lists.newArrayList();


        // Only invoice entries with an invoice code become report rows.
        addList(list, QFilter.isNotNull("invoiceentry.invoicecode"));

        addList(list, getQFilter(filterInfo, "custominvoicedate", "invoiceentry.invoiceDate"));
        addList(list, getQFilter(filterInfo, "custominvoicetype", "invoiceentry.invoicetype"));
        addList(list, getQFilter(filterInfo, "custominvoicecode", "invoiceentry.invoicecode"));
        addList(list, getQFilter(filterInfo, "custominvoiceno", "invoiceentry.invoiceno"));
        addList(list, getQFilter(filterInfo, "customtotalamount", "invoiceentry.totalamount"));
        addList(list, getQFilter(filterInfo, "customtaxrate_invoice", "invoiceentry.taxrate_invoice"));
        addList(list, getQFilter(filterInfo, "customtaxamount_invoice", "invoiceentry.taxamount_invoice"));
        addList(list, getQFilter(filterInfo, "customcount", "invoiceentry.count"));
        addList(list, getQFilter(filterInfo, "custompassengername", "invoiceentry.passengername"));
        addList(list, getQFilter(filterInfo, "custombuyerorgname", "invoiceentry.buyerorgname"));
        addList(list, getQFilter(filterInfo, "custommakeoutcompname", "invoiceentry.makeoutcompname"));
        // 增加一些公共过滤条件
        addList(list, getQFilter(filterInfo, "customoffset_invoice", "invoiceentry.offset_invoice"));
        addList(list, getQFilter(filterInfo, "customie_validatest", "invoiceentry.ie_validatest"));
        addList(list, getQFilter(filterInfo, "customvalidatemessage", "invoiceentry.validatemessage"));
        addList(list, getQFilter(filterInfo, "custominvoiceischange", "invoiceentry.invoiceischange"));
        addList(list, getQFilter(filterInfo, "customsequencenum", "invoiceentry.sequencenum"));
        addList(list, getQFilter(filterInfo, "customsequencenuminfo", "invoiceentry.sequencenuminfo"));
        addList(list, getQFilter(filterInfo, "customorg.id", "org.id"));
        addList(list, getQFilter(filterInfo, "custombuyertaxno", "invoiceentry.buyertaxno"));
        addList(list, getQFilter(filterInfo, "customsalertaxno_h", "invoiceentry.salertaxno_h"));
        addList(list, getQFilter(filterInfo, "customremark_invoice", "invoiceentry.remark_invoice"));
        addList(list, getQFilter(filterInfo, "customreasonfortransferou", "invoiceentry.reasonfortransferout"));

        // The three reimbursement bill types take description, city and payment criteria from
        // their own fields; er_checkingpaybill maps description to applyexplain, and any other
        // bill type ignores these criteria.
        if ("er_dailyreimbursebill".equals(billType) || "er_tripreimbursebill".equals(billType) || "er_publicreimbursebill".equals(billType)) {// 报销单
            addList(list, getQFilter(filterInfo, "customdescription", "description"));
            addList(list, getQFilter(filterInfo, "custompaycompany.id", "paycompany.id"));
            addList(list, getQFilter(filterInfo, "customcostdept.id", "costdept.id"));
            addList(list, getQFilter(filterInfo, "custominoutamount", "invoiceentry.inoutamount"));
            addList(list, getQFilter(filterInfo, "customhead_paydate", "head_paydate"));
            addList(list, getQFilter(filterInfo, "customseatgrade", "invoiceentry.seatgrade"));
            addList(list, getQFilter(filterInfo, "custominvoicefromcity", "invoiceentry.istartcity"));
            addList(list, getQFilter(filterInfo, "custominvoicetocity", "invoiceentry.idestcity"));
        } else if ("er_checkingpaybill".equals(billType)) {// 发票对账
            addList(list, getQFilter(filterInfo, "customdescription", "applyexplain"));
            addList(list, getQFilter(filterInfo, "custominvoicefromcity", "invoiceentry.invoicefromcity"));
            addList(list, getQFilter(filterInfo, "custominvoicetocity", "invoiceentry.invoicetocity"));
        }

        // 在报表中去重
        addList(list, new QFilter("billno", "not in", historyBills));

        // Added last, so the shared bill criteria, including the permitted cost company
        // restriction, apply to the main query as well.
        addBillCommonFilter(filterInfo, list);
        return list;
    }

    /**
     * When an .id criterion is absent, retries the .name form on both names, e.g. customcompany.id
     * with no items becomes customcompany.name matched against company.name.
     */
    protected static QFilter getQFilter(FilterInfo filterInfo, String propName, String filterPropName) {
        QFilter ret = constructFilter(filterInfo, propName, filterPropName);
        if (propName.endsWith(".id") && ret == null) {
            propName = propName.replace(".id", ".name");
            filterPropName = filterPropName.replace(".id", ".name");
            ret = constructFilter(filterInfo, propName, filterPropName);
        }
        return ret;
    }

    /**
     * Returns null when the property has no items; otherwise each item becomes a condition with
     * its compare type and value, e.g. two custombizdate items with >= and <= under AND logic form
     * a date range.
     */
    private static QFilter constructFilter(FilterInfo filterInfo, String propName, String filterPropName) {
        QFilter ret = null;
        boolean or = orLogic(filterInfo);
        List<FilterItemInfo> filterItemInfos = filterInfo.getFilterItems(propName);
        if ((filterItemInfos != null) && (filterItemInfos.size() > 0)) {

            Iterator<FilterItemInfo> iterator = filterItemInfos.iterator();
            while (iterator.hasNext()) {
                FilterItemInfo filterItemInfo = iterator.next();
                QFilter qFilter = new QFilter(filterPropName, filterItemInfo.getCompareType(),
                        filterItemInfo.getValue());
                if (or) {
                    ret = ret == null ? qFilter : ret.or(qFilter);
                } else {
                    ret = ret == null ? qFilter : ret.and(qFilter);
                }
            }
        }
        return ret;
    }

    /**
     * A single "is null" anywhere in the filter text switches every property's conditions to OR
     * and turns both RIGHT joins into LEFT joins.
     */
    protected static boolean orLogic(FilterInfo filterInfo) {
        return (filterInfo.toString().indexOf("is null") != -1);
    }

    public String getBillType() {
        return billType;
    }

    /**
     * Reads from a copy so the passed dataset can still be joined or unioned afterwards; row
     * values are kept in order with duplicates and nulls, and an empty dataset gives an empty
     * array.
     */
    protected Object[] mapValCollects2List(DataSet dataSet, String key) {
        List<Object> list = Lists.newArrayList();

        Iterator<Row> iterator = dataSet.copy().iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            list.add(row.get(key));
        }
        return list.toArray();
    }

    /**
     * Subclasses may override these three select lists; the bill and main lists have their
     * billtype text replaced by a constant column before querying.
     */
    protected String getHistoryInvoiceSelectFieldsSQL() {
        return InvoiceRptSQL.historyInvoiceSelectFieldsSQL;
    }

    protected String getHistoryBillSelectFieldsSQL() {
        return InvoiceRptSQL.historyBillSelectFieldsSQL;
    }

    protected String getMainSelectFieldsSQL() {
        return InvoiceRptSQL.mainSelectFieldsSQL;
    }
}
