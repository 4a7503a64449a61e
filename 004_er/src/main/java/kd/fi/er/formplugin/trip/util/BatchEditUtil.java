/*
 * Checks a user's rights against the permission tables and builds operation-log records for batch
 * edits of bill fields. Each permission check first asks whether the user is a super user, and
 * only then counts matching rows in the user permission detail table. Both queries go through
 * executeSql on the sys route, and check reduces each to a boolean. getAppFid resolves an app
 * number to the id that the checks take as appFid. getAppLogInfo turns the before and after values
 * of one edited field into a message and hands it to recordLogInfo, which fills the log record
 * from the request context; combo-field label maps come from getCombofieldList.
 */
package kd.fi.er.formplugin.trip.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.formplugin.trip.checking.HotelAndPlaneCheckingBillList;

import org.apache.commons.lang.StringUtils;

public class BatchEditUtil {

    /**
     * Returns true for a super user without further queries. Otherwise it returns true when at
     * least one permission detail row matches the form, dimension, user and app. dimId and userId
     * are written into the SQL text, while billFormId and appFid are bound, in that order, to the
     * two placeholders.
     */
    public static boolean checkIsPerm(long userId, long dimId, String appFid, String billFormId) {

        boolean checkIsSuperUser = checkIsSuperUser(userId);
        if (checkIsSuperUser) {
            return true;
        }
        String querySql = String.format("SELECT count(1) num FROM %s  where fentitytypeid=? and fdimid=%s and fuserid='%s' and fbizappid=?", "t_perm_userpermdetail", dimId, userId);
        DataSet dataSet = executeSql(querySql, new Object[]{billFormId, appFid});
        return check(dataSet);
    }

    /**
     * Reduces a count query to a boolean. Each row overwrites the result, so the last row decides,
     * and with no rows the result stays true. A single count row of 0 gives false; a count of 3
     * gives true.
     */
    private static boolean check(DataSet dataSet) {
        boolean res = true;
        for (Row row : dataSet) {
            Integer num = row.getInteger("num");
            if (num > 0) {
                res = Boolean.TRUE;
            } else {
                res = Boolean.FALSE;
            }
        }
        return res;
    }

    /**
     * Looks up the app id for an app number on the metadata route. If several rows match, the last
     * one wins; with no match or a null data set, the empty string is returned.
     */
    public static String getAppFid(String appId) {
        String querySql = String.format("SELECT FId , fnumber FROM %s  where fnumber=?", "t_meta_bizapp");
        DataSet ds = DB.queryDataSet(HotelAndPlaneCheckingBillList.class.getName(), DBRoute.of("sys.meta"), querySql, new Object[]{appId});
        String appFid = "";
        if (ds != null) {
            for (Row row : ds) {
                appFid = row.getString("FID");
            }
        }
        return appFid;
    }

    /**
     * Works like checkIsPerm but is narrowed to one permission item. The three bound values follow
     * the placeholder order: form, app, permission item.
     */
    public static boolean checkSpecialPerm(String permitemid, long userId, long dimId, String appFid, String billFormId) {
        boolean checkIsSuperUser = checkIsSuperUser(userId);
        if (checkIsSuperUser) {
            return true;
        }
        String querySql = String.format("SELECT count(1) num FROM %s  where fentitytypeid=? and fdimid=%s and fuserid='%s' and fbizappid=? and fpermitemid=?", "t_perm_userpermdetail", dimId, userId);
        DataSet dataSet = executeSql(querySql, new Object[]{billFormId, appFid, permitemid});
        return check(dataSet);
    }

    /**
     * Every permission query runs on the sys route with the given values bound to its
     * placeholders.
     */
    private static DataSet executeSql(String querySql, Object[] params) {
        return DB.queryDataSet(HotelAndPlaneCheckingBillList.class.getName(), DBRoute.of("sys"), querySql, params);
    }

    /**
     * Counts the user's rows in the super-user table; userId is embedded in the SQL, so an empty
     * parameter array is passed.
     */
    private static boolean checkIsSuperUser(long userId) {
        String querySql = String.format("select count(1) num from t_perm_superuser where fuserid=%s", userId);
        DataSet dataSet = executeSql(querySql, new Object[0]);
        return check(dataSet);
    }

