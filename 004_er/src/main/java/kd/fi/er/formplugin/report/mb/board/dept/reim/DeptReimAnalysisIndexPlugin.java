/*
 * Drives a mobile dashboard of department reimbursement figures. Filter values held in the form
 * model become one TableDO per selected bill entity, each with its query filters. Those tables are
 * queried together, and the rows feed list, status and monthly handlers, a bar/line trend chart,
 * summary labels and an embedded list form. refreshPage is the single rebuild path. It runs after
 * new data is created, after the filter page closes, and when org, currency or a non-empty bizdate
 * changes. The filter page is opened with a close callback whose action id is that form's id,
 * which is how closedCallBack recognises its return.
 */
package kd.fi.er.formplugin.report.mb.board.dept.reim;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.reportmb.context.DeptReimAnalysisContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;
import kd.fi.er.business.reportmb.datahandler.IMBReportDataHandler;
import kd.fi.er.business.reportmb.datahandler.analysis.dept.Group2ListByMonthHandler;
import kd.fi.er.business.reportmb.datahandler.analysis.dept.Group2ListHandler;
import kd.fi.er.business.reportmb.datahandler.analysis.dept.SumAmountByMonthDataHandler;
import kd.fi.er.business.reportmb.datahandler.analysis.dept.SumAmountByStatusAndMonthDataHandler;
import kd.fi.er.business.reportmb.query.CommonQueryExecuteProxy;
import kd.fi.er.business.reportmb.query.IRptQueryExecute;
import kd.fi.er.business.reportmb.query.MultiThreadQueryExecute;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.formplugin.report.mb.meta.DeptReimAnalysisTableMeta;
import kd.fi.er.formplugin.report.mb.meta.DeptReimAnalysisTableMeta.BILLTYPE;
import kd.fi.er.formplugin.report.mb.util.MBReportUtil;
import kd.fi.er.formplugin.report.mb.util.ReportDataProcessCenter;

import org.apache.commons.lang3.StringUtils;

/**
 * 部门报销分析首页
 */
public class DeptReimAnalysisIndexPlugin  extends AbstractMobFormPlugin {

	/**
	 * Used both to open the filter page and as the close-callback action id, so closedCallBack can
	 * match the two.
	 */
	private static String filterPageFormID = "er_m_deptfilter";//筛选页面formID
	private static String showDetailFormID = "er_m_showdetail";//显示详细页面formID
	private static String FILTERPAGE = "filterpage";//筛选页面
	private static String FILTERPAGEICON = "filterpageicon";//筛选页面图标,和FILTERPAGE配套使用
	private static String LABELFLEX = "labelflex";//文本Flex布局
	/**
	 * Separator for the comma-separated entity ids and status codes read from the model, and for
	 * the status string built in getBillStatusFilter.
	 */
	private static final String JOINSTR = ",";



	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All three keys must be registered here, or click never receives their events.
		this.addClickListeners(new String[]{FILTERPAGE,LABELFLEX,FILTERPAGEICON});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		// Buttons and containers both expose a key; any other source leaves key null, which
		// matches no branch below.
		String key = null;
		if(source instanceof Button){
			key = ((Button)source).getKey();
		}else if(source instanceof Container){
			key = ((Container)source).getKey();
		}
		if(FILTERPAGE.equals(key) || FILTERPAGEICON.equals(key)){
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId(filterPageFormID);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The modal renders into the filterpageflex target, and the CloseCallBack carries
			// filterPageFormID as its action id.
			showParameter.getOpenStyle().setTargetKey("filterpageflex");
			showParameter.setCloseCallBack(new CloseCallBack(this, filterPageFormID));
			this.getView().showForm(showParameter);
		}else if(LABELFLEX.equals(key)){
			// The detail form is opened without a close callback, so closing it does not refresh
			// this page.
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId(showDetailFormID);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
        //如果回调的actionId是筛选条件的页面，则进行更新筛选条件的显示数据
        if (filterPageFormID.equals(closedCallBackEvent.getActionId())) {
            // Rebuilds from the current model values, then re-sends bizdate, org and currency to
            // the client so their displayed values match the model.
            refreshPage();
            this.getView().updateView("bizdate");
            this.getView().updateView("org");
            this.getView().updateView("currency");
        }
	}

