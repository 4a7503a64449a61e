/*
 * Looks up fee standards (expense limits) and their standard types, matches a standard to an
 * expense line in memory, flags lines that exceed it, works out control-period date ranges, and
 * scans bill fields for configured sensitive words. Standards are read through the cached data
 * services, filtered by company scope, reimbursement level, currency, expense item and standard
 * type, and only enabled ones are kept. The sensitive-word check runs in a fixed order:
 * getFieldValues collects non-empty values, check tests each against one word, and buildMsg turns
 * each failure into a localized message for the caller's OutValue. FieldValue carries one value
 * with its field, entry, row numbers and word through that path.
 */
package kd.fi.er.business.amount.control.feestandard;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.OutValue;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.curator.shaded.com.google.common.collect.Sets;

public class FeeStandardHelper {

	/**
	 * Only getFieldValues writes to this logger, when a configured field key is not found on the
	 * bill.
	 */
	private static Log logger = LogFactory.getLog(FeeStandardHelper.class);

	/**
	 *判断当前行是否已经触发过事件
	 */
	public static boolean firedRefreshEvent(int rowIndex) {
		// The key is the class name plus the row index, so each row has its own flag: the first
		// call for a row stores the key and returns false, and later calls for that row find it
		// and return true while the ThreadCache entry lasts.
		String key = FeeStandardHelper.class.getName().concat(String.valueOf(rowIndex));
		if (ThreadCache.exists(key)) {
			return true;
		}
		ThreadCache.put(key, 1);
		return false;
	}

	public static Collection<DynamicObject> queryFeeStandard(DynamicObject company, DynamicObject reimburselevel,
			DynamicObject currency, DynamicObject expenseitem, DynamicObject bizItem) {

		// company is not checked here and must be non-null, because its primary key is cast to
		// Long for the base-data scope filter.
		if (reimburselevel == null || currency == null || expenseitem == null || bizItem == null)
			return Collections.emptyList();

		QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataFilter("er_standard",
				(Long) company.getPkValue());
		QFilter[] qfilters = new QFilter[] { baseDataIdInFilter,
				new QFilter("expenseitem", "=", expenseitem.getPkValue()),
				new QFilter("reimburselevel", "=", reimburselevel.getPkValue()),
				new QFilter("currency", "=", currency.getPkValue()),
				new QFilter("stardardtype", "=", bizItem.getPkValue()),
				new QFilter("enable", "=", "1"), };
		// Primary keys are fetched first, capped at 5000, and the full objects are then loaded
		// from cache by those keys.
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys("er_standard", qfilters, "id", 5000);
		return BusinessDataServiceHelper.loadFromCache(pks.toArray(), "er_standard").values();

	}
	
