/*
 * Builds a mobile department loan analysis page that shows outstanding balances of approved loan
 * and prepayment bills as a pie chart and a grouped list. refreshPage reads the bill types, entity
 * ids, departments, currency and coming-days count from the model. It turns them into one TableDO
 * with filters per entity and runs them through a multi-threaded query wrapped in a proxy.
 * Non-empty results go to two handlers: one sums amounts by due state for the chart, the other
 * groups rows for an embedded list form. The loan tab, the days-setting dialog closing and changes
 * to comingdays, org or currency all trigger a refresh; the other tabs embed separate report
 * forms.
 */
package kd.fi.er.formplugin.report.mb.board.dept.loan;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.reportmb.context.DeptLoanAnalysisContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;
import kd.fi.er.business.reportmb.datahandler.IMBReportDataHandler;
import kd.fi.er.business.reportmb.datahandler.analysis.loan.Group2ListHandler;
import kd.fi.er.business.reportmb.datahandler.analysis.loan.SumAmountByDeadDateHandler;
import kd.fi.er.business.reportmb.query.CommonQueryExecuteProxy;
import kd.fi.er.business.reportmb.query.IRptQueryExecute;
import kd.fi.er.business.reportmb.query.MultiThreadQueryExecute;
import kd.fi.er.formplugin.report.mb.meta.DeptLoanAnalysisTableMeta;
import kd.fi.er.formplugin.report.mb.meta.DeptLoanAnalysisTableMeta.BILLTYPE;
import kd.fi.er.formplugin.report.mb.util.MBReportUtil;
import kd.fi.er.formplugin.report.mb.util.ReportDataProcessCenter;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 部门事前借款分析
 */
public class DeptLoanAnalysisIndexPlugin extends AbstractMobFormPlugin implements TabSelectListener {

