/*
 * Helpers for stakeholder change bills that turn each bill's "projectower" rows into user names,
 * copy a source bill into a form row, and set label text. The collection overload of
 * dealProjectOwner loads the owner rows and passes them to dealData, which builds a map from bill
 * id to owner names joined by ";"; the caller then writes "projectname" on each row from that map.
 * The map overload returns, per bill, a collection of cached bos_user objects. dealUserName joins
 * such users' names with commas. setDataByIndex fills one model row and looks up the applier
 * through dealApplierMsg.
 */
package kd.fi.er.formplugin.stakeholderchange.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * @description 干系人变更相关Util类
 */
public class ErStakeHolderChangeBillUtil {

    /**
     * 处理项目负责人
     * @param billData 单据数据
     * @param entityId 处理实体Id
     */
    public static void dealProjectOwner(DynamicObjectCollection billData, String entityId) {
        // Null or empty input returns before any query is made.
        if (CollectionUtils.isEmpty(billData)) {
            return;
        }
        Map<Long, String> billRelatedOwner = new HashMap<>(16);
        // Null rows are skipped and repeated ids collapse, so each bill is loaded once.
        Set<Long> billIds = billData.stream()
                .filter(Objects::nonNull)
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toSet());
        // 查询单据的项目负责人
        DynamicObject[] dbBillDatas = BusinessDataServiceHelper.load(entityId,
                "projectower",
                new QFilter[]{new QFilter("id", "in", billIds)});
        // dealData fills billRelatedOwner in place. A bill gets an entry only when every one of
        // its owners was found in bos_user.
        dealData(billRelatedOwner, dbBillDatas);
        // 没有负责人时清空项目负责人名称
        if (billRelatedOwner.size() == 0) {
            for (DynamicObject billDatum : billData) {
                billDatum.set("projectname", "");
            }
        } else {
            // For example, with owners A and B both found, the bill's project name becomes "A;B".
            // A bill with no entry gets "".
            for (DynamicObject billDatum : billData) {
                Object id = billDatum.get("id");
                // Rows whose owners were not all found have their project name cleared.
                if (!billRelatedOwner.containsKey(Long.parseLong(id.toString()))) {
                    billDatum.set("projectname", "");
                    continue;
                }
                billDatum.set("projectname", billRelatedOwner.getOrDefault(Long.parseLong(id.toString()), ""));
            }
        }
    }

    /**
     * 刷新formBase info
     *
     * @param propValue   属性值
     * @param propControl 属性字段
     */
    public static void refreshBaseInfoLabel(Object propValue, Label propControl) {
        // Any other type, including null, leaves propStr null, and null is then passed to setText.
        String propStr = null;
        if (propValue instanceof DynamicObject) {
            // The multilingual name is read in the current locale.
            ILocaleString name = ((DynamicObject) propValue).getLocaleString("name");
            propStr = name.getLocaleValue();
        } else if (propValue instanceof String) {
            propStr = (String) propValue;
        }
        // A null control is ignored, and the computed text is dropped.
        if (propControl != null) {
            propControl.setText(propStr);
        }
    }

    /**
     * 处理逻辑：按单据汇总项目负责人名称
     * @param billRelatedOwner 单据ID与负责人名称的映射
     * @param load 单据数据
     */
    private static void dealData(Map<Long, String> billRelatedOwner, DynamicObject[] load) {
        // Maps each loaded bill id to the distinct user ids in its owner rows.
        Map<Long, Set<Long>> billIdAndUserIdMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject row : load) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) row.get("projectower");
            // Bills without owner rows get no entry, so the caller clears their project name.
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            // Rows whose fbasedataid is null are skipped. The set removes a user who is listed
            // twice.
            Set<Long> userIds = dynamicObjectCollection.stream()
                    .filter(dynamicObject -> dynamicObject.get("fbasedataid") != null)
                    .map(obj -> ErCommonUtils.getPk(obj.get("fbasedataid")))
                    .collect(Collectors.toSet());
            billIdAndUserIdMap.put(row.getLong("id"), userIds);
        }
        // With no owners on any bill, the result map stays empty.
        if (billIdAndUserIdMap.isEmpty()) {
            return;
        }
        Set<Map.Entry<Long, Set<Long>>> entries = billIdAndUserIdMap.entrySet();
        // All bills' user ids are merged so that one cached bos_user query serves every bill.
        Set<Long> userIds = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, Set<Long>> entry : entries) {
            Set<Long> value = entry.getValue();
            userIds.addAll(value);
        }
        // 查询用户信息
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "name,id", new QFilter[]{new QFilter("id", "in", userIds)});
        // 查询到的用户ID
        Set<Long> users = userMap.keySet().stream()
                .filter(Objects::nonNull)
                .map(id -> Long.parseLong(id.toString()))
                .collect(Collectors.toSet());
        // 只处理负责人全部查询到的单据
        for (Map.Entry<Long, Set<Long>> entry : entries) {
            Long key = entry.getKey();
            Set<Long> tmpUserIds = entry.getValue();
            // The bill is handled only if every owner was found. For example, owners {1,2} with
            // only 1 found gives no entry, and the caller then clears the name. An empty owner set
            // passes this test but adds nothing.
            if (users.containsAll(tmpUserIds)) {
                for (Long tmpUserId : tmpUserIds) {
                    DynamicObject user = userMap.get(tmpUserId);
                    // The first name is stored as is and each later one is appended after ";". The
                    // order follows set iteration, not row order.
                    if (billRelatedOwner.containsKey(key)) {
                        String ownerName = billRelatedOwner.get(key);
                        ownerName = ownerName + ";" + user.get("name");
                        billRelatedOwner.put(key, ownerName);
                    } else {
                        Object name = user.get("name");
                        // A null name is stored as "" so that a later append does not start from a
                        // missing value.
                        if (Objects.isNull(name)) {
                            billRelatedOwner.put(key, "");
                        } else {
                            billRelatedOwner.put(key, user.get("name").toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据ID查询用户信息
     * @param billEntryIdAndBillIdMap
     */
    public static Map<Long, DynamicObjectCollection> dealProjectOwner(Map<String, List<Long>> billEntryIdAndBillIdMap) {
        // 项目负责人Map
        Map<Long, DynamicObjectCollection> resultSet = Maps.newHashMapWithExpectedSize(16);
        // 统计单据信息和对应的项目负责人
        Set<Map.Entry<String, List<Long>>> entries = billEntryIdAndBillIdMap.entrySet();
        // 单据ID和项目负责人的映射关系
        Map<Long, List<DynamicObject>> projectMap = Maps.newHashMapWithExpectedSize(16);
        // 初始化数据
        for (Map.Entry<String, List<Long>> entry : entries) {
            // 获取单据ID和对应实体ID
            List<Long> billIds = entry.getValue();
            // The key is the entity id and the value is its bill ids, so each entity is loaded
            // with one query.
            String entityId = entry.getKey();
            // 查询对应的单据信息
            DynamicObject[] load = BusinessDataServiceHelper.load(entityId,
                    "projectower,projectower.detailid",
                    new QFilter[]{new QFilter("id", "in", billIds)});
            if (load == null || load.length == 0) {
                continue;
            }
            // 遍历查询到的对象
            for (DynamicObject dynamicObject : load) {
                // The owner rows are copied into a list keyed by the bill's primary key. If the
                // same bill id appears under two entities, the later one wins.
                List<DynamicObject> dbBillDatas = Lists.newArrayListWithCapacity(16);
                DynamicObjectCollection projectower = dynamicObject.getDynamicObjectCollection("projectower");
                dbBillDatas.addAll(projectower);
                projectMap.put(ErCommonUtils.getPk(dynamicObject), dbBillDatas);
            }
        }
        // 空的Map 直接返回
        if (projectMap.isEmpty()) {
            return resultSet;
        }
        Set<Map.Entry<Long, List<DynamicObject>>> entrySet = projectMap.entrySet();
        // This loop runs only when projectMap is non-empty, so allUserIds is set here before it is
        // used.
        Set<Long> allUserIds = null;
        // 查询用户 在一起处理
        for (Map.Entry<Long, List<DynamicObject>> billEntry : entrySet) {
            List<DynamicObject> users = billEntry.getValue();
            Set<Long> userIds = users.stream()
                    .filter(user -> user.get("fbasedataid") != null)
                    .map(user -> ErCommonUtils.getPk(user.get("fbasedataid")))
                    .collect(Collectors.toSet());
            if (allUserIds == null) {
                allUserIds = Sets.newHashSetWithExpectedSize(16);
            }
            allUserIds.addAll(userIds);
        }
        // 数据不为空
        if (CollectionUtils.isNotEmpty(allUserIds)) {
            // One cached query covers the users of all bills.
            Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "name,id", new QFilter[]{new QFilter("id", "in", allUserIds)});
            for (Map.Entry<Long, List<DynamicObject>> billEntry : entrySet) {
                Long billId = billEntry.getKey();
                List<DynamicObject> projectUsers = billEntry.getValue();
                DynamicObjectCollection users = new DynamicObjectCollection();
                Set<Long> userIds = projectUsers.stream()
                        .map(user -> ErCommonUtils.getPk(user.get("fbasedataid")))
                        .collect(Collectors.toSet());
                // Ids not found in the cache are dropped. Unlike dealData, a bill keeps the owners
                // that were found even when others are missing.
                userIds.forEach(id -> {
                    if (userMap.containsKey(id)) {
                        users.add(userMap.get(id));
                    }
                });
                // Bills with no found users are left out of the result instead of being mapped to
                // an empty collection.
                if (CollectionUtils.isEmpty(users)) {
                    continue;
                }
                resultSet.put(billId, users);
            }
        }
        return resultSet;
    }

    /**
     * 处理申请人信息
     *
     * @param applierId 申请人ID
     * @return
     */
    public static Map<String, Object> dealApplierMsg(Long applierId) {
        // If the user is found, the map holds "applierafter" set to the user id and
        // "applierbefore" set to the user name.
        HashMap<String, Object> resMap = new HashMap<>(2);
        QFilter qFilter = new QFilter("id", "=", applierId);
        DynamicObject[] applierUser = BusinessDataServiceHelper.load("bos_user", "name,id", new QFilter[]{qFilter});
        // An unknown id gives an empty map, so callers must supply defaults.
        if (applierUser == null || applierUser.length == 0) {
            return new HashMap<>();
        }
        resMap.put("applierafter", applierUser[0].get("id"));
        resMap.put("applierbefore", applierUser[0].get("name"));
        return resMap;
    }

    /**
     * 设置数据
     *
     * @param model         model
     * @param rowIndex      行索引
     * @param dynamicObject 动态对象
     */
    public static void setDataByIndex(IDataModel model, int rowIndex, DynamicObject dynamicObject, String entryId) {
        model.setValue("oribillno", dynamicObject.getString("billno"), rowIndex);
        model.setValue("bizdate", dynamicObject.get("bizdate"), rowIndex);
        model.getValue("oribillno", rowIndex);
        model.setValue("oridescription", dynamicObject.get("description"), rowIndex);
        model.setValue("stakeholderbefore", dynamicObject.get("projectname"), rowIndex);
        model.setValue("oribilltype", entryId, rowIndex);

        // 设置申请人
        Map<String, Object> applier = dealApplierMsg(Objects.requireNonNull(ErCommonUtils.getPk(dynamicObject.get("applier"))));
        model.setValue("applierbefore", applier.getOrDefault("applierbefore", ""), rowIndex);
        model.setValue("applierafter", applier.getOrDefault("applierafter", ""), rowIndex);
        model.setValue("oribillid", dynamicObject.getLong("id"), rowIndex);
    }

    /**
     * 格式化获取以逗号隔开的用户名称
     *
     * @param dynamicObjects
     * @return
     */
    public static String dealUserName(DynamicObjectCollection dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return "";
        }
        // Using a set drops repeated names and loses row order. For example, rows A, B, A give
        // "A,B" in set order.
        Set<String> userNameSet = dynamicObjects.stream()
                .map(user -> user.getString("name"))
                .collect(Collectors.toSet());
        return String.join(",", userNameSet);
    }
}
