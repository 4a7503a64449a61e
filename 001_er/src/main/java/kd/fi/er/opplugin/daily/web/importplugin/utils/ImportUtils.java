/*
 * Static helpers for expense bill import plugins. They build the small JSON references
 * ({importprop, number, name}) that the import data map uses for base-data fields. They also look
 * up users, payees, currencies, organizations, cost centers and expense items by number, mostly
 * through the cache-backed query helper. Other helpers check import rules: frozen organizations,
 * enabled expense items and the allowed cost department scope. assertFalse marks a row as failed
 * in the import logger and returns false, so validators can return its result directly.
 */
package kd.fi.er.opplugin.daily.web.importplugin.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

// 导入插件工具类
public class ImportUtils {
    // 根据表单得到属性对象
    public static JSONObject packageJsonObject(DynamicObject value) {
        // A null input gives null, so callers can put the result straight into the data map for an
        // optional field.
        if (value == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        // "importprop" = "number" tells the import which key identifies the referenced record;
        // setProjectOwer checks for this same marker.
        jsonObject.put("importprop", "number");
        jsonObject.put("number", value.getString("number"));
        jsonObject.put("name", value.getString("name"));
        return jsonObject;
    }

    // 根据值拼接一个属性对象
    public static JSONObject packageJsonObject(Object number, Object name) {
        // Unlike the DynamicObject overload, there is no null check here; a null number or name is
        // stored as given.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("importprop", "number");
        jsonObject.put("number", number);
        jsonObject.put("name", name);
        return jsonObject;
    }

    // 根据申请人得到申请人信息Map
    public static Map<String, Object> getUserMap(DynamicObject user) {
        // An empty map rather than null is returned for a null user, so callers can read keys from
        // it without a null check.
        Map<String, Object> resultMap = new HashMap<>();
        if (user != null) {
            resultMap = CoreBaseBillServiceHelper.createNewData(ErCommonUtils.getPk(user));
        }
        return resultMap;
    }

    /**
     * 根据按号码查找用户
     *
     * @param number
     * @return
     */
    public static DynamicObject getUserByNumber(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        QFilter[] qFilters = {qFilter};
        // The entry rows (department, position, part-time flag, org structure) are loaded too, so
        // callers can work out the user's departments without a second load.
        String selectFields =
                "id,name,enable,number,phone,entryentity,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob,entryentity.orgstructure";
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
    }

    public static void setProjectOwer(Map<String, Object> data) {
        JSONObject projectOwerJSON = (JSONObject)data.get("projectower");
        // The existing value is kept only when it is present and its importprop is "number";
        // otherwise the project owner is rebuilt from the applier.
        if (projectOwerJSON == null || !projectOwerJSON.getString("importprop").equals("number")) {
            projectOwerJSON = new JSONObject();
            // 如果项目负责人不传，则默认负责人是申请人
            JSONObject applierJSON = (JSONObject)data.get("applier");
            // Only number and id are copied from the applier JSON, not name, so "applier" must
            // already be in the data map.
            projectOwerJSON.put("number", applierJSON.getString("number"));
            projectOwerJSON.put("id", applierJSON.getString("id"));
            data.put("projectower", projectOwerJSON);
        }
    }

    /**
     * 通过收款人编码，得到默认的付款人
     *
     * @param number
     * @return
     */
    public static DynamicObject getPayer(String number) {
        String selectFields = "id,name,number,payeraccount,isdefault";
        // Payee records are matched on their payer field's number, and all matches are loaded.
        QFilter qFilter = new QFilter("payer.number", "=", number);
        QFilter[] qFilters = {qFilter};
        Map<Object, DynamicObject> payerMap =
                BusinessDataServiceHelper.loadFromCache("er_payeer", selectFields, qFilters);
        DynamicObject payer = null;
        // Returns the first record flagged isdefault in the map's iteration order; if none is
        // flagged, the last one iterated; null when nothing matched. Example: A(false), B(true),
        // C(false) gives B, while A(false), C(false) gives C.
        for (Map.Entry<Object, DynamicObject> entry : payerMap.entrySet()) {
            payer = entry.getValue();
            if (payer.getBoolean("isdefault")) {
                break;
            }
        }
        return payer;
    }

    public static BigDecimal getExchangeRate(String sourceCurrencyNumber, String targetCurrencyNumber,
        String companyNumber, Date bizdate) {
        // Both currencies and the company are resolved to records and then to primary keys, and
        // the rate comes from the system-parameter lookup for bizdate. This company lookup has no
        // enable or freeze filter, unlike getCompany.
        DynamicObject sourceCurrency = getCurrencyIdByNumber(sourceCurrencyNumber);
        DynamicObject targetCurrency = getCurrencyIdByNumber(targetCurrencyNumber);
        DynamicObject company =
                BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[] {
                        new QFilter("number", "=", companyNumber)});
        return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(sourceCurrency),
                ErCommonUtils.getPk(targetCurrency), ErCommonUtils.getPk(company), bizdate);
    }

    public static BigDecimal getExchangeRate(String sourceCurrencyNumber, String targetCurrencyNumber, Long companyId,
        Date bizdate) {
        DynamicObject sourceCurrency = getCurrencyIdByNumber(sourceCurrencyNumber);
        DynamicObject targetCurrency = getCurrencyIdByNumber(targetCurrencyNumber);
        // The same as the overload above, except the company is matched by id instead of number.
        DynamicObject company =
                BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[] {
                        new QFilter("id", "=", companyId)});
        return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(sourceCurrency),
                ErCommonUtils.getPk(targetCurrency), ErCommonUtils.getPk(company), bizdate);
    }

    public static DynamicObject getCurrencyIdByNumber(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        // Only enabled currencies match, so a disabled currency's number finds no record;
        // priceprecision is loaded so callers can round amounts.
        qFilter.and(new QFilter("enable", "=", Boolean.valueOf(true)));
        String selectFields = "id,name,number,priceprecision";

        QFilter[] qFilters = {qFilter};
        // 返回币种基础档案信息
        return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectFields, qFilters);
    }

    public static DynamicObject getOrgByNumber(String orgNumber) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "",
            new QFilter[] {new QFilter("number", "=", orgNumber)});
    }

    public static DynamicObject getCostCenterByNumber(String number) {
        // This one uses the uncached loadSingle, and enable is compared to the string "1" rather
        // than a Boolean.
        return BusinessDataServiceHelper.loadSingle("bos_costcenter",
            new QFilter[] {new QFilter("number", "=", number), new QFilter("enable", "=", "1")});
    }

    /**
     * 判断组织是否冻结的基础控制方法
     *
     * @param orgId
     * @return
     */
    public static boolean orgFreeze(Long orgId) {
        // Defaults to tree type "01", the administrative organization view.
        return orgFreeze(orgId, "01");
    }

    /**
     * 判断组织是否冻结的基础控制方法
     *
     * @param orgId
     * @return
     */
    public static boolean orgFreeze(Long orgId, String treeType) {

        // ------每次调用 查缓存
        String selectFields = "isfreeze";
        QFilter treeTypeFilter = new QFilter("view.number", "=", treeType);// "01"：行政组织
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] filters = new QFilter[] {treeTypeFilter, orgFilter};
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields, filters);
        // A missing structure row for the org in that view counts as not frozen.
        if (null != dynamicObject && dynamicObject.getBoolean("isfreeze")) {
            return true;
        }
        return false;
    }

    // 搜索公司
    public static DynamicObject getCompany(String companyNumber) {
        QFilter companyFilter = new QFilter("number", "=", companyNumber);
        // Besides the number, the org must be in structure view 10, unfrozen and a leaf there, and
        // enabled; only its id is loaded.
        companyFilter.and("structure.view", "=", 10);
        companyFilter.and("structure.isfreeze", "=", Boolean.valueOf(false));
        companyFilter.and("structure.isleaf", "=", Boolean.valueOf(true));
        companyFilter.and("enable", "=", Boolean.valueOf(true));
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[] {companyFilter});
    }

    public static boolean isenableExpenseItem(String number, String entityName) {
        // A null or empty number returns false without querying.
        if (StringUtils.isEmpty(number)) {
            return false;
        }
        // 费用项目本身需启用且为叶子节点
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "enable,isleaf",
            new QFilter[] {new QFilter("number", "=", number), new QFilter("isleaf", "=", Boolean.valueOf(true))});
        // No match (unknown number or not a leaf) or a disabled item gives false.
        if (dynamicObject == null || !dynamicObject.getBoolean("enable")) {
            return false;
        }
        // 费用项目在该单据类型下需启用
        DynamicObject itemBill =
                QueryServiceHelper.queryOne("er_expenseitembill", "enable", new QFilter[] {new QFilter("expenseitem.number", "=", number),
                        new QFilter("billtype.number", "=", entityName)});
        return itemBill != null && itemBill.getBoolean("enable");
    }

    // 时间格式化
    public static Date formatDate(String date) throws Exception {
        // 时间格式化
        DateFormat dateFormat;
        // The format is chosen by length alone: 10 characters parse as year-month-day, 19 also
        // include hours, minutes and seconds. Any other length throws NumberFormatException, and a
        // string of the right length that doesn't fit the pattern makes parse throw
        // ParseException. SimpleDateFormat is lenient by default, so out-of-range fields roll
        // over.
        int dateStrLen = date.length();
        if (dateStrLen == 10) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        } else if (dateStrLen == 19) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } else {
            throw new NumberFormatException();
        }
        return dateFormat.parse(date);
    }

    /**
     * 校验费用承担部门是否在选择范围内
     * 
     * @param applierId 申请人ID
     * @param companyId 本公司或者任职公司
     * @param costDeptId 成本承担部门ID
     * @return
     */
    public static String checkCostDeptSelectInRange(long applierId, long companyId, long costDeptId) {

        // 费用承担部门选择范围
        String costdeptScope = (String)ErCommonUtils.getEMParameter(companyId, "costdeptscope");

        Set<Long> allSubOrgWithoutCompany;
        // Scope "4" allows departments under the companies of the applier's posts, and "2" those
        // under companyId. Any other scope returns "", which means no restriction.
        switch (costdeptScope) {
            case "4":
                QFilter qFilter = new QFilter("id", "=", applierId);
                DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                        "entryentity.dpt", new QFilter[] {qFilter});
                // Each post's department is mapped to its company via initCompanyByDept, and the
                // org units under all those companies in tree "01" form the allowed set.
                DynamicObjectCollection depts = applier.getDynamicObjectCollection("entryentity");
                List<Long> dpt =
                        depts.stream().map(v -> ErCommonUtils.getPk(v.get("dpt"))).collect(Collectors.toList());
                List<Long> companyIds =
                        dpt.stream().map(id -> CoreBaseBillServiceHelper.initCompanyByDept(id))
                                .collect(Collectors.toList());
                allSubOrgWithoutCompany = OrgUnitServiceHelper
                        .getAllSubordinateOrgs("01", companyIds, true).stream().collect(Collectors.toSet());
                break;
            case "2":
                // The allowed set is the org units under the given company in tree "01".
                allSubOrgWithoutCompany = OrgUnitServiceHelper
                        .getAllSubordinateOrgs("01", Lists.newArrayList(companyId), true).stream()
                        .collect(Collectors.toSet());
                break;
            default:
                return "";
        }
        // 验证错误
        if (allSubOrgWithoutCompany.contains(costDeptId)) {
            return "";
        }
        // Only scopes "2" and "4" reach here, so the else branch labels scope "4".
        String scopeName = StringUtils.equals(costdeptScope, "2")
                ? ResManager.loadKDString("本公司", "ImportUtils_0", "fi-er-business")
                : ResManager.loadKDString("任职公司", "ImportUtils_1", "fi-er-business");
        // %1$s is replaced by the scope label chosen above.
        return String.format(ResManager.loadKDString(
                "当前申请人公司的费用承担部门选择范围是%1$s ,引入的费用承担部门不在选择范围内。", "ImportUtils_2",
                "fi-er-business"), scopeName);
    }

    public static boolean assertFalse(ImportLogger logger, int rowIndex, String msg) {
        // Logs the message against the row and marks the import as failed; returning false lets a
        // validator write return assertFalse(...).
        logger.log(rowIndex, msg);
        logger.fail();
        return false;
    }
}
