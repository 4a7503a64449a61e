/*
 * Pulls settlement records from a travel service provider and wraps the inherited mapping and save
 * steps with lookups before and derived writes after. fieldmapping first runs beforeCheckingQuery,
 * which walks the flattened response one record at a time. It collects order numbers, user keys
 * and bill numbers, batch-loads the matching orders, checking rows, requisition bills and users,
 * and puts these lookup maps plus the invoice settings into the shared params map. saveInfos saves
 * the mapped rows through the parent, then writes er_allcheckingbill rows, marks the matched
 * orders, and rolls rows up into er_checkingbill. execute drops the lookup maps from params once
 * the parent run returns.
 */
package kd.fi.er.business.trip.v2.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.JsonHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses supply only getChecknum, the key saveCheckBill groups rows by; params and
 * tripSyncLogParam come from PullInvoke and are shared by every method here.
 */
public abstract class CheckingCommonInvoke extends PullInvoke {

	private static final Log logger = LogFactory.getLog(CheckingCommonInvoke.class);

	/**
	 * Cache region name used with ActionLocalCache; entries are keyed by trace id plus provider
	 * number, so calls in the same trace for the same provider reuse one invoice-settings lookup.
	 */
	public static final String SERVER_INVOICE_MAP = "kd.fi.er.business.trip.util.TripCommonUtil.SERVER_INVOICE_MAP";

	@Override
	public void execute(Map<String, Object> params) {
		// The six maps are removed only after the whole parent run, so they stay available to
		// every step of that run.
		super.execute(params);
		this.params.remove("userMapping");
		this.params.remove("billMapping");
		this.params.remove("allorderMapping");
		this.params.remove("allcheckingMapping");
		this.params.remove("orderMapping");
		this.params.remove("checkingMapping");
	}

	@Override
	protected Object fieldmapping(Object data) {
		Long time = System.currentTimeMillis();
		// Runs before the parent mapping so the lookup maps and invoice settings are already in
		// params when mapping and saving proceed.
		beforeCheckingQuery(data);
		logger.info("字段映射保存结算单基础数据查询耗费：{}", System.currentTimeMillis() - time);
		return super.fieldmapping(data);
	}

	@Override
	protected List<DynamicObject> saveInfos(Object infos) {
		Long time = System.currentTimeMillis();
		// The parent's saved rows feed three follow-ups in a fixed order; saveAllChecking must
		// precede saveCheckBill, which sums totalamount from stored er_allcheckingbill rows.
		List<DynamicObject> list = super.saveInfos(infos);
		saveAllChecking(list);
		saveOrder(list);
		saveCheckBill(list);
		logger.info("字段映射保存结算单全部耗费：{}", System.currentTimeMillis() - time);
		return list;
	}