	/***
	 * 首次进入页面时，设置的默认筛选条件已经设置值，此时需要进行一次刷新页面
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		refreshPage();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// A cleared bizdate would leave getTimeFilter with no date and so no time filter, which is
		// why only a non-null new value refreshes; org and currency changes always refresh.
		String name = e.getProperty().getName();
		//月份特殊处理，如果是点击月份为空时的情况下则不进行刷新页面
		if(("bizdate".equals(name)
				&& e.getChangeSet()[0].getNewValue() != null)
				|| "org".equals(name)
				|| "currency".equals(name)) {
			refreshPage();
		}
	}


	/***
	 * 刷新页面数据
	 * 1.查询数据
	 * 2.数据判定，若一片空白，判定为空页面
	 * 3.若有数据，进行各个区块的数据加载
	 */
	private void refreshPage() {
		// The context carries the view, the freshly built tables with their filters, and
		// monthrange, which getTimeFilter also reads from the model.
		DeptReimAnalysisContext context = new DeptReimAnalysisContext();
		context.setView(this.getView());
		context.setTables(this.loadTable());
		//设置月份区间
		Integer value = (Integer) this.getModel().getValue("monthrange");
		context.setMonthrange(value);

		// The multi-thread executor is run through CommonQueryExecuteProxy; the result maps each
		// TableDO to its rows.
		IRptQueryExecute queryExecute = new MultiThreadQueryExecute(context);
		IRptQueryExecute proxy = new CommonQueryExecuteProxy(queryExecute);
		Map<TableDO, List<Object[]>> data = proxy.doExecute();

		//判定是否有有效数据
		if(data.values().stream().anyMatch(list -> !list.isEmpty())) {
			// The flag is 1 as soon as any one table returned a row, even if the others are empty.
			this.getModel().setValue("datatag", 1);
			//构建处理器
			IMBReportDataHandler handler = new Group2ListHandler(data);
			IMBReportDataHandler sumAmountByStatusAndMonthDataHandler = new SumAmountByStatusAndMonthDataHandler(data);
			IMBReportDataHandler group2ListByMonthHandler = new Group2ListByMonthHandler(data);
			//开始处理数据
			ReportDataProcessCenter.doHandleProcess(this.getView(), context, "reim.list", handler);
			ReportDataProcessCenter.doHandleProcess(this.getView(), context, "reim.statusgroup", sumAmountByStatusAndMonthDataHandler);
			ReportDataProcessCenter.doHandleProcess(this.getView(), context, "reim.groupByMonthDetailRows", group2ListByMonthHandler);

			IMBReportDataHandler dataHandler = new SumAmountByMonthDataHandler(data);
			// One JSON result serves both the chart (xAxis, yAxis) and the summary labels
			// (appliercount, billcount, totalamt, adv).
			JSONObject jsonObject = (JSONObject)dataHandler.doHandler(context);
			paintChart(jsonObject);
			paintLabelFlex(jsonObject);
			paintList();
		}else {
			// Every table came back empty, so only the flag is set and nothing is repainted.
			this.getModel().setValue("datatag", 0);
		}
	}



	private void paintLabelFlex(JSONObject jsonObject) {
		setLabelText(jsonObject,"appliercount");
		setLabelText(jsonObject,"billcount");
		// Amount labels get the selected currency's sign; the two counts are shown as plain text.
		String sign = getModel().getDataEntity().getDynamicObject("currency").getString("sign");
		setLabelText(jsonObject,"totalamt",sign);
		setLabelText(jsonObject,"adv",sign);
	}

