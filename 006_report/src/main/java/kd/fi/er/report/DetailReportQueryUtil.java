/*
 * Builds the ORM filters for the expense detail report. getQfilter turns the report's "p"-prefixed
 * filter items into QFilters on the detail data and adds an org filter from the user's query
 * permission. The status methods give the in-progress, finished, approved-amount and tax
 * conditions that the report combines. For the permission lookup, the app id is taken from the
 * query's own "appId" item, then from the static value setAppId stores, then "em".
 */
package kd.fi.er.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用明细报表（er_expense_detaildata）的查询条件：界面过滤条件及单据进度状态
 */
public class DetailReportQueryUtil {

    /**
     * The query right on this entity and permission item decides which orgs' rows the user may
     * see.
     */
    private static final String PERM_ENTITY = "er_expense_detail_query";

    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    /**
     * 只控制报表展示、不过滤明细数据的查询控件
     */
    private static final List<String> DISPLAY_ELE = Arrays.asList("pstatisticaldimension", "pstatisticalperiod",
            "pstatisticamt");

    /**
     * 打开报表的应用，数据权限按该应用取
     */
    private static String appId;

    private DetailReportQueryUtil() {
    }

    /**
     * Writes one static value shared by every caller in the JVM, so it holds whichever app last
     * called this.
     */
    public static void setAppId(String appId) {
        DetailReportQueryUtil.appId = appId;
    }

    /**
     * 将界面上以p开头的查询控件转为明细数据的过滤条件：p+字段名，基础资料按id过滤，日期按原比较符过滤；
     * 并加上当前用户在该应用下有权限的组织
     */
    public static List<QFilter> getQfilter(FilterInfo filterInfo) {
        List<QFilter> qFilters = new ArrayList<>(8);
        for (FilterItemInfo item : filterInfo.getFilterItems()) {
            String propName = item.getPropName();
            Object value = item.getValue();
            // Items whose names don't start with "p", such as the appId item, add no filter.
            // Neither do null, blank-string or empty-collection values.
            if (StringUtils.isEmpty(propName) || !propName.startsWith("p") || isEmptyValue(value)) {
                continue;
            }
            String[] props = propName.split("\\.");
            if (DISPLAY_ELE.contains(props[0])) {
                continue;
            }
            // Dropping the "p" gives the detail field. For example, "pcostdept.number" = "D01"
            // becomes costdept.number = D01, "pcompany" with [100000] becomes company.id over that
            // list, and "pbizdate" >= a date keeps both the value and the operator.
            String field = props[0].substring(1);
            // A missing operator defaults to "=". Lower-casing makes "IN" and "in" give the same
            // filter.
            String compareType = StringUtils.defaultIfEmpty(item.getCompareType(), "=").toLowerCase();
            if (props.length > 1) {
                qFilters.add(new QFilter(field + "." + props[1], compareType, toIdValue(value)));
            } else if (isIdValue(value)) {
                qFilters.add(new QFilter(field + ".id", compareType, toIdValue(value)));
            } else {
                qFilters.add(new QFilter(field, compareType, value));
            }
        }
        // Without a data-dimension field, the result holds only the filters built from the
        // report's items.
        String permissionField = MetadataServiceHelper.getDataEntityType(PERM_ENTITY).getPermissionControlType()
                .getDataDimensionField();
        if (StringUtils.isNotEmpty(permissionField)) {
            // The app id that the report adds to each query's filter comes first; the one set at
            // opening is only a fallback, as another user's report may have set it since.
            FilterItemInfo appItem = filterInfo.getFilterItem("appId");
            String queryAppId = appItem == null ? null : (String) appItem.getValue();
            List<Long> orgIds = ErPermissionServiceHelper.getOrgListWithPerm(
                    StringUtils.defaultIfEmpty(StringUtils.defaultIfEmpty(queryAppId, appId), "em"), PERM_ENTITY, PERM_ITEM_QUERY);
            qFilters.add(new QFilter(permissionField, "in", orgIds));
        }
        return qFilters;
    }

    /**
     * 进行中：有付现金额的已提交至待付款，无付现金额的已提交至审核中
     */
    public static QFilter getInOrderStatus() {
        return new QFilter("billstatus", "in", Arrays.asList("B", "C", "E", "F"))
                .and(new QFilter("encashamount", ">", 0))
                .or(new QFilter("billstatus", "in", Arrays.asList("B", "C"))
                        .and(new QFilter("encashamount", "=", 0)));
    }

    /**
     * 已完成：有付现金额的已付款、已关闭，无付现金额的审核通过、已关闭
     */
    public static QFilter getFinishedStatus() {
        return new QFilter("billstatus", "in", Arrays.asList("G", "I"))
                .and(new QFilter("encashamount", ">", 0))
                .or(new QFilter("billstatus", "in", Arrays.asList("E", "I"))
                        .and(new QFilter("encashamount", "=", 0)));
    }

    /**
     * 核定金额（不含税）不为0的进行中或已完成的明细
     */
    public static QFilter getCurrApproveStatus() {
        // Both this and getTaxStatus require a nonzero amount as well as an in-progress or
        // finished status.
        return new QFilter("curprice", "!=", 0).and(getInOrderStatus().or(getFinishedStatus()));
    }

    /**
     * 税额不为0的进行中或已完成的明细
     */
    public static QFilter getTaxStatus() {
        return new QFilter("deductibletax", "!=", 0).and(getInOrderStatus().or(getFinishedStatus()));
    }

    private static boolean isEmptyValue(Object value) {
        return value == null || (value instanceof String && StringUtils.isBlank((String) value))
                || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }

    private static boolean isIdValue(Object value) {
        if (value instanceof Collection) {
            // An empty collection passes allMatch, but isEmptyValue has already dropped those.
            // Nested collections are checked element by element.
            return ((Collection<?>) value).stream().allMatch(DetailReportQueryUtil::isIdValue);
        }
        // A string counts only if it is all digits, so "-5" and "1.0" stay as plain values.
        return value instanceof Long || value instanceof Integer
                || (value instanceof String && StringUtils.isNumeric((String) value));
    }

    private static Object toIdValue(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(DetailReportQueryUtil::toIdValue).collect(Collectors.toList());
        }
        // Integers and digit-only strings become Long so they compare like long ids. Longs and
        // other values pass through unchanged, and collections are converted element by element.
        if (value instanceof Integer || (value instanceof String && StringUtils.isNumeric((String) value))) {
            return Long.valueOf(value.toString());
        }
        return value;
    }
}