	/**
	 * 查询字段映射所需的基础数据
	 * 
	 * @param data
	 */
	public void beforeCheckingQuery(Object data) {
		// Each failed check below sets sync status "B" with a message and returns before params is
		// filled, so later steps find the lookup maps null or stale from nothing.
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
			return;
		}
		String number = fieldmapping.getString("number");
		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		if (null == fieldmapentry) {
			tripSyncLogParam
					.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。", "AbstractPullInvoke_11", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return;
		}
		DynamicObject dfunction = fieldmapping.getDynamicObject("function");
		if (null == dfunction) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置星瀚对接功能。", "AbstractPullInvoke_02",
					"fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return;
		}
		DynamicObject server = fieldmapping.getDynamicObject("server");
		if (null == server) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置服务商。", "AbstractPullInvoke_12", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return;
		}
		String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
		if (null == primarykey) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return;
		}
		// When the first record's key path has an index segment, lastkey is the text before the
		// last ".["; for a path "data.[0].id" it is "data", which getJkey combines with pkey and
		// the source field.
		String lastkey = "";
		String pkey = JsonHelper.getZeroKey(primarykey);
		if (pkey.indexOf("]") != -1) {
			lastkey = pkey.substring(0, pkey.lastIndexOf(".["));
		}
		Map<String, Object> jsonToMap = new LinkedHashMap<>();
		// The response is flattened into path-to-value pairs; LinkedHashMap keeps the JSON order
		// that getAddKey walks through.
		JsonHelper.convertJsonToMap(data, "", jsonToMap);
		// 判断是否含主键
		if (!jsonToMap.containsKey(pkey)) {
			logger.info("字段映射的数据内容，不含主键:{}", pkey);
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅字段映射[%s]，响应数据内容，不含主键。", "AbstractPullInvoke_14", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return;
		}
		Set<Object> oaBillNoSet = new HashSet<>();
		Set<Object> userNumSet = new HashSet<>();
		Set<Object> orderNumSet = new HashSet<>();
		// Each pass reads one record; getAddKey then moves pkey to the next record's key and
		// yields null or empty after the last one, ending the loop.
		do {
			// discontinue is checked once per record; returning here leaves params without the
			// lookup maps.
			if (discontinue()) {
				return;
			}
			// 获取值
			for (DynamicObject fieldmap : fieldmapentry) {
				// Only entries with mapstatus "1" are used.
				if (!"1".equals(fieldmap.getString("mapstatus"))) {
					continue;
				}
				String maptargetfield = fieldmap.getString("maptargetfield");
				String mapsourcefield = fieldmap.getString("mapsourcefield");
				// A non-empty extension type or extension source field switches the read to
				// mapsourcefieldext; if only the type is set, the field becomes blank and the
				// entry is skipped below.
				if ((null != fieldmap.getString("maptypeext") && !fieldmap.getString("maptypeext").isEmpty())
						|| (null != fieldmap.getString("mapsourcefieldext")
								&& !fieldmap.getString("mapsourcefieldext").isEmpty())) {
					mapsourcefield = fieldmap.getString("mapsourcefieldext");// 扩展字段的取值字段
				}
				if (StringUtils.isBlank(mapsourcefield) || StringUtils.isBlank(maptargetfield)) {
					continue;
				}
				String field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
				Object dvalue = jsonToMap.get(field);
				if (dvalue == null) {
					continue;
				}
				// Routes each value by target field: order numbers are kept as they are, person
				// fields go to userNumSet, bill fields to oaBillNoSet, and settlemain and
				// settledept to both. Every target except ordernum accepts only non-blank strings.
				switch (maptargetfield) {
				case "ordernum":
					orderNumSet.add(dvalue);
					break;
				case "sourcebookedid":
				case "passeger":
				case "bookedname":
				case "bookeddept":
				case "bookedcompany":
				case "passegername":
				case "passegerdept":
				case "travelername":
				case "sourcetravelerid":
					if (dvalue instanceof String && StringUtils.isNotBlank((String) dvalue)) {
						userNumSet.add(dvalue);
					}
					break;
				case "oabillnum":
				case "oabillformid":
				case "tripid":
					if (dvalue instanceof String && StringUtils.isNotBlank((String) dvalue)) {
						oaBillNoSet.add(dvalue);
					}
					break;
				case "settlemain":
				case "settledept":
					if (dvalue instanceof String && StringUtils.isNotBlank((String) dvalue)) {
						userNumSet.add(dvalue);
						oaBillNoSet.add(dvalue);
					}
					break;
				default:
					break;
				}
			}
			pkey = JsonHelper.getAddKey(pkey, jsonToMap, JsonHelper.getPatch(pkey, ""));
		} while (null != pkey && !pkey.isEmpty());

		Map<String, DynamicObject> userMapping = new HashMap<>();
		Map<String, DynamicObject> billMapping = new HashMap<>();
		Map<String, DynamicObject> allorderMapping = new HashMap<>();
		Map<String, DynamicObject> orderMapping = new HashMap<>();
		Map<String, DynamicObject> allcheckingMapping = new HashMap<>();
		Map<String, DynamicObject> checkingMapping = new HashMap<>();

		// er_allorderbill
		QFilter qFilter = new QFilter("ordernum", "in", orderNumSet);
		DynamicObject[] allorderbills = ErOrm.load("er_allorderbill", new QFilter[] { qFilter });
		if (null != allorderbills) {
			for (DynamicObject orderbill : allorderbills) {
				allorderMapping.put(orderbill.getString("ordernum"), orderbill);
			}
			QFilter finalQFilter = qFilter;
			// Orders are grouped by their concrete form id so each form is loaded once;
			// orderMapping then holds those form records keyed by order number.
			Arrays.stream(allorderbills).collect(Collectors.groupingBy(dynamic -> dynamic.get("orderformid")))
					.forEach((key, dynamicObjects) -> {
						DynamicObject[] orders = ErOrm.load((String) key, new QFilter[] { finalQFilter });
						for (DynamicObject order : orders) {
							orderMapping.put(order.getString("orderNum"), order);
						}
					});
		}

		// er_allcheckingbill
		DynamicObject[] allcheckingbills = ErOrm.load("er_allcheckingbill", new QFilter[] { qFilter });
		if (null != allcheckingbills) {
			for (DynamicObject checkingbill : allcheckingbills) {
				allcheckingMapping.put(checkingbill.getString("ordernum"), checkingbill);
			}
			QFilter finalQFilter = qFilter;
			// Same pattern for checking records, grouped by checkingformid.
			Arrays.stream(allcheckingbills)
					.collect(Collectors.groupingBy(dynamic -> dynamic.getString("checkingformid")))
					.forEach((key, dynamicObjects) -> {
						DynamicObject[] checkings = ErOrm.load(key, new QFilter[] { finalQFilter });
						for (DynamicObject checking : checkings) {
							checkingMapping.put(checking.getString("ordernum"), checking);
						}
					});
		}

		// er_tripreqbill
		String selectFields = selectReqFields();
		// qFilter now matches bill numbers and is reused for the vehicle, apply and meal queries;
		// because put overwrites, a number found in several forms keeps the last one queried, meal
		// bill over apply over vehicle over trip request.
		qFilter = new QFilter("billno", "in", oaBillNoSet);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("er_tripreqbill", selectFields,
				new QFilter[] { qFilter });
		if (null != dynamicObjectCollection) {
			for (DynamicObject o : dynamicObjectCollection) {
				billMapping.put(o.getString("billno"), o);
				oaBillNoSet.remove(o.getString("billno"));
			}
		}

		// er_dailyvehiclebill
		selectFields = selectVehicleFields();
		DynamicObjectCollection dailyvehiclebill = QueryServiceHelper.query("er_dailyvehiclebill", selectFields,
				new QFilter[] { qFilter });
		if (null != dailyvehiclebill) {
			for (DynamicObject o : dailyvehiclebill) {
				if (org.apache.commons.lang3.StringUtils.isNotBlank(o.getString("billno"))) {
					billMapping.put(o.getString("billno"), o);
					oaBillNoSet.remove(o.getString("billno"));
				}
			}
		}
		selectFields = selectApplyFields();
		// er_dailyapplybill
		DynamicObjectCollection dailyapplybill = QueryServiceHelper.query("er_dailyapplybill", selectFields, new QFilter[] { qFilter });
		if (null != dailyapplybill) {
			for (DynamicObject o : dailyapplybill) {
				if (org.apache.commons.lang3.StringUtils.isNotBlank(o.getString("billno"))) {
					billMapping.put(o.getString("billno"), o);
					oaBillNoSet.remove(o.getString("billno"));
				}
			}
		}

		//餐补申请单
		selectFields = selectMealFields();
		DynamicObjectCollection dynamicObjectCollection1 = QueryServiceHelper.query("er_mealapplication_bill", selectFields, new QFilter[]{qFilter});
		if (null != dynamicObjectCollection1){
			for (DynamicObject o : dynamicObjectCollection1){
				if (StringUtils.isNotBlank(o.getString("billno"))){
					billMapping.put(o.getString("billno"), o);
				}
			}
		}

		// bos_user
		String userSelectFields = userSelectFields();
		// Users match by number, or by id when a collected value is all digits; "1001" is tried as
		// number "1001" and id 1001, but userMapping is keyed by number either way.
		QFilter userQFilter = new QFilter("number", "in", userNumSet);
		Set<Long> ids = new HashSet<>();
		for (Object o : userNumSet) {
			if (null != o && StringUtils.isNumeric(o.toString())) {
				ids.add(Long.parseLong(o.toString()));
			}
		}
		userQFilter.or(new QFilter("id", "in", ids));
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_user",
				userSelectFields, new QFilter[] { userQFilter });

		if (null != dynamicObjectMap) {
			for (DynamicObject user : dynamicObjectMap.values()) {
				userMapping.put(user.getString("number"), user);
			}
		}
		// 放map
		params.put("userMapping", userMapping);
		params.put("billMapping", billMapping);
		params.put("allorderMapping", allorderMapping);
		params.put("allcheckingMapping", allcheckingMapping);
		params.put("orderMapping", orderMapping);
		params.put("checkingMapping", checkingMapping);
		// The supplier runs only when no entry exists for this trace id and provider number.
		List<Map<String, String>> invoiceSetting = ActionLocalCache.get().get(SERVER_INVOICE_MAP,
				tripSyncLogParam.getTraceid() + server.getString("number"), () -> {
					return GenerateInvoicerAssistant.getInvoiceSetting(server.getString("number"), null);
				});
		params.put("invoiceSetting", invoiceSetting);
	}

	/**
	 * 保存订单
	 *
	 * @param list
	 */
	public void saveOrder(List<DynamicObject> list) {
		// Both maps are null if beforeCheckingQuery returned early, in which case no orders are
		// touched.
		Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) this.params.get("orderMapping");
		Map<String, DynamicObject> allorderMapping = (Map<String, DynamicObject>) this.params.get("allorderMapping");
		if (!list.isEmpty()) {
			for (DynamicObject checking : list) {
				if (null != orderMapping) {
					DynamicObject order = orderMapping.get(checking.getString("ordernum"));
					if (null != order) {
						// isreconciliation is true only when the checking's isbalance is exactly
						// "1"; isbalance itself is copied as text.
						order.set("isreconciliation", "1".equals(checking.getString("isbalance")));
						order.set("isbalance", checking.getString("isbalance"));
					}
				}
				if (null != allorderMapping) {
					DynamicObject order = allorderMapping.get(checking.getString("ordernum"));
					if (null != order) {
						order.set("isreconciliation", "1".equals(checking.getString("isbalance")));
						order.set("isbalance", checking.getString("isbalance"));
					}
				}
			}
			// Every loaded order is saved, including ones no row in list matched, so unmatched
			// orders are rewritten unchanged.
			if (null != orderMapping) {
				SaveServiceHelper.save(orderMapping.values().toArray(new DynamicObject[0]));
			}
			if (null != allorderMapping) {
				SaveServiceHelper.save(allorderMapping.values().toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * 保存全结算单明细
	 *
	 * @param list
	 * @return
	 */
	public List<DynamicObject> saveAllChecking(List<DynamicObject> list) {
		DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
			return new ArrayList<>();
		}
		String number = fieldmapping.getString("number");
		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		if (null == fieldmapentry) {
			tripSyncLogParam
					.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。", "AbstractPullInvoke_11", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}
		DynamicObject server = fieldmapping.getDynamicObject("server");
		if (null == server) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置服务商。", "AbstractPullInvoke_12", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}
		if (!(list instanceof List<?>)) {
			logger.info("商旅字段映射，字段映射数据类型不匹配。", number);
			return new ArrayList<>();
		}

		// The primary key is the target field of an enabled entry flagged mapprimarykey; if
		// several are flagged, the last one wins.
		String primarykey = null;
		for (DynamicObject fieldmap : fieldmapentry) {
			if (!"1".equals(fieldmap.getString("mapstatus"))) {
				continue;
			}
			String field = fieldmap.getString("maptargetfield");
			Boolean mapprimarykey = fieldmap.getBoolean("mapprimarykey");
			if (mapprimarykey) {
				primarykey = field;
			}
		}
		if (null == primarykey) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}

		// An empty list saves nothing and returns an empty list after the configuration checks.
		if (list.isEmpty()) {
			logger.info("商旅字段映射{}，字段映射数据为空。", number);
			return new ArrayList<>();
		}

		List<DynamicObject> checkings = list;
		List<String> keys = new ArrayList<>(checkings.size());
		for (DynamicObject checking : checkings) {
			keys.add(checking.getString(primarykey));
		}

		MainEntityType type = EntityMetadataCache.getDataEntityType("er_allcheckingbill");
		String tableName = type.getAlias();
		// One id is reserved per row up front; ids for rows that end up as updates go unused.
		long[] ids = DBServiceHelper.genLongIds(tableName, checkings.size());
		// Existing summary rows are matched by primary-key value and provider number, so the same
		// key from another provider is stored separately.
		DynamicObject[] dy = ErOrm.load("er_allcheckingbill",
				new QFilter[] { new QFilter(primarykey, "in", keys),
						new QFilter("server", "=", server.getString("number")) });
		List<DynamicObject> saves = new ArrayList<>(list.size());

		for (int i = 0; i < checkings.size(); i++) {
			DynamicObject allchecking = new DynamicObject(type);
			DynamicObject checking = checkings.get(i);
			// Copies each er_allcheckingbill property that the source row also has; a value that
			// is already a DynamicObject is set through its "_id" property, otherwise the value is
			// read from the source under the name with "_id" removed.
			DataEntityPropertyCollection ps = allchecking.getDataEntityType().getProperties();
			for (IDataEntityProperty p : ps) {
				String name = p.getName();
				if (!checking.containsProperty(name)) {
					continue;
				}
				if (allchecking.get(name) instanceof DynamicObject) {
					allchecking.set(name + "_id", checking.get(name));
				} else {
					allchecking.set(name, checking.get(name.endsWith("_id") ? name.replace("_id", "") : name));
				}
			}

			// Records the source form name and source id so the summary row points back to the
			// mapped record.
			allchecking.set("checkingformid", checking.getDynamicObjectType().getName());
			allchecking.set("checkingid", checking.get("id"));
			if (dy != null && dy.length != 0) {
				Boolean isUpdate = Boolean.FALSE;
				// The first stored row with an equal primary key is updated in place, keeping its
				// id; only non-null values outside NotCopyField are copied over it. With no match
				// the new row takes the reserved id at the same index.
				for (DynamicObject object : dy) {
					if (null != object.getString(primarykey) && null != allchecking.getString(primarykey)
							&& object.getString(primarykey).equals(allchecking.getString(primarykey))) {
						logger.info("商旅集成字段映射-{}-{}-修改id:{},primarykey:{}", object.getDataEntityType().getName(),
								allchecking.getDataEntityType().getName(), object.get("id"),
								allchecking.getString(primarykey));
						for (IDataEntityProperty p : ps) {
							String name = p.getName();
							if (!TripCommonUtil.NotCopyField.contains(name)
									&& object.containsProperty(name) && allchecking.get(name) != null) {
								if (object.get(name) instanceof DynamicObject) {
									object.set(name + "_id", allchecking.get(name));
								} else {
									object.set(name, allchecking.get(name.endsWith("_id") ? name.replace("_id", "") : name));
								}
							}
						}
						saves.add(object);
						isUpdate = Boolean.TRUE;
						break;
					}
				}
				if (!isUpdate) {
					allchecking.set("id", ids[i]);
					saves.add(allchecking);
				}
			} else {
				allchecking.set("id", ids[i]);
				saves.add(allchecking);
			}

		}
		// 批量保存
		SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		return saves;
	}

	/**
	 * 按结算单号汇总保存结算单
	 *
	 * @param list
	 * @return
	 */
	public List<DynamicObject> saveCheckBill(List<DynamicObject> list) {
		// A null or empty list returns at once, before any configuration check or sync log change.
		if (null == list || list.isEmpty()) {
			return new ArrayList<>();
		}
		DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
			return new ArrayList<>();
		}
		String number = fieldmapping.getString("number");
		DynamicObject server = fieldmapping.getDynamicObject("server");
		if (null == server) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置服务商。", "AbstractPullInvoke_12", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<>();
		}

		// checkmap groups rows by the subclass key; checknums gathers the raw checkingbillnum
		// values used to find stored bills and amounts.
		Set<String> checknums = new HashSet<>(list.size());
		Map<String, List<DynamicObject>> checkmap = new HashMap<>(list.size());
		for (DynamicObject dynamicObject : list) {
			String checkingbillnum = dynamicObject.getString("checkingbillnum");
			String checknum = getChecknum(dynamicObject);
			if (checkmap.containsKey(checknum)) {
				checkmap.get(checknum).add(dynamicObject);
			} else {
				List<DynamicObject> fcheckings = new ArrayList<>();
				fcheckings.add(dynamicObject);
				checkmap.put(checknum, fcheckings);
			}
			checknums.add(checkingbillnum);
		}
		if (checkmap.isEmpty()) {
			return new ArrayList<>();
		}

		MainEntityType type = EntityMetadataCache.getDataEntityType("er_checkingbill");
		String tableName = type.getAlias();
		// Ids are reserved per row while i counts groups, so i stays in range because there are
		// never more groups than rows.
		long[] ids = DBServiceHelper.genLongIds(tableName, list.size());
		DynamicObject[] dy = ErOrm.load("er_checkingbill", new QFilter[] { new QFilter("billnum", "in", checknums),
				new QFilter("server", "=", server.getString("number")) });
		// Sums stored totalamount per checkingbillnum for this provider, including rows
		// saveAllChecking just wrote; rows of 100.00 and 50.50 under one number give a settlement
		// amount of 150.50.
		DynamicObjectCollection allcheckinglist = QueryServiceHelper.query("er_allcheckingbill", "id,checkingbillnum,totalamount",
				new QFilter[]{new QFilter("checkingbillnum", "in", checknums), new QFilter("server", "=", server.getString("number"))});
		Map<String, BigDecimal> allcheckingamountMap = new HashMap<>(allcheckinglist.size());
		if (null != allcheckinglist && !allcheckinglist.isEmpty()) {
			for (DynamicObject dynamicObject : allcheckinglist) {
				String checkingbillnum = dynamicObject.getString("checkingbillnum");
				BigDecimal totalamount = dynamicObject.getBigDecimal("totalamount");
				if (allcheckingamountMap.containsKey(checkingbillnum)) {
					allcheckingamountMap.put(checkingbillnum, allcheckingamountMap.get(checkingbillnum).add(totalamount));
				} else {
					allcheckingamountMap.put(checkingbillnum, totalamount);
				}
			}
		}
		List<DynamicObject> saves = new ArrayList<>(list.size());
		Iterator<Map.Entry<String, List<DynamicObject>>> iterator = checkmap.entrySet().iterator();
		Integer i = -1;
		while (iterator.hasNext()) {
			i++;
			Map.Entry<String, List<DynamicObject>> next = iterator.next();
			String key = next.getKey();
			List<DynamicObject> dynamicObjects = checkmap.get(key);
			if (null == dynamicObjects || dynamicObjects.isEmpty()) {
				continue;
			}
			// One bill per group is built from the group's first row only; creator and modifier
			// are the current user and both times share one timestamp.
			DynamicObject check = new DynamicObject(type);
			DynamicObject fchecking = dynamicObjects.get(0);
			Date date = new Date();
			check.set("creator", RequestContext.get().getCurrUserId());
			check.set("createtime", date);
			check.set("modifier", RequestContext.get().getCurrUserId());
			check.set("modifytime", date);
			DataEntityPropertyCollection ps = check.getDataEntityType().getProperties();
			for (IDataEntityProperty p : ps) {
				String name = p.getName();
				if (!fchecking.containsProperty(name)) {
					continue;
				}
				if (check.get(name) instanceof DynamicObject) {
					check.set(name + "_id", fchecking.get(name));
				} else {
					check.set(name, fchecking.get(name.endsWith("_id") ? name.replace("_id", "") : name));
				}
			}

			// billno and billnum both take the first row's checkingbillnum; a number with no
			// stored summary rows gets a settlement amount of zero.
			check.set("billno", fchecking.getString("checkingbillnum"));
			check.set("billnum", fchecking.getString("checkingbillnum"));
			check.set("settlementamount", allcheckingamountMap.getOrDefault(fchecking.getString("checkingbillnum"), BigDecimal.ZERO));

			// The period dates are derived by TripCommonUtil from beginDate and endDate in params,
			// falling back to the current date, and parsed back with the yyyy-MM-dd pattern.
			check.set("periodstartdate", TripCommonUtil.strToDate(TripCommonUtil.getLastMonthFirstDay(this.params.containsKey("beginDate") ? (Date) this.params.get("beginDate") : new Date()), "yyyy-MM-dd"));
			check.set("periodenddate", TripCommonUtil.strToDate(TripCommonUtil.getLastMonthLastDay(this.params.containsKey("endDate") ? (Date) this.params.get("endDate") : new Date()), "yyyy-MM-dd"));

			if (dy != null && dy.length != 0) {
				Boolean isUpdate = Boolean.FALSE;
				for (DynamicObject object : dy) {
					// A stored bill matches when the group key starts with its billnum and the
					// operation types are equal; a stored billnum "C01" matches both "C01" and
					// "C012".
					if (key.startsWith(object.getString("billnum")) && fchecking.getString("operationtype").equals(object.getString("operationtype"))) {
						for (IDataEntityProperty p : ps) {
							String name = p.getName();
							// Only non-null values outside NotCopyField overwrite the stored bill,
							// so its id and fields left empty on the new bill stay as they were.
							if (!TripCommonUtil.NotCopyField.contains(name)
									&& object.containsProperty(name) && check.get(name) != null) {
								if (object.get(name) instanceof DynamicObject) {
									object.set(name + "_id", check.get(name));
								} else {
									object.set(name, check.get(name.endsWith("_id") ? name.replace("_id", "") : name));
								}
							}
						}
						saves.add(object);
						isUpdate = Boolean.TRUE;
						break;
					}
				}
				// Unmatched groups become new bills with the reserved id at the group's index.
				if (!isUpdate) {
					check.set("id", ids[i]);
					saves.add(check);
				}
			} else {
				check.set("id", ids[i]);
				saves.add(check);
			}

		}
		// 批量保存
		SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		return saves;
	}

	/**
	 * 子对象获取结算单号
	 *
	 * @param checking
	 * @return
	 */
	public abstract String getChecknum(DynamicObject checking);

}