	private void setLabelText(JSONObject jsonObject, String labelName,String sign){
		Label label = this.getControl(labelName);
		// A label key absent from the form is skipped.
		if(label != null){
			if(sign != null){
				// Rounds half-up to two decimals before formatting, e.g. 1234.565 becomes 1234.57
				// and is then prefixed with the sign.
				BigDecimal bigDecimal = jsonObject.getBigDecimal(labelName).setScale(2, RoundingMode.HALF_UP);
				String formatAmt = AmountFormatsUtil.getLabelAmountAfterFormat(sign, bigDecimal, 2);
				label.setText(formatAmt);
			}else{
				label.setText(jsonObject.getString(labelName));
			}

		}

	}

	/**
	 * Overload for count labels: a null sign selects the plain-text branch.
	 */
	private void setLabelText(JSONObject jsonObject, String labelName){
		setLabelText(jsonObject,labelName,null);
	}


	/***
	 * 以手机表单形式加载列表
	 */
	private void paintList() {
		// Deleting the previous er_m_grouplist panel before adding a new one with the same key
		// keeps repeated refreshes from stacking lists in listfp.
		Container contrainer = this.getControl("listfp");
        String formid = "er_m_grouplist";
		contrainer.deleteControls(new String[]{formid});

        FlexPanelAp flex = new FlexPanelAp();
        flex.setGrow(0);
        flex.setShrink(0);
        flex.setRadius("8px");
        flex.setKey(formid);
		List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
		items.add(flex.createControl());
		contrainer.addControls(items);

		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId(formid);
		// InContainer with a target key equal to the new panel's key renders the list form inside
		// that panel.
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(formid);
		showParameter.setSendToClient(true);
		this.getView().showForm(showParameter);
	}



	private void paintChart(JSONObject jsonObject) {
		//获取yAxis数值,然后计算其最大值后进行统一切割
		BigDecimal[] yValue = jsonObject.getJSONArray("yAxis").toArray(new BigDecimal[0]);
		//求单位
		Tuple<BigDecimal, String> autoUnit = MBReportUtil.getUnit(yValue);
		String unit = autoUnit.item2;
		// Every value is rescaled with the same unit tuple, so bars, line and axis labels all read
		// in the one unit string shown beside them.
		for (int i = 0; i < yValue.length; i++) {
			yValue[i] = MBReportUtil.formatValue(yValue[i], autoUnit);
		}
		Chart chart = this.getControl("trendchart");
		chart.setShowLegend(false);
		chart.setShowTooltip(true);
		//币别符号
		String sign = getModel().getDataEntity().getDynamicObject("currency").getString("sign");
		// {a}, {b} and {c} are chart placeholders, while %1s and %2s are Java width specifiers, so
		// a sign shorter than 1 character or a unit shorter than 2 is padded with spaces.
		chart.addTooltip("formatter",String.format("{a} <br/>{b},%1s{c}%2s",sign,unit));
		Axis xAxis = chart.createXAxis("", AxisType.category);
		xAxis.setCategorys(jsonObject.getJSONArray("xAxis").toArray(new String[0]));

		Axis yAxis = chart.createYAxis("", AxisType.value);
		// Values start at zero and are labelled on the right, with the unit appended.
		yAxis.setMin(0);
		yAxis.setPropValue("show",true);
		yAxis.setPosition(Position.right);
		Map<String,Object> map = Maps.newHashMapWithExpectedSize(2);
		map.put("formatter",String.format("{value} %1s", unit));
		yAxis.setPropValue("axisLabel", map);


		// Bar and line series are fed the same scaled array, so the line traces the bar tops.
		BarSeries barSeries = chart.createBarSeries("");
		barSeries.setData(yValue);
		barSeries.getLabel().setFormatter(String.format("{@value} %1s", unit));
		//关闭柱形背景色
		barSeries.setPropValue("showBackground", false);
		barSeries.setBarWidth("40%");


		LineSeries lineSeries = chart.createLineSeries("");
		lineSeries.setData(yValue);
		// The line's own tooltip is turned off, so hovering reports the bar series only.
		Map<String,Object> noshow = Maps.newHashMapWithExpectedSize(1);
		noshow.put("show", false);
		lineSeries.setPropValue("tooltip", noshow);


		// Nothing reaches the client until refresh is called after all axes and series are set.
		chart.refresh();
	}


