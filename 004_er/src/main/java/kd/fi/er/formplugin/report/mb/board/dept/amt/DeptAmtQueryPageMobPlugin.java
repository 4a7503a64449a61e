/*
 * Shows a department's expense-item quota usage on mobile as a horizontal bar chart, with a detail
 * form embedded below it. On creation it copies the department and currency from the parent view.
 * refreshPage then builds the query filters, runs DeptAmtReportDataHandler through
 * ReportDataProcessCenter and blocks until the rows arrive. selectTab picks which two amount
 * fields to chart for the "year" or "period" segment, draws up to six items, and opens the
 * matching detail form in its container. The page cache remembers the chosen segment and which
 * containers already hold a form.
 */
package kd.fi.er.formplugin.report.mb.board.dept.amt;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.control.Button;
import kd.bos.form.control.SegmentedControl;
import kd.bos.form.control.events.SegmentedControlSelectEvent;
import kd.bos.form.control.events.SegmentedControlSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.reportmb.context.DeptAmtContext;
import kd.fi.er.business.reportmb.datahandler.analysis.amt.DeptAmtReportDataHandler;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.report.mb.util.MBReportUtil;
import kd.fi.er.formplugin.report.mb.util.ReportDataProcessCenter;

/**
 * 部门额度使用
 */
public class DeptAmtQueryPageMobPlugin extends AbstractMobFormPlugin implements SegmentedControlSelectListener {

	private final static Log log = LogFactory.getLog(DeptAmtQueryPageMobPlugin.class);

