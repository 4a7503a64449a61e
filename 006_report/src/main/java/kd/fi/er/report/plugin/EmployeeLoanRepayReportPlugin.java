/*
 * Backs an employee loan and repayment report. beforeQuery rejects non-"=" conditions on certain
 * fields, keeps the applier filter in the page cache and adds an appId filter. filterContainerInit
 * seeds default currency and bill-type filters. packageData fills each row's loandays. Hyperlinks
 * open either the row's source bill in a new tab or a picker of downstream bills of the type that
 * matches the clicked amount column.
 */
package kd.fi.er.report.plugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class EmployeeLoanRepayReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    // 不支持in或者 like查询的列表过滤字段的集合。
    private static final Set<String> EQUAL_QUERY_ELE = Collections.unmodifiableSet(Stream.of(
                    "pcurrency",
                    "paramstatus")
            .collect(Collectors.toSet()));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the report list's hyperlink cells would never reach
        // hyperLinkClick.
        ReportList reportList = (ReportList) getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so the configurereport control stays hidden even when the
        // view rebinds.
        this.getView().setVisible(Boolean.FALSE, new String[]{"configurereport"});
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        String billId = rowData.getString("id");
        String billNo = rowData.getString("billno");
        String formId = rowData.getString("reportformid");
        String billtype = rowData.getString("billtype");
        // 获取点击字段
        String fieldName = event.getFieldName();
        // Only "billno" and the four amount columns do anything; clicks on any other field fall
        // through the switch and are ignored.
        switch (fieldName) {
            // 单据编号
            case "billno":
                if (null != billNo) {

                    // The row's billtype code picks the form to open, so "2" opens
                    // er_dailyloanbill. Codes outside 1 to 5 keep the form id from the row's
                    // reportformid column.
                    if ("1".equals(billtype)) {
                        formId = "er_tripreqbill";
                    } else if ("2".equals(billtype)) {
                        formId = "er_dailyloanbill";
                    } else if ("3".equals(billtype)) {
                        formId = "er_planebill";
                    } else if ("4".equals(billtype)) {
                        formId = "er_hotelbill";
                    } else if ("5".equals(billtype)) {
                        formId = "er_vehiclebill";
                    }

                    // The tip about missing data only shows when a bill number exists but the id
                    // is null. A null bill number does nothing.
                    if (null != billId)
                        openLinkedForm(billId, formId);
                    else
                        this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作！", "EmployeeLoanRepayReportPlugin_0", "fi-er-report", new Object[0]));
                }
                break;
            // 已清账金额（原币）,已清账金额（本位币）
            case "clearamountori":
            case "clearamountacc":
            case "repayamountori":
            case "repayamountacc": {
                // An empty id ends the handler without any message, unlike the billno branch.
                if (StringUtils.isEmpty(billId)) return;
                IFormView view = reportList.getView();
                // The bill is loaded only to check that it exists. A null result ends the handler
                // silently.
                DynamicObject ds = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(billId)), formId);
                if (ds == null) return;
                // Copying the values into an ArrayList gives a list that can be pruned below and
                // serialized as a whole.
                List<BFRowLinkDownNode> downNodes = new ArrayList<>(BFTrackerServiceHelper.loadBillLinkDownNodes(formId, new Long[]{Long.valueOf(billId)}, true).values());
                if (downNodes.size() == 0) {
                    showNotFoundData(null, view);
                    return;
                }


                // 过滤掉不符合业务条件的下游单据
                downNodes.forEach(e -> {
                    // Each target node's main table id is mapped to its entity key, and targets
                    // whose type doesn't fit the clicked column are removed. For example, on
                    // repayamountori every non-repayment target is dropped.
                    e.getTNodes().entrySet().removeIf(entry -> !bizDownNodeCondi(fieldName, EntityMetadataCache.loadTableDefine(entry.getKey().getMainTableId()).getEntityKey()));

                });
                // showNotFoundData with a null list always shows the tip and returns true. So the
                // handler stops as soon as any source node has no targets left, even if other
                // nodes still have some.
                if (downNodes.stream().anyMatch(e -> e.getTNodes().size() == 0) && showNotFoundData(null, view)) {
                    return;
                }


                // The pruned nodes travel to showRelateBills as one Base64 string, and "lookdown"
                // asks it for the downstream direction.
                String jsonNodes = SerializationUtils.serializeToBase64(downNodes);
                String type = "lookdown";
                BotpDrawServiceUtil.showRelateBills(formId, billNo, jsonNodes, type, view);
            }
        }
    }


    /**
     * 判断下游单据是否属于点击字段对应的业务单据类型：
     * 已清账金额对应报销单和借款单，还款金额对应还款单。
     *
     * @param field 点击的字段
     * @param entityId 下游单据的实体标识
     * @return 符合返回 true
     */
    protected boolean bizDownNodeCondi(String field, String entityId) {
        // An unknown field yields false, which would make the prune step remove every target for
        // it.
        switch (field) {
            case "clearamountori":
            case "clearamountacc": {
                return ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isDailyLoanBill(entityId)
                        || ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isTripReimburseBill(entityId)
                        ;
            }
            case "repayamountori":
            case "repayamountacc": {
                return ErEntityTypeUtils.isRepaymentBill(entityId);
            }
            default:
                return false;
        }
    }

    /**
     * Callers in this class pass null, so the tip always shows and the result is always true.
     */
    protected boolean showNotFoundData(List list, IFormView view) {
        if (list == null || list.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("没有找到关联的数据。", "ErLoanBillDsList_1", "fi-er-formplugin"));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        // 未还款原币  norepayamountori ，借款日期  head_paydate
        DynamicObject rowData = packageDataEvent.getRowData();
        BigDecimal norepayamountori = rowData.getBigDecimal("norepayamountori");
        Integer daysBetween = null;
        // Only rows with a positive unpaid amount get a day count. Zero or a fully repaid balance
        // gives 0.
        if (norepayamountori.compareTo(BigDecimal.ZERO) > 0) {
            Date head_paydate = rowData.getDate("head_paydate");
            // Formatting to "yyyy-MM-dd" and parsing back drops the time of day before the day
            // count.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String headOPaydateStr = null;
            if (head_paydate == null) {
                // A row with no pay date is counted from the current date.
                headOPaydateStr = simpleDateFormat.format(new Date());
            } else {
                headOPaydateStr = simpleDateFormat.format(head_paydate);
            }
            // The absolute value keeps loandays non-negative whichever order daysBetween compares
            // the dates in.
            daysBetween = Math.abs((int) DateUtils.daysBetween(DateUtils.str2Date(headOPaydateStr)));
        } else {
            daysBetween = 0;
        }
        rowData.set("loandays", daysBetween);
        // The modified row is set back on the event so the report shows the computed loandays.
        packageDataEvent.setRowData(rowData);
    }

    /**
     * Opens the bill read-only in a new main tab with rights granted, under the report's parent
     * form and app id. Only er_tripreqbill gets a custom caption.
     */
    private void openLinkedForm(Object pkValue, String formId) {
        IFormView view = getView();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setHasRight(true);
        parameter.setAppId(this.getView().getFormShowParameter().getAppId());
        parameter.setFormId(formId);
        if ("er_tripreqbill".equals(formId))
            parameter.setCaption(ResManager.loadKDString("出差申请单(借)", "EmployeeLoanRepayReportPlugin_1", "fi-er-report", new Object[0]));
        this.getView().showForm(parameter);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // 统计币别和单据类型默认值
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if ("currencytype".equalsIgnoreCase(fieldName)) {
                // The currency comes from the defaults built for the current user, and 1 is used
                // when that map has no "currency".
                Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
                long currencytype = billMap.get("currency") == null ? 1L : (Long) billMap.get("currency");
                // Setting the column default alone only changes the control. The "=" filter item
                // added next makes the first query use the same currency.
                commonFilterColumn.setDefaultValue(Long.valueOf(currencytype).toString());
                queryParam.getFilter().getFilterItems().add(new FilterItemInfo("currencytype", Long.valueOf(currencytype), "="));
            } else if ("parambilltype".equalsIgnoreCase(fieldName) && CollectionUtils.isEmpty(commonFilterColumn.getDefaultValues())) {
                commonFilterColumn.setDefaultValues(Arrays.asList(new Object[]{"1", "2"}));
                queryParam.getFilter().getFilterItems().add(new FilterItemInfo("parambilltype", commonFilterColumn.getDefaultValues(), "in"));
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // Splitting on the escaped dot keeps only the base field name for both the rule check and
        // the control lookup.
        Function<FilterItemInfo, String> getPropNameFun = item -> item.getPropName().split("\\.")[0];
        String errMsg = filterInfo.getFilterItems()
                .stream()
                .filter(item -> EQUAL_QUERY_ELE.contains(getPropNameFun.apply(item)) && !StringUtils.equals("=", item.getCompareType()))
                .map(item -> ((SchemeFilterColumn) getView().getControl(getPropNameFun.apply(item))).getCaption().getLocaleValue())
                .distinct()
                .collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(errMsg)) {
            errMsg = String.format(ResManager.loadKDString("%1$s查询控件只支持\"等于\"条件查询，请重新录入。", "ExpenseDetailReportPlugin_9", "fi-er-report"), errMsg);
            // Throwing stops the query, so the user must change the condition to "equals" before
            // the report runs.
            throw new KDBizException(errMsg);
        }
        // A non-zero applier is cached for the page. A zero one falls back to the cached value, so
        // clearing the applier on a later query still filters by the last one chosen.
        long applier = queryParam.getFilter().getLong("applier");
        if (applier != 0){
            getView().getPageCache().put("applier", Long.toString(applier));
        }else{
            String applierID = getView().getPageCache().get("applier");
            if(applierID != null){
                applier = Long.parseLong(applierID);
            }
        }
        if(applier!=0){
            queryParam.getFilter().addFilterItem("applier",applier,"=");
        }
        // Every query is limited to the app id of the current form's show parameters, whatever the
        // user entered.
        queryParam.getFilter().addFilterItem("appId", this.getView().getFormShowParameter().getAppId(), "=");

    }
}
