/*
 * Pushes the organization structure to DiDi as budget centers. getInnerData reads the last org
 * sync timestamp stored for this supplier, and queryChangeInfo uses it (or an explicit orgList
 * parameter) to load organization rows. For each row it builds a signed "add" request, and also a
 * signed "edit" request when the data mapping already holds a DiDi id for the org. convert passes
 * that map through unchanged. batPushProcess then posts each list to its DiDi URL, saves the
 * returned mappings and turns a shared success flag into "200" or "300". The inherited fields
 * bizInfoObject, lastSyncOrgTamp, params and tripSyncLogParam carry state between these steps.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractOrgInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiOrgAndUserInvokeUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:滴滴组织下发
 */
public class DiDiTripOrgInvoke extends AbstractOrgInvoke<Set<JSONObject>> {
    private static Log logger =  LogFactory.getLog(DiDiTripOrgInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected Object getInnerData() {
        // The timestamp loaded from the er_biz_info row whose number equals the supplier name
        // becomes the lower bound of the time filter in queryChangeInfo.
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
                "lastsyncorgtamp",
                new QFilter[]{new QFilter("number", "=", supplier())});
        lastSyncOrgTamp = bizInfoObject.getString("lastsyncorgtamp");
        return queryChangeInfo();
    }

    /**
     * @desc：滴滴查询组织变更信息
     */
    private Map<String, JSONArray> queryChangeInfo() {
        Date changetime = TripCommonUtil.convertToDate(lastSyncOrgTamp);
        // The budget_center_id setting defaults to 1. A value of 3 selects view 10, and any other
        // value selects view 1.
        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id",1);
        QFilter qFilter;
        if (3 == paramValue) {
            qFilter = new QFilter("view", "=", 10L);
        } else {
            qFilter = new QFilter("view", "=", 1L);
        }
        // An explicit orgList parameter replaces the time window. For example, orgList [100, 200]
        // loads just those orgs, whatever their create or modify times.
        if (params != null && null != params.get("orgList")) {
            qFilter.and(new QFilter("org", "in", params.get("orgList")));
        } else {
            QFilter createtimeFilter = new QFilter("createtime", ">=", changetime);
            QFilter modifytimeFilter = new QFilter("modifytime", ">=", changetime);
            // Either condition qualifies a row, so both newly created and edited orgs are picked
            // up.
            QFilter timeFilter = createtimeFilter.or(modifytimeFilter);
            qFilter.and(timeFilter);
        }

        // Rows are ordered by level, so add requests follow that order.
        DynamicObject[] orgDOs = BusinessDataServiceHelper.load("bos_org_structure", "fullname ,"
                        + "number, org, org.id,org.name, parent,parent.id, createtime, modifytime, isfreeze",
                new QFilter[]{qFilter}, "level");
        if (orgDOs == null || orgDOs.length < 1) {
            logger.info("Line 68 orgDOs in");
            tripSyncLogParam.setMessage("商旅集成,组织更新,组织为空!");
            // The null result reaches batPushProcess as an empty map. That path returns "200"
            // unless the status is "B".
            return null;
        }
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        logger.info("Line 76 access_token is null: {}", access_token == null);
        if (access_token == null) {
            //记录错误日志
            tripSyncLogParam.setMessage("商旅集成,获取滴滴token为空,请检查配置!");
            // Status "B" makes the empty-data branch of batPushProcess return "300", marking a
            // failure.
            tripSyncLogParam.setStatus("B");
            return null;
        }
        String company_id = supplierMap.get("orationid");
        // 预算中心可用：1
        int type = 1;
        //预算周期：0
        int budget_cycle = 0;
        //预算额度
        //默认0-无固定预算额度
        int total_quota = 0;

        //组装语句
        QFilter uFilter = new QFilter("server", "=", supplier()).and(new QFilter("datatype", "=", "bos_org"));
        // This map links inner org ids to DiDi ids. Lookups use Long keys built from org.id.
        Map<Object, Object> dataMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
        Map<String, JSONArray> postOrgMap = new HashMap<>();
        JSONArray addOrgList = new JSONArray();
        JSONArray updateOrgList = new JSONArray();
        logger.info("orgDOS size{}",orgDOs.length);
        // Every loaded org is queued for "add", including orgs that already have a mapping. Mapped
        // orgs are additionally queued for "edit".
        Arrays.stream(orgDOs).forEach(orgDO -> {
            String name = orgDO.getString("fullname");
            String out_budget_id = String.valueOf(orgDO.getLong("org.id"));
            HashMap<String, Object> signMap = new HashMap<>();
            signMap.put("client_id", client_id);
            signMap.put("access_token", access_token);
            signMap.put("company_id", company_id);
            signMap.put("budget_cycle", budget_cycle);
            signMap.put("total_quota", total_quota);
            // The timestamp is in whole seconds. For example, 1700000000123 ms becomes
            // "1700000000".
            signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            signMap.put("type", type);
            signMap.put("name", name);
            signMap.put("out_budget_id", String.valueOf(out_budget_id));

            String signKey = supplierMap.get("reservedfield1");
            // The sign is generated from the entries of signMap, using reservedfield1 from the
            // supplier settings as the key.
            String addDeptSign = DiDiServiceUtil.genSign(signMap, signKey);

            JSONObject addOrgObj = new JSONObject(signMap);
            addOrgObj.put("sign", addDeptSign);
            addOrgList.add(addOrgObj);
            logger.info("Line 118 addOrgList size{}",addOrgList.size());
            Object externalOrgId = dataMappingMap.get(Long.valueOf(out_budget_id));

            if (dataMappingMap != null && dataMappingMap.size() > 0 && externalOrgId != null) {
                // The DiDi id is put in before the edit sign is generated, so the id is covered by
                // that sign.
                signMap.put("id", externalOrgId);

                signKey = supplierMap.get("reservedfield1");
                String editDeptSign = DiDiServiceUtil.genSign(signMap, signKey);

                JSONObject editOrgObj = new JSONObject(signMap);
                editOrgObj.put("sign", editDeptSign);
                editOrgObj.remove("sign_key");
                updateOrgList.add(editOrgObj);
            }
        });
        logger.info("addOrgList size{}",addOrgList.size());
        logger.info("updateOrgList size{}",updateOrgList.size());
        postOrgMap.put("add", addOrgList);
        postOrgMap.put("edit", updateOrgList);
        return postOrgMap;
    }

