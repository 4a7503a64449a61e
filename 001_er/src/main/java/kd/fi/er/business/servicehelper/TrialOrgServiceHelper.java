/*
 * Decides whether a user, department or company may use an expense or business-trip function,
 * based on enabled er_trialorg records that link a function id to a range style and a list of
 * organizations. The permission methods load these records for the requested functions and merge
 * the organization entries of records that share a function. They then gather the user's
 * departments with each one's company and parent department, and pass three match flags per
 * department to getTrialFlagByTrialStyle, which applies the whitelist or blacklist rule.
 * trialControl and getTrialControl run a similar check for one function against one company or
 * department; trialControl cancels the UI event through setViewAndClickCancel. getFunction and
 * getClickFunction turn forms and click keys into function ids, and listClickOp runs trialControl
 * for the company of each selected list row.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helper: every member is static, and the only shared fields are the logger and the list
 * of trip function ids.
 */
public class TrialOrgServiceHelper {
    private static Log logger = LogFactory.getLog(TrialOrgServiceHelper.class);

    /**
     * 商务出行模块功能标识
     */
    protected static String[] functionTripBusinessComboItems = {"bee_intair", "bee_domair", "bee_hotel", "bee_train", "bee_car", "corp_intair", "corp_domair", "corp_inthotel", "corp_hotel",
            "corp_car", "corp_train", "travelnoone_domair", "travelnoone_hotel", "travelnoone_car", "travelnoone_train", "didi_car", "meituan_dinner", "travelnoone_meal", "gaode_car"};

    /**
     * 该方法已废弃，使用isHaveFunction替代
     *
     * @param userId
     * @param function
     * @return
     */
    @Deprecated
    public static boolean isHaveTripBusinessFunction(Long userId, String function) {
        List<String> functions = new ArrayList<>();
        functions.add(function);

        // 获取所有启用的使用组织信息
        QFilter qTripA = new QFilter("enable", "=", "1");
        // The filter spans every trip function id, not just the requested one, so this query only
        // tells whether any trip function has an enabled range record.
        QFilter qTripB = new QFilter("function", "in", functionTripBusinessComboItems);
        QFilter[] qTripFilters = new QFilter[]{qTripA, qTripB};

        DynamicObject[] trialDynamicObject = QueryServiceHelper.query("er_trialorg", "function, trialstyle, entryentity.trialorg", qTripFilters).toArray(new DynamicObject[0]);

        // 不满足则默认开启
        if (trialDynamicObject.length < 1) {
            // With no enabled record for any trip function, every trip function is treated as
            // open.
            return true;
        }
        // The false default goes to functionPermissionToUse, so once some trip function is
        // configured, a function with no record of its own yields false. A user with no position
        // data also yields false, because the returned map is then empty.
        Boolean deafaultPermiss = false;
        Map<String, Boolean> permissionMap = functionPermissionToUse(userId, functions, deafaultPermiss);
        boolean flag = permissionMap.getOrDefault(function, deafaultPermiss);
        return flag;
    }

    /**
     * 适用范围 - 商务出行 - 获取动态表单插件中是否开启功能（使用TrialOrgServiceHelper提供的函数）
     *
     * @param userId
     * @param function
     * @return
     */
    public static boolean isHaveFunction(Long userId, String function) {

        List<String> functions = new ArrayList<>();
        functions.add(function);
        // With a true default, a user with no position data gets true, since the callee returns an
        // empty map and getOrDefault falls back. A function with no enabled record is also open,
        // because the callee fills in true for it.
        Boolean deafaultPermiss = true;
        Map<String, Boolean> permissionMap = functionPermissionToUseNew(userId, functions, deafaultPermiss);
        boolean flag = permissionMap.getOrDefault(function, deafaultPermiss);
        return flag;
    }

