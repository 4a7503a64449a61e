/*
 * Lists the bills linked upstream and downstream of the current bill in a card entry, and opens a
 * linked bill in a new main tab when its bill number link is clicked. registerListener wires up
 * tab selection, the fold button, and the entry's row and hyperlink clicks. Selecting the relation
 * tab loads up to 10 rows, and clicking the fold button reloads with up to 400.
 * createRelationEntity gets the rows from getOtherInfo, which builds them from the business-flow
 * tracker, and writes them into the entry in one batch. hyperLinkClick passes the clicked row's
 * stored entity name and id to showBillForm.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.data.idi.formplugin.SmartPanelPlugin;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 描述: 单据关系插件 <br>
 */
public class RelationInfoPlugin extends SmartPanelPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {

	/**
	 * Key of the tab container that is watched on contract bills.
	 */
	public static final String TABAP = "tabap";
	public static final String RELATION_ENTRY = "relationentry";
	public static final String FLOD = "flod";
	public static final String RELATIONTAB = "relationtab";
	public static final String RELATION_USER = "relationuser";
	public static final String RELATION_BILL_NAME = "relationbillname";
	public static final String RELATION_NAME = "relationname";
	public static final String RELATION_BILLNO = "relationbillno";
	public static final String BILL_TAG = "billtag";
	public static final String BILL_ID = "billid";
	private static final Log logger = LogFactory.getLog(RelationInfoPlugin.class);
    /**
     * Rows per page; createRelationEntity multiplies it by 1 or by 40 to get the row limit.
     */
    private static final int pageSize= 10;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The tab container to listen on depends on the bill type: contract bills use TABAP, and
		// project apply, daily loan and daily apply bills use "tabap_approvede". Other bill types
		// get no tab listener here, so tabSelected does not load the entry for them.
		if (ErEntityTypeUtils.isContractBill(getView().getEntityId())) {
			Tab tab = this.getView().getControl(TABAP);
			tab.addTabSelectListener(this);
		} else if (ErEntityTypeUtils.isApplyProjectBill(getView().getEntityId())
				|| ErEntityTypeUtils.isDailyLoanBill(getView().getEntityId())
				|| ErEntityTypeUtils.isDailyApplyBill(getView().getEntityId())) {
			Tab tab = this.getView().getControl("tabap_approvede");
			tab.addTabSelectListener(this);
		}
		TextEdit textEdit = getView().getControl(RELATION_BILLNO);
		textEdit.addClickListener(this);
		CardEntry cardEntry = getView().getControl(RELATION_ENTRY);
		cardEntry.addRowClickListener(this);
		cardEntry.addHyperClickListener(this);
		// A click on the fold button reaches click(), which reloads the entry with the larger
		// "ALLINFO" limit.
		addClickListeners(new String[] { "flod" });

	}

	@Override
	public void tabSelected(TabSelectEvent event) {
		String key = event.getTabKey();
		// Only the relation tab triggers a load, and the entry is rebuilt each time that tab is
		// selected.
		switch (key) {
		case RELATIONTAB:
			createRelationEntity("DEFAULT");
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case FLOD:
			createRelationEntity("ALLINFO");
			break;
		default:
			break;
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// An unsaved new bill has id 0 and cannot have tracker links, so the relation tab stays
		// hidden until the bill has an id.
		long billId = getModel().getDataEntity().getLong("id");
		if (billId == 0) {
			getView().setVisible(Boolean.FALSE, new String[] { RELATIONTAB });
		} else {
			getView().setVisible(Boolean.TRUE, new String[] { RELATIONTAB });
		}
	}

	/**
	 * A showType of "ALLINFO" sets pageIndex to 40, giving showSize 10*40 = 400; any other value
	 * keeps pageIndex 1, giving showSize 10.
	 */
	public void createRelationEntity(String showType) {
		AbstractFormDataModel formModel = (AbstractFormDataModel) this.getModel();
        int pageIndex=1;
		// The dirty flag is captured before the entry is edited so that filling these display rows
		// can be undone in the flag afterwards.
		boolean isChanged = formModel.getDataChanged();
		if (showType.equals("ALLINFO")){
            pageIndex=40;		 
        }
		int showSize = pageSize*pageIndex;
		
		// Existing rows are deleted before fetching, so a reload replaces the rows instead of
		// appending, and an empty result leaves the entry empty.
		formModel.deleteEntryData(RELATION_ENTRY);
		List<Map<String, Object>> list = this.getOtherInfo(showSize);
		if (list.size() > 0) {
			formModel.beginInit();
			// The field order here must match the key insertion order of getOtherInfo's
			// LinkedHashMap, because each row is that map's values in order: user, bill name,
			// relation name, bill number, tag, id.
			TableValueSetter vs = new TableValueSetter(new String[0]);
			vs.addField(RELATION_USER, new Object[0]);
			vs.addField(RELATION_BILL_NAME, new Object[0]);
			vs.addField(RELATION_NAME, new Object[0]);
			vs.addField(RELATION_BILLNO, new Object[0]);
			vs.addField(BILL_TAG, new Object[0]);
			vs.addField(BILL_ID, new Object[0]);
			for (int i = 0; i < list.size(); i++) {
				vs.addRow(list.get(i).values().toArray());
			}
			formModel.batchCreateNewEntryRow(RELATION_ENTRY, vs);
			formModel.endInit();
			getView().updateView(RELATION_ENTRY);
		}

		// With the DEFAULT limit of 10, a result of 10 rows shows the fold button and a result of
		// 7 hides it. After ALLINFO, fewer than 400 rows hides it again.
		boolean isFlod = showSize > list.size() ? Boolean.FALSE : Boolean.TRUE;

		getView().setVisible(isFlod, new String[] { FLOD });
		// The flag is reset only when the bill was clean before, so changes the user had already
		// made keep the bill marked as modified.
		if (!isChanged) {
			formModel.setDataChanged(isChanged);
		}
	}

	/**
	 * The parameter is the row limit (showSize), not the page size. Source bills are collected
	 * first and then target bills, with one counter shared across both loops, so source bills fill
	 * the limit first. An empty list comes back when the entity name is null or the id is 0.
	 */
	private List<Map<String, Object>> getOtherInfo(int pageSize) {
	    // The counter starts at 1 and is compared right after a row is added, so with a limit of
	    // 10 the method returns as soon as the 10th row is added.
	    int currentShowSize=1;
		IDataModel model = this.getModel();
		Object idValue = model.getValue("id");
		long billId = (Long) idValue;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		String dataEntityType = model.getDataEntityType().getName();
		logger.info(String.format("find source and target bill, dataEntityType[%s], billId[%s]", dataEntityType,
				billId));
		if (StringUtils.isNull(dataEntityType) || billId == 0) {
			return list;
		}

		// The result maps each linked entity name to a HashSet of bill ids. Which bills fall under
		// the limit therefore follows set iteration order.
		Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(dataEntityType,
				new Long[] { billId });
		logger.info(String.format("find source bill, dataEntityType[%s], billId[%s], result[%s]", dataEntityType,
				billId, sourceBills));
		for (Map.Entry<String, HashSet<Long>> entry : sourceBills.entrySet()) {
			String mapKey = entry.getKey();
			// The entity's zh_CN display name followed by a full-width colon becomes the bill name
			// label.
			MainEntityType type = EntityMetadataCache.getDataEntityType(mapKey);
			HashSet<Long> mapValue = entry.getValue();
			for (Long billno : mapValue) {
				DynamicObject bill = getBillInfo(type.getName(), billno);
				// Bills that canOpenBill rejects are skipped and do not count toward the limit.
				if (!canOpenBill(bill)){
				    continue;
				}
				map = new LinkedHashMap<String, Object>();
				DynamicObject creator = bill.getDynamicObject("creator");
				// The creator id stays 0 when the linked bill has no creator.
				long creatorId = 0;
				if (creator != null) {
					creatorId = creator.getLong("id");
				}
				map.put(RELATION_USER, creatorId);
				map.put(RELATION_BILL_NAME,
						String.format("%1$s：", type.getDisplayName().getLocaleValue_zh_CN()));
				map.put(RELATION_NAME, ResManager.loadKDString("上游单据", "RelationInfoPlugin_0", "fi-arapcommon", new Object[0]));
				// The number is read from "billno" if that property exists, otherwise from
				// "number". A bill type with neither property ends the search and returns the rows
				// collected so far.
				String numPrpo = "";
				DataEntityPropertyCollection proColls = bill.getDataEntityType().getProperties();
				if (null != proColls.get("billno")) {
                    numPrpo = "billno";
                } else if (null != proColls.get("number")) {
                    numPrpo = "number";
                } else {
                    return list;
                }
				map.put(RELATION_BILLNO, bill.get(numPrpo));
				map.put(BILL_TAG, mapKey);
				map.put(BILL_ID, billno);
				list.add(map);
				if (currentShowSize==pageSize){
                    return list;
                }
				currentShowSize++;
			}

		}

		// Target bills use the same row layout with the downstream label, and their bill number is
		// read from "billno".
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(dataEntityType,
				new Long[] { billId });
		logger.info(String.format("find target bill, dataEntityType[%s], billId[%s], result[%s]", dataEntityType,
				billId, targetBills));
		for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
			String mapKey = entry.getKey();
			MainEntityType type = EntityMetadataCache.getDataEntityType(mapKey);
			HashSet<Long> mapValue = entry.getValue();
			for (Long billno : mapValue) {
				DynamicObject bill = getBillInfo(type.getName(), billno);
				if (!canOpenBill(bill)){
				    continue;
				}
				map = new LinkedHashMap<String, Object>();
				DynamicObject creator = bill.getDynamicObject("creator");
				long creatorId = 0;
				if (creator != null) {
					creatorId = creator.getLong("id");
				}
				map.put(RELATION_USER, creatorId);
				map.put(RELATION_BILL_NAME,
						String.format("%1$s：", type.getDisplayName().getLocaleValue_zh_CN()));
				map.put(RELATION_NAME, ResManager.loadKDString("下游单据", "RelationInfoPlugin_1", "fi-arapcommon", new Object[0]));
				map.put(RELATION_BILLNO, bill.get("billno"));
				map.put(BILL_TAG, mapKey);
				map.put(BILL_ID, billno);
				list.add(map);
				// The same counter continues from the source loop, so the limit covers both
				// directions together.
				if (currentShowSize==pageSize){
                    return list;
                }
                currentShowSize++;
			}
		}
		return list;
	}

    /**
     * 判断关联单据是否允许打开
     */ 
    private boolean canOpenBill(DynamicObject bill){
        // Entity names ending in "er_loanbill_ds" and "cas_bankjournal" are rejected in every app.
        // The five names in billTypeList are rejected only when CommonServiceHelper.isFullApp is
        // true for the current form's app id. Everything else may be opened.
        IDataEntityType billType = bill.getDataEntityType();
        String appId = getView().getFormShowParameter().getAppId();
        boolean isFullApp = CommonServiceHelper.isFullApp(appId);
		List<String> billTypeList = Lists.newArrayList("cas_paybill", "cas_agentpaybill", "fa_engineeringbill", "ap_finapbill", "ap_payapply");
        if (billType.getName().endsWith("er_loanbill_ds") || "cas_bankjournal".equals(billType.getName())){
            return false;
        }
		else if (isFullApp && billTypeList.contains(billType.getName())){
			return false;
		}else{
            return true;
        }
    }

	private DynamicObject getBillInfo(String dataEntityType, long billId) {
		// Loads the full linked bill by id and entity name; the result is passed straight to
		// canOpenBill.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billId, dataEntityType);

		return dynamicObject;
	}

	

	@Override
	public void hyperLinkClick(final HyperLinkClickEvent event) {
		String key = event.getFieldName();
		// Only the bill number column opens a bill; links in other columns are ignored.
		if (RELATION_BILLNO.equals(key)) {
			dealRelation(event);
		}
	}

	/**
	 * 打开该分录所在单据
	 * 
	 * @param evt
	 */
	public void dealRelation(HyperLinkClickEvent evt) {
		Control con = (Control) evt.getSource();
		if (RELATION_ENTRY.equals(con.getKey())) {
			int rowIndex = evt.getRowIndex();
			// A row index of -1 means no row, so nothing is opened.
			if (rowIndex > -1) {
				DynamicObject entryRowEntity = getModel().getEntryRowEntity(RELATION_ENTRY, rowIndex);
				String[] billParams = new String[2];
				if (entryRowEntity != null) {
					if (RELATION_BILLNO.equals(evt.getFieldName())) {
						// BILL_TAG holds the entity name (the tracker map key) and BILL_ID holds
						// the bill id, as getOtherInfo wrote them; they become the form id and
						// primary key.
						billParams[0] = entryRowEntity.getString(BILL_TAG);
						billParams[1] = entryRowEntity.getString(BILL_ID);
					}
					// If the field is not the bill number, both params remain null and
					// showBillForm returns at its blank check.
					this.showBillForm(billParams[0], billParams[1]);
				}
			}
		}
	}

	/**
	 * 进入对应的形态
	 * 
	 * @param billtag
	 * @param billid
	 */
	private void showBillForm(String billtag, String billid) {
		// A blank id returns without opening any form.
		if (StringUtils.isBlank(billid)) {
			return;
		}
		BillShowParameter formshowParameter = new BillShowParameter();
		// The linked bill opens in edit status in a new tab of the main window.
		formshowParameter.setBillStatus(BillOperationStatus.EDIT);
		formshowParameter.setStatus(OperationStatus.EDIT);
		formshowParameter.setFormId(billtag);
		formshowParameter.setPkId(billid);
		formshowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		this.getView().showForm(formshowParameter);

	}
}
