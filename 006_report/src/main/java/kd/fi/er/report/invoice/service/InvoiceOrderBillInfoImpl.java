/*
 * Builds invoice report rows for the expense-payment invoice bill from up to three sources. First,
 * archived history invoices joined to their bills. Second, live bill invoices, excluding the
 * archived bill numbers. Third, when the monthly-invoice parameter is 0, plane itinerary invoices.
 * The union is then post-filtered. Filter builders map report items named "custom…" onto this
 * bill's fields. getMainDataSetFilter rewrites the bill-status item inside the shared FilterInfo,
 * and getItineraryDataSet runs after it, so call order matters.
 */
package kd.fi.er.report.invoice.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.invoice.InvoiceType;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.report.invoice.service.util.InvoiceRptSQL;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票中心取费用支出票
 */
public class InvoiceOrderBillInfoImpl extends AbstractInvoiceInfoDataSet {

    /**
     * logger for logging information.
     */
    private static Log logger = LogFactory.getLog(InvoiceOrderBillInfoImpl.class);

    @Deprecated
    public InvoiceOrderBillInfoImpl(String billType) {
        super(billType);
    }

    /**
     * Protected, so the factory in this package can create it with the permission-organization
     * map.
     */
    protected InvoiceOrderBillInfoImpl(String billType, Map<String, Set<Long>> permOrgMap) {
        super(billType, permOrgMap);
    }

    @Override
    public DataSet getDataSet(FilterInfo filterInfo) {
        // 历史发票归档数据
        List<QFilter> historyInvoiceInfoFilter = this.getHistoryInfoFilter(filterInfo, this.getBillType());
        ORM orm = ORM.create();
        DataSet historyInvoiceInfoSet = orm.queryDataSet("kd.fi.er.report.invoice.service.dataset", "er_invoiceinforptbill",
                InvoiceRptSQL.historyInvoiceSelectFieldsSQL, historyInvoiceInfoFilter.toArray(new QFilter[0]));
        Object[] historyBills = mapValCollects2List(historyInvoiceInfoSet, "excelbillno");

        // 从归档结果查询历史发票单（根据发票归档查询结果）
        QFilter billNoFilter = new QFilter("billno", "in", historyBills);
        List<QFilter> historyBillInfoFilters = getHistoryBillInfoFilter(filterInfo);
        addList(historyBillInfoFilters, billNoFilter);
        DataSet historyBillDataSet = orm.queryDataSet("kd.fi.er.report.invoice.service.dataset", this.getBillType(),
                InvoiceRptSQL.historyInvoiceOrderSelectFieldsSQL, historyBillInfoFilters.toArray(new QFilter[0]));
        // This is an inner join, so archived invoice rows without a bill that passes
        // historyBillInfoFilters are dropped.
        DataSet historyDataSet = historyInvoiceInfoSet.join(historyBillDataSet, JoinType.INNER).on("excelbillno", "billno")
                .select(InvoiceRptSQL.joinSelectFields2).finish();

        // 费用支出单
        DataSet mainDataSet = getMainDataSet(filterInfo, historyBills);
        // The history side and getMainDataSet both project to joinSelectFields2, which gives the
        // union matching columns.
        DataSet result = historyDataSet.union(mainDataSet);

        // The parameter is read for the current request's organization. Only the value 0 adds the
        // itinerary rows; any other value leaves them out.
        int isusedmonthlyinvoiceentryValue = SystemParamterUtil.getloancheckparam(RequestContext.get().getOrgId(), "isusedmonthlyinvoiceentry");
        if (isusedmonthlyinvoiceentryValue == 0) {
            // 不走月度发票的处理逻辑
            DataSet itineraryDataSet = getItineraryDataSet(filterInfo, historyBills);
            result = result.union(itineraryDataSet);
        }
        // Column-based emptying runs before the invoice-source filter.
        result = whereresult(filterInfo, result);
        // The invoice-source condition is applied to the combined in-memory result rather than to
        // each query, so it covers all three sources at once.
        QFilter invoiceItemQF = getQFilter(filterInfo, "custominvoicefrom", "invoicefrom");
        if (invoiceItemQF != null) {
            return result.filter(invoiceItemQF.toString());
        }
        return result;
    }

