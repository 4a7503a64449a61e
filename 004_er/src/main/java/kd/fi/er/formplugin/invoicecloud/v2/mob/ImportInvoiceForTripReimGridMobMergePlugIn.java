/*
 * Mobile form plugin for a travel reimbursement bill, whose item rows sit under each "tripentry"
 * row, that imports invoices from the invoice cloud into those item rows. Clicking the import
 * control resolves the org, checks its invoice cloud config, and makes sure the bill has an id. It
 * then opens the mobile import page, whose close callback parses the returned JSON into
 * SimpleXhInvoiceVO and hands it to handleXhInvoice. The create-entry and merge services it builds
 * are both bound to the currently selected trip item row. After data is loaded, offset,
 * reimbursement and pay amounts are recalculated and the invoice label is refreshed.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.AdjusetItemEntryBO;

import org.apache.commons.lang3.StringUtils;

/** 
 * 
 * 发票(展开无关联费用项)、发票(分录)
 * */
public class ImportInvoiceForTripReimGridMobMergePlugIn extends AbstractImportInvoiceForReimMobPlugin{
	private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimGridMobMergePlugIn.class);

	/**
	 * Serves both as the name of the item collection nested in each trip row and as the entry key
	 * whose current row index is read.
	 */
	private static final String TRIP_ITEM_ENTRY = "entryentity";
	/**
	 * Control key whose click only sets the "editentry" field.
	 */
	private static final String MERGEBYITEM = "importinvoicemergebyitem";

	/**
	 *  差旅分录标识
	 */
	@Override
	protected String getItemEntryEntityKey() {
		return TRIP_ITEM_ENTRY;
	}


	@Override
	protected Collection<DynamicObject> getAllItemEntryDOs() {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);

		DynamicObjectCollection tripEntryEntities = dataEntity.getDynamicObjectCollection("tripentry");
		return tripEntryEntities.stream()
				.flatMap(tripEntry -> tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY).stream())
				.collect(Collectors.toCollection(DynamicObjectCollection::new));
	}


	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
	}

	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		// The create service gets the model and the org offset flag, plus the row chosen by
		// getSelectedItem.
		CreateTripItemEntryServiceImpl service = new CreateTripItemEntryServiceImpl(invoiceContext,this.getModel(),isOrgOffset());

		service.setCurSelectedItem(getSelectedItem());
		return service;
	}

	@Override
	public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {

	}

	@Override
	public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {

	}

	@Override
	protected String getCloseCallBackKey() {
		return null;
	}

	@Override
	public void showInvoiceList(List<String> serialNos) {

	}

	@Override
	public boolean isPc() {
		return false;
	}

	@Override
	public String getCustomeEventName() {
		return "alreadyBackFromInvoiceCloud";
	}


	@Override
	protected DynamicObject getSelectedItem() {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObject curSelectedItem = null;
		int tripRowIndex = model.getEntryCurrentRowIndex("tripentry");
		int tripItemRowIndex = model.getEntryCurrentRowIndex(TRIP_ITEM_ENTRY);
		curSelectedItem = dataEntity.getDynamicObjectCollection("tripentry")
				.get(tripRowIndex)
				.getDynamicObjectCollection(TRIP_ITEM_ENTRY)
				.get(tripItemRowIndex);
		Long entryId = ORM.create().genLongId(getView().getEntityId());
		if( ((Long) curSelectedItem.getPkValue()).longValue() == 0L){
			curSelectedItem.set("id", entryId);
		}
		return curSelectedItem;
	}

	@Override
	public IInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
		// The merge service uses the same selected row and is told whether non-deductible tax
		// amounts are imported.
		MergeInvoiceServiceImpl service = new MergeInvoiceServiceImpl(invoiceContext, getView().getEntityId(),getModel());

		service.setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());
		service.setCurSelectedItem(this.getSelectedItem());

		return service;
	}


	@Override
	public void registerListener(EventObject e) {
		// Both control keys must be registered here for click to receive their events.
		super.registerListener(e);
		addClickListeners(MERGEBYITEM,"invoice_add");
	}

	@Override
	protected void loadAfterProcessUpdateData(InvoiceContext context) {
		// After the base update, offset and special amounts are recomputed for all items, then the
		// reimbursement amount fields, then the pay amount, which uses the header's
		// "loanchecktype" value.
		super.loadAfterProcessUpdateData(context);

		InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(getModel());
		AmountChangeUtil.recalcReimburseAmountField(getView(),getModel(),true);
		AmountChangeUtil.refreshPayAmount(getView(), getModel(), (String) getModel().getValue("loanchecktype"));
	}


	@Override
	protected void loadAfterProcessUpdateView() {
		super.loadAfterProcessUpdateView();
		// Runs after the base view update so the invoice label reflects the newly loaded data.
		InvoiceUtils.updateInvoiceLabel(getView());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if(source instanceof Control){
			Control ctl = (Control) source;
			String key = ctl.getKey();
			// The import key opens the import page first and then records the key through
			// setMobClicKey.
			if(StringUtils.equals(key, "invoice_add")){
				importInvoice();
				setMobClicKey(key);
			}else if(StringUtils.equals(key, MERGEBYITEM)){
				getModel().setValue("editentry","4");
			}
		}
	}

	/**
	 *  打开移动端发票云导入页面
	 */
	protected void importInvoice() {
		IFormView view = getView();
		IDataModel billHeadModel = getModel();
		// The org is the cost company's id, or the current request's org id when no cost company
		// is set.
		long orgid = 0L;
		Object costCompany = billHeadModel.getValue("costcompany");
		 if(costCompany == null){
			RequestContext requestContext = RequestContext.get();
			orgid = requestContext.getOrgId();
		}else{
			 orgid  = ((DynamicObject) costCompany).getLong("id");
		}

		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgid);
		// A missing config or a blank firm name shows a tip and stops, so the import page is never
		// opened without them.
		if (config == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置", "ImportInvoiceForTripReimGridMobMergePlugIn_0", "fi-er-formplugin", new Object[0]));
			return;
		}
		String firmName = config.getFirmname();
		if (StringUtils.isBlank(firmName)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能.", "ImportInvoiceForTripReimGridMobMergePlugIn_1", "fi-er-formplugin", new Object[0]));
			return;
		}
		log.info("打开小程序，选择发票");
		DynamicObject dataEntity = billHeadModel.getDataEntity();
		Long billId = (Long)dataEntity.getPkValue();
		// A bill that has no key yet (null or 0) gets a generated id written into the model, so
		// the bill id sent to the import page is not 0.
		if(billId == null || Objects.equals(billId,0L)){
			billId = ORM.create().genLongId(billHeadModel.getDataEntityType());
			billHeadModel.setValue("id",billId);
		}

		ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
		importRequestParam.setBillId(String.valueOf(billId));
		importRequestParam.setInvoiceCompanyId(orgid);
		importRequestParam.setTaxRegNum(config.getTaxRegnum());
		// 取祖父页面的实体标识
		if (view.getParentView() != null && view.getParentView().getParentView() != null) {
			view = view.getParentView().getParentView();
		}
		importRequestParam.setEntityName(view.getEntityId());
		// The callback targets this plugin with the action id that closedCallBack matches.
		InvoiceService.getInstanceService().showImportInvoicePageInMob(this, billHeadModel, new CloseCallBack(ImportInvoiceForTripReimGridMobMergePlugIn.this,
				"IMPORT_INVOICE_IN_MOB"),importRequestParam);
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		// Only this action id is handled here. Empty invoice data skips handleXhInvoice but still
		// reaches invoiceDeletePageRule. A false result applies the rule and returns, skipping
		// handleDeleteAttachment.
		if( Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")){
			Object returnData = event.getReturnData();
			if (returnData instanceof JSONObject) {
				JSONObject importInvoiceReturnData = (JSONObject)returnData;
				log.info("星瑚发票云导入发票，returnData: {}", importInvoiceReturnData);
				SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
				if(simpleXhInvoiceVO.getInvoiceData() == null || simpleXhInvoiceVO.getInvoiceData().isEmpty()){
				}else{
					if(!handleXhInvoice(this,simpleXhInvoiceVO,this.getView().getModel())){
						invoiceDeletePageRule(isDeleting());
						return;
					}
				}
			}else if(ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()){
				mobTest(returnData);
			}
			invoiceDeletePageRule(isDeleting());
		}

		// Runs for every other action id and after every path of the import action except the
		// early return.
		handleDeleteAttachment(event);
	}

	@Override
	protected String getMobClicKey() {
		// Returns the same key that click records through setMobClicKey.
		return "invoice_add";
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		// The event source is cast to Control without a check, and only the import key runs
		// checkInvoiceImport, which receives the event.
		Control cot = (Control) evt.getSource();
		String key = cot.getKey();
		if(StringUtils.equals(key, "invoice_add")){
			checkInvoiceImport(evt, key);
		}
	}

	@Override
	protected boolean isUseExpenseDate() {
		// Returning false means expense dates are not used for this bill type.
		return false;
	}
}
