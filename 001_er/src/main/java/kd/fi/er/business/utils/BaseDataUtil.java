/*
 * Works out which organizations may use one base-data record, according to how that entity is
 * controlled. Entities without base-data control are open to every organization of the view type.
 * Controlled entities are resolved by the record's control-strategy code: global sharing returns
 * all use orgs, and other strategies read the assignment service or the use-org table.
 */
package kd.fi.er.business.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料控制策略工具类
 */
public class BaseDataUtil {
    /**
     * Each constant pairs a stored strategy code with a Chinese label. getValue is private, so
     * callers read a code only through the static accessors below. For example, GlobalShare()
     * returns "5".
     */
    public static enum BaseDataStrategy {
        ALLOCATE_BY_LEVEL("1", "逐级分配"), FREE_DISTRIBUTION("2", "自由分配"), GLOBAL_SHARE(
            "5",
            "全局共享"), SHARE_WITHIN_THE_CONTROL_RANGE("6", "管控范围内共享"), PRIVATE_CONTROL("7", "私有");

        private String value;
        private String desciption;

        private BaseDataStrategy(String value, String desciption) {
            this.value = value;
            this.desciption = desciption;
        }

        private String getValue() {
            return this.value;
        }

        /**
         * Each accessor returns the code string of its constant. Callers compare that code with
         * the "ctrlstrategy" value read from a record.
         */
        public static String AllocateByLevel() {
            return BaseDataStrategy.ALLOCATE_BY_LEVEL.getValue();
        }

        public static String FreeDistribution() {
            return BaseDataStrategy.FREE_DISTRIBUTION.getValue();
        }

        public static String GlobalShare() {
            return BaseDataStrategy.GLOBAL_SHARE.getValue();
        }

        public static String ShareWithinTheControlRange() {
            return BaseDataStrategy.SHARE_WITHIN_THE_CONTROL_RANGE.getValue();
        }

        public static String PrivateControl() {
            return BaseDataStrategy.PRIVATE_CONTROL.getValue();
        }
    }

    /**
     * 根据基础资料获取可用对象组织
     * 
     * @param entityId 基础资料主界面标识
     * @param viewType 组织视图类型
     * @param pk 基础资料id
     */
    public static Set<Long> getAvailableOrgByBaseData(String entityId, String viewType, Long pk)
        throws Exception {
        // When the entity is not under base-data control, the record is never loaded. The result
        // is every organization of the given view type.
        if (!BaseDataServiceHelper.checkBaseDataCtrl(entityId)) {
            return new HashSet<>(OrgUnitServiceHelper.getAllOrg(viewType));
        }

        // The record is read from the cache by its id. Its ctrlstrategy code decides the branch
        // that follows.
        DynamicObject baseDataObj = BusinessDataServiceHelper.loadSingleFromCache(pk, entityId);
        String ctrlStrategy = baseDataObj.getString("ctrlstrategy");
        // Global sharing ignores the record's own assignments and returns the ids of all use orgs
        // of the entity.
        if (BaseDataStrategy.GlobalShare().equals(ctrlStrategy)) {
            return BaseDataServiceHelper.getAllUseOrg(entityId).stream().map(e -> e.getLong("id"))
                .collect(Collectors.toSet());
        } else {
            // Under the new model, assignments are queried by record id, create org and strategy.
            // The keys of the returned map are taken as the org ids.
            if (BaseDataCommonService.isNewModel(entityId)) {
                Long createOrgPk = ErCommonUtils.getPk(baseDataObj.getDynamicObject("createorg"));
                AssignQueryService service = new AssignQueryService(entityId);
                return service
                    .assignQueryByData(entityId, Collections.singletonList(pk),
                        createOrgPk, ctrlStrategy)
                    .keySet();
            } else {
                IDataEntityType dataEntityType = baseDataObj.getDataEntityType();
                // The use-org table name is the entity's table alias plus "_u". For example, alias
                // t_x gives t_x_u. Rows matching the record id give the distinct fuseorgid values.
                String selectSql = String.format(
                    "select distinct fuseorgid from %s_u where fdataid = %s;",
                    dataEntityType.getAlias(), pk);
                // The query runs on the entity's own database route. Each result row adds one org
                // id to the set.
                return DB.query(DBRoute.of(dataEntityType.getDBRouteKey()), selectSql, rs -> {
                    HashSet<Long> result = new HashSet<>(16);
                    while (rs.next()) {
                        result.add(rs.getLong("fuseorgid"));
                    }
                    return result;
                });
            }
        }
    }

}