	private List<TableDO> loadTable() {
		List<TableDO> tables = Lists.newArrayListWithCapacity(4);
		// getFilter returns null when nothing is selected, and such nulls are still added to the
		// filter lists; nonFilter (1 != 1) is used where a table must return no rows.
		QFilter tripexpenseFilter = getFilter("tripexpenseitemval", "tripentry.entryentity.expenseitem");
		QFilter projectFilter = getFilter("projectval", "expenseentryentity.std_project");
		QFilter traProjectFilter = getFilter("projectval", "tripentry.std_project");
		QFilter nonFilter = new QFilter("1", "!=", 1);
		QFilter orgFilter = null;
		QFilter statusFilter = null;
		// Currency must be set, since its primary key is read directly.
		QFilter currencyFilter = new QFilter("currency","=",((DynamicObject)this.getModel().getValue("currency")).getPkValue());
		QFilter timeFilter = this.getTimeFilter((Date)this.getModel().getValue("bizdate"));
		Map<BILLTYPE, String[]> meta = this.getMeta();
		BILLTYPE billtype = null;
		String[] entityIds = null;
		for(Map.Entry<BILLTYPE, String[]> entry : meta.entrySet()){
			billtype = entry.getKey();
			entityIds = entry.getValue();
			//当前类型单据状态相同，直接赋值前置定义好的变量
			statusFilter = getBillStatusFilter(billtype);
			for(String entityId : entityIds){
				// Blank ids, e.g. from a model value like "a,,b", are skipped, so no table is
				// created for them.
				if(StringUtils.isNotBlank(entityId)){

					TableDO tableDO = DeptReimAnalysisTableMeta.createTableDO(billtype, entityId);
					tables.add(tableDO);
					List<QFilter> qFilters = tableDO.getQFilters();

					if (DeptReimAnalysisTableMeta.BILLTYPE.DAILYREIM == billtype
							|| DeptReimAnalysisTableMeta.BILLTYPE.PUBREIM == billtype) {
						// Daily and public reimbursements get no trip expense item filter, so
						// selecting trip expense items makes these tables match nothing and skips
						// their other filters.
						if (tripexpenseFilter != null) {
							qFilters.add(nonFilter);
							continue;
						}

						orgFilter = getFilter("org", FieldDO.orgField.getFilterKey());
						// No org selected means no rows, not all orgs.
						if (orgFilter == null) {
							orgFilter = nonFilter;
						}
						QFilter expenseitemFilter = getFilter("expenseitemval", "expenseentryentity.expenseitem");
						addQFilter(qFilters,
								projectFilter,
								expenseitemFilter,
								orgFilter,
								currencyFilter,
								timeFilter,
								statusFilter);

					}

					//差旅报销
					if (DeptReimAnalysisTableMeta.BILLTYPE.TRIPREIM == billtype) {
						orgFilter = getFilter("org", FieldDO.trip_orgField.getFilterKey());
						if (orgFilter == null) {
							orgFilter = nonFilter;
						}
						QFilter expenseitemFilter = getFilter("expenseitemval", FieldDO.trip_expenseitemField.getFilterKey());
						// Trip reimbursements are split by billkind: this table takes every kind
						// except "1", and the grid table below takes only "1", each with its own
						// org and expense item field keys.
						QFilter cardKindFilter = new QFilter("billkind", "!=", "1");
						addQFilter(qFilters,
								traProjectFilter,
								tripexpenseFilter,
								cardKindFilter,
								orgFilter,
								currencyFilter,
								timeFilter,
								statusFilter,
								expenseitemFilter);

						// The grid table shares this entity id and the project, trip expense,
						// currency, time and status filters.
						TableDO gridTableDO = DeptReimAnalysisTableMeta.createTableDO(BILLTYPE.TRIPREIM_GRID,entityId);
						tables.add(gridTableDO);

						QFilter gridKindFilter = new QFilter("billkind", "=", "1");
						orgFilter = getFilter("org", FieldDO.trip_orgField_grid.getFilterKey());
						if (orgFilter == null) {
							orgFilter = nonFilter;
						}
						expenseitemFilter = getFilter("expenseitemval", FieldDO.trip_expenseitemField_grid.getFilterKey());
						List<QFilter> gridFilter = gridTableDO.getQFilters();
						addQFilter(gridFilter,
								traProjectFilter,
								tripexpenseFilter,
								gridKindFilter,
								orgFilter,
								currencyFilter,
								timeFilter,
								statusFilter,
								expenseitemFilter);

					}

				}
			}
		}

		return tables;
	}

