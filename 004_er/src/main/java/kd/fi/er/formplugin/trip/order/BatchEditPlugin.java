/*
 * Drives a batch-edit dialog for travel order bills: after data binding it reads the bill entity
 * id passed in the show parameters, builds the "combofield" dropdown from that entity's form field
 * controls, and hides the editable field controls. Changing the dropdown maps the chosen generic
 * key to a bill-specific control key through the conflict table, hides the other listed fields and
 * shows the chosen one. On the OK button, beforeClick checks that both the dropdown and the
 * resolved field hold values, then click packs the key, value, entity ids and display names into a
 * map returned to the parent view and closes the dialog. Every field list is rebuilt on each call,
 * while comboFieldMap is static and shared by all instances.
 */
package kd.fi.er.formplugin.trip.order;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.er.formplugin.trip.util.BatchEditUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅订单批量编辑插件
 */
public class BatchEditPlugin extends AbstractFormPlugin {

	/**
	 * Immutable triple; the conflict table uses it as (entity id, generic field key, bill-specific
	 * control key).
	 */
	static class ThreeTuple<A, B, C> {
		public final A first;
		public final B second;
		public final C third;
		public ThreeTuple(A first, B second, C third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}
	}

	private static Log logger = LogFactory.getLog(BatchEditPlugin.class);


	/**
	 * Static, so entries outlive a single dialog and are shared by every instance; setComboItems
	 * fills it with putIfAbsent, so the first caption recorded for a key stays even when a later
	 * dialog shows a different caption for the same key.
	 */
	private static final Map<String, String> comboFieldMap = new HashMap<>(16);

	/**
	 * 获取特定单据的业务字段
	 */
	private List<ControlAp<?>> getMetaItems(String entityId) {
		// Resolves the entity type by id, then loads the runtime form metadata by the entity's
		// name in the Form category; the returned items include every control on the form, and
		// setComboItems keeps only the FieldAp ones.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		FormMetadata taskMeta = MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form), MetaCategory.Form);
		return taskMeta.getItems();
	}

	/**
	 * 初始化冲突字段
	 */
	private void initFieldList() {
		initConflictField();
	}

