/*
 * Drives the expense detail report form by checking the filter before each query, trimming columns
 * to the chosen dimensions and amounts, and turning raw period codes into readable labels. When
 * the filter panel opens, defaults come from the current user's main-job department, and
 * organisation pickers are limited to the organisations the user has permission for. Clicking an
 * amount cell, or the export button, opens the "er_expense_detaildata" list. That list gets the
 * report's own filters, a status filter for the clicked amount, and the row's dimension and period
 * filters. Toolbar buttons also start a data sync, whose dialog is followed by a progress form,
 * and an import check. The report is shown as a tree that expands on cost company.
 */
package kd.fi.er.report.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.CustomOrgFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SummaryEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.task.report.SyncReimburseExpense;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;
import kd.fi.er.report.DetailReportQueryUtil;
import kd.fi.er.report.treerpt.TreeQueryParam;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 费用明细报表
 */
public class ExpenseDetailReportPlugin extends AbstractReportFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    /**
     * Shared logger, used only to record failures from date parsing, import checks and confirm
     * callbacks, plus the list of permitted org ids.
     */
    private static Log logger = LogFactory.getLog(ExpenseDetailReportPlugin.class);
    //等于查询的查询控件
    private static final Set<String> EQUAL_QUERY_ELE = Collections.unmodifiableSet(
            Stream.of("showtype", "pcurrency", "pstatisticalperiod").collect(Collectors.toSet()));

    @Override
    public void initialize() {
        super.initialize();
        // The app id is stored in a shared static helper, as the fallback for a filter that does not
        // carry the app id that beforeQuery adds.
        DetailReportQueryUtil.setAppId(this.getView().getFormShowParameter().getAppId());
    }

    /**
     * Rejects bad filters before the query runs, then adds an "appId" item that the query side
     * reads. Controls in EQUAL_QUERY_ELE (showtype, pcurrency, pstatisticalperiod) may appear once
     * each, only with "=" and a single String or Long value. Each check throws a KDBizException
     * that names the captions of the offending controls.
     */
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
        // Filter property names may carry a sub-path, so only the part before the first dot is
        // kept; for example "pcurrency.id" becomes "pcurrency", which is the key of both the set
        // and the view control.
        Function<FilterItemInfo, String> getPropNameFun = item -> item.getPropName().split("\\.")[0];
        //等于查询控件只允许“等于”条件
        String errMsg = filterInfo.getFilterItems().stream()
                .filter(item -> EQUAL_QUERY_ELE.contains(getPropNameFun.apply(item))
                        //判断获取的数据是否正确
                        && (!StringUtils.equals("=", item.getCompareType())
                        || (!(item.getValue() instanceof String) && !(item.getValue() instanceof Long))))
                .map(item -> ((SchemeFilterColumn) getView().getControl(getPropNameFun.apply(item))).getCaption().getLocaleValue())
                .distinct().collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(errMsg)) {
            errMsg = String.format(ResManager.loadKDString("%1$s查询控件只支持\"等于\"条件查询，请重新录入。",
                    "ExpenseDetailReportPlugin_9", "fi-er-report", new Object[0]), errMsg);
            throw new KDBizException(errMsg);
        }

		// Counts filter items per equal-query control, so adding the same control twice, for
		// example two pcurrency rows, gives a count of 2 and is rejected below.
		Map<String, Long> repeatFillterMap = filterItems.stream()
				.filter(item -> EQUAL_QUERY_ELE.contains(getPropNameFun.apply(item)))
				.collect(Collectors.groupingBy(getPropNameFun::apply, Collectors.counting()));
		errMsg = repeatFillterMap.entrySet().stream().filter(entry -> entry.getValue() > 1)
				.map(entry -> ((SchemeFilterColumn) getView().getControl(entry.getKey())).getCaption().getLocaleValue())
				.collect(Collectors.joining(","));
		if (StringUtils.isNotBlank(errMsg)) {
			errMsg = String.format(ResManager.loadKDString("%1$s查询控件不支持重复添加，请删除多余的查询条件。",
					"ExpenseDetailReportPlugin_8", "fi-er-report", new Object[0]), errMsg);
			throw new KDBizException(errMsg);
		}
        // Added only after both checks pass, so a rejected query never carries the app id item.
        queryParam.getFilter().addFilterItem("appId", this.getView().getFormShowParameter().getAppId(), "=");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks from these keys reach itemClick, which handles the syncupdate, exportdetail
        // and importdts items.
        this.addItemClickListeners("toolbarap", "syncupdate");
        AbstractGrid abstractGrid = (AbstractGrid) this.getView().getControl("reportlistap");
        // Hyperlink clicks on the report grid reach hyperLinkClick, which starts the drill-down.
        abstractGrid.addHyperClickListener(this);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // Defaults and org dropdowns must be filled on every container init, so this runs before
        // the page-cache marker is checked.
        initfilterContainerParam(contInitEvent);
        // The "afterinit" marker is written once per page; later inits find it already set and
        // leave it as it is.
        if (StringUtils.isEmpty(getView().getPageCache().get("afterinit"))) {
            getView().getPageCache().put("afterinit", "true");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    /**
     * Keeps only the columns for the dimensions chosen in pstatisticaldimension, and each
     * dimension's "number" column, out of the fixed set of dimension columns. Amount columns are
     * trimmed first by resolvestatisticalAmt.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        //金额字段处理
        resolvestatisticalAmt(event);
        //动态隐藏列
        FilterItemInfo dimension = event.getQueryParam().getFilter().getFilterItem("pstatisticaldimension");
        List<String> groupbys = new ArrayList<>(2);
        // The dimension filter may hold one String or a List of keys; any other value type leaves
        // groupbys empty, so every listed dimension column is hidden.
        if (dimension != null) {
            if (dimension.getValue() instanceof String) {
                groupbys.add((String) dimension.getValue());
            } else if (dimension.getValue() instanceof List) {
                groupbys.addAll((List<String>) dimension.getValue());
            }
        }
        List<String> list = new ArrayList<>(8);
        // Every dimension column this report can show; whatever is left here after the chosen ones
        // are removed gets dropped from the grid.
        list.addAll(Arrays.asList("expenseitem", "travelitem", "stdproject", "org", "company", "costdept", "costcompany",
                "applier", "expenseitemnumber", "travelitemnumber", "stdprojectnumber", "orgnumber", "companynumber",
                "costdeptnumber", "costcompanynumber", "appliernumber"));
        List<String> groupbyNumber = new ArrayList<>(1);
        // Each chosen dimension keeps its number column too; for example, choosing "costdept" and
        // "expenseitem" also keeps "costdeptnumber" and "expenseitemnumber".
        groupbys.forEach(e -> groupbyNumber.add(e + "number"));
        groupbys.addAll(groupbyNumber);
        // With the default choice of costcompany, costdept and expenseitem, the columns removed
        // are travelitem, stdproject, org, company, applier and their number columns.
        list.removeAll(groupbys);
        Iterator<AbstractReportColumn> iterator = event.getColumns().iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn column = iterator.next();
            // Columns whose field key is not in the list, such as amounts and the period, are
            // never removed here; the cast assumes every column is a ReportColumn.
            if (list.contains(((ReportColumn) column).getFieldKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * 动态金额字段处理
     */
    private void resolvestatisticalAmt(CreateColumnEvent event) {
        // With no pstatisticamt filter item the method returns at once, so all six amount columns
        // stay.
        FilterItemInfo item = event.getQueryParam().getFilter().getFilterItem("pstatisticamt");
        if (item == null) {
            return;
        }
        ArrayList<String> fieldsList = null;
        // A single selection arrives as a String and is wrapped in a list; otherwise the value is
        // cast to an ArrayList of field keys.
        if (item.getValue() instanceof String) {
            fieldsList = Lists.newArrayList(item.getValue().toString());
        } else {
            fieldsList = (ArrayList<String>) item.getValue();
        }
        HashSet<String> fieldSet = Sets.newHashSet("entryamount", "currapprove", "inorder", "finished",
                "currapprovenotax", "currtaxamt");
        // What is left in fieldSet is the set of unselected amount columns; for example, selecting
        // only "currapprove" hides entryamount, inorder, finished, currapprovenotax and
        // currtaxamt.
        fieldSet.removeAll(fieldsList);
        Iterator<AbstractReportColumn> iterator = event.getColumns().iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn column = iterator.next();
            if (fieldSet.contains(((ReportColumn) column).getFieldKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Fills the display field statisticalperiodv from the raw statisticalperiod code of each row.
     * How the code is formatted depends on the pstatisticalperiod filter: "1" for year, "2" for
     * quarter and "3" for month.
     */
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        //获取日期数据并格式化
        String year = ResManager.loadKDString("年", "ExpenseDetailReportPlugin_2", "fi-er-report", new Object[0]);
        String one = ResManager.loadKDString("第一季度", "ExpenseDetailReportPlugin_3", "fi-er-report", new Object[0]);
        String two = ResManager.loadKDString("第二季度", "ExpenseDetailReportPlugin_4", "fi-er-report", new Object[0]);
        String three = ResManager.loadKDString("第三季度", "ExpenseDetailReportPlugin_5", "fi-er-report", new Object[0]);
        String four = ResManager.loadKDString("第四季度", "ExpenseDetailReportPlugin_6", "fi-er-report", new Object[0]);
        // A missing or non-String period filter leaves every row as it is; beforeQuery has already
        // made this control take a single "=" value.
        if (!(queryParam.getFilter().getFilterItem("pstatisticalperiod").getValue() instanceof String)) {
            return;
        }
        String pstatisticalperiod = (String) queryParam.getFilter().getFilterItem("pstatisticalperiod").getValue();

        if ("1".equals(pstatisticalperiod)) {
            for (DynamicObject rowDatum : rowData) {
                String statisticalperiod = rowDatum.getString("statisticalperiod");
                if (StringUtils.isNotEmpty(statisticalperiod)) {
                    // Yearly codes are the four-digit year, so "yyyy" becomes "yyyy" followed by
                    // the localized year word.
                    statisticalperiod = new StringBuilder(statisticalperiod).append(year).toString();
                    rowDatum.set("statisticalperiodv", statisticalperiod);
                }
            }
        } else if ("2".equals(pstatisticalperiod)) {
            for (DynamicObject rowDatum : rowData) {
                String statisticalperiod = rowDatum.getString("statisticalperiod");
                if (StringUtils.isNotEmpty(statisticalperiod)) {
                    // Quarter codes are the year plus one quarter digit, so "yyyy3" becomes the
                    // year, the year word and the third-quarter label.
                    StringBuilder sb = new StringBuilder(statisticalperiod.substring(0, 4)).append(year);
                    if (statisticalperiod.endsWith("1")) {
                        statisticalperiod = sb.append(one).toString();
                    } else if (statisticalperiod.endsWith("2")) {
                        statisticalperiod = sb.append(two).toString();
                    } else if (statisticalperiod.endsWith("3")) {
                        statisticalperiod = sb.append(three).toString();
                    } else if (statisticalperiod.endsWith("4")) {
                        statisticalperiod = sb.append(four).toString();
                    }
                }
                // This set runs for every row, so an empty code, or one that does not end in 1 to
                // 4, is written through unchanged.
                rowDatum.set("statisticalperiodv", statisticalperiod);
            }
        } else if ("3".equals(pstatisticalperiod)) {
            for (DynamicObject rowDatum : rowData) {
                String statisticalperiod = rowDatum.getString("statisticalperiod");
                if (StringUtils.isNotEmpty(statisticalperiod)) {
                    // Month codes are year plus two-digit month, so "yyyy07" becomes "yyyy-07".
                    statisticalperiod = new StringBuilder(statisticalperiod.substring(0, 4)).append("-")
                            .append(statisticalperiod.substring(4)).toString();
                    rowDatum.set("statisticalperiodv", statisticalperiod);
                }
            }
        }
    }

    /**
     * Opens the detail data list in a new main tab, filtered by the report's current filters plus
     * statsQfilter, which selects the bill status behind the clicked amount. A null row, from the
     * export button, adds nothing more. A tree group row narrows by cost company and its
     * subordinate orgs. Any other row narrows by its dimension values and period.
     */
    private void open(DynamicObject currentRow, QFilter statsQfilter) {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("er_expense_detaildata");
        formShowParameter.setFormId("bos_list");

        // Report filter items are turned into QFilters by DetailReportQueryUtil, so the opened
        // list starts from the same scope the report was queried with.
        List<QFilter> qFilterList = DetailReportQueryUtil.getQfilter(this.getQueryParam().getFilter());
        qFilterList.add(statsQfilter);
        if (currentRow != null) {
            // Group rows of the tree stand for a cost company together with the orgs below it, so
            // the list filter takes in all subordinate orgs of that company under org view "10".
            if (Boolean.TRUE.equals(currentRow.get("isgroupnode"))) {
                DynamicObject costcompany = currentRow.getDynamicObject("costcompany");
                if (costcompany != null) {
                    List<Long> allSubordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs("10",
                            Lists.newArrayList((Long) costcompany.getPkValue()), true);
                    qFilterList.add(new QFilter("costcompany", "in", allSubordinateOrgs));
                }
            } else {
                FilterItemInfo filterItemInfo = this.getQueryParam().getFilter().getFilterItem("pstatisticaldimension");
                String[] groups = new String[0];
                // The dimension filter is read the same way as in afterCreateColumn: a single
                // String, or a List of dimension keys.
                if (filterItemInfo != null) {
                    if (filterItemInfo.getValue() instanceof String) {
                        groups = new String[]{(String) filterItemInfo.getValue()};
                    } else if (filterItemInfo.getValue() instanceof List) {
                        groups = ((List<String>) filterItemInfo.getValue()).toArray(new String[0]);
                    }
                }
                qFilterList.addAll(resolveCurrentRow(currentRow, Arrays.asList(groups)));
            }
        }

        // Marks the list as already permitted, so it opens without its own permission check.
        formShowParameter.setHasRight(true);
        Map<String, Object> map = new HashMap<>(2);
        // The custom parameter "fromReport" = "true" is passed so the opened list can tell it came
        // from this report.
        map.put("fromReport", "true");
        formShowParameter.setCustomParams(map);
        formShowParameter.setCaption(ResManager.loadKDString("费用明细数据",
                "ExpenseDetailReportPlugin_7", "fi-er-report", new Object[0]));
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The built filters are appended to the list's own filter parameter, not replacing it.
        formShowParameter.getListFilterParameter().getQFilters().addAll(qFilterList);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 根据点击的行，构建过滤条件
     */
    private List<QFilter> resolveCurrentRow(DynamicObject currentRow, List list) {
        List<QFilter> qFilterList = new ArrayList<>(1);
        for (Object s : list) {
            String key = s + "_id";
            Object value = currentRow.get(key);
            qFilterList.add(new QFilter(s + ".id", "=", value));
        }
        //statisticalperiod
        Integer value = currentRow.getInt("statisticalperiod");
        if (value != null) {
            List<Date> l = resolveStatisticalperiod(String.valueOf(value));
            if (l.size() > 0) {
                getConditionDate();
                // Index 0 of the range becomes the bizdate >= bound and index 1 the bizdate <=
                // bound.
                for (int i = 0; i < 2; i++) {
                    Date d = l.get(i);
                    if (i == 0) {
                        qFilterList.add(new QFilter("bizdate", ">=", d));
                    }
                    if (i == 1) {
                        qFilterList.add(new QFilter("bizdate", "<=", d));
                    }
                }
            }
        }
        return qFilterList;
    }

    /**
     * 解析月度，季度，年度数据
     */
    private List<Date> resolveStatisticalperiod(String value) {
        if (StringUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        Date begin = null;
        Date end = null;
        try {
            if (value != null && value.length() == 4) {
                //年度数据
                begin = DateUtils.parseDate(value + "0101", "yyyyMMdd");
                end = DateUtils.parseDate(value + "1231", "yyyyMMdd");
            } else if (value != null && value.length() == 5) {
                //季度数据
                Integer quarter = Integer.valueOf(value.substring(4));
                String year = value.substring(0, 4);
                if (quarter == 1) {
                    begin = DateUtils.parseDate(year + "0101", "yyyyMMdd");
                    end = DateUtils.parseDate(year + "0331", "yyyyMMdd");
                } else if (quarter == 2) {
                    begin = DateUtils.parseDate(year + "0401", "yyyyMMdd");
                    end = DateUtils.parseDate(year + "0630", "yyyyMMdd");
                } else if (quarter == 3) {
                    begin = DateUtils.parseDate(year + "0701", "yyyyMMdd");
                    end = DateUtils.parseDate(year + "0930", "yyyyMMdd");
                } else if (quarter == 4) {
                    begin = DateUtils.parseDate(year + "1001", "yyyyMMdd");
                    end = DateUtils.parseDate(year + "1231", "yyyyMMdd");
                }
            } else if (value != null && value.length() == 6) {
                //月度数据
                Integer month = Integer.valueOf(value.substring(4));
                begin = DateUtils.parseDate(value + "01", "yyyyMMdd");
                if (Arrays.asList(1, 3, 5, 7, 8, 10, 12).contains(month)) {
                    end = DateUtils.parseDate(value + "31", "yyyyMMdd");
                } else if (month == 2) {
                    //二月取当月最后一天
                    end = DateUtils.addDays(DateUtils.addMonths(begin, 1), -1);
                } else {
                    end = DateUtils.parseDate(value + "30", "yyyyMMdd");
                }
            }
        } catch (Exception e) {
            // Parse errors are only logged; whatever begin and end hold at that point is still
            // returned.
            logger.error(e.getMessage(), e);
        }
        List<Date> list = new ArrayList<>(2);
        list.add(begin);
        list.add(end);
        return list;
    }

    /**
     * 判断filterColumn是否没有默认值
     */
    private boolean isEmptyDefValue(FilterColumn commonFilterColumn) {
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumn;
        if (StringUtils.isEmpty(filterColumn.getDefValue())) {
            return true;
        }
        return false;
    }

    /**
     * syncupdate opens the sync dialog unless a sync task is already running, in which case a tip
     * is shown instead. exportdetail opens the detail list with in-order or finished status and no
     * row filters. importdts runs the import pre-check.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("syncupdate".equals(itemKey)) {
            if (SyncReimburseExpense.existSyncTask()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前正在执行同步任务，前稍后再试。",
                        "AbstrackSyncData_1", "fi-er-business", new Object[0]));
                return;
            }
            // Opens "er_expense_data_upsync"; closedCallBack reacts when a callback with that
            // action id returns true.
            FormModel formModel = new FormModel("er_expense_data_upsync", null, "14", true, new HashMap<>(4));
            ShowPageUtils.showPage(formModel, this);
        }else if("exportdetail".equals(itemKey)){
            this.open(null, DetailReportQueryUtil.getInOrderStatus().or(DetailReportQueryUtil.getFinishedStatus()));
        } else if ("importdts".equals(itemKey)) {
            try {
                // A failing import pre-check is logged and the click ends without showing an
                // error.
                IscHelper.checkExistBefore(this.getView(), true);
            } catch (Exception e) {
                logger.error("ExpenseDetailReportPlugin>>>beforeItemClick:失败，原因如下：", e);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        try {
            // Message box results go to IscHelper to finish the import confirm flow; I/O errors
            // are only logged.
            IscHelper.importConfirmCallBack(evt, this.getView());
        } catch (IOException e) {
            logger.error("ExpenseDetailReportPlugin>>>confirmCallBack:失败，失败原因如下：", e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the sync dialog's close is handled: a returned true opens the progress form
        // "er_progressbar_inh", while null or false does nothing.
        if ("er_expense_data_upsync".equals(closedCallBackEvent.getActionId())) {
            Object value = closedCallBackEvent.getReturnData();
            if (value != null && (boolean) value) {
                FormModel formModel = new FormModel("er_progressbar_inh", null, "14", true, new HashMap<>(4));
                ShowPageUtils.showPage(formModel, this);
            }
        }
    }

    /**
     * Maps the clicked amount column to a status filter and drills down with the row's data. For
     * example, a click on "finished" or "finished_notax" uses the finished status, while
     * "currapprove" and "entryamount" use the current-approve status OR the tax status. Any other
     * column does nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        String fieldName = event.getFieldName();
        switch (fieldName) {
            case "inorder":
            case "inorder_notax":
                this.open(rowData, DetailReportQueryUtil.getInOrderStatus());
                break;
            case "finished":
            case "finished_notax":
                this.open(rowData, DetailReportQueryUtil.getFinishedStatus());
                break;
            case "currapprovenotax":
                this.open(rowData, DetailReportQueryUtil.getCurrApproveStatus());
                break;
            case "currtaxamt":
                this.open(rowData, DetailReportQueryUtil.getTaxStatus());
                break;
            case "currapprove":
            case "entryamount":
                this.open(rowData, DetailReportQueryUtil.getCurrApproveStatus().or(DetailReportQueryUtil.getTaxStatus()));
                break;
            default:
                break;
        }
    }

    /**
     * 获取查询条件时间
     */
    private Map<String, Date> getConditionDate() {
        Map<String, Date> map = new HashMap<>(2);
        List<QFilter> qFilterList = DetailReportQueryUtil.getQfilter(this.getQueryParam().getFilter());
        Optional<QFilter> qFilter = qFilterList.stream().filter(e -> e.getProperty().equals("bizdate") && e.getCP().contains(">")).findFirst();
        Optional<QFilter> endQFilter = qFilterList.stream().filter(e -> e.getProperty().equals("bizdate") && e.getCP().contains("<")).findFirst();
        if (qFilter.isPresent()) {
            map.put("begin", (Date) qFilter.get().getValue());
        }
        if (endQFilter.isPresent()) {
            map.put("end", (Date) endQFilter.get().getValue());
        }
        return map;
    }

    /**
     * 将有权限的组织加入下拉选项
     */
    private void initCompanyComboitem(FilterColumn filterColumn, List<Long> companyIds) {
        if (companyIds == null || companyIds.size() == 0) {
            return;
        }
        logger.info("组织集合： {}", companyIds);
        // Org names are fetched in one query for all ids, then looked up per id while the items
        // are built.
        DynamicObjectCollection orgDOs =
                QueryServiceHelper.query("bos_org", "id, name", new QFilter[]{new QFilter("id", "in", companyIds)});
        Map<Object, String> orgIdToName = Maps.newHashMapWithExpectedSize(companyIds.size());
        orgDOs.forEach(e -> {
            Object orgid = e.getLong("id");
            String orgName = e.getString("name");
            if (orgid != null) {
                // An org with no name falls back to its id as the caption.
                orgIdToName.put(orgid, orgName == null ? String.valueOf(orgid) : orgName);
            }
        });
        List<ComboItem> combos = new ArrayList<>(companyIds.size() + 1);

        ComboItem empty = new ComboItem();
        empty.setCaption(new LocaleString(ResManager.loadKDString("不限", "ShowCompanyListPlugin_0", "fi-er-formplugin",
                new Object[0])));
        empty.setValue("");
        combos.add(empty);

        for (Long orgId : companyIds) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(orgIdToName.get(orgId)));
            item.setValue(String.valueOf(orgId));
            combos.add(item);
        }

        // Only CustomOrgFilterColumn supports combo items; for any other column type the list is
        // built and then dropped.
        if (filterColumn instanceof CustomOrgFilterColumn) {
            ((CustomOrgFilterColumn) filterColumn).setComboItems(combos);
        }
    }


    /**
     * Limits the F7 picker of the permission-dimension filter, named "p" plus the entity's
     * data-dimension field, to orgs the current user holds permission for.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        String permissionField = MetadataServiceHelper.getDataEntityType(getView().getEntityId())
                .getPermissionControlType().getDataDimensionField();
        // 设置F7过滤数据
        if (fieldName.startsWith("p" + permissionField)
                && StringUtils.isNotEmpty(getView().getFormShowParameter().getAppId())) {
            String appId = getView().getFormShowParameter().getAppId();
            appId = StringUtils.isNotEmpty(appId) ? appId : "em";
            // The org view type depends on the permission field: "10" when it is costcompany, "01"
            // otherwise.
            String orgViewType = StringUtils.equals(permissionField, "costcompany") ? "10" : "01";
            List<Long> ids = PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID(), orgViewType,
                    appId, getView().getFormShowParameter().getFormId(), "47150e89000000ac", true).getHasPermOrgs();
            // A null or empty permission list adds no filter, so the picker is not narrowed.
            if (ids != null && ids.size() > 0) {
                args.getQfilters().add(new QFilter("id", "in", ids));
            }
        }
    }

    /**
     * Works out the user's department from the first non-part-time job. From that it derives the
     * company, cost company and base currency, and uses them as defaults for filter columns that
     * have no default yet. The permission-dimension column also gets its dropdown and a default
     * chosen from the permitted orgs.
     */
    private void initfilterContainerParam(FilterContainerInitEvent contInitEvent) {
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        DynamicObject user = CommonServiceHelper.getUser(Long.parseLong(RequestContext.get().getUserId()));
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        // Part-time jobs are left out, and when there are several main jobs only the first is
        // used.
        List<DynamicObject> masterJobs = userEntrys.stream()
                .filter(e -> !((boolean) e.get("ispartjob"))).collect(Collectors.toList());
        Long deptId = null;
        if (masterJobs != null && masterJobs.size() > 0) {
            if (masterJobs.get(0).get("dpt") != null) {
                deptId = ErCommonUtils.getPk(masterJobs.get(0).get("dpt"));
            }
        }
        Long company = null;
        Long costCompany = null;
        Long currencyId = null;
        if (deptId != null) {
            // Company comes from the department; cost company is that department's accounting org.
            company = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
            costCompany = CoreBaseBillServiceHelper.getAccountOrgId(false, deptId);
            currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
            // A null or zero currency falls back in turn to the login org's base currency, then to
            // the enabled currency record with id 1, then to any enabled currency.
            if (currencyId == null || currencyId == 0L) {
                Long loginOrg = RequestContext.get().getOrgId();
                Long accountOrgOfLoginOrg = CoreBaseBillServiceHelper.getAccountOrgId(false, loginOrg);
                currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(loginOrg, accountOrgOfLoginOrg);
                if (currencyId == null || currencyId == 0) {
                    DynamicObject CNYCurrency = QueryServiceHelper.queryOne("bd_currency", "id,enable", new QFilter[]{
                            new QFilter("id", "=", 1L), new QFilter("enable", "=", true)});
                    if (CNYCurrency != null) {
                        currencyId = CNYCurrency.getLong("id");
                    } else {
                        DynamicObject enableCurrency = QueryServiceHelper.queryOne("bd_currency", "id,number",
                                new QFilter[]{new QFilter("enable", "=", true)});
                        currencyId =enableCurrency.getLong("id");
                    }
                }
            }
        }
        String permissionField = MetadataServiceHelper.getDataEntityType(getView().getEntityId())
                .getPermissionControlType().getDataDimensionField();

        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            // Defaults are applied only when a column has neither a defValue nor default values,
            // so a column that already has one keeps it.
            if (this.isEmptyDefValue(commonFilterColumn)&&commonFilterColumn.getDefaultValues().size() == 0) {
                // The cost company column gets the org-structure dropdown before its default is
                // set, so the default has a matching item.
                if ("pcostcompany".equalsIgnoreCase(fieldName) && costCompany != null) {
                    initCostCompanyComboitem(commonFilterColumn);
                    commonFilterColumn.setDefaultValue(String.valueOf(costCompany));
                }
                if ("pcurrency".equalsIgnoreCase(fieldName)) {
                    // With no department found, currencyId is still null here and falls back to 1.
                    if (currencyId == null || currencyId == 0) {
                        currencyId = 1L;
                    }
                    commonFilterColumn.setDefaultValue(String.valueOf(currencyId));
                }
                if ("pcostdept".equalsIgnoreCase(fieldName) && deptId != null) {
                    commonFilterColumn.setDefaultValue(String.valueOf(deptId));
                }

                if ("pstatisticaldimension".equals(fieldName)) {
                    // The default dimensions match the ones afterCreateColumn keeps and hyperlink
                    // drill-down filters on.
                    commonFilterColumn.setDefaultValues(Arrays.asList("costcompany", "costdept", "expenseitem"));
                }

                if ("orgview".equals(fieldName)) {
                    //默认成本核算组织
                    commonFilterColumn.setDefaultValue("10");
                }

                if ("pcompany".equals(fieldName)) {
                    if (this.isEmptyDefValue(commonFilterColumn)) {
                        if (company != null) {
                            commonFilterColumn.setDefaultValues(new Object[] { String.valueOf(company) });
                        }
                    }

                }
            }
            // This runs whether or not a default was set above, so the permission column always
            // gets its dropdown and may have its default changed.
            if (StringUtils.isNotEmpty(permissionField) && fieldName.equals("p" + permissionField)) {
                String appId = getView().getFormShowParameter().getAppId();
                appId = StringUtils.isNotEmpty(appId) ? appId : "em";
                String orgViewType = StringUtils.equals(permissionField, "costcompany") ? "10" : "01";
                List<Long> permOrgs = PermissionServiceHelper
                        .getAllPermOrgs(
                                CommonServiceHelper.getCurrentUserID(), orgViewType, appId, getView()
                                        .getFormShowParameter().getFormId(), "47150e89000000ac", true)
                        .getHasPermOrgs();
                // 组织集合加入下拉框
                initCompanyComboitem(commonFilterColumn, permOrgs);
                // The default comes from the org that fits the field: company, cost company, or
                // the department for org and costdept; any other field gets no default.
                switch (permissionField) {
                    case "company":
                        setPermOrgDefaultValue(company, commonFilterColumn, permOrgs);
                        break;
                    case "costcompany":
                        setPermOrgDefaultValue(costCompany, commonFilterColumn, permOrgs);
                        break;
                    case "org":
                    case "costdept":
                        setPermOrgDefaultValue(deptId, commonFilterColumn, permOrgs);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Sets the default only for a non-null org. The org is used when the permission list is empty
     * or holds it; otherwise the default is cleared to "", the value of the "不限" dropdown item.
     * For example, company 100 with permitted orgs [200, 300] gets "".
     */
    private void setPermOrgDefaultValue(Long orgId, FilterColumn column, List<Long> permOrgs) {
        if (orgId != null) {
            // 为用户能看到的范围内才设置默认值
            if (permOrgs.isEmpty() || permOrgs.contains(orgId)) {
                column.setDefaultValue(String.valueOf(orgId));
            }else {
                column.setDefaultValue("");
            }
        }
    }

    /**
     * Sets the cost company dropdown to "不限" plus every org in the org structure of the chosen org
     * view, or view 10 when none is set, ordered by level. The DataSet is closed by
     * try-with-resources, and the cast requires a CustomOrgFilterColumn.
     */
    private void initCostCompanyComboitem(FilterColumn commonFilterColumn) {

        String selectFields = "org orgid , org.name orgname";
        Object orgview =getQueryParam().getFilter().getValue("orgview.id");
        try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("TreeReportHelper.appendOrgInfo",
                "bos_org_structure", selectFields, new QFilter[] { new QFilter("view", "=", orgview==null?10:orgview) },
                "level asc")) {
            List<ComboItem> combos = new ArrayList<>(256);

            ComboItem empty = new ComboItem();
            empty.setCaption(new LocaleString(ResManager.loadKDString("不限", "ShowCompanyListPlugin_0", "fi-er-formplugin",
                    new Object[0])));
            empty.setValue("");
            combos.add(empty);

            while (orgDataSet.hasNext()) {
                Row row = orgDataSet.next();
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(row.getString("orgname")));
                item.setValue(String.valueOf(row.get("orgid")));
                combos.add(item);
            }
            ((CustomOrgFilterColumn) commonFilterColumn).setComboItems(combos);
        }
    }


    /**
     * 以树形报表展示，按核算组织展开
     */
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        // Tree mode with costcompany as the expand column gives the group rows that open detects
        // through their isgroupnode flag.
        super.setTreeReportList(event);
        event.setTreeReportList(true);
        event.setTreeExpandColId("costcompany");
    }


    /**
     * In level-show mode the formatted summary value of every float-bottom summary is set to null.
     */
    @Override
    public void setFloatButtomData(List<SummaryEvent> summaryEvents) {
        super.setFloatButtomData(summaryEvents);
        TreeQueryParam treeQueryParam = new TreeQueryParam(getQueryParam());
        if (treeQueryParam.isLevelShow()) {
            summaryEvents.stream().forEach(v -> {
                v.setFormatSummaryValue(null);
            });
        }
    }
}