	/**
	 * Adds the filters in the given order, nulls included, with no de-duplication.
	 */
	private void addQFilter(List<QFilter> qFilters,QFilter... filters) {
		for(QFilter filter : filters){
			qFilters.add(filter);
		}
	}

	/***
	 * 根据model字段和过滤字段获取过滤条件
	 * @param valField
	 * @param filterField
	 * @return
	 */
	private QFilter getFilter(String valField,String filterField) {
		QFilter filter = null;
		Object val = this.getModel().getValue(valField);
		// Only a DynamicObjectCollection yields a filter, built as an in-list of each element's
		// fbasedataid_id; any other value or an empty collection returns null.
		if(val instanceof DynamicObjectCollection){
			DynamicObjectCollection coll = (DynamicObjectCollection)val;
			if(!coll.isEmpty()){
				filter = new QFilter(filterField,"in",coll.stream().map(v -> v.get("fbasedataid_id")).collect(Collectors.toList()));
			}
		}

		return filter;
	}



	/**
	 * 获取单据状态
	 * @param billtype
	 */
	private QFilter getBillStatusFilter(BILLTYPE billtype) {
		String encashAmtField = null;
		// Trip bill types read the encashed amount from the trip field and the others from the
		// general field; the amount only matters for status E.
		if (billtype == BILLTYPE.TRIPREIM || billtype == BILLTYPE.TRIPREIM_GRID) {
			encashAmtField = FieldDO.trip_encashedAmtField.getName();
		}else{
			encashAmtField = FieldDO.encashedAmtField.getName();
		}
		boolean all_status = Boolean.TRUE.equals(this.getModel().getValue("allstatus_checked"));
		boolean inprocess_status = Boolean.TRUE.equals(this.getModel().getValue("inprocess_checked"));
		boolean done_status = Boolean.TRUE.equals(this.getModel().getValue("done_checked"));
		String inprocessval = (String)this.getModel().getValue("inprocessval");
		String doneval = (String)this.getModel().getValue("doneval");
		StringBuilder sb = new StringBuilder(JOINSTR);

		//状态为E的单据按报销金额区分处理中和已完成
		if(all_status || (inprocess_status && done_status)){
			// With both groups wanted, E is included outright and the amount split is dropped,
			// e.g. inprocessval "A,B" and doneval "C" give ",A,B,C,E", which format turns into [A,
			// B, C, E].
			sb.append(inprocessval).append(JOINSTR).append(doneval).append(JOINSTR).append("E");

			return new QFilter("billstatus","in",format(sb,""));
		}else{
			//构建过滤条件，
			QFilter billStatusFilter = new QFilter("billstatus","=","E");
			if(inprocess_status){
				sb.append(inprocessval);
				QFilter amountFilter = new QFilter(encashAmtField,">",BigDecimal.ZERO);
				// Matches the inprocessval codes with E removed, or status E with an encashed
				// amount above zero; the done branch mirrors this with amount <= 0, so E bills
				// divide between the two groups.
				return new QFilter("billstatus","in",format(sb,"E"))
						.or(billStatusFilter.and(amountFilter));
			}else if(done_status){
				sb.append(doneval);
				QFilter amountFilter = new QFilter(encashAmtField,"<=",BigDecimal.ZERO);
				return new QFilter("billstatus","in",format(sb,"E"))
						.or(billStatusFilter.and(amountFilter));
			}
			// With no status box checked, the filter is null.
			return null;
		}
	}

