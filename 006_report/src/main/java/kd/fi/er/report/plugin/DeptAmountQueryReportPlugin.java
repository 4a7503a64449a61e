/*
 * Drives a report of department quota usage: it fills the filter panel, keeps a per-company list
 * of department ids in the page cache, and opens related forms when a hyperlink cell is clicked.
 * On first load, filterContainerInit picks a default company, and putDeptCache stores that
 * company's sub-organisations under "deptIds". setDeptFilterItem then builds the department
 * drop-down from that cache through getDeptComboItems. A search click refreshes the cache for the
 * chosen company and rebuilds the drop-down, and the F7 pickers are limited to the cached ids.
 * setDeptFilterItem relies on the contInitEvent field, so filterContainerInit must run before it.
 */
package kd.fi.er.report.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.CustomOrgFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.util.AmountQueryAndReimburseUtils;
import kd.fi.er.report.amount.service.AbstractAmountQueryService;
import kd.fi.er.report.amount.service.DeptAmountQueryService;

/**
 * 部门额度使用情况查询
 */
public class DeptAmountQueryReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Used only by setDeptFilterItem, to record the filter columns it found.
     */
    private static final Log log = LogFactory.getLog(DeptAmountQueryReportPlugin.class);

    /**
     * 过滤面板加载事件
     */
    private FilterContainerInitEvent contInitEvent = null;

    /**
     * Subscribes this plugin to hyperlink clicks on the grid "reportlistap", so that
     * hyperLinkClick receives them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The clicked row is read from the report model by its index, and the column's field name
        // chooses the target page; clicks on any other column do nothing.
        int rowIndex = event.getRowIndex();
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        String fieldName = event.getFieldName();
        switch (fieldName) {
            // 部门年度总额
            case "yeartotalamount":
                this.showDeptAmountPage(rowData);
                break;
            // 本年度使用
            case "thisyearusedamount":
                //获取过滤条件单据类型
                Optional<QFilter> billKindFilterOptional = reportModel.getReportQueryParam().getFilter().getQFilters().stream()
                    .filter(q -> "billkind_filter".equals(q.getProperty())).findAny();
                // The Optional is empty when the query has no QFilter on property
                // "billkind_filter"; the callee then keeps its default bill kinds.
                this.showReimburseAmountUseDetail(rowData, billKindFilterOptional);
                break;
            // 本期结余额度
            case "thistermbalanceamount":
                this.showDailyReimburseBillPage(rowData);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a QuotaAmountBO from the row's company, department, currency, expense item and year,
     * and hands it to the form "er_reimctl_usedetail" as the custom param "reimAmountQueryBean",
     * with "isDeptAmount" set to true.
     */
    private void showReimburseAmountUseDetail(DynamicObject rowData, Optional<QFilter> billKindFilterOptional) {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("部门额度", "DeptAmountQueryReportPlugin_0", "fi-er-report", new Object[0]));
        showParameter.setFormId("er_reimctl_usedetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        // 组装查询费用使用明细的查询条件
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId(ErCommonUtils.getPk(rowData.getDynamicObject("company")));
        reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(rowData.getDynamicObject("dept")));
        String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(rowData.getDynamicObject("company")));
        // The row's currency is passed for both currency arguments, together with the department
        // control currency that is configured for the row's company.
        QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, ErCommonUtils.getPk(rowData.getDynamicObject("currency")),
                        ErCommonUtils.getPk(rowData.getDynamicObject("currency")));
        QuotaCtrlUtil.genQuotaExpItem(reimAmountBO, ErCommonUtils.getPk(rowData.getDynamicObject("expenseitem")));
        // By default the bill kinds "1", "2" and "3" are all included. If the query has a bill
        // kind filter, the list is cleared and holds only that filter's value as a string; for
        // example, a filter value of 2 gives ["2"].
        List<String> deptCltList = new ArrayList<>();
        deptCltList.add("1");
        deptCltList.add("2");
        deptCltList.add("3");
        reimAmountBO.setDeptCtlBill(deptCltList);
        if (billKindFilterOptional.isPresent()){
            QFilter billKindFilter = billKindFilterOptional.get();
            String value = String.valueOf(billKindFilter.getValue());
            deptCltList.clear();
            deptCltList.add(value);
            reimAmountBO.setDeptCtlBill(deptCltList);
        }
        // The row's "year" string must be numeric; any other text makes Integer.valueOf throw
        // NumberFormatException.
        reimAmountBO.setHappenYear(Integer.valueOf(rowData.getString("year")));
        showParameter.setCustomParam("reimAmountQueryBean", reimAmountBO);
        showParameter.setCustomParam("isDeptAmount", true);
        view.showForm(showParameter);
    }

    // 部门额度
    private void showDeptAmountPage(DynamicObject rowData) {
        // Opens the department quota record "er_dept_reimctl" read-only, using the row's "id" as
        // its primary key and keeping this view's parent form id.
        Object pkValue = rowData.get("id");
        IFormView view = this.getView();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setPkId(pkValue);
        parameter.setCaption(ResManager.loadKDString("部门额度", "DeptAmountQueryReportPlugin_0", "fi-er-report", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("er_dept_reimctl");
        parameter.setStatus(OperationStatus.VIEW);
        view.showForm(parameter);
    }

    /**
     * 生成日常报销单
     */
    private void showDailyReimburseBillPage(DynamicObject rowData) {
        //费用项目
        DynamicObject expenseItem = rowData.getDynamicObject("expenseitem");
        //结余金额
        BigDecimal balanceamount = rowData.getBigDecimal("thistermbalanceamount");
        //公司
        DynamicObject companyDO = rowData.getDynamicObject("company");
        //部门
        DynamicObject deptDO = rowData.getDynamicObject("dept");
        //币别
        DynamicObject currencyDO = rowData.getDynamicObject("currency");
        //部门ID
        Long deptId = (Long) deptDO.getPkValue();
        //是否业务单元
        Boolean isBizUnit = true;
        //部门对应的费用承担公司
        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(deptId, isBizUnit);
        // The expense-bearing organisation is looked up from the department with isBizUnit set to
        // true. When none is found, a message is shown and no bill is created.
        if (null == accountOrgId) {
            this.getView().showMessage(ResManager.loadKDString("未找到对应的费用承担公司，请重新选择或联系管理员设置。", "DeptAmountQueryReportPlugin_1",
                    "fi-er-formplugin", new Object[0]));
            return;
        }
        // The balance amount, company, currency, expense item, department and current user come
        // from the row and the session, and the happen date is derived from this report's current
        // query parameters.
        AmountQueryAndReimburseUtils.CreateDailyReimburseByDeptReimParam param = new AmountQueryAndReimburseUtils.CreateDailyReimburseByDeptReimParam();
        param.setFormPlugin(this);
        param.setBalanceAmount(balanceamount);
        param.setCompanyId(companyDO.getPkValue());
        param.setCurrencyId(currencyDO.getPkValue());
        param.setExpenseItemId(expenseItem.getPkValue());
        param.setHappendDate(AmountQueryAndReimburseUtils.getHappendDateInReimCtlReport(this.getQueryParam()));
        param.setUserId(CommonServiceHelper.getCurrentUserID());
        param.setDeptId(deptDO.getPkValue());
        AmountQueryAndReimburseUtils.createDailyReimburseByDeptReim(param);
    }

    /**
     * Stores the event in contInitEvent for setDeptFilterItem and sets the grid to 40 rows per
     * page. It then adjusts each common filter column in list order.
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        this.contInitEvent = contInitEvent;
        List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
        IPageCache pCache = getPageCache();
        super.filterContainerInit(contInitEvent, queryParam);
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.setPageRows(40);

        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        commonFilterColumns.forEach(v -> {
            // 单据年份
            if (StringUtils.equals(v.getFieldName(), "dateyear_filter")) {
                CommonFilterColumn c = (CommonFilterColumn) v;
                // 下拉选项
                List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(4);
                // Builds exactly three options with ids "0" to "2". For a current year Y, their
                // values are "Y_LM" (last month), "Y_TM" (this month) and the plain previous year
                // "Y-1".
                for (int i = 0; i <= 2; i++) {
                    ComboItem comboItem = new ComboItem();
                    LocaleString caption = null;
                    String value = null;
                    if (i == 0) {
                        caption = new LocaleString(ResManager.loadKDString("今年(上月)", "DeptAmountQueryReportPlugin_5", "fi-er-report", new Object[0]));
                        value = Year.now().getValue() + "_LM";
                    }
                    if (i == 1) {
                        caption = new LocaleString(ResManager.loadKDString("今年(本月)", "DeptAmountQueryReportPlugin_6", "fi-er-report", new Object[0]));
                        value = Year.now().getValue() + "_TM";
                    }
                    if (i == 2) {
                        caption = new LocaleString(ResManager.loadKDString("去年", "DeptAmountQueryReportPlugin_7", "fi-er-report", new Object[0]));
                        value = Year.now().minusYears(1L).getValue() + "";
                    }
                    comboItem.setCaption(caption);
                    comboItem.setValue(value);
                    comboItem.setId(i + "");
                    comboItems.add(comboItem);
                }
                c.setComboItems(comboItems);
                // 默认显示 今年（上月）
                v.setDefaultValue(Year.now().getValue() + "_LM");
                c.setMulti(false);
            }

            // 公司
            if (StringUtils.equals(v.getFieldName(), "company_filter")) {
                // A return inside the lambda ends only the handling of this column; forEach
                // continues with the next one.
                if (!(v instanceof CustomOrgFilterColumn)) {
                    return;
                }
                CustomOrgFilterColumn orgFC = (CustomOrgFilterColumn) v;
                orgFC.setMulti(false);
                // 此处目前只有 首次加载页面时，取 当前登录公司
                    String isFirstLoad = pCache.get("isFirstLoadPage");
                    if (StringUtils.isBlank(isFirstLoad)) {
                        FilterColumn companyFilterCol = filterColumnList.stream()
                                .filter(fc -> fc.getFieldName().equals("company_filter")).findFirst().get();
                        List<ComboItem> comboItems = ((CustomOrgFilterColumn) companyFilterCol).getComboItems();
                        long orgId = RequestContext.get().getOrgId();
                        String orgIdStr = orgId + "";
                        // 当当前登录公司在下拉项里，使用当前公司，否则默认取下拉项中第一个公司
                        boolean anyMatch = comboItems.stream().anyMatch(u -> u.getValue().equals(orgIdStr));
                        String defaultCompanyId = "";
                        if (anyMatch) {
                            defaultCompanyId = orgIdStr;
                        } else {
                            if (comboItems.size() > 0) {
                                defaultCompanyId = comboItems.get(0).getValue();
                            }
                        }
                        if (!StringUtils.isEmpty(defaultCompanyId)) {
                            orgFC.setDefaultValue(defaultCompanyId);
                        }
                        // 设置部门下拉
                        putDeptCache(defaultCompanyId);
                    }
            }

            // 部门
            if (StringUtils.equals(v.getFieldName(), "dept_filter")) {
                if (!(v instanceof CustomOrgFilterColumn)) {
                    return;
                }

                // On first load the department drop-down is built from the cache just filled by
                // the company branch. The flag is then set to "false", so later initialisations
                // skip both the company and the department defaults.
                String isFirstLoad = pCache.get("isFirstLoadPage");
                if (StringUtils.isBlank(isFirstLoad)) {
                    this.setDeptFilterItem();
                    pCache.put("isFirstLoadPage", "false");
                }
            }

            //按应用设置单据类型默认值
            String appId = this.getView().getFormShowParameter().getAppId();
            //出差
            if (StringUtils.equals(v.getFieldName(), "billkind_filter") && "tra".equals(appId)) {
                v.setDefaultValue("2");
                //报销
            }else if(StringUtils.equals(v.getFieldName(), "billkind_filter") && "cexp".equals(appId)){
                v.setDefaultValue("3");
            }
        });
    }

    /**
     * Caches under "deptIds" the sub-organisations of the given company plus the company itself,
     * which is appended last. A blank id means the root organisation is used instead.
     */
    private void putDeptCache(String companyIdStr) {
        IPageCache pCache = getPageCache();
        long companyId = OrgUnitServiceHelper.getRootOrgId();
        if (StringUtils.isNotBlank(companyIdStr)) {
            companyId = Long.parseLong(companyIdStr);
        }
        List<Long> allOrgList = OrgServiceHelper.getAllSubOrgWithoutCompany(companyId);
        allOrgList.add(companyId);
        List<Long> oldAllOrgList = Lists.newArrayList();
        // The new list is compared with the cached list or, when nothing is cached yet, with the
        // current user's departments. The cache is written only when they differ. List equality
        // depends on order, so a cached [5, 6] against a new [6, 5] is rewritten.
        String deptIds = this.getPageCache().get("deptIds");
        if (StringUtils.isNotBlank(deptIds)) {
            oldAllOrgList = JSON.parseArray(deptIds, Long.class);
        } else {
            oldAllOrgList = getOrgList();
        }
        if (oldAllOrgList.size() != allOrgList.size() || !oldAllOrgList.equals(allOrgList)) {
            pCache.put("deptIds", JSON.toJSONString(allOrgList));
        }
    }

    /**
     * Replaces the options of the dept_filter column saved by filterContainerInit. The default ""
     * selects the leading "不限" item, and the filter is single-select. Nothing happens when there
     * are no columns or no dept_filter column.
     */
    private void setDeptFilterItem() {
        List<FilterColumn> filterColumnList = this.contInitEvent.getCommonFilterColumns();
        if (filterColumnList == null || filterColumnList.isEmpty()) {
            return;
        }
        StringBuilder loginfo = new StringBuilder("filterColumnLists:");
        loginfo.append(filterColumnList.toString());
        log.info(loginfo.toString());

        CustomOrgFilterColumn deptFilterCol = (CustomOrgFilterColumn) filterColumnList.stream()
                .filter(filterCol -> StringUtils.equals(filterCol.getFieldName(), "dept_filter")).findFirst()
                .orElse(null);
        if (deptFilterCol == null) {
            return;
        }

        List<ComboItem> deptComboItems = getDeptComboItems();
        deptFilterCol.setComboItems(deptComboItems);
        deptFilterCol.setDefaultValue("");
        deptFilterCol.setMulti(false);
    }

    /**
     * The ids come from "deptIds" in the page cache, or from the user's own departments when the
     * cache is empty. Their names are read from bos_org in a single query.
     */
    private List<ComboItem> getDeptComboItems() {
        List<Long> allOrgList = Collections.<Long> emptyList();
        String deptIds = this.getPageCache().get("deptIds");
        if (StringUtils.isNotBlank(deptIds)) {
            allOrgList = JSON.parseArray(deptIds, Long.class);
        } else {
            allOrgList = getOrgList();
        }
        DynamicObjectCollection orgDOs = QueryServiceHelper.query("bos_org", "id, name",
                new QFilter[] { new QFilter("id", "in", allOrgList) });
        Map<Object, String> orgIdToName = new HashMap<>();
        if (orgDOs != null && orgDOs.size() > 0) {
            for (DynamicObject obj : orgDOs) {
                orgIdToName.put(obj.getLong("id"), obj.getString("name"));
            }
        }
        // The first item always has the empty value, and the remaining items follow the id list's
        // order. An id that has no bos_org row gets a caption built from a null name.
        List<ComboItem> combos = new ArrayList<>(allOrgList.size());
        ComboItem empty = new ComboItem();
        empty.setCaption(new LocaleString(
                ResManager.loadKDString("不限", "DeptAmountQueryReportPlugin_4", "fi-er-formplugin", new Object[0])));
        empty.setValue("");
        combos.add(empty);
        for (Long orgId : allOrgList) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(orgIdToName.get(orgId)));
            item.setValue(String.valueOf(orgId));
            combos.add(item);
        }
        return combos;
    }

    /**
     * Does nothing further unless the search carries "customfilter". The first field name and
     * value of the filter that was just changed are read, so those lists are expected to be
     * non-empty.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<Map<String, List<Object>>> customFiterList = (List<Map<String, List<Object>>>) args.getSearchClickEvent()
                .getFilterValues().get("customfilter");
        if (customFiterList == null) {
            return;
        }
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        List<String> fieldNames = (List<String>) searchClickEvent.getCurrentCommonFilter().get("FieldName");
        List<String> values = (List<String>) searchClickEvent.getCurrentCommonFilter().get("Value");
        String fieldName = fieldNames.get(0);
        String value = values.get(0);

        // 按过滤条件中的公司刷新部门缓存
        for (Map<String, List<Object>> map : customFiterList) {
            if (StringUtils.equals(map.get("FieldName").get(0).toString(), "company_filter.id")) {
                putDeptCache(map.get("Value").get(0).toString());
            }
        }
        // 当前变更的是公司时刷新部门缓存
        if (StringUtils.equals(fieldName, "company_filter.id")) {
            putDeptCache(value);
        }

        setDeptFilterItem();
    }

    /**
     * Limits the department picker to the ids cached in "deptIds" and the company picker to those
     * cached in "companyIds". When the matching cache key is blank, no limit is added; unlike
     * getDeptComboItems, there is no fallback to the user's departments here.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if (StringUtils.equals(fieldName, "dept_filter.id")) {
            List<Long> allOrgList = Collections.<Long> emptyList();
            String deptIds = this.getPageCache().get("deptIds");
            if (StringUtils.isNotBlank(deptIds)) {
                allOrgList = JSON.parseArray(deptIds, Long.class);
            }
            if (!allOrgList.isEmpty()) {
                args.getQfilters().add(new QFilter("id", "in", allOrgList));
            }
        } else if (StringUtils.equals(fieldName, "company_filter.id")) {
            List<Long> allOrgList = Collections.<Long> emptyList();
            String companyIds = this.getPageCache().get("companyIds");
            if (StringUtils.isNotBlank(companyIds)) {
                allOrgList = JSON.parseArray(companyIds, Long.class);
            }
            if (!allOrgList.isEmpty()) {
                args.getQfilters().add(new QFilter("id", "in", allOrgList));
            }
        }
    }

    /**
     * After the base processing, each returned row is passed in turn, with the query parameters,
     * to a single DeptAmountQueryService instance created for this call.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        AbstractAmountQueryService service = new DeptAmountQueryService();
        rowData.forEach(v -> service.processRowData(v, queryParam));
    }

    /**
     * Returns the primary keys of the "dpt" objects on the current user's "entryentity" rows, or
     * an empty list when no user is found.
     */
    private List<Long> getOrgList() {
        DynamicObject user = CommonServiceHelper.getUser(CommonServiceHelper.getCurrentUserID());
        List<Long> allOrgList = Lists.newArrayList();
        if (user != null) {
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            allOrgList = userEntrys.stream()
                    .map(userEntry -> (Long) userEntry.getDynamicObject("dpt").getPkValue())
                    .collect(Collectors.toList());
        }
        return allOrgList;
    }

    /**
     * Runs before each query and adds the form's app id as an equality filter item alongside the
     * user's filter values.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // 区分是费控部门报表还是费用部门报表
        queryParam.getFilter().addFilterItem("appId", this.getView().getFormShowParameter().getAppId(), "=");
    }

    /**
     * Under the "tra" and "cexp" apps, the hyperlink is turned off on the "thistermbalanceamount"
     * column, so the daily reimbursement bill can be created from that column only when the report
     * is opened from other apps.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {

        super.afterCreateColumn(event);
        String appId = this.getView().getFormShowParameter().getAppId();
        if("tra".equals(appId) || "cexp".equals(appId)){
            Iterator<AbstractReportColumn>iterator = event.getColumns().iterator();
            while(iterator.hasNext()){
                AbstractReportColumn column = iterator.next();
                if("thistermbalanceamount".equals(((ReportColumn)column).getFieldKey())){
                    ((ReportColumn)column).setHyperlink(false);
                }
            }
        }
    }
}