    /**
     * Builds the log entry for one edited field of one bill row. The before value is the row's
     * current value as text. It is replaced by its combo label when returnData has combofieldList,
     * or by the organisation's localized name when returnData has org and the value is an object.
     * The after value comes from afterLocaleName, then dateStr, then modifyValue, and org
     * overrides all three. For example, a current value A with combofieldList {A=Open} and none of
     * the other keys logs before Open and after modifyValue. returnData must hold entityId and,
     * under the property key, the field caption shown in the message.
     */
    public static AppLogInfo getAppLogInfo(Map<String, Object> returnData, Object modifyProp, Object modifyValue,
                                           DynamicObject billRow, IFormView view) {
        // 单据：xxx；修改字段：xxx；修改前：xxx；修改后：xxx
        Object prop = billRow.get(modifyProp.toString());
        String modifyBeforeName = prop == null ? "" : prop.toString();
        if (returnData.containsKey("combofieldList")) {
            // The map is looked up with the raw field value, so a value missing from it leaves the
            // before text null.
            Map<String, String> keyValueMap = (HashMap) returnData.get("combofieldList");
            modifyBeforeName = keyValueMap.get(prop);
        }
        String modifyAfterName = returnData.containsKey("afterLocaleName") ? returnData.get("afterLocaleName").toString()
                : (returnData.containsKey("dateStr") ? returnData.get("dateStr").toString() : modifyValue.toString());

        if (returnData.containsKey("org")) {
            String orgName = returnData.get("org").toString();
            modifyAfterName = orgName;
            if (prop instanceof DynamicObject) {
                DynamicObject org = (DynamicObject) prop;
                modifyBeforeName = org.getLocaleString("name").getLocaleValue();
            }
        }
        String msg = String.format(
                ResManager.loadKDString("单据%1$s,修改字段:%2$s,修改前:%3$s,修改后:%4$s",
                        "OrderBillListForEM_18", "fi-er-formplugin"),
                billRow.get("ordernum"), returnData.get(modifyProp.toString()), modifyBeforeName, modifyAfterName);
        return recordLogInfo(msg, RequestContext.get().getOrgId(),
                returnData.get("entityId").toString(), view);
    }

    /**
     * Fills a log record for the current user, client and login IP with the batch-edit operation
     * name. The app id is resolved from the form's app number through the app metadata cache. It
     * stays a single space when the number is empty or unknown. An orgId that is null or 0 falls
     * back to the request context's organisation.
     */
    protected static AppLogInfo recordLogInfo(String msg, Long orgId, String entityId, IFormView view) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        String appNumber = view.getFormShowParameter().getAppId();
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityId);
        if (orgId != null && 0 != Long.compare(0, orgId)) {
            logInfo.setOrgID(orgId);
        } else {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        }
        // The operation time comes from the system time service, not the local clock.
        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(ResManager.loadKDString("批量修改","OrderBillListForEM_21", "fi-er-formplugin"));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * Maps each combo item's stored value to its localized label for the form's entity. prop must
     * name a combo field, since the property is cast to ComboProp; if two items share a value, the
     * later one wins.
     */
    public static Map<String, String> getCombofieldList(IFormView view, String prop) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(view.getEntityId());
        ComboProp comboProp = (ComboProp) type.findProperty(prop);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        Map<String, String> keyValueMap = new HashMap<>(comboItems.size());
        comboItems.forEach(k -> keyValueMap.put(k.getValue(), k.getName().getLocaleValue()));
        return keyValueMap;
    }

    /**
     * Tells whether modifyValue may be written to the field. For a combo field only values among
     * its items pass, while any other property type, or a null property, passes. Collectors.toMap
     * throws IllegalStateException if two combo items share a value.
     */
    public static boolean checkIsModify(String entityId,String propName,String modifyValue){
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityId).getProperty(propName);
        if (property instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) property;
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            Map<String, String> collect = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, obj -> obj.getName().getLocaleValue()));
            if(collect.containsKey(modifyValue)){
                return Boolean.TRUE;
            }else{
                return Boolean.FALSE;
            }
        }else {
            return Boolean.TRUE;
        }

    }
}
