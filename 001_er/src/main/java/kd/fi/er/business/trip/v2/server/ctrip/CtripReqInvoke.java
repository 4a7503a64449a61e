/*
 * Extends the generic push flow for requests in two ways. It records the bill number on the shared
 * sync log parameter before the query criteria are built. It widens the mapped payload so each
 * endorsement list gains a typed copy of its first entry. After the inherited execute finishes, it
 * hands the collected sync log parameters and the call parameters to TripSyncLogUtils.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.v2.function.PushInvoke;

public class CtripReqInvoke extends PushInvoke {

	private static Log logger = LogFactory.getLog(CtripReqInvoke.class);

	@Override
	public Object execute(Map<String, Object> params) {
		// The parent run comes first so that tripSyncLogParamList is filled before it is sent as a
		// sync message.
		Object execute = super.execute(params);
		TripSyncLogUtils.sendReqSyncMsgNew(tripSyncLogParamList,params);
		return execute;
	}

	@Override
	public Object fieldmapping(Object data) {
		// A null mapping result is passed straight back, and a payload with no "request" object is
		// returned unchanged.
		Object t = super.fieldmapping(data);
		if(t == null){return null;}
		// Round-tripping through a JSON string gives a JSONObject that is edited here, whatever
		// type the parent returned.
		JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(t));
		JSONObject request = jsonObject.getJSONObject("request");
		if (request==null) {
			return t;
		}
		JSONArray flightEndorsementDetails = request.getJSONArray("FlightEndorsementDetails");
		if(null != flightEndorsementDetails && !flightEndorsementDetails.isEmpty()){
		// Only the first flight detail is cloned. The string round trip makes a deep copy, so
		// setting ProductType 2 leaves the original entry untouched; one entry becomes two, and
		// the second carries ProductType 2.
		JSONObject f = flightEndorsementDetails.getJSONObject(0);
		JSONObject fc = JSON.parseObject(f.toJSONString());
		fc.put("ProductType",2);
		flightEndorsementDetails.add(fc);
		request.put("FlightEndorsementDetails",flightEndorsementDetails);
		jsonObject.put("request",request);
		}
		JSONArray hotelEndorsementDetails = request.getJSONArray("HotelEndorsementDetails");
		// With no hotel details, the original t is returned when neither list was changed,
		// otherwise the edited jsonObject is returned.
		if(null == hotelEndorsementDetails || hotelEndorsementDetails.isEmpty()){return (null == flightEndorsementDetails || flightEndorsementDetails.isEmpty()) ? t : jsonObject;}
		// This mirrors the flight step for hotels: the first entry is deep-copied, tagged
		// ProductType 4 and appended.
		JSONObject h = hotelEndorsementDetails.getJSONObject(0);
		JSONObject hc = JSON.parseObject(h.toJSONString());
		hc.put("ProductType",4);
		hotelEndorsementDetails.add(hc);
		request.put("HotelEndorsementDetails",hotelEndorsementDetails);
		jsonObject.put("request",request);
		return jsonObject;
	}

	@Override
	protected void setQueryMap(Map query) {
		super.setQueryMap(query);
	}

	/**
	 * 发起查询条件的前置方法
	 */
	@Override
	public Object querycriteria() {
		// Both params and its billno entry must be non-null, or the log parameter keeps whatever
		// bill number it already had.
		if(null!=params&&null!=params.get("billno")){
			tripSyncLogParam.setBillno(params.get("billno").toString());
		}
		return super.querycriteria();
	}
}