	/**
	 * 单据字段冲突解决方案 (根据各个单据字段生成混合键值)
	 */
	private Map<String, Object> initConflictField() {
		// Builds a fresh map on each call: "field" holds the tuples and "list" holds the generic
		// keys that trigger a lookup. For example, entity er_trainbill with key ticketprice
		// resolves through the tuple list to ticketpricetrain.
		Map<String, Object> resMap = new HashMap<>(2);
		List<ThreeTuple<String, String, String>> conflictFieldList = Lists.newArrayListWithCapacity(64);
		List<String> conflictList = Lists.newArrayListWithCapacity(4);

		// 公共字段
		conflictFieldList.add(new ThreeTuple<>("er_hotelcheckingbill", "totalamount", "totalamounthotelchecking"));
		// Each checking bill maps totalamount to the single control totalamounthotelchecking; the
		// plain bills have no totalamount tuple, so their totalamount key stays unchanged.
		conflictFieldList.add(new ThreeTuple<>("er_planecheckingbill", "totalamount", "totalamounthotelchecking"));
		conflictFieldList.add(new ThreeTuple<>("er_traincheckingbill", "totalamount", "totalamounthotelchecking"));
		conflictFieldList.add(new ThreeTuple<>("er_vehiclecheckingbill", "totalamount", "totalamounthotelchecking"));
		conflictFieldList.add(new ThreeTuple<>("er_mealcheckingbill", "totalamount", "totalamounthotelchecking"));

		//火车票
		conflictFieldList.add(new ThreeTuple<>("er_trainbill", "ticketprice", "ticketpricetrain"));
		conflictFieldList.add(new ThreeTuple<>("er_traincheckingbill", "ticketprice", "ticketpricetrain"));

		conflictFieldList.add(new ThreeTuple<>("er_trainbill", "dealamount", "dealamounttrain"));
		//车票
		conflictFieldList.add(new ThreeTuple<>("er_vehiclebill", "dealamount", "dealamountvihicle"));
		conflictFieldList.add(new ThreeTuple<>("er_vehiclecheckingbill", "dealamount", "dealamountvihicle"));
		//机票
		conflictFieldList.add(new ThreeTuple<>("er_planebill", "ticketprice", "ticketpriceplane"));
		conflictFieldList.add(new ThreeTuple<>("er_planecheckingbill", "ticketprice", "ticketpriceplane"));

		// er_hotelbill and er_hotelcheckingbill have no orderstatus tuple, so orderstatus stays as
		// the raw key for them; er_mealbill shares statusmealcheckingbill with
		// er_mealcheckingbill.
		conflictFieldList.add(new ThreeTuple<>("er_planebill", "orderstatus", "orderstatusplanebill"));
		conflictFieldList.add(new ThreeTuple<>("er_trainbill", "orderstatus", "orderstatustrainbill"));
		conflictFieldList.add(new ThreeTuple<>("er_vehiclebill", "orderstatus", "orderstatusvehiclebill"));
		conflictFieldList.add(new ThreeTuple<>("er_mealbill", "orderstatus", "statusmealcheckingbill"));
		conflictFieldList.add(new ThreeTuple<>("er_mealbill", "oabillnum", "oabillnummeal"));
		conflictFieldList.add(new ThreeTuple<>("er_planecheckingbill", "orderstatus", "statusplanecheckingbill"));
		conflictFieldList.add(new ThreeTuple<>("er_traincheckingbill", "orderstatus", "statustraincheckingbill"));
		conflictFieldList.add(new ThreeTuple<>("er_vehiclecheckingbill", "orderstatus", "statusvehiclecheckingbill"));
		conflictFieldList.add(new ThreeTuple<>("er_mealcheckingbill", "orderstatus", "statusmealcheckingbill"));
		conflictFieldList.add(new ThreeTuple<>("er_mealcheckingbill", "oabillnum", "oabillnummeal"));
		// company is remapped only for er_mealcheckingbill; every other entity keeps the key
		// company.
		conflictFieldList.add(new ThreeTuple<>("er_mealcheckingbill", "company", "bookedcompany"));
		conflictFieldList.add(new ThreeTuple<>("er_vehiclecheckingbill", "oabillnum", "oabillnumvehicle"));
		conflictFieldList.add(new ThreeTuple<>("er_vehiclebill", "oabillnum", "oabillnumvehicle"));

		// A key in this list that has no tuple for the current entity falls through
		// dealConflictField unchanged.
		conflictList.add("ticketprice");
		conflictList.add("dealamount");
		conflictList.add("totalamount");
		conflictList.add("orderstatus");
		conflictList.add("oabillnum");
		conflictList.add("company");
		resMap.put("field", conflictFieldList);
		resMap.put("list", conflictList);
		return resMap;
	}

	/**
	 * 公共字段（需隐藏的bos组件） 公共字段，需合并为同一个字段的
	 */
	private List<String> initCommonField() {
		// These keys are offered in every bill's dropdown when the form has a matching field
		// control, and hideOtherProp always adds them to the hide set.
		List<String> commonFieldList = Lists.newArrayListWithCapacity(10);
		commonFieldList.add("company");
		commonFieldList.add("expcommitdepnum");
		commonFieldList.add("expcommitcomnum");
		commonFieldList.add("oabillnum");
		commonFieldList.add("orderstatus");
		commonFieldList.add("servicefee");
		commonFieldList.add("isconfirm");
		commonFieldList.add("isreimburse");
		commonFieldList.add("isapprove");
		commonFieldList.add("bookeddate");
		commonFieldList.add("settlemain");
		commonFieldList.add("settledept");
		commonFieldList.add("orderamounttax");
		commonFieldList.add("orderdeductrate");
		commonFieldList.add("serviceamounttax");
		commonFieldList.add("servicedeductrate");
		commonFieldList.add("totaltax");
		commonFieldList.add("orderisrembureq");
		commonFieldList.add("orderisapproverep");
		commonFieldList.add("bookeddatereq");
		return commonFieldList;
	}

