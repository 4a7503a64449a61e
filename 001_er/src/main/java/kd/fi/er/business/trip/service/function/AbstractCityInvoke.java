/*
 * Fetches a travel supplier's country list and per-country city data, then writes the supplier's
 * city ids into the fullcityid field of local er_city records. process picks the country ids,
 * either every country or only the one named China, depending on the "all" parameter. It then
 * posts one city request per country from a thread pool, paced by the getToken token bucket, and
 * keys each reply by "countryId#countryName". convert flattens the prefecture-level city lists
 * into tuples, and cityMatch matches them in parallel against all er_city rows, using name and
 * spelling indexes built once by dealRestMatchDatas. saveInfos persists the list of matched rows
 * that convert returns.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;

/**
 * 处理获取城市以及城市所在国家ID逻辑
 *
 */
public abstract class AbstractCityInvoke extends InPutFunctionTemp<JSONObject> {
    private static Log logger = LogFactory.getLog(AbstractCityInvoke.class);
    @Override
    protected JSONObject process(Map<String, ?> params) {
        // 获取认证信息
        JSONObject postJson = new JSONObject();
        // The base request body holds only the authentication object. Every per-country city
        // request later copies it and adds its own countryId.
        postJson.put("Auth",CorpSync.getAuthentification());
        // A copy without "Auth" goes to the log and the sync-log record, so the credential is kept
        // out of both, while the request itself still carries it.
        JSONObject logJson = new JSONObject();
        logJson.putAll(postJson);
        logJson.remove("Auth");
        logger.info("商旅集成,携程获取国家,接口上送数据:"+logJson.toJSONString());
        tripSyncLogParam.setRequesturl("https://ct.ctrip.com/switchAPI/basedata/v2/getcountry");
        tripSyncLogParam.setRequestdata(logJson);
        // The real request sends postJson, which still includes Auth. The result may be null or
        // non-JSON, and dealCountryJson handles both as "no countries".
        String result = HttpServiceHelper.PostData("https://ct.ctrip.com/switchAPI/basedata/v2/getcountry", postJson.toJSONString());
        // "all" must be present in params. The text "false" selects only the country matched by
        // name, and "true" selects every country. Any other value leaves the id list empty, so
        // "data" ends up as an empty map.
        String flag = params.get("all").toString();//只同步中国，flag=false
        // 国家id和国家名称映射
        Map<Integer, String> countryIdAndNameMap = Maps.newHashMapWithExpectedSize(16);
        // 处理国家id
        List<Integer> countryIdList = dealCountryJson(JSONObject.parseObject(result), flag, countryIdAndNameMap);
        // The raw country response is recorded after parsing, so this log entry shows what the id
        // selection was based on.
        tripSyncLogParam.setResponsedata(result);
        // eg.{"countryId": 4, "name": "泰国"}
        JSONObject jsonObject = new JSONObject();
        // The map put under "data" goes from "countryId#countryName" to the raw city response for
        // that country. convert reads it back under the same key and casts it to this map type.
        jsonObject.put("data", queryCountryCityInfoNew(postJson, countryIdList, countryIdAndNameMap));
        return jsonObject;
    }
    /**
     * 根据国家id查询每个国家的城市信息
     * @param postJson 获取城市基础信息参数,其中一个参数是countryId:国家id
     * @param countryIdList 国家id
     * @param countryIdAndNameMap 国家id和国家名称映射
     * @return 根据国家id查询出的返回值
     */
    private Map<String, JSONObject> queryCountryCityInfo(JSONObject postJson, List<Integer> countryIdList,
                                                         Map<Integer, String> countryIdAndNameMap) {
        if (CollectionUtils.isEmpty(countryIdList)) {
            return new HashMap<>();
        }
        logger.info("countryIdList{}", countryIdList);
        Map<String, JSONObject> countryCityInfo = Maps.newHashMapWithExpectedSize(countryIdList.size());
        // 添加线程池处理
        int cpus = Runtime.getRuntime().availableProcessors();
        int fixedThreads = cpus << 1;
        ThreadPool executorService = ThreadPools.newFixedThreadPool("queryCountryCityInfo",fixedThreads);
        try {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            int tmpCountryIdIndex = countryIdList.size();
            // 在单独线程中查询并填充countryCityInfo
            ThreadPools.executeOnce("", new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < tmpCountryIdIndex; i++) {
                            int countryId = countryIdList.get(i);
                            long requestStartTime = System.currentTimeMillis();
                            List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(1);
                            //每次需要重新new一下,不然会对应错误数据
                            JSONObject newPostJson = new JSONObject();
                            newPostJson.putAll(postJson);
                            TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(),
                                    supplier(),function());
                            newPostJson.put("countryId", countryId);
                            tripSyncLogParam.setRequesturl("https://ct.ctrip.com/switchapi/basedata/v2/queryAllPOIInfo");
                            tripSyncLogParam.setRequestdata(newPostJson);
                            String result = HttpServiceHelper.PostData("https://ct.ctrip.com/switchapi/basedata/v2/queryAllPOIInfo", newPostJson.toJSONString());
                            tripSyncLogParam.setResponsedata(result);
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            if (jsonObject != null && jsonObject.getJSONObject("status").getString("errorCode").equals("20000")) {
                                //注意，这里put进去呢，原本的顺序都不对了
                                countryCityInfo.put(countryId + "#" + countryIdAndNameMap.get(countryId), jsonObject);
                                // 正常数据保存日志
                                logLists.add(tripSyncLogParam);
                                TripSyncLogUtils.saveErrorLog(logLists);
                                long requestEndTime = System.currentTimeMillis();
                                logger.info("request usedtime{}",requestEndTime - requestStartTime);
                            } else {
                                // 错误数据标记状态
                                tripSyncLogParam.setStatus("B");// 错误
                                tripSyncLogParam.setMessage("商旅日志集成,获取携程城市返回数据错误.");
                                logLists.add(tripSyncLogParam);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("execute request sub thread error",e);
                    } finally {
                        countDownLatch.countDown();
                    }
                }
            });
            countDownLatch.await();
        } catch (Exception e) {
            logger.error("execute thread error",e);
        } finally {
            executorService.close();
        }
        logger.info("convert data size{}",countryCityInfo.size());
        return countryCityInfo;
    }
    /**
     * 处理国家
     * @param countryJson 调用携程接口查询国家返回数据
     * @return 处理结果
     */
    private List<Integer> dealCountryJson(JSONObject countryJson, String flag, Map<Integer, String> countryIdAndNameMap) {
        // fastjson returns null when the response is null or empty. That case and a missing
        // countryList both give an empty list, which makes the later city query return an empty
        // map.
        if (countryJson == null) {
            return new ArrayList<>();
        }
        // Sized from the number of top-level keys in the response, not from the country count. It
        // is only a starting capacity.
        List<Integer> resultList = Lists.newArrayListWithCapacity(countryJson.size());
        JSONArray countryList = countryJson.getJSONArray("countryList");
        if (countryList == null) {
            return new ArrayList<>();
        }
        int size = countryList.size();
        // Every entry is scanned, and an entry matches if its name equals the localized "中国" text
        // or its enName equals "china" in any case. If several match, the last one wins. If none
        // matches, the list holds 0 and the name map has no entry for 0.
        if (flag.equals("false")){//只同步中国
            int chinaCountryId = 0;
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = countryList.getJSONObject(i);
                // loadKDString returns the resource text for key AbstractCityInvoke_1 in the
                // current language, falling back to the given Chinese text. The match therefore
                // follows the active locale.
                if(ResManager.loadKDString("中国","AbstractCityInvoke_1","fi-er-business",new Object[0]).equals(jsonObject.get("name"))
                        || "china".equalsIgnoreCase(jsonObject.getString("enName"))) {
                    chinaCountryId = jsonObject.getIntValue("countryId");
                    countryIdAndNameMap.put(chinaCountryId, jsonObject.getString("name"));
                }
            }
            resultList.add(chinaCountryId);
        } else if (flag.equals("true")) {//同步全球
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = countryList.getJSONObject(i);
                int countryId = jsonObject.getIntValue("countryId");
                resultList.add(countryId);
                countryIdAndNameMap.put(countryId, jsonObject.getString("name"));
            }
        }
        return resultList;
    }

    /**
     * 保存携程城市
     * @param infos 保存参数
     * @throws TripException 异常
     */
    @Override
    protected void saveInfos(Object infos) throws TripException {
        // Wall-clock timestamps before and after the save let the log show how long persisting
        // took.
        logger.info("statrt time{}",System.currentTimeMillis());
        // Unchecked cast. infos is expected to be the List<DynamicObject> that cityMatch returns
        // through convert.
        List<DynamicObject> tripCityDynamicObjectList = (List<DynamicObject>)infos;
        logger.info("saveInfos{}",tripCityDynamicObjectList.size());
        TripCityUtil.saveTripCityData(tripCityDynamicObjectList);
        logger.info("end time{}",System.currentTimeMillis());
    }

    /**
     * 组装城市和国家
     * @param jsonObject 查询城市返回的数据
     * @return 组装后的数据
     */
    @Override
    protected Object convert(JSONObject jsonObject) {
        // null when the map from process has no "data" entry. convert then returns null instead of
        // a list.
        Object data = jsonObject.get("data");
        if(data == null) {
            logger.info("convert data is null");
            return null;
        }
        // 组装现在数据返回(该类型一定非空)
        Map<String, JSONObject> jsonData = (Map<String, JSONObject>)data;
        logger.info("jsonData keySet {}",jsonData.keySet());
        // Collects tuples from all countries, while datas below holds one country's tuples before
        // they are appended here.
        List<FourTuple<Integer, String, String, String>> resultDatas = Lists.newArrayListWithCapacity(jsonData.size());
        Set<Map.Entry<String, JSONObject>> entries = jsonData.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            List<FourTuple<Integer, String, String, String>> datas = Lists.newArrayListWithCapacity(jsonData.size());
            // key=countryId#name
            JSONObject json = entry.getValue();
            // 国家id和国家name
            String countryIdAndName = entry.getKey();
            // eg.dataList
            JSONArray dataList = json.getJSONArray("dataList");
            if (dataList == null) {
                continue;
            }
            int size = dataList.size();
            for (int i = 0; i < size; i++) {
                JSONObject innerJson = dataList.getJSONObject(i);
                // eg.
                // 区+州 : hmtProvinceLevelCityInfoList, cuProvinceLevelCityInfoList
                // 大都市 : cuCityLevelCityInfoList
                // 特别行政区 : cuSARegionInfoList
                // 直辖市 : hmtMunicipalityList,
                // 市+州 : prefectureLevelCityInfoList
                JSONArray prefectureLevelCityInfoList = innerJson.getJSONArray("prefectureLevelCityInfoList");
                // Only the prefecture-level array is read from each dataList entry.
                // convertDetailJson calls size() on it, so every entry must carry that key.
                convertDetailJson(prefectureLevelCityInfoList, datas, countryIdAndName);
            }
            logger.info("datas size {}countryid{}",datas.size(),countryIdAndName);
            resultDatas.addAll(datas);
        }
        logger.info("need match datas size {}",resultDatas.size());
        // Matching works on the flat tuple list. The per-country grouping is kept only through the
        // "countryId#name" string in each tuple's fourth field.
        return cityMatch(resultDatas);
    }

    /**
     * 匹配数据
     * @param datas 待匹配数据
     * @return 匹配后需要更新的城市对象
     */
    private List<DynamicObject> cityMatch(List<FourTuple<Integer, String, String, String>> datas) {
        // Lists.partition returns consecutive views of at most 500 tuples. For 1,234 tuples that
        // gives 3 batches of 500, 500 and 234, and the latch below counts to 3.
        List<List<FourTuple<Integer, String, String, String>>> partitionList = Lists.partition(datas, 500);
        int cpus = Runtime.getRuntime().availableProcessors();
        // One thread more than the number of processors.
        int fixedThreads =  cpus + 1;
        logger.info("current thread nums {}",fixedThreads);
        ThreadPool executorService = ThreadPools.newFixedThreadPool("tripCityMatch", fixedThreads);
        String setectProperties = "id,nameen,admindivisionid.country.name,admindivisionid.fullspell,code,cityID,namePinyin,fullcityid";
        // Loads every er_city row, since an empty filter array applies no condition. All batches
        // match against this one snapshot.
        DynamicObject[] cityObjMaps = BusinessDataServiceHelper.load("er_city", setectProperties, new QFilter[0]);
        // 多个线程并发添加匹配结果
        List<DynamicObject> allDatas = Collections.synchronizedList(Lists.newArrayListWithCapacity(1));
        try {
            // ΔΔΔ 记录城市全拼(小写),如果在此集合中的就需要进行精准匹配
            HashSet<String> countryFullSpellSet = Sets.newHashSetWithExpectedSize(16);
            // ΔΔΔ 记录全拼的正向map(non-china)
            Map<String, List<Integer>> fullSpellAndIndexMap = Maps.newHashMapWithExpectedSize(16);
            // ΔΔΔ 记录中文名称与索引的map(just china).
            Map<String, List<Integer>> adminNameAndIndexMap = Maps.newHashMapWithExpectedSize(16);
            long startTime = System.currentTimeMillis();
            // The index maps and the tuple list are filled here on the calling thread, before any
            // worker starts. The workers then only read them.
            List<FourTuple<String, String, DynamicObject, String>> needCycleDatas = dealRestMatchDatas(cityObjMaps, countryFullSpellSet, fullSpellAndIndexMap, adminNameAndIndexMap);
            long endTime = System.currentTimeMillis();
            logger.info("dealRestMatchDatas usedtime{}",endTime - startTime);
            int size = partitionList.size();
            CountDownLatch countDownLatch = new CountDownLatch(size);
            logger.info("partitionList size {}",size);
            // The caller's request context is captured here and passed to execute, so each batch
            // runs under the same context.
            RequestContext context = RequestContext.get();
            for (int i = 0; i < size; i++) {
                int finalI = i;
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long startTime = System.currentTimeMillis();
                            List<FourTuple<Integer, String, String, String>> fourTuples = partitionList.get(finalI);
                            long matchStartTime = System.currentTimeMillis();
                            // Each batch is matched on its own. Matched rows are DynamicObjects
                            // shared with needCycleDatas, and their fullcityid is set during
                            // matching.
                            List<DynamicObject> dynamicObjects = finalCityMatch(fourTuples,needCycleDatas,fullSpellAndIndexMap,countryFullSpellSet,adminNameAndIndexMap);
                            if (allDatas != null && CollectionUtils.isNotEmpty(dynamicObjects)) {
                                allDatas.addAll(dynamicObjects);
                            }
                            long matchEndTime = System.currentTimeMillis();
                            logger.info("currentThread{} match usedtime{}",Thread.currentThread().getName(),matchEndTime - matchStartTime);
                            long endTime = System.currentTimeMillis();
                            logger.info("currentThread{} usedtime{}",Thread.currentThread().getName(),endTime - startTime);
                        } catch (Exception e) {
                            logger.error("execute match sub thread error",e);
                        } finally {
                            // Counting down in finally means await returns even when a batch
                            // throws. A failed batch simply adds nothing.
                            countDownLatch.countDown();
                        }
                    }
                },context);
            }
            // Blocks until every batch has counted down. The pool is closed in finally whether or
            // not waiting succeeded.
            countDownLatch.await();
        } catch (Exception e) {
            logger.error("Line 274 cityMatch error",e);
        } finally {
            executorService.close();
        }
        logger.info("need update datas{}",allDatas.size());
        return allDatas;
    }

    /**
     * 最终匹配逻辑
     * @param fourTuples 携程城市代码和城市名称
     * @param needCycleDatas 商旅待匹配数据
     * @param fullSpellAndIndexMap 带匹配数据映射关系
     * @param countryFullSpellSet 全拼数据集合
     * @param adminNameAndIndexMap 待匹配中文
     * @return 最终更新的对象
     */
    private List<DynamicObject> finalCityMatch(List<FourTuple<Integer, String, String, String>> fourTuples,
                                               List<FourTuple<String, String, DynamicObject, String>> needCycleDatas,Map<String, List<Integer>> fullSpellAndIndexMap,
                                               HashSet<String> countryFullSpellSet, Map<String, List<Integer>> adminNameAndIndexMap) {
        // Collects the er_city rows matched by this batch.
        List<DynamicObject> cityDynamicObjectList = new ArrayList<>();
        try {
            int size = fourTuples.size();
            for (int i = 0; i < size; i++) {
                FourTuple<Integer, String , String , String> fourTuple = fourTuples.get(i);
                String countryIdAndCountryName = fourTuple.four;
                // The fourth field has the form "countryId#countryName", as built in
                // batchPostRequest. For example, "4#泰国" gives id 4 and name "泰国".
                String[] split = countryIdAndCountryName.split("#");
                String countryIdStr = split[0];
                String countryName = split[1];
                // parseInt throws on a malformed id. The catch below sits outside the loop, so one
                // bad tuple ends the rest of this batch, and the rows matched so far are still
                // returned.
                int countryId = Integer.parseInt(countryIdStr);
                // countryId 1 is matched by Chinese city name through matchChinaCityData. Every
                // other id is matched by lowercased English spelling.
                if (countryId == 1) {
                    matchChinaCityData(fourTuple, needCycleDatas, adminNameAndIndexMap, countryName, cityDynamicObjectList);
                } else {
                    //非中国匹配
                    String cityEnName = fourTuple.third;
                    String cityEnNameLowerCase = cityEnName.toLowerCase();
                    // countryFullSpellSet holds the lowercase spellings of all er_city rows, while
                    // fullSpellAndIndexMap holds only rows whose country name does not start with
                    // "中国". A spelling found only on domestic rows passes the first check and is
                    // dropped by the second.
                    if (countryFullSpellSet.contains(cityEnNameLowerCase)) {
                        // 根据fullspell查询出值
                        if (fullSpellAndIndexMap.containsKey(cityEnNameLowerCase)) {
                            matchOtherCountryCityData(fourTuple, needCycleDatas, fullSpellAndIndexMap, countryName, cityDynamicObjectList);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("cityMatch error",e);
        }
        logger.info("need add data {}",cityDynamicObjectList.size());
        return cityDynamicObjectList;
    }

    /**
     * 匹配非中国境内城市
     * @param fourTuple 携程返回数据4个值
     * @param needCycleDatas 商旅待匹配数据
     * @param fullSpellAndIndexMap 商旅拼音城市对象映射
     * @param countryName 国家名称
     * @param cityDynamicObjectList 匹配后需要获取的信息
     */
    private void matchOtherCountryCityData(FourTuple<Integer, String, String, String> fourTuple,List<FourTuple<String, String, DynamicObject, String>> needCycleDatas,
                                           Map<String, List<Integer>> fullSpellAndIndexMap, String countryName, List<DynamicObject> cityDynamicObjectList) {
        // Called only after containsKey succeeded, so the index list looked up below is never
        // null.
        Integer cityId = fourTuple.first;
        String cityEnName = fourTuple.third;
        String cityEnNameLowerCase = cityEnName.toLowerCase();
        List<Integer> matchDataIndex = fullSpellAndIndexMap.get(cityEnNameLowerCase);
        setValue(needCycleDatas, countryName, cityDynamicObjectList, cityId, matchDataIndex);
    }

    /**
     * 匹配中国境内城市
     * @param fourTuple 携程返回数据4个值
     * @param needCycleDatas 商旅待匹配数据
     * @param adminNameAndIndexMap 商旅中文城市对象映射
     * @param countryName 国家名称
     * @param cityDynamicObjectList 匹配后需要获取的信息
     */
    private void matchChinaCityData(FourTuple<Integer, String, String, String> fourTuple, List<FourTuple<String, String, DynamicObject, String>> needCycleDatas,
                                    Map<String, List<Integer>> adminNameAndIndexMap, String countryName, List<DynamicObject> cityDynamicObjectList) {
        // The supplier's Chinese city name has one trailing character removed when it ends with 市
        // or 自治州. dealRestMatchDatas trims local names the same way, so keys on both sides line
        // up; for example, "杭州市" becomes "杭州".
        String name = fourTuple.second;
        if (judgeCityName(name)) {
            name = name.substring(0, name.length() - 1);
        }
        // With no local row indexed under this name, the city is skipped and adds nothing.
        if (!adminNameAndIndexMap.containsKey(name)) {
            return;
        }
        Integer cityId = fourTuple.first;
        List<Integer> matchDataIndex = adminNameAndIndexMap.get(name);
        setValue(needCycleDatas, countryName, cityDynamicObjectList, cityId, matchDataIndex);
    }

    /**
     * 赋值
     * @param needCycleDatas 商旅待匹配数据
     * @param countryName 国家名称
     * @param cityDynamicObjectList 封装值最终更新
     * @param cityId 携程城市id
     * @param matchDataIndex 匹配到的数据index
     */
    private void setValue(List<FourTuple<String, String, DynamicObject, String>> needCycleDatas,String countryName,
                          List<DynamicObject> cityDynamicObjectList,Integer cityId,List<Integer> matchDataIndex) {
        // Each index points into needCycleDatas. A row is taken only when its normalized country
        // name equals the supplier's country name from the key. Several local rows can match one
        // supplier city, and each gets the same fullcityid.
        int indexSize = matchDataIndex.size();
        for (int index = 0;index < indexSize;index++) {
            FourTuple<String, String, DynamicObject, String> matchData = needCycleDatas.get(matchDataIndex.get(index));
            String tmpCountryName = matchData.four;
            if (countryName.equals(tmpCountryName)) {
                DynamicObject third = matchData.third;
                // Writes the supplier city id onto the loaded er_city object. The object is added
                // to the result list but not saved here.
                third.set("fullcityid",cityId);
                cityDynamicObjectList.add(third);
            }
        }
    }

    /**
     * 组装待全匹配数据
     * @param tmpCityObjMaps 商旅城市数据
     * @param countryFullSpellSet 全拼数据集合
     * @param fullSpellAndIndexMap 带匹配数据映射关系
     * @param adminNameAndIndexMap 待匹配中文
     * @return 商旅城市数据
     */
    private List<FourTuple<String, String, DynamicObject, String>> dealRestMatchDatas(
            DynamicObject[] tmpCityObjMaps, HashSet<String> countryFullSpellSet, Map<String, List<Integer>> fullSpellAndIndexMap, Map<String, List<Integer>> adminNameAndIndexMap) {
        List<FourTuple<String, String, DynamicObject, String>> needCycleData = Lists.newArrayListWithCapacity(16);
        // Clearing first makes the maps and set reflect only the rows passed in this call.
        fullSpellAndIndexMap.clear();
        countryFullSpellSet.clear();
        adminNameAndIndexMap.clear();
        // A HashSet drops duplicate DynamicObjects. The iteration order is the set's own order, so
        // positions here need not match the input array.
        Set<DynamicObject> tmpSet = Sets.newHashSetWithExpectedSize(tmpCityObjMaps.length);
        Collections.addAll(tmpSet, tmpCityObjMaps);
        Iterator<DynamicObject> iterator = tmpSet.iterator();
        // 模拟有序数据
        int index = 0;
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String adminName = dynamicObject.getString("admindivisionid.name");
            String rawFullspell = dynamicObject.getString("admindivisionid.fullspell");
            // A null spelling counts as "". Each suffix word is removed wherever it appears with a
            // leading space, so "New York City" becomes "New York". These replaceAll patterns
            // contain no regex metacharacters.
            String fullspell = (rawFullspell == null ? "" : rawFullspell).replaceAll(" City", "").replaceAll(" city", "")  // 替换后缀字样
                    .replaceAll(" Area", "").replaceAll(" area", "")
                    .replaceAll(" County", "").replaceAll(" county", "")
                    .replaceAll(" District", "").replaceAll(" district", "");
            String rawCountryName = dynamicObject.getString("admindivisionid.country.name");
            String countryName = rawCountryName == null ? "" : rawCountryName;
            // 先转换为小写
            String fullSpellLowerCase = fullspell.toLowerCase();
            // Every row's spelling goes into the set, domestic rows included. Only the maps below
            // are split by country.
            countryFullSpellSet.add(fullSpellLowerCase);
            // 区分中国和非国内城市匹配(truely)
            if (countryName.startsWith(ResManager.loadKDString("中国","AbstractCityInvoke_1","fi-er-business",new Object[0]))) {
                if (adminName != null && judgeCityName(adminName)) {
                    adminName = adminName.substring(0, adminName.length() - 1);
                }
                if (adminNameAndIndexMap.containsKey(adminName)) {
                    List<Integer> dataIndex = adminNameAndIndexMap.get(adminName);
                    dataIndex.add(index++);
                } else {
                    List<Integer> dataIndexs = Lists.newArrayListWithCapacity(16);
                    dataIndexs.add(index++);
                    adminNameAndIndexMap.put(adminName,dataIndexs);
                }
            } else {
                // 非国内城市匹配(fakety)
                if (fullSpellAndIndexMap.containsKey(fullSpellLowerCase)) {
                    List<Integer> dataIndexs = fullSpellAndIndexMap.get(fullSpellLowerCase);
                    dataIndexs.add(index++);
                } else {
                    List<Integer> dataIndexs = Lists.newArrayListWithCapacity(16);
                    dataIndexs.add(index++);
                    fullSpellAndIndexMap.put(fullSpellLowerCase,dataIndexs);
                }
            }
            // Domestic rows store their country name as just the localized "中国" text, which is the
            // form setValue compares against the supplier's country name.
            if (countryName.startsWith(ResManager.loadKDString("中国","AbstractCityInvoke_1","fi-er-business",new Object[0]))) {
                countryName = countryName.replaceAll(countryName, ResManager.loadKDString("中国","AbstractCityInvoke_1","fi-er-business",new Object[0]));
            }
            // The tuple holds the trimmed administrative name, the suffix-stripped spelling in its
            // original case, the er_city row and the normalized country name.
            FourTuple<String, String, DynamicObject, String> fourTuple = new FourTuple<>(adminName,fullspell, dynamicObject,countryName);
            needCycleData.add(fourTuple);
        }
        return needCycleData;
    }

    /**
     * 处理城市数据
     * @param prefectureLevelCityInfoList “市+州”返回json的值
     * @param datas 处理后的数据
     * @param countryIdAndName
     *                  <li>1.唯一值</li>
     *                  <li>2.使用#区分开来</li>
     */
    private void convertDetailJson(JSONArray prefectureLevelCityInfoList, List<FourTuple<Integer, String, String, String>> datas, String countryIdAndName) {
        // The array must be non-null, because size() is called without a check.
        int size = prefectureLevelCityInfoList.size();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = prefectureLevelCityInfoList.getJSONObject(i);
            // cityId, cityName, cityEnName, countryIdAndName
            datas.add(new FourTuple(jsonObject.getIntValue("cityId"), jsonObject.getString("cityName"),jsonObject.getString("cityEnName"),countryIdAndName));
        }
    }

    /**
     * Immutable four-field holder. It carries supplier city tuples (id, Chinese name, English
     * name, "countryId#name") and local index tuples (trimmed admin name, spelling, er_city row,
     * normalized country).
     */
    static class FourTuple<A, B, C, D> {
        public final A first;
        public final B second;
        public final C third;
        public final D four;

        public FourTuple(A first, B second, C third, D four) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.four = four;
        }
    }

    // 是否是包含指定后缀名的城市
    private static boolean judgeCityName(String cityName) {
        // Both suffixes are loaded through ResManager, so they follow the active locale. Callers
        // drop only the last character when this returns true.
        return cityName.endsWith(ResManager.loadKDString("市","CitySuffix_0", "fi-er-business",new Object[0])) || cityName.endsWith(ResManager.loadKDString("自治州","CitySuffix_4","fi-er-business",new Object[0]));
    }

    /**
     * 移除原始数组中的数据
     */
    private synchronized DynamicObject[] removeArrEle(DynamicObject[] cityObjMaps, List<DynamicObject> delEle) {
        List<DynamicObject> linkedList = new LinkedList<>(Arrays.asList(cityObjMaps));
        // 将list转为set以加快查找
        HashSet<DynamicObject> set = new HashSet<>(delEle);
        linkedList.removeIf(set::contains);
        cityObjMaps = linkedList.toArray(new DynamicObject[0]);
        return cityObjMaps;
    }

    /**
     * 根据国家ID查询每个国家的城市基本信息
     * @param postJson 上送json
     * @param countryIdList 国家id集合
     * @param countryIdAndNameMap 国家id和国家名称映射
     * @return {country+id#名称, 返回对象}
     */
    private Map<String, JSONObject> queryCountryCityInfoNew(JSONObject postJson, List<Integer> countryIdList, Map<Integer, String> countryIdAndNameMap) {
        // An empty or null id list returns an empty map at once, without creating a pool.
        if (CollectionUtils.isEmpty(countryIdList)) {
            return new HashMap<>();
        }
        // 多个线程并发写入
        Map<String, JSONObject> countryCityInfo = Collections.synchronizedMap(Maps.newHashMapWithExpectedSize(countryIdList.size()));
        // 添加线程池处理
        int cpus = Runtime.getRuntime().availableProcessors();
        int fixedThreads = cpus << 1;
        // 添加线程池处理
        ThreadPool executorService = ThreadPools.newFixedThreadPool("queryCountryCityInfoNew",fixedThreads);
        // 将countryIdList按每3个切分
        List<List<Integer>> partition = Lists.partition(countryIdList, 3);
        int size = partition.size();
        try {
            CountDownLatch countDownLatch = new CountDownLatch(size);
            // 记录异常国家ID
            List<List<Integer>> interuptList = Collections.synchronizedList(Lists.newArrayListWithCapacity(16));
            for (int j = 0;j < size; j++) {
                int finalI = j;
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<Integer> tmpCountryId = partition.get(finalI);
                        int tmpCountryIdIndex = tmpCountryId.size();
                        try {
                            // 等待获取令牌，限制请求频率
                            while (true) {
                                if (getToken()) {
                                    break;
                                }
                            }
                            // The group's countries are requested one by one. If one request
                            // throws midway, the whole group is queued for retry, and countries
                            // already stored are requested again and overwritten.
                            batchPostRequest(tmpCountryIdIndex, tmpCountryId, postJson,countryCityInfo, countryIdAndNameMap);
                        } catch (Exception e) {
                            // 当出现异常的时候，需要进行标记,重新上送请求
                            interuptList.add(tmpCountryId);
                            logger.error("new sub thread error",e);
                        } finally {
                            // Counting down in finally keeps await from hanging when a group
                            // fails.
                            countDownLatch.countDown();
                        }
                    }
                });
            }
            // The retry check below runs only after every group has finished.
            countDownLatch.await();
            // 该方法会修改countryCityInfo对象
            // 存在哪些国家id出现异常
            if (CollectionUtils.isNotEmpty(interuptList)) {
                CountDownLatch tmpCountDownLatch = new CountDownLatch(1);
                int errorSize = interuptList.size();
                logger.info("loss size{}",errorSize);
                ThreadPools.executeOnce("", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (int i = 0; i < errorSize; i++) {
                                List<Integer> tmpCountryId = interuptList.get(i);
                                batchPostRequest(tmpCountryId.size(), tmpCountryId, postJson,countryCityInfo, countryIdAndNameMap);
                            }
                        } catch (Exception e) {
                            logger.error("loss error",e);
                        } finally {
                            tmpCountDownLatch.countDown();
                        }
                    }
                });
                // Waits for the retry thread, so the returned map includes any recovered
                // countries.
                tmpCountDownLatch.await();
            }
        } catch (Exception e) {
            logger.error("new thread error",e);
        } finally {
            // The pool closes after both passes, including when waiting is interrupted.
            executorService.close();
        }
        logger.info("new convert data size{}",countryCityInfo.size());
        return countryCityInfo;
    }

    /**
     * Token-bucket state shared by all worker threads and guarded by the synchronized getToken.
     * capacity starts at 4 tokens, and timeStamp marks the last refill.
     */
    private int capacity = 4;
    /**
     * Starts at object creation. Since it moves only on refill, the first refill is measured from
     * that moment.
     */
    private long timeStamp = System.currentTimeMillis();
    /**
     * 获取令牌
     * @return true获取成功，false，获取失败
     */
    public synchronized boolean getToken()
    {
        // 可以获取令牌
        if(capacity > 0)
        {
            // 消耗令牌
            capacity--;
            // While tokens remain, each call takes one and succeeds straight away.
            return true;
        }
        else
        {
            // 现在的时间
            long current = System.currentTimeMillis();
            // 如果当前时间减上次的时间大于等于2s，按经过的秒数补充令牌(最多4个)
            if(current - timeStamp >= 2 * 1000)
            {
                // 可以生成令牌的个数，必须大于等于1
                if ((current - timeStamp)/1000 >= 2){
                    // 本次能发送的次数
                    capacity += (int)((current - timeStamp)/1000) - 1;
                }
                // 获取这时的时间戳
                timeStamp = current;
                // With an empty bucket, a call succeeds only once 2 s have passed since timeStamp.
                // It then adds whole elapsed seconds minus one, capped at 4, and does not take a
                // token for itself. For example, after 3.5 s it adds 3 - 1 = 2, giving capacity 2;
                // after 10 s it adds 9, which is cut to 4.
                if (capacity > 4) {
                    capacity = 4;
                }
                // The granting call resets the window. Later calls draw from the refilled tokens.
                return true;
            }
            else
            {
                // Still inside the 2 s window with no tokens, so the caller's loop tries again at
                // once.
                return false;
            }
        }
    }

    /**
     * 多次匹配请求
     * @param tmpCountryIdIndex 当前国家个数
     * @param countryIdList 需要上送国家id
     * @param postJson 上送json
     * @param countryIdAndNameMap 国家名称和countryId映射
     * @param countryCityInfo 查询结果
     */
    private void batchPostRequest(int tmpCountryIdIndex, List<Integer> countryIdList, JSONObject postJson,
                                  Map<String, JSONObject> countryCityInfo, Map<Integer, String> countryIdAndNameMap) {
        // Sends one request per id in order. Callers pass the list size as the count.
        for (int i = 0; i < tmpCountryIdIndex; i++) {
            int countryId = countryIdList.get(i);
            long requestStartTime = System.currentTimeMillis();
            List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(1);
            //每次需要重新new一下,不然会对应错误数据
            JSONObject newPostJson = new JSONObject();
            newPostJson.putAll(postJson);
            // The trace id is read from the RequestContext of the thread running this loop.
            TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(),
                    supplier(),function());
            newPostJson.put("countryId", countryId);
            // The log copy drops Auth, while the request itself goes out with it.
            JSONObject logJson = new JSONObject();
            logJson.putAll(newPostJson);
            logJson.remove("Auth");
            tripSyncLogParam.setRequesturl("https://ct.ctrip.com/switchapi/basedata/v2/queryAllPOIInfo");
            tripSyncLogParam.setRequestdata(logJson);
            String result = HttpServiceHelper.PostData("https://ct.ctrip.com/switchapi/basedata/v2/queryAllPOIInfo", newPostJson.toJSONString());
            tripSyncLogParam.setResponsedata(result);
            // Null for an empty response, which falls to the error branch. A reply without a
            // "status" object makes getJSONObject return null, so the check throws, and the caller
            // handles that as a failed group.
            JSONObject jsonObject = JSONObject.parseObject(result);
            // A reply is stored only when status.errorCode equals "20000". Any other code goes to
            // the error branch and adds nothing to the map.
            if (jsonObject != null && jsonObject.getJSONObject("status").getString("errorCode").equals("20000")) {
                //注意，这里put进去呢，原本的顺序都不对了
                countryCityInfo.put(countryId + "#" + countryIdAndNameMap.get(countryId), jsonObject);
                // 正常数据保存日志
                logLists.add(tripSyncLogParam);
                // Successful requests are saved as a one-element list through
                // TripSyncLogUtils.saveErrorLog.
                TripSyncLogUtils.saveErrorLog(logLists);
                long requestEndTime = System.currentTimeMillis();
                // Logs the time taken by this single request.
                logger.info("request usedtime{}",requestEndTime - requestStartTime);
            } else {
                // 错误数据标记状态
                tripSyncLogParam.setStatus("B");// 错误
                // The entry is marked with status "B" and a message, and collected in logLists.
                tripSyncLogParam.setMessage("商旅日志集成,获取携程城市返回数据错误.");
                logLists.add(tripSyncLogParam);
            }
        }
    }
}
