/*
 * Drives the invoice information report form: it wires toolbar and grid hyperlink listeners,
 * narrows queries with parameters passed by a linking page, formats invoice-type cells and presets
 * filter defaults. Toolbar items open an import dialog or a list of the report bill, and close
 * callbacks refresh the report. A hyperlink on a row opens the source bill, its voucher or the
 * invoice cloud view for that invoice, each found by querying the bill by number. The release
 * operation walks the selected rows, checks bill status and cloud configuration, marks each
 * invoice unused in the cloud, and gathers the distinct failure messages into one summary.
 */
package kd.fi.er.report.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CustomOrgFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.MetaDataInvoiceTypeEntryEnum;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.VoucherUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

public class ErInvoiceInfoReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

	/**
	 * Shared logger; only the release path writes to it, logging the message of a failed cloud
	 * status update.
	 */
	private static final Log log = LogFactory.getLog( ErInvoiceInfoReportPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both registrations are needed so itemClick receives toolbar clicks and hyperLinkClick
		// receives link clicks from the report grid.
		this.addItemClickListeners("toolbarap");
		ReportList reportList = this.getControl("reportlistap");
		reportList.addHyperClickListener(this);
	}

	/**
	 * 工具栏点击事件,处理导入与查看
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("importexcel".equals(evt.getItemKey())) {
			MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
			// Loads the importdata operation metadata of the report bill as JSON; its "parameter"
			// map seeds the import start form's custom parameters. If nothing comes back, the
			// click does nothing.
			String operateStr = metadataService.loadEntityOperationMeta("er_invoiceinforptbill", "importdata");
			Map<String, Object> op= null;
			if (!StringUtils.isEmpty(operateStr)) {
				op = (Map<String, Object>) SerializationUtils.fromJsonString(operateStr, Map.class);
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("bos_importstart");
				showParameter.setCustomParams((Map<String, ?>) op.get("parameter"));
				showParameter.setCustomParam("BillFormId", "er_invoiceinforptbill");
				// OperateKey refresh, together with the importexcel close callback, makes
				// closedCallBack rerun the report once the modal import closes.
				showParameter.setCustomParam("OperateKey", "refresh");
				showParameter.setCustomParam("ServiceAppId",
                        this.getView().getFormShowParameter().getServiceAppId());
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setCloseCallBack(new CloseCallBack(this, "importexcel"));
				this.getView().showForm(showParameter);
			}
		} else if ("view".equals(evt.getItemKey())) {
			Map<String, Object> paramMap = new HashMap();
			paramMap.put("formId", "er_invoiceinforptbill");
			paramMap.put("showType", ShowType.MainNewTabPage);
			paramMap.put("needCallBack", Boolean.TRUE);
			ShowPageUtils.showWebList(paramMap, this);
		}
	}

	/**
	 * 联查进入此页面时,按传入的发票号和单据编号增加过滤
	 * @param queryParam
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		Map<String, Object> cusMap = this.getView().getFormShowParameter().getCustomParams();
		// isItinerar is set only when another page links here; when it is absent or false, the
		// appId filter below is the only filter added.
		Boolean isItinerar = (Boolean)cusMap.get("isItinerar");
		FilterInfo filter = queryParam.getFilter();
		if (isItinerar != null && isItinerar.booleanValue()) {
			// 按传入的发票号集合用in过滤
			filter.addFilterItem("custominvoiceno", cusMap.get("itinerarynumSet"), "in");
			// Precondition for the linked path: expcommitcomnumId must be present and numeric,
			// since String.valueOf turns a missing value into "null", which Long.valueOf rejects
			// with NumberFormatException.
			Long expcommitcomnumId = Long.valueOf(String.valueOf(cusMap.get("expcommitcomnumId")));
			// 获取参数—当月录入，如果是当月录入为0，就需要按单据编号过滤
			int isusedmonthlyinvoiceentryValue = SystemParamterUtil.getloancheckparam(expcommitcomnumId,
					"isusedmonthlyinvoiceentry");
			// 参数为0时，使用单据编号过滤
			if (isusedmonthlyinvoiceentryValue == 0) {
				filter.addFilterItem("custombillno", cusMap.get("billno"), "in");
			}
		}
		// Added on every query, linked or not, so rows are limited to the app that opened the
		// report.
		queryParam.getFilter().addFilterItem("appId", this.getView().getFormShowParameter().getAppId(), "=");
	}

	/**
	 * Built once when the plugin instance is created and read by packageData for each combo cell;
	 * keyed by the stored invoice type value.
	 */
	private Map<String, ComboItem> loadInvoiceTypesComboItemsMap = InvoiceTypeComboBoxUtil.loadInvoiceTypesComboItemsMap();

    /**
     * 格式化发票类型值
     *
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {

        Object source = e.getSource();

        MetaDataInvoiceTypeEntryEnum metaData = MetaDataInvoiceTypeEntryEnum.INVOICEINFO_QUERY_COLUMN;
        if (source instanceof ComboReportColumn && metaData.getFieldName().equals(((ComboReportColumn) source).getFieldKey())) {
            // String.valueOf turns the raw value into the lookup key; a null value becomes "null"
            // and, like any unmapped value, keeps its original display text.
            String str = String.valueOf(e.getFormatValue());
            ComboItem comboItem = loadInvoiceTypesComboItemsMap.get(str);
            if (comboItem != null) {
                e.setFormatValue(comboItem.getCaption().getLocaleValue());
            }
        }

    }

    /**
	 * 查询后取消默认选中行
	 * @param queryParam
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		ReportList reportList = this.getView().getControl("reportlistap");
		// Passing -1 selects nothing, so the release operation acts only on rows the user picks
		// after the query.
		reportList.selectRows(-1);
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		int rowIndex = event.getRowIndex();
		ReportList reportList = (ReportList) event.getSource();
		IReportListModel reportModel = reportList.getReportModel();
		// Each case reads columns from this row; the field name decides which link was clicked,
		// and any other field falls to default with no action.
		DynamicObject rowData = reportModel.getRowData(rowIndex);
		switch (event.getFieldName()) {
		case "billno":
			String billNo = rowData.getString("billno");
			String billtype = rowData.getString("billtype");
			DynamicObject company = (DynamicObject) rowData.get("company");
			// A bill number may repeat across companies, so the row's company narrows the lookup
			// when present; queryOne then fetches only the id from the bill type stored on the
			// row.
			QFilter qFilter = new QFilter("billno", "=", billNo);
			if (company != null) {
				qFilter.and(new QFilter("company", "=", company.getPkValue()));
			}

			DynamicObject bill = QueryServiceHelper.queryOne(billtype,
					"id", new QFilter[] { qFilter });
			if (bill != null) {
				openLinkedForm(bill.get("id"), billtype);
			}
			break;
		case "vouchercode":
			String voucherId = rowData.getString("voucherid");
			// 对于异常数据 check下voucherId数字类型
			BigDecimal compare = BigDecimal.ZERO;
			// A voucher id that is null, zero or not a number leaves compare at zero and shows the
			// tip instead: "0" and "abc" both give zero, while "123" opens the voucher.
			try {
				compare = voucherId == null ? BigDecimal.ZERO : new BigDecimal(voucherId);
			} catch (NumberFormatException e) {}
			if (voucherId == null || compare.compareTo(BigDecimal.ZERO) == 0) {
				getView().showTipNotification(ResManager.loadKDString("EAS中的凭证暂不支持查看", "ErInvoiceInfoReportPlugin_0", "fi-er-report"));
			} else {
				openLinkedVoucher(rowData);
			}
			break;
		case "invoiceno":
			billtype = rowData.getString("billtype");
			billNo = rowData.getString("billno");
            // 业务数据实体 api 批量导入不做处理
            if ("er_invoiceorderbill".equalsIgnoreCase(billtype)) {
				getView().showTipNotification(ResManager.loadKDString("此发票非发票云导入,无法查看发票信息", "ErInvoiceInfoReportPlugin_6", "fi-er-report",
						new Object[0]));
                return;
            }
			String invoiceno = rowData.getString("invoiceno");
			// 根据单据编号查询单据编号下发票分录信息
			DynamicObjectCollection bills = QueryServiceHelper.query(billtype,
					"id,billno,invoiceentry.invoicefrom,invoiceentry.invoiceno",
					new QFilter[] { new QFilter("billno", "=", billNo)});
			// The query returns one row per invoice entry of the bill; if any entry with this
			// invoice number came from a source other than the invoice cloud, the cloud view is
			// refused.
			if (bills != null) {
				//根据分录的发票来源和发票号将查询分录信息为发票导入的分录保留
				List<DynamicObject> invoiceentryList = bills.stream().filter(
						invoiceentry -> (invoiceno.equals(invoiceentry.getString("invoiceentry.invoiceno")) && !InvoiceFrom.InvoiceCloud.getValue().equals(invoiceentry.getString("invoiceentry.invoicefrom")))).collect(Collectors.toList());
				if (invoiceentryList != null && invoiceentryList.size() > 0) {
					getView().showTipNotification(ResManager.loadKDString("此发票非发票云导入,无法查看发票信息", "ErInvoiceInfoReportPlugin_6", "fi-er-report",
							new Object[0]));
					return;
				}
			}
			// The cloud config and the invoice org both come from the cost company; a row without
			// one falls through and nothing opens.
			DynamicObject costcompany = rowData.getDynamicObject("costcompany");
            if (costcompany != null) {
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long) costcompany.getPkValue());
                if (config == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置", "ErInvoiceInfoReportPlugin_7", "fi-er-formplugin", new Object[0]));
                    return;
                }
                Long invoiceOrgId = ErCommonUtils.getPk(costcompany);
                // Serial numbers are matched by invoice number and code on the bill's entries; the
                // set drops duplicates before the cloud list page is shown.
                List<String> serialNoList = getSerialNos(rowData);
                Set<String> serialNos = Sets.newHashSet(serialNoList);
                // 查看发票云发票
                ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, this.getModel(), serialNos, invoiceOrgId);
            }
			break;
		default:
			break;
		}
	}

	private void openLinkedVoucher(DynamicObject rowData) {

		// Reloads the bill by number from the cache to get its primary key, which findVoucher uses
		// with the bill type to locate the voucher; unlike the billno link, the company does not
		// narrow this lookup.
		String billno = rowData.getString("billno");
		String billtype = rowData.getString("billtype");

		DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billtype, "id",
				new QFilter[] { new QFilter("billno", "=", billno) });
		VoucherUtil.findVoucher(Collections.singleton(ErCommonUtils.getPk(bill)), billtype, this.getView());
	}

	// 获取serialno,根据发票代码发票号筛选,源单上可能会有重复的发票号，需要用发票代码
	private List<String> getSerialNos(DynamicObject rowData) {
		// Returns an empty list when the row lacks the invoice number or the code, so callers then
		// pass no serial numbers.
		List<String> serialNos = Lists.newArrayList();
		String invoiceno = rowData.getString("invoiceno");
		String invoicecode = rowData.getString("invoicecode");
		String billNo = rowData.getString("billno");
		String billtype = rowData.getString("billtype");

		if (StringUtils.isNotBlank(invoiceno) && StringUtils.isNotBlank(invoicecode)) {
			// 根据单据编号查询单据编号下分录信息
			DynamicObjectCollection bills = QueryServiceHelper.query(billtype,
					"invoiceentry.invoiceno,invoiceentry.invoicecode,invoiceentry.serialno",
					new QFilter[] { new QFilter("billno", "=", billNo) });

			// Query rows are flattened per entry, so index i walks the bill's entries; an entry
			// counts only when both number and code equal the row's, and each match adds its
			// serial number, repeats included.
			if (bills.size() > 0) {
				for (int i = 0; i < bills.size(); i++) {
					if (invoiceno.equals(bills.get(i).get("invoiceentry.invoiceno"))
							&& invoicecode.equals(bills.get(i).get("invoiceentry.invoicecode"))) {
						serialNos.add(bills.get(i).getString("invoiceentry.serialno"));
					}
				}
			}
		}
		return serialNos;
	}

	/**
	 * 打开联查的单据详情页
	 * @param pkValue
	 * @param formId
	 */
	private void openLinkedForm(Object pkValue,String formId) {
		ShowPageUtils.openLinkedForm(pkValue,formId,this.getView());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Every close callback, whatever its action id, reruns the report through the refresh
		// operation, so rows imported in the dialog appear.
		this.getView().invokeOperation("refresh");
	}

	@Override
	protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		super.filterContainerInit(contInitEvent, queryParam);
		List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
		Map<String,Object> cusMap = this.getView().getFormShowParameter().getCustomParams();
		Boolean isItinerar = (Boolean) cusMap.get("isItinerar");
		//根据custominvoiceno过滤则不用预置相关数据
		if (isItinerar != null && isItinerar.booleanValue()) {
			if (isItinerar.booleanValue()) {
				// Linked runs clear the defaults of cost company, invoice date, audit date and
				// invoice type, so the passed invoice numbers alone decide the rows; normal runs
				// preset status and company instead.
				for (FilterColumn commonFilterColumn : commonFilterColumns) {
					String fieldName =commonFilterColumn.getFieldName();
					if ("customcostcompany".equalsIgnoreCase(fieldName)) {
						commonFilterColumn.setDefaultValue(null);
					}
					if ("custominvoicedate".equalsIgnoreCase(fieldName)) {
						commonFilterColumn.setDefaultValue(null);
					}
					if ("customauditdate".equalsIgnoreCase(fieldName)) {
						commonFilterColumn.setDefaultValue(null);
					}
					if ("custominvoicetype".equalsIgnoreCase(fieldName)) {
						commonFilterColumn.setDefaultValue(null);
					}
				}
			}
		} else {
			for (FilterColumn commonFilterColumn : commonFilterColumns) {
				String fieldName = commonFilterColumn.getFieldName();
				if ("custombillstatus".equalsIgnoreCase(fieldName)) {
					// Normal runs preset the status filter with these four codes.
					commonFilterColumn.setDefaultValues(new Object[]{"E","F","G","I"});
				}
				// The loadflag page cache entry lets the company default be set only the first
				// time the filter container is built on this page; later inits skip this block.
				if ("customcostcompany".equals(fieldName) && getPageCache().get("loadflag") == null) {
					getPageCache().put("loadflag", "loadflag");
					List<ComboItem>  comboItems =((CustomOrgFilterColumn)commonFilterColumn).getComboItems();
					//当组织数大于0的时候，先查看默认组织是否包含在这些组织中，如果包含则使用默认组织，否则给使用组织中的第一个当默认
					if (comboItems.size() > 0) {
						long orgId = RequestContext.get().getOrgId();//默认业务组织Id
						List<String> values = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
						//如果包含
						if ( 0 != orgId && values.contains(String.valueOf(orgId))) {
							commonFilterColumn.setDefaultValue(String.valueOf(orgId));
						}else {
							commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
						}
					}

				}
			}
		}

		// Both common and scheme filter columns get the invoice type combo built, in linked and
		// normal runs alike.
		InvoiceTypeComboBoxUtil.constructListFilterInvoiceTypeComboBox(this.getModel(), this.getView(), contInitEvent.getCommonFilterColumns());
		InvoiceTypeComboBoxUtil.constructListFilterInvoiceTypeComboBox(this.getModel(), this.getView(), contInitEvent.getSchemeFilterColumns());
	}

	/**
	 * 发票信息报表 添加解除绑定操作
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		//解除绑定
		if ("releaseinvoice".equals(operateKey) && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
			ReportList reportList = this.getView().getControl("reportlistap");
			int[] selectedRows = reportList.getEntryState().getSelectedRows();
			if (selectedRows.length > 0){
				//记录失败信息
				Set<String> errorinfos = new HashSet<>();
				for (int index : selectedRows) {
					DynamicObject rowData = reportList.getReportModel().getRowData(index);
					String billstatus = rowData.getString("billstatus");
					// Only rows whose status code appears in this list pass; any other row adds
					// one shared message and is skipped.
					String status = "A,D,H";
					// 单据状态不为暂存、审核不通过、废弃,不能解除绑定
					if (status.indexOf(billstatus) == -1) {
						errorinfos.add(ResManager.loadKDString("单据状态为暂存、审核不通过、废弃的发票才可解除绑定", "ErInvoiceInfoReportPlugin_1", "fi-er-report", new Object[0]));
						continue;
					}

					DynamicObject costcompany = rowData.getDynamicObject("costcompany");
					if (costcompany != null) {
						// All matching serial numbers go to the cloud as one comma-joined string;
						// an empty list gives an empty string.
						Collection<String> serialNos = getSerialNos(rowData);
						String serialNo = StringUtils.join(serialNos, ",");
						String billno = rowData.getString("billno");
						// 修改状态为未使用动作
						final InvoiceStatusEnum invoiceStatus = InvoiceStatusEnum.unused;
						InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costcompany));
						if (config == null) {
							errorinfos.add(ResManager.loadKDString("该组织未启用发票云", "ErInvoiceInfoReportPlugin_8", "fi-er-report", new Object[0]));
							continue;
						}
						try {
							// The bill is known to the invoice cloud by its entity and id, its number goes last.
							APIHelper.updateInvoiceStatus(config, invoiceStatus, APIHelper.getBillNoCachedInCloud(BusinessDataServiceHelper.loadSingleFromCache(rowData.getString("billtype"), "id", new QFilter[] { new QFilter("billno", "=", billno) })),
									serialNo, billno);
						} catch (Exception e) {
							log.info("APIHelper.updateInvoiceStatus 解除绑定失败" + e.getMessage());
							// Exception messages also go into the set, so identical failures
							// across rows collapse into one entry.
							errorinfos.add(e.getMessage());
						}
					}
				}

				if (errorinfos.size() == 0) {
					getView().showSuccessNotification(ResManager.loadKDString("解除绑定成功", "ErInvoiceInfoReportPlugin_2", "fi-er-report", new Object[0]));
				} else {
					// The all-failed text appears only when the count of distinct messages equals
					// the selected row count; two rows failing with the same status message give
					// one message and the partial text.
					if (errorinfos.size() == selectedRows.length) {
						//都执行失败
						getView().showMessage(ResManager.loadKDString("解除绑定失败，失败原因：", "ErInvoiceInfoReportPlugin_3", "fi-er-report", new Object[0]),StringUtils.join(errorinfos,System.lineSeparator()), MessageTypes.Default);
					} else {
						//部分执行失败
						getView().showMessage(ResManager.loadKDString("部分解除绑定失败，失败原因：", "ErInvoiceInfoReportPlugin_4", "fi-er-report", new Object[0]),StringUtils.join(errorinfos,System.lineSeparator()), MessageTypes.Default);
					}
				}
			}else {
				// With nothing selected, only a tip is shown and no cloud call is made.
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ErInvoiceInfoReportPlugin_5", "fi-er-report", new Object[0]));
			}
		}
	}
}
