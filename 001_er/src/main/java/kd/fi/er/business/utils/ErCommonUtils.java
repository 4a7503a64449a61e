/*
 * Static helpers for expense-reimbursement code: reading and saving per-company expense-control
 * parameters, small collection and JSON utilities, money and date formatting, app-cache and
 * page-cache flags, and form-view updates. Most parameter getters call getEMParameter. It loads a
 * company's whole parameter map once per thread into ThreadCache under a company-specific key and
 * looks names up in lower case. When a value is missing, each getter falls back to its own
 * default. saveEMParameter writes a changed map back and replaces the same thread-cache entry, so
 * later reads in that thread see the new value. The class keeps no instance state; state shared
 * across calls lives in the thread cache, the "er" app cache and the page caches passed in.
 */
package kd.fi.er.business.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.model.EntityInfo;

import org.apache.commons.lang.StringUtils;

public class ErCommonUtils {

	private static final Log log = LogFactory.getLog(ErCommonUtils.class);

	/**
	 * Sentinel stored in ThreadCache when a company has no parameter map, so getEMParameter can
	 * tell a cached absence, which returns null without reloading, from a key that was never
	 * cached.
	 */
	private static final Object NULL_OBJECT = new Object();
	// 线程缓存key
	private static final String THREAD_CACHE_KEY = ErCommonUtils.class.getName()
			+ ".getEMParameter(long, String)";

	// 单据重发次数
	public static final int RESEND_COUNT = 1;

	/**
	 * Returns true when the current tenant id occurs within the comma-joined list of development,
	 * test and baseline tenant names; the test is a substring check on that joined string.
	 */
	public static boolean isResearchEnvironment(){
		String tenantId = RequestContext.get().getTenantId();
		String researchEnvs = String.join(",", "tenant_devfi_dev", "tenant_devfi_test",
				"tenant_patchfi_dev", "tenant_feature_sit_fi_dev",
				"baseline_a", "baseline_b", "baseline_c");
		return researchEnvs.contains(tenantId);
	}

	/**
	 * 得到单据id,若没有则生成并设值
	 * 
	 * @param dataModel
	 * @return
	 */
	public static Long genBillIdIfNotExist(IDataModel dataModel) {

		return genBillIdIfNotExist(dataModel.getDataEntity());
	}

	public static Long genBillIdIfNotExist(DynamicObject dataEntity) {

		// The primary key must be a Long or null. A null or zero key means the entity has no id
		// yet, so one is generated for its entity type, written to the id field and returned. An
		// existing non-zero id is returned unchanged.
		Long billId = (Long) dataEntity.getPkValue();
		if (billId == null || Objects.equals(billId, 0L)) {

			billId = ORM.create().genLongId(dataEntity.getDataEntityType());
			dataEntity.set("id", billId);
		}

		return billId;
	}

	/**
	 * join 字符串数组
	 * 
	 * @param arr
	 * @param separator
	 * @return
	 */
	public static String join(String[] arr, String separator) {

		// Appends every element followed by the separator, then cuts at the last separator, which
		// is the trailing one: {"a","b"} with "," builds "a,b," and returns "a,b". An empty array
		// leaves the builder empty and returns null, not an empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++)
			sb.append(arr[i]).append(separator);
		if (sb.length() > 0)
			return sb.substring(0, sb.lastIndexOf(separator));
		return null;
	}

	/**
	 * join 字符串集合
	 * 
	 * @param arr
	 * @param separator
	 * @return
	 */
	public static String join(Collection arr, String separator) {

		// Same trailing-separator trim as the array version, with each element turned into text by
		// append, so a null element becomes "null"; an empty collection returns null.
		StringBuilder sb = new StringBuilder();
		for (Object obj : arr)
			sb.append(obj).append(separator);
		if (sb.length() > 0) {
			return sb.substring(0, sb.lastIndexOf(separator));
		}
		return null;
	}

	/**
	 * join 字符串数组
	 * 
	 * @param arr
	 * @param separator
	 * @return
	 */
	public static String join(String separator, String... arr) {
		// Clones the varargs array and delegates to join(String[], String); calling with no
		// elements gives null.
		String[] arrnew = arr.clone();
		return join(arrnew, separator);
	}

	/**
	 * 获取主键：DynamicObject 取其主键，Long/Integer 直接转换，其他返回 null
	 * 
	 * @param entity
	 * @return
	 */
	public static Long getPk(Object entity) {

		// A DynamicObject's key is cast to Long, an Integer such as 5 becomes 5L and a Long passes
		// through; any other type, including a numeric String, yields null.
		if (entity instanceof DynamicObject) {
			return (Long) ((DynamicObject) entity).getPkValue();
		}
		if (entity instanceof Long) {
			return (Long) entity;
		}
		if (entity instanceof Integer) {
			return Long.valueOf(entity.toString());
		}
		return null;
	}