    /**
     * 获取功能可用领域范围范围
     *
     * @param userId 用户id
     * @return 功能可用领域范围map
     */
    public static Map<String, Boolean> functionPermissionToUseNew(Long userId, Boolean deafaultPermiss) {


        // Checks every trip function id at once. When records exist, only functions that have
        // records get keys. When none exist, every id maps to true. If the user has no position
        // data, the map is empty.
        return functionPermissionToUseNew(userId, Arrays.stream(functionTripBusinessComboItems).collect(Collectors.toList()), deafaultPermiss);
    }

    /**
     * 获取组织可配置的功能列表
     *
     * @param userId          用户id
     * @param functions       功能标识列表
     * @param deafaultPermiss 默认权限
     * @return 功能可用领域范围map
     */
    public static Map<String, Boolean> functionPermissionToUseNew(Long userId, List<String> functions, Boolean deafaultPermiss) {


        // Result keys are function ids, and each value says whether the user may use that
        // function.
        Map<String, Boolean> functionUseRangeResult = new HashMap<>();
        // 获取所有启用的使用组织信息
        QFilter qA = new QFilter("enable", "=", "1");
        QFilter qB = new QFilter("function", "in", functions);
        QFilter[] qFilters = new QFilter[]{qA, qB};

        // loadFromCache returns a map keyed by primary key; only its values are used below.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_trialorg", "id,function, trialstyle, entryentity.trialorg", qFilters);

        // When no requested function has an enabled record, all are allowed, whatever
        // deafaultPermiss says.
        if (null == dynamicObjectMap || dynamicObjectMap.isEmpty()) {
            for (String function : functions) {
                functionUseRangeResult.put(function, Boolean.TRUE);
            }
            return functionUseRangeResult;
        }

        List<Long> userIds = new ArrayList<>(1);
        userIds.add(userId);
        // Positions are looked up for the given user. Only the first result is read, since exactly
        // one id was passed.
        Map<String, Object> userPositionInfo = (Map<String, Object>) UserServiceHelper.getPosition(userIds).get(0);
        // Without position rows the map stays empty, so callers fall back to their own default
        // through getOrDefault.
        if (null == userPositionInfo || null == userPositionInfo.get("entryentity")) {
            return functionUseRangeResult;
        }

        // 以上都满足，判断功能范围，存在权限
        List<Map<String, Object>> userPositions = (List<Map<String, Object>>) userPositionInfo.get("entryentity");
        // 按功能分组
        Map<String, List<DynamicObject>> trialGroupByFunction = dynamicObjectMap.values().stream().collect(Collectors.groupingBy(v -> v.getString("function")));
        // 暂时获取全部从职部门
        Set<Long> dptIds = new HashSet<>(userPositions.size());
        Map<Long, Long> deptMapcompany = new HashMap<>(userPositions.size());
        // Each position contributes its department. Positions without one are skipped, and the set
        // drops a department held twice. The company of each department is fetched with a separate
        // call and kept for the department loop.
        for (Map<String, Object> position : userPositions) {
            DynamicObject dept = (DynamicObject) position.get("dpt");

            if (dept == null) {
                continue;
            }

            Long deptId = (Long) dept.getPkValue();
            // 获取到公司信息
            Map<String, Object> companyInfoMap = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            Long companyId = (Long) companyInfoMap.get("id");

            deptMapcompany.put(deptId, companyId);

            dptIds.add(deptId);

        }
        // Parent ids come from one query covering all departments. A department missing from that
        // result is later given parent -1 for the comparisons.
        Map<Long, Long> parentDeptIdMap = getParentOrgIds(dptIds);

        logger.info("开始循环");
        // 循环对组织范围是否满足逐个判断
        for (List<DynamicObject> funtionOfGroup : trialGroupByFunction.values()) {

            // Groups come from groupingBy on the function field, so each group holds at least one
            // record, and functions with no record get no key in the result. The range style is
            // read from the group's first record only.
            DynamicObject fistFuntion = funtionOfGroup.get(0);
            String function = fistFuntion.getString("function");
            String trialStyle = fistFuntion.getString("trialstyle");

            // A fresh object of the loaded type serves only as a holder for the merged entry rows
            // of every record in the group, so an organization listed in any of those records
            // counts.
            DynamicObject newTrial = new DynamicObject(funtionOfGroup.get(0).getDynamicObjectType());

            // 该功能的使用组织entity为空则使用全部
            if (funtionOfGroup.isEmpty()) {
                functionUseRangeResult.put(function, deafaultPermiss);
                continue;
            }

            DynamicObjectCollection newTrialEntry = newTrial.getDynamicObjectCollection("entryentity");
            for (DynamicObject trial : funtionOfGroup) {
                DynamicObjectCollection trialEntry = trial.getDynamicObjectCollection("entryentity");
                newTrialEntry.addAll(trialEntry);
            }
            // Departments are tried one at a time, and the first one that passes ends the loop.
            // Example: blacklist style "1" with entries [D1], and user departments D1 and D2 in
            // company C with no listed parent. D1 sets orgFlag and is refused; D2 sets no flag and
            // is allowed, so the function maps to true. A user with no departments leaves it
            // false.
            boolean isAllow = false;
            // 任一部门含有该功能使用权限返回true
            for (Long dptId : dptIds) {
                // 当前部门的公司id获取失败则默认值公司id为-1
                Long companyId = -1L;
                if (null != deptMapcompany) {
                    companyId = deptMapcompany.getOrDefault(dptId, -1L);
                }
                // 当前部门的父部门id获取失败则默认值父部门id为-1
                Long finalParentDeptId = -1L;
                if (null != parentDeptIdMap) {
                    finalParentDeptId = parentDeptIdMap.getOrDefault(dptId, -1L);
                }

                logger.info("出差申请单申请人:" + userId + ",公司:" + companyId + ",部门:" + dptId + ",上级部门:" + finalParentDeptId);
                // Each flag asks whether any entry with a non-null trialorg has, as primary key,
                // the department, its parent, or its company. Entries without a trialorg are
                // ignored.
                boolean orgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> dptId.equals(((DynamicObject) v.get("trialorg")).getPkValue()));
                Long finalParentDeptId1 = finalParentDeptId;
                boolean parentOrgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> finalParentDeptId1.equals(((DynamicObject) v.get("trialorg")).getPkValue()));
                Long finalCompanyId = companyId;
                boolean companyFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(finalCompanyId));