	/**
	 * @return 查询当前用户可报销的所有的费用标准
	 * 
	 */
	public static List<DynamicObject> queryMyFeeStandard(){
		long currUserId=RequestContext.get().getCurrUserId();
		DataSet leftDataSet=null,rightDataSet=null,dataSet = null;
		List<DynamicObject> lists= Lists.newArrayListWithCapacity(16);
		Set<Object> pkSet=Sets.newHashSet(16); 
		try {
			// The user id is matched against the setting's own id, so this holds at most the
			// current user's setting, and only when its audit status is "C".
			leftDataSet = QueryServiceHelper.queryDataSet("queryMyFeeStandard.leftDataSet", "er_reimbursesetting","id",
					new QFilter[] { 
							new QFilter("auditstatus", "=", "C"),
							new QFilter("id", "=", currUserId) 
					}, null);
			rightDataSet = QueryServiceHelper.queryDataSet("queryMyFeeStandard.rightDataSet",
					"er_reimbursesetting_rel", "reimburselevel,company,user",
					new QFilter[] { // 过滤用户
							new QFilter("user", "=", currUserId) 
					}, null);
			
			// Each joined row carries one reimbursement level and company pair for the user, and
			// each pair drives one standard query in the loop.
			dataSet=leftDataSet.leftJoin(rightDataSet).on("id", "user").select(new String[]{"reimburselevel","company","user"}).finish();
			//查询额度仅查询启用状态的
			QFilter enableFilter=new QFilter("enable","=","1");
			
			while(dataSet.hasNext()){
				Row row= dataSet.next();
				//根据当前循环的上级组织和报销等级查询其所有费用标准
				 QFilter qFilter = new QFilter("reimburselevel", "=", row.getLong("reimburselevel")).and(enableFilter);
				 // Standards come from the base-data scope of the row's company, limited to its
				 // reimbursement level and to enabled records.
				 Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache("er_standard", row.getLong("company"),
						qFilter,
						"id,stardardtype,standardamount,ctlnumber,ctlperiod,currency.sign,currency.amtprecision,dimension,expenseitem,otherstand,otherstandamount");
				 //数据可能存在相同的组合，所以此处需要校验去重
				 queryBaseDataFromCache.forEach((K,V)->{
					 // pkSet keeps the first copy of a standard returned by several company and
					 // level pairs, so each standard appears once, in first-seen order.
					 if(pkSet.add(V.getPkValue())) {
						 lists.add(V);
					 }
				 });
			}
		}catch (Exception e) {
			// Any failure in the queries or the join is rethrown as a KDException carrying the
			// original message, and the finally block still closes all three data sets.
			throw new KDException(e,new ErrorCode("queryMyFeeStandard error", e.getMessage()), new Object[0]);
		}finally {
			if(leftDataSet!=null)leftDataSet.close();
			if(rightDataSet!=null)rightDataSet.close();
			if(dataSet!=null)dataSet.close();
		}
		return lists;
	}

	public static List<String> queryDimensions(String standardNum) {
		DynamicObject standardType = queryBizItem(standardNum);
		return collectDimension(standardType);
	}

	/**
	 * Returns the numbers of the dimension base data in entry order; rows without a base data
	 * value are skipped, and a null type gives an empty list.
	 */
	public static List<String> collectDimension(DynamicObject standardType) {
		if (standardType == null)
			return Lists.newArrayListWithExpectedSize(0);
		DynamicObjectCollection objectCollection = standardType.getDynamicObjectCollection("dimension");
		List<String> dimensions = Lists.newArrayListWithExpectedSize(objectCollection.size());
		for (int i = 0; i < objectCollection.size(); i++) {
			DynamicObject fbasedataid = objectCollection.get(i).getDynamicObject("fbasedataid");
			if (fbasedataid != null)
				dimensions.add(fbasedataid.getString("number"));
		}
		return dimensions;
	}

	@Deprecated
	public static DynamicObject queryStandardType(String standardNum) {
		return queryBizItem(standardNum);
	}

	public static DynamicObject queryBizItem(String bizItemNum) {
		// An empty or null number gives null without a query.
		if (StringUtils.isEmpty(bizItemNum))
			return null;
		return BusinessDataServiceHelper.loadSingleFromCache("er_standard_type",
				new QFilter[] { new QFilter("number", "=", bizItemNum) });
	}

	/**
	 * Collects the numbers of the expense items listed on the standard type; a null type or an
	 * empty entry list gives an immutable empty set.
	 */
	public static Set<String> getStandardTypeFilterInExpenseItem(DynamicObject standardType) {
		if (standardType != null) {
			DynamicObjectCollection entryentity = standardType.getDynamicObjectCollection("entryentity");
			if (!entryentity.isEmpty()) {
				Set<String> nums = Sets.newHashSetWithExpectedSize(entryentity.size());
				for (DynamicObject entry : entryentity) {
					DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
					if (expenseitem != null) {
						nums.add(expenseitem.getString("number"));
					}
				}
				return nums;
			}
		}
		return Collections.emptySet();
	}