	/**
	 * 车票单和核销商务车票单 需隐藏的字段不同的字段
	 */
	private Map<String, List<String>> initVehicleBillAndVehicleCheckingBillField() {
		//车票根据分类生成的字段
		List<String> vehicleBillFieldList = Lists.newArrayListWithCapacity(4);
		// Each per-type list does two jobs: it limits the dropdown options for that entity in
		// setComboItems, and hideOtherProp hides its keys whenever the selection changes.
		vehicleBillFieldList.add("dealamountvihicle");
		vehicleBillFieldList.add("bookeddept");
		vehicleBillFieldList.add("tripid");
		vehicleBillFieldList.add("totalamount");
		vehicleBillFieldList.add("orderstatusvehiclebill");
		vehicleBillFieldList.add("vehicletype");
		vehicleBillFieldList.add("oabillnumvehicle");
		vehicleBillFieldList.add("pricebillingtype");
		//车票核销商务车票根据分类生成的字段
		List<String> vehicleCheckingBillFieldList = Lists.newArrayListWithCapacity(4);
		vehicleCheckingBillFieldList.add("dealamountvihicle");
		vehicleCheckingBillFieldList.add("totalamounthotelchecking");
		vehicleCheckingBillFieldList.add("isdeductible");
		vehicleCheckingBillFieldList.add("org");
		vehicleCheckingBillFieldList.add("statusvehiclecheckingbill");
		vehicleCheckingBillFieldList.add("vehicletype");
		vehicleCheckingBillFieldList.add("oabillnumvehicle");
		vehicleCheckingBillFieldList.add("pricebillingtype");
		return returnResMap(vehicleBillFieldList, vehicleCheckingBillFieldList);
	}

	/**
	 * 用餐单和核销用餐单 需隐藏的字段不同的字段
	 */
	private Map<String, List<String>> initMealBillAndMealCheckingBillField() {
		//用餐单据根据分类生成的字段
		List<String> mealBillFieldList = Lists.newArrayListWithCapacity(16);
		mealBillFieldList.add("ordertype");
		mealBillFieldList.add("statusmealcheckingbill");
		mealBillFieldList.add("bookeddept");
		mealBillFieldList.add("bookedcompany");
		mealBillFieldList.add("dinnerscene");
		mealBillFieldList.add("producttype");
		mealBillFieldList.add("totalamount");
		//用餐核销单据根据分类生成的字段
		List<String> mealCheckingBillFieldList = Lists.newArrayListWithCapacity(16);
		mealCheckingBillFieldList.add("reimbursenum");
		mealCheckingBillFieldList.add("statusmealcheckingbill");
		mealCheckingBillFieldList.add("ordertype");
		mealCheckingBillFieldList.add("org");
		mealCheckingBillFieldList.add("dinnerscene");
		mealCheckingBillFieldList.add("oabillnummeal");
		mealCheckingBillFieldList.add("mealcityname");
		mealCheckingBillFieldList.add("totalamounthotelchecking");
		mealCheckingBillFieldList.add("producttype");
		mealCheckingBillFieldList.add("personalfee");
		return returnResMap(mealBillFieldList, mealCheckingBillFieldList);
	}

	/**
	 * 火车票单和核销火车票单 需隐藏的字段不同的字段
	 */
	private Map<String, List<String>> initTrainBillAndTrainCheckingBillField() {
		//火车票单据根据分类生成的字段
		List<String> trainBillFieldList = Lists.newArrayListWithCapacity(6);
		trainBillFieldList.add("bookeddept");
		trainBillFieldList.add("tripid");
		trainBillFieldList.add("totalamount");
		trainBillFieldList.add("ticketpricetrain");
		trainBillFieldList.add("dealamounttrain");
		trainBillFieldList.add("refundamount");
		trainBillFieldList.add("orderstatustrainbill");
		//火车票核销单据根据分类生成的字段
		List<String> trainCheckingBillFieldList = Lists.newArrayListWithCapacity(5);
		trainCheckingBillFieldList.add("ticketpricetrain");
		trainCheckingBillFieldList.add("assuranceamount");
		trainCheckingBillFieldList.add("refundamount");
		trainCheckingBillFieldList.add("isdeductible");
		trainCheckingBillFieldList.add("org");
		trainCheckingBillFieldList.add("statustraincheckingbill");
		return returnResMap(trainBillFieldList, trainCheckingBillFieldList);
	}