                isAllow = getTrialFlagByTrialStyle(trialStyle, orgFlag, parentOrgFlag, companyFlag);

                if (isAllow) {
                    break;
                }
            }
            functionUseRangeResult.put(function, isAllow);
        }
        logger.info("结束循环");
        return functionUseRangeResult;
    }


    /**
     * 获取功能可用领域范围范围
     *
     * @param userId 用户id
     * @return 功能可用领域范围map
     */
    public static Map<String, Boolean> functionPermissionToUse(Long userId, List<String> functions, Boolean deafaultPermiss) {

        // Makes the same decision as functionPermissionToUseNew, with two differences. Records are
        // read with load instead of loadFromCache. When no record matches, each requested function
        // gets deafaultPermiss instead of true.
        Map<String, Boolean> functionUseRangeResult = new HashMap<>(functions.size());

        // 获取所有启用的使用组织信息
        QFilter qA = new QFilter("enable", "=", "1");
        QFilter qB = new QFilter("function", "in", functions);
        QFilter[] qFilters = new QFilter[]{qA, qB};

        DynamicObject[] trialDynamicObject = BusinessDataServiceHelper.load("er_trialorg", "function, trialstyle, entryentity.trialorg", qFilters);

        // 不满足则使用默认权限
        if (trialDynamicObject == null || trialDynamicObject.length < 1) {
            for (String function : functions) {
                functionUseRangeResult.put(function, deafaultPermiss);
            }
            return functionUseRangeResult;
        }
        // 以上都满足，判断功能范围，存在权限
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(userId);
        Map<String, Object> userPositionInfo = (Map<String, Object>) UserServiceHelper.getPosition(userIds).get(0);
        // If the user has no position data, an empty map is returned, as in functionPermissionToUseNew.
        if (null == userPositionInfo || null == userPositionInfo.get("entryentity")) {
            return functionUseRangeResult;
        }
        List<Map<String, Object>> userPositions = (List<Map<String, Object>>) userPositionInfo.get("entryentity");
        // 按功能分组
        Map<String, List<DynamicObject>> trialGroupByFunction = Arrays.asList(trialDynamicObject).stream().collect(Collectors.groupingBy(v -> v.getString("function")));

        logger.info("开始循环");
        // 暂时获取全部从职部门
        Set<Long> dptIds = new HashSet<>(userPositions.size());
        Map<Long, Long> deptMapcompany = new HashMap<>(userPositions.size());
        for (Map<String, Object> position : userPositions) {
            DynamicObject dept = (DynamicObject) position.get("dpt");

            if (dept == null) {
                continue;
            }

            Long deptId = (Long) dept.getPkValue();
            // 获取到公司信息
            Map<String, Object> companyInfoMap = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            Long companyId = (Long) companyInfoMap.get("id");

            deptMapcompany.put(deptId, companyId);

            dptIds.add(deptId);

        }
        Map<Long, Long> parentDeptIdMap = getParentOrgIds(dptIds);

        // 循环对组织范围是否满足逐个判断
        for (Map.Entry<String, List<DynamicObject>> functionGroupEntry : trialGroupByFunction.entrySet()) {

            // The holder object takes its type from the first loaded record overall, not from the
            // record of this group.
            DynamicObject newTrial = new DynamicObject(trialDynamicObject[0].getDynamicObjectType());
            List<DynamicObject> funtionOfGroup = functionGroupEntry.getValue();
            // 该功能的使用组织entity为空则使用全部
            if (funtionOfGroup.isEmpty()) {
                functionUseRangeResult.put(functionGroupEntry.getKey(), deafaultPermiss);
            }

            DynamicObjectCollection newTrialEntry = newTrial.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < funtionOfGroup.size(); i++) {
                DynamicObject trial = funtionOfGroup.get(i);
                DynamicObjectCollection trialEntry = trial.getDynamicObjectCollection("entryentity");
                newTrialEntry.addAll(trialEntry);
            }
            boolean isAllow = false;
            // 任一部门含有该功能使用权限返回true
            for (Long dptId : dptIds) {
                // 当前部门的公司id获取失败则默认值公司id为-1
                Long companyId = -1L;
                if (null != deptMapcompany) {
                    companyId = deptMapcompany.getOrDefault(dptId, -1L);
                }
                // 当前部门的父部门id获取失败则默认值父部门id为-1
                Long finalParentDeptId = -1L;
                if (null != parentDeptIdMap) {
                    finalParentDeptId = parentDeptIdMap.getOrDefault(dptId, -1L);
                }

                logger.info("出差申请单申请人:" + userId + ",公司:" + companyId + ",部门:" + dptId + ",上级部门:" + finalParentDeptId);
                boolean orgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> dptId.equals(((DynamicObject) v.get("trialorg")).getPkValue()));
                Long finalParentDeptId1 = finalParentDeptId;
                boolean parentOrgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> finalParentDeptId1.equals(((DynamicObject) v.get("trialorg")).getPkValue()));
                Long finalCompanyId = companyId;
                boolean companyFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(finalCompanyId));

                // The style comes from the group's first record, so it is the same on every pass
                // of the department loop.
                String trialStyle = funtionOfGroup.get(0).getString("trialstyle");

                isAllow = getTrialFlagByTrialStyle(trialStyle, orgFlag, parentOrgFlag, companyFlag);

                if (isAllow) {
                    break;
                }
            }
            functionUseRangeResult.put(functionGroupEntry.getKey(), isAllow);
        }
        logger.info("结束循环");
        return functionUseRangeResult;
    }

    /**
     * 根据部门id获取部门父部门
     *
     * @param deptId 部门id
     * @return
     */
    public static Long getParentOrgId(Long deptId) {
        // Returns 0 when the organization has no row in the default structure view with tree type
        // "01", or when its pattern type is not "3".
        Long parentDeptId = 0L;

        String selectFields = "org,org.number,org.name,org.orgpattern.patterntype,longnumber,parent";

        QFilter treeTypeFilter = new QFilter("view.treetype", QCP.equals, "01");

        QFilter isDefaultViewFilter = new QFilter("view.isdefault", QCP.equals, true);

        QFilter orgFilter = new QFilter("org", QCP.equals, deptId);

        QFilter[] filters = new QFilter[]{treeTypeFilter, isDefaultViewFilter, orgFilter};

        // queryOne reads a single row for this organization under the three filters.
        DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", selectFields, filters);

        if (orgInfo != null && "3".equals(orgInfo.get("org.orgpattern.patterntype"))) {
            // 是部门
            parentDeptId = orgInfo.getLong("parent");
        }

        return parentDeptId;
    }

    /**
     * 根据部门id获取部门父部门
     *
     * @param deptIds 部门id
     * @return
     */
    public static Map<Long, Long> getParentOrgIds(Set<Long> deptIds) {
        // Batch form of getParentOrgId, using one query with an in filter over every id. Ids with
        // no structure row are left out of the map, so callers see them as missing. Rows whose
        // pattern type is not "3", or whose parent is null, map to 0.
        Map<Long, Long> idMap = new HashMap<>(deptIds.size());
        Long parentDeptId = 0L;

        String selectFields = "org,org.number,org.name,org.orgpattern.patterntype,longnumber,parent";

        QFilter treeTypeFilter = new QFilter("view.treetype", QCP.equals, "01");

        QFilter isDefaultViewFilter = new QFilter("view.isdefault", QCP.equals, true);

        QFilter orgFilter = new QFilter("org", QCP.in, deptIds);

        QFilter[] filters = new QFilter[]{treeTypeFilter, isDefaultViewFilter, orgFilter};

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_org_structure", selectFields, filters);

        if (null == dynamicObjectCollection || dynamicObjectCollection.isEmpty()) {
            return idMap;
        }

        for (DynamicObject orgInfo : dynamicObjectCollection) {
            // Reset for each row, so a row that is not a department does not inherit the previous
            // row's parent.
            parentDeptId = 0L;
            Long org = orgInfo.getLong("org");

            if (orgInfo != null && "3".equals(orgInfo.getString("org.orgpattern.patterntype"))) {
                // 是部门
                Long parentObj = orgInfo.getLong("parent");

                if (null != parentObj) {
                    parentDeptId = parentObj;
                }
            }
            idMap.put(org, parentDeptId);
        }

        return idMap;
    }

    /**
     * 通过标识范围类型判断功能是否开启
     *
     * @param trialStyle 发标识范围类型
     * @param orgFlag    是否满足部门
     * @param companyFlag
     * @return
     */
    public static boolean getTrialFlagByTrialStyle(String trialStyle, boolean orgFlag, boolean parentOrgFlag, boolean companyFlag) {
        // Style "0" grants when any of the three flags is set, and style "1" grants only when none
        // is. Any other style yields false, and a null style makes the switch throw
        // NullPointerException. Example: style "1" with only parentOrgFlag true returns false.
        boolean flag = false;
        switch (trialStyle) {
            // 白名单
            case "0":
                if (orgFlag) {
                    flag = true;
                    break;
                }
                if (parentOrgFlag) {
                    flag = true;
                    break;
                }
                if (companyFlag) {
                    flag = true;
                    break;
                }
                flag = false;
                break;
            // 黑名单
            case "1":
                if (orgFlag) {
                    flag = false;
                    break;
                }
                if (parentOrgFlag) {
                    flag = false;
                    break;
                }
                if (companyFlag) {
                    flag = false;
                    break;
                }
                flag = true;
                break;

            default:
                break;
        }

        return flag;
    }

    /**
     * 判断是否在使用范围内，返回true说明用户不在使用范围内
     *
     * @return
     */
    public static Boolean trialControl(String function, EventObject evt, Long currentCompanyId, IFormView view) {
        // Returns true when the company falls outside the range and the user has been warned or
        // the event cancelled. Returns false when the action may go on.
        logger.info("试点单位，功能== {}", function);
        // A function named bos_list is never restricted.
        if ("bos_list".equalsIgnoreCase(function)) {
            return false;
        }
        // 获取所有启用的使用组织信息
        QFilter qA = new QFilter("enable", QCP.equals, "1");
        QFilter qB = new QFilter("function", QCP.equals, function);
        QFilter[] qFilters = new QFilter[]{qA, qB};
        // Only enabled records for this one function are read; if there are none, the method
        // returns false.
        Map<Object, DynamicObject> trialDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_trialorg", "function, trialstyle, entryentity.trialorg", qFilters);
        // 不满足则默认开启

        if (trialDynamicObjectMap != null && trialDynamicObjectMap.size() >= 1) {
            logger.info("试点单位，trialDynamicObjectMap.size()== {}", trialDynamicObjectMap.size());
            // Entries of every record are merged and the style of the first record is used, as in
            // the permission methods.
            List<DynamicObject> DOList = trialDynamicObjectMap.values().stream().collect(Collectors.toList());
            if (DOList != null && !DOList.isEmpty()) {
                logger.info("试点单位，DOList.size()== {}", DOList.size());
                DynamicObject newTrial = new DynamicObject(DOList.get(0).getDynamicObjectType());
                DynamicObjectCollection newTrialEntry = newTrial.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < DOList.size(); i++) {
                    DynamicObject trial = DOList.get(i);
                    DynamicObjectCollection trialEntry = trial.getDynamicObjectCollection("entryentity");
                    newTrialEntry.addAll(trialEntry);
                }
                String trialStyle = DOList.get(0).getString("trialstyle");
                // Here companyFlag means the company appears among the entries. A null
                // currentCompanyId never matches, since equals against null is false.
                boolean companyFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(currentCompanyId));
                if ("0".equals(trialStyle)) {
                    // For style "0" the flag is inverted, so from here on it means blocked. Under
                    // "0" the company must be listed; under any other style it must not be.
                    // Example: style "0", entries [C1], company C2: C2 is not found, so the flag
                    // becomes true and the action is blocked.
                    companyFlag = !companyFlag;
                }
                // 非列表界面且无触发事件时提示并阻止
                if (!StringUtils.equals("bos_list", view.getModel().getDataEntityType().getName()) && null != currentCompanyId && companyFlag && null == evt) {
                    // Reached on a non-list form when a company is given, the company is blocked
                    // and there is no event. Nothing can be cancelled, so a message is shown and
                    // true is returned.
                    view.showMessage(ResManager.loadKDString("该组织不在试点组织范围内，请切换申请人公司。", "TrialOrgPlugin_0", "fi-er-formplugin", new Object[0]));
                    return true;
                }

                // Precedence groups this as (list form && evt == null) || !companyFlag || evt ==
                // null. So false comes back whenever no event was given or the company is not
                // blocked.
                if (StringUtils.equals("bos_list", view.getModel().getDataEntityType().getName()) && evt == null || !companyFlag || evt == null) {
                    return false;
                }
                // Only a blocked company with an event reaches this point; the event is cancelled
                // and a notice shown.
                setViewAndClickCancel(evt, view);
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * <功能描述> 判断列表是否在试点范围
     *
     * @param args
     * @param selectedIds
     * @param function
     * @param view
     * @return void
     */
    public static void listClickOp(EventObject args, List<Long> selectedIds, String function, IFormView view) {

        // The view must be a ListView, or this cast throws ClassCastException. The list's entity
        // id names the bill form whose company field is read.
        String billFormId = ((ListView) view).getListModel().getEntityId();

        // Nothing is checked when the entity id or the selection is empty.
        if (null == billFormId || billFormId.isEmpty() || null == selectedIds || selectedIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection dynamicObjects = null;
        try {
            // A failed query is logged, and the check is skipped for the whole selection.
            dynamicObjects = QueryServiceHelper.query(billFormId, "id,company", new QFilter[]{new QFilter("id", "in", selectedIds)});
        } catch (Exception e) {
            logger.info("查询表单数据异常:{}", e.getMessage());
            return;
        }
        if (null != dynamicObjects) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The result of trialControl is not used; each blocked row acts through the shared
                // event and view. Several blocked rows can therefore show several messages for the
                // same event.
                TrialOrgServiceHelper.trialControl(function, args, dynamicObject.getLong("company"), view);
            }
        }
    }

    /**
     * <功能描述> 获取页面的功能函数
     *
     * @param
     * @return java.lang.String
     */
    public static String getFunction(IFormView view) {
        // Starts from the model's entity name. A list view carrying a billFormId custom parameter
        // uses that bill form instead, so the check targets the bill rather than the list.
        String function = view.getModel().getDataEntityType().getName();
        if (view instanceof ListView && view.getFormShowParameter() != null && view.getFormShowParameter().getCustomParams() != null && view.getFormShowParameter().getCustomParams().size() > 0 && view.getFormShowParameter().getCustomParams().get("billFormId") != null) {
            function = view.getFormShowParameter().getCustomParams().get("billFormId").toString();
        }
        // A repayment bill is checked under the daily loan bill's function.
        if ("er_repaymentbill".equalsIgnoreCase(function)) {
            function = "er_dailyloanbill";
        }
        //如果是申请单的话，判断其isloan属性是否为借款申请
        if (StringUtils.equalsIgnoreCase("er_tripreqbill", function)) {
            // The isloan field is read only when the model has it, so forms without it keep
            // er_tripreqbill.
            IDataEntityProperty isLoanProp = view.getModel().getProperty("isloan");
            if (isLoanProp != null) {
                // 是否借款申请
                Boolean isloan = (Boolean) view.getModel().getValue("isloan");
                if (isloan) {
                    function = "er_loanbill";
                }
            }
        }
        return function;
    }

    /**
     * 设置提示并阻止操作
     */
    public static void setViewAndClickCancel(EventObject evt, IFormView view) {
        // With no event there is nothing to cancel, so only a message is shown. The instanceof
        // checks run in order, so an event matching more than one type is handled by the first.
        // Any other event type gets neither a cancel nor a message.
        if (evt == null) {
            view.showMessage(ResManager.loadKDString("您暂时不在试点部门范围内，暂不能使用该功能。", "TrialOrgPlugin_0", "fi-er-formplugin", new Object[0]));
        } else if (evt instanceof BeforeClickEvent) {
            ((BeforeClickEvent) evt).setCancel(true);
            view.showMessage(ResManager.loadKDString("您暂时不在试点部门范围内，暂不能使用该功能。", "TrialOrgPlugin_0", "fi-er-formplugin", new Object[0]));
        } else if (evt instanceof BeforeItemClickEvent) {
            ((BeforeItemClickEvent) evt).setCancel(true);
            // Item-click and operation events get a tip notification instead of a message box.
            view.showTipNotification(ResManager.loadKDString("您暂时不在试点部门范围内，暂不能使用该功能。", "TrialOrgPlugin_0", "fi-er-formplugin", new Object[0]));
        } else if (evt instanceof BeforeDoOperationEventArgs) {
            ((BeforeDoOperationEventArgs) evt).setCancel(true);
            view.showTipNotification(ResManager.loadKDString("您暂时不在试点部门范围内，暂不能使用该功能。", "TrialOrgPlugin_0", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * <功能描述> 根据标识获取功能标识
     *
     * @param key
     * @return java.lang.String
     */
    public static String getClickFunction(String key) {
        // Maps a clicked control or menu key to the function id that the range rules check. An
        // unknown key gives null, and a null key makes the switch throw NullPointerException.
        logger.info("根据点击操作标识获取试点功能标识,点击操作:" + key);
        // 试点功能标识
        String function = null;
        switch (key) {
            // 申请单移动端
            case "mnutriprequest":
            case "mbmenuitem_tripresquest":
            case "flex_waiting":
                function = "er_tripreqbill";
                break;
            case "mbmenuitem_loanbill":
                function = "er_loanbill";
                break;
            // 报销单移动端
            case "mnutripreimbur":
            case "mbmenuitem_reimbursement":
            case "flex_oustangding":
            case "bar_pushpay":
            case "pushdown":
            case "reimbursebtn":
                function = "er_tripreimbursebill";
                break;
            // 日常费用申请单移动端
            case "mcostrequest":
            case "mblock_dailyapplybill_add":
                function = "er_dailyapplybill";
                break;
            // 日常费用借款单移动端
            case "mblock_loan":
            case "mblock_dailyloanbill_add":
            case "bar_loan":
            case "btn_loan":
            case "loan":
                function = "er_dailyloanbill";
                break;
            // 日常费用报销单移动端
            case "mblock_reimburse":
            case "mblock_dailyreimbill_add":
            case "flex_receivable":
            case "bar_push":
            case "reimburse":
            case "btn_reimburse":
            case "bar_reimburse":
            case "bar_toreimburse":
                function = "er_dailyreimbursebill";
                break;

            // 公务卡报销单移动端
            case "mblock_publicreimburse":
            case "mblock_publicreimburs_add":
            case "publicreimburse":
                function = "er_publicreimbursebill";
                break;

            // The trip and book keys map to the plain id book, and printsetting below maps to
            // itself, not to a bill form.
            case "mbaritemap_trip":
            case "book":
                function = "book";
                break;
            case "printsetting":
                function = "printsetting";

                break;

            // 公务车移动端
            case "mblock_dailyvehicle_add":
            case "mblock_dailyvehiclebil":
                function = "er_dailyvehiclebill";
            default:
        }
        return function;
    }

    /**
     * <功能描述> 判断是否在使用范围内
     *
     * @param function
     * @param deptId
     * @return java.lang.Boolean
     */
    public static Boolean getTrialControl(String function, Long deptId) {
        // 获取所有启用的使用组织信息
        QFilter qA = new QFilter("enable", QCP.equals, "1");
        // Checks one department against the range of one function. Unlike
        // functionPermissionToUseNew, a function with no enabled record gives false, not true.
        QFilter qB = new QFilter("function", QCP.equals, function);
        QFilter[] qFilters = new QFilter[]{qA, qB};
        Map<Object, DynamicObject> trialDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_trialorg", "function, trialstyle, entryentity.trialorg", qFilters);

        if (trialDynamicObjectMap != null && trialDynamicObjectMap.size() >= 1) {
            List<DynamicObject> DOList = trialDynamicObjectMap.values().stream().collect(Collectors.toList());
            if (DOList != null && !DOList.isEmpty()) {
                logger.info("试点单位，DOList.size()== {}", DOList.size());
                DynamicObject newTrial = new DynamicObject(DOList.get(0).getDynamicObjectType());
                DynamicObjectCollection newTrialEntry = newTrial.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < DOList.size(); i++) {
                    DynamicObject trial = DOList.get(i);
                    DynamicObjectCollection trialEntry = trial.getDynamicObjectCollection("entryentity");
                    newTrialEntry.addAll(trialEntry);
                }
                String trialStyle = DOList.get(0).getString("trialstyle");
                // 获取到公司信息
                Map<String, Object> companyInfoMap = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
                // The company is derived from the department. The parent comes from
                // getParentOrgId, which gives 0 when no default-view row of pattern type "3"
                // exists.
                Long companyId = (Long) companyInfoMap.get("id");
                // 获取上级部门
                Long parentDeptId = TrialOrgServiceHelper.getParentOrgId(deptId);
                Long finalParentDeptId = parentDeptId;
                logger.info("部门费用清单:公司:" + companyId + ",部门:" + deptId + ",上级部门:" + finalParentDeptId);
                boolean orgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(deptId));
                boolean parentOrgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(finalParentDeptId));
                boolean companyFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(companyId));

                // Example: style "0", entries [C], department D in company C. companyFlag is true,
                // so true is returned even though D itself is not listed.
                boolean isAllow = getTrialFlagByTrialStyle(trialStyle, orgFlag, parentOrgFlag, companyFlag);

                return isAllow;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }
}
