/*
 * Runs a popup that lists each trip's expense rows from the parent trip bill and imports
 * supplementary invoices for the rows the user selects. The custom parameter TRIP_COUNT sets how
 * many grids there are. Each grid is built three times under the key "entryap" plus the trip
 * index: as client metadata in loadCustomControlMetas, as an entity property in getEntityType, and
 * as a runtime control in beforeBindData and onGetControl. createNewData and afterBindData then
 * copy rows from the parent's tripentry. A toolbar click stores the selected row keys in the page
 * cache and opens invoice selection on the parent view. processInvoiceVO and
 * loadAfterProcessUpdateData then create the invoice entries in the parent and link them to those
 * rows.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.SimpleRelateExpenseOrTripItemAndInvoiceUtil;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.AdjusetItemEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 按差旅明细补充导入发票
 */
public  class TripExpenseSupPlugin extends AbstractImportInvoiceForReimPCPlugin {
    /**
     * Toolbar item key that starts the import. It is also the close-callback key and the
     * "clickKey" value written to the parent view's cache.
     */
    private static final String SUPPLEMENTINVOICE = "supplementinvoice";

	private static final Log log = LogFactory.getLog(TripExpenseSupPlugin.class);

    /**
     * Bill statuses for which setImportInvoice writes nothing. A blank status is read as "A", so
     * it counts as locked too.
     */
    private static final Set<String> LOCKSUPPLEMENTSTATUSSET = Collections.unmodifiableSet(Sets.newHashSet("A", "B", "C" ,"D","H","I"));

	/**
	 * 差旅信息面板
	 */
	private static final String TRIP_PANEL = "trippanel";
	
	/**
	 * 行程行数
	 */
	private static final String TRIP_COUNT = "TRIP_COUNT";
	
	/**
	 * 关联人员
	 */
	private static final String TRAVELER = "travelers";
	
	/**
	 * 报销金额
	 */
	private static final String ORI_ENTRY_AMOUNT = "orientryamount";
	
	/**
	 * 差旅项目
	 */
	private static final String EXPENSE_ITEM = "expenseitem";
	
	/**
	 * 发票号
	 */
	private static final String INVOICE_NO_ENTRY = "invoiceno_entry";

	/**
	 * 出发地
	 */
	private static final String TRIP_FROM = "from";
	
	/**
	 * 目的地
	 */
	private static final String TRIP_TO = "to";
	
    /**
     * 选中的费用行信息
     */
    private static final String TRIP_SELECT_EXPENSE_ID = "tripSelectExpenseId";

    /**
     * Parent page-cache key that setImportInvoice sets to "1" or "0".
     */
    private static final String IMPORTINVOICE = "importInvoice";

    private static final String DELETEINVOICE = "deleteInvoice";

	/**
	 * Name of the expense entry nested under each parent trip row.
	 */
	@Override
	protected String getItemEntryEntityKey() {
		return "entryentity";
	}

	/**
	 * Flattens the expense rows of every parent trip row into one list, in trip order and then row
	 * order.
	 */
	@Override
	protected Collection<DynamicObject> getAllItemEntryDOs() {
		IDataModel parentModel = this.getView().getParentView().getModel();
		return parentModel
				.getEntryEntity("tripentry").stream()
				.flatMap(tripEntry -> tripEntry
						.getDynamicObjectCollection("entryentity")
						.stream())
				.collect(Collectors.toList());
	}

	/**
	 * Subscribes the toolbar and the supplement and cancel items, so beforeItemClick and itemClick
	 * receive their clicks.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "toolbarap", SUPPLEMENTINVOICE ,"cancel"});
	}

	/**
	 * Empty override, so the inherited handling is not invoked; rows are filled in createNewData
	 * instead.
	 */
	@Override
	public void afterCreateNewData(EventObject e){
	}