	/**
	 * 机票单和核销机票单 需隐藏的字段不同的字段
	 */
	private Map<String, List<String>> initPlaneBillAndPlaneCheckingBillField() {
		//机票单据根据分类生成的字段
		List<String> planeBillFieldList = Lists.newArrayListWithCapacity(12);
		planeBillFieldList.add("bookeddept");
		planeBillFieldList.add("tripid");
		planeBillFieldList.add("standprice");
		planeBillFieldList.add("discount");
		planeBillFieldList.add("lowestpirce");
		planeBillFieldList.add("ticketpriceplane");
		planeBillFieldList.add("airportprice");
		planeBillFieldList.add("fuelprice");
		planeBillFieldList.add("refundamount");
		planeBillFieldList.add("endorsementamount");
		planeBillFieldList.add("assuranceamount");
		planeBillFieldList.add("otheramount");
		planeBillFieldList.add("orderstatusplanebill");
		//机票核销单据根据分类生成的字段
		List<String> planeCheckingBillFieldList = Lists.newArrayListWithCapacity(10);
		planeCheckingBillFieldList.add("ticketpriceplane");
		planeCheckingBillFieldList.add("airportprice");
		planeCheckingBillFieldList.add("fuelprice");
		planeCheckingBillFieldList.add("refundamount");
		planeCheckingBillFieldList.add("endorsementamount");
		planeCheckingBillFieldList.add("assuranceamount");
		planeCheckingBillFieldList.add("otheramount");
		planeCheckingBillFieldList.add("reimbursenum");
		planeCheckingBillFieldList.add("isdeductible");
		planeCheckingBillFieldList.add("org");
		planeCheckingBillFieldList.add("statusplanecheckingbill");

		return returnResMap(planeBillFieldList, planeCheckingBillFieldList);
	}

	/**
	 * Pairs the lists under "bill" and "checkingBill"; afterBindData and hideOtherProp read them
	 * back by exactly these keys.
	 */
	private Map<String, List<String>> returnResMap(List<String> billFieldList, List<String> checkingBillFieldList) {
		Map<String, List<String>> resMap = new HashMap<>(2);
		resMap.put("bill", billFieldList);
		resMap.put("checkingBill", checkingBillFieldList);
		return resMap;
	}

	/**
	 * 酒店单和核销酒店单 需展现的字段不同的字段
	 */
	private Map<String, List<String>> initHotelBillAndHotelCheckingBillField() {
		//酒店单据根据分类生成的字段
		List<String> hotelBillFieldList = Lists.newArrayListWithCapacity(7);
		hotelBillFieldList.add("bookeddept");
		hotelBillFieldList.add("tripid");
		hotelBillFieldList.add("roomamount");
		hotelBillFieldList.add("roomcount");
		hotelBillFieldList.add("totalamount");
		hotelBillFieldList.add("unbookfee");
		hotelBillFieldList.add("personalfee");
		hotelBillFieldList.add("pricebillingtype");
		//酒店核销单据根据分类生成的字段
		List<String> hotelCheckingBillFieldList = Lists.newArrayListWithCapacity(8);
		hotelCheckingBillFieldList.add("productsontype");
		hotelCheckingBillFieldList.add("batchno");
		hotelCheckingBillFieldList.add("totalamounthotelchecking");
		hotelCheckingBillFieldList.add("roomcount");
		hotelCheckingBillFieldList.add("unbookfee");
		hotelCheckingBillFieldList.add("reimbursenum");
		hotelCheckingBillFieldList.add("isdeductible");
		hotelCheckingBillFieldList.add("org");
		hotelCheckingBillFieldList.add("pricebillingtype");
		return returnResMap(hotelBillFieldList, hotelCheckingBillFieldList);
	}


