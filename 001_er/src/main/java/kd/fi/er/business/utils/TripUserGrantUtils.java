/*
 * Decides whether the current user should see a modal page asking them to authorize travel
 * suppliers, opens that page, and later pushes the user and their latest trip and vehicle
 * application bills to the authorized suppliers. checkServerAuth loads the matching enabled
 * suppliers through getServers, then openPage asks judgeIsOpenPage, which narrows them with
 * judgeTrial, compares them with the user's grant rows from queryUserGrantInfos, and calls
 * openRemindPage when something is still unauthorized. syncData runs separately over grant rows
 * and calls syncApplyBill for each supplier whose user sync succeeds. The only shared state is the
 * static trialMap, filled once and then only read.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TripUserGrantUtils {

    /**
     * Columns read from er_trip_usergrant by both grant queries, so callers can rely on
     * grantservers and grantuserno being present in the returned rows.
     */
    private static final String SELECT_PROPS = "grantuserno,grantusername,grantservers,grant,grantcontent,granttime,grantip,grantmodel,billstatus,grantuser";

    private static final Log logger = LogFactory.getLog(TripUserGrantUtils.class);

    /**
     * Maps each trial function number to a Supplier enum name. judgeTrial uses the keys to query
     * er_trialorg and uses the values to turn allowed functions back into supplier numbers.
     */
    private static final Map<String, String> trialMap = Maps.newHashMapWithExpectedSize(3);

    static {
        trialMap.put("corp_usergrant", Supplier.XIECHENG.name());
        trialMap.put("didi_usergrant", Supplier.DIDI.name());
        trialMap.put("travelnoone_usergrant", Supplier.CHAILVYIHAO.name());
        trialMap.put("meituan_usergrant", Supplier.MEITUAN.name());
    }

    /**
     * Returns only rows whose grant flag is "1", so a user who revoked or never granted a supplier
     * has no row for it.
     */
    public static DynamicObjectCollection queryUserGrantInfos(List<String> userNos) {
        return QueryServiceHelper.query("er_trip_usergrant", SELECT_PROPS, new QFilter[]{
                new QFilter("grantuserno", "in", userNos),
                new QFilter("grant", "=", "1")
        });
    }

    /**
     * Same grant filter as queryUserGrantInfos, but the rows are selected by supplier number
     * instead of by user number.
     */
    public static DynamicObjectCollection queryUserGrantInfosByServer(List<String> serverNumbers) {
        return QueryServiceHelper.query("er_trip_usergrant", SELECT_PROPS, new QFilter[]{
                new QFilter("grantservers", "in", serverNumbers),
                new QFilter("grant", "=", "1")
        });
    }

    /**
     * Returns true only if at least one trial-allowed supplier has authorizresyncuser set and some
     * trial-allowed supplier is still missing from the current user's grant rows. Example: allowed
     * suppliers {DIDI, XIECHENG} and granted {DIDI} leave {XIECHENG}, so the result is true. A
     * user with no grant rows gets true as soon as the authorization check passes.
     */
    public static boolean judgeIsOpenPage(DynamicObjectCollection enables) {
        List<DynamicObject> newEnables = judgeTrial(enables);
        if (CollectionUtils.isEmpty(newEnables)) {
            return Boolean.FALSE;
        }
        long auth = newEnables.stream().filter(f -> f.getBoolean("authorizresyncuser")).count();
        if (auth == 0) {
            return false;
        }
        DynamicObjectCollection dynamicObjects = queryUserGrantInfos(Collections.singletonList(getCurrentUserNo()));
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return Boolean.TRUE;
        }
        if (CollectionUtils.isEmpty(enables)) {
            return Boolean.FALSE;
        }
        // 当前已配置权限的服务商
        Set<String> grantServers = dynamicObjects.stream().map(dy -> dy.getString("grantservers")).collect(Collectors.toSet());
        // 有试用权限的服务商
        Set<String> servers = newEnables.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
        // 移除已配置权限的服务商
        servers.removeAll(grantServers);
        if (CollectionUtils.isEmpty(servers)) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Builds a list of supplier numbers the current user may use, then keeps only the enables rows
     * whose number is in it. A supplier is allowed in three cases: its er_trialorg row is
     * disabled, the permission service returns true for it, or it has no er_trialorg row at all.
     * Example: corp_usergrant disabled and didi_usergrant enabled and permitted give XIECHENG from
     * the loop, DIDI from the permission map, and CHAILVYIHAO and MEITUAN because they have no
     * row.
     */
    public static List<DynamicObject> judgeTrial(DynamicObjectCollection enables) {
        Map<String, String> tmpMap = trialMap;
        List<String> trialList = new ArrayList<>(tmpMap.keySet());
        QFilter trialFilter = new QFilter("function", "in", trialList);
        List<String> serverNameList = Lists.newArrayListWithCapacity(3);
        QFilter[] qFilters = {trialFilter};
        // loadFromCache returns rows keyed by id; only the function and enable fields are read
        // below.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_trialorg", "id,function, trialstyle, entryentity.trialorg,enable", qFilters);
        Set<Map.Entry<Object, DynamicObject>> functionMap = dynamicObjectMap.entrySet();
        // Collects every configured function whether enabled or not; these are later removed so
        // that only functions with no row at all count as unrestricted.
        Set<String> function = functionMap.stream().map(en -> en.getValue().getString("function")).collect(Collectors.toSet());
        for (Map.Entry<Object, DynamicObject> entry : functionMap) {
            DynamicObject value = entry.getValue();
            // A disabled row adds its supplier directly and removes its function from trialList,
            // so that function is not sent to the permission check.
            if (!value.getBoolean("enable")) {
                trialList.remove(value.getString("function"));
                serverNameList.add(tmpMap.get(value.getString("function")));
            }
        }
        // Checks permission for the current user id on the remaining functions; entries whose
        // value is false add nothing.
        Map<String, Boolean> permissionMap = TrialOrgServiceHelper.functionPermissionToUseNew(Long.valueOf(RequestContext.get().getCurrUserId()), trialList, false);
        Set<Map.Entry<String, Boolean>> entries = permissionMap.entrySet();
        for (Map.Entry<String, Boolean> entry : entries) {
            String key = entry.getKey();
            Boolean permit = entry.getValue();
            if (!permit) {
                continue;
            }
            String serverName = tmpMap.get(key);
            serverNameList.add(serverName);
        }
        // After this removal, trialList holds only functions with no er_trialorg row, and each of
        // them is allowed without a check.
        trialList.removeAll(new ArrayList<>(function));
        for (String s : trialList) {
            serverNameList.add(tmpMap.get(s));
        }

        // serverNameList can hold a supplier twice, for example when it is both permitted and
        // unconfigured; contains ignores this.
        List<DynamicObject> newEnables = enables.stream()
                .filter(dynamicObject -> serverNameList.contains(dynamicObject.getString("number")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(newEnables)) {
            return new ArrayList<>();
        }
        return newEnables;
    }

    /**
     * Returns the enabled suppliers, optionally limited to one number, minus the ones the current
     * user has already granted. removeIf changes the collection returned by getServers and returns
     * that same collection.
     */
    public static DynamicObjectCollection getNotGrantServers(String serverNumber) {
        DynamicObjectCollection servers = getServers(serverNumber);
        String number = getCurrentUserNo();
        DynamicObjectCollection tmpGrantServers = queryUserGrantInfos(Collections.singletonList(number));
        if (CollectionUtils.isEmpty(tmpGrantServers)) {
            return servers;
        }
        Set<String> grantServerNumbers = tmpGrantServers.stream().map(dy -> dy.getString("grantservers")).collect(Collectors.toSet());
        servers.removeIf(next -> grantServerNumbers.contains(next.getString("number")));
        return servers;
    }

    /**
     * Resolves the current request's user id to the number stored in bos_user, which is the key
     * used in the grantuserno column.
     */
    public static String getCurrentUserNo() {
        RequestContext context = RequestContext.get();
        long currUserId = context.getCurrUserId();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{
                new QFilter("id", "=", currUserId)
        });
        return dynamicObject.getString("number");
    }

    /**
     * Returns the decision from judgeIsOpenPage, and shows the remind page as a side effect only
     * when that decision is true.
     */
    private static boolean openPage(IFormView view, DynamicObjectCollection enables, boolean isPc, String server) {
        boolean openPage = judgeIsOpenPage(enables);
        if (openPage) {
            openRemindPage(view, isPc, server);
        }
        return openPage;
    }

    /**
     * Opens the remind form as a modal and passes the supplier number as the "server" custom
     * parameter. The mobile form is also centered through a custom open-style parameter.
     */
    public static void openRemindPage(IFormView view, boolean isPc, String server) {
        Map<String, Object> para = getFormIdParam(isPc);
        if (isPc) {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            view.showForm(showParameter);
        } else {
            MobileFormShowParameter showParameter = MobileFormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            Map<String, String> position = new HashMap<>(1);
            position.put("position", "center");
            showParameter.getOpenStyle().setCustParam(position);
            view.showForm(showParameter);
        }
    }


    /**
     * Variant of openRemindPage that also passes continue=false and the external-login flag, and
     * copies applyBillId from the calling view. When callBack is true, closing the form reports to
     * plugin under the action id "temp_jump".
     */
    public static void openRemindPage(boolean callBack, IFormView view, boolean isPc, String server, IFormPlugin plugin, String loginExternalPlat) {
        Map<String, Object> para = getFormIdParam(isPc);
        if (isPc) {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            showParameter.setCustomParam("continue", "false");
            showParameter.setCustomParam("loginExternalPlatforms", loginExternalPlat);
            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            // Takes applyBillId from the raw custom-param map when the key exists, even if its
            // value is null; otherwise it falls back to getCustomParam on the same show parameter.
            if (customParams.containsKey("applyBillId")) {
                showParameter.setCustomParam("applyBillId", customParams.get("applyBillId"));
            } else {
                showParameter.setCustomParam("applyBillId", formShowParameter.getCustomParam("applyBillId"));
            }
            if (callBack) {
                showParameter.setCloseCallBack(new CloseCallBack(plugin, "temp_jump"));
            }
            view.showForm(showParameter);
        } else {
            MobileFormShowParameter showParameter = MobileFormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            showParameter.setCustomParam("continue", "false");
            showParameter.setCustomParam("loginExternalPlatforms", loginExternalPlat);
            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if (customParams.containsKey("applyBillId")) {
                showParameter.setCustomParam("applyBillId", customParams.get("applyBillId"));
            } else {
                showParameter.setCustomParam("applyBillId", formShowParameter.getCustomParam("applyBillId"));
            }
            if (callBack) {
                showParameter.setCloseCallBack(new CloseCallBack(plugin, "temp_jump"));
            }
            Map<String, String> position = new HashMap<>(1);
            position.put("position", "center");
            showParameter.getOpenStyle().setCustParam(position);
            view.showForm(showParameter);
        }
    }

    /**
     * Chooses the PC or mobile remind form id; both branches put exactly one "formId" entry.
     */
    private static Map<String, Object> getFormIdParam(boolean isPc) {
        Map<String, Object> para = new HashMap<>();
        if (isPc) {
            para.put("formId", "er_serverauth_remind_pc");
        } else {
            para.put("formId", "er_serverauth_remind");
        }
        return para;
    }

    /**
     * Reads enabled suppliers that have authorizresyncuser set. An empty or null number returns
     * all of them; otherwise the result is limited to that one number.
     */
    public static DynamicObjectCollection getServers(String serverNumber) {
        if (StringUtils.isEmpty(serverNumber)) {
            return QueryServiceHelper.query("er_biz_info", "number,authorizresyncuser,authroziedcontent,authroziedcontent_tag", new QFilter[]{
                    new QFilter("authorizresyncuser", "=", "1"),
                    new QFilter("enable", "=", "1")
            });
        }
        return QueryServiceHelper.query("er_biz_info", "number,authorizresyncuser,authroziedcontent,authroziedcontent_tag", new QFilter[]{
                new QFilter("authorizresyncuser", "=", "1"),
                new QFilter("enable", "=", "1"),
                new QFilter("number", "=", serverNumber)
        });
    }

    /**
     * Returns false without showing anything when there is no view or no matching supplier.
     * Otherwise it returns whether the remind page was opened.
     */
    public static boolean checkServerAuth(IFormView view, String serverNumber, boolean isPc) {
        if (view == null) {
            return false;
        }
        DynamicObjectCollection enables = getServers(serverNumber);
        if (CollectionUtils.isEmpty(enables)) {
            return false;
        }
        return openPage(view, enables, isPc, serverNumber);
    }

    /**
     * Loads trip request bills by the given id, or else the current user's bills in status E. Both
     * queries sort by bizdate descending, so index 0 is the newest bill that syncApplyBill will
     * push. Vehicle bills are loaded for the same user with a status filter that depends on a
     * parameter.
     */
    public static void syncData(List<DynamicObject> needDatas, Object loginExternalPlats, Object billId) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] reqBills;
        if (billId != null) {
            reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,bizdate", new QFilter[]{
                    new QFilter("id", "=", billId)
            }, "bizdate desc");
        } else {
            reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,bizdate", new QFilter[]{
                    new QFilter("applier", "=", Long.valueOf(currUserId)),
                    new QFilter("billstatus", "=", "E")
            }, "bizdate desc");
        }
        QFilter qFilter = null;
        // syncvehiclebilltotrip "1" widens vehicle bills to statuses E, B and C; null, "0" or any
        // other value keeps only E.
        Object paramValue = ErCommonUtils.getEMParameter(RequestContext.get().getOrgId(), "syncvehiclebilltotrip");
        if (!Objects.isNull(paramValue) && !"0".equals(paramValue.toString())) {
            if ("1".equals(paramValue.toString())) {
                List<String> billStatusList = Lists.newArrayListWithCapacity(3);
                billStatusList.add("E");
                billStatusList.add("B");
                billStatusList.add("C");
                qFilter = new QFilter("billstatus", "in", billStatusList);
            } else {
                qFilter = new QFilter("billstatus", "=", "E");
            }
        } else {
            qFilter = new QFilter("billstatus", "=", "E");
        }
        DynamicObject[] vehicleBills = BusinessDataServiceHelper.load(
                "er_dailyvehiclebill",
                "id,bizdate",
                new QFilter[]{new QFilter("applier", "=", Long.valueOf(currUserId)), qFilter},
                "bizdate desc");

        // Maps a supplier number from grantservers to the service name that TripServiceFactory
        // expects.
        Map<String, String> standtripname = TripCommonUtil.getStandtripname();
        String cTripResultCode = "";
        for (DynamicObject dynamicObject : needDatas) {
            String server = dynamicObject.getString("grantservers");
            String tripServiceName = standtripname.get(server);
            ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
            // Each supplier call syncs exactly one user, the current one.
            Map<String, Object> params = new HashMap<>(1);
            List<Long> list = new ArrayList<>(1);
            list.add(Long.valueOf(currUserId));
            params.put("userList", list);
            // For DIDI the sync is skipped entirely when an external-login flag is given and is
            // not "false". A "200" result waits 7000 ms before syncing bills, and an interrupt
            // during the wait is only logged.
            if (Supplier.DIDI.name().equals(server)) {
                if(loginExternalPlats!=null&&!"false".equals(loginExternalPlats.toString())){
                    continue;
                }
                String resultCode = iTripService.synUserToTrip(params);
                if (org.apache.commons.lang3.StringUtils.equals("200", resultCode)) {
                    try {
                        logger.info("滴滴线程开始休眠");
                        Thread.sleep(7000);
                        logger.info("滴滴线程休眠结束");
                    } catch (InterruptedException e) {
                        logger.error("滴滴 线程休眠异常:", e);
                    }
                    syncApplyBill(reqBills, vehicleBills, iTripService);
                }
                continue;
            }

            // Only the result code "200" leads to a bill sync. XIECHENG's success is recorded and
            // its bill sync is postponed until after the loop, while other suppliers sync bills
            // immediately.
            String resultCode = iTripService.synUserToTrip(params);
            if (org.apache.commons.lang3.StringUtils.equals("200", resultCode)) {
                if (Supplier.XIECHENG.name().equals(server)) {
                    cTripResultCode = resultCode;
                    continue;
                }
                syncApplyBill(reqBills, vehicleBills, iTripService);
            }
        }
        // The XIECHENG bill sync needs both a recorded "200" and a XIECHENG grant row; the
        // caller's thread is then blocked for 70000 ms, so a run with DIDI and XIECHENG waits at
        // least 77 seconds.
        boolean exist = needDatas.stream().anyMatch(dynamicObject -> dynamicObject.getString("grantservers").equals(Supplier.XIECHENG.name()));
        logger.info("当前携程是否启用:{}", exist);
        logger.info("当前返回码:{}", cTripResultCode);
        if (StringUtils.isNotEmpty(cTripResultCode) && org.apache.commons.lang3.StringUtils.equals("200", cTripResultCode) && exist) {
            try {
                logger.info("线程开始休眠");
                Thread.sleep(70000);
                logger.info("线程休眠结束");
            } catch (InterruptedException e) {
                logger.error("线程休眠异常:", e);
            }
            syncApplyBill(reqBills, vehicleBills, TripServiceFactory.getTripService(standtripname.get(Supplier.XIECHENG.name())));
        }
    }

    /**
     * Pushes only the first element of each array, which is the newest by bizdate because of the
     * sort order in syncData. Each push has its own try block, so a failed trip bill sync is
     * logged and does not stop the vehicle bill sync.
     */
    private static void syncApplyBill(DynamicObject[] reqBills, DynamicObject[] vehicleBills, ITripService iTripService) {
        try {
            if (reqBills != null && reqBills.length != 0) {
                DynamicObject reqBill = reqBills[0];
                iTripService.synReqbillToTrip(ErCommonUtils.getPk(reqBill), "1");
            }
        } catch (Exception e) {
            logger.error("同步出差申请单失败:", e);
        }
        try {
            if (vehicleBills != null && vehicleBills.length != 0) {
                DynamicObject vehicleBill = vehicleBills[0];
                iTripService.synDilyVehicleToTrip(ErCommonUtils.getPk(vehicleBill), "1");
            }
        } catch (Exception e) {
            logger.error("同步用车申请单失败:", e);
        }
    }

    /**
     * Returns the "server" custom parameter as a string, or an empty string when it is absent or
     * blank, so callers never receive null.
     */
    public static String getViewParamServer(FormShowParameter formShowParameter) {
        Object server = formShowParameter.getCustomParam("server");
        String serverStr = "";
        if (server != null && StringUtils.isNotEmpty(server.toString())) {
            serverStr = server.toString();
        }
        return serverStr;
    }
}
