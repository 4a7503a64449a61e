/*
 * Collects organisation changes for the travel supplier and posts them in three batches.
 * getInnerData reads the last organisation sync time from er_biz_info, loads the matching org
 * structure rows and sorts each department into a new, update or disable array. convert passes
 * that map through unchanged. batPushProcess posts each array to its endpoint through
 * TTripOrgAndUserInvokeUtil and turns the shared success flag into a result code. bizInfoObject,
 * lastSyncOrgTamp, params and the log fields are inherited state that these steps share.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractOrgInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 差旅壹号组织同步：上次同步后新建的部门新增，修改的部门修改，封存的部门停用；部门按内码(outDeptNO)对应，
 * 与人员同步中人员所在部门的 outDeptNO 一致
 */
public class TTripOrgInvoke extends AbstractOrgInvoke<Map<String, JSONArray>> {

    private static final Log logger = LogFactory.getLog(TTripOrgInvoke.class);

    /**
     * Cache key under which the token for these requests is looked up.
     */
    private static final String TOKEN_CACHE_KEY = "TTripSyncOrg";
    private static final String ADD = "new";
    private static final String UPDATE = "update";
    private static final String DISABLE = "disable";

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    @Override
    protected Object getInnerData() {
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncorgtamp",
                new QFilter[]{new QFilter("number", "=", supplier())});
        lastSyncOrgTamp = bizInfoObject.getString("lastsyncorgtamp");
        Date changeTime = TripCommonUtil.convertToDate(lastSyncOrgTamp);

        QFilter qFilter = new QFilter("view", "=", 1L);
        // An explicit orgList takes precedence over the time filter; when there is neither, every
        // row of view 1 is loaded.
        if (params != null && params.get("orgList") != null) {
            qFilter.and(new QFilter("org", "in", params.get("orgList")));
        } else if (changeTime != null) {
            // Keeps rows that were created or modified at or after the last sync time.
            qFilter.and(new QFilter("createtime", ">=", changeTime).or(new QFilter("modifytime", ">=", changeTime)));
        }
        DynamicObject[] orgDOs = BusinessDataServiceHelper.load("bos_org_structure",
                "org, org.id, org.name, parent, parent.id, createtime, isfreeze", new QFilter[]{qFilter}, "level");

        // Insertion order fixes the posting order: new, then update, then disable. Each array is
        // created up front, so the later get calls never return null.
        Map<String, JSONArray> postOrgMap = new LinkedHashMap<>(3);
        postOrgMap.put(ADD, new JSONArray());
        postOrgMap.put(UPDATE, new JSONArray());
        postOrgMap.put(DISABLE, new JSONArray());
        for (DynamicObject orgDO : orgDOs) {
            JSONObject dept = new JSONObject();
            dept.put("outDeptNO", orgDO.getLong("org.id"));
            dept.put("deptName", orgDO.getString("org.name"));
            DynamicObject parent = orgDO.getDynamicObject("parent");
            // Top-level rows send an empty parent number.
            dept.put("parentOutDeptNO", parent == null ? "" : parent.getPkValue());
            Date createTime = orgDO.getDate("createtime");
            // Frozen rows are disabled whatever their times. Otherwise, with the last sync at
            // 10:00, a row created at 10:00 or later is new. A row with no created time, or any
            // row when there is no last sync time, is also new. A row created at 09:00 and
            // modified at 11:00 is an update.
            if (orgDO.getBoolean("isfreeze")) {
                postOrgMap.get(DISABLE).add(dept);
            } else if (changeTime == null || createTime == null || !createTime.before(changeTime)) {
                postOrgMap.get(ADD).add(dept);
            } else {
                postOrgMap.get(UPDATE).add(dept);
            }
        }
        // Logs the total number of rows loaded across all three arrays.
        logger.info("商旅集成,差旅壹号组织同步,变更组织数:" + orgDOs.length);
        return postOrgMap;
    }

    @Override
    protected Object convert(Object info) {
        return info;
    }

    @Override
    protected String batPushProcess(Object data) {
        Map<String, JSONArray> postOrgMap = (Map<String, JSONArray>) data;
        AtomicReference<Boolean> successflag = new AtomicReference<>(true);
        // postChangeData returns early on empty arrays, so only non-empty batches send requests.
        postOrgMap.forEach((key, depts) -> {
            String url;
            switch (key) {
                case ADD:
                    url = TripCommonUtil.getTravelNoOneApiUrl("adddepturlkey");
                    break;
                case UPDATE:
                    url = TripCommonUtil.getTravelNoOneApiUrl("modifydepturlkey");
                    break;
                // Any key other than new or update goes to the disable endpoint.
                default:
                    url = TripCommonUtil.getTravelNoOneApiUrl("disabledepturlkey");
                    break;
            }
            TTripOrgAndUserInvokeUtil.postChangeData(successflag, TOKEN_CACHE_KEY, depts, url, tripSyncLogParam,
                    tripSyncLogParamList, null);
        });
        // When there is nothing to send, this message is set and the result stays "200", because
        // no request failed.
        if (postOrgMap.values().stream().allMatch(JSONArray::isEmpty)) {
            tripSyncLogParam.setMessage("商旅集成,组织更新,组织为空!");
        }
        // Returns "200" when no batch failed and "300" otherwise.
        return successflag.get() ? "200" : "300";
    }
}