    /**
     * 相关字段不需要带出查询
     */
    private DataSet whereresult(FilterInfo filterInfo, DataSet result) {
        // Any listed item empties the result, except customoffset_invoice, which does so only when
        // its value is "1". When no item triggers emptying, only the three text filters in the
        // else branch narrow the rows.
        if (filterInfo.getFilterItem("customvoucherdate") != null
                || filterInfo.getFilterItem("customapplier.id") != null
                || filterInfo.getFilterItem("customapplier.name") != null
                || filterInfo.getFilterItem("customcompany.id") != null
                || filterInfo.getFilterItem("customcompany.name") != null
                || filterInfo.getFilterItem("custommakeoutcompname") != null
                || filterInfo.getFilterItem("custombuyerorgname") != null
                || filterInfo.getFilterItem("customtaxrate_invoice") != null
                || filterInfo.getFilterItem("customtaxamount_invoice") != null
                || (filterInfo.getFilterItem("customoffset_invoice") != null
                && "1".equals(filterInfo.getFilterItem("customoffset_invoice").getValue()))
                || filterInfo.getFilterItem("customie_validatest") != null
                || filterInfo.getFilterItem("customdescription") != null
                || filterInfo.getFilterItem("customcostdept.id") != null
                || filterInfo.getFilterItem("customcostdept.name") != null
                || filterInfo.getFilterItem("custompaycompany.id") != null
                || filterInfo.getFilterItem("custompaycompany.name") != null
                || filterInfo.getFilterItem("customvalidatemessage") != null
                || filterInfo.getFilterItem("custominvoiceischange") != null
                || filterInfo.getFilterItem("customsequencenum") != null
                || filterInfo.getFilterItem("customsequencenuminfo") != null
                || filterInfo.getFilterItem("custominoutamount") != null
                || filterInfo.getFilterItem("customvouchertype.id") != null
                || filterInfo.getFilterItem("customvouchertype.name") != null
                || filterInfo.getFilterItem("customvouchercreator.id") != null
                || filterInfo.getFilterItem("customvouchercreator.name") != null
                || filterInfo.getFilterItem("customhead_paydate") != null
                || filterInfo.getFilterItem("customseatgrade") != null
                || filterInfo.getFilterItem("custominvoicefromcity") != null
                || filterInfo.getFilterItem("custominvoicetocity") != null
                || filterInfo.getFilterItem("custombuyertaxno") != null
                || filterInfo.getFilterItem("customsalertaxno_h") != null
                || filterInfo.getFilterItem("customremark_invoice") != null
                || filterInfo.getFilterItem("customreasonfortransferou") != null) {
            result = result.where("1 != 1");
        } else {
            result = whereString(filterInfo, result, "customgoodsname", "goodsname");
            result = whereString(filterInfo, result, "custompassengername", "passengername");
            result = whereString(filterInfo, result, "customvouchercode", "vouchercode");
        }
        return result;
    }

    /**
     * Joins every filter item for propName into one where-expression, using " or " when orLogic
     * reports OR logic and " and " otherwise. For example, items ("=", "pen") and ("like",
     * "%ink%") on customgoodsname with AND logic give: goodsname = 'pen' and goodsname like
     * '%ink%'. No items means the result is returned unchanged.
     */
    private DataSet whereString(FilterInfo filterInfo, DataSet result, String propName, String filterPropName) {
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems(propName);
        if (filterItems != null && filterItems.size() > 0) {
            StringBuffer sBuffer = new StringBuffer();
            String logicStr = " and ";
            boolean or = orLogic(filterInfo);
            if (or) {
                logicStr = " or ";
            }
            for (FilterItemInfo filterItem : filterItems) {
                // A null check with a null or empty value is emitted without any literal, e.g.
                // "goodsname is null ".
                if (("is null".equals(filterItem.getCompareType()) || "is not null".equals(filterItem.getCompareType()))
                        && (filterItem.getValue() == null || StringUtils.isEmpty(filterItem.getValue().toString()))) {
                    append(sBuffer, logicStr, String.format("%s %s ", filterPropName, filterItem.getCompareType()));
                } else {
                    // The value is quoted after escaping, so O'Brien becomes 'O''Brien'.
                    append(sBuffer, logicStr, String.format("%s %s '%s'"
                            , filterPropName, filterItem.getCompareType(), escapeLiteral(filterItem.getValue().toString())));
                }
            }
            result = result.where(sBuffer.toString());
        }
        return result;
    }

