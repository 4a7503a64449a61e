/*
 * Pushes enabled, unfrozen administrative organizations to the MeiTuan org-save endpoint and
 * records which MeiTuan orgId each one received. getInnerData reads the supplier's last org sync
 * timestamp from er_biz_info and passes it to queryOrgInfo. queryOrgInfo builds one JSON payload
 * per org, ordered by level, and resolves each parentId through the stored bos_org mapping.
 * batPushProcess then posts the payloads one by one, saves each returned orgId as a new mapping,
 * and substitutes it into later children of the same batch. The inherited fields bizInfoObject,
 * params, tripSyncLogParam and tripSyncLogParamList carry state between these steps.
 */
package kd.fi.er.business.trip.supplier.meituan.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractOrgInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;

import org.apache.http.NameValuePair;

/**
 * 美团组织同步
 **/
public class MeiTuanTripOrgInvoke extends AbstractOrgInvoke {
    private static Log logger = LogFactory.getLog(MeiTuanTripOrgInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.MEITUAN.name();
    }

    @Override
    protected Object getInnerData() {
        // The timestamp comes from the er_biz_info row whose number equals the supplier name,
        // MEITUAN.
        bizInfoObject = BusinessDataServiceHelper.
                loadSingle("er_biz_info", "lastsyncorgtamp", new QFilter[]{new QFilter("number", "=", supplier())});
        lastSyncOrgTamp = bizInfoObject.getString("lastsyncorgtamp");
        return queryOrgInfo(lastSyncOrgTamp);
    }

    public List<JSONObject> queryOrgInfo(String lastSyncOrgTamp) {
        Date changeTime = TripCommonUtil.convertToDate(lastSyncOrgTamp);
        QFilter qFilter = new QFilter("view", "=", 1L);
        // An explicit orgList in params replaces the time window, so the listed orgs are sent
        // whatever their change time.
        if(params != null && null != params.get("orgList")){
            qFilter.and(new QFilter("org", "in", params.get("orgList")));
        } else {
            QFilter createtimeFilter = new QFilter("createtime", ">=", changeTime);
            QFilter modifytimeFilter = new QFilter("modifytime", ">=", changeTime);
            // An org qualifies if either its create time or its modify time is at or after the
            // last sync, so new and edited orgs are both picked up.
            QFilter timeFilter = createtimeFilter.or(modifytimeFilter);
            qFilter.and(timeFilter);
        }
        qFilter.and(new QFilter("isfreeze", "=", "0"));
        qFilter.and(new QFilter("enable", "=", "1"));
        // Sorting by level puts parents ahead of their children, which batPushProcess relies on
        // when it swaps in a parent's freshly returned orgId from tmpMap.
        DynamicObjectCollection orgDOs = QueryServiceHelper.query("bos_adminorg_structure",
                "number, org, org.name, parent, createtime, modifytime, isfreeze", new QFilter[]{qFilter}, "level");
        List<JSONObject> resList = Lists.newArrayListWithCapacity(orgDOs.size());
        // The map of known inner-to-MeiTuan org ids for bos_org; it is looked up below with a Long
        // key.
        HashMap<Object, Object> mappingData = TripSyncDataMappingUtil.getIdDataMappingMap(Supplier.MEITUAN.getValue(), "bos_org");
        logger.info("外部关联数据集合:" + mappingData);
        orgDOs.stream().forEach(v -> {
            JSONObject dataJson = new JSONObject();
            MeiTuanTripUtil.delaCommonParams(dataJson, "sync_org");
            String parentDeptNO = String.valueOf(v.getLong("parent"));
            if (v.getLong("parent") == 0) {
                parentDeptNO = "0";
            }
            dataJson.put("unitCode", v.getLong("org"));
            // Hyphens and commas are stripped from the name, so "Sales-East,1" is sent as
            // "SalesEast1".
            dataJson.put("name", v.getString("org.name").replaceAll("-", "").replaceAll(",", ""));
            dataJson.put("status", "true");
            logger.info("父级ID" + parentDeptNO);
            Object value = null;
            // A parent with a stored mapping is sent as its MeiTuan id; an unmapped one is sent as
            // the inner id string. For example, parent 1001 mapped to 88 gives parentId 88, while
            // an unmapped 1001 gives "1001".
            if (StringUtils.isNotEmpty(parentDeptNO)) {
                try {
                    long key = Long.parseLong(parentDeptNO);
                    value = mappingData.getOrDefault(key, parentDeptNO);
                } catch (NumberFormatException e) {
                    value = parentDeptNO;
                }
            } else {
                value = parentDeptNO;
            }
            dataJson.put("parentId", value);
            resList.add(dataJson);
        });
        return resList;
    }