    /**
     * 可借天数设置表单
     */
    private static final String ER_M_DAYSSETTING = "er_m_dayssetting";
    /**
     * 容器：饼图
     */
    private static final String PIECHARTAP = "piechartap";
    /**
     * 可借天数设置图标
     */
    private static final String LOANFILTERPAGE = "loanfilterpage";
    /**
     * Separator for both the selected bill-type tokens in loanbilltype and the entity-id lists in
     * dailyloanval, triploanval and prepayval.
     */
    private static final String JOINSTR = ",";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the tab control is what routes tab switches to tabSelected; the click
        // listener on the days-setting icon routes its taps to click.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        this.addClickListeners(LOANFILTERPAGE);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Only these three tab keys are handled; selecting any other tab does nothing here.
        if ("loan".equals(event.getTabKey())) {
            // 数据刷新
            this.refreshPage();
        } else if ("triptabpage".equals(event.getTabKey())) {
            // 跳转：出差分析
            String formid = "er_trip_report";
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId(formid);
            // InContainer with a target key renders the report form inside the page's own
            // "tripreport" container instead of opening a new page.
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("tripreport");
            showParameter.setSendToClient(true);
            this.getView().showForm(showParameter);
        } else if ("deptamt".equals(event.getTabKey())) {
            // 跳转：部门金额查询
            String formid = "er_m_deptamtquerytpl";
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId(formid);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("deptamt");
            showParameter.setSendToClient(true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 刷新页面
     */
    private void refreshPage() {
        // The context carries the view, the filtered tables and the coming-days count to both the
        // query executor and the data handlers.
        DeptLoanAnalysisContext context = new DeptLoanAnalysisContext();
        context.setView(this.getView());
        context.setTables(this.loadTable());
        // 可借天数
        Integer comingdaycount = (Integer) this.getModel().getValue("comingdays");
        context.setComingDays(comingdaycount);

        // 数据查询
        IRptQueryExecute queryExecute = new MultiThreadQueryExecute(context);
        IRptQueryExecute proxy = new CommonQueryExecuteProxy(queryExecute);
        // Result rows are keyed by the TableDO that produced them, one entry per entity built in
        // loadTable.
        Map<TableDO, List<Object[]>> data = proxy.doExecute();
        // 为空判断
        if (data.values().stream().anyMatch(list -> !list.isEmpty())) {
            // 图表数据
            this.getModel().setValue("loandatatag", 1);
            // 数据处理map<String, Object>
            IMBReportDataHandler<Map<String, Object>> dataHandler = new SumAmountByDeadDateHandler(data);
            // The returned map supplies notdayAmt, comingAmt, deadAmt and totalAmt, which
            // paintChart reads back by those keys.
            Map<String, Object> result = dataHandler.doHandler(context);

            // 列表数据
            IMBReportDataHandler<Map<String, List<Map<String, Object>>>> group2ListHandler = new Group2ListHandler(
                    data);
            ReportDataProcessCenter.doHandleProcess(this.getView(), context, "loan.loanmap", group2ListHandler);
            // The chart and list are drawn only in this branch; when every table returns no rows,
            // only loandatatag is set to 0.
            this.paintChart(result);
            this.paintList();
        } else {
            // 图表数据
            this.getModel().setValue("loandatatag", 0);
        }
    }

    /**
     * 加载表地址、过滤条件
     */
    private List<TableDO> loadTable() {
        // 表数据
        List<TableDO> tables = Lists.newArrayListWithCapacity(4);
        // Maps each selected bill type to its entity ids; an empty map yields an empty table list.
        Map<BILLTYPE, String[]> meta = this.getMeta();
        // Reassigned for every entity inside the loop, so each table gets the org filter matching
        // its own bill type's org field.
        QFilter orgFilter = null;
        QFilter billStatusFilter = new QFilter("billstatus", "in", new String[]{"G"});
        // A 1 != 1 condition, used in place of the org filter when no department is chosen.
        QFilter nonFilter = new QFilter("1", "!=", 1);
        // Built once from the selected currency's primary key and added to every table.
        QFilter currencyFilter = new QFilter("currency", "=", ((DynamicObject) this.getModel().getValue("currency"))
                .getPkValue());
        for (Map.Entry<BILLTYPE, String[]> entry : meta.entrySet()) {
            BILLTYPE billtype = entry.getKey();
            String[] entityIds = entry.getValue();
            for (String entityId : entityIds) {
                // Blank ids are skipped, e.g. "a,,b" splits into "a", "" and "b", and only two
                // tables are created.
                if (StringUtils.isNotBlank(entityId)) {
                    TableDO tableDO = DeptLoanAnalysisTableMeta.createTableDO(billtype, entityId);
                    tables.add(tableDO);
                    // The list is added to in place, so every filter below becomes part of this
                    // table's query.
                    List<QFilter> qFilters = tableDO.getQFilters();
                    // 特殊过滤条件
                    if (billtype == BILLTYPE.TRIPLOAN) {
                        // 单据行未核销还款额 >0
                        qFilters.add(
                                new QFilter(FieldDO.trip_entry_balanceAmtField.getFilterKey(), ">", BigDecimal.ZERO));
                        // 申请部门
                        orgFilter = this.getFilter("org", FieldDO.trip_orgField.getFilterKey());
                        // Trip loans use their own org field key and additionally require isloan =
                        // true; the other bill types use the shared org field.
                        if (orgFilter == null) {
                            orgFilter = nonFilter;
                        }
                        // 事前借款
                        qFilters.add(new QFilter("isloan", "=", Boolean.TRUE));
                    } else {
                        // 单据行未核销还款额 >0
                        qFilters.add(new QFilter(FieldDO.entry_balanceAmtField.getFilterKey(), ">", BigDecimal.ZERO));
                        //申请部门
                        orgFilter = this.getFilter("org", FieldDO.orgField.getFilterKey());
                        if (orgFilter == null) {
                            orgFilter = nonFilter;
                        }
                    }
                    // The order here only fixes list order; every table ends with org, currency
                    // and status filters, and the last two are the same QFilter instances across
                    // tables.
                    qFilters.add(orgFilter);
                    // 借款币别 = 选中币别
                    qFilters.add(currencyFilter);
                    // 单据状态
                    qFilters.add(billStatusFilter);
                }
            }
        }
        return tables;
    }

    /**
     * Returns null when the value is not a DynamicObjectCollection or is empty; otherwise an IN
     * filter over the fbasedataid_id of each selected row.
     */
    private QFilter getFilter(String valField, String filterField) {
        QFilter filter = null;
        Object val = getModel().getValue(valField);
        if (val instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) val;
            if (!coll.isEmpty()) {
                filter = new QFilter(filterField, "in",
                        coll.stream().map(v -> v.get("fbasedataid_id")).collect(Collectors.toList()));
            }
        }
        return filter;
    }

    /**
     * 加载元数据
     */
    private Map<BILLTYPE, String[]> getMeta() {
        // Tokens in loanbilltype other than dailyloan, triploan and prepay are ignored; e.g.
        // "dailyloan,prepay" gives two entries, and a repeated token overwrites the same key.
        Map<BILLTYPE, String[]> map = Maps.newHashMapWithExpectedSize(4);
        Object loanbilltype = this.getModel().getValue("loanbilltype");
        if (loanbilltype != null) {
            String[] billtypes = loanbilltype.toString().split(JOINSTR);
            for (String billtype : billtypes) {
                if ("dailyloan".equals(billtype)) {
                    String dailyloanval = (String) this.getModel().getValue("dailyloanval");
                    // Each bill type's entity-id string is split on the same separator, so one
                    // bill type can map to several entities.
                    map.put(BILLTYPE.DAILYLOAN, dailyloanval.split(JOINSTR));
                }
                if ("triploan".equals(billtype)) {
                    String triploanval = (String) this.getModel().getValue("triploanval");
                    map.put(BILLTYPE.TRIPLOAN, triploanval.split(JOINSTR));
                }
                if ("prepay".equals(billtype)) {
                    String prepayval = (String) this.getModel().getValue("prepayval");
                    map.put(BILLTYPE.PREPAYBILL, prepayval.split(JOINSTR));
                }
            }
        }
        return map;
    }

    /**
     * 绘制列表
     */
    private void paintList() {
        Container contrainer = this.getControl("loanlistfp");
        String formid = "er_m_loangrouplist";
        // 先删除
        contrainer.deleteControls(new String[]{formid});
        FlexPanelAp flex = new FlexPanelAp();
        // Zero grow and shrink keep the panel at its own size inside the flex container.
        flex.setGrow(0);
        flex.setShrink(0);
        flex.setRadius("8px");
        flex.setKey(formid);
        // 控件
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
        // 1-控件
        items.add(flex.createControl());
        contrainer.addControls(items);

        // 显示
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formid);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The target key equals the panel key just added, so the list form renders into that
        // freshly created panel.
        showParameter.getOpenStyle().setTargetKey(formid);
        showParameter.setSendToClient(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 绘制饼图
     */
    private void paintChart(Map<String, Object> result) {
        // 饼图标题
        Chart chart = this.getControl(PIECHARTAP);
        chart.setShowTitle(true);
        // These casts assume the handler stored BigDecimal values under exactly these keys.
        BigDecimal notdayamt = (BigDecimal) result.get("notdayAmt");
        BigDecimal comingAmt = (BigDecimal) result.get("comingAmt");
        BigDecimal deadAmt = (BigDecimal) result.get("deadAmt");
        // 货币符号
        String sign = this.getModel().getDataEntity().getDynamicObject("currency").getString("sign");
        // One unit is derived from all three amounts, so the title and every slice label are
        // scaled alike.
        Tuple<BigDecimal, String> unit = MBReportUtil.getUnit(new BigDecimal[]{notdayamt, comingAmt, deadAmt});
        // Each %1s has width 1 and no position index, so the three arguments are joined in order,
        // giving value, line break and label.
        String titleTemplate = "%1s%2s%3s";
        chart.setTitlePropValue("text", String.format(titleTemplate, MBReportUtil.formatValue((BigDecimal) result.get("totalAmt"), unit, sign), System.lineSeparator(), ResManager
                .loadKDString("借出总额", "DeptLoanAnalysis_0", "fi-er-formplugin")));
        chart.setTitlePropValue("left", "center");
        chart.setTitlePropValue("top", "center");
        chart.setShowTooltip(true);
        chart.addTooltip("formatter", "{b}({d}%)");
        PieSeries pieSeries = chart.createPieSeries("");
        // An inner radius of 50% makes a ring, and the title centred by the next settings sits in
        // its hole.
        pieSeries.setRadius("50%", "70%");
        pieSeries.addData(String.format(titleTemplate, ResManager.loadKDString("未到期", "DeptLoanAnalysis_1",
                "fi-er-formplugin"), System.lineSeparator(), MBReportUtil.formatValue(notdayamt, unit, sign)), notdayamt);
        pieSeries
                .addData(String.format(titleTemplate, ResManager.loadKDString("即将到期", "DeptLoanAnalysis_2", "fi-er-formplugin"), System
                        .lineSeparator(), MBReportUtil.formatValue(comingAmt, unit, sign)), comingAmt);
        pieSeries.addData(String.format(titleTemplate, ResManager.loadKDString("已到期", "DeptLoanAnalysis_3", "fi-er-formplugin"), System
                .lineSeparator(), MBReportUtil.formatValue(deadAmt, unit, sign)), deadAmt);
        // Sends the title, tooltip and series settings to the client; without it the chart keeps
        // its previous drawing.
        chart.refresh();

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        // 可借天数设置图标
        if (LOANFILTERPAGE.equals(btn.getKey())) {
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId(ER_M_DAYSSETTING);
            // Modal with a close callback whose action id is the form id, which closedCallBack
            // matches to trigger a refresh.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, ER_M_DAYSSETTING));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only these three fields refresh the page; loanbilltype and the entity-id fields take
        // effect on the next refresh.
        if ("comingdays".equals(name) || "org".equals(name) || "currency".equals(name)) {
            this.refreshPage();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes whenever the days-setting dialog closes, without reading any returned data,
        // relying on the model's comingdays value.
        if (ER_M_DAYSSETTING.equals(closedCallBackEvent.getActionId())) {
            this.refreshPage();
        }
    }
}