    private static String escapeLiteral(String value) {
        // Doubling each single quote keeps the value one string literal inside the
        // where-expression.
        return value.replace("'", "''");
    }

    private void append(StringBuffer sBuffer, String logicStr, String filterStr) {
        // The separator goes only between terms, never before the first.
        if (sBuffer.length() > 0) {
            sBuffer.append(logicStr).append(filterStr);
        } else {
            sBuffer.append(filterStr);
        }
    }

    /**
     * With compare type "=", the item value is read as one Long. With any other compare type, it
     * is cast to a List<Long> and copied. Without an item, the list is the companies the user may
     * query for er_invoiceinfo_query.
     */
    private List<Long> getOrgList(FilterInfo filterInfo, String filterPropName) {
        FilterItemInfo orgItemInfo = filterInfo.getFilterItem(filterPropName);
        List<Long> orgsList = null;
        List<Long> permOrgsList = new ArrayList<>();
        if (orgItemInfo != null) {
            if (orgItemInfo != null && "=".equals(orgItemInfo.getCompareType())) {
                Long orgId = (Long) orgItemInfo.getValue();
                permOrgsList.add(orgId);
            } else {
                orgsList = (List<Long>) orgItemInfo.getValue();
                for (Long orgId : orgsList) {
                    permOrgsList.add(orgId);
                }
            }
        } else {
            permOrgsList = ReimburseControlUtils.getCompanysWithQueryPerm("em", "er_invoiceinfo_query");
        }
        return permOrgsList;
    }

    /**
     * 从行程保存结果生成发票数据,暂定的
     */
    private DataSet getItineraryDataSet(FilterInfo filterInfo, Object[] historyBills) {
        // Itinerary rows come from three queries. Invoice bills of type "3" are joined to
        // settlement relations on billno. That result is joined to plane checking bills on id. The
        // settlement relation query has no filter and is narrowed only by the join.
        QFilter[] commonFilters = getItineraryDataSetFilter(filterInfo, historyBills).toArray(new QFilter[0]);
        QFilter[] planeCheckingDataSetFilter = getPlaneCheckingDataSetFilter(filterInfo).toArray(new QFilter[0]);
        ORM orm = ORM.create();
        DataSet invoiceOrderbillDataSet = orm.queryDataSet("kd.fi.er.report.invoice.service.dataset", "er_invoiceorderbill",
                InvoiceRptSQL.invoiceInfoFieldsSQL, commonFilters);
        DataSet invoiceSettleRelDataSet = orm.queryDataSet("kd.fi.er.report.invoice.service.dataset", "er_invoicesettle_rel",
                "invoicebillno as billno,settleid", new QFilter[0]);
        DataSet invoiceInfoDataSet = invoiceOrderbillDataSet.join(invoiceSettleRelDataSet).on("billno", "billno")
                .select(InvoiceRptSQL.invoiceInfoJoinFields).finish();
        DataSet planeCheckingBillDataSet = orm.queryDataSet("kd.fi.er.report.invoice.service.dataset", "er_planecheckingbill",
                InvoiceRptSQL.planeCheckingInfoFieldsSQL, planeCheckingDataSetFilter);

        // Plane checking bills are filtered only by invoice number, mapped to ticketnum; every
        // other condition comes through the invoice side of this join.
        return planeCheckingBillDataSet.join(invoiceInfoDataSet).on("id", "id")
                .select(InvoiceRptSQL.planeCheckingBillSelectFields).finish();
    }