	/**
	 * Adds a TRIP_PANEL panel to the client metadata, holding one grid definition per trip.
	 * TRIP_COUNT must be an Integer custom parameter; the cast unboxes it.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		FormShowParameter source = (FormShowParameter) e.getSource();
		int tripCount = (int) source.getCustomParam(TRIP_COUNT);
		FlexPanelAp flexPanelAp = createFlexPanelAp();
		List<EntryAp> entryAps =  createDynamicEntryAp(tripCount);
		Map<String, Object> mapEntry = new HashMap<>();
		flexPanelAp.getItems().addAll(entryAps);
		mapEntry.put("id", flexPanelAp.getKey());
		mapEntry.put("items", flexPanelAp.createControl().get("items"));
		e.getItems().add(mapEntry);
	}
	
	/**
	 * Clones the form's entity type and registers one entry per trip on the clone, so the data
	 * entity has the "entryap" collections that createNewData fills. If cloning fails, the error
	 * is logged and newMainType stays null.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			log.error(exp);
		}
		int tripCount = (int) getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
		registDynamicProps(newMainType, tripCount);
		e.setNewEntityType(newMainType);
	}
	
	/**
	 * Builds the data entity from the extended type and fills it from the parent. If there is no
	 * parent model or no tripentry, it only shows a tip and returns without setting a data entity.
	 */
	public void createNewData(BizDataEventArgs e) {
		DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
		IFormView parentView = this.getView().getParentView();
		IDataModel parentModel = parentView == null ? null : parentView.getModel();
		if (parentView == null || parentModel == null) {
			this.getView().showTipNotification("no parent view or model!");
			return;
		}
		if (parentModel.getProperty("tripentry") == null
				|| parentView.getControl("tripentry") == null) {
			this.getView().showTipNotification("no trip entry!");
			return;
		}
		initTripGridData(parentView, parentModel, dataEntity);
		e.setDataEntity(dataEntity);
	}
	
	/**
	 * Builds the runtime grids from the same definitions used for the metadata, so keys and field
	 * keys match. createControlIndex registers the new controls so getControl("entryap" + i) can
	 * find them later.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		int tripCount = (int) getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
		Container tripPanel = (Container) getView().getControl(TRIP_PANEL);
		List<EntryAp> entryAps =  createDynamicEntryAp(tripCount);
		for (int index = 0; index < tripCount; index++) {
			EntryAp entryAp = entryAps.get(index);
			EntryGrid entryControl = (EntryGrid) entryAp.buildRuntimeControl();
			entryControl.setEntryKey(entryAp.getKey());
			tripPanel.getItems().add(entryControl);
		}
		this.getView().createControlIndex(tripPanel.getItems());
	}
	
	/**
	 * For each grid, rebuilds the rows through the model and sets the grid caption from the parent
	 * trip. For example, key "entryap0" gives tripIndex 0 and a caption such as "1.FromName-ToName
	 * names".
	 */
	@Override
	public void afterBindData(EventObject e) {
		Container tripPanel = (Container) getView().getControl(TRIP_PANEL);
		List<Control> items = tripPanel.getItems();
		for (int i = 0; i < items.size(); i++) {
			Control item = items.get(i);
			if (!(item instanceof EntryGrid)) {
				continue;
			}
			// Checked again for each grid. A failed check returns from the whole method, leaving
			// any remaining grids unprocessed.
			IFormView parentView = this.getView().getParentView();
			IDataModel parentModel = parentView == null ? null : parentView.getModel();
			if (parentView == null || parentModel == null) {
				this.getView().showTipNotification("no parent view or model!");
				return;
			}
			if (parentModel.getProperty("tripentry") == null
					|| parentView.getControl("tripentry") == null) {
				this.getView().showTipNotification("no trip entry!");
				return;
			}
			String key = item.getKey();
			// Depends on the key format set in createDynamicEntryAp: "entryap12" parses to 12.
			int tripIndex = Integer.parseInt(key.replace("entryap",""));
			DynamicObjectCollection tripEntry =  parentModel.getEntryEntity("tripentry");
			DynamicObject tripOb = tripEntry.get(tripIndex);
			DynamicObject fromOb = tripOb.getDynamicObject(TRIP_FROM);
			DynamicObject toOb = tripOb.getDynamicObject(TRIP_TO);
			MulBasedataDynamicObjectCollection travelersCollection =  (MulBasedataDynamicObjectCollection) tripOb.getDynamicObjectCollection(TRAVELER);
			StringBuilder tripInfoStr = new StringBuilder();
			String fromName = fromOb.getString("name");
			String toName = toOb.getString("name");
			//返回的关联人员字符串
			String travelerNames = getTravelerNames((Boolean) (parentModel.getValue("istravelers")),
					travelersCollection);
			tripInfoStr.append(tripIndex + 1);
			tripInfoStr.append(".");
			tripInfoStr.append(fromName);
			tripInfoStr.append("-");
			tripInfoStr.append(toName);
			tripInfoStr.append("  ");
			tripInfoStr.append(travelerNames);
			// The caption text is supplied only under the zh_CN locale key.
			Map<String, String> nameCN = new HashMap();
			nameCN.put("zh_CN", tripInfoStr.toString());
			Map<String, Object> text = new HashMap<>();
			text.put("text", nameCN);
			//按父页面对应行程加载差旅明细
			loadParentData(parentView, parentModel, tripIndex);
			this.getView().setEnable(false, new String[] {key});
			this.getView().updateControlMetadata(key, text);
		}
	}