	/***
	 * 将sb的值构建到数组，并将 removeStr 移除后，返回数组结果，移除sb首位的“，”和重复出现的“，”号
	 * @param sb
	 * @return
	 */
	private String[] format(StringBuilder sb,String removeStr) {

		String str = sb.toString();
		if(StringUtils.isNotBlank(removeStr)){
			// removeStr is a regular expression and every occurrence is removed, e.g. ",A,E,B"
			// with "E" gives ",A,,B", commas collapse to ",A,B", the leading comma is cut, and the
			// result is [A, B].
			str = str.replaceAll(removeStr, "");
		}
		String replaceAll = str.replaceAll(",+", JOINSTR);

		int beginIndex = 0;
		int endIndex = replaceAll.length();
		if(replaceAll.startsWith(JOINSTR)){
			beginIndex = 1;
		}
		if(replaceAll.endsWith(JOINSTR)){
			endIndex -= 1;
		}
		return replaceAll.substring(beginIndex, endIndex).split(JOINSTR);
	}

	/***
	 * 获取需要查询的单据
	 * @return
	 */
	private Map<BILLTYPE, String[]> getMeta() {

		Object allbilltype = this.getModel().getValue("allbilltype_checked");
		String dailyreimval = (String)this.getModel().getValue("dailyreimval");
		String tripreimval = (String)this.getModel().getValue("tripreimval");
		String pubreimval = (String)this.getModel().getValue("pubreimval");

		Map<BILLTYPE, String[]> map = Maps.newHashMapWithExpectedSize(4);

		// With allbilltype_checked, all three types are used regardless of the individual boxes;
		// otherwise only the checked ones are, and an empty map yields no tables.
		if (Boolean.TRUE.equals(allbilltype)) {
			map.put(BILLTYPE.DAILYREIM, dailyreimval.split(JOINSTR));
			map.put(BILLTYPE.TRIPREIM, tripreimval.split(JOINSTR));
			map.put(BILLTYPE.PUBREIM, pubreimval.split(JOINSTR));
		} else {
			if (Boolean.TRUE.equals(this.getModel().getValue("dailyreim_checked"))) {
				map.put(BILLTYPE.DAILYREIM, dailyreimval.split(JOINSTR));
			}
			if (Boolean.TRUE.equals(this.getModel().getValue("tripreim_checked"))) {
				map.put(BILLTYPE.TRIPREIM, tripreimval.split(JOINSTR));
			}

			if (Boolean.TRUE.equals(this.getModel().getValue("pubreim_checked"))) {
				map.put(BILLTYPE.PUBREIM, pubreimval.split(JOINSTR));
			}
		}
		return map;
	}


	private QFilter getTimeFilter(Date bizdate) {
		// No date means no time restriction; the null is still added to each table's filters.
		if(bizdate == null){
			return null;
		}
		//月份区间范围
		Integer monthrange = (Integer) this.getModel().getValue("monthrange");
		Calendar instance = Calendar.getInstance();
		instance.setTime(bizdate);
		//所选月份的最后一天
		instance.add(Calendar.MONTH, 1);
		instance.set(Calendar.DAY_OF_MONTH,0);
		Date endDate = instance.getTime();
		//区间起始月份的第一天
		instance.add(Calendar.MONTH, 1 - monthrange);
		instance.set(Calendar.DAY_OF_MONTH,1);
		Date startDate = instance.getTime();
		// Both bounds keep bizdate's time of day, since only the month and day fields are changed.
		return QFilter.of("bizdate >= ? and bizdate <= ?",startDate,endDate);

	}
}
