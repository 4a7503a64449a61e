/*
 * Pushes records of a configured entity to an external travel service page by page, driven by a
 * field-mapping configuration read from the inherited params under "fieldmap". querycriteria turns
 * the mapping's query rows into a QFilter and loads one page of records. It keeps the entity id,
 * filter, page index and page size in concurrentHashMap, so a later call on the same instance
 * loads the next page. fieldmapping turns the loaded records into nested JSON, batpush sends that
 * JSON by HTTP GET or POST, and ignoreex post-filters the response. Most problems are recorded on
 * the inherited tripSyncLogParam with status "B".
 */
package kd.fi.er.business.trip.v2.function.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

public abstract class AbstractPushInvoke<T> extends LogInvoke {
	private static Log logger = LogFactory.getLog(AbstractPushInvoke.class);
	/**
	 * Paging state shared between successive querycriteria calls, under the keys "function",
	 * "qall", "pageIndex" and "pageSize"; an existing "pageIndex" entry is what marks a call as a
	 * follow-up page.
	 */
	public Map<String, Object> concurrentHashMap = new ConcurrentHashMap<>();

	/**
	 * Returns a DynamicObject[] page, or null when the mapping is incomplete or the page is empty.
	 * Example: a query row sets pageIndex 0, so the first call loads page 0 and stores 0; the
	 * second call reads 0, stores 1 and loads page 1 with the stored filter and size.
	 */
	public Object querycriteria() {
		// 功能id
		String function = null;
		// 查询条件
		QFilter qall = new QFilter("1", "=", 1);
		// 每页数量
		Integer pageSize = 10;
		// 开始页码、默认0
		Integer pageIndex = 0;
		// 商旅字段映射,主表
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		// 商旅字段映射不存在
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business", new Object[0]));
			return null;
		}
		String number = fieldmapping.getString("number");
		if (null != concurrentHashMap.get("pageIndex")) {
			// 下一页
			pageIndex = Integer.parseInt(concurrentHashMap.getOrDefault("pageIndex", "-1").toString()) + 1;
			concurrentHashMap.put("pageIndex", pageIndex);
			pageSize = Integer.parseInt(concurrentHashMap.getOrDefault("pageSize", "10").toString());
			function = concurrentHashMap.getOrDefault("function", "").toString();
			// 查询条件
			qall = (QFilter) concurrentHashMap.getOrDefault("qall", new QFilter("1", "=", 1));
		} else {
			// 查询条件分录
			DynamicObjectCollection queryentry = fieldmapping.getDynamicObjectCollection("queryentry");
			// 商旅字段映射-查询条件 不存在
			if (null == queryentry) {
				tripSyncLogParam.setStatus("B");
				tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，查询条件未配置。",
						"AbstractPushInvoke_02", "fi-er-business", new Object[] { number }));
				return null;
			}
			DynamicObject dfunction = fieldmapping.getDynamicObject("function");
			if (null == dfunction) {
				tripSyncLogParam.setStatus("B");
				tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，星翰对接功能未配置。",
						"AbstractPullInvoke_09", "fi-er-business", new Object[] { number }));
				return null;
			}
			function = dfunction.getString("id");
			MainEntityType type = MetadataServiceHelper.getDataEntityType(function);
			// Bracket groups: i counts the groups opened so far, bracketMap holds the filter being
			// built for group i under "<i>bracket", and iandMap holds the logic that later joins
			// that group to qall.
			Map<String, QFilter> bracketMap = new HashMap<String, QFilter>(queryentry.size());
			Map<String, String> andMap = new HashMap<String, String>(queryentry.size());
			Map<String, String> iandMap = new HashMap<String, String>(queryentry.size());
			int i = 0;
			for (DynamicObject dynamicObject : queryentry) {

				// Only query rows whose querystatus is "1" take part; the others are skipped
				// before their logic is recorded.
				String querystatus = dynamicObject.getString("querystatus");
				if (!"1".equals(querystatus)) {
					continue;
				}
				// 查询条件
				String querycondition = dynamicObject.getString("querycondition");
				// 查询字段
				String queryfield = dynamicObject.getString("queryfield");
				// 左括号
				String queryleftbracket = dynamicObject.getString("queryleftbracket");
				// 右括号
				String queryrightbracket = dynamicObject.getString("queryrightbracket");
				// and or
				String querylogic = dynamicObject.getString("querylogic");
				// 查询值
				String queryvalue = dynamicObject.getString("queryvalue");

				// and or
				String logic = andMap.getOrDefault("andor", "and");
				// The logic applied to a row is the querylogic of the previous active row, and the
				// first row defaults to "and". Example: rows A (logic "or") and B give qall = A or
				// B. Paging rows also record their logic before they are skipped.
				andMap.put("andor", querylogic);

				// Paging rows only set pageIndex and pageSize and add nothing to the filter.
				if (queryfield.equals("pageIndex")) {
					// 开始页码
					pageIndex = Integer.parseInt(queryvalue);
					concurrentHashMap.put("pageIndex", pageIndex);
					continue;
				}
				if (queryfield.equals("pageSize")) {
					// 每页数量
					pageSize = Integer.parseInt(queryvalue);
					concurrentHashMap.put("pageSize", queryfield);
					continue;
				}
				QFilter q = buildQfilter(queryfield, querycondition, dynamicObject, type);
				// A "(" row seeds a new group with its own filter and saves the incoming logic, so
				// the whole group is joined to qall later as one unit.
				if (queryleftbracket != null && !queryleftbracket.isEmpty() && queryleftbracket.equals("(")) {
					// 左括号
					i++;
					bracketMap.put(i + "bracket", q);
					iandMap.put(i + "andor", logic);
					continue;
				}

				// Inside an open group, the row is merged into the group filter rather than into
				// qall.
				if (null != bracketMap.get(i + "bracket")) {
					QFilter bracket = bracketMap.get(i + "bracket");
					bracket = andorQuery(bracket, logic, q);
					bracketMap.put(i + "bracket", bracket);
				}
				// A ")" row closes the group. Example: rows x, "(" y, ")" z give qall = x [x's
				// logic] (y [y's logic] z). Clearing bracketMap is what lets later rows go back to
				// joining qall directly.
				if (queryrightbracket != null && !queryrightbracket.isEmpty() && queryrightbracket.equals(")")) {
					// 右括号
					QFilter bracket = bracketMap.get(i + "bracket");
					qall = andorQuery(qall, iandMap.get(i + "andor"), bracket);
					bracketMap.clear();
					continue;
				}
				// A row inside a group that does not close it must not also be added to qall.
				if (null != bracketMap.get(i + "bracket")) {
					continue;
				}
				qall = andorQuery(qall, logic, q);
			}
			// A "qall" filter passed in params replaces the whole filter built from the query
			// rows.
			if (params.get("qall") != null) {
				qall = (QFilter) params.get("qall");
			}

			concurrentHashMap.put("function", function);
			concurrentHashMap.put("qall", qall);
			concurrentHashMap.put("pageIndex", pageIndex);
			concurrentHashMap.put("pageSize", pageSize);
		}
		logger.info("商旅集成，AbstractPushInvoke,function:{},qall:{},pageIndex:{},pageSize:{}", function, qall, pageIndex,
				pageSize);
		final DynamicObject[] datas = ErOrm.load("kd.fi.er.business.trip.v2.function.template."
				+ "AbstractPushInvoke.querycriteria", function, new QFilter[] { qall }, null, pageIndex, pageSize);
		// An empty first page is logged as "no data found", while an empty later page clears the
		// message, which ends paging quietly; the status is not changed in either case.
		if (null == datas || datas.length == 0) {
			// 当前页码为0，表示为第一页，若第一页获取不到数据，则赋异常值；
			if (0 == pageIndex) {
				tripSyncLogParam
						.setMessage(String.format("%1$s%2$s", number,
								ResManager.loadKDString("根据查询条件，查询%s，未查询到数据。", "AbstractPushInvoke_04",
										"fi-er-business", new Object[] { function })));
			} else {
				// 非第一页，获取不到数据，则不做日志赋值处理；
				tripSyncLogParam.setMessage("");
			}

			return null;
		} else {
			return datas;
		}
	}

	/**
	 * Resolves the field name for multi-basedata properties, then gets a typed value from
	 * setQueryValue. When buildValue has turned an "is null" or "is not null" condition into
	 * QEmptyValue, the value no longer holds that text, so the condition is rewritten to "=" or
	 * "!=" against the empty value. DateTimeProp keeps the text, so for it the condition stays as
	 * it is.
	 */
	private QFilter buildQfilter(String queryfield, String querycondition, DynamicObject dynamicObject,
			MainEntityType type) {
		queryfield = TripCommonUtil.isMulBasedataProp(type, queryfield);
		Object queryValue = setQueryValue(dynamicObject, type);
		if (!queryValue.toString().contains("is null") && querycondition.contains("is null")) {
			querycondition = "=";
		}
		if (!queryValue.toString().contains("is not null") && querycondition.contains("is not null")) {
			querycondition = "!=";
		}
		return new QFilter(queryfield, querycondition, queryValue);
	}

	/**
	 * Converts one text value to the Java type the property expects. Example: "12.5" on a
	 * DecimalProp becomes BigDecimal 12.5, and "1" on a BooleanProp becomes TRUE. Non-numeric text
	 * on a Long or Basedata property makes Long.parseLong throw NumberFormatException. A null or
	 * unlisted property returns the value unchanged.
	 */
	private Object buildValue(Object queryValue, DynamicProperty property) {
		if (property instanceof TextProp) {

			if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
				return QEmptyValue.value;
			}
			return queryValue;
		} else if (property instanceof DecimalProp) {

			if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
				return QEmptyValue.value;
			}
			return new BigDecimal(queryValue.toString());
		} else if (property instanceof LongProp) {
			if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
				return QEmptyValue.value;
			}
			return Long.parseLong(queryValue.toString());
		} else if (property instanceof BooleanProp) {
			if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
				return QEmptyValue.value;
			}
			// Only "true" and "1" count as true; any other text, for example "yes", gives FALSE.
			if (queryValue.toString().equals("true") || queryValue.toString().equals("1")) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else if (property instanceof ComboProp) {
			if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
				return QEmptyValue.value;
			}
			return queryValue;
		} else if (property instanceof DateTimeProp) {
			// Unlike the other types, null tests on dates return the condition text itself, which
			// buildQfilter then leaves as the condition.
			if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
				return queryValue;
			}
			// Dates must be in the yyyy-MM-dd HH:mm:ss form to be parsed by DateUtils.dateFomat.
			return DateUtils.dateFomat(queryValue.toString(), "yyyy-MM-dd HH:mm:ss");
		} else if (property instanceof BasedataProp) {
			if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
				return QEmptyValue.value;
			}
			return Long.parseLong(queryValue.toString());
		} else {
			return queryValue;
		}
	}

	/**
	 * Combines q into fq in place. A null fq simply takes q, "or" uses or, and any other logic,
	 * null included, uses and.
	 */
	private QFilter andorQuery(QFilter fq, String logic, QFilter q) {
		if (null == fq) {
			fq = q;
			return fq;
		}
		if ("or".equals(logic)) {
			fq.or(q);
		} else {
			fq.and(q);
		}
		return fq;
	}

	/**
	 * Decides where a query row's value comes from. A plugin class in querypluginvalueext takes
	 * precedence over querypluginvalue; with neither set, the row's own queryvalue or condition
	 * text is converted by buildValue.
	 */
	private Object setQueryValue(DynamicObject dynamicObject, DynamicObjectType type) {

		String querypluginvalueext = dynamicObject.getString("querypluginvalueext");
		String querypluginvalue = dynamicObject.getString("querypluginvalue");
		String queryvalue = dynamicObject.getString("queryvalue");
		String querycondition = dynamicObject.getString("querycondition");
		String queryfield = dynamicObject.getString("queryfield");
		queryfield = TripCommonUtil.isMulBasedataProp(type, queryfield);
		DynamicProperty dataTye = TripCommonUtil.getDataTye(type, queryfield);

		if (null != querypluginvalueext && !querypluginvalueext.isEmpty()) {
			querypluginvalue = querypluginvalueext;
		}

		if (null != querypluginvalue && !querypluginvalue.isEmpty()) {

			Map<String, Object> map = new HashMap<>(8);
			map.put("fieldmap", dynamicObject);
			map.put("billfield", queryfield);
			map.put("billvalue", queryvalue);
			map.put("params", params);
			// Subclass hook that can enrich the plugin's input map before the plugin is invoked.
			setQueryMap(map);

			Object object = TripClassUtil.invokeClass(querypluginvalue, queryfield, map, tripSyncLogParam);

			// A plugin that sets status "B" aborts the whole query by throwing, carrying the
			// plugin's message.
			if (tripSyncLogParam.getStatus().equals("B")) {
				throw new KDBizException(String.format("%1$s%2$s",
						ResManager.loadKDString("查询条件-字段映射存在业务异常：", "AbstractPushInvoke_03", "fi-er-business",
								new Object[0]),
						tripSyncLogParam.getMessage()));
			}
			// An "in" condition with a String result is split on commas and each part typed.
			// Example: "1,2,3" on a LongProp becomes [1L, 2L, 3L].
			if ("in".equals(querycondition) && object instanceof String) {
				String[] qvs = object.toString().split(",");
				List<Object> ls = new ArrayList<Object>(qvs.length);
				for (String qv : qvs) {
					ls.add(buildValue(qv, dataTye));
				}
				return ls;
			}
			return object;
		} else if ("in".equals(querycondition)) {
			// Without a plugin, "in" values come from queryvalue split on commas in the same way.
			String[] qvs = queryvalue.split(",");
			List<Object> ls = new ArrayList<Object>(qvs.length);
			for (String qv : qvs) {
				ls.add(buildValue(qv, dataTye));
			}
			return ls;
		} else if ("is null".equals(querycondition) || "is not null".equals(querycondition)) {

			// The condition text itself is passed so that buildValue can turn it into QEmptyValue.
			return buildValue(querycondition, dataTye);
		} else {
			return buildValue(queryvalue, dataTye);
		}
	}

	/**
	 * Called only on the plugin path of setQueryValue, with a map holding fieldmap, billfield,
	 * billvalue and params.
	 */
	protected abstract void setQueryMap(Map<String, Object> map);

	/**
	 * 字段映射
	 * 
	 * @param datas 源单数据
	 */
	public Object fieldmapping(final Object datas) {
		// Expects the DynamicObject[] returned by querycriteria. It flattens every record into
		// path keys of a LinkedHashMap and converts the map to JSON at the end.
		if (null == datas) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("字段映射源单数据为空。", "AbstractPullInvoke_06", "fi-er-business", new Object[0]));
			return null;
		}
		// 商旅字段映射,主表
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		// 商旅字段映射不存在
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam
					.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business", new Object[0]));
			return null;
		}
		String number = fieldmapping.getString("number");

		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		if (null == fieldmapentry) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s],字段映射分录未配置。",
					"AbstractPullInvoke_08", "fi-er-business", new Object[] { number }));
			return null;
		}
		DynamicObject dfunction = fieldmapping.getDynamicObject("function");
		if (null == dfunction) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，星翰对接功能未配置。",
					"AbstractPullInvoke_09", "fi-er-business", new Object[] { number }));
			return null;
		}
		String function = dfunction.getString("id");
		MainEntityType type = EntityMetadataCache.getDataEntityType(function);
		String primarykey = null;
		// The primary key is the maptargetfield of the last active entry flagged mapprimarykey;
		// without one the mapping is rejected.
		for (DynamicObject dynamicObject : fieldmapentry) {
			String mapstatus = dynamicObject.getString("mapstatus");
			if (!"1".equals(mapstatus)) {
				continue;
			}
			String field = dynamicObject.getString("maptargetfield");
			Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
			if (mapprimarykey) {
				primarykey = field;
			}
		}
		if (null == primarykey) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。",
					"AbstractPullInvoke_01", "fi-er-business", new Object[] { number }));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		String lastkey = "";
		// When the zero-indexed key path contains an array, lastkey keeps the path up to and
		// including the last ".[". For a key such as a.[0].b, lastkey is "a.[", which
		// JsonHelper.getKey combines with the record index i so that each record fills its own
		// array element.
		String pkey = JsonHelper.getZeroKey(primarykey);
		if (pkey.indexOf("]") != -1) {
			lastkey = pkey.substring(0, pkey.lastIndexOf(".[") + 2);
		}
		final DynamicObject[] dynamicObjects = (DynamicObject[]) datas;

		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		int i = 0;
		// The builder accumulates across all records, so after each record the log billno holds
		// every billno or number seen so far with the trailing comma dropped. Example: B1 then B2
		// gives "B1,B2".
		StringBuilder billnoBuilder = new StringBuilder();
		for (DynamicObject bill : dynamicObjects) {

			if (bill.getDataEntityType().getProperties().containsKey("billno")) {
				billnoBuilder.append(bill.getString("billno"));
				billnoBuilder.append(",");
			}

			String entityName = bill.getDataEntityType().getName();

			if (bill.getDataEntityType().getProperties().containsKey("number")
					&& !"bos_org_structure".equals(entityName)) {
				billnoBuilder.append(bill.getString("number"));
				billnoBuilder.append(",");
			}

			// Org structure rows carry their number on the referenced org, so the org's number is
			// used instead of the row's own.
			if ("bos_org_structure".equals(entityName)) {
				billnoBuilder.append(bill.getDynamicObject("org").getString("number"));
				billnoBuilder.append(",");
			}
			String billnos = billnoBuilder.toString();
			if (null != billnos && billnos.length() > 0) {
				tripSyncLogParam.setBillno(billnos.substring(0, billnos.length() - 1));
			}
			for (DynamicObject fieldmap : fieldmapentry) {
				// 字段
				String field = fieldmap.getString("maptargetfield");
				String key = field;
				// The key is built before the status check, so inactive entries still cost a key
				// computation but write nothing.
				key = JsonHelper.getKey(lastkey, i, key);
				// 映射状态
				String mapstatus = fieldmap.getString("mapstatus");
				if (!mapstatus.equals("1")) {
					continue;
				}
				// mapstatus=1时，才进行取值替换
				// 映射类型
				String maptype = fieldmap.getString("maptype");
				// 映射设计
				String mapdesign = fieldmap.getString("mapdesign");
				// 映射来源字段 Key
				String mapsourcefield = fieldmap.getString("mapsourcefield");
				// 映射目标字段
				String maptargetfield = fieldmap.getString("maptargetfield");
				// If any of the three ext fields is non-empty, all three ext values replace the
				// base ones, including any ext value that is empty.
				if (null != fieldmap.getString("maptypeext") && !fieldmap.getString("maptypeext").isEmpty()
						|| null != fieldmap.getString("mapdesignext") && !fieldmap.getString("mapdesignext").isEmpty()
						|| null != fieldmap.getString("mapsourcefieldext")
								&& !fieldmap.getString("mapsourcefieldext").isEmpty()) {
					maptype = fieldmap.getString("maptypeext");
					mapdesign = fieldmap.getString("mapdesignext");
					mapsourcefield = fieldmap.getString("mapsourcefieldext");
				}
				logger.info("商旅集成，字段映射key:{},mapsourcefield:{},mapdesign:{},maptype:{}", key, mapsourcefield,
						mapdesign, maptype);
				switch (maptype) {
				// 系统,ER字段取值
				case "1":
					ret.put(key, bill.getString(mapsourcefield));
					break;
				// text 设计即输出
				case "2":
					ret.put(key, mapdesign);
					break;
				// 表达式计算
				case "3":
					// The expression in mapdesign is evaluated with the current bill as the active
					// row of the function's entity.
					final RowDataModel rowModel = new RowDataModel(function, type);
					final ExpressionParameter calcParameter = new ExpressionParameter(mapdesign, rowModel, null);
					// 计算的当前行数据
					calcParameter.setActiveRow(bill);
					ret.put(key, CalcExprParser.getExpressionValue(calcParameter));
					break;
				// 插件取值
				case "4":
					Map<String, Object> map = new HashMap<>(8);
					map.put("bill", bill);
					map.put("fieldmap", fieldmap);
					map.put("billfield", mapsourcefield);
					map.put("jsonfield", maptargetfield);
					map.put("params", this.params);

					Object value = TripClassUtil.invokeClass(mapdesign, maptargetfield, map, tripSyncLogParam);
					logger.info("商旅集成，字段映射vaule:{}", value);
					// Any status other than "A" after the plugin call aborts the whole mapping by
					// throwing.
					if (!tripSyncLogParam.getStatus().equals("A")) {
						throw new KDBizException(String.format("%1$s%2$s%3$s%4$s%5$s", fieldmapping.getString("number"),
								",", maptargetfield,
								ResManager.loadKDString("商旅集成，字段映射存在业务异常：", "AbstractPushInvoke_03", "fi-er-business",
										new Object[0]),
								tripSyncLogParam.getMessage()));
					}
					ret.put(key, value);
					break;
				// 按方案取值
				case "5":

					// The value is read from the scheme result under the last dot segment of the
					// key. Example: key "data.[0].city" reads "city"; a key without a dot reads
					// the empty-string field.
					String targetfield = "";
					if (!key.isEmpty() && key.contains(".")) {
						String[] fields = key.split("\\.");
						targetfield = fields[fields.length - 1];
					}
					Map<String, Object> params = new HashMap<String, Object>();

					// The scheme named in mapdesign is called with an empty params map and is
					// expected to return a list whose first map has success true and a data array.
					Object list = TripCommonUtil.invoke(null, null, null, mapdesign, params);

					if (null != list && list instanceof List) {
						List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
						Map<String, Object> result = ls.get(0);
						if (null != result && (Boolean) result.getOrDefault("success", false)) {
							Map<String, Object> re = result;

							Object success = re.get("success");
							Object data = re.get("data");
							if (null != success && success instanceof Boolean && null != data) {
								JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
								JSONObject json = jsona.getJSONObject(0);

								logger.info("商旅集成,方案返回:{},获取值key:{},{}", json, key, targetfield);
								// A missing or empty value marks the log "B" but does not stop the
								// loop; the key is simply left out of the output.
								if (null == json.getString(targetfield) || json.getString(targetfield).isEmpty()) {
									tripSyncLogParam
											.setMessage(String.format("%1$s%2$s%3$s%4$s%5$s%6$s",
													fieldmapping.getString("number"), ",", maptargetfield,
													ResManager.loadKDString("商旅字段映射按编码获取异常", "AbstractPullInvoke_05",
															"fi-er-business", new Object[0]),
													" :json:", null == json ? "" : JSON.toJSONString(json)));
									tripSyncLogParam.setStatus("B");
								} else {
									ret.put(key, json.getString(targetfield));
								}
							} else {
								tripSyncLogParam.setMessage(
										String.format("%1$s%2$s%3$s%4$s%5$s%6$s", fieldmapping.getString("number"), ",",
												maptargetfield,
												ResManager.loadKDString("商旅字段映射按编码获取异常", "AbstractPullInvoke_05",
														"fi-er-business", new Object[0]),
												" :result:", null == result ? "" : JSON.toJSONString(result)));
								tripSyncLogParam.setStatus("B");
							}
						} else {
							tripSyncLogParam.setMessage(String.format("%1$s%2$s%3$s%4$s%5$s",
									fieldmapping.getString("number"), ",", maptargetfield,
									ResManager.loadKDString("商旅字段映射按编码获取异常", "AbstractPullInvoke_05", "fi-er-business",
											new Object[0]),
									null == ls ? "" : JSON.toJSONString(ls)));
							tripSyncLogParam.setStatus("B");
						}
					} else {
						logger.info("商旅集成,方案返回数据异常");
						tripSyncLogParam.setMessage(String.format("%1$s%2$s%3$s%4$s%5$s",
								fieldmapping.getString("number"), ",", maptargetfield,
								ResManager.loadKDString("商旅字段映射按编码获取异常", "AbstractPullInvoke_05", "fi-er-business",
										new Object[0]),
								null == list ? "" : JSON.toJSONString(list)));
						tripSyncLogParam.setStatus("B");
					}
					break;
				default:
					break;
				}
			}
			// Advances the array index used by JsonHelper.getKey so the next record maps into the
			// next element.
			i++;
		}

		return JsonHelper.convertMapToJson(ret);
	}

	/**
	 * 批量推送数据至商旅
	 * 
	 * @param requestData 请求参数
	 */
	public Object batpush(final Object requestData) {

		// The request data is logged before the null check so that even a failed call records what
		// was sent. Returns the parsed response, or null on missing config or a request failure.
		tripSyncLogParam.setRequestdata(null == requestData ? "" : JSON.toJSONString(requestData));
		JSONObject backJson = new JSONObject();
		if (null == requestData) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam
					.setMessage(ResManager.loadKDString("请求参数为空。", "AbstractPullInvoke_10", "fi-er-business", new Object[0]));
			return null;
		}
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam
					.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business", new Object[0]));
			return null;
		}
		String number = fieldmapping.getString("number");
		String method = fieldmapping.getString("method");
		if (null != method && !method.isEmpty()) {
			String url = fieldmapping.getString("url");

			if (null != url && !url.isEmpty()) {

				logger.info("商旅集成，推送，请求参数{}", JSON.toJSONString(requestData));
				// 如果是测试
				if (TripSyncConfigUtil.getBoolean("trip_isdev")) {
					String datajson_tag = fieldmapping.getString("datajson_tag");
					tripSyncLogParam.setResponsedata(datajson_tag);
					backJson = JSON.parseObject(null == datajson_tag ? "" : datajson_tag);
				} else {

					// The method must match "POST" or "GET" exactly; any other non-empty value
					// sends nothing and returns the empty backJson.
					if ("POST".equals(method)) {
						try {
							String result = this.httpPost(url, requestData);
							tripSyncLogParam.setResponsedata(result);
							backJson = JSON.parseObject(result);
						} catch (Exception e) {
							logger.info("商旅集成，接口请求异常：{}", ThrowableHelper.toString(e));
							tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
							tripSyncLogParam.setStatus("B");
							return null;
						}
					}
					if ("GET".equals(method)) {
						try {
							String result = this.httpGet(url, requestData);
							tripSyncLogParam.setResponsedata(result);
							backJson = JSON.parseObject(result);
						} catch (Exception e) {
							logger.info("商旅集成，接口请求异常：{}", ThrowableHelper.toString(e));
							tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
							tripSyncLogParam.setStatus("B");
							return null;
						}

					}
				}
			} else {
				tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s],字段映射未设置URL。",
						"AbstractPullInvoke_13", "fi-er-business", new Object[] { number }));
				tripSyncLogParam.setStatus("B");
				return null;
			}
		} else {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，字段映射未设置请求方式。",
					"AbstractPullInvoke_04", "fi-er-business", new Object[] { number }));
			tripSyncLogParam.setStatus("B");
			return null;

		}

		return backJson;
	}

	/**
	 * Round-trips the request through JSON text to get a Map of parameters for the GET call.
	 */
	public String httpGet(String url, Object requestData) {

		return HttpServiceHelper.doGet(url, JSON.parseObject(JSON.toJSONString(requestData), Map.class));
	}

	/**
	 * Sends the request as a JSONObject body, produced by re-parsing its JSON text.
	 */
	public String httpPost(String url, Object requestData) {

		return HttpServiceHelper.httpPost(url, JSON.parseObject(JSON.toJSONString(requestData)));
	}

	/**
	 * 响应后置处理
	 * 
	 * @param result
	 * @return 
	 */
	public JSONObject ignoreex(final Object result) {

		// Only JSONObject results are processed. Without a mapping or ignoreexentry, a copy of the
		// result is returned unchanged.
		if (null == result) {
			return null;
		}
		if (!(result instanceof JSONObject)) {
			return null;
		}
		// 商旅字段映射,主表
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");

		if (null == fieldmapping) {

			return JSON.parseObject(JSON.toJSONString(result));
		}
		DynamicObjectCollection ignoreexentry = fieldmapping.getDynamicObjectCollection("ignoreexentry");
		if (null == ignoreexentry) {
			return JSON.parseObject(JSON.toJSONString(result));
		}
		List<Map<String, String>> filters = new ArrayList<Map<String, String>>();
		Map<String, Object> jsonToMap = new LinkedHashMap<String, Object>();
		JsonHelper.convertJsonToMap(result, "", jsonToMap);
		for (int j = 0; j < ignoreexentry.size(); j++) {
			DynamicObject dynamicObject = ignoreexentry.get(j);
			String exstatus = dynamicObject.getString("exstatus");
			// Each active entry adds a condition "exfield != exnumber", joined with "or", to the
			// filters passed to TripCommonUtil.filter.
			if ("1".equals(exstatus)) {
				Map<String, String> filter = new HashMap<>(8);
				String exfield = dynamicObject.getString("exfield");
				String exnumber = dynamicObject.getString("exnumber");
				filter.put("field", exfield);// jsonKey
				filter.put("condition", "!=");
				filter.put("value", exnumber);
				filter.put("logic", "or");
				filters.add(filter);
			}
		}
		// The filter works on a fresh JSONObject parsed from the result's text, together with the
		// flattened original.
		JSONObject json = JSON.parseObject(result.toString());
		TripCommonUtil.filter(jsonToMap, filters, json);

		// The output is rebuilt from json after the filter call, so any change the filter makes to
		// json is what is returned.
		jsonToMap = new LinkedHashMap<String, Object>();
		JsonHelper.convertJsonToMap(json, "", jsonToMap);
		return JsonHelper.convertMapToJson(jsonToMap);
	}
}