	/**
	 * 
	 * @param feeStandList   费用标准列表
	 * @param dimensionMap   维度信息 维度code + 维度值的字典
	 * @param applierCompany 申请人所在组织
	 * @return 匹配到的费用标准，无匹配时返回null
	 */
	public static DynamicObject matchFeeStandardInMemory(Collection<DynamicObject> feeStandList,
			Map<String, Object> dimensionMap, Long applierCompany) {
		Set<DynamicObject> result = null;
		// A standard matches when every dimension in the map equals its value on the standard, so
		// an empty map matches all of them; applierCompany must be non-null.
		for (DynamicObject feeStand : feeStandList) {
			if (allSame(dimensionMap, feeStand)) {
				// A match created by the applicant's own organization is returned at once, ahead
				// of any other match.
				if (applierCompany.equals(feeStand.getDynamicObject("createorg").getPkValue()))// 优先最近的组织
					return feeStand;
				else {
					if (result == null)
						result = Sets.newTreeSet((o1, o2) -> {
							// The comparator never returns 0, so standards with the same modify
							// time are all kept; newer times sort first, so the iterator's first
							// element is the most recently modified match, e.g. times 10 and 20
							// give the one at 20.
							return o1.getDate("modifytime").getTime() - o2.getDate("modifytime").getTime() > 0 ? -1
									: 1;
						});
					result.add(feeStand);// 优先最新修改
				}

			}
		}
		return result == null ? null : result.iterator().next();
	}

	private static boolean allSame(Map<String, Object> dimensionMap, DynamicObject feeStand) {
		for (Map.Entry<String, Object> entry : dimensionMap.entrySet()) {
			String dimension = entry.getKey();
			Object standValue = feeStand.get(dimension);
			Object dimensionValue = entry.getValue();
			if (!equals(standValue, dimensionValue))
				return false;
		}
		return true;
	}

	/**
	 * Two nulls, or the same reference, are equal; a DynamicObject is compared by its primary key,
	 * so a base data object equals its own id value.
	 */
	public static boolean equals(Object o1, Object o2) {
		if (o1 == o2)
			return true;
		if (o1 == null || o2 == null)
			return false;
		if (o1 instanceof DynamicObject)
			o1 = ((DynamicObject) o1).getPkValue();
		if (o2 instanceof DynamicObject)
			o2 = ((DynamicObject) o2).getPkValue();
		return o1.equals(o2);
	}

	/**
	 * 获取日期对应周期的起止日期
	 * 
	 * @param ctrlPeriod
	 * @param bizdate
	 * @return
	 */
	public static Date[] getPeriodDate(String ctrlPeriod, Date bizdate) {
		// The date is read in the JVM's default time zone, and the period bounds are computed on
		// that local date.
		LocalDate localDate = bizdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate[] localDatePeriod = null;
		switch (ctrlPeriod) {
		case "week":
			localDatePeriod = getWeek(localDate);
			break;
		case "month":
			localDatePeriod = getMonth(localDate);
			break;
		case "season":
			localDatePeriod = getSeason(localDate);
			break;
		case "year":
			localDatePeriod = getYear(localDate);
			break;
		// Any other period name, such as an empty one, gives a one-day range that starts and ends
		// on the business date.
		default:
			localDatePeriod = new LocalDate[] { localDate, localDate };
			break;
		}
		return new Date[] { ErCommonUtils.getDateFromLocalDate(localDatePeriod[0]),
				ErCommonUtils.getDateFromLocalDate(localDatePeriod[1]) };
	}

	private static LocalDate[] getYear(LocalDate localDate) {
		LocalDate firstDay = localDate.withDayOfYear(1);
		// lengthOfYear gives 366 in a leap year, so the last day is always December 31.
		LocalDate lastDay = localDate.withDayOfYear(localDate.lengthOfYear());
		return new LocalDate[] { firstDay, lastDay };
	}

	private static LocalDate[] getSeason(LocalDate localDate) {
		// For a date in May, the quarter's first month is April, so the range runs from April 1 to
		// June 30, the last day of the month two months later.
		LocalDate firstDay = localDate.with(localDate.getMonth().firstMonthOfQuarter());
		firstDay = firstDay.withDayOfMonth(1);
		LocalDate lastDay = firstDay.plusMonths(2).withDayOfMonth(firstDay.plusMonths(2).lengthOfMonth());
		return new LocalDate[] { firstDay, lastDay };
	}

