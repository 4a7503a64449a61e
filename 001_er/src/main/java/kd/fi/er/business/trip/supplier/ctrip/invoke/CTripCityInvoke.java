/*
 * Fetches city lists from two Ctrip endpoints, one for flight base data and one for hotel cities,
 * matches them against the er_city records, and saves the matched records. process posts the
 * authentication payload to the flight endpoint, then adds CountryId 1 and posts to the hotel
 * endpoint, returning both parsed replies under "plane" and "hotel". convert runs flight matching
 * first, because the records it leaves unmatched fill restCityList, which is the only input the
 * hotel matching searches. saveInfos hands the combined list to TripCityUtil. The inherited
 * tripSyncLogParam collects request, response, status and message along the way.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;

import org.apache.commons.lang3.StringUtils;

public class CTripCityInvoke extends InPutFunctionTemp<JSONObject> {

    private static Log logger = LogFactory.getLog(CTripCityInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected String function() {
        return "tripCityInvoke";
    }


    @Override
    protected JSONObject process(Map<String, ?> params) throws TripException {
        JSONObject postJson = new JSONObject();
        postJson.put("Auth", CorpSync.getAuthentification());
        // The log copy drops "Auth", so the credentials are neither written to the info log nor
        // stored as request data in the sync log.
        JSONObject logJson = new JSONObject();
        logJson.putAll(postJson);
        logJson.remove("Auth");
        logger.info("商旅集成,携程获取城市,接口上送数据:" + logJson.toJSONString());
        //请求记录日志
        tripSyncLogParam.setRequesturl("https://corpsz.ctrip.com/flightBaseData/queryCity");
        // Only the flight request and response are recorded in tripSyncLogParam; the hotel call
        // below is not.
        tripSyncLogParam.setRequestdata(logJson);
        String result = HttpServiceHelper.PostData("https://corpsz.ctrip.com/flightBaseData/queryCity", postJson.toJSONString());
        //返回记录日志
        tripSyncLogParam.setResponsedata(result);

        JSONObject planeJson = JSONObject.parseObject(result);

        // The same postJson, still carrying Auth, is reused for the hotel call with CountryId 1
        // added; that is the same value matchPlaneCity treats as the domestic countryID.
        postJson.put("CountryId", 1);
        String hotelStr = HttpServiceHelper.PostData("https://ct.ctrip.com/corpopenapi/HotelCity/GetCountryCityExtend", postJson.toJSONString());
        JSONObject hotelJson = JSONObject.parseObject(hotelStr);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("plane", planeJson);
        jsonObject.put("hotel", hotelJson);
        return jsonObject;
    }

    @Override
    protected Object convert(JSONObject jsonObject) throws TripException {
        // A null input sets the sync message and yields null; the "plane" and "hotel" parts
        // themselves are not null-checked.
        if(jsonObject == null){
            tripSyncLogParam.setMessage("商旅日志集成,获取携程城市返回数据为空.");
            return null;
        }
        JSONArray cropCityJsonArrays = new JSONArray();
        JSONObject planeJson = (JSONObject) jsonObject.get("plane");
        JSONObject hotelJson = (JSONObject) jsonObject.get("hotel");
        // 机场匹配后剩余的系统内城市
        List<DynamicObject> restCityList = Lists.newArrayListWithCapacity(planeJson.size());
        //机场匹配
        List<DynamicObject> cityDynamicObjectList = matchPlaneCity(planeJson, cropCityJsonArrays, restCityList);

        //酒店匹配
        JSONArray cropHotelCityJsonArrays = new JSONArray();
        // Hotel matches are appended after the flight matches, so the returned list holds flight
        // results first.
        cityDynamicObjectList.addAll(matchHotelCity(hotelJson, cropHotelCityJsonArrays, restCityList));

        // An empty result is returned as null rather than as an empty list.
        if (CollectionUtils.isEmpty(cityDynamicObjectList)) {
            return null;
        }

        return cityDynamicObjectList;
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        List<DynamicObject> tripCityDynamicObjectList = (List<DynamicObject>)infos;
        TripCityUtil.saveTripCityData(tripCityDynamicObjectList);
    }


    /**
     * 匹配机场城市
     * @param jsonObject 携程返回的机场城市数据
     * @param cropCityJsonArrays 携程机场城市数组
     * @param restCityList 剩余未匹配的系统内城市
     * @return 匹配成功的城市
     */
    private List<DynamicObject> matchPlaneCity(JSONObject jsonObject,JSONArray cropCityJsonArrays,List<DynamicObject> restCityList){
        logger.info("机场城市开始匹配" + System.currentTimeMillis());
        // The flight reply uses lowercase "status"/"errorCode"; "0" sets sync status A, anything
        // else sets B and returns an empty list without touching restCityList.
        JSONObject jsonStatusObject = jsonObject.getJSONObject("status");
        if(jsonStatusObject.getString("errorCode").equals("0")) {
            tripSyncLogParam.setStatus("A");
            JSONArray currDataArray = jsonObject.getJSONArray("datas");
            if(currDataArray != null){
                cropCityJsonArrays.addAll(currDataArray);
            }
             //需要同步的城市信息
            List<DynamicObject> cityDynamicObjectList = new ArrayList<>();

            //查询所有的城市信息
            String setectProperties = "id,nameen,admindivisionid.country.name,admindivisionid.fullspell,code,cityID,namePinyin";
            // An empty filter array loads every er_city record with the listed properties.
            DynamicObject[] cityObjMaps = BusinessDataServiceHelper.load("er_city", setectProperties, new QFilter[0]);
            List<DynamicObject> cityObjOriList = new ArrayList<>();
            List<DynamicObject> removeList = new ArrayList<>();
            //匹配出来的城市进行移除
            for(Object cityJsonArray:cropCityJsonArrays){
                DynamicObject delEle = null;
                boolean isMatch;
                JSONObject cropCityJsonArray = (JSONObject)cityJsonArray;
                String countryName = cropCityJsonArray.getString("countryName");
                String name = cropCityJsonArray.getString("name");
                String name_En = cropCityJsonArray.getString("name_En");
                //携程英文名的特殊字符单独处理
                String name_EnStr = name_En.replaceAll("[\\pP\\p{Punct}]", "");
                String code = cropCityJsonArray.getString("code");
                Integer cityid = cropCityJsonArray.getInteger("cityID");
                String namepinyin = cropCityJsonArray.getString("namePinyin");
                String countryId = cropCityJsonArray.getString("countryID");
                Integer poiType = cropCityJsonArray.getInteger("poiType");
                for (DynamicObject value : cityObjMaps) {
                    // Stops scanning records once this Ctrip entry has matched one, so each entry
                    // updates at most one record.
                    if(delEle != null){break;};//如果已经匹配上了,剩余的就不需要找了
                    isMatch = false;
                    // Records with no fullspell are never compared and never reach cityObjOriList,
                    // so they cannot end up in restCityList for hotel matching.
                    if (value.getString("admindivisionid.fullspell") != null) {
                        if(!cityObjOriList.contains(value)){
                            cityObjOriList.add(value);
                        }
                        // replaceAll removes these words anywhere in the string, not only at the
                        // end, e.g. "Kansas City" becomes "Kansas".
                        String fullspell = value.getString("admindivisionid.fullspell")
                                .replaceAll(" City", "")
                                .replaceAll(" city", "")
                                .replaceAll(" Area", "")
                                .replaceAll(" area", "")
                                .replaceAll(" County", "")
                                .replaceAll(" county", "")
                                .replaceAll(" District", "")
                                .replaceAll(" district", "");
                        String adminName = value.getString("admindivisionid.name");
                        //去掉末尾的市再进行匹配. 不能使用替换,比如 香港市,南宁市...
                        if (judgeCityName(name)) {
                            name = name.substring(0, name.length() - 1);
                        }
                        if (adminName != null && judgeCityName(adminName)) {
                            adminName = adminName.substring(0, adminName.length() - 1);
                        }
                        String adminCountryName = value.getString("admindivisionid.country.name");
                        //国内
                        if ("1".equals(countryId)) {
                            if (adminCountryName != null && adminName != null && (adminCountryName.equalsIgnoreCase(countryName) || adminCountryName.startsWith(countryName))) {
                                if (adminName.equals(name) && StringUtils.equals("5", String.valueOf(poiType))) {
                                    value.set("code", code);
                                    value.set("cityid", cityid);
                                    value.set("namepinyin", namepinyin);
                                    cityDynamicObjectList.add(value);
                                    isMatch = true;
                                }
                            }
                        }
                        //国外
                        if (!"1".equals(countryId)) {
                            if (adminCountryName != null && adminCountryName.equalsIgnoreCase(countryName)) {
                                if (fullspell.equalsIgnoreCase(name_EnStr) || name.equalsIgnoreCase(adminName)) {
                                    if (StringUtils.equals("5", String.valueOf(poiType))) {
                                        value.set("code", code);
                                        value.set("cityid", cityid);
                                        value.set("namepinyin", namepinyin);
                                        cityDynamicObjectList.add(value);
                                        isMatch = true;
                                    }
                                }
                            }
                        }
                        if(isMatch){
                            removeList.add(value);
                            delEle = value;
                        }
                    }
                }
                // Rebuilds the array on every Ctrip entry, including when nothing matched and
                // delEle is null.
                cityObjMaps = removeArrEle(cityObjMaps,delEle);
            }
            // What remains is every record reached with a fullspell that no Ctrip entry matched;
            // this becomes the hotel-matching input.
            cityObjOriList.removeAll(removeList);
            //剩余城市信息
            restCityList.addAll(cityObjOriList);

            logger.info("机场城市结束匹配" + System.currentTimeMillis() );
            return cityDynamicObjectList;
        }else {
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
    }

    /**
     * 匹配酒店城市
     * @param jsonObject 携程返回的酒店城市数据
     * @param cropHotelCityJsonArrays 携程酒店城市数组
     * @param restCityList 机场匹配后剩余未匹配的系统内城市
     * @return 匹配成功的城市
     */
    private List<DynamicObject> matchHotelCity(JSONObject jsonObject,JSONArray cropHotelCityJsonArrays,List<DynamicObject> restCityList ){
        logger.info("酒店城市开始匹配" +  System.currentTimeMillis());
        // The hotel reply uses capitalised "Status"/"ErrorCode"/"Data"; a non-"0" code returns an
        // empty list and leaves the sync status as the flight step set it.
        JSONObject jsonStatusObject = jsonObject.getJSONObject("Status");
        logger.info("剩余未匹配城市大小"+restCityList.size());
        if(jsonStatusObject.getString("ErrorCode").equals("0")) {
            logger.info("Line 197 代码进入");
            JSONArray currDataArray = jsonObject.getJSONArray("Data");
            if(currDataArray != null){
                cropHotelCityJsonArrays.addAll(currDataArray);
                logger.info("酒店数据大小"+cropHotelCityJsonArrays.size());
            }
            //需要同步的城市信息
            List<DynamicObject> cityDynamicObjectList = new ArrayList<>();
            List<DynamicObject> finalRestCityList = new ArrayList<>();
            // Only remaining records whose country name starts with the CountryName of the first
            // hotel entry are kept, so that one entry decides the country for the whole hotel
            // list.
            if (cropHotelCityJsonArrays != null && cropHotelCityJsonArrays.size() > 0 && (JSONObject) cropHotelCityJsonArrays.get(0) != null) {
                // 只保留与酒店数据同一国家的剩余城市
                finalRestCityList = restCityList.stream().filter(dynamicObject -> dynamicObject.getString("admindivisionid.country.name") != null && dynamicObject.getString("admindivisionid.country.name").startsWith(((JSONObject) cropHotelCityJsonArrays.get(0)).getString("CountryName"))).collect(Collectors.toList());
            }
            if (finalRestCityList.size() > 0) {
                logger.info("Line 212 代码进入"+finalRestCityList.size());
                // Maps trimmed Chinese name to list index; when two records share a name, only the
                // first index is kept, so the later record is never matched.
                HashMap<String,Integer> tmpMap= new HashMap<>(finalRestCityList.size());
                for (int i = 0; i < finalRestCityList.size(); i++) {
                    DynamicObject dynamicObject = finalRestCityList.get(i);
                    String adminName = dynamicObject.getString("admindivisionid.name");
                    if (judgeCityName(adminName)) {
                        adminName = adminName.substring(0, adminName.length() - 1);
                    }
                    //防止有相同的情况
                    if(!tmpMap.containsKey(adminName)){
                        tmpMap.put(adminName,i);
                    }
                }
                for(int i=0;i<cropHotelCityJsonArrays.size();i++) {
                    JSONObject cropCityJsonArray = (JSONObject)cropHotelCityJsonArrays.get(i);
                    String cityName = cropCityJsonArray.getString("CityName");
                    String cityId = cropCityJsonArray.getString("City");
                    String cityEnName = cropCityJsonArray.getString("CityEName");
                    // Hotel names are trimmed with the same suffix rule so that, e.g., 南宁市 finds
                    // the key 南宁.
                    if (cityName != null && judgeCityName(cityName)) {
                        cityName = cityName.substring(0, cityName.length() - 1);
                    }
                    if(tmpMap.containsKey(cityName)){
                        Integer index = tmpMap.get(cityName);
                        if(index < finalRestCityList.size()){
                            DynamicObject dynamicObject = finalRestCityList.get(index);
                            // Hotel matches set cityid from "City" and namepinyin from "CityEName"
                            // but leave code unchanged. Nothing removes a matched record, so
                            // several hotel entries with the same trimmed name add that record
                            // several times.
                            dynamicObject.set("cityid", cityId);
                            dynamicObject.set("namepinyin", cityEnName);
                            cityDynamicObjectList.add(dynamicObject);
                        }
                    }
                }
            }
            logger.info("酒店城市结束匹配" + System.currentTimeMillis());
            return cityDynamicObjectList;
        }else{
            return new ArrayList<>();
        }
    }

    /**
     * True when the name ends with either of the two localized suffixes loaded through ResManager
     * under the CitySuffix keys.
     */
    private static boolean judgeCityName(String cityName){
        return cityName.endsWith(ResManager.loadKDString("市", "CitySuffix_0", "fi-er-business", new Object[0])) ||
                cityName.endsWith(ResManager.loadKDString("自治州", "CitySuffix_4", "fi-er-business", new Object[0]));
    }

    /**
     * Works on a copy: every element equal to delEle is removed from a new list, and a new array
     * is returned while the passed array is left unchanged.
     */
    private DynamicObject[] removeArrEle(DynamicObject[] cityObjMaps,DynamicObject delEle){
        List<DynamicObject> list  =  new ArrayList<DynamicObject>(Arrays.asList(cityObjMaps));
        list.removeAll(Collections.singletonList(delEle));
        cityObjMaps = list.toArray(new DynamicObject[]{});
        return cityObjMaps;
    }
}
