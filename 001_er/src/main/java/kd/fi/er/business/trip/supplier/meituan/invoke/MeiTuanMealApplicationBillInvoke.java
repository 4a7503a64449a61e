/*
 * Sends one meal application bill to the supplier's repast apply sync endpoint and records the
 * outcome in tripSyncLogParam. getInnerData loads the bill by the billId parameter, and convert
 * builds the request JSON through dealBillData. batPushProcess posts that JSON and maps the reply
 * to 200 or 300. convert expects what getInnerData returns and batPushProcess expects convert's
 * result; each treats null as no data, so a missing id or bill ends as 300 without a request.
 */
package kd.fi.er.business.trip.supplier.meituan.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractMealApplicationBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.http.NameValuePair;

/**
 * 美团用餐申请单同步接口
 */
public class MeiTuanMealApplicationBillInvoke extends AbstractMealApplicationBillInvoke {

	private static final Log logger = LogFactory.getLog(MeiTuanMealApplicationBillInvoke.class);

	@Override
	protected String supplier() {
		return Supplier.MEITUAN.name();
	}

	@Override
	protected String function() {
		return "mealApplicationBillInvoke";
	}

	@Override
	protected Object getInnerData() {
		Object billId = this.getParams().get("billId");
		if (Objects.isNull(billId)) {
			return null;
		}
		DynamicObject info = BusinessDataServiceHelper.loadSingle(billId,"er_mealapplication_bill");
		if (info == null) {
			// Status B plus this message record the missing bill; the null info is still returned.
			this.tripSyncLogParam.setStatus("B");
			this.tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("根据用餐申请单id:%s,未找到用餐申请单数据。", "MeiTuanMealApplicationBillInvoke_0", "fi-er-business"), billId));
		} else {
			this.tripSyncLogParam.setBillno(info.getString("billno"));
		}
		return info;
	}

	@Override
	protected Object convert(Object info) {
		if (info == null) {
			return null;
		}
		DynamicObject dataEntity = (DynamicObject) info;
		return dealBillData(dataEntity);
	}

	@Override
	protected String batPushProcess(Object info) {
		if (info == null) {
			logger.info("美团用餐申请单同步,请求报文为空");
			return "300";
		}
		JSONObject requestData = (JSONObject) info;
		String requestUrl = MeiTuanTripUtil.getMeiTuanUrl()+"/repast/apply/sync";
		this.tripSyncLogParam.setRequestdata(info);
		this.tripSyncLogParam.setRequesturl(requestUrl);
		List<NameValuePair> bodyParams = MeiTuanTripUtil.getBodyParams(requestData);
		Map<String, Object> resultMap = HttpServiceHelper.httpPost(requestUrl,bodyParams);
		this.tripSyncLogParam.setResponsedata(resultMap);
		logger.info("商旅集成,美团用餐申请单,requestJson:" + bodyParams + ",responseJson:" +resultMap);
		if (Objects.nonNull(resultMap)) {
			String successCode = "";
			Object status = resultMap.get("status");
			// Any status other than 0, including a missing one read as the text null, fails the
			// whole sync with the reply's msg.
			if (!"0".equals(String.valueOf(status))) {
				successCode = "300";
				this.tripSyncLogParam.setMessage(resultMap.get("msg"));
			} else {
				if (resultMap.containsKey("data") && resultMap.get("data")!= null) {
					List data = (List) resultMap.get("data");
					// successCode is overwritten on each entry, so the last entry decides the
					// result, while the message keeps the reason of the last failing entry. If
					// data is absent, the empty string is returned.
					for (Object obj : data) {
						logger.info("Line 99 数据类型为:"+obj.getClass());
						 // Each entry is cast to LinkedHashMap, so the reply parser must yield
						 // that type for list items or the cast throws.
						 LinkedHashMap<String,Object> json = (LinkedHashMap<String,Object>)obj;
						String result = json.get("result").toString();
						if ("0".equals(result)) {
							successCode = "200";
						} else {
							successCode = "300";
							this.tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("用餐申请单:%1$s,同步失败,失败原因:%2$s", "MeiTuanMealApplicationBillInvoke_2", "fi-er-business"), json.get("outRepastApplyNo"), json.get("msg")));
						}
					}
				}
			}
			return successCode;
		}
		return "300";
	}

	private JSONObject dealBillData(DynamicObject dynamicObject) {
		JSONObject data = new JSONObject();
		data.put("sceneType",dynamicObject.getInt("dinnerscene"));
		data.put("outRepastApplyNo",dynamicObject.getString("billno"));
		JSONObject submitStaffJson = new JSONObject();
		submitStaffJson.put("entStaffNum",dynamicObject.get("applier.number"));
		submitStaffJson.put("name",dynamicObject.getLocaleString("applier.name").getLocaleValue());
		data.put("submitStaff",submitStaffJson);
		Date startDate = dynamicObject.getDate("startdate");
		Date endDate = dynamicObject.getDate("enddate");
		// 默认+1
		endDate = TripCommonUtil.addDayByDate(endDate,1);
		String description = dynamicObject.getString("description");
		// The limit is counted in bytes of the platform default charset; truncateStr then cuts by
		// counting 2 for each multi-byte char and 1 for any other.
		int length = description.getBytes(Charset.defaultCharset()).length;
		if (length > 100) {
			description = truncateStr(description, 100);
		}
		BigDecimal dinnerAmount = dynamicObject.getBigDecimal("dinneramount");
		JSONObject assistantStaffJson = new JSONObject();
		assistantStaffJson.put("entStaffNum",dynamicObject.get("creator.number"));
		assistantStaffJson.put("name",dynamicObject.getLocaleString("creator.name").getLocaleValue());
		JSONArray assistantStaffJsonArray = new JSONArray();
		assistantStaffJsonArray.add(assistantStaffJson);
		data.put("assistantStaffList", assistantStaffJsonArray);

		DynamicObject[] load = BusinessDataServiceHelper.load("er_mealapplication_bill", "internalusers", new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(dynamicObject))});

		JSONArray innerStaffJsonArray = new JSONArray();
		dealInnerStaffs(innerStaffJsonArray,load);
		data.put("innerStaffList",innerStaffJsonArray);

		// The tax number comes from the accounting org resolved from the cost company; invoiceInfo
		// is left out when that org is not found.
		Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(ErCommonUtils.getPk(dynamicObject.get("costcompany")), true);
		DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle("bos_org", "ftaxregnum", new QFilter[]{new QFilter("id", "=", accountOrgId)});
		if (orgInfo != null) {
			JSONObject invoiceJson = new JSONObject();
			invoiceJson.put("taxNum",orgInfo.get("ftaxregnum"));
			data.put("invoiceInfo", invoiceJson);
		}

		JSONArray requestJson = new JSONArray();
		// 申请单有效期
		data.put("startTime",startDate.getTime());
		// Subtracting 1000 ms ends the window one second before the shifted end date. If enddate
		// is midnight of day D and the helper moves it to midnight of D+1, endTime is 23:59:59 on
		// D.
		data.put("endTime",endDate.getTime()-1000);
		data.put("reason", description);
		data.put("limitAmount",dinnerAmount);
		requestJson.add(data);
		JSONObject resJson = new JSONObject();
		// Shared request fields come from MeiTuanTripUtil.delaCommonParams, and the bill is sent
		// as a one-element outRepastApplyList.
		MeiTuanTripUtil.delaCommonParams(resJson,"sync_bill");
		resJson.put("outRepastApplyList",requestJson);
		return resJson;
	}

	/**
	 * Collects the fbasedataid of every internalusers row into a set, so a user listed twice is
	 * sent once. It then loads those users and adds each as entStaffNum plus localised name, in
	 * the order load returns them.
	 */
	private void dealInnerStaffs(JSONArray innerStaffJsonArray,DynamicObject[] load) {
		if (load==null || load.length == 0) {
			return;
		}
		Set<Long> userIdSet = new HashSet<>();
		for (DynamicObject row : load) {
			DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)row.get("internalusers");

			for(DynamicObject dynamicObject : dynamicObjectCollection) {
				Long fbasedataid = ErCommonUtils.getPk(dynamicObject.get("fbasedataid"));
				userIdSet.add(fbasedataid);
			}
		}
		QFilter qFilter = new QFilter("id","in",userIdSet);
		DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user","number,name" , new QFilter[]{qFilter});
		if (userArr==null || userArr.length == 0) {
			return;
		}
		for (int i = 0; i< userArr.length; i++) {
			DynamicObject dynamicObject = userArr[i];
			JSONObject userJson = new JSONObject();
			userJson.put("entStaffNum",dynamicObject.get("number"));
			userJson.put("name",dynamicObject.getLocaleString("name").getLocaleValue());
			innerStaffJsonArray.add(userJson);
		}
	}

	/**
	 * Keeps chars until the weighted count reaches len, with a multi-byte char weighing 2. A
	 * multi-byte char that would overshoot len by one is dropped and the result returned. Example:
	 * with len 3, ab中c counts a as 1 and b as 2, then 中 would make 4, so ab is returned.
	 */
	private String truncateStr(String description, int len) {
		char[] chrArr = description.toCharArray();
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for(char cc : chrArr) {
			if (count >= len) {
				break;
			}
			if (isChinese(cc)) {
				if (count + 1 == len) {
					return sb.toString();
				}
				count +=2;
				sb = sb.append(cc);
			} else {
				count +=1;
				sb = sb.append(cc);
			}
		}
		return sb.toString();
	}

	/**
	 * Treats any char whose default-charset encoding takes more than one byte as wide, so under
	 * UTF-8 accented Latin letters count as wide too.
	 */
	public boolean isChinese(char c) {
		return String.valueOf(c).getBytes().length > 1;
	}
}
