/*
 * Pulls records from a travel-service interface and stores them as entities of a configured
 * business type, with every step driven by the mapping configuration held in params under
 * "fieldmap". querycriteria builds request criteria from the enabled query rows. batpull sends the
 * request, or uses a stored sample response in dev mode, and returns the parsed JSON. filterdata
 * narrows that JSON by the enabled filter rows, fieldmapping turns it into one DynamicObject per
 * record, and saveInfos updates or inserts that list by primary key and server. Each output fits
 * the next step's input. All steps share tripSyncLogParam: on failure they set its status and
 * message and return null or an empty list.
 */
package kd.fi.er.business.trip.v2.function.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @desc 抽象拉取方法处理类
 */
public abstract class AbstractPullInvoke<T> extends LogInvoke {

	private static final Log logger = LogFactory.getLog(AbstractPullInvoke.class);

	/**
	 * @desc 查询条件拼接
	 */
	protected JSONObject querycriteria() {

		// The mapping configuration comes from the inherited params map. Without it, the log is
		// marked "B" and null is returned, so no criteria are built.
		DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
		if(null == fieldmapping){
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01",
					"fi-er-business", new Object[0]));
			return null;
		}
		String number = fieldmapping.getString("number");
		// Each guard puts the mapping number into the message, so the log shows which
		// configuration is incomplete.
		DynamicObjectCollection queryentry = fieldmapping.getDynamicObjectCollection("queryentry");
		if(null == queryentry){
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，查询条件未配置。", "AbstractPushInvoke_02",
					"fi-er-business", new Object[]{number}));
			return null;
		}
		// The function is not used to build criteria, but without it no query is produced.
		DynamicObject dfunction = fieldmapping.getDynamicObject("function");
		if(null == dfunction){
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，星翰对接功能未配置。", "AbstractPullInvoke_09",
					"fi-er-business", new Object[]{number}));
			return null;
		}
		// LinkedHashMap keeps the keys in entry order. A later row with the same queryfield
		// overwrites the value but keeps the first position.
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		for(DynamicObject query: queryentry){
			String querystatus = query.getString("querystatus");
			// Only rows with status "1" are used; statuses "1", "0", "1" give two keys.
			if(!"1".equals(querystatus))
				continue;
			String field = query.getString("queryfield");
			String querypluginvalueext = query.getString("querypluginvalueext"); 
			String querypluginvalue = query.getString("querypluginvalue");
			String queryvalue = query.getString("queryvalue");
			// setFilterValue may throw KDBizException, which leaves this method without returning
			// criteria.
			Object value = setFilterValue(field, querypluginvalueext, querypluginvalue, queryvalue);
			ret.put(field, value);
		}
		
		return JsonHelper.convertMapToJson(ret);
	}

	/**
	 * @desc 批量处理数据拉取
	 * @param param 请求参数对象
	 * @return 响应对象
	 */
	public Object batpull(Object param) {
		
		// The request data is recorded before the null check, so a null param still leaves an
		// empty-string trace in the log.
		tripSyncLogParam.setRequestdata(null == param ? "" : JSON.toJSONString(param));
		
		// backJson stays this empty object if the method is neither "POST" nor "GET".
		JSONObject backJson = new JSONObject();
		if(null == param) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("请求参数为空。", "AbstractPullInvoke_10",
					"fi-er-business", new Object[0]));
			return null;
		}
		
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		if(null == fieldmapping){
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07",
					"fi-er-business", new Object[0]));
			return null;
		}
		String number = fieldmapping.getString("number");
		
		String method = fieldmapping.getString("method");
		// The method is later compared case-sensitively with "POST" and "GET", so a value such as
		// "post" passes this check but sends no request.
		if(null == method || method.isEmpty()) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，字段映射未设置请求方式。", "AbstractPullInvoke_04", 
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		
		String url = fieldmapping.getString("url");
		if(null == url || url.isEmpty()) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，字段映射未设置URL。", "AbstractPullInvoke_13",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return null;
		}

		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		if(null == fieldmapentry){
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，字段映射未设置字段映射分录。", "AbstractPullInvoke_11",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		logger.info("商旅集成，推送，请求参数{}", JSON.toJSONString(param));
		// With the trip_isdev flag on, no HTTP call is made; the mapping's datajson_tag text is
		// logged and parsed as the response, and a null tag is parsed as an empty string.
		if(TripSyncConfigUtil.getBoolean("trip_isdev")) {
			String datajson_tag = fieldmapping.getString("datajson_tag");
			tripSyncLogParam.setResponsedata(datajson_tag);
			backJson = JSON.parseObject(null == datajson_tag ? "" : datajson_tag);
		}else {
			if("POST".equals(method)) {
				try {
					// A request failure stops the whole batch: the message gets the mapping number
					// plus the exception text, status is "B", and null is returned.
					String result = this.httpPost(url, param);
					tripSyncLogParam.setResponsedata(result);
					backJson = JSON.parseObject(result);
				} catch (Exception e) {
					logger.info("商旅集成，商旅字段映射{},接口请求异常：{}", number, ThrowableHelper.toString(e));
					tripSyncLogParam.setMessage(number + ThrowableHelper.toString(e));
					tripSyncLogParam.setStatus("B");
					//当前批量记录有错误，本轮不再处理
					return null;
				}
			}
			if("GET".equals(method)) {
				try {
					// Unlike the POST branch, the GET failure message holds only the exception
					// text.
					String result = this.httpGet(url, param);
					tripSyncLogParam.setResponsedata(result);
					backJson = JSON.parseObject(result);
				} catch (Exception e) {
					logger.info("商旅集成，商旅字段映射{},接口请求异常：{}", number, ThrowableHelper.toString(e));
					tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
					tripSyncLogParam.setStatus("B");
					//当前批量记录有错误，本轮不再处理
					return null;
				}
			}
		}
		//获取返回主键
		String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
		// The primary key is resolved only after the response is logged, so a missing key setting
		// still leaves the response in the log.
		if(null == primarykey){
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		// The getZeroKey form of the primary key is looked for among the keys of the map that
		// convertJsonToMap builds from the response with an empty root prefix.
		String pkey = JsonHelper.getZeroKey(primarykey); 
		Map<String, Object> jsonToMap = new LinkedHashMap<String, Object>();
		JsonHelper.convertJsonToMap(backJson, "", jsonToMap);
		if(!jsonToMap.containsKey(pkey)) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，响应数据内容，不含主键。", "AbstractPullInvoke_14",
					"fi-er-business", new Object[]{number}));
			// A response without the key is marked "A", while the configuration and request
			// failures above set "B".
			tripSyncLogParam.setStatus("A");
			return null;
		}
		
		// The parsed JSON is returned, not the map, so filterdata and fieldmapping receive JSON.
		return backJson;
	}

	public String httpGet(String url, Object param) {
		// param is turned into JSON text and back into a Map, so a bean or a JSONObject becomes
		// key/value pairs for the GET call.
		return HttpServiceHelper.doGet(url, JSON.parseObject(JSON.toJSONString(param), Map.class));
	}

	public String httpPost(String url, Object param) {
		// The POST body is the JSON text of param.
		return HttpServiceHelper.PostData(url, JSON.toJSONString(param));
	}

	/**
	 * @desc 有插件时按插件取值，否则返回查询条件值。
	 * @param field 字段名
	 * @param querypluginvalueext 扩展插件，优先于querypluginvalue
	 * @param querypluginvalue 动态插件
	 * @param queryvalue 查询条件值
	 */
	public Object setFilterValue(String field, String querypluginvalueext, String querypluginvalue, String queryvalue) {
		
		// The extension plugin wins: with ext "A" and plugin "B", "A" is invoked. With both null
		// or empty, queryvalue is returned unchanged.
		if(null != querypluginvalueext && !querypluginvalueext.isEmpty())
			querypluginvalue = querypluginvalueext;
		
		if(null == querypluginvalue || querypluginvalue.isEmpty()) {
			return queryvalue;
		}else {
			logger.info("商旅集成,plugin:{}", querypluginvalue);
			Map<String, Object> map = new HashMap<>(8);
			map.put("jsonfield", field);
			map.put("jsonvalue", queryvalue);
			// The plugin gets the field, the configured value and the whole params map under the
			// keys jsonfield, jsonvalue and params.
			map.put("params", params);
			Object object = TripClassUtil.invokeClass(querypluginvalue, field, map, tripSyncLogParam);
			// The plugin reports failure through tripSyncLogParam; status "B" becomes a
			// KDBizException carrying its message. A status must already be set, since equals is
			// called on it.
			if(tripSyncLogParam.getStatus().equals("B"))
				throw new KDBizException(String.format("%1$s%2$s", 
						ResManager.loadKDString("查询条件-字段映射存在业务异常：", "AbstractPushInvoke_03",
								"fi-er-business", new Object[0]),
						tripSyncLogParam.getMessage()));
			return object;
		}
	}

	/**
	 * @desc 返回数据过滤，json 格式：{"fieldname"："{"status"："1"，"leftbracket"："("，
	 * "rightbracket"：")"，"logic"："and"，"condition"："="，"value"：1}}
	 * @param data json数据
	 */
	protected Object filterdata(Object data) {
		
		// A null input, such as a failed batpull result, is passed on as null.
		if(null == data)
			return null;
		logger.info("字段映射，数据过滤");
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		if(null == fieldmapping){
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07",
					"fi-er-business", new Object[0]));
			return null;
		}
		String number = fieldmapping.getString("number");
		
		DynamicObjectCollection filterentry = fieldmapping.getDynamicObjectCollection("filterentry");
		// With no filter rows, the data is returned unchanged and the primary-key check is
		// skipped.
		if(null == filterentry || filterentry.isEmpty()){
			return data;
		}else{
			DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
			// Missing mapping rows mark "B" but return the data unfiltered, while a missing
			// primary key below returns null.
			if(null == fieldmapentry || fieldmapentry.isEmpty()){
				tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。", "AbstractPullInvoke_11",
						"fi-er-business", new Object[]{number}));
				tripSyncLogParam.setStatus("B");
				return data;
			}
			//获取返回主键
			String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
			if(null == primarykey){
				tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01",
						"fi-er-business", new Object[]{number}));
				tripSyncLogParam.setStatus("B");
				return null;
			}
			String pkey = JsonHelper.getZeroKey(primarykey); 
			//按主键查找
			List<Map<String, String>> filters = new ArrayList<Map<String, String>>();
			Map<String, Object> jsonToMap = new LinkedHashMap<String, Object>();
			JsonHelper.convertJsonToMap(data, "", jsonToMap);
			for(int j = 0; j < filterentry.size(); j++) {
				DynamicObject dynamicObject = filterentry.get(j);
				String filterstatus = dynamicObject.getString("filterstatus");
				if(!"1".equals(filterstatus))
					continue;
				Map<String, String> filter = new HashMap<>(8);
				String filterleftbracket = dynamicObject.getString("filterleftbracket");
				String filterrightbracket = dynamicObject.getString("filterrightbracket");
				String field = dynamicObject.getString("filterfield");
				String filtervalue = dynamicObject.getString("filtervalue");
				String filtercondition = dynamicObject.getString("filtercondition");
				String filterlogic = dynamicObject.getString("filterlogic");
				filter.put("leftbracket", filterleftbracket);
				filter.put("rightbracket", filterrightbracket);
				filter.put("field", field);
				filter.put("value", filtervalue);
				filter.put("condition", filtercondition);
				filter.put("logic", filterlogic);
				filters.add(filter);
			}
			// The data is parsed again from its text into a new JSONObject, which is passed to
			// TripCommonUtil.filter with the map and filters and read back afterwards.
			JSONObject json = JSON.parseObject(data.toString());
			TripCommonUtil.filter(jsonToMap, filters, json);
			// The map is rebuilt from the filtered json, and a new JSONObject built from that map
			// is what gets returned.
			jsonToMap = new LinkedHashMap<String, Object>();
			JsonHelper.convertJsonToMap(json, "", jsonToMap);
			JSONObject j = JsonHelper.convertMapToJson(jsonToMap);
			// If the primary key is gone after filtering, the status is "A" and null is returned,
			// so nothing is mapped.
			if(!jsonToMap.containsKey(pkey)) {
				tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，响应数据过滤后，数据为空。", "AbstractPullInvoke_13",
						"fi-er-business", new Object[]{number}));
				tripSyncLogParam.setStatus("A");
				return null;
			}
			return j;
		}
	}

	/**
	 * @desc 字段映射处理
	 * @param data json数据
	 */
	protected Object fieldmapping(Object data) {
		
		// Null input passes through as null.
		if(null == data)
			return null;
		
		DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
		if(null == fieldmapping){
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07",
					"fi-er-business", new Object[0]));
			// Without a mapping configuration the input is returned as it is, not null.
			return data;
		}
		String number = fieldmapping.getString("number");
		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		if(null == fieldmapentry){
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。", "AbstractPullInvoke_11",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		DynamicObject dfunction = fieldmapping.getDynamicObject("function");
		if(null == dfunction){
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置星瀚对接功能。", "AbstractPullInvoke_02",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		// The function's id selects the entity metadata here; saveInfos selects it by number.
		String function = dfunction.getString("id");
		//获取返回主键
		String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
		if(null == primarykey){
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		//由于对照数据，可能存在多个映射对象节点
		String lastkey = "";
		String pkey = JsonHelper.getZeroKey(primarykey);
		// When pkey contains "]", the text before the last ".[" is kept as lastkey; "data.[0].id"
		// would give "data". lastkey is passed with the current pkey and a field name to
		// JsonHelper.getJkey to form each lookup key in jsonToMap.
		if(pkey.indexOf("]") != -1) {
			lastkey = pkey.substring(0, pkey.lastIndexOf(".["));
		}
		// One entity type serves every record built below and the lookup of each target property
		// type.
		MainEntityType type = EntityMetadataCache.getDataEntityType(function);
		Map<String, Object> jsonToMap = new LinkedHashMap<String, Object>();
		JsonHelper.convertJsonToMap(data, "", jsonToMap);
		List<DynamicObject> relist = new ArrayList<DynamicObject>();
		// This check comes before the loop, so the first pass always starts from a key present in
		// the map.
		if(!jsonToMap.containsKey(pkey)) {
			logger.info("字段映射的数据内容，不含主键:{}", pkey);
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，响应数据内容，不含主键。", "AbstractPullInvoke_14",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		//循环子pkey
		do {
			//任务中止时退出
			if(this.discontinue())
				return null;
			
			// pkValue is reset for each record. Rows are handled in entry order, so a plugin row
			// sees the key value only if the primary-key row comes before it; otherwise it gets
			// "".
			Object pkValue = "";
			// One new object per record, filled row by row.
			DynamicObject dynamicObject = new DynamicObject(type);
			for(DynamicObject fieldmap: fieldmapentry){
				String mapstatus = fieldmap.getString("mapstatus");
				if(!"1".equals(mapstatus))
					continue;
				
				String maptype = fieldmap.getString("maptype");
				String mapdesign = fieldmap.getString("mapdesign");
				String mapsourcefield = fieldmap.getString("mapsourcefield");
				String maptargetfield = fieldmap.getString("maptargetfield");
				Boolean mapprimarykey = fieldmap.getBoolean("mapprimarykey");
				
				// If any of the three ext columns is non-empty, all three ext values replace the
				// base ones, even empty ones. Setting only mapdesignext also replaces maptype and
				// mapsourcefield with their ext values.
				if((null != fieldmap.getString("maptypeext") && !fieldmap.getString("maptypeext").isEmpty())
						|| (null != fieldmap.getString("mapdesignext") && !fieldmap.getString("mapdesignext").isEmpty())
						|| (null != fieldmap.getString("mapsourcefieldext") && !fieldmap.getString("mapsourcefieldext").isEmpty())){
					maptype = fieldmap.getString("maptypeext");
					mapdesign = fieldmap.getString("mapdesignext");
					mapsourcefield = fieldmap.getString("mapsourcefieldext");
				}
				logger.info("商旅字段映射{},商旅集成，字段映射mapsourcefield:{},mapdesign:{},maptype:{}", number, mapsourcefield, mapdesign, maptype);
				
				Object dvalue = null;
				// "1" copies a JSON value, "2" uses mapdesign as a constant, "3" evaluates a
				// formula, "4" calls a plugin and "5" calls TripCommonUtil.invoke. Any other type
				// leaves dvalue null.
				switch(maptype){
					case "1": {
						String field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
						dvalue = jsonToMap.get(field);
						break;
					}
					case "2":
						dvalue = mapdesign;
						break;
					case "3": {
						// Each formula variable is filled with this record's value, so for "a+b"
						// the context holds a and b.
						BOSExpression bosExpression = new BOSExpression(mapdesign);
						Set<String> vars = bosExpression.getVars();
						Map<String, Object> ctx = new HashMap<>(vars.size());
						for(String var:vars){
							String v = JsonHelper.getJkey(lastkey, pkey, var);
							ctx.put(var, jsonToMap.get(v));
						}
						dvalue = FormulaEngine.execExcelFormula(mapdesign, ctx);
						break;
					}
					case "4": {
						Map<String, Object> map = new HashMap<>(8);
						map.put("fieldmap", fieldmap);
						Object jsonvalue = "";
						// Comma-separated source fields are joined with ",": "x,y" with values 1
						// and 2 gives "1,2", and a missing value after the first becomes the text
						// "null".
						if(mapsourcefield.contains(",")){
							String[] msfiles = mapsourcefield.split(",");
							for(int i = 0; i < msfiles.length; i++){
								String msfile = msfiles[i];
								String field = JsonHelper.getJkey(lastkey, pkey, msfile);
								if(i == 0)
									jsonvalue = jsonToMap.get(field);
								else
									jsonvalue = jsonvalue + "," + jsonToMap.get(field);
							}
						}else{
							String field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
							jsonvalue = jsonToMap.get(field);
						}
						map.put("billfield", mapsourcefield);
						map.put("jsonfield", maptargetfield);
						map.put("jsonvalue", jsonvalue);
						// The plugin gets the partly filled dynamicObject, so it can read targets
						// set by earlier rows.
						map.put("pkvalue", pkValue);
						map.put("dynamicObject", dynamicObject);
						map.put("params", this.params);
						dvalue = TripClassUtil.invokeClass(mapdesign, maptargetfield, map, tripSyncLogParam);
						logger.info("商旅集成，字段映射vaule:{}", dvalue);
						// Any status other than "A" ends the whole mapping with an exception,
						// which is stricter than setFilterValue's check for "B".
						if(!tripSyncLogParam.getStatus().equals("A"))
							throw new KDBizException(String.format("%1$s%2$s%3$s%4$s", number, "," , maptargetfield,
									ResManager.loadKDString("商旅字段映射[%s],查询条件-字段映射存在业务异常：", "AbstractPushInvoke_03",
											"fi-er-business", new Object[]{tripSyncLogParam.getMessage()})));
						break;
					}
					case "5": {
						// The target key is the part after the last "." of mapsourcefield:
						// "a.b.name" gives "name". Without a dot it stays empty.
						String targetfield = "";
						if(!mapsourcefield.isEmpty() && mapsourcefield.contains(".")){
							String[] fields = mapsourcefield.split("[\\.]");
							targetfield = fields[fields.length-1];
						}
						Map<String, Object> params  = new HashMap<>();
						// The local params map shadows the field and is passed empty. The result
						// must be a List whose first map has success true and a data array; the
						// first element of that array supplies the value.
						Object list = TripCommonUtil.invoke(null, null, null, mapdesign, params);
						if(null != list && list instanceof List){
							List<Map<String, Object>> ls = (List<Map<String, Object>>)list;
							Map<String, Object> result = ls.get(0);
							if(null != result && (Boolean)result.getOrDefault("success", false)){
								Map<String, Object> re = result;
								Object success = re.get("success");
								Object dataob = re.get("data");
								// Failures in this case set "B" but do not throw. dvalue stays
								// null, so the field gets the type's default below and the record
								// is still built.
								if(null == success || !(success instanceof Boolean) || null == dataob){
									tripSyncLogParam.setMessage(String.format("%1$s%2$s%3$s%4$s%5$s%6$s", 
											number, "," , maptargetfield, 
											ResManager.loadKDString("商旅字段映射按编码获取异常", "AbstractPullInvoke_05",
													"fi-er-business", new Object[0]), " " + ":result:", null == result ? "" : JSON.toJSONString(result)));
									tripSyncLogParam.setStatus("B");
								}else{
									JSONArray jsona = JSON.parseArray(JSON.toJSONString(dataob));
									JSONObject json = jsona.getJSONObject(0);
									logger.info("商旅集成,方案返回:{},获取值key:{},{}",json, maptargetfield, targetfield);
									if(null == json.getString(targetfield) || json.getString(targetfield).isEmpty()){
										tripSyncLogParam.setMessage(String.format("%1$s%2$s%3$s%4$s%5$s%6$s", number, "," , maptargetfield, 
												ResManager.loadKDString("商旅字段映射按编码获取异常", "AbstractPullInvoke_05",
														"fi-er-business", new Object[0]), " " + ":json:", null == json ? "" : JSON.toJSONString(json)));
										tripSyncLogParam.setStatus("B");
									}else{
										dvalue = json.getString(targetfield);
									}
								}
							}else{
								tripSyncLogParam.setMessage(String.format("%1$s%2$s%3$s%4$s%5$s", 
										number, "," , maptargetfield, 
										ResManager.loadKDString("商旅字段映射按编码获取异常", "AbstractPullInvoke_05",
												"fi-er-business", new Object[0]), null == ls ? "" : JSON.toJSONString(ls)));
								tripSyncLogParam.setStatus("B");
							}
						}else{
							logger.info("商旅集成,方案返回数据异常");
							tripSyncLogParam.setMessage(String.format("%1$s%2$s%3$s", 
									number, ResManager.loadKDString("商旅字段映射按编码获取异常", "AbstractPullInvoke_05",
											"fi-er-business", new Object[0]), null == list ? "" : JSON.toJSONString(list)));
							tripSyncLogParam.setStatus("B");
						}
						break;
					}
				}
				// The value is converted by the target property type. Date-time text is parsed as
				// "yyyy-MM-dd HH:mm:ss". Base-data and long fields take "123" as 123L and
				// non-numbers as 0L. Decimals take "abc" as BigDecimal.ZERO. Booleans give "1" for
				// "true" or "1", else "0". Other types keep the text or null.
				DynamicProperty dataTye = TripCommonUtil.getDataTye(type, maptargetfield);
				String v1 = null;
				if(null != dvalue)
					v1 = dvalue.toString();
				Object v = v1;
				if(dataTye instanceof DateTimeProp) {
					if(dvalue != null) {
						if (dvalue instanceof Date) {
							v = (Date) dvalue;
						}else v = TripCommonUtil.strToDate(dvalue.toString(), "yyyy-MM-dd HH:mm:ss");
					}else v = null;
				}
				if(dataTye instanceof BasedataProp) {
					if(dvalue != null && NumberUtils.isCreatable(dvalue.toString())) {
						v = Long.parseLong(dvalue.toString());
					}else v = 0L;
				}
				if(dataTye instanceof DecimalProp) {
					if(dvalue != null && NumberUtils.isCreatable(dvalue.toString())) {
						v = new BigDecimal(dvalue.toString());
					}else v = BigDecimal.ZERO;
				}
				if(dataTye instanceof LongProp) {
					if(dvalue != null && NumberUtils.isCreatable(dvalue.toString())) {
						v = Long.parseLong(dvalue.toString());
					}else v = 0L;
				}
				if(dataTye instanceof BooleanProp){
					if(dvalue != null && ("true".equals(dvalue.toString()) || "1".equals(dvalue.toString())))
						v = "1";
					else v = "0";
				}
				// The converted key value is kept so later plugin rows in this record receive it.
				if(mapprimarykey)
					pkValue = v;
				dynamicObject.set(maptargetfield, v);
			}
			relist.add(dynamicObject);
			// JsonHelper.getAddKey computes the next key from the current one, the map and
			// getPatch. A null or empty result ends the loop, and each pass adds exactly one
			// object.
			pkey = JsonHelper.getAddKey(pkey, jsonToMap, JsonHelper.getPatch(pkey, ""));
		}while(null != pkey && !pkey.isEmpty());
		
		return relist;
	}

	/**
	 * @desc 数据保存
	 * @param infos 数据
	 * @return 保存结果
	 */
	protected List<DynamicObject> saveInfos(Object infos) {		
		
		// Each failure returns a new empty list, not null, so the caller can still iterate.
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		if(null == fieldmapping){
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07",
					"fi-er-business", new Object[0]));
			return new ArrayList<DynamicObject>();
		}
		String number = fieldmapping.getString("number");
		
		DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
		if(null == fieldmapentry){
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。", "AbstractPullInvoke_11",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<DynamicObject>();
		}
		
		DynamicObject server = fieldmapping.getDynamicObject("server");
		if(null == server){
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置服务商。", "AbstractPullInvoke_12",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<DynamicObject>();
		}
		
		// Input that is not a List is only logged; the status is left untouched.
		if(!(infos instanceof List)){
			logger.info("商旅字段映射，字段映射数据类型不匹配。", number);
			return new ArrayList<DynamicObject>();
		}
		DynamicObject dfunction = fieldmapping.getDynamicObject("function");
		if(null == dfunction){
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置星瀚对接功能。", "AbstractPullInvoke_02",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<DynamicObject>();
		}
		
		String function = dfunction.getString("number");
		String primarykey = null;
		// If several enabled rows are flagged as primary, the last one's target field is used.
		for(DynamicObject dynamicObject: fieldmapentry) {
			String mapstatus = dynamicObject.getString("mapstatus");
			if(!"1".equals(mapstatus))
				continue;
			
			String field = dynamicObject.getString("maptargetfield");
			Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
			if(mapprimarykey)
				primarykey = field;
		}
		
		if(null == primarykey) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01",
					"fi-er-business", new Object[]{number}));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<DynamicObject>();
		}
		
		List<DynamicObject> list = (List<DynamicObject>) infos;
		if(list.isEmpty()){
			logger.info("商旅字段映射{}，字段映射数据为空。", number);
			return new ArrayList<DynamicObject>();
		}
		
		// Duplicates by primary key are removed from the passed list itself, keeping the first:
		// keys A, B, A leave A, B.
		Set<String> keys = new HashSet<>(list.size());
		for(Iterator<DynamicObject> iterator = list.iterator(); iterator.hasNext();) {
			DynamicObject dynamicObject = iterator.next();
			if(keys.contains(dynamicObject.getString(primarykey))) {
				iterator.remove();
				continue;
			}
			keys.add(dynamicObject.getString(primarykey));
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(function);
		String tableName = type.getAlias();
		DataEntityPropertyCollection properties = type.getProperties();
		// One id is generated per remaining record and matched by position; ids[i] is used only
		// when record i is inserted.
		long[] ids = DBServiceHelper.genLongIds(tableName, list.size());
		
		// Existing records are loaded where the key is among the incoming keys and server equals
		// the mapping's server number.
		DynamicObject[] dy = ErOrm.load(function, new QFilter[]{new QFilter(primarykey, "in", keys), new QFilter("server", "=", server.getString("number"))});
		List<DynamicObject> saves = new ArrayList<>(list.size());
		for (int i = 0; i < list.size(); i++) {
			DynamicObject dynamicObject = list.get(i);
			if(dy != null && dy.length != 0) {
				Boolean isUpdate = false;
				// The incoming record is matched by string equality of the key, and the first
				// match is updated.
				for(DynamicObject object:dy ) {
					if(null != object.getString(primarykey) && null != dynamicObject.getString(primarykey) 
							&& object.getString(primarykey).equals(dynamicObject.getString(primarykey))) {
						//修改属性
						for (IDataEntityProperty property : properties) {
							String propertyName = property.getName();
							// Skipped are properties in NotCopyField, properties the loaded object
							// lacks, and properties that are null on the incoming record, so nulls
							// never overwrite stored values.
							if(TripCommonUtil.NotCopyField.contains(propertyName))
								continue;
							if(!object.containsProperty(propertyName) || null == dynamicObject.get(propertyName)) {
								continue;
							}
							// Reference properties are set through name plus "_id" with the
							// incoming value. For names ending in "_id" the value is read from the
							// name without it, so "x_id" is read from "x".
							if(object.get(propertyName) instanceof DynamicObject) {
								object.set(propertyName + "_id", dynamicObject.get(propertyName));
							}else {
								object.set(propertyName, dynamicObject.get(propertyName.endsWith("_id") ? propertyName.replace("_id", "") : propertyName));
							}
						}
						logger.info("商旅集成字段映射-修改id:{},primarykey:{}", object.get("id"), dynamicObject.getString(primarykey));
						saves.add(object);
						isUpdate = true;
						break;
					}
				}
				//没有修改的新增
				if(!isUpdate) {
					dynamicObject.set("id", ids[i]);
					saves.add(dynamicObject);
				}
			}else {
				dynamicObject.set("id", ids[i]);
				saves.add(dynamicObject);
			}
		}
		// Updates and inserts are saved in one call. The returned list holds the loaded objects
		// for updates and the incoming ones for inserts.
		SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		return saves;
	}
}