	/**
	 * Builds the dropdown options for the current entity and hides all listed field controls, so
	 * the dialog opens showing only the dropdown until a field is chosen.
	 */
	@Override
	public void afterBindData(EventObject e) {
		//公共字段和动态隐藏的字段:根据单据根据上个页面传进来的 显示动态下拉框选项
		initFieldList();
		String entityId = getEntityId();
		// With no entityId the dropdown options are not set and no field is hidden.
		if (!StringUtils.isEmpty(entityId)) {
			List<ControlAp<?>> items = getMetaItems(entityId);
			ComboEdit comboEdit = this.getControl("combofield");
			List<ComboItem> comboItems = new ArrayList<>();

			//酒店单和酒店核销单
			Map<String, List<String>> hotelBillAndHotelCheckingBillField = initHotelBillAndHotelCheckingBillField();
			//机票单和机票核销单
			Map<String, List<String>> planeBillAndPlaneCheckingBillField = initPlaneBillAndPlaneCheckingBillField();
			//火车票单和火车票核销单
			Map<String, List<String>> trainBillAndTrainCheckingBillField = initTrainBillAndTrainCheckingBillField();
			//车票单和商务车票核销单
			Map<String, List<String>> vehicleBillAndVehicleCheckingBillField = initVehicleBillAndVehicleCheckingBillField();
			//用餐单和核销用餐单
			Map<String, List<String>> initMealBillAndMealCheckingBillField = initMealBillAndMealCheckingBillField();

			// Plain bills take the "bill" list and checking bills the "checkingBill" list; an
			// unknown id hits default, leaving comboItems empty and the dropdown without options.
			switch (entityId) {
				case "er_hotelbill": {
					setComboItems(items, hotelBillAndHotelCheckingBillField.get("bill"), comboItems);
					break;
				}
				case "er_planebill": {
					setComboItems(items, planeBillAndPlaneCheckingBillField.get("bill"), comboItems);
					break;
				}
				case "er_trainbill": {
					setComboItems(items, trainBillAndTrainCheckingBillField.get("bill"), comboItems);
					break;
				}
				case "er_vehiclebill": {
					setComboItems(items, vehicleBillAndVehicleCheckingBillField.get("bill"), comboItems);
					break;
				}
				case "er_mealbill": {
					setComboItems(items, initMealBillAndMealCheckingBillField.get("bill"), comboItems);
					break;
				}
				case "er_hotelcheckingbill": {
					setComboItems(items, hotelBillAndHotelCheckingBillField.get("checkingBill"), comboItems);
					break;
				}
				case "er_planecheckingbill": {
					setComboItems(items, planeBillAndPlaneCheckingBillField.get("checkingBill"), comboItems);
					break;
				}
				case "er_traincheckingbill": {
					setComboItems(items, trainBillAndTrainCheckingBillField.get("checkingBill"), comboItems);
					break;
				}
				case "er_vehiclecheckingbill": {
					setComboItems(items, vehicleBillAndVehicleCheckingBillField.get("checkingBill"), comboItems);
					break;
				}
				case "er_mealcheckingbill": {
					setComboItems(items, initMealBillAndMealCheckingBillField.get("checkingBill"), comboItems);
					break;
				}
				default:
			}

			// "combofield" appears in no hide list, so otherHide hides every listed field and
			// leaves the dropdown itself visible.
			comboEdit.setComboItems(comboItems);
			hideOtherProp("combofield");
		}

	}