	/**
	 * Tells the inherited invoice mapping that items are trip expense rows.
	 */
	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
	}

	@Override
	public boolean isPc() {
		return true;
	}

	@Override
	public String getCustomeEventName() {
		return "";
	}

	/**
	 * Creates trip expense rows on the parent model, honouring the organisation offset setting.
	 */
	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		return new CreateTripItemEntryServiceImpl(invoiceContext,
				getParentModel(), this.isOrgOffset());
	}


	@Override
	protected CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
		return new CreateInvoiceEntryServiceImpl(invoiceContext, getParentModel());
	}

	@Override
	public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
		return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, this.getParentModel());
	}

	/**
	 * These grids are not in the static form metadata. For any key containing "entryap", the
	 * framework gets a fresh grid bound to the entry with the same key.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		if (StringUtils.contains(key, "entryap")) {
			EntryGrid grid = new EntryGrid();
			grid.setKey(key);
			grid.setView(getView());
			grid.setEntryKey(key);
			e.setControl(grid);
		}
	}

	/**
	 * Cancels the supplement click with a tip unless at least one grid has a selected row. It
	 * returns as soon as any grid has a selection.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		if (itemKey.equals(SUPPLEMENTINVOICE)){
			int tripCount = (int) getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
			for (int i = 0; i < tripCount; i++) {
				String entryKey = "entryap" + i;
				EntryGrid control = (EntryGrid) getControl(entryKey);
				int[] selectRows = control.getSelectRows();
				if (selectRows.length != 0) {
					return;
				}
			}
			this.getView().showTipNotification(ResManager.loadKDString("请先选中差旅明细后再导入发票。",
					"TripExpenseSupPlugin_0", "fi-er-formplugin", new Object[0]));
			evt.setCancel(true);
		}
	}

	/**
	 * Collects the primary keys of the selected rows across all grids, grid by grid. For example,
	 * rows 0 and 2 in entryap0 followed by row 1 in entryap1 give three ids in that order.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (itemKey.equals(SUPPLEMENTINVOICE)){
			int tripCount = (int) getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
			List expenseIdList = new ArrayList();
			for (int i = 0; i < tripCount; i++) {
				String entryKey = "entryap" + i;
				EntryGrid control = (EntryGrid) getControl(entryKey);
				int[] selectRows = control.getSelectRows();
				DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryKey);
				for (int selectRow : selectRows) {
					DynamicObject selectRowObj = entryEntity.get(selectRow);
					expenseIdList.add(selectRowObj.getPkValue());
				}
			}
			// The JSON list is read back by getExpenseIds when the invoices are processed.
			this.getPageCache().put(TRIP_SELECT_EXPENSE_ID, JSON.toJSONString(expenseIdList));
			this.getExtView().getPageCache().put("clickKey", SUPPLEMENTINVOICE);
			// Opens invoice selection on the parent view, which getExtView also returns.
			this.showSelectedInvoicePage(null, this.getExtView());
		}
	}

	/**
	 * The cost company comes from the parent bill, not from this popup.
	 */
	@Override
	protected DynamicObject getCostCompanyDO() {
		return (DynamicObject) getView().getParentView().getModel().getValue(this.getCostCompanyKey());
	}

	@Override
	protected DynamicObject getCompany(DynamicObject dataEntity) {
		return (DynamicObject) getView().getParentView().getModel().getValue("company");
	}

	/**
	 * Empty override: deleting an invoice makes no adjustment to expense rows from this popup.
	 */
	@Override
	public void adjuestItemEntryAfterInvoiceDel(
			Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {
	}

	/**
	 * Empty override: no item rows are deleted from this popup.
	 */
	@Override
	public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {
	}

	/**
	 * Builds one grid definition per trip with three columns. Each field key gets the trip index
	 * as a suffix: for trip 1 these are expenseitem1, orientryamount1 and invoiceno_entry1. The
	 * suffix keeps keys unique across grids and must match the names in registDynamicProps.
	 */
	private List<EntryAp> createDynamicEntryAp(int tripCount) {
		List list = new ArrayList(tripCount);
		for (int index = 0; index < tripCount; index++) {
			EntryAp entryAp = new EntryAp();
			entryAp.setKey("entryap" + index);
			entryAp.setName(new LocaleString("差旅明细"));
			entryAp.setShowSelChexkbox(true);
			entryAp.setCollapsible(true);

			EntryFieldAp expenseItemAp = new EntryFieldAp();
			expenseItemAp.setId(EXPENSE_ITEM+index);
			expenseItemAp.setKey(EXPENSE_ITEM+index);
			expenseItemAp.setName(new LocaleString("差旅项目"));
			expenseItemAp.setFireUpdEvt(false);

			TextField expenseItem = new TextField();
			expenseItem.setId(EXPENSE_ITEM+index);
			expenseItem.setKey(EXPENSE_ITEM+index);
			expenseItemAp.setField(expenseItem);

			EntryFieldAp oriAmountAp = new EntryFieldAp();
			oriAmountAp.setId(ORI_ENTRY_AMOUNT+index);
			oriAmountAp.setKey(ORI_ENTRY_AMOUNT+index);
			oriAmountAp.setName(new LocaleString("报销金额"));
			oriAmountAp.setFireUpdEvt(false);

			DecimalField oriAmount = new DecimalField();
			oriAmount.setId(ORI_ENTRY_AMOUNT+index);
			oriAmount.setKey(ORI_ENTRY_AMOUNT+index);
			// Amounts are shown with two decimal places, matching the DecimalProp scale.
			oriAmount.setScale(2);
			oriAmountAp.setField(oriAmount);

			EntryFieldAp invoiceNoAp = new EntryFieldAp();
			invoiceNoAp.setId(INVOICE_NO_ENTRY+index);
			invoiceNoAp.setKey(INVOICE_NO_ENTRY+index);
			invoiceNoAp.setName(new LocaleString("发票号码"));
			invoiceNoAp.setFireUpdEvt(false);

			TextField invoiceNo = new TextField();
			invoiceNo.setId(INVOICE_NO_ENTRY+index);
			invoiceNo.setKey(INVOICE_NO_ENTRY+index);
			invoiceNoAp.setField(invoiceNo);

			entryAp.getItems().add(expenseItemAp);
			entryAp.getItems().add(oriAmountAp);
			entryAp.getItems().add(invoiceNoAp);
			list.add(entryAp);
		}
		return list;
	}
	
	/**
	 * 创建差旅信息面板
	 */
	private FlexPanelAp createFlexPanelAp() {
		FlexPanelAp panelAp = new FlexPanelAp();
		panelAp.setKey(TRIP_PANEL);
		return panelAp;
	}
	
	/**
	 * Registers one entry collection per trip on the er_tripinvoicesup entity. Each has key,
	 * sequence, invoice number, expense item and amount properties, named with the same index
	 * suffix. Every property is dbIgnore, so these rows exist only in memory.
	 */
	private void registDynamicProps(MainEntityType newMainType, int tripCount) {
		MainEntityType headContainer = (MainEntityType) newMainType.getAllEntities().get("er_tripinvoicesup");
		for (int index = 0; index < tripCount; index++) {
			EntryProp entryProp = new EntryProp();
			entryProp.setName("entryap" + index);
			entryProp.setDisplayName(new LocaleString("差旅明细"));
			entryProp.setDbIgnore(true);
			entryProp.setAlias("");
			entryProp.setDefaultRows(0);
			EntryType entryType = new EntryType();
			entryType.setName("entryap" + index);
			entryType.setExtendName("entryap" + index);
			entryType.setDbIgnore(true);

			LongProp entryId = new LongProp();
			IntegerProp seq = new IntegerProp();
			entryId.setDbIgnore(true);
			entryId.setPrimaryKey(true);
			entryId.setName("Id" + index);
			entryId.setDisplayName(new LocaleString("Id"));
			entryId.setAlias("");

			seq.setDbIgnore(true);
			seq.setName("seq" + index);
			seq.setDisplayName(new LocaleString("序号"));
			seq.setAlias("");

			// Despite the variable name, this property holds the invoice number.
			TextProp traveler = new TextProp();
			traveler.setDbIgnore(true);
			traveler.setName(INVOICE_NO_ENTRY + index);
			traveler.setDisplayName(new LocaleString("发票号码"));
			traveler.setAlias("");

			DecimalProp oriAmount = new DecimalProp();
			oriAmount.setDbIgnore(true);
			oriAmount.setName(ORI_ENTRY_AMOUNT + index);
			oriAmount.setDisplayName(new LocaleString("报销金额"));
			oriAmount.setAlias("");
			oriAmount.setScale(2);

			TextProp expenseItem = new TextProp();
			expenseItem.setDbIgnore(true);
			expenseItem.setName(EXPENSE_ITEM + index);
			expenseItem.setDisplayName(new LocaleString("差旅项目"));
			expenseItem.setAlias("");

			entryType.registerSimpleProperty(entryId);
			entryType.registerSimpleProperty(seq);
			entryType.registerSimpleProperty(traveler);
			entryType.registerSimpleProperty(expenseItem);
			entryType.registerSimpleProperty(oriAmount);

			entryProp.setItemType(entryType);
			headContainer.registerCollectionProperty(entryProp);
		}
	}
	
	/**
	 * 初始化差旅明细
	 */
	private void initTripGridData(IFormView parentView, IDataModel parentModel,
			DynamicObject dataEntity) { 
		int tripCount = (int) getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
		DynamicObjectCollection tripEntry = parentModel.getEntryEntity("tripentry");
		for (int index = 0; index < tripCount; index++) {
			DynamicObject tripInfoOb = tripEntry.get(index);
			DynamicObjectCollection entryEntity = tripInfoOb.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection tripRows = dataEntity.getDynamicObjectCollection("entryap" + index);
			DynamicObjectType type = tripRows.getDynamicObjectType();
			// Cleared first so the rows mirror the parent exactly, with none left over from
			// before.
			tripRows.clear();
			for (int j = 0; j < entryEntity.size(); j++) {
				DynamicObject dynamicObject = entryEntity.get(j);
				DynamicObject newRow = new DynamicObject(type);
				newRow.set(INVOICE_NO_ENTRY + index, dynamicObject.getString(INVOICE_NO_ENTRY));
				newRow.set(EXPENSE_ITEM + index, dynamicObject.getDynamicObject("expenseitem").getString("name"));
				newRow.set(ORI_ENTRY_AMOUNT + index, dynamicObject.getBigDecimal(ORI_ENTRY_AMOUNT));
				newRow.set("id" + index, dynamicObject.getPkValue());
				tripRows.add(newRow);
			}
		}
	}
	
    /**
     * Joins each traveller's base data name with a full-width semicolon. For two travellers A and
     * B this gives "A；B".
     */
    private String getTravelerNames(boolean isTravelers, MulBasedataDynamicObjectCollection travelers) {
    	if (!isTravelers) {
    		return "";
    	} else {
    		return travelers.stream().map(traveler -> traveler.getDynamicObject("fbasedataid").getString("name"))
    				.collect(Collectors.joining("；"));
    	}
    }
    
	/**
	 * 专门设置行程行数据
	 * @param parentView
	 * @param parentModel
	 * @param tripIndex
	 */
	private void loadParentData(IFormView parentView, IDataModel parentModel, int tripIndex) {
		DynamicObject tripEntry = parentModel.getEntryEntity("tripentry").get(tripIndex);
		DynamicObjectCollection entryEntity = tripEntry.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			this.getModel().setValue(ORI_ENTRY_AMOUNT + tripIndex, 
			        dynamicObject.getBigDecimal(ORI_ENTRY_AMOUNT), i, tripIndex);
			this.getModel().setValue(EXPENSE_ITEM + tripIndex, 
			        dynamicObject.getDynamicObject("expenseitem").getString("name"), i, tripIndex);
			this.getModel().setValue(INVOICE_NO_ENTRY + tripIndex, 
			        dynamicObject.getString(INVOICE_NO_ENTRY), i, tripIndex);
		}
	}

	/**
	 * Queues the import services in order: remove duplicates, pre-handle, copy invoice VOs to
	 * entry objects (with invoice currency and supplement mode), offset amounts, then create the
	 * parent invoice entries. If the selected invoices and expense rows fail the same-type check,
	 * it shows a message and queues nothing.
	 */
	@Override
	public void processInvoiceVO(InvoiceContext invoiceContext) {
		if (!InvoiceUtils.isSameInvoiceType(this.getView().getParentView().getModel().getDataEntity(true), getExpenseIds(), invoiceContext.getInvoiceVOs())) {
			this.getView()
					.showMessage(ResManager.loadKDString("选中的发票必须是同一种类型。",
							"ImportInvoiceForDailyReimPCSupplementPlugin_7", "fi-er-formplugin", new Object[0]));
			return;
		}
		IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
		IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
		IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext,
				this.getView().getParentView().getEntityId());
		((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService)
				.setInvoiceCurrencyId(this.getInvoiceCurrency());
		((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);
		IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
		CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
		this.addProcessServices(removeDuplicateInvoiceService);
		this.addProcessServices(addInvoiceItemService);
		this.addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
		this.addProcessServices(offsetAmountInvoiceService);
		this.addProcessServices(createInvoiceEntryServiceImpl);
	}

	/**
	 * Collects the entry ids of the new invoices and links them to the selected expense rows in
	 * the parent. It then refreshes the parent's expense fields and sets the import flag.
	 */
	@Override
	protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext) {
		IDataModel parentModel = this.getParentModel();
		Set<Long> newInvoiceIds = invoiceContext.getInvoiceEntryBOs().stream().map(v -> v.getEntryId()).collect(Collectors.toSet());
		SimpleRelateExpenseOrTripItemAndInvoiceUtil.createMapinfo(parentModel, getExpenseIds(), newInvoiceIds);
		SimpleRelateExpenseOrTripItemAndInvoiceUtil.refreshExpenseField(parentModel,
				this.getBillOfInvoice(), getExpenseIds(), newInvoiceIds);
		setImportInvoice(true);
	}

	/**
	 * sendFormAction pushes this request's changes made on the parent view to the client before
	 * this view refreshes.
	 */
	@Override
	protected void loadAfterProcessUpdateView() {
		updateInvoiceValidateSummary();
		this.getView().sendFormAction(this.getView().getParentView());
		this.getView().updateView();
	}

	/**
	 * Rebuilds the selected expense ids from the JSON that itemClick cached, collapsing
	 * duplicates. It needs that click to have happened first.
	 */
	private Set getExpenseIds() {
		String expenseIdJson = getPageCache().get(TRIP_SELECT_EXPENSE_ID);
		List<Long> longs = JSON.parseArray(expenseIdJson, Long.class);
		return new HashSet<>(longs);
	}

    protected BillOfInvoice getBillOfInvoice() {
        return BillOfInvoice.TripReimburseBill;
    }

    /**
     * Writes the flag only when the status is outside the locked set and the parent's
     * needsuppleinvoice is true. That Boolean is unboxed, so it must be set on the parent.
     */
    protected void setImportInvoice(boolean bool) {
        String billStatus = (String) this.getParentModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        Boolean needSuppleInvoice = (Boolean) this.getParentModel().getValue("needsuppleinvoice");
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) && needSuppleInvoice){
            getView().getParentView().getPageCache().put(IMPORTINVOICE, bool? "1": "0");
        }
    }

    private IDataModel getParentModel() {
		return this.getView().getParentView().getModel();
	}

	/**
	 * Shows invoice numbers whose check status is NOT_OK, joined with a full-width comma, on the
	 * parent's summary label. When none fail, the label text is set to an empty string. Parents
	 * whose invoice entry lacks ie_validatest are skipped entirely.
	 */
	@Override
	public void updateInvoiceValidateSummary() {
		IDataModel parentModel = this.getParentModel();
		// 多版本的控制 --发票号码查验 是否存在
		if (parentModel.getDataEntityType().getAllEntities().get("invoiceentry")
				.getProperty("ie_validatest") == null) {
			return;
		}
		final DynamicObjectCollection invoiceHeadDOs = parentModel.getEntryEntity("invoiceentry");
		String notOKInvoiceNos = invoiceHeadDOs.stream()
				.filter(entry -> StringUtils.equals(entry.getString("ie_validatest"), InvoiceVO.CheckStatus.NOT_OK.getValue()))
				.map(entry -> entry.getString("invoiceno"))
				.collect(Collectors.joining("，"));
		String validateSummary = "";
		if (StringUtils.isNotBlank(notOKInvoiceNos)){
			validateSummary = String.format(ResManager.loadKDString("温馨提示：发票%1$s %2$s",
					"AbstractImportInvoiceForReimPCPlugin_13", "fi-er-formplugin", new Object[0]), notOKInvoiceNos, ResManager.loadKDString("查验不通过。", "AbstractImportInvoiceForReimPCPlugin_21", "fi-er-formplugin", new Object[0]));
		}
		Label label = (Label) getView().getParentView().getControl("invoice_validate_summary");
		if (label != null) {
			label.setText(validateSummary);
		}
	}

	/**
	 * The parent view hosts the invoice selection page and receives the import results.
	 */
	@Override
	protected IFormView getExtView() {
		return this.getView().getParentView();
	}

	@Override
	protected String getCloseCallBackKey() {
		return SUPPLEMENTINVOICE;
	}

	/**
	 * Serial numbers of every invoice entry on the parent, collected into a set so repeats count
	 * once.
	 */
	@Override
	protected Set<String> getCurrentPageInvoiceSerialNos() {
		IDataModel parentModel = this.getParentModel();
		DynamicObjectCollection invoiceEntryDOs = parentModel.getEntryEntity("invoiceentry");
		return invoiceEntryDOs.stream()
				.map(invoiceEntryDO -> invoiceEntryDO.getString("serialno"))
				.collect(Collectors.toSet());
	}

}