    @Override
    protected Object convert(Object info) {
        return info;
    }

    @Override
    protected String batPushProcess(Object object) {
        List<JSONObject> datas = (List<JSONObject>) object;
        if (CollectionUtils.isEmpty(datas)) {
            tripSyncLogParam.setMessage("商旅集成,组织更新,组织为空!");
            // An empty batch is not an error: it sets a message and reports "200".
            return "200";
        }
        String url = "/ent/org/save";
        final String requestUrl = MeiTuanTripUtil.getMeiTuanUrl() + url;
        // An AtomicReference lets the lambda below change the result. It starts at "200", becomes
        // "B" on any failed request, and is never set back.
        AtomicReference<String> code = new AtomicReference<>("200");
        boolean interrupt = false;
        // Above 100 orgs, each request is followed by a 600 ms pause; 150 orgs therefore add 90
        // seconds.
        if (datas.size() > 100) {
            //组织超过100个, 控制流量
            interrupt = true;
        }
        boolean finalInterrupt = interrupt;
        HashMap<String, String> tmpMap = new HashMap<>(16);
        datas.forEach(dataJson -> {
            logger.info("商旅集成,美团部门,传输JSON:" + dataJson);
            String unitCode = dataJson.get("unitCode").toString();
            String parentId = dataJson.get("parentId").toString();
            // If the parent was created earlier in this same batch, its parentId is replaced with
            // the orgId MeiTuan just returned. The stored mapping read in queryOrgInfo would not
            // yet contain that id.
            if(tmpMap.containsKey(parentId)) {
                dataJson.put("parentId", tmpMap.get(parentId));
            }

            // Each request gets its own cloned log, so response, status and message don't
            // overwrite one another across orgs.
            TripSyncLogParam currentLog = tripSyncLogParam.clone();
            List<NameValuePair> bodyParams = MeiTuanTripUtil.getBodyParams(dataJson);

            currentLog.setRequestdata(dataJson);
            currentLog.setRequesturl(requestUrl);
            logger.info("美团加密传输JSON" + dataJson);
            Map<String, Object> resultMap = HttpServiceHelper.httpPost(requestUrl, bodyParams);
            // 设置返回报文到本地日志
            currentLog.setResponsedata(resultMap);
            if (resultMap != null) {
                logger.info("商旅集成,美团组织,返回: " + resultMap);
                // A status of "0" means success; any other value is recorded with the response's
                // msg.
                if(resultMap.containsKey("status")) {
                    String stauts = resultMap.get("status").toString();
                    if(!"0".equals(stauts)) {
                        code.set("B");
                        currentLog.setMessage(resultMap.get("msg"));
                        currentLog.setStatus("B");
                    } else {
                        // On success the returned data.orgId is saved as a bos_org mapping for
                        // future runs and kept in tmpMap, keyed by unitCode, for children later in
                        // this batch.
                        LinkedHashMap<String, Object> data = (LinkedHashMap<String, Object>)resultMap.get("data");
                        Object orgId = data.get("orgId");
                        TripSyncDataMappingModel mappingModel = new TripSyncDataMappingModel("bos_org", supplier());
                        mappingModel.setInnerdataid(Long.parseLong(unitCode));
                        mappingModel.setOutdataid(Long.parseLong(orgId.toString()));
                        mappingModel.setCreatetime(new Date());
                        TripSyncDataMappingUtil.saveTripSyncDataMapping(Collections.singletonList(mappingModel));
                        currentLog.setStatus("A");
                        tmpMap.put(unitCode, orgId.toString());
                    }
                } else {
                    code.set("B");
                    // A response without a status field takes its message from "message" if
                    // present, otherwise from "msg".
                    currentLog.setMessage(resultMap.containsKey("message") ? resultMap.get("message") : resultMap.get("msg"));
                    currentLog.setStatus("B");
                }
            } else {
                // A null response marks only this request's log as "B"; the returned code is not
                // changed by it.
                currentLog.setStatus("B");
            }
            // 添加到日志列表
            tripSyncLogParamList.add(currentLog);

            //组织超过100个, 控制流量
            if (finalInterrupt) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    logger.error("Line 143 美团同步组织错误", e);
                }
            }
        });
        // The result is "200" if every request with a response succeeded, otherwise "B".
        return code.get();
    }
}