	/*
	* 设置下拉列表的值
	* */
	@SuppressWarnings("unchecked")
	private void setComboItems(List<ControlAp<?>> items, List<String> fieldList, List<ComboItem> comboItems) {
		// A field control becomes an option when its key is in the common list, this bill's list
		// or the generic conflict list; the option value is the control key and the caption is the
		// control name.
		List<String> initFieldlist = (List<String>) initConflictField().get("list");
		List<String> initCommonlist = initCommonField();
		for (ControlAp<?> control : items) {
			// Only FieldAp items carry an editable field key; other control types on the form are
			// skipped.
			if (control instanceof FieldAp) {
				if (initCommonlist.contains(control.getKey()) || fieldList.contains(control.getKey()) || initFieldlist.contains(control.getKey())) {
					ComboItem comboItem = new ComboItem();
					comboItem.setCaption(control.getName());
					comboItem.setValue(control.getKey());
					comboItems.add(comboItem);
					// Records the localized caption for click to return to the parent.
					comboFieldMap.putIfAbsent(control.getKey(), control.getName().getLocaleValue());
				}
			}
		}
	}

	/**
	 * 下拉框改变的时候触发
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only dropdown changes matter here; changes to the edited fields themselves are ignored.
		if (!"combofield".equals(e.getProperty().getName())) {
			return;
		}
		String entityId = getEntityId();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is read, and a cleared dropdown becomes "" so every listed
		// field is hidden.
		String newValue = changeSet[0].getNewValue() == null ? "" : changeSet[0].getNewValue().toString();
		//处理决定统一的字段
		if (((List<?>) initConflictField().get("list")).contains(newValue)) {
			// For example, on er_planebill the choice ticketprice becomes ticketpriceplane, so the
			// plane-specific control is the one made visible.
			newValue = dealConflictField(newValue, entityId);
		}

		// Hides every listed field except newValue, then makes newValue visible.
		hideOtherProp(newValue);
		this.getView().setVisible(Boolean.TRUE, new String[]{newValue});
	}

	private void hideOtherProp(String newValue) {

		// Collects the common list and both lists of every bill type, so fields that belong to
		// other bill types on the form are hidden as well.
		ArrayList<List<String>> hideList = new ArrayList<>();

		//机票单和机票核销单
		Map<String, List<String>> planeBillAndPlaneCheckingBillField = initPlaneBillAndPlaneCheckingBillField();
		//酒店单和酒店核销单
		Map<String, List<String>> hotelBillAndHotelCheckingBillField = initHotelBillAndHotelCheckingBillField();
		//火车票单和火车票核销单
		Map<String, List<String>> trainBillAndTrainCheckingBillField = initTrainBillAndTrainCheckingBillField();
		//车票单和商务核销单
		Map<String, List<String>> vehicleBillAndVehicleCheckingBillField = initVehicleBillAndVehicleCheckingBillField();
		//用餐单和核销用餐单
		Map<String, List<String>> initMealBillAndMealCheckingBillField = initMealBillAndMealCheckingBillField();

		hideList.add(initCommonField());
		hideList.add(planeBillAndPlaneCheckingBillField.get("bill"));
		hideList.add(planeBillAndPlaneCheckingBillField.get("checkingBill"));
		hideList.add(hotelBillAndHotelCheckingBillField.get("bill"));
		hideList.add(hotelBillAndHotelCheckingBillField.get("checkingBill"));
		hideList.add(trainBillAndTrainCheckingBillField.get("bill"));
		hideList.add(trainBillAndTrainCheckingBillField.get("checkingBill"));
		hideList.add(vehicleBillAndVehicleCheckingBillField.get("bill"));
		hideList.add(vehicleBillAndVehicleCheckingBillField.get("checkingBill"));
		hideList.add(initMealBillAndMealCheckingBillField.get("bill"));
		hideList.add(initMealBillAndMealCheckingBillField.get("checkingBill"));
		otherHide(hideList, newValue);
	}


	/**
	 * 其他单据动态隐藏的字段
	 */
	private void otherHide(List<List<String>> billFieldList, String newValue) {

		//公共字段
		if(newValue == null || newValue.contains("bos_org")) {
			return;
		}
		// A null key or one containing bos_org returns early and changes no visibility; otherwise
		// each listed key except newValue is hidden, and a key found in several lists is hidden
		// once per list.
		billFieldList.forEach(fieldList -> {
			fieldList.forEach(field -> {
				if(!field.equals(newValue)) {
					getView().setVisible(Boolean.FALSE, new String[]{field});
				}
			});
		});
	}