	private static LocalDate[] getMonth(LocalDate localDate) {
		LocalDate firstDay = localDate.withDayOfMonth(1);
		LocalDate lastDay = localDate.withDayOfMonth(localDate.lengthOfMonth());
		return new LocalDate[] { firstDay, lastDay };
	}

	private static LocalDate[] getWeek(LocalDate localDate) {
		// The adjusters stay inside the ISO week, so a Wednesday gives that week's Monday and
		// Sunday, and a Sunday gives the Monday six days before it and itself.
		LocalDate firstDay = localDate.with(DayOfWeek.MONDAY);
		LocalDate lastDay = localDate.with(DayOfWeek.SUNDAY);
		return new LocalDate[] { firstDay, lastDay };
	}

	@Deprecated
	public static boolean isOpenFeeStand(String bizItemNum, Long companyId) {
		// Unlike the DynamicObject overload, this one excludes only "asset" and needs the standard
		// type number to exist in the database.
		return !"asset".equals(bizItemNum) && queryBizItem(bizItemNum) != null
				&& SystemParamterUtil.getBoolParamResult(companyId, "feestandardcontrol");
	}

	/**
	 * Control is on only for a non-null standard type whose number is neither "expense" nor
	 * "asset", and only when the company's feestandardcontrol parameter is true.
	 */
	public static boolean isOpenFeeStand(DynamicObject bizItem, Long companyId) {
		return bizItem != null 
				&& !"expense".equals(bizItem.getString("number"))
				&& !"asset".equals(bizItem.getString("number"))
				&& SystemParamterUtil.getBoolParamResult(companyId, "feestandardcontrol");
	}

	/**
	 * 判断费用明细是否超标准
	 */
	public static void calcIsOverStd(int rowIndex, IDataModel dataModel) {
		DynamicObject expenseitem = (DynamicObject) dataModel.getValue("expenseitem", rowIndex);
		// Only expense items whose isreimburseamountctl is "3" are checked; every other item, or
		// none, clears the flag.
		if (expenseitem == null || !"3".equals(expenseitem.get("isreimburseamountctl"))) {
			dataModel.setValue("isover", false, rowIndex);
			return;
		}
		DynamicObject feeStand = (DynamicObject) dataModel.getValue("feestandid", rowIndex);
		BigDecimal controlAmt = (BigDecimal) dataModel.getValue("controlamt", rowIndex);
		BigDecimal oriappAmt = (BigDecimal) dataModel.getValue("expeapproveamount", rowIndex);// 报销金额 单位本位币
		// The line is over when the approved amount exceeds the control amount and either no
		// standard is set or the standard uses neither summary control nor actual reimbursement;
		// e.g. 600 against a control amount of 500 with no standard sets isover to true.
		if (oriappAmt.compareTo(controlAmt) > 0 && (feeStand == null
						|| (!feeStand.getBoolean("summarycontrol") && !feeStand.getBoolean("actualreimexpense")))) {
			dataModel.setValue("isover", true, rowIndex);
			return;
		}
		// 另计费用标准另算
		if (feeStand != null && feeStand.getBoolean("otherstand") && !feeStand.getBoolean("actualreimexpense")) {
			BigDecimal otherStandAmt = (BigDecimal) dataModel.getValue("otherstandamount", rowIndex);
			BigDecimal otherFeeAmt = (BigDecimal) dataModel.getValue("otherfeeamount", rowIndex);// 另计费用本位币金额
			if (otherFeeAmt.compareTo(otherStandAmt) > 0) {
				dataModel.setValue("isover", true, rowIndex);
				return;
			}
		}

		dataModel.setValue("isover", false, rowIndex);
	}