	/**
	 * 对象转 json 字符串（忽略 null 值）
	 * 
	 * @param obj
	 * @return
	 */
	public static String pojo2Json(Object obj) {

		try {
			// A new mapper is built per call; NON_NULL drops fields whose value is null from the
			// output, and any serialisation failure is rethrown unchecked.
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			return objectMapper.writeValueAsString(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * json 字符串转对象
	 * 
	 * @param type
	 * @param json
	 * @return
	 */
	public static <T> T json2Pojo(Class<T> type, String json) {

		try {
			// Parse or mapping failures are wrapped in RuntimeException, so callers handle no
			// checked exception.
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			return objectMapper.readValue(json, type);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 判断是否为空 Map
	 * 
	 * @param map
	 * @return
	 */
	public static boolean isEmpty(Map map) {

		return map == null || map.isEmpty();
	}

	/**
	 * 判断是否为空 Collection
	 * 
	 * @param collection
	 * @return
	 */
	public static boolean isEmpty(Collection collection) {

		return collection == null || collection.size() == 0;
	}

	/**
	 * 判断是否为空 Object[]
	 * 
	 * @param arr
	 * @return
	 */
	public static boolean isEmpty(Object[] arr) {

		return arr == null || arr.length == 0;
	}

	/**
	 * 将系列值转换成键值相同的map,HashMap (<key,key>)
	 * 
	 * @param collection
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map key2Map(Collection collection) {

		// Each element maps to itself, so duplicates collapse into one entry; filter uses the map
		// for constant-time membership tests. A null collection throws NullPointerException.
		Map map = Maps.newHashMapWithExpectedSize(collection.size());
		for (Object value : collection) {
			map.put(value, value);
		}

		return map;
	}

	/**
	 * 将系列值转换成键值相同的map,HashMap (<key,key>)
	 * 
	 * @param arr
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map key2Map(Object[] arr) {

		// Array form of the identity map: {1,1,2} gives two entries, 1→1 and 2→2.
		Map map = Maps.newHashMapWithExpectedSize(arr.length);
		for (Object value : arr) {
			map.put(value, value);
		}

		return map;
	}

	/**
	 * filter 返回 list 中包含而 filterList 中不包含的值，只返回值部分
	 * 
	 * @param filterList
	 * @param list
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List filter(List filterList, List list) {

		// Keeps elements of list, in order and with repeats, whose value is not a key of the
		// filterList map: filter([2], [1,2,2,3]) returns [1,3]. Membership uses equals and
		// hashCode.
		List retList = new ArrayList();
		Map filterMap = key2Map(filterList);
		for (Object obj : list)
			if (!filterMap.containsKey(obj))
				retList.add(obj);

		return retList;
	}

	/**
	 * filter 返回 list 中包含而 filterList 中不包含的值，只返回值部分
	 * 
	 * @param filterArr
	 * @param arr
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Object[] filter(Object[] filterArr, Object[] arr) {

		// Same as the List version but returns Object[]: filter({2}, {1,2,3}) gives {1,3}.
		List retList = new ArrayList();
		Map filterMap = key2Map(filterArr);
		for (Object obj : arr) {
			if (!filterMap.containsKey(obj)) {
				retList.add(obj);
			}
		}

		return retList.toArray();
	}

	/**
	 * 费用申请单-费用参数设置 借款校验方式 默认提交时校验 companyId
	 * 
	 * @return
	 */
	public static Object getLoanCheckType(long companyId) {

		// A missing parameter defaults to "2"; otherwise its text form is returned, so the result
		// is always a String.
		Object loanCheckType = getEMParameter(companyId,
				"er010");
		// 默认提交时校验
		return loanCheckType == null ? "2" : loanCheckType.toString();
	}

	/**
	 * 费用参数获取：是否启用差旅差补
	 * @param companyId
	 * @return
	 */
	@Deprecated
	public static boolean getEnableTripStandard(long companyId) {
		// Delegates entirely to SystemParamterUtil rather than the thread-cached getEMParameter.
		return SystemParamterUtil.isEnableTripStandard(companyId);
	}

	/**
	 * 更新单据行程分录状态
	 * 
	 * @param bill
	 * @param billState
	 */
	@Deprecated
	public static void updateBillEntryState(DynamicObject bill,
			String billState) {

		// Sets tripentrystatus on every row of the tripentry collection in memory; nothing is
		// saved here.
		DynamicObjectCollection tripenrtys = bill
				.getDynamicObjectCollection("tripentry");
		for (DynamicObject tripenrty : tripenrtys) {
			tripenrty.set("tripentrystatus", billState);
		}
	}

	/**
	 * 费用参数获取 补差时是否返还后减去补助天数,默认0 companyId
	 * 
	 * @return
	 */
	@Deprecated
	public static int getSubsidiesDays(long companyId) {

		// A missing parameter gives 0; a stored value that is not an integer string makes parseInt
		// throw NumberFormatException.
		Object value = getEMParameter(companyId, "subsidiesdays");
		if (value == null)
			return 0;
		return Integer.parseInt(value.toString());
	}

	/**
	 * 从 er 应用缓存中获取单据重发次数,达到重发次数后移除缓存
	 * 
	 * @param key
	 */
	public static int getResendCountFromAppCache(String key) {
		// Works as a two-step toggle with RESEND_COUNT of 1. With no cached count, the call stores
		// 1 and returns 0. The next call reads 1, removes the key and returns 1, and a third call
		// starts again at 0. The returned value is the count before this call.
		Integer count = AppCache.get("er").get(key, Integer.class);
		int countFlag=0;
		int result=0;
		//当前单据的重发次数
        if(null != count){
        	countFlag = count.intValue();
        	result =  countFlag;
        	countFlag++;
        }else{
        	result =  countFlag;
        	countFlag++;
        }
		
		//当前推送次数计入缓存中
		if(result == RESEND_COUNT) {
			AppCache.get("er").remove(key);
			return result;
		}else{
			AppCache.get("er").put(key,countFlag);
		}
		return result;
	}

	/**
	 * 删除 er 应用缓存中的key
	 * 
	 * @param key
	 */
	public static void removeKeyFromAppCache(String key) {
		AppCache.get("er").remove(key);
	}

	/**
	 * 将 key,value 放入 er 应用缓存中
	 * 
	 * @param key
	 * @param value
	 */
	public static void putKeyValueToAppCache(String key, Object value) {
		AppCache.get("er").put(key, value);
	}

	/**
	 * 根据 key 从 er 应用缓存中获取对应的值
	 * 
	 * @param key
	 * @return Object
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getKeyValueFromAppCache(String key , Class<T> clazz) {
		return AppCache.get("er").get(key,clazz);
	}

	/**
	 * 通过组织获取公司内码
	 * 
	 * @return
	 */
	public static Long getCompanyIdByOrgId(Long orgId) {
		// Reads the "id" entry of the map returned for the organisation's company and casts it to
		// Long.
		return (Long) OrgUnitServiceHelper.getCompanyfromOrg(orgId).get("id");
	}

	/**
	 * 费用参数获取：报销后开票获取 invoiceAfterReimburse
	 * 
	 * @param companyId
	 * @return
	 */
	public static int getEnableInvoiceAfterReimburse(long companyId) {

		// getEMParameter lower-cases the name; a missing value defaults to 1, otherwise the stored
		// text is parsed as an int.
		Object emParameter = getEMParameter(companyId,
				"invoiceAfterReimburse");
		if (emParameter != null) {
			return Integer.parseInt(emParameter.toString());
		}
		return 1;
	}

	/**
	 * 费用参数获取：发票后付款 获取 enablePayAfterInvoice
	 * 
	 * @param companyId
	 * @return
	 */
	public static int getEnablePayAfterInvoice(long companyId) {

		// A missing value defaults to 0; otherwise the stored text is parsed as an int.
		Object emParameter = getEMParameter(companyId,
				"payAfterInvoice");
		if (emParameter != null) {
			return Integer.parseInt(emParameter.toString());
		}
		return 0;
	}

	/**
	 * 费用参数获取：报销点改承担 获取 enableAlterCostBear
	 * 
	 * @param companyId
	 * @return
	 */
	@Deprecated
	public static int getEnableAlterCostBear(long companyId) {

		// A missing value defaults to 0; getAlterCostBearFromPageCache treats only 1 as enabled.
		Object emParameter = getEMParameter(companyId,
				"alterCostBear");
		if (emParameter != null) {
			return Integer.parseInt(emParameter.toString());
		}
		return 0;
	}

	/**
	 * 费用参数获取：费用分摊显示方式 获取 expensesAssumeShowType
	 * 
	 * @param companyId
	 * @return
	 */
	public static int getExpenseAssumeShowTypes(long companyId) {

		// A missing value defaults to 1; otherwise the stored text is parsed as an int.
		Object emParameter = getEMParameter(companyId,
				"expensesassumeshowtypes");
		return emParameter != null ? Integer.parseInt(emParameter.toString())
				: 1;

	}

	/**
	 * 获取费控参数
	 * 
	 * @param companyId
	 * @return
	 */
	public static Object getEMParameter(long companyId, String parameterName) {

		// 先从ThreadCache获取
		String key = String.format("%s,%s", THREAD_CACHE_KEY, companyId);
		// The thread-cache key joins THREAD_CACHE_KEY with the company id, so each company's full
		// map is fetched at most once per thread. On a hit, the cached map or NULL_OBJECT answers
		// directly and nothing is logged. On a miss, the map is loaded, cached, and the looked-up
		// value is logged.
		Object paramData = null;
		Object value = null;
		if (ThreadCache.exists(key)) {
			paramData = ThreadCache.get(key);
			// NULL_OBJECT marks a load that returned no map; it is turned back into null so the
			// lookup is skipped and null is returned.
			if (paramData == NULL_OBJECT) {
				paramData = null;
			}
			if (paramData != null) {
				// Names are looked up lower-cased, so "payAfterInvoice" is read as
				// "payafterinvoice".
				value = ((Map) paramData).get(parameterName.toLowerCase());
			}
			return value;
		}
		// 从缓存中获取
		AppParam appParam = getAppParam(companyId);
		paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		// 存到ThreadCache
		if (paramData == null) {
			// A non-null sentinel is cached in place of a missing map, so the next call in this
			// thread takes the hit branch instead of reloading.
			ThreadCache.put(key, NULL_OBJECT);
		} else {
			ThreadCache.put(key, paramData);
		}
		if (paramData != null) {
			value = ((Map) paramData).get(parameterName.toLowerCase());
		}
		log.info("费用获取参数>>>> companyId: " + companyId + ", parameterName : "
				+ parameterName + ", value : " + (value == null ? "" : value));
		return value;
	}

	/**
	 * 获取固定资产参数
	 * 
	 * @param companyId
	 * @return
	 */
	public static Object getFAParameter(long companyId, String parameterName) {

		// Unlike getEMParameter, the fixed-asset map is loaded through the parameter service on
		// every call without thread caching, and each load is logged before and after.
		Object paramData = null;
		log.info("开始调用接口获取paramData>>>> companyId: " + companyId);
		AppParam appParam = getFaParam(companyId);
		paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		log.info("结束调用接口获取paramData>>>> companyId: " + companyId);
		Object value = null;
		if (paramData != null) {
			value = ((Map) paramData).get(parameterName.toLowerCase());
		}
		log.info("固定资产获取参数>>>> companyId: " + companyId + ", parameterName : "
				+ parameterName + ", value : " + (value == null ? "" : value));
		return value;
	}

	/**
	 * @Desc 是否需要影像
	 * @param imageParam
	 *            启用影像
	 * @param company
	 *            公司
	 * @param isNoInvoice
	 *            是否无票报销
	 * @param isAllInvoice
	 *            是否发票关联比例
	 * @return
	 */
	public static boolean isNeedImageScan(boolean imageParam,
			DynamicObject company, boolean isNoInvoice, String isAllInvoice) {

		// Paperless reporting is read only when a company is given; otherwise it stays false. The
		// result is false only when imageParam is set, paperless is on, and the bill is no-invoice
		// or isAllInvoice is "1" or "0". Every other combination, including imageParam false,
		// returns true.
		boolean paperlessparam = false;
		if (company != null) {
			Long companyId = (Long) company.getPkValue();
			paperlessparam = SystemParamterUtil.isPaperlessReport(companyId);
		}
		if (imageParam) {
			if (!paperlessparam)
				return true;
			else {
				if (paperlessparam
						&& (isNoInvoice || StringUtils.equals(isAllInvoice, "1") || StringUtils
								.equals(isAllInvoice, "0")))
					return false;
			}
		}
		return true;
	}

	/**
	 * 获取费控参数
	 * 
	 * @param companyId
	 * @return
	 */
	public static Object getEMParameterUpdate(Long companyId,
			String parameterName) {

		// Reads the platform parameter cache directly, bypassing the per-thread copy that
		// getEMParameter keeps; a null map gives null.
		AppParam appParam = getAppParam(companyId);
		Map<String, Object> appParaCache = SystemParamServiceHelper
				.loadAppParameterFromCache(appParam);
		return appParaCache == null ? null : appParaCache.get(parameterName.toLowerCase());
	}

	/**
	 * 更新费控参数
	 * 
	 * @param companyId
	 * @param parameterName
	 * @param value
	 */
	public static void saveEMParameter(long companyId, String parameterName,
			Object value) {

		// Loads the company's current map, sets the one parameter, and saves the whole map under
		// the same app, view type, organisation and account-book ids.
		AppParam appParam = getAppParam(companyId);
		Map<String, Object> paramCacheMap = SystemParamServiceHelper
				.loadAppParameterFromCache(appParam);
		paramCacheMap.put(parameterName, value);
		// 保存参数
		SystemParamServiceHelper.saveAppParameter(appParam.getAppId(),
				appParam.getViewType(), appParam.getOrgId(),
				appParam.getActBookId(), paramCacheMap);
		// 同步更新threadcache
		String key = String.format("%s,%s", THREAD_CACHE_KEY, companyId);
		// The saved map replaces the company's map under the key that getEMParameter reads.
		ThreadCache.put(key, paramCacheMap);
	}

	/**
	 * 获取费控AppParam
	 * 
	 * @param companyId
	 * @return
	 */
	private static AppParam getAppParam(long companyId) {

		// Expense-control parameters are addressed by this fixed app id, view type "01", the
		// company as organisation, and account book 0.
		String appId = "10MYBGBYHXDU";
		String viewType = "01"; // 系统参数
		Long orgId = companyId;
		Long actBookId = 0L;
		AppParam appParam = new AppParam(appId, viewType, orgId, actBookId);

		return appParam;
	}

	/**
	 * 获取费控AppParam
	 * 
	 * @param companyId
	 * @return
	 */
	private static AppParam getAppParam(Long companyId) {

		// Same values as the long overload; getEMParameterUpdate reaches this one because it holds
		// a Long, and the Long is passed on as the organisation id.
		String appId = "10MYBGBYHXDU";
		String viewType = "01"; // 系统参数
		Long orgId = companyId;
		Long actBookId = 0L;
		AppParam appParam = new AppParam(appId, viewType, orgId, actBookId);

		return appParam;
	}

	/**
	 * 获取固定资产AppParam
	 * 
	 * @param companyId
	 * @return
	 */
	private static AppParam getFaParam(long companyId) {

		// Same shape as getAppParam but with the fixed-asset app id; only getFAParameter uses it.
		String appId = "83bfebc800001aac";
		String viewType = "01"; // 系统参数
		Long orgId = companyId;
		Long actBookId = 0L;
		AppParam appParam = new AppParam(appId, viewType, orgId, actBookId);

		return appParam;
	}

	/**
	 * 将java.util.Date转换为LocalDate
	 *
	 * @param date
	 * @return
	 */
	public static LocalDate getLocalDateFromDate(Date date) {
		// Null in gives null out; the instant is read in the JVM default time zone, so the same
		// Date can map to different days under different zones.
		if (date == null)
			return null;
		Instant instant = date.toInstant();
		ZoneId zoneId = ZoneId.systemDefault();
		return instant.atZone(zoneId).toLocalDate();
	}

	/**
	 * 将LocalDate转换为java.util.Date
	 *
	 * @param localDate
	 * @return
	 */
	public static Date getDateFromLocalDate(LocalDate localDate) {
		if (localDate == null)
			return null;
		// Returns the start of that day in the JVM default zone, which reverses
		// getLocalDateFromDate for dates at midnight.
		ZoneId zoneId = ZoneId.systemDefault();
		Instant instant = localDate.atStartOfDay(zoneId).toInstant();
		return Date.from(instant);
	}

	/**
	 * 获取金额的字符串形式
	 *
	 * @param amount
	 * @param currencyBO
	 *            币别信息
	 * @return
	 */
	@Deprecated
	public static String getMoneyStringWithSymbol(BigDecimal amount,
			CurrencyBO currencyBO) {

		String formattedAmount = "0.00";
		formattedAmount = getFormattedMoneyString(amount, currencyBO);
		// For zh_CN and zh_TW the currency symbol goes before the formatted amount; every other
		// language appends it after.
		String language = ResManager.getLanguage();
		if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
			return currencyBO.getSymbol() + formattedAmount;
		} else {
			return formattedAmount + currencyBO.getSymbol();
		}
	}

	/**
	 * 获取金额的字符串形式
	 *
	 * @param amount
	 * @param currencyBO
	 *            币别信息
	 * @return
	 */
	@Deprecated
	public static String getFormattedMoneyString(BigDecimal amount,
			CurrencyBO currencyBO) {

		// Null counts as zero. The amount is rounded to the currency's precision with banker's
		// rounding, so 2.345 at precision 2 becomes 2.34, before the currency's own format is
		// applied.
		amount = Objects.isNull(amount) ? BigDecimal.ZERO : amount;
		amount = amount.setScale(currencyBO.getPrecision(),
				RoundingMode.HALF_EVEN);
		return currencyBO.getDefaultDecimalFormat().format(
				amount);
	}

	public static String getFormattedMoneyString(BigDecimal amount,int precision){
		// Rounds half-even to precision, then builds a pattern such as ",##0.00" for precision 2.
		// Chinese UI languages format with the JVM default symbols and all others with German
		// symbols, so 1234.5 becomes "1.234,50" there.
		amount = Objects.isNull(amount)?BigDecimal.ZERO:amount;
		amount = amount.setScale(precision, RoundingMode.HALF_EVEN);
		String formatStr = ",##0."+ StringUtils.repeat("0",precision);
		DecimalFormat decimalFormat =new DecimalFormat();
		String language = ResManager.getLanguage();
		if("zh_CN".equals(language) || "zh_TW".equals(language)){
			decimalFormat = new DecimalFormat(formatStr);
		}else {
			decimalFormat = new DecimalFormat(formatStr, new DecimalFormatSymbols(Locale.GERMANY));
		}
		return decimalFormat.format(amount);

	}

	/**
	 * The amount must not be null, as the first comparison dereferences it. Values below 1,000,
	 * negatives included, are shown as is with unit 元. From 1,000 to under 1,000,000 the amount is
	 * divided by 10,000 (万元), up to under 100,000,000 by 1,000,000 (百万元), and up to under
	 * 1,000,000,000 by 100,000,000 (亿元). Larger values are shown undivided with 元.
	 */
	public static String[] getFormattedMoneyStringWithUnit(BigDecimal amount,int precision){

		// 此处返回的第一个值是不带单位的金额字符串，第二个值是单位
		String[] moneyString = new String[2];
		// 如果金额小于1000，则以元为单位
		if (amount.compareTo(new BigDecimal(1000)) < 0) {
			moneyString[0] = ErCommonUtils.getFormattedMoneyString(amount, 2);
			moneyString[1] = ResManager.loadKDString("元",
					"ErCommonUtils_1","fi-er-business",new Object[0]);
		} else if (amount.compareTo(new BigDecimal(1000)) >= 0
				&& amount.compareTo(new BigDecimal(1000000)) < 0) {
			// divide keeps scale 2 with rounding mode 4, which is HALF_UP: 123456 / 10000 =
			// 12.3456 becomes 12.35, then is formatted again at precision 2.
			amount = amount.divide(new BigDecimal(10000), 2, 4);
			moneyString[0] = ErCommonUtils.getFormattedMoneyString(amount, 2);
			moneyString[1] = ResManager.loadKDString("万元",
					"ErCommonUtils_2","fi-er-business",new Object[0]);
		} else if (amount.compareTo(new BigDecimal(1000000)) >= 0
				&& amount.compareTo(new BigDecimal(100000000)) < 0) {
			amount = amount.divide(new BigDecimal(1000000), 2, 4);
			moneyString[0] = ErCommonUtils.getFormattedMoneyString(amount, 2);
			moneyString[1] = ResManager.loadKDString("百万元",
					"ErCommonUtils_3","fi-er-business",new Object[0]);
		} else if (amount.compareTo(new BigDecimal(100000000)) >= 0
				&& amount.compareTo(new BigDecimal(1000000000)) < 0) {
			amount = amount.divide(new BigDecimal(100000000), 2, 4);
			moneyString[0] = ErCommonUtils.getFormattedMoneyString(amount, 2);
			moneyString[1] = ResManager.loadKDString("亿元",
					"ErCommonUtils_4","fi-er-business",new Object[0]);
		} else {
			moneyString[0] = ErCommonUtils.getFormattedMoneyString(amount, 2);
			moneyString[1] = ResManager.loadKDString("元",
					"ErCommonUtils_1","fi-er-business",new Object[0]);
		}
		return moneyString;
	}

	/**
	 * 存在来源单据时，根据费用参数判断是否允许改承担
	 * 
	 * @param
	 * @return
	 */
	@Deprecated
	public static boolean getAlterCostBearFromPageCache(IDataModel model) {

		// Reads company and source bill id from the model, not from the page cache. The parameter
		// is consulted only when both are present, and only the value 1 allows changing the cost
		// bearer.
		DynamicObject company = (DynamicObject) model.getValue("company");
		String sourcebillId = (String) model.getValue("sourcebillid");
		int alterFlag = 0;
		if (company != null && StringUtils.isNotBlank(sourcebillId)) {
			long companyId = (Long) company.getPkValue();
			alterFlag = getEnableAlterCostBear(companyId);
		}
		if (alterFlag == 1)
			return true;
		return false;
	}

	/**
	 * 获取用户主要任职所在的公司
	 * 
	 * @param userId
	 * @return
	 */
	public static Long getCompany(Long userId){
		// Loads the user from the cache and keeps the entryentity rows not marked as part-time
		// jobs. If none is found, that is logged and null returned; if several are, that is logged
		// and the first is used. The company is then derived from that row's department through
		// getCompanyIdByOrgId.
		DynamicObject userDO = BusinessDataServiceHelper.loadSingleFromCache(
				userId, "bos_user");
		List<DynamicObject> isNotPartEntrys = userDO
				.getDynamicObjectCollection("entryentity").stream()
				.filter(entry -> !entry.getBoolean("ispartjob"))
				.collect(Collectors.toList());
		if (isNotPartEntrys == null || isNotPartEntrys.isEmpty()) {
			log.warn(String.format("数据错误: 用户(%s)未找到非兼职组织",
					SerializationUtils.toJsonString(userDO)));
			return null;
		} else {
			if (isNotPartEntrys.size() > 1) {
				log.warn(String
						.format("数据错误: 用户(%s)找到多个非兼职组织(%s), 随便取其中一个组织(%s)",
								SerializationUtils.toJsonString(userDO),
								SerializationUtils
										.toJsonString(isNotPartEntrys),
								SerializationUtils.toJsonString(isNotPartEntrys
										.get(0))));
			}
			Long deptId = (Long) isNotPartEntrys.get(0)
					.getDynamicObject("dpt").getPkValue();
			return ErCommonUtils.getCompanyIdByOrgId(deptId);
		}
	}

	public static Object getObjectValue(Object entity) {
		if (entity instanceof DynamicObject) {
			// A DynamicObject is replaced by its primary key, which must be a Long; any other
			// value, including null, is returned unchanged.
			return (Long) ((DynamicObject) entity).getPkValue();
		} else {
			return entity;
		}
	}

	/**
	 * 是否为费用报销单批量导入费用分录
	 *
	 * @param pageCache
	 * @param isBatch
	 */
	public static void setIsBatchExcelImportExpenseEnry(IPageCache pageCache,
			boolean isBatch) {

		// Stored as the text "true" or "false" because the page cache holds strings;
		// isBatchExcelImportExpenseEnry parses it back.
		pageCache.put("isBatchExcelImportExpenseEnry", Boolean.toString(isBatch));
	}

	/**
	 * 是否为费用报销单批量导入费用分录
	 *
	 * @param pageCache
	 * @return
	 */
	public static boolean isBatchExcelImportExpenseEnry(IPageCache pageCache) {

		// An absent or blank entry means false.
		String isBatchStr = pageCache.get("isBatchExcelImportExpenseEnry");
		if (StringUtils.isBlank(isBatchStr)) {
			return false;
		}
		return Boolean.parseBoolean(isBatchStr);
	}

	public static String serializeQFilter(QFilter qFilter) {

		// Null gives an empty string rather than null, so the result can be stored or compared
		// without a null check.
		if (qFilter == null) {
			return "";
		}
		return qFilter.toString();
	}

	/**
	 * 更新界面视图，处理IndexOutOfBoundsException
	 *
	 * @param view
	 * @param rowIndex
	 * @param fields
	 */
	public static void updateView(IFormView view, int rowIndex,
			String... fields) {

		// Fields without a control on the view are skipped. An IndexOutOfBoundsException for one
		// field is logged, and the loop goes on to the remaining fields.
		for (String field : fields) {
			if (view.getControl(field) != null) {
				try {
					view.updateView(field, rowIndex);
				} catch (IndexOutOfBoundsException e) {
					log.error("在更新" + field + "字段时出错, rowIndex=" + rowIndex, e);
				}
			}
		}
	}

	/**
	 * 更新界面视图，处理IndexOutOfBoundsException
	 *
	 * @param view
	 * @param rowIndex
	 * @param fields
	 */
	public static void updateView(IFormView view, int rowIndex,
			int parentRowIndex, String... fields) {

		// Same as the single-index version but for sub-entry rows, passing the parent row index as
		// well.
		for (String field : fields) {
			if (view.getControl(field) != null) {
				try {
					view.updateView(field, rowIndex, parentRowIndex);
				} catch (IndexOutOfBoundsException e) {
					log.error("在更新" + field + "字段时出错，" + "rowIndex=" + rowIndex
							+ "，parentRowIndex=" + parentRowIndex, e);
				}
			}
		}
	}

	/**
	 * 是否允许编辑不含税、税额、实际含税可多选
	 *
	 * @param companyId
	 * @return
	 */
	public static boolean isAllowEditTaxAndTaxrate(Long companyId) {
		// A null company or a blank parameter value both allow editing; otherwise only the value
		// "1" does. The stored parameter is cast to String.
		if(companyId == null) {
			log.info("isAllowEditTaxAndTaxrate companyId is Null");
			return true;
		}
		String result = (String) getEMParameter(companyId,
				"itemamountedit");
		if (StringUtils.isBlank(result)) {
			return true;
		}
		return StringUtils.equals(result, "1");
	}

	/**
	 * 根据用户ID获取图片全路径
	 * @param userId 用户ID
	 * @return String 图片路径字符串
	 */
	public static String getUserImageFullPath(Long userId){
		// Asks the user service with a one-element list. An empty result map gives null, and a
		// non-empty map without this id also yields null from get.
		List<Long> id = new ArrayList<>(1);
		id.add(userId);
		@SuppressWarnings("unchecked")
		Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(id, true);
		if(userAvatarPath.size() > 0){
			return userAvatarPath.get(userId);
		}
		return null;
	}
	/**上查费用承担单
	 * 获取行程上机票住宿费用承担单中，预订地点的 组织类型（默认为公司类型）
	 * @return
	 */
	public static String getTripAreaOrgType(){
		// Reads the org property configured on the tripArea base-data field of the
		// er_tripentryedit entity metadata; when none is set, the type defaults to "company".
		MainEntityType tripEntityType = EntityMetadataCache.getDataEntityType("er_tripentryedit");
		BasedataProp tripAreaProp = (BasedataProp)tripEntityType.getProperty("tripArea");
		String orgType = tripAreaProp.getOrgProp();
		return orgType == null ? "company" : orgType;
	}

	/**
	 * Parameter value "2" selects the entry-level cost department field; any other value, or none,
	 * selects "org".
	 */
	public static String getReimCtlDeptFieldName(Long companyId) {
		final String COST_DEPT = "2";
		String controlOrgName = (String) getEMParameter(companyId , "reimcontrolorgname");
		return StringUtils.equals(controlOrgName, COST_DEPT) ? "entrycostdept" : "org";
	}

	/**
	 * Enabled only when the stored value equals "1"; null or any other value gives false.
	 */
	public static boolean isEnableIntelligentExpenseItem(Long companyId) {
		String enableIntelligent = (String) getEMParameter(companyId , "intelligentexpenseitem");
		return org.apache.commons.lang3.StringUtils.equals(enableIntelligent , "1");
	}

	/**
	 * Reads a value from a sub-entry row: first the parent entry row at parentRowIndex, then row
	 * rowIndex of its entityName collection, then the named property.
	 */
	public static Object getValueInModel(IDataModel model , String propName ,
		String entityName , int rowIndex ,
		String parentEntityName , int parentRowIndex) {
		DynamicObject parentRow = model.getEntryRowEntity(parentEntityName , parentRowIndex);
		DynamicObjectCollection subRows = parentRow.getDynamicObjectCollection(entityName);
		return (subRows.get(rowIndex)).get(propName);
	}

	/**
	 * 获取某年份第几个季度的起始结束日期, 返回值: Map
	 * <pre>{@code
	 * {
	 *     "start": LocalDate(2019-04-01),
	 *     "end": LocalDate(2019-06-30),
	 * }
	 * }</pre>
	 * @param year 年份
	 * @param quarter 季度(1 2 3 4)
	 * @return
	 */
	public static Map<String , LocalDate> getQuarterPeriod(int year , int quarter) {
		// Month quarter*3 is the quarter's last month: quarter 2 gives June, whose
		// firstMonthOfQuarter is April, so 2019 yields 2019-04-01 to 2019-06-30. A quarter outside
		// 1 to 4 gives a month outside 1 to 12, and withMonth throws DateTimeException.
		LocalDate localDate = LocalDate.of(year , 1 , 1);
		LocalDate quarterEndDate = localDate.withMonth(quarter * 3);
		Month firstMonthOfQuarter = quarterEndDate.getMonth().firstMonthOfQuarter();
		Month endMonthOfQuarter = quarterEndDate.getMonth();
		LocalDate start = LocalDate.of(localDate.getYear() , firstMonthOfQuarter , 1);
		// The last day comes from the month's length for that year, so Q1 ends 03-31 and Q4 ends
		// 12-31.
		LocalDate end = LocalDate.of(localDate.getYear() , endMonthOfQuarter ,
			endMonthOfQuarter.length(localDate.isLeapYear()));
		HashMap<String , LocalDate> quarterPeriod = new HashMap<>(2);
		quarterPeriod.put("start" , start);
		quarterPeriod.put("end" , end);
		return quarterPeriod;
	}

	public static Map<String , LocalDate> getQuarterPeriod(YearMonth yearMonth) {
		// Maps the month to its quarter number: August's first quarter month is July (7), and (7 +
		// 2) / 3 = 3.
		int quarter = (yearMonth.getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
		return getQuarterPeriod(yearMonth.getYear() , quarter);
	}

	private static void setBizChanged(DynamicObject dyo,String propName,boolean value){
		// Does nothing for a null object or a blank name; otherwise sets the biz-changed flag at
		// the property's ordinal in the object's state.
		if(dyo == null || StringUtils.isBlank(propName)){
			return;
		}
		DynamicProperty property = dyo.getDynamicObjectType().getProperty(propName);
		dyo.getDataEntityState().setBizChanged(property.getOrdinal(),value);
	}
	/**
	 * 在model中设置值,但不更新界面视图,且不标记biz changed
	 * 
	 * @param model
	 * @param propertyName
	 *            属性名称
	 * @param value
	 *            值
	 */
	public static void setValueWithoutDBField(IDataModel model,
			String propertyName, Object value) {

		// The flag is cleared after setValue, so whatever flag setValue leaves for this property
		// is overwritten with false.
		model.setValue(propertyName, value);
		setBizChanged(model.getDataEntity(),propertyName,false);
	}

	/**
	 * 设置view里的处理单位，若处理单位为供应商且单据为报销单，需要刷新供应商账户，并同步model。
	 * @param view
	 * @param unitId
	 */
	public static void setDealUnit(IFormView view , Long unitId) {

		// For public reimbursement and prepayment bills, a non-null, non-zero unit is written to
		// billpayerid between beginInit and endInit, and the account entry is refreshed. A null or
		// zero unit does nothing there. Other bill types only record the unit in the page cache as
		// "headUnit", where a null id is stored as the text "null".
		String formId = view.getEntityId();
		if (ErEntityTypeUtils.isPublicReimburseBill(formId)
			|| ErEntityTypeUtils.isPrePayBill(formId)) {
			if (unitId != null && unitId != 0) {
				view.getModel().beginInit();
				view.getModel().setValue("billpayerid" , unitId);
				view.getModel().endInit();
				view.updateView("accountentry");
			}
		} else {
			view.getPageCache().put("headUnit" , String.valueOf(unitId));
		}
	}

	/**
	 * 获取费用参数中的“费用承担单/申请单承担部门使用方式”
	 */
	public static String getCostOrgUseMode(Long companyId) {
		// A missing value defaults to "0"; the parameter is cast to String.
		String useMode = (String) getEMParameter(companyId, "costorgusemode");
		return useMode == null ? "0" : useMode;
	}

	/**
	 * 获取费用参数：费用承担单-成本中心选择范围
	 */
	public static int getCostCenterSelect(Long companyId) {
		// A missing value defaults to 1; otherwise the stored text is parsed as an int.
		Object emParameter = getEMParameter(companyId , "costcenterselectrange");
		if (emParameter != null) {
			return Integer.parseInt(emParameter.toString());
		}
		return 1;
	}

	public static String getTripDateSelectRange(Long companyId) {
		// A missing value defaults to "0"; the parameter is cast to String.
		String range = (String) getEMParameter(companyId, "tripdateselectrange");
		return range == null ? "0" : range;
	}

	/**
	 * 判断指定单据是否存在在途的下游单据
	 * @param sBillType 上游单据唯一标识
	 * @param sBillId 上游单据id
	 * @param downBillInfos 下游单据信息
	 * @return true-有在途下游单据，false-无在途下游单据
	 */
	public static boolean isHasOnWayDownBill(String sBillType,Long sBillId, List<EntityInfo> downBillInfos){
		// Each downstream type is queried for bills whose entry source field equals sBillId and
		// whose billstatus is in that type's status list. The first type with any match returns
		// true, and an empty list returns false.
		for (EntityInfo info : downBillInfos){
			String selectedProperties = String.join(",", "id","billstatus",info.entryName + ".id",info.entryName+"."+info.sourceName);
			QFilter f = new QFilter(info.entryName +"."+info.sourceName,"=",sBillId);
			f.and("billstatus", "in",info.status);
			DynamicObject[] onWayBills = BusinessDataServiceHelper.load(info.entityName, selectedProperties, new QFilter[]{f});
			if (onWayBills != null && onWayBills.length > 0){
				return true;
			}
		}
		// 所有下游单据均未查到在途单据
		return false;
	}
}