	/**
	 * 获取需要批量编辑的单据标识
	 */
	private String getEntityId() {
		// The opener passes the bill entity id as the custom parameter "entityId"; when it is
		// absent the result is "".
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		return customParams.get("entityId") == null ? "" : customParams.get("entityId").toString();
	}

	/**
	 * 处理决定统一的字段
	 *
	 * @param newValue 变成哪一个统一字段
	 * @param entityId 需要改过去的单据
	 * @return 改完后的字段
	 */
	@SuppressWarnings("unchecked")
	private String dealConflictField(String newValue, String entityId) {
		// Scans the tuples in order and takes the first one matching both entity and generic key;
		// with no match the key is returned unchanged, e.g. er_hotelbill with orderstatus stays
		// orderstatus.
		String returnValue = newValue;
		List<ThreeTuple<String, String, String>> fieldList = (List<ThreeTuple<String, String, String>>) initConflictField().get("field");
		for (ThreeTuple<String, String, String> field : fieldList) {
			String first = field.first;
			String sourceKey = field.second;
			String targetKey = field.third;

			if (entityId.equals(first) && sourceKey.equals(newValue)) {
				returnValue = targetKey;
				break;
			}
		}
		return returnValue;
	}


	/**
	 * Handles only btnok; beforeClick cancels the click when either required check fails.
	 */
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		IDataModel model = getModel();
		Map<String, Object> returnParam = new HashMap<>();
		switch (key) {
			case "btnok": {
				Object combofield = model.getValue("combofield");
				// With no selection an empty map is still returned to the parent and the dialog
				// closes.
				if (!Objects.isNull(combofield)) {
					//特殊字段默认名称为后缀加上单据识别 如 totalamount 和 totalamounthotelchecking 公共字段
					String prop = combofield.toString();
					//初始化需特殊处理的字段 如 totalamount 和 totalamounthotelchecking
					if (((List<?>) initConflictField().get("list")).contains(prop)) {
						// The generic dropdown key is resolved to the bill-specific property so
						// the value is read from the field the user actually edited.
						prop = dealConflictField(prop, getEntityId());
					}

					Object value = this.getModel().getValue(prop);
					if (value instanceof Date) {
						// A Date value is also sent as a formatted string under "dateStr",
						// alongside the raw value under "value".
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.s");
						Date date = (Date) value;
						String dateStr = format.format(date);
						returnParam.put("dateStr", dateStr);
					}
					logger.info("当前下拉列表属性" + combofield);
					// "key" carries the generic dropdown value, not the resolved prop, while
					// "value" comes from the resolved property.
					returnParam.put("key", combofield);
					returnParam.put("value", value);
					returnParam.put("entityId", getEntityId());
					returnParam.put("relatedEntityId", returnRelatedEntityId());

					//把这时候选择的字段存起来，工具类那边根据标识判断要取则取
					String localeName = comboFieldMap.get(combofield);
					logger.info("对应属性中文" + localeName);
					// The caption is stored under the dropdown key itself; it is null when
					// comboFieldMap has no entry for that key.
					returnParam.put(combofield.toString(), localeName);

					//因为下拉的时候不连续 选了1 选2 返回value是2 实际是选择数据表第一行相对的数据 ,如选了一个枚举
					if (this.getControl(combofield.toString()) instanceof ComboEdit) {
						// The control is looked up by the generic key but the property is read by
						// the resolved prop; the cast assumes prop is a combo property, and
						// propValue.toString relies on beforeClick having rejected an empty value.
						DynamicObject dataEntity = this.getModel().getDataEntity();
						Object propValue = dataEntity.get(prop);
						MainEntityType dataEntityType = (MainEntityType) dataEntity.getDataEntityType();
						DataEntityPropertyCollection properties = dataEntityType.getProperties();
						ComboProp comboUnitProp = (ComboProp) properties.get(prop);
						//获取该字段选中值的中文含义
						String unitName = comboUnitProp.getItemByName(propValue.toString());
						returnParam.put("afterLocaleName", unitName);
						//获取该枚举 该下拉列表的中文含义
						Map<String, String> combofieldList = BatchEditUtil.getCombofieldList(getView(), prop);

						returnParam.put("combofieldList", combofieldList);
					} else if (this.getControl(combofield.toString()) instanceof OrgEdit) {
						// With assertions disabled the cast alone enforces the type; the org's
						// localized name is returned under "org".
						assert value instanceof DynamicObject;
						DynamicObject dynamicObject = (DynamicObject) value;
						String name = dynamicObject.getLocaleString("name").getLocaleValue();
						returnParam.put("org", name);
					}
				}
				// Returns the map to the parent view and then closes the dialog, whether or not a
				// field was chosen.
				this.getView().returnDataToParent(returnParam);
				this.getView().close();
				break;
			}
		}
	}

	/**
	 * 当前单据对应的关联单据
	 */
	private String returnRelatedEntityId() {
		// Pairs each bill with its checking bill in both directions; an unknown entity id yields
		// "".
		String relatedEntityId = "";
		switch (getEntityId()) {
			case "er_hotelbill": {
				relatedEntityId = "er_hotelcheckingbill";
				break;
			}
			case "er_planebill": {
				relatedEntityId = "er_planecheckingbill";
				break;
			}
			case "er_trainbill": {
				relatedEntityId = "er_traincheckingbill";
				break;
			}
			case "er_vehiclebill": {
				relatedEntityId = "er_vehiclecheckingbill";
				break;
			}
			case "er_mealbill": {
				relatedEntityId = "er_mealcheckingbill";
				break;
			}
			case "er_hotelcheckingbill": {
				relatedEntityId = "er_hotelbill";
				break;
			}
			case "er_planecheckingbill": {
				relatedEntityId = "er_planebill";
				break;
			}
			case "er_traincheckingbill": {
				relatedEntityId = "er_trainbill";
				break;
			}
			case "er_vehiclecheckingbill": {
				relatedEntityId = "er_vehiclebill";
				break;
			}
			case "er_mealcheckingbill": {
				relatedEntityId = "er_mealbill";
				break;
			}
		}
		return relatedEntityId;
	}

	/**
	 * Runs two checks in order: the dropdown must have a value, then the resolved field must have
	 * one; either failure shows a tip and cancels the click.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
			case "btnok": {
				if (!checkRequiredProps("combofield")) {
					evt.setCancel(true);
					return;
				}

				Object combofield = this.getModel().getValue("combofield");
				// For example, oabillnum chosen on er_vehiclebill is checked as oabillnumvehicle.
				String prop = combofield.toString();
				//初始化需特殊处理的字段
				if (((List<?>) initConflictField().get("list")).contains(prop)) {
					prop = dealConflictField(prop, getEntityId());
				}

				if (!checkRequiredProps(prop)) {
					evt.setCancel(true);
					return;
				}
				break;
			}
		}

	}

	@Override
	public void registerListener(EventObject e) {
		// Registers btnok so the dialog's beforeClick and click handlers receive it.
		this.addClickListeners("btnok");
	}

	/**
	 * Treats null, or a value whose string form is "", as missing; then it shows a localized tip
	 * with the field's display name and returns false.
	 */
	private Boolean checkRequiredProps(String prop) {
		IDataModel model = getModel();
		Object value = model.getValue(prop);
		IDataEntityProperty property = model.getProperty(prop);
		// 通过反射获取字段的显示名称
		if (Objects.isNull(value) || StringUtils.equals("", value.toString())) {
			String displayNameStr = "";
			try {
				// The display name is read through a reflective getDisplayName call; any
				// exception, including a null property, is swallowed and the tip shows an empty
				// name.
				LocaleString displayName = (LocaleString) property.getClass().getMethod("getDisplayName").invoke(property);
				displayNameStr = displayName.getLocaleValue();
			} catch (Exception ignored) {
			}
			this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。",
					"BatchEditPlugin_0", "fi-er-formplugin", new Object[0]), displayNameStr));
			return false;
		}
		return true;
	}
}
