/*
 * Resolves a user's expense-bearing company and the companies a cost department may choose from.
 * getCostCompanyId hands the whole decision to an extension service when one is supplied.
 * Otherwise it goes from the current user to their department, then to that department's
 * accounting org, and shows an error notification and returns null at the first missing step.
 * getCostCompanySelectable reads a system parameter for the company and returns org numbers as a
 * fixed single value, a pick list, or nothing.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

public class ErOrgUtils {


    private static final Log log = LogFactory.getLog(ErOrgUtils.class);

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on this shared constant throws
     * UnsupportedOperationException.
     */
    public static final List<String> COMPANY_TYPES = Arrays.asList("1", "5", "2");

    public static DynamicObject getCommpanyLevelOrgByOrgId(Object orgId) {
        return null;
    }

    /**
     * 获取当前用户的费用承担公司
     *
     * @param mainPageService 二开扩展
     */
    public static Long getCostCompanyId(AbstractFormPlugin formPlugin, ErMainPageDailyService mainPageService) {


        // With an extension service, none of the default checks or notifications below run; its
        // return value is passed through unchanged.
        if (mainPageService != null) {
            // 记录日志
            log.info("getCostCompanyId方法采用二开扩展的方法: " + mainPageService);
            return mainPageService.getCostCompanyId(formPlugin);
        }

        // 默认实现
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        // The user's "org" entry is taken as the department; a missing entry gives a null key and
        // stops here.
        Long deptId = ErCommonUtils.getPk(userMap.get("org"));
        if (deptId == null) {
            log.info("当前用户：" + userId);
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("当前用户的部门不能空。", "ErOrgUtils_0", "fi-er-business", new Object[0]));
            return null;
        }
        // Uses the overload with the department id first and Boolean.FALSE second, unlike the call
        // in getCostCompanySelectable.
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId, Boolean.FALSE);
        log.info("当前用户{}, 详细的用户信息：{}, 获取的费用承担公司：{}", userId, userMap, costCompanyId);
        // Callers must handle null from either failure path, because the user has already been
        // shown an error by then.
        if (costCompanyId == null) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("当前用户的费用承担公司不能为空。", "ErOrgUtils_1", "fi-er-business", new Object[0]));
            return null;
        }
        return costCompanyId;
    }


    /**
     * Returns org numbers, not ids. The list is empty when the department has no candidate
     * companies, when the parameter is missing, or when the parameter holds any value other than
     * "0" or "1".
     */
    public static List<Object> getCostCompanySelectable(Long costdeptId, Long companyId) {
        List<Object> costcompanyNumbers = new ArrayList<>();
        List<Long> selectIDs = CoreBaseBillServiceHelper.findCostCompanysByCostDept(costdeptId);

        // A department with no candidate companies yields an empty list before the parameter is
        // even read.
        if (selectIDs == null || selectIDs.isEmpty()) {
            return costcompanyNumbers;
        } else {
            if (companyId == null) {
                // A null company is read as id 0 when the parameter is fetched.
                companyId = 0L;
            }
            String enableCostCompanyEdit = SystemParamterUtil.enableCostCompanyEdit(companyId);
            if (enableCostCompanyEdit == null) {
                return costcompanyNumbers;
            } else {
                // "0" returns at most one number, that of the department's accounting org. The
                // candidate list only decides whether this branch is reached; its contents are not
                // used.
                if ("0".equals(enableCostCompanyEdit)) {
                    //0：不可编辑
                    Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, costdeptId);
                    DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number",
                            new QFilter[]{new QFilter("id", "=", companyID)});
                    if (company != null) {
                        costcompanyNumbers.add(company.get("number"));
                    }
                    return costcompanyNumbers;
                } else if ("1".equals(enableCostCompanyEdit)) {
                    //1：可选择
                    costcompanyNumbers = BusinessDataServiceHelper.loadFromCache("bos_org","number", new QFilter[]{new QFilter("id", "in", selectIDs)}).values()
                            .stream().map(dyn -> dyn.get("number")).collect(Collectors.toList());
                    // "1" returns the numbers of all candidate orgs found in the cache; for
                    // example, candidates 101 and 102 give two numbers, in whatever order the
                    // cache's map yields them.
                    return costcompanyNumbers;
                } else {
                    // Any other parameter value falls through to the empty list.
                    return costcompanyNumbers;
                }
            }
        }
    }
}