    /**
     * 生成行程发票的查询条件
     */
    private List<QFilter> getItineraryDataSetFilter(FilterInfo filterInfo, Object[] historyBills) {
        List<QFilter> list = Lists.newArrayList();
        // 发票类型
        addList(list, new QFilter("invoicetype", "in", new String[]{"3"}));
        // Archived bill numbers are excluded here as well, matching the main query.
        addList(list, new QFilter("billno", "not in", historyBills));
        // 开票日期
        addList(list, getQFilter(filterInfo, "custominvoicedate", "invoicedate"));
        // 发票类型
        addList(list, getInvoiceTypeQFilter(filterInfo, "custominvoicetype"));
        // 发票代码
        addList(list, getQFilter(filterInfo, "custominvoicecode", "invoicecode"));
        // 价税合计
        addList(list, getQFilter(filterInfo, "customtotalamount", "settleamountwithtax"));
        // 张数
        addList(list, getQFilter(filterInfo, "customcount", "1"));
        // 税额
        addList(list, getQFilter(filterInfo, "customoffsetamount", "invoicetax"));
        // 单据状态
        addList(list, getQFilter(filterInfo, "custombillstatus", "billstatus"));
        // 归属公司
        addList(list, getMainOrgFilter(filterInfo, "customcostcompany.id", "expcommitcomnum.id"));
        // 费用归属组织
        addList(list, getMainOrgFilter(filterInfo, "customorg.id", "org.id"));
        // 单据相关字段
        addBillCommonFilter(filterInfo, list);
        return list;
    }

    /**
     * 生成飞机行程单从票的查询条件
     */
    private List<QFilter> getPlaneCheckingDataSetFilter(FilterInfo filterInfo) {
        // Only the invoice-number item is mapped here.
        List<QFilter> list = Lists.newArrayList();
        // 发票号码
        addList(list, getQFilter(filterInfo, "custominvoiceno", "ticketnum"));
        return list;
    }

    @Override
    protected DataSet getMainDataSet(FilterInfo filterInfo, Object[] historyBills) {
        // Overrides the parent's main query. This bill type is queried with
        // mainSelectInvoiceFieldsSQL and then reprojected to joinSelectFields2 so it lines up with
        // the history side in the union.
        QFilter[] commonFilters = getMainDataSetFilter(filterInfo, historyBills).toArray(new QFilter[0]);
        ORM orm = ORM.create();
        DataSet mainDataSet = orm.queryDataSet("kd.fi.er.report.invoice.service.dataset",
                this.getBillType(), InvoiceRptSQL.mainSelectInvoiceFieldsSQL, commonFilters);
        mainDataSet = mainDataSet.select(InvoiceRptSQL.joinSelectFields2);
        mainDataSet.getRowMeta().getFields();
        return mainDataSet;
    }

