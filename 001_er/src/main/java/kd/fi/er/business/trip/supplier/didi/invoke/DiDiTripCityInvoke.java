/*
 * Links DiDi city ids to local er_city records. process sends a signed GET for the DiDi city list
 * and logs the call with an A or B status. convert matches each DiDi city name against the local
 * cities of one country and writes the DiDi id into didicityid on a unique match. saveInfos hands
 * the changed records to TripCityUtil.saveTripCityData.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang.StringUtils;

public class DiDiTripCityInvoke extends InPutFunctionTemp<JSONObject> {

    private static Log logger = LogFactory.getLog(DiDiTripCityInvoke.class);
    /**
     * These are localized strings. SHI is the suffix that is stripped from DiDi city names, and
     * COUNTRY is the country name a local city must have to become a candidate.
     */
    private String SHI = ResManager.loadKDString("市", "DiDiTripCityInvoke_0", "fi-er-business");
    private String COUNTRY = ResManager.loadKDString("中国", "DiDiTripCityInvoke_1", "fi-er-business");

    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected String function() {
        return "tripCityInvoke";
    }

    @Override
    protected JSONObject process(Map<String, ? extends Object> param) throws TripException {
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        // Unlike the regulation calls, this request signs and sends only client_id, access_token
        // and timestamp, with no company_id.
        String client_id = supplierMap.get("appkey");
        //换取access_token值
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        // A missing token skips the request and returns null, which convert turns into a log
        // message.
        if (access_token == null)
            return null;
        //签名参数Map
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("access_token", access_token);
        signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String signKey = supplierMap.get("reservedfield1");
        String regulationSign = DiDiServiceUtil.genSign(signMap, signKey);
        Map<String, Object> cityparamMap = new HashMap<>();
        cityparamMap.put("client_id", client_id);
        cityparamMap.put("access_token", access_token);
        cityparamMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        cityparamMap.put("sign", regulationSign);
        // 城市列表返回数据
        tripSyncLogParam.setRequesturl(ExternalConstants.DIDIURLMAP.get("cityKey"));
        JSONObject result = HttpServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("cityKey"), cityparamMap, JSONObject.class);
        tripSyncLogParam.setRequestdata(cityparamMap);
        tripSyncLogParam.setResponsedata(result);
        if (Integer.parseInt(String.valueOf(result.get("errno"))) == 0) {
            this.tripSyncLogParam.setStatus("A");
        } else {
            this.tripSyncLogParam.setStatus("B");
        }
        return result;
    }

    @Override
    protected Object convert(JSONObject value) throws TripException {
        if (value == null) {
            tripSyncLogParam.setMessage("商旅集成,获取滴滴城市,返回数据为空.");
            return null;
        }
        List<DynamicObject> tripCityDynamicObjectList = new ArrayList<>();
        String setectProperties = "id,nameen,admindivisionid.name,admindivisionid.country.name,admindivisionid.fullspell,didicityid";
        DynamicObject[] cityObjMaps = BusinessDataServiceHelper.load("er_city", setectProperties, new QFilter[]{});
        // Candidates are local cities whose country name equals COUNTRY and whose division name is
        // non-empty. This also keeps the contains calls below away from null names.
        List<DynamicObject> tripCityObjList = Stream.of(cityObjMaps).filter(city -> COUNTRY.equals(city.getString("admindivisionid.country.name")) && StringUtils.isNotEmpty(city.getString("admindivisionid.name"))).collect(Collectors.toList());
        ArrayList cityArray = (ArrayList) value.get("data");
        for (int i = 0; i < cityArray.size(); i++) {
            List<DynamicObject> tripCityObjListTemp;
            // city_id must arrive as an Integer for the cast, and city_name as a String.
            LinkedHashMap didiCityMap = (LinkedHashMap) cityArray.get(i);
            int cityId = (Integer) didiCityMap.get("city_id");
            String cityName = (String) didiCityMap.get("city_name");
            // A name that ends in SHI has that last character stripped, and it matches any
            // candidate whose division name contains the rest. Other names match any candidate
            // whose division name occurs inside the DiDi name. Example: the DiDi name AB followed
            // by SHI searches for candidates containing AB.
            if (cityName.lastIndexOf(SHI) == cityName.length() - 1) {
                tripCityObjListTemp = tripCityObjList.stream().filter(tripCityObj -> tripCityObj.getString("admindivisionid.name").contains(cityName.substring(0, cityName.length() - 1))).collect(Collectors.toList());
            } else {
                tripCityObjListTemp = tripCityObjList.stream().filter(tripCityObj -> cityName.contains(tripCityObj.getString("admindivisionid.name"))).collect(Collectors.toList());
            }
            // Only a single match is accepted, so zero or several matches leave the DiDi city
            // unlinked. A local city that two DiDi names each match uniquely is added twice and
            // keeps the later id.
            if (tripCityObjListTemp != null && tripCityObjListTemp.size() == 1) {
                DynamicObject cityTemp = tripCityObjListTemp.get(0);
                cityTemp.set("didicityid", cityId);
                tripCityDynamicObjectList.add(cityTemp);
            }
        }
        return tripCityDynamicObjectList;
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        @SuppressWarnings("unchecked")
        List<DynamicObject> tripCityDynamicObjectList = (List<DynamicObject>) infos;
        // The list is passed on as it is, including when it is empty.
        TripCityUtil.saveTripCityData(tripCityDynamicObjectList);
    }
}