	/**
	 * These keys name the two flex containers and also serve as page-cache keys marking that a
	 * detail form was already opened in them.
	 */
	private static final String YEARFLEX="yearflex";
    private static final String PERIODFLEX="periodflex";
    /**
     * Also used as the close-callback action id, which is how closedCallBack recognises a return
     * from the filter page.
     */
    private static final String filterPageId="er_m_deptamtfilter";
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		SegmentedControl segmented = this.getControl("segmented");
		// The segment control may be absent from the layout, so the listener is attached only when
		// it is found.
		if(segmented!=null) {
			segmented.addSegmentedControlSelectListener(this);
		}
		this.addClickListeners(new String[]{"filterpage","filterpageicon"});
	}
	/**
	 * Rows from the last query. When this is null, selectTab falls back to the serialized copy
	 * that ReportDataProcessCenter keeps under "amt.report.datas".
	 */
	private List<Map<String, Object>> chartDatas = null;
	private final static String SEGMENTKEY="segmentKey";


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		String key=null;
		// For a non-Button source the key stays null, so no filter page opens.
		if(source instanceof Button){
			key=((Button) source).getKey();
		}
		if("filterpage".equals(key) ||"filterpageicon".equals(key)){
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId(filterPageId);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, filterPageId));
			this.getView().showForm(showParameter);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
		super.closedCallBack(closedCallBackEvent);
		// Only a return from the filter page triggers a reload; other callbacks are ignored.
		if(filterPageId.equals(closedCallBackEvent.getActionId())){
			refreshPage();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView parentView = this.getView().getParentView();
		// Without a parent view the filter fields stay unset and no data is loaded.
		if(parentView!=null) {
			initFilterField(parentView);
			refreshPage();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if("datafilter".equals(name)){
			refreshPage();
		}
	}

	private void refreshPage(){
		DeptAmtContext reportCxt = new DeptAmtContext();
		Object dept = this.getModel().getValue("org");
		QFilter orgFilter = new QFilter("dept","=", ErCommonUtils.getPk(dept));
		Object expenseitemval = this.getModel().getValue("expenseitemval");
		// The expense-item condition is added only when the multi-select holds values, so an empty
		// selection queries every expense item of the department.
		if (expenseitemval instanceof DynamicObjectCollection && !((DynamicObjectCollection) expenseitemval).isEmpty()) {
			orgFilter.and(new QFilter("expenseitem", "in", ((DynamicObjectCollection) expenseitemval).stream()
					.map(v -> v.get("fbasedataid_id")).collect(Collectors.toList())));
		}
		QFilter dataYearFilter = getDataYearFilter(reportCxt);
		QFilter auditFilter = new QFilter("auditstatus","=","1");
		QFilter isreimburseamountctlFilter = new QFilter("expenseitem.isreimburseamountctl","=","2");
		reportCxt.setQFilters(new QFilter[]{orgFilter,auditFilter,dataYearFilter,isreimburseamountctlFilter});
		Future<Object> doHandleProcessInFuture = ReportDataProcessCenter.doHandleProcessInFuture(this.getView(),
				reportCxt, "amt.report.datas", new DeptAmtReportDataHandler());
		try {
			// Blocks until the handler finishes. On interruption the interrupt flag is restored
			// and the old chartDatas is kept, and the chart is still redrawn. Any other failure is
			// wrapped in a KDException.
			chartDatas = (List<Map<String, Object>>) doHandleProcessInFuture.get();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			throw new KDException(ex, new ErrorCode("DeptAmtQueryPageMobPlugin", ""));
		}
		// A forced refresh reopens the detail forms so they reflect the new filters, while keeping
		// the currently selected segment.
		selectTab(getCurSegmentkey(),true);
	}

	private QFilter getDataYearFilter(DeptAmtContext reportCxt) {
		Object datafilter = this.getModel().getValue("datafilter");
		// Only the year reaches the filter. "lm" therefore differs from the current year only in
		// January, when the previous month falls in the prior year. "ly" subtracts one year, and
		// any other value, including null, uses the current year.
		YearMonth yearMonth = YearMonth.now();
		if("lm".equals(datafilter)){
			yearMonth=YearMonth.now().minusMonths(1);
		}
		if("ly".equals(datafilter)){
			yearMonth =  yearMonth.minusYears(1);
		}
		// The raw filter value is handed to the handler through the context, alongside the year
		// condition returned here.
		reportCxt.setDataFilter(datafilter);
		return new QFilter("dateyear", "=", String.valueOf(yearMonth.getYear()));
	}
	private String getCurSegmentkey(){
		String key=this.getPageCache().get(SEGMENTKEY);
		// Before any segment is selected, the period view is the default.
		if(key==null)
			key = "period";

		return key;
	}
	private void initFilterField(IFormView parentView) {
		Object dept=  parentView.getModel().getValue("org");
		// Requires the parent's org value to be a non-empty multi-basedata collection, and only
		// its first department is used.
		this.getModel().setValue("org",((MulBasedataDynamicObjectCollection) dept).get(0).get("fbasedataid_id"));
		this.getModel().setValue("currency",parentView.getModel().getValue("currency"));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}


	private void paintChart(String[] categorys, BigDecimal[] totalData, BigDecimal[] usedData,String totalSeriesName,String usedSeriesName){
		// The unit is chosen from the totals only, and both arrays are rescaled in place with it
		// so the two bar series share one scale.
		Tuple<BigDecimal, String> autoUnit = MBReportUtil.getUnit(totalData);
		String unit = autoUnit.item2;
		for(int i=0;i<totalData.length;i++)
			totalData[i] = MBReportUtil.formatValue(totalData[i],autoUnit);

		for(int i=0;i<usedData.length;i++)
			usedData[i] = MBReportUtil.formatValue(usedData[i],autoUnit);

		Map<String, Object> labelMap = Maps.newHashMapWithExpectedSize(1);
		Map<String, Object> axisPointer = Maps.newHashMapWithExpectedSize(1);
		labelMap.put("show", true);
		Chart chart = this.getControl("deptamtchartap");

		chart.setShowTooltip(true);
		chart.setShowTitle(false);
		chart.setShowLegend(true);
		chart.setLegendPropValue("bottom",0);
		// Both tooltip values get the unit suffix. Series 0 is the used series because it is
		// created first below.
		chart.addTooltip("formatter", String.format("{b} <br/>{a0}: {c0}%1s<br/>{a1}: {c1}%1s",unit,unit));
		chart.addTooltip("trigger", "axis");

		axisPointer.put("type", "shadow");
		chart.addTooltip("axisPointer", axisPointer);

		Map<String, Object> gridProperties = Maps.newHashMapWithExpectedSize(2);
		gridProperties.put("bottom", "10%");
		chart.addProperty("grid", gridProperties);



		// The used series must be created before the total series to match the a0/c0 order in the
		// tooltip formatter.
		BarSeries createBarSeries = chart.createBarSeries(usedSeriesName);

		createBarSeries.setData(usedData);
		createBarSeries.setPropValue("label", labelMap);

		BarSeries createBarSeries2 = chart.createBarSeries(totalSeriesName);
		createBarSeries2.setData(totalData);
		createBarSeries2.setPropValue("label", labelMap);

		// The value axis is x and the categories are on y, which makes the bars horizontal.
		Axis xAxis = chart.createXAxis("x", AxisType.value);
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
		map.put("formatter",String.format("{value} %1s",unit));
		map.put("rorate",45);
		xAxis.setPropValue("axisLabel", map);

		Axis yAxis = chart.createYAxis("", AxisType.category);
		formatLength(categorys);
		yAxis.setCategorys(categorys);

		chart.refresh();
		autoFixHeight(categorys.length, "deptamtchartap");
	}

	private void autoFixHeight(int length, String controlKey) {
		// The height is 60 px plus 70 px per category, so six categories give 480px. Only the
		// zh_CN entry of the height metadata is set.
		int height = (10+50)+70*length;
		Map<String,Object> fieldMap = Maps.newHashMapWithExpectedSize(1);
		Map<String,Object> heightMap= Maps.newHashMapWithExpectedSize(1);
		heightMap.put("zh_CN",String.format("%spx",height));
		fieldMap.put("h", heightMap);
		this.getView().updateControlMetadata(controlKey,fieldMap);
	}

	private void formatLength(String[] categorys) {
		for(int i=0;i<categorys.length;i++)
			if(categorys[i].length()>4)
				categorys[i]=splitWithLineSpre(categorys[i]);
	}

	/**
	 * Breaks the text into chunks of four characters joined by the line separator, with no
	 * trailing separator. For example, "ABCDEFGHIJ" becomes "ABCD", "EFGH" and "IJ" on three
	 * lines.
	 */
	private String splitWithLineSpre(String text){
		StringBuilder sb=new StringBuilder();
		int beginIndex=0;
		int endIndex=0;
		int max=text.length();
		while(beginIndex<text.length()){
			endIndex = beginIndex+4>max?max:beginIndex+4;
			sb.append(text.substring(beginIndex, endIndex));
			beginIndex=endIndex;
			if(endIndex<max){
				sb.append(System.lineSeparator());
			}
		}

		return sb.toString();
	}
	@Override
	public void segmentedControlSelected(SegmentedControlSelectEvent event) {
		String key = event.getSegmentKey();
		selectTab(key,false);
		// The segment is stored after drawing so that later refreshes keep this tab.
		this.getPageCache().put(SEGMENTKEY,key);
	}

	private void selectTab(String key,boolean forceFresh){
		if(forceFresh){
			// Clearing the container flags makes showDetailList open both detail forms again.
			this.getPageCache().remove(PERIODFLEX);
			this.getPageCache().remove(YEARFLEX);
		}
		boolean yearvisible=false;
		boolean periodvisible=false;
		Tuple<String,String> tuple=null;
		Tuple<String,String> tuple2=null;
		if("year".equals(key)) {
			yearvisible=true;
			// item1 is the row field to read, and item2 is the localized series name.
			tuple = new Tuple<>("totalamount",ResManager.loadKDString("年总额度","DeptAmtQueryPageMobPlugin_0","fi-er-formplugin",new Object[0]));
			tuple2 = new Tuple<>("thisYearUsedAmount",ResManager.loadKDString("本年已用额度","DeptAmtQueryPageMobPlugin_1","fi-er-formplugin",new Object[0]));
		}else{
			periodvisible=true;
			tuple = new Tuple<>("thisTermAmount",ResManager.loadKDString("本期额度","DeptAmtQueryPageMobPlugin_2","fi-er-formplugin",new Object[0]));
			tuple2 = new Tuple<>("thisTermBalanceAmount",ResManager.loadKDString("本年可用额度","DeptAmtQueryPageMobPlugin_3","fi-er-formplugin",new Object[0]));
		}
		if(this.chartDatas==null){
			String data = ReportDataProcessCenter.getData("amt.report.datas", this.getView());
			if(data!=null)
				this.chartDatas=(List<Map<String, Object>>) SerializationUtils.fromJsonString(data,List.class);
		}
		if (this.chartDatas != null && !this.chartDatas.isEmpty()) {
			// At most the first six rows are charted, and they are written in reverse. With three
			// rows, row 0 goes to index 2 and row 2 to index 0.
			int size = this.chartDatas.size()>6?6:this.chartDatas.size();
			String[] categorys = new String[size];
			BigDecimal[] totalData = new BigDecimal[size];
			BigDecimal[] usedData = new BigDecimal[size];
			for (int i = 0; i < size; i++) {
				categorys[size-1-i] = (String) this.chartDatas.get(i).get("expenseitem");
				totalData[size-1-i] =
						formatBigDecimalSafe(this.chartDatas.get(i).get(tuple.item1));
				usedData[size-1-i] =
						formatBigDecimalSafe(this.chartDatas.get(i).get(tuple2.item1));
			}
			// Missing amounts come back as null from formatBigDecimalSafe and become zero here
			// before drawing.
			paintChart(categorys,formatNumber(totalData),formatNumber(usedData),tuple.item2,tuple2.item2);
			// datatag records whether there is data: 1 after a chart is drawn, 0 when no rows
			// exist.
			this.getModel().setValue("datatag", 1);
			showDetailList(key,yearvisible,periodvisible);

		} else {
			this.getModel().setValue("datatag", 0);
		}

	}

	private void showDetailList(String key, boolean yearvisible, boolean periodvisible) {
		this.getView().setVisible(yearvisible,new String[]{YEARFLEX});
		this.getView().setVisible(periodvisible,new String[]{PERIODFLEX});
		// A container's form is opened only while its cache flag is absent, so switching tabs
		// reuses an already opened form.
		if(periodvisible && this.getPageCache().get(PERIODFLEX)==null){
			showForm(PERIODFLEX,"er_m_deptamtquery_period");
		}

		if(yearvisible && this.getPageCache().get(YEARFLEX)==null){
			showForm(YEARFLEX,"er_m_deptamtquery_year");
		}
	}


	private BigDecimal formatBigDecimalSafe(Object obj){
		if(obj==null) return null;
		if(obj instanceof BigDecimal){
			return (BigDecimal)obj;
		}else {
			// Other values are parsed from their string form, so non-numeric text throws
			// NumberFormatException.
			return new BigDecimal(obj.toString());
		}
	}


	private BigDecimal[] formatNumber(BigDecimal[] decimals){
		// Builds a new array and leaves the input untouched.
		BigDecimal[] numbers = new BigDecimal[decimals.length];
		for(int i=0;i<decimals.length;i++){
			numbers[i]=decimals[i]==null?BigDecimal.ZERO:decimals[i];
		}
		return numbers;
	}

	private void showForm(String targetKey,String formid){
		MobileFormShowParameter showParameter=new MobileFormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(targetKey);
		showParameter.setFormId(formid);
		// The flag is set before the form is shown, so later selectTab calls skip reopening it
		// until a forced refresh removes it.
		this.getPageCache().put(targetKey,"1");
		this.getView().showForm(showParameter);
	}
}