    /**
     * 从单据获取发票信息
     */
    @Override
    protected List<QFilter> getMainDataSetFilter(FilterInfo filterInfo, Object[] historyBills) {
        // The list is built from scratch instead of from super. Its "not in 3" complements the
        // itinerary filter's "in 3", so a given invoice is drawn by only one of the two.
        List<QFilter> list = Lists.newArrayList();
        // 去除发票类型为3，费用支出单没有发票类型为3
        addList(list, new QFilter("invoicetype", "not in", new String[]{"3"}));

        addList(list, new QFilter("billno", "not in", historyBills));
        // 开票日期
        addList(list, getQFilter(filterInfo, "custominvoicedate", "invoicedate"));
        // 发票类型
        addList(list, getInvoiceTypeQFilter(filterInfo, "custominvoicetype"));

        // 发票代码
        addList(list, getQFilter(filterInfo, "custominvoicecode", "invoicecode"));
        // 发票号码
        addList(list, getQFilter(filterInfo, "custominvoiceno", "invoicenum"));
        // 价税合计
        addList(list, getQFilter(filterInfo, "customtotalamount", "settleamountwithtax"));
        // 张数
        addList(list, getQFilter(filterInfo, "customcount", "1"));
        // 税额
        addList(list, getQFilter(filterInfo, "customoffsetamount", "invoicetax"));
        // 费用归属组织
        addList(list, getQFilter(filterInfo, "customorg.id", "org.id"));
        // 单据状态
        if (filterInfo.getFilterItem("custombillstatus") != null &&
                ("E").equals(filterInfo.getFilterItem("custombillstatus").getValue())) {
            // The item is rewritten inside the shared FilterInfo: "E" becomes "C", and "C" becomes
            // "Omicron". Later readers of the same FilterInfo see the rewritten value, and a
            // second call would rewrite "C" again.
            filterInfo.getFilterItem("custombillstatus").setValue("C");
        } else if (filterInfo.getFilterItem("custombillstatus") != null &&
                ("C").equals(filterInfo.getFilterItem("custombillstatus").getValue())) {
            filterInfo.getFilterItem("custombillstatus").setValue("Omicron");
        }
        // The bill-status condition is built from the value just rewritten, not the user's
        // original choice.
        addList(list, getQFilter(filterInfo, "custombillstatus", "billstatus"));
        // 归属公司
        addList(list, getMainOrgFilter(filterInfo, "customcostcompany.id", "expcommitcomnum.id"));
        // 单据相关字段
        addBillCommonFilter(filterInfo, list);
        return list;
    }

    /**
     * 发票类型特殊处理
     */
    private QFilter getInvoiceTypeQFilter(FilterInfo filterInfo, String propName) {
        // This always reads "custominvoicetype" and ignores propName. Each item's value is
        // translated by getInvoiceTypeMapping, and the resulting conditions are ANDed regardless
        // of OR logic. For example, "=" with "4" becomes invoicetype = InvoiceType.type2's value.
        QFilter ret = null;
        List<FilterItemInfo> filterItemInfos = filterInfo.getFilterItems("custominvoicetype");
        if (filterItemInfos != null && filterItemInfos.size() > 0) {
            Iterator<FilterItemInfo> iterator = filterItemInfos.iterator();
            while (iterator.hasNext()) {
                FilterItemInfo filterItemInfo = iterator.next();
                String orderBillInvoicetype = getInvoiceTypeMapping(String.valueOf(filterItemInfo.getValue()));
                QFilter qFilter = new QFilter("invoicetype", filterItemInfo.getCompareType(), orderBillInvoicetype);
                ret = ret == null ? qFilter : ret.and(qFilter);
            }
        }
        return ret;
    }

    /**
     * 发票类型的映射
     */
    private String getInvoiceTypeMapping(String invoiceType) {
        // Only "3", "4", "1" and "10" are translated. Any other value returns null, which is then
        // used as the filter value.
        String orderBillInvoicetype = null;
        switch (invoiceType) {
            case "3":
                orderBillInvoicetype = InvoiceType.type1.getValue();
                break;
            case "4":
                orderBillInvoicetype = InvoiceType.type2.getValue();
                break;
            case "1":
                orderBillInvoicetype = InvoiceType.type3.getValue();
                break;
            case "10":
                orderBillInvoicetype = InvoiceType.type4.getValue();
                break;
            default:
                break;
        }
        return orderBillInvoicetype;
    }

    @Override
    protected void addBillCommonFilter(FilterInfo filterInfo, List<QFilter> list) {
        // 归属公司
        addList(list, getMainOrgFilter(filterInfo, "customcostcompany.id", "expcommitcomnum.id"));
        // 报销单号
        addList(list, getQFilter(filterInfo, "custombillno", "billno"));
        // 报销日期
        addList(list, getQFilter(filterInfo, "custombizdate", "bizdate"));
        // 提交日期
        addList(list, getQFilter(filterInfo, "customauditdate", "auditdate"));
        // 单据状态
        addList(list, getQFilter(filterInfo, "custombillstatus", "billstatus"));

    }

}
