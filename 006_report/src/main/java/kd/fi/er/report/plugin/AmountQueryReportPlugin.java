/*
 * Configures and drives the reimbursement amount query report: it sets filter defaults, restricts
 * the company picker, tags each query with the app id, fills row data and drills into other forms
 * from clicked cells. The company, year and bill kind filters get defaults from the current year,
 * the user's permitted companies and the opening app ("tra" or "cexp"). A page cache key
 * ("loadflag") ensures that the company default is applied only on the first filter
 * initialisation. Row values come from an amount query service chosen by the view's entity id.
 * Three columns open a quota record, a usage detail form or a new daily reimbursement, and for
 * "tra" and "cexp" the balance column is not a link.
 */
package kd.fi.er.report.plugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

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
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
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
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.util.AmountQueryAndReimburseUtils;
import kd.fi.er.report.amount.service.AbstractAmountQueryService;

public class AmountQueryReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener{

    private static Log log = LogFactory.getLog(AmountQueryReportPlugin.class);
    
    protected static final List<String> BILL_STATUS_WITH_REIMBURSE = Arrays.asList("B","C","E","F","G","I");
    
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);;
        ReportList reportList = this.getControl("reportlistap");
        // Registering this plugin on the report list is what routes cell link clicks to
        // hyperLinkClick; without it no drill-down opens.
        reportList.addHyperClickListener(this);
    }
    
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        
        super.filterContainerInit(contInitEvent, queryParam);
        
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        // Shows 40 rows per page in the report list.
        reportList.setPageRows(40);
        
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        commonFilterColumns.forEach(filterColumn ->{
            // The year filter offers exactly three single-select options built from the current
            // year Y: "Y_LM" (this year, last month), "Y_TM" (this year, this month) and "Y-1"
            // (last year, a bare year number).
            if(StringUtils.equals(filterColumn.getFieldName(), "dateyear_filter")) {
                CommonFilterColumn commonColumn =(CommonFilterColumn) filterColumn;
                List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(4);
                for(int i = 0;i<=2;i++) {
                    ComboItem comboItem = new ComboItem();
                    LocaleString caption = null;
                    String value = null;
                    if(i==0) {
                        caption = new LocaleString(ResManager.loadKDString("今年(上月)","AmountQueryReportPlugin_0","fi-er-report",new Object[0]));
                        value = Year.now().getValue()+"_LM";
                    }
                    if(i==1) {
                        caption = new LocaleString(ResManager.loadKDString("今年(本月)","AmountQueryReportPlugin_1","fi-er-report",new Object[0]));
                        value = Year.now().getValue()+"_TM";
                    }
                    if(i==2) {
                        caption = new LocaleString(ResManager.loadKDString("去年","AmountQueryReportPlugin_3","fi-er-report",new Object[0]));
                        value = (Year.now().minusYears(1)).getValue()+"";
                    }
                    comboItem.setCaption(caption);
                    comboItem.setValue(value);
                    // The option id is the loop index 0, 1 or 2, independent of the value.
                    comboItem.setId(i+"");
                    comboItems.add(comboItem);
                }
                commonColumn.setComboItems(comboItems);
                // Default is this year's last-month option, matching option 0.
                filterColumn.setDefaultValue(Year.now().getValue()+"_LM");
                commonColumn.setMulti(false);
            }else if(StringUtils.equals(filterColumn.getFieldName(), "company_filter") && getPageCache().get("loadflag") == null) {
            	// A blank app id falls back to "em" when resolving which companies the user may
            	// query in the amount query form.
            	String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em" : this.getView().getFormShowParameter().getAppId();
            	List<Long> orgIds = ReimburseControlUtils.getCompanysWithQueryPerm(appNum,"er_finance_amount_query");   
                //写入默认过滤条件
                Long orgId = RequestContext.get().getOrgId();
                // The logged-in org is the default when it is a permitted company. Otherwise the
                // first org offered by the filter is used, and with no offered orgs no default is
                // set.
                if(orgIds.contains(orgId))
                    ((CustomOrgFilterColumn) filterColumn).setDefaultValues(new Object[] {orgId+""});
                else{
                    //默认过滤为组织列表的第一个组织
                    List<ComboItem> comboItems = ((CustomOrgFilterColumn) filterColumn).getComboItems();
                    if(comboItems.size() > 0)
                        filterColumn.setDefaultValue(comboItems.get(0).getValue());
                }
                getPageCache().put("loadflag","loadflag");
            }
            // Runs for every filter column, separately from the chain above. The bill kind filter
            // defaults to "2" under the "tra" app and "3" under "cexp", and other apps keep the
            // configured default.
            String appId = this.getView().getFormShowParameter().getAppId();
            if(StringUtils.equals(filterColumn.getFieldName(), "billkind_filter") && "tra".equals(appId)){
                filterColumn.setDefaultValue("2");
            }else if(StringUtils.equals(filterColumn.getFieldName(), "billkind_filter") && "cexp".equals(appId)){
                filterColumn.setDefaultValue("3");
            }
        });
    }
    
    /**
     * 数据列点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 获取行索引
        int rowIndex = event.getRowIndex();
        // 获取对应行数据
        ReportList reportList = (ReportList)event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        // 列字段
        String fieldName = event.getFieldName();
        // Only the three drill-down columns react; clicks on any other field fall through without
        // action.
        switch (fieldName) {
            // 年度报销总额
            case "yeartotalamount":
                showReimburseAmountPage(rowData);
                break;
            // 本年费用已消耗
            case "thisyearusedamount":
                // Looks for a bill kind condition among the current query's filters. The Optional
                // is empty when no such filter is present.
                Optional<QFilter> billKindFilterOptional = reportModel.getReportQueryParam().getFilter().getQFilters().stream().filter(qFilter -> "billkind_filter".equals(qFilter.getProperty())).findAny();
                showReimburseAmountUseDetail(rowData,billKindFilterOptional);
                break;
            case "thistermbalanceamount": //当前期间余额
                showDailyReimburseBillPage(rowData);
                break;
            default:
                break;
        }
    }
    
    /**
     * 当前期间余额超支报销,跳出日常报销页面
     * @param rowData
     */
    protected void showDailyReimburseBillPage(DynamicObject rowData) {
        // Passes the row's expense item, balance, company, employee and currency keys, plus a
        // happen date derived from the current query parameters, to the helper that creates a
        // daily reimbursement for this form.
        DynamicObject expenseItem = rowData.getDynamicObject("expenseitem");
        BigDecimal balanceamount = rowData.getBigDecimal("thistermbalanceamount");
        DynamicObject companyDO = rowData.getDynamicObject("company");
        DynamicObject employeeDO = rowData.getDynamicObject("employee");
        DynamicObject currencyDO = rowData.getDynamicObject("currency");
        AmountQueryAndReimburseUtils.CreateDailyReimburseByEmployeeReimParam param = new AmountQueryAndReimburseUtils.CreateDailyReimburseByEmployeeReimParam();
        param.setFormPlugin(this);
        param.setBalanceAmount(balanceamount);
        param.setCompanyId(companyDO.getPkValue());
        param.setCurrencyId(currencyDO.getPkValue());
        param.setExpenseItemId(expenseItem.getPkValue());
        param.setHappendDate(AmountQueryAndReimburseUtils.getHappendDateInReimCtlReport(this.getQueryParam()));
        param.setUserId(employeeDO.getPkValue());
        AmountQueryAndReimburseUtils.createDailyReimburseByEmployeeReim(param);
    }

    /**
     * Opens the usage detail form in a new main tab, read-only and with rights granted. It
     * receives a QuotaAmountBO describing the row's company, employee, currency, expense item,
     * bill kinds and year.
     */
    private void showReimburseAmountUseDetail(DynamicObject rowData,Optional<QFilter> billKindFilterOptional) {
        IFormView view = this.getView();
        //显示报销控制使用详情表单
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("个人额度", "AmountQueryReportPlugin_2", "fi-er-report"));
        showParameter.setFormId("er_reimctl_usedetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        //设置过滤对象
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId(ErCommonUtils.getPk(rowData.getDynamicObject("company")));
        reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(rowData.getDynamicObject("employee")));
        // The company's person-control currency setting is combined with the row currency, which
        // supplies both currency arguments, to fix the quota currency.
        String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(rowData.getDynamicObject("company")));
        QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, ErCommonUtils.getPk(rowData.getDynamicObject("currency")), ErCommonUtils.getPk(rowData.getDynamicObject("currency")));
        QuotaCtrlUtil.genQuotaExpItem(reimAmountBO, ErCommonUtils.getPk(rowData.getDynamicObject("expenseitem")));
        // Without a bill kind filter the detail covers bill kinds "1", "2" and "3". When a filter
        // exists the same list is cleared and holds only its value; for example, a filter value of
        // 2 yields ["2"].
        List<String> empCltList = new ArrayList<>();
        empCltList.add("1");
        empCltList.add("2");
        empCltList.add("3");
        reimAmountBO.setEmpCtlBill(empCltList);
        if(billKindFilterOptional.isPresent()) {
            QFilter billKindFilter = billKindFilterOptional.get();
            String value = String.valueOf(billKindFilter.getValue());
            empCltList.clear();
            empCltList.add(value);
            reimAmountBO.setEmpCtlBill(empCltList);
        }
        // The row's "year" must be a numeric string; Integer.valueOf throws NumberFormatException
        // otherwise.
        reimAmountBO.setHappenYear(Integer.valueOf(rowData.getString("year")));
        showParameter.setCustomParam("reimAmountQueryBean", reimAmountBO);
        //标记不显示部门额度
        showParameter.setCustomParam("isDeptAmount", false);
        view.showForm(showParameter);
    }

    private void showReimburseAmountPage(DynamicObject rowData) {
        // The row "id" is used as the primary key of the er_reimburseamount record, which opens
        // read-only in a new tab under the same parent form as this report.
        Object pkValue = rowData.get("id");
        IFormView view = this.getView();
        BaseShowParameter parameter = new BaseShowParameter();
        String parentFormId = view.getFormShowParameter().getParentFormId();
        parameter.setParentFormId(parentFormId);
        parameter.setPkId(pkValue);
        parameter.setCaption(ResManager.loadKDString("个人额度", "AmountQueryReportPlugin_2", "fi-er-report"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("er_reimburseamount");
        parameter.setStatus(OperationStatus.VIEW);
        view.showForm(parameter);
    }

    
    /**
     * 处理数据行, 填充补充列
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // The service is resolved from this view's entity id, so each report entity can supply its
        // own row filling. Rows are modified in place one by one, and the total time is logged
        // with the row count.
        AbstractAmountQueryService service = AbstractAmountQueryService.getImplService(this.getView().getEntityId());
        long startTime = System.currentTimeMillis();
        rowData.forEach(row -> service.processRowData(row, queryParam));
        log.info(rowData.size()+"条数据处理花费时间---------------------------"+(System.currentTimeMillis()-startTime)+"毫妙");
    }
    
    /**
     * 取所有有查询权限的公司
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if(StringUtils.equals(fieldName, "company_filter.id")) {
        	// Uses the same "em" fallback and permission lookup as the company filter default, so
        	// the picker and the default draw on the same company set.
        	String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em" : this.getView().getFormShowParameter().getAppId();
            List<Long> orgIds = ReimburseControlUtils.getCompanysWithQueryPerm(appNum,"er_finance_amount_query");
            // With no permitted companies the picker gets a filter that matches no company.
            // The case is also logged.
            if(orgIds == null || orgIds.isEmpty()) {
                log.info("当前用户未查询到有权限的组织");
                args.getQfilters().add(new QFilter("id", "=", 0L));
            } else {
                // Adds an "in" condition on the permitted org ids to the picker's existing
                // filters, narrowing rather than replacing them.
                args.getQfilters().add(new QFilter("id", "in", orgIds));
            }
        }
    }
    
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Adds the opening app id as an equality filter item named "appId", so the query side can
        // tell which app's bills to read.
        queryParam.getFilter().addFilterItem("appId", this.getView().getFormShowParameter().getAppId(), "=");
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        String appId = this.getView().getFormShowParameter().getAppId();
        // Under "tra" and "cexp" the balance column loses its hyperlink, so
        // showDailyReimburseBillPage cannot be triggered from those apps. Each column is cast to
        // ReportColumn, so every column in the event must be of that type.
        if("tra".equals(appId) || "cexp".equals(appId)){
            Iterator<AbstractReportColumn> iterator = event.getColumns().iterator();
            while (iterator.hasNext()){
                AbstractReportColumn column = iterator.next();
                if("thistermbalanceamount".equals(((ReportColumn) column).getFieldKey())){
                    ((ReportColumn) column).setHyperlink(false);
                }
            }
        }
    }

}