    @Override
    protected Object convert(Object info) {
        return info;
    }

    @Override
    protected String batPushProcess(Object data) {
        String code;
        Map<String, JSONArray> postOrgJSONArrayMap = (Map<String, JSONArray>) data;
        // A null map (no orgs or no token) or an empty map goes to the else branch.
        if (postOrgJSONArrayMap != null && postOrgJSONArrayMap.size() > 0) {
            // The flag is wrapped in AtomicReference so the lambda can pass it to postChangeData.
            // Its value after both lists decides the return code.
            AtomicReference<Boolean> successflag = new AtomicReference<>(true);
            //遍历请求路径
            postOrgJSONArrayMap.forEach((syncKey, postOrgJSONArray) -> {
                String url = "";
                // Only the "add" and "edit" keys resolve to a URL. Any other key leaves the URL
                // blank and that list is skipped.
                switch (syncKey) {
                    case "add":
                        url = ExternalConstants.DIDIURLMAP.get("BudgetCenterAddKey");
                        break;
                    case "edit":
                        url = ExternalConstants.DIDIURLMAP.get("BudgetCenterEditKey");
                        break;
                    default:
                        break;
                }
                if (StringUtils.isNotBlank(url)) {
                    Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
                    String signKey = supplierMap.get("reservedfield1");
                    List<TripSyncDataMappingModel> dataMappingModelList =
                            DiDiOrgAndUserInvokeUtil.postChangeData(successflag, syncKey, "bos_org", postOrgJSONArray, url, supplier(), tripSyncLogParam, tripSyncLogParamList, signKey);
                    // Saves the mapping models that postChangeData returns for this list.
                    TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingModelList);
                }
            });
             // The code starts as "300" and becomes "200" only if the flag is still true after all
             // posts.
             code = "300";
            if (successflag.get()) {
                code = "200";
            }
            return code;
        } else {
             code = "200";
            // Status "B", set when the token is missing, turns an empty result into "300".
            if (tripSyncLogParam.getStatus().equals("B")) {
                code = "300";
            }
            // The default message is added only if no message has been set yet, so the token error
            // text set earlier is kept.
            if (StringUtils.isEmpty(tripSyncLogParam.getMessage())){
                tripSyncLogParam.setMessage("商旅集成,组织更新,组织为空!");
            }
            return code;
        }
    }
}
