/*
 * Turns travel-service orders, pulled through a configured field mapping, into saved
 * er_allorderbill records. The parent PullInvoke flow is hooked at two points: fieldmapping first
 * runs beforeOrderQuery over the raw response, and saveInfos hands the parent's saved order
 * details to saveAllOrder. beforeOrderQuery collects bill numbers and user numbers from the
 * flattened response and batch-queries four bill entities and bos_user. It puts the results into
 * the shared params map as billMapping and userMapping, and saveAllOrder reads billMapping back to
 * fill in the audit status. Missing mapping configuration sets the sync log status to "B" with a
 * message and ends that step early.
 */
package kd.fi.er.business.trip.v2.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.utils.JsonHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 使用字段映射统一处理全部订单。
 */
public class OrderCommonInvoke extends PullInvoke {
    /**
     * 定义日志对象
     */
    private static final Log logger = LogFactory.getLog(OrderCommonInvoke.class);


    /**
     * The whole run is delegated to the parent. Afterwards the two lookup maps that
     * beforeOrderQuery stored in params are removed, so they do not remain in the map after the
     * run.
     */
    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
        this.params.remove("userMapping");
        this.params.remove("billMapping");
    }


    /**
     * 重写字段映射方法的目的，是为了在saveAllOrder保存所有订单数据前，处理好所需的基础数据
     */
    @Override
    protected Object fieldmapping(Object data) {
        // The logged time covers only the lookup queries in beforeOrderQuery, not the parent
        // mapping.
        Long time = System.currentTimeMillis();
        // Lookups are built before the parent mapping runs. If the configuration is missing,
        // beforeOrderQuery returns early and the parent mapping still runs, without billMapping or
        // userMapping for this call.
        beforeOrderQuery(data);
        logger.info("字段映射保存全部订单基础数据查询耗费：{}", System.currentTimeMillis() - time);
        return super.fieldmapping(data);
    }


    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        Long time = System.currentTimeMillis();
        // saveAllOrder receives this same list and may remove duplicate-key entries from it in
        // place. The list returned here reflects that removal, but the er_allorderbill objects
        // that saveAllOrder saves are not returned.
        List<DynamicObject> list = super.saveInfos(infos);
        saveAllOrder(list);
        logger.info("字段映射保存全部订单耗费：{}", System.currentTimeMillis() - time);
        return list;
    }


    /**
     * 保存前先查询好所需要的字段映射的基础资料，放入params，避免保存时频繁点查。
     *
     * @param data 服务商返回信息
     */
    public void beforeOrderQuery(Object data) {
        // Each early return below leaves billMapping and userMapping unset for this call, because
        // they are only put into params at the very end.
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。",
                    "AbstractPullInvoke_07", "fi-er-business"));
            return;
        }
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        if (null == fieldmapentry) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。"
                    , "AbstractPullInvoke_11", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return;
        }
        DynamicObject dfunction = fieldmapping.getDynamicObject("function");
        if (null == dfunction) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置星瀚对接功能。",
                    "AbstractPullInvoke_02", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return;
        }

        // Here the primary key is the source path taken from the mapping entries. saveAllOrder
        // instead looks up the target field name.
        String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
        if (null == primarykey) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。"
                    , "AbstractPullInvoke_01", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return;
        }
        String lastkey = "";
        // Only for a key containing "]" is lastkey the part before the last ".[". For example,
        // "a.[0].id" gives lastkey "a".
        String pkey = JsonHelper.getZeroKey(primarykey);
        if (pkey.indexOf("]") != -1) {
            lastkey = pkey.substring(0, pkey.lastIndexOf(".["));
        }

        Map<String, Object> jsonToMap = new LinkedHashMap<>();
        // The response is flattened into path-to-value pairs, so every mapped source field becomes
        // a single map lookup.
        JsonHelper.convertJsonToMap(data, "", jsonToMap);
        // If the primary-key path is absent, nothing is collected and no lookup queries run.
        if (!jsonToMap.containsKey(pkey)) {
            logger.info("字段映射的数据内容，不含主键:{}", pkey);
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，响应数据内容，不含主键。"
                    , "AbstractPullInvoke_14", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return;
        }

        // 订单关联的申请单号，用于查询单据信息，构建单号到单据的映射
        Set<Object> oaBillNoSet = new HashSet<>();
        // 关联用户，用于构建订单拉取人，关联员工信息
        Set<Object> userNumSet = new HashSet<>();
        // Each pass reads the mapped fields for the current pkey. getAddKey then produces the next
        // key, and the loop ends when it returns null or empty. discontinue is checked on every
        // pass and ends the method without storing any maps.
        do {
            if (discontinue()) {
                return;
            }
            for (DynamicObject fieldmap : fieldmapentry) {
                if (!"1".equals(fieldmap.getString("mapstatus"))) {
                    continue;
                }
                String maptype = fieldmap.getString("maptype");
                String maptargetfield = fieldmap.getString("maptargetfield");
                String mapsourcefield = fieldmap.getString("mapsourcefield");
                // If either ext field is non-empty, both the type and the source are replaced
                // together. So an entry with only maptypeext set ends up with a blank source and
                // is skipped below.
                if (null != fieldmap.getString("maptypeext") && !fieldmap.getString("maptypeext").isEmpty()
                        || null != fieldmap.getString("mapsourcefieldext") && !fieldmap.getString("mapsourcefieldext").isEmpty()) {
                    maptype = fieldmap.getString("maptypeext");
                    mapsourcefield = fieldmap.getString("mapsourcefieldext");
                }
                // 源字段或者目标字段，为空时，直接过掉。
                if (StringUtils.isBlank(mapsourcefield) || StringUtils.isBlank(maptargetfield)) {
                    continue;
                }
                // Builds the flattened path of this source field relative to the current record
                // key.
                String field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
                Object dvalue = jsonToMap.get(field);
                if (dvalue == null) {
                    continue;
                }
                // Bill-reference targets feed oaBillNoSet and person targets feed userNumSet; any
                // other target is ignored. Because both are sets, a value repeated across records
                // is queried once.
                switch (maptargetfield) {
                    // 只收集字符串类型的值，一定程度可以避免解析错误的数值。
                    case "oabillnum":
                    case "oabillformid":
                    case "tripid":
                        if (dvalue instanceof String && StringUtils.isNotBlank((String) dvalue)) {
                            oaBillNoSet.add(dvalue);
                        }
                        break;
                    case "sourcebookedid":
                    case "passeger":
                    case "bookedname":
                    case "bookeddept":
                    case "bookedcompany":
                    case "passegername":
                    case "passegerdept":
                    case "travelername":
                    case "sourcetravelerid":
                        if (dvalue instanceof String && StringUtils.isNotBlank((String) dvalue)) {
                            userNumSet.add(dvalue);
                        }
                        break;
                    case "expcommitcomnum":
                    case "expcommitdepnum":
                        // Company and department numbers are queried both as bill numbers and as
                        // user numbers.
                        if (dvalue instanceof String && StringUtils.isNotBlank((String) dvalue)) {
                            userNumSet.add(dvalue);
                            oaBillNoSet.add(dvalue);
                        }
                        break;
                    default:
                        break;
                }
            }
            pkey = JsonHelper.getAddKey(pkey, jsonToMap, JsonHelper.getPatch(pkey, ""));
        } while (null != pkey && !pkey.isEmpty());
        // Both maps are keyed by number: billno for bills and the user's number for users.
        Map<String, DynamicObject> userMapping = new HashMap<>();
        Map<String, DynamicObject> billMapping = new HashMap<>();

        // 按单号依次查询差旅申请单、日常用车单、日常申请单，构建单号与单据的映射关系。
        // billstatus is read by saveAllOrder for the order's audit status.
        String selectFields = selectReqFields() + ",billstatus";
        // This single filter is reused for all four bill queries.
        QFilter qFilter = new QFilter("billno", "in", oaBillNoSet);
        DynamicObjectCollection reqbills = QueryServiceHelper.query("er_tripreqbill", selectFields,
                new QFilter[]{qFilter});
        if (null != reqbills) {
            for (DynamicObject reqbill : reqbills) {
                billMapping.put(reqbill.getString("billno"), reqbill);
                oaBillNoSet.remove(reqbill.getString("billno"));
            }
        }
        selectFields = selectVehicleFields();
        DynamicObjectCollection dailyVehicleBills = QueryServiceHelper.query("er_dailyvehiclebill", selectFields,
                new QFilter[]{qFilter});
        if (null != dailyVehicleBills) {
            for (DynamicObject dailyVehicleBill : dailyVehicleBills) {
                // Blank bill numbers are skipped for vehicle, daily apply and meal bills; trip
                // request bills are mapped without that check.
                if (StringUtils.isNotBlank(dailyVehicleBill.getString("billno"))) {
                    billMapping.put(dailyVehicleBill.getString("billno"), dailyVehicleBill);
                    oaBillNoSet.remove(dailyVehicleBill.getString("billno"));
                }
            }
        }
        // billMapping.put replaces earlier entries. A number found both as a trip request and as a
        // daily apply bill therefore ends up mapped to the daily apply bill, and meal bills
        // override all three.
        selectFields = selectApplyFields() + ",billstatus";
        DynamicObjectCollection dailyApplyBills = QueryServiceHelper.query("er_dailyapplybill", selectFields,
                new QFilter[]{qFilter});
        if (null != dailyApplyBills) {
            for (DynamicObject dailyApplybill : dailyApplyBills) {
                if (StringUtils.isNotBlank(dailyApplybill.getString("billno"))) {
                    billMapping.put(dailyApplybill.getString("billno"), dailyApplybill);
                    oaBillNoSet.remove(dailyApplybill.getString("billno"));
                }
            }
        }
        // 订餐申请单号
        selectFields = selectMealFields() + ",billstatus";
        DynamicObjectCollection mealApplyBills = QueryServiceHelper.query("er_mealapplication_bill", selectFields,
                new QFilter[]{qFilter});
        if (null != mealApplyBills) {
            for (DynamicObject mealApplyBill : mealApplyBills) {
                if (StringUtils.isNotBlank(mealApplyBill.getString("billno"))) {
                    billMapping.put(mealApplyBill.getString("billno"), mealApplyBill);
                }
            }
        }


        String userSelectFields = userSelectFields();
        QFilter userQFilter = new QFilter("number", "in", userNumSet);
        // Collected values made only of digits are also matched as user ids through the OR filter
        // below. For example, "10086" matches number "10086" or id 10086.
        Set<Long> ids = new HashSet<>();
        for (Object userNum : userNumSet) {
            if (null != userNum && org.apache.commons.lang.StringUtils.isNumeric(userNum.toString())) {
                ids.add(Long.parseLong(userNum.toString()));
            }
        }
        userQFilter.or(new QFilter("id", "in", ids));

        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.
                loadFromCache("bos_user", userSelectFields, new QFilter[]{userQFilter});
        if (null != dynamicObjectMap) {
            for (DynamicObject user : dynamicObjectMap.values()) {
                // Users are keyed by their number even when they matched by id. A user found
                // through id 10086 is therefore stored under its own number, not under "10086".
                userMapping.put(user.getString("number"), user);
            }
        }
        // Both maps are stored only after every query has run. They stay in params until execute
        // removes them.
        params.put("userMapping", userMapping);
        params.put("billMapping", billMapping);

    }

    /**
     * 根据服务商和主键，更新或者新增订单详情。
     *
     * @param list 需要保存的订单详情
     * @return 保存结果返回
     */
    public List<DynamicObject> saveAllOrder(List<DynamicObject> list) {
        // Deduplicates the orders by primary key and copies each into an er_allorderbill record. A
        // record is updated when one with the same key already exists for the same server, and
        // inserted otherwise. Everything is saved in one batch.
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。",
                    "AbstractPullInvoke_07", "fi-er-business"));
            return new ArrayList<>();
        }
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        if (null == fieldmapentry) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。",
                    "AbstractPullInvoke_11", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        DynamicObject server = fieldmapping.getDynamicObject("server");
        if (null == server) {
            tripSyncLogParam.setMessage(ResManager.loadKDString(
                    "商旅字段映射[%s]，未设置服务商。", "AbstractPullInvoke_12", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        if (!(list instanceof List)) {
            logger.info("商旅字段映射，字段映射数据类型不匹配。", number);
            return new ArrayList<>();
        }

        String primarykey = null;
        // The loop does not stop at the first match, so the last enabled entry flagged as primary
        // key wins. Here the key is the target field name.
        for (DynamicObject dynamicObject : fieldmapentry) {
            if (!"1".equals(dynamicObject.getString("mapstatus"))) {
                continue;
            }
            String field = dynamicObject.getString("maptargetfield");
            Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
            if (mapprimarykey) {
                primarykey = field;
            }
        }
        if (null == primarykey) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。"
                    , "AbstractPullInvoke_01", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        if (list.isEmpty()) {
            logger.info("商旅字段映射{}，字段映射数据为空。", number);
            return new ArrayList<>();
        }
        // Keeps the first order for each key value and removes later ones from the caller's list
        // through the iterator. For example, keys A, B, A leave A, B. Null keys are deduplicated
        // the same way.
        Set<String> keys = new HashSet<>(list.size());
        for (Iterator<DynamicObject> iterator = list.iterator(); iterator.hasNext();){
            DynamicObject dynamicObject = iterator.next();
            if (keys.contains(dynamicObject.getString(primarykey))) {
                iterator.remove();
            } else {
                keys.add(dynamicObject.getString(primarykey));
            }
        }
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>) params.get("billMapping");

        MainEntityType type = EntityMetadataCache.getDataEntityType("er_allorderbill");
        String tableName = type.getAlias();
        // One id is generated per remaining order and used by index i. Ids for orders that update
        // an existing record stay unused.
        long[] ids = DBServiceHelper.genLongIds(tableName, list.size());
        // Candidates must match both the collected key values and the server number, so identical
        // keys from another server are not touched.
        DynamicObject[] existingOrders = ErOrm.load("er_allorderbill",
                new QFilter[]{
                        new QFilter(primarykey, "in", keys),
                        new QFilter("server", "=", server.getString("number"))
        });
        List<DynamicObject> saves = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            DynamicObject allorder = new DynamicObject(type);
            DynamicObject order = list.get(i);
            DataEntityPropertyCollection allOrderProperties = allorder.getDataEntityType().getProperties();
            // Only properties the order also has are copied. A name ending in "_id" reads the
            // order's property without that suffix, so "dept_id" reads "dept". A reference
            // property is set through its "_id" form.
            for (IDataEntityProperty orderProperty : allOrderProperties) {
                String orderPropName = orderProperty.getName();
                if (!order.containsProperty(orderPropName)) {
                    continue;
                }
                if (allorder.get(orderPropName) instanceof DynamicObject) {
                    allorder.set(orderPropName + "_id", order.get(orderPropName));
                } else {
                    allorder.set(orderPropName, order.get(orderPropName.endsWith("_id") ? orderPropName.replace("_id", "") : orderPropName));
                }
            }
            // Records which entity the order came from and its id.
            allorder.set("orderformid", order.getDynamicObjectType().getName());
            allorder.set("orderid", order.get("id"));

            // The order's application bill number, after trimming, is used to look up a related
            // bill. Billstatus "E" maps to the approved text and any other status maps to the
            // not-approved text. No audit status is set when no bill is found.
            if (null != billMapping && null != allorder.getString("oabillnum")
                    && !"".equals(allorder.getString("oabillnum").trim())
                    && null != billMapping.get(allorder.getString("oabillnum").trim())) {
                DynamicObject bill = billMapping.get(allorder.getString("oabillnum").trim());
                allorder.set("billauditstatus", "E".equals(bill.get("billstatus"))
                        ? ResManager.loadKDString("审核通过", "AbstractOrderDao_1", "fi-er-business")
                        : ResManager.loadKDString("审核未通过", "AbstractOrderDao_2", "fi-er-business"));
            }
            // Set after the property copy, so this always overrides any copied dept value.
            allorder.set("dept", order.getDynamicObject("expcommitdepnum"));
            // If nothing exists for these keys, every order is inserted with a fresh id.
            if (existingOrders == null || existingOrders.length == 0) {
                allorder.set("id", ids[i]);
                saves.add(allorder);
                continue;
            }
            Boolean isUpdate = Boolean.FALSE;
            // Existing records are matched by comparing primary-key strings, and the first match
            // is updated in place. An order whose key is null never matches and is always
            // inserted.
            for (DynamicObject existing : existingOrders) {
                if (null == existing.getString(primarykey) || null == allorder.getString(primarykey)
                        || !existing.getString(primarykey).equals(allorder.getString(primarykey))) {
                    continue;
                }
                logger.info("商旅集成字段映射-修改id:{},primarykey:{}",existing.get("id"),allorder.getString(primarykey));
                for (IDataEntityProperty property : allOrderProperties) {
                    String propertyName = property.getName();
                    // 跳过不复制的字段
                    if (TripCommonUtil.NotCopyField.contains(propertyName) || !existing.containsProperty(propertyName)
                            || null == allorder.get(propertyName)) {
                        continue;
                    }
                    if (existing.get(propertyName) instanceof DynamicObject) {
                        existing.set(propertyName + "_id", allorder.get(propertyName + "_id"));
                    } else {
                        existing.set(propertyName, allorder.get(propertyName.endsWith("_id") ? propertyName.replace("_id", "") : propertyName));
                    }
                }
                // The updated record keeps its own id, and its generated id is left unused.
                saves.add(existing);
                isUpdate = Boolean.TRUE;
                break;
            }
            if (!isUpdate) {
                allorder.set("id", ids[i]);
                saves.add(allorder);
            }
        }
        // Inserts and updates go through one save call. The returned list holds exactly the
        // objects passed to it.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        return saves;
    }

}
