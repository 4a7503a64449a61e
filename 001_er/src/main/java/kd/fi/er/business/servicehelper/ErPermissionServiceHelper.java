/*
 * Works out which organizations the current user may use for an entity and permission item. Every
 * public method goes through getOrgResultWithPerm, which maps the app number to an app id, asks
 * PermissionServiceHelper for the user's organizations and logs the result. Callers either get a
 * list of ids or have an "in" filter appended to their own filter list. An all-organizations grant
 * is handled differently by each method: it is expanded to the enabled organizations, reduced to
 * companies, returned as an empty list, or turned into no filter at all.
 */
package kd.fi.er.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.utils.ReimburseControlUtils;

/**
 * 权限辅助类
 **/
public class ErPermissionServiceHelper {
    private static final Log logger = LogFactory.getLog(ReimburseControlUtils.class);
    /**
     * Used as the algorithm key for the data-set query.
     */
    private static final String ALGO = ErPermissionServiceHelper.class.getName();

    /**
     * 获取用户对某实体有查询权限的组织Id List
     */
    public static List<Long> getOrgListWithQueryPerm(String appNum, String entityId) {
        // The same fixed permission item id also serves as the default in
        // getCompanyListWithQueryPerm and setOrgFilterByPerm.
        return getOrgListWithPerm(appNum, entityId, "47150e89000000ac");
    }

    /**
     * 判断用户是否对某实体有某个权限，如果有就返回有权限的组织Id List
     */
    public static List<Long> getOrgListWithPerm(String appNum, String entityId, String permItemId) {
        HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityId, permItemId);
        // 判断是否具有全部组织权限
        if (orgsResult.hasAllOrgPerm()) {
            QFilter filter = new QFilter("enable", "=", "1");
            List<Long> result = new ArrayList<>();
            // try-with-resources closes the DataSet even when reading a row fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bos_org", "id",
                    new QFilter[] { filter }, null)) {
                for (Row row : ds) {
                    result.add(row.getLong("id"));
                }
            }
            return result;
        }
        return orgsResult.getHasPermOrgs();
    }

    /**
     * 获取用户对某实体有查询权限的公司Id List
     */
    @Deprecated
    public static List<Long> getCompanyListWithQueryPerm(String appNum, String entityId) {
        return getCompanyListWithPerm(appNum, entityId, "47150e89000000ac");
    }

    /**
     * 获取用户对某实体有某个权限的公司Id List
     *
     * @return 有权限的公司id, 没有则为空list
     */
    @Deprecated
    public static List<Long> getCompanyListWithPerm(String appNum, String entityId, String permItemId) {
        // Stays null when the user may use all organizations, so no organization restriction is
        // built and only the company filter applies.
        QFilter orgFilter = null;
        //查询到的company DynamicObject 只需要id字段
        List<Long> companyIds = Lists.newArrayList();
        HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityId, permItemId);
        boolean isHasAllOrgPerm = orgsResult.hasAllOrgPerm();
        if (!isHasAllOrgPerm) {
            List<Long> orgsList = orgsResult.getHasPermOrgs();
            // An empty grant returns an empty list straight away without querying.
            if (orgsList.isEmpty()) {
                logger.warn("当前用户对" + entityId + "有查询权限的公司为空");
                return companyIds;
            }
            orgFilter = new QFilter("id", "in", orgsList);
        }
        // Keeps only organizations that match the company filter and, when one is set, the
        // permitted id list.
        DynamicObject[] companyDOs = QueryServiceHelper.query("bos_org", "id", new QFilter[] { getCompanyFilter(), orgFilter }).toArray(new DynamicObject[0]);
        if (companyDOs.length <= 0) {
            logger.warn("当前用户对" + entityId + "有查询权限的公司为空");
            return companyIds;
        }
        companyIds = Arrays.stream(companyDOs).map(company -> company.getLong("id")).collect(Collectors.toList());
        logger.info("当前用户对" + entityId + "有查询权限的公司为:" + SerializationUtils.toJsonString(companyDOs));
        return companyIds;
    }

    /**
     * 获取用户对某实体有某个权限的组织Id List
     *
     * @return 有权限的组织id, 如果用户有全部组织权限则为空list
     */
    @Deprecated
    public static List<Long> getCompanyListByPerm(String appNum, String entityId, String permItemId) {
        // Here an empty list means access to all organizations, which is the reverse of what an
        // empty list means from getOrgListWithPerm; the ids are also not narrowed to companies.
        HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityId, permItemId);
        boolean isHasAllOrgPerm = orgsResult.hasAllOrgPerm();
        if (!isHasAllOrgPerm) {
            return orgsResult.getHasPermOrgs();
        }
        return new ArrayList<>(0);
    }

    /**
     * 设置组织权限过滤
     */
    public static void setOrgFilterByPerm(List<QFilter> qFilters, String orgFilterField, String appNum, String entityNum, String permItemId) {
        // A null list returns without doing anything; a null or empty app number, field or
        // permission item falls back to the defaults below.
        if (qFilters == null) {
            return;
        }
        if (permItemId == null) {
            permItemId = "47150e89000000ac";
        }
        if (appNum == null || appNum.isEmpty()) {
            appNum = "em";
        }
        if (orgFilterField == null || orgFilterField.isEmpty()) {
            orgFilterField = "company";
        }
        HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityNum, permItemId);
        // No filter is added for an all-organizations grant; for example, a grant of [100, 200]
        // with the default field adds company in (100, 200).
        if (!orgsResult.hasAllOrgPerm()) {
            List<Long> orgsList = orgsResult.getHasPermOrgs();
            qFilters.add(new QFilter(orgFilterField, "in", orgsList.toArray(new Long[] {})));
        }
    }

    private static HasPermOrgResult getOrgResultWithPerm(String appNum, String entityId, String permItemId) {
        String appId = AppMetadataCache.getAppInfo(appNum).getAppId();
        Long userId = CommonServiceHelper.getCurrentUserID();
        HasPermOrgResult orgsResult = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        logger.info(String.format("当前用户:%s,对应用:%s,实体:%s,权限项id:%s,是否具有全部组织权限:%s,具有权限的组织为:%s", userId, appNum, entityId, permItemId, orgsResult.hasAllOrgPerm(),
                SerializationUtils.toJsonString(orgsResult.getHasPermOrgs())));
        return orgsResult;
    }

    //只查询公司的组织
    private static QFilter getCompanyFilter() {
        // Restricts the query to organization patterns whose type code is 1 or 2.
        return new QFilter("orgpattern.patterntype", "in", new String[] { "1", "2" });
    }
}