	public static String getPeriodStr(String ctrlPeriod) {
		// Returns the localized label for a known period and the code itself for any other value.
		switch (ctrlPeriod) {
		case "week":
			return ResManager.loadKDString("周", "FeeStandard_period_week", "fi-er-formplugin", new Object[0]);
		case "month":
			return ResManager.loadKDString("月", "FeeStandard_period_month", "fi-er-formplugin", new Object[0]);
		case "season":
			return ResManager.loadKDString("季", "FeeStandard_period_season", "fi-er-formplugin", new Object[0]);
		case "year":
			return ResManager.loadKDString("年", "FeeStandard_period_year", "fi-er-formplugin", new Object[0]);
		default:
			return ctrlPeriod;
		}
	}

	public static DynamicObject queryStandardTypeById(Long id) {
		// Null or 0 means no standard type, and no query is made.
		if (Objects.isNull(id) || id.equals(0L)) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingleFromCache("er_standard_type",
				new QFilter[] { new QFilter("id", "=", id) });

	}

	public static Map<String, String> getSensetiveField(Long id) {
		return getKeyValue(id, "sensetiveentity", "verifyfield", "sensetivefield");
	}

	public static Map<String, String> getAttachmentCheckName(Long id) {
		return getKeyValue(id, "attachmententity", "attachno", "attachname");
	}

	/**
	 * Maps each row's key column to its value column from the named entry of the standard type; a
	 * missing type gives an empty map.
	 */
	private static Map<String, String> getKeyValue(Long id, String entry, String key, String valueKey) {
		DynamicObject standard = queryStandardTypeById(id);
		// IdentityHashMap compares keys by reference, so rows whose key strings are equal but are
		// different objects each keep their own entry.
		IdentityHashMap<String, String> map = new IdentityHashMap<>(10);
		if (standard == null) {
			return map;
		}
		DynamicObjectCollection collection = standard.getDynamicObjectCollection(entry);

		for (DynamicObject dyn : collection) {
			map.put(dyn.getString(key), dyn.getString(valueKey));
		}

		return map;
	}

	/**
	 * 校验实体数据中是否包含敏感字
	 * 
	 * @param bill     实体数据包
	 * @param sensetiveMap 字段标识与敏感字的字典
	 * @param outValue 用于回传错误消息
	 * @return 不包含敏感字时返回true
	 */
	public static boolean checkSensetive(DynamicObject bill, Map<String, String> sensetiveMap, OutValue outValue) {
		// sensetiveMap maps a comma-separated list of field keys to a semicolon-separated list of
		// words, e.g. "remark,entry.desc" to "gift;cash" checks both fields for both words.
		List<FieldValue> checkFail = new ArrayList<>(10);
		String splitKey = ",";
		for (Map.Entry<String, String> entry : sensetiveMap.entrySet()) {
			String fieldKey = entry.getKey();
			String sense = entry.getValue();
			if (StringUtils.isEmpty(fieldKey) || StringUtils.isEmpty(sense)) {
				continue;
			}
			for (String k : fieldKey.split(splitKey)) {
				if (StringUtils.isBlank(k)) {
					continue;
				}
				String[] sensetive = splitSensetive(sense);
				if (sensetive.length == 0) {
					continue;
				}

				for (String s : sensetive) {
					if (StringUtils.isBlank(s)) {
						continue;
					}
					List<FieldValue> list = getFieldValues(bill, k, s);
					for (FieldValue f : list) {
						// One FieldValue is recorded for each word found in each value, so a value
						// holding two words gives two messages.
						if (!check(s, f.getValue().toString())) {
							checkFail.add(f);
						}
					}
				}

			}
		}
		bill.getDynamicObjectType().getProperties();
		MainEntityType mainEntityType = (MainEntityType) bill.getDataEntityType();

		// The message list is always set, and it is empty when nothing was found, so callers can
		// read outValue after every call.
		outValue.set(buildMsg(mainEntityType, checkFail));
		return checkFail.size() == 0;
	}

	private static List<FieldValue> getFieldValues(DynamicObject bill, String fieldKey, String sensitive) {
		MainEntityType mainEntityType = (MainEntityType) bill.getDataEntityType();

		Map<String, IDataEntityProperty> propertyMap = mainEntityType.getAllFields();
		Map<String, EntityType> allEntry = mainEntityType.getAllEntities();
		List<FieldValue> list = new ArrayList<>(10);
		// A plain key is a header field; an unknown field is logged and yields nothing.
		if (!fieldKey.contains(".")) {
			if (!propertyMap.containsKey(fieldKey)) {
				logger.error("单据： {} 不存在的字段： {}", mainEntityType.getName(), fieldKey);
				return new ArrayList<>(0);
			}
			add(list, new FieldValue(fieldKey, bill.get(fieldKey), sensitive, -1, -1, null, null));
		} else {
			String[] keys = fieldKey.split("\\.");
			if (keys.length == 2) {
				// "entry.field" reads the field from every row of the entry, with 1-based row
				// numbers and -1 for the parent row.
				if (!allEntry.containsKey(keys[0]) || !propertyMap.containsKey(keys[1])) {
					logger.error("单据： {} 不存在的字段： {}", mainEntityType.getName(), fieldKey);
					return new ArrayList<>(0);
				}
				DynamicObjectCollection collection = bill.getDynamicObjectCollection(keys[0]);
				int i = 1;
				for (DynamicObject d : collection) {
					add(list, new FieldValue(keys[1], d.get(keys[1]), sensitive, i++, -1, keys[0], null));
				}
			} else if (keys.length == 3) {
				DynamicObjectCollection collection = bill.getDynamicObjectCollection(keys[0]);
				int i = 1;
				for (DynamicObject s : collection) {
					DynamicObjectCollection subs = s.getDynamicObjectCollection(keys[1]);
					int j = 1;
					for (DynamicObject t : subs) {
						add(list, new FieldValue(keys[2], t.get(keys[2]), sensitive, j++, i, keys[0], keys[1]));
					}
					i++;
				}
			}

		}
		return list;
	}

	public static boolean check(String sensetive, String val) {
		// An empty value always passes; a true result means the word was not found, ignoring case.
		if (StringUtils.isEmpty(val)) {
			return true;
		}
		// The word is searched without regard to case.
		return !StringUtils.containsIgnoreCase(val, sensetive);
	}

	private static List buildMsg(MainEntityType mainEntityType, List<FieldValue> list) {
		List<String> errs = new ArrayList<>(list.size());

		for (FieldValue f : list) {
			StringBuilder sb = new StringBuilder();
			// For subentry values only the outer entry and its row number are named; header fields
			// get no row prefix.
			if (StringUtils.isNotEmpty(f.getParentEntry())) {
				sb.append(getFieldName(f.getParentEntry(), mainEntityType));
				sb.append(
						ResManager.loadKDString("第", "FeeStandardHelper_1", "fi-er-business", new Object[0]))
						.append(f.getParentIndex())
						.append(ResManager.loadKDString("行", "FeeStandardHelper_2", "fi-er-business",
								new Object[0]));
			} else if (StringUtils.isNotEmpty(f.getEntry())) {
				sb.append(getFieldName(f.getEntry(), mainEntityType))
						.append(ResManager.loadKDString("第", "FeeStandardHelper_1", "fi-er-business",
								new Object[0]))
						.append(f.getIndex())
						.append(ResManager.loadKDString("行", "FeeStandardHelper_2", "fi-er-business",
								new Object[0]));
			}
			sb.append(ResManager.loadKDString("字段", "FeeStandardHelper_3", "fi-er-business", new Object[0]))
					.append(ResManager.loadKDString("“", "FeeStandardHelper_6", "fi-er-business",
							new Object[0]))
					.append(getFieldName(f.getField(), mainEntityType))
					.append(ResManager.loadKDString("”", "FeeStandardHelper_7", "fi-er-business",
							new Object[0]))
					.append(ResManager.loadKDString("包含敏感字", "FeeStandardHelper_4", "fi-er-business",
							new Object[0]))
					.append(ResManager.loadKDString("“", "FeeStandardHelper_6", "fi-er-business",
							new Object[0]))
					.append(f.getSensitive())
					.append(ResManager.loadKDString("”", "FeeStandardHelper_7", "fi-er-business",
							new Object[0]))
					.append(ResManager.loadKDString("。", "FeeStandardHelper_5", "fi-er-business",
							new Object[0]));
			errs.add(sb.toString());
		}
		return errs;

	}

	private static void add(List list, FieldValue fieldValue) {
		// Null and empty values are dropped, and the rest are stored as strings so check can read
		// them with toString.
		if (fieldValue.getValue() == null || StringUtils.isEmpty(fieldValue.getValue().toString())) {
			return;
		}
		fieldValue.setValue(fieldValue.getValue().toString());
		list.add(fieldValue);
	}

	/**
	 * Uses the field's display name, then an entity's display name with the same key, and falls
	 * back to the raw key when neither has one.
	 */
	private static String getFieldName(String fieldKey, MainEntityType mainEntityType) {
		Map<String, IDataEntityProperty> propertyMap = mainEntityType.getAllFields();

		IDataEntityProperty property = propertyMap.get(fieldKey);
		if (property == null) {
			EntityType entityType = mainEntityType.getAllEntities().get(fieldKey);
			return entityType == null ? fieldKey
					: entityType.getDisplayName() == null ? fieldKey : entityType.getDisplayName().getLocaleValue();
		}

		return property.getDisplayName() == null ? fieldKey : property.getDisplayName().getLocaleValue();

	}

	/**
	 * Carries one non-empty field value through the sensitive-word check, together with the word
	 * tested and the value's place in the bill.
	 */
	public static class FieldValue {
		/**
		 * 1-based row of the outer entry for subentry values, and -1 otherwise.
		 */
		private int parentIndex;
		/**
		 * 1-based row within the entry or subentry holding the value, and -1 for header fields.
		 */
		private int index;
		private String field;
		private Object value;
		/**
		 * Outer entry key, set only for values read from a subentry.
		 */
		private String parentEntry;
		/**
		 * Key of the entry or subentry holding the value, or null for header fields.
		 */
		private String entry;
		private String sensitive;

		FieldValue(String field, Object value, String sensitive, int index, int parentIndex, String entry,
				String parentEntry) {
			this.field = field;
			this.value = value;
			this.index = index;
			this.parentIndex = parentIndex;
			this.entry = entry;
			this.parentEntry = parentEntry;
			this.sensitive = sensitive;
		}

		/**
		 * @return int return the parentIndex
		 */
		public int getParentIndex() {
			return parentIndex;
		}

		/**
		 * @param parentIndex the parentIndex to set
		 */
		public void setParentIndex(int parentIndex) {
			this.parentIndex = parentIndex;
		}

		/**
		 * @return int return the index
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * @param index the index to set
		 */
		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * @return String return the field
		 */
		public String getField() {
			return field;
		}

		/**
		 * @param field the field to set
		 */
		public void setField(String field) {
			this.field = field;
		}

		/**
		 * @return Object return the value
		 */
		public Object getValue() {
			return value;
		}

		/**
		 * @param value the value to set
		 */
		public void setValue(Object value) {
			this.value = value;
		}

		/**
		 * @return String return the parentEntry
		 */
		public String getParentEntry() {
			return parentEntry;
		}

		/**
		 * @param parentEntry the parentEntry to set
		 */
		public void setParentEntry(String parentEntry) {
			this.parentEntry = parentEntry;
		}

		/**
		 * @return String return the entry
		 */
		public String getEntry() {
			return entry;
		}

		/**
		 * @param entry the entry to set
		 */
		public void setEntry(String entry) {
			this.entry = entry;
		}

		/**
		 * @return String return the sensitive
		 */
		public String getSensitive() {
			return sensitive;
		}

	}

	public static String[] splitSensetive(String str) {
		// Empty or null text gives a zero-length array, and the caller then skips that field.
		if (StringUtils.isEmpty(str)) {
			return new String[0];
		}
		String split = ";";
		// String.split drops trailing empty pieces, and inner empty pieces left by ";;" are
		// skipped as blank by checkSensetive.
		return str.split(split);
	}
}
