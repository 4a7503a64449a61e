/*
 * Keeps the cost department, cost center and cost company fields of expense bill forms consistent
 * with one another. A static map ties each entry name, or "head" for the bill header, to its three
 * property names, so one routine can initialize or clear any entry. Change handlers called from
 * form plugins look up the cost-center use mode of the bill's company through ErCommonUtils. Many
 * of them stop early when that mode is "0". Otherwise they take the cost company from the chosen
 * cost center's accountorg and write it into header, entry or nested trip-detail rows. Cost
 * centers are read from "bos_costcenter" through BusinessDataServiceHelper, and a cost company
 * with child organizations under view number "10" is rejected, while a page-cache flag records
 * whether the cost-center tip was already shown.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers with no state apart from the constant map; every method reads or
 * writes the model or view passed in, so callers must pass the bill currently being edited.
 */
public class ErCostCenterUtil {

    /**
     * item1 is the cost department property, item2 the cost company property and item3 the cost
     * center property. Callers that dereference the tuple must pass a key present here, because an
     * unknown key yields null.
     */
    public static final Map<String, ThreeTuple<String, String, String>> COSTDEPT_COSTCENTER_MAP;

    static {
        Map<String, ThreeTuple<String, String, String>> temp = new HashMap<>(3);

        temp.put("head", new ThreeTuple<>("costdept", "costcompany", "std_costcenter"));
        temp.put("expenseentryentity",
            new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        // "expenseentryentity1" differs from "expenseentryentity" only by pointing at the older
        // "entrycostcenter" property, so a caller can choose the legacy field by key.
        temp.put("expenseentryentity1",
            new ThreeTuple<>("entrycostdept", "entrycostcompany", "entrycostcenter"));
        temp.put("writeoffmoney",
            new ThreeTuple<>("sourceentrycostdept", "sourceentrycostcompany",
                "std_srcentrycostcenter"));
        temp.put("withholdingentry",
            new ThreeTuple<>("whentrycostdeptid", "whentrycostcompanytid", "whentrycostcenter"));

        temp.put("tripentry", new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        temp.put("entryentity", new ThreeTuple<>("travelcostdept", "travelcostcompany", "travelcostcenter"));
        temp.put("clearloanentry",
            new ThreeTuple<>("sourceentrycostdept", "sourceentrycostcompany",
                "std_srcentrycostcenter"));

        // The "_rule" key and "sharedetailentry" share the orgrule department and company fields
        // and differ only in their cost center property.
        temp.put("expenseentryentity_rule",
            new ThreeTuple<>("entrycostdept_orgrule", "entrycostcompany_orgrule",
                "std_entrycostcenter_crule"));
        temp.put("sharedetailentry",
            new ThreeTuple<>("entrycostdept_orgrule", "entrycostcompany_orgrule",
                "sdstd_entrycostcenter"));

        // Wrapping the filled map as read-only stops callers from altering a map that every form
        // shares.
        COSTDEPT_COSTCENTER_MAP = Collections.unmodifiableMap(temp);
    }


    /**
     * Returns false with no message when the header company is empty or the form lacks
     * "std_costcenter". Mode "0" requires company and costcompany, while modes "1" and "2" also
     * require the cost center, and any other mode passes. Example: mode "1" with an empty cost
     * center and an empty costcompany collects two messages and returns false.
     */
    public static boolean checkCostOrg(AbstractFormPlugin plugin, String formType) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        //申请人公司为空(核销单是单据公司)，不校验，
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return false;
        }

        // Forms without the standard cost center field skip all checks and report false, the same
        // result as a failed check.
        if (model.getProperty("std_costcenter") == null) {
            return false;
        }

        Long companyId = (Long) company.getPkValue();

        String costMode = ErCommonUtils.getCostOrgUseMode(companyId);
        //成本中心
        DynamicObject costCenter = (DynamicObject) model.getValue("std_costcenter");

        List<String> errMsgs = new ArrayList<>();

        boolean res = true;
        switch (costMode) {
            case "0":
                if (model.getValue("company") == null) {
                    errMsgs.add(ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                        "ErCostCenterUtil_1", "fi-er-business", new Object[0]));
                    res = false;
                }
                if (model.getValue("costcompany") == null) {
                    errMsgs.add(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                        "ErCostCenterUtil_2", "fi-er-business", new Object[0]));
                    res = false;
                }
                break;
            case "1":
            case "2":
                if (model.getValue("company") == null) {
                    errMsgs.add(ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                        "ErExpenseBaseEdit_1", "fi-er-business", new Object[0]));
                    res = false;
                }
                if (costCenter == null) {
                    errMsgs.add(ResManager.loadKDString("成本中心为空，请联系管理员设置。",
                        "ErCostCenterUtil_0", "fi-er-business", new Object[0]));
                    res = false;
                }
                if (model.getValue("costcompany") == null) {
                    errMsgs.add(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                            "ErExpenseBaseEdit_2", "fi-er-business", new Object[0]));
                    res = false;
                }
                break;
            default:
                break;
        }
        // Each collected message gets its own dialog, in the order collected, with the "ok"
        // callback routed back to the plugin. Form types other than "1" and "6" show nothing, but
        // the return value still reflects the checks.
        for (String msg : errMsgs) {
            if ("1".equals(formType)) {
                // The cache entry written next is read by travelEntryCostCenterChangeForPC, which
                // then stops repeating the cost-company tip for trip-detail rows.
                view.showMessage(msg, MessageTypes.Permission,
                    new ConfirmCallBackListener("ok", plugin));

                //记录已提示，后续成本中心联动不再提示
                view.getPageCache().put("showCostCenterTip","false");
            } else if ("6".equals(formType)) {
                view.showConfirm(msg, MessageBoxOptions.OK,
                    new ConfirmCallBackListener("ok", plugin));
            }
        }

        return res;
    }

    /**
     * 初始化成本中心数据
     * @param model
     * @param entryName
     * @param rowIndex
     * @param parentRow
     */
    public static void initCostCenter(IDataModel model, String entryName, int rowIndex, int parentRow) {

        // entryName must be a key of COSTDEPT_COSTCENTER_MAP. For the header, rowIndex and
        // parentRow are -1, as initHeadCostCenter passes them.
        ThreeTuple<String, String, String> tuple = COSTDEPT_COSTCENTER_MAP.get(entryName);

        String deptPropName = tuple.item1;
        String costComPropName = tuple.item2;
        String centerPropName = tuple.item3;

        // 新成本中心字段不存在时，使用旧的成本中心字段
        if (centerPropName.equals("std_entrycostcenter") && model.getProperty("std_entrycostcenter") == null && model.getProperty("entrycostcenter") != null) {
            // The fallback applies only when "std_entrycostcenter" is missing and
            // "entrycostcenter" exists; otherwise the mapped name is kept, and the next check may
            // end the method.
            centerPropName = "entrycostcenter";
        }
        if (model.getProperty(centerPropName) == null) {
            return;
        }

        // The department is read before the company checks, but nothing is written until the
        // company, its mode and the department have all passed.
        DynamicObject costDept = (DynamicObject) model.getValue(deptPropName, rowIndex, parentRow);

        DynamicObject company = (DynamicObject) model.getValue("company");

        if (company == null) {
            return;
        }

        String useMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());

        // Mode "0" leaves every field untouched, as does an empty company just above.
        if ("0".equals(useMode)) {
            return;
        }

        // An empty cost department leaves any existing cost center in place rather than clearing
        // it.
        if (costDept == null) {
            return;
        }

        // ErCommonUtils.getPk turns the department object into the id that the lookup filters on.
        DynamicObject costCenter = getCostCenterByCostDept(ErCommonUtils.getPk(costDept));

        // The result is written even when no center was found, so a department with no leaf,
        // enabled cost center clears the field.
        model.setValue(centerPropName, costCenter, rowIndex, parentRow);


        // The cost company follows the center's accountorg only when checkLeafCostCompany passes.
        // With no center, or with an accountorg that has a child in view "10", it is cleared.
        // Example: the department maps to center C, whose accountorg has such a child, so the
        // center becomes C and the cost company becomes null.
        if ("1".equals(useMode) || "2".equals(useMode)) {
            if (costCenter == null) {
                model.setValue(costComPropName, null, rowIndex, parentRow);
            } else {

                DynamicObject costCompany = costCenter.getDynamicObject(
                    "accountorg");

                if (checkLeafCostCompany((Long) company.getPkValue(), costCompany)) {
                    model.setValue(costComPropName,
                        costCenter == null ? null : costCenter.get("accountorg"), rowIndex,
                        parentRow);
                } else {
                    model.setValue(costComPropName, null, rowIndex, parentRow);
                }
            }
        }
    }

    /**
     * Finds a cost center whose entry rows list the department, limited to leaf and enabled
     * centers. A null or 0 id returns null without a query.
     */
    public static DynamicObject getCostCenterByCostDept(Long costDept) {
        if (costDept == null || costDept == 0) {
            return null;
        }

        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache(
            "bos_costcenter",
            new QFilter[]{new QFilter("entryentity.data", "=", costDept),
                new QFilter("isleaf", "=", true),
                new QFilter("enable", "=", "1")});

        DynamicObject costCenter = null;
        // When several centers match, the first one yielded by the returned map's iteration is
        // used, so the choice depends on that map's order.
        for (Map.Entry<Object, DynamicObject> entry : dys.entrySet()) {
            costCenter = entry.getValue();
            // 找到成本中心后退出遍历
            if (costCenter != null) {
                break;
            }
        }
        return costCenter;
    }

    /**
     *
     * 由成本中心获取成本公司，成本公司如果还有下级成本公司，则不返回
     * @param costCenter
     * @return
     */
    public static DynamicObject getCostCompanyByCostCenter(DynamicObject costCenter) {

        if (costCenter == null) {
            return null;
        }
        DynamicObject accountorg = costCenter.getDynamicObject(
            "accountorg");


        // Unlike checkLeafCostCompany, a missing accountorg gives null here, and so does one with
        // a child organization in view "10".
        if (accountorg != null && !isHaveChildCostCom((Long) accountorg.getPkValue())) {
            return accountorg;
        }
        return null;
    }

    /**
     * 表头初始化
     *
     * @param view
     */
    public static void initHeadCostCenter(IFormView view, boolean show) {

        // Runs the shared initialization on header fields, which may set std_costcenter and
        // costcompany before the cascade below.
        initCostCenter(view.getModel(), "head", -1, -1);

        // Trip reimbursement and trip request bills skip the cascade. Other bills re-run
        // headCostCenterChange with the value just set, so that entry rows and costcompany follow
        // it, and show controls whether tips appear.
        if (!(ErEntityTypeUtils.isTripReimburseBill(view.getEntityId()) || ErEntityTypeUtils
            .isTripReqBill(view.getEntityId()))) {
            if (view.getModel()
                .getProperty(COSTDEPT_COSTCENTER_MAP.get("head").item3) != null) {

                headCostCenterChange(view,
                    view.getModel()
                        .getValue(COSTDEPT_COSTCENTER_MAP.get("head").item3),
                    show);
            }
        }
        //当费用承担公司不为空的时候，默认带出币别
        if (view.getModel().getValue("costcompany") != null
            && checkCompanyMode(view)) {

            // The currency comes from the base currency for company and costcompany only when
            // checkCompanyMode holds. A null result leaves the current currency unchanged.
            Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(
                view.getModel().getValue("company"),
                view.getModel().getValue("costcompany"));
            if (currencyId != null) {
                view.getModel().setValue("currency", currencyId);
            }

        }

    }

    /**
     * 初始化分录中成本中心
     *
     * @param model
     * @param entryName
     * @param rowIndex
     * @param parentRow
     */
    public static void initEntryCostCenter(IDataModel model, String entryName, int rowIndex,
                                           int parentRow) {

        // Entry rows use the same routine as the header; the entry name selects the property names
        // from the map.
        initCostCenter(model, entryName, rowIndex, parentRow);
    }




    /**
     * 表头成本公司改变
     *
     * @param propValue
     * @param view
     */
    public static void headCostCompanyChange(DynamicObject propValue, IFormView view) {

        // Nothing is cleared while checkCompanyMode is false or the header has no cost center.
        if (!checkCompanyMode(view)) {
            return;
        }

        DynamicObject costCenter = (DynamicObject) view.getModel()
            .getValue("std_costcenter");

        if (costCenter == null) {
            return;
        }

        // costCenterHasCostCompany returns true on a mismatch, so the center is cleared when the
        // new company is empty or when it does not own the current center.
        if (propValue == null
            || costCenterHasCostCompany(costCenter, propValue)) {
            setCostCenterNull(view);
        }

    }

    /**
     * The write is wrapped in beginInit and endInit, and updateView then refreshes the control
     * explicitly. The same pattern is used for the entry field below.
     */
    private static void setCostCenterNull(IFormView view) {

        view.getModel().beginInit();
        view.getModel().setValue("std_costcenter", null);
        view.getModel().endInit();
        view.updateView("std_costcenter");
    }

    /**
     * index is a row of the entry that owns "std_entrycostcenter"; no parent row is passed.
     */
    private static void setEntryCostCenterNull(IFormView view, int index) {

        view.getModel().beginInit();
        view.getModel()
            .setValue("std_entrycostcenter", null, index);
        view.getModel().endInit();
        view.updateView("std_entrycostcenter", index);
    }

    /**
     * 部门改变，成本中心非使用
     * @param view
     */
    public static void costDeptChange(IFormView view) {

        // 非使用模式，说明此字段不显示
        if (view.getModel().getProperty("std_costcenter") != null
            && !checkCompanyMode(view)) {
            // The header center is cleared only when the field exists and checkCompanyMode is
            // false.
            view.getModel().setValue("std_costcenter", null);

        }

        // From here the method continues only when checkCompanyMode is false. In that case it
        // clears every entry cost center.
        if (checkCompanyMode(view)) {
            return;
        }

        DynamicObjectCollection expenseentryentity = null;

        if (view.getModel().getProperty("expenseentryentity") != null) {
            expenseentryentity = view.getModel().getEntryEntity("expenseentryentity");
        }
        // When both entries exist, "tripentry" wins because it is assigned last. The same order
        // appears in entryCostCompanyChange and dealCostCenter.
        if (view.getModel().getProperty("tripentry") != null) {
            expenseentryentity =  view.getModel().getEntryEntity("tripentry");
        }

        if (expenseentryentity == null || expenseentryentity.size() == 0) {
            return;
        }

        DataEntityPropertyCollection properties = expenseentryentity
            .getDynamicObjectType().getProperties();

        // Both fields must exist on the entry type; otherwise no row is touched.
        if (!properties.containsKey("std_entrycostcenter")
            || !properties.containsKey("entrycostcompany")) {
            return;
        }

        // Every row is cleared whatever its current value, each through setEntryCostCenterNull.
        for (int i = 0; i < expenseentryentity.size(); i++) {

            setEntryCostCenterNull(view, i);
        }

    }

    /**
     * 获取公司，当前页面没有时从父视图获取（移动端二级页面）
     * @param view
     * @return
     */
    private static DynamicObject getCompanyForMob(IFormView view) {
        // On a mobile second-level page the model has no company value, so the parent view
        // supplies it; without a parent view the result stays null.
        DynamicObject company = (DynamicObject) view.getModel().getValue("company");


        // 移动端二级页面获取值为空，此时从父视图上获取
        if (company == null) {
            // 获取父视图
            IFormView parentView = view.getParentView();
            if (parentView != null) {
                company = (DynamicObject) parentView.getModel().getValue("company");
            }
        }
        return company;
    }

    /**
     * 根据选项判断是否使用成本公司
     *
     * @param view
     * @return
     */
    public static boolean checkCompanyMode(IFormView view) {

        // Returns false when no company is found on the view or its parent, or when the mode is
        // "0". Any other mode string, including an unexpected one, yields true.
        DynamicObject company = getCompanyForMob(view);

        if (company == null) {
            return false;
        }

        String selectMode = ErCommonUtils
            .getCostOrgUseMode((Long) company.getPkValue());

        if ("0".equals(selectMode)) {
            return false;
        }

        return true;

    }

    /**
     * 基础资料分录上成本公司改变
     *
     * @param view
     */
    public static void entryCostCompanyChange(IFormView view) {

        // Clears each entry row's cost center that does not form a leaf, enabled pair with that
        // row's cost company.
        if (!checkCompanyMode(view)) {
            return;
        }

        if (view.getModel().getProperty("std_entrycostcenter") == null) {
            return;
        }
        DynamicObjectCollection expenseentryentity = null;

        if (view.getModel().getProperty("expenseentryentity") != null) {
            expenseentryentity = view.getModel().getEntryEntity("expenseentryentity");
        }
        if (view.getModel().getProperty("tripentry") != null) {
            expenseentryentity =  view.getModel().getEntryEntity("tripentry");
        }

        if (expenseentryentity == null || expenseentryentity.size() == 0) {
            return;
        }

        DataEntityPropertyCollection properties = expenseentryentity
            .getDynamicObjectType().getProperties();

        if (!properties.containsKey("std_entrycostcenter")
            || !properties.containsKey("entrycostcompany")) {
            return;
        }

        for (int i = 0; i < expenseentryentity.size(); i++) {

            DynamicObject item = expenseentryentity.get(i);

            // Unlike dealCostCenter, this loop does not skip rows whose center or company is empty
            // before the lookup.
            if (costCenterHasCostCompany(item.get("std_entrycostcenter"),
                item.get("entrycostcompany"))) {
                setEntryCostCenterNull(view, i);
            }
        }

    }

    /**
     * 成本中心与成本公司不匹配时返回 true
     * @param center
     * @param costCompany
     * @return
     */
    public static boolean costCenterHasCostCompany(Object center, Object costCompany) {

        // Looks for a center with this id, owned by this accountorg, that is also a leaf and
        // enabled. Example: center C belongs to company A and costCompany is B, so no row matches
        // and the result is true. A disabled center also counts as a mismatch.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
            "bos_costcenter", new QFilter[] {
                new QFilter("id", "=", ErCommonUtils.getPk(center)),
                new QFilter("accountorg.id", "=", ErCommonUtils.getPk(costCompany)),
                new QFilter("isleaf", "=", true),
                new QFilter("enable", "=", "1")

            });

        return dynamicObject == null;

    }

    /**
     * 单据暂存状态时，清除与成本公司不匹配的成本中心
     *
     * @param view
     */
    public static void dealCostCenter(IFormView view) {

        // Only bills with billstatus "A" are corrected; other statuses keep whatever is stored.
        if (!"A".equals(view.getModel().getValue("billstatus"))) {
            return;
        }

        if (!checkCompanyMode(view)) {
            return;
        }

        if (view.getModel().getProperty("std_costcenter") == null) {
            return;
        }

        DynamicObject costCompany = (DynamicObject) view.getModel().getValue("costcompany");

        DynamicObject costCenter = (DynamicObject) view.getModel()
            .getValue("std_costcenter");

        // Withholding bills keep a mismatched header center, but their entry rows are still
        // checked below.
        if (costCompany != null && costCenter != null && costCenterHasCostCompany(costCenter,costCompany)&&!ErEntityTypeUtils.isWithholdingBill(view.getEntityId())){
            setCostCenterNull(view);
        }

        DynamicObjectCollection expenseentryentity = null;

        if (view.getModel().getProperty("expenseentryentity") != null) {
            expenseentryentity = view.getModel().getEntryEntity("expenseentryentity");
        }
        if (view.getModel().getProperty("tripentry") != null) {
            expenseentryentity =  view.getModel().getEntryEntity("tripentry");
        }

        if (expenseentryentity == null) {
            return;
        }

        // Rows whose type lacks either field, or whose center or company is empty, are skipped, so
        // only filled pairs are queried.
        for (int i = 0; i < expenseentryentity.size(); i++) {

            DynamicObject dynamicObject = expenseentryentity.get(i);

            if (!dynamicObject.getDynamicObjectType().getProperties().containsKey("std_entrycostcenter")
                || !dynamicObject.getDynamicObjectType().getProperties().containsKey("entrycostcompany")) {
                continue;
            }

            if (dynamicObject.get("entrycostcompany") == null
                || dynamicObject.get("std_entrycostcenter") == null) {
                continue;
            }

            if (costCenterHasCostCompany(dynamicObject.get("std_entrycostcenter"),
                dynamicObject.get("entrycostcompany"))) {
                setEntryCostCenterNull(view, i);
            }
        }

    }

    /**
     * 成本中心改变关联改变
     *
     * @param view
     * @param propValue
     */
    public static void headCostCenterChange(IFormView view, Object propValue,
                                            boolean show) {

        // An empty new center changes nothing: entry rows and costcompany keep their values.
        if (propValue == null) {
            return;
        }

        if (!checkCompanyMode(view)) {
            return;
        }

        IDataModel model = view.getModel();

        DynamicObject newCostCenter = (DynamicObject) propValue;

        // The derived company may be null when the center has no accountorg or when that
        // accountorg has a child organization.
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter,view,show);

        int entryRowCount = model.getEntryRowCount("expenseentryentity");

        // 获取费用承担显示方式
        String expensesAssumeShowTypes = ErCommonUtils
            .getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "expensesassumeshowtypes").toString();

        // The company's "expensesassumeshowtypes" parameter must be present, since toString is
        // called on it. Only values "1" and "3" push the header center and company into every
        // expense entry row.
        if (StringUtils.equalsAny(expensesAssumeShowTypes, "1", "3")) {
            for (int i = 0; i < entryRowCount; i++) {
                // The center is written in init mode, but entrycostcompany is set after endInit,
                // so only the company write is made outside init mode. The rows are refreshed
                // explicitly afterwards.
                model.beginInit();
                if (model.getProperty("std_entrycostcenter") != null) {
                    model.setValue("std_entrycostcenter", newCostCenter, i);
                } else if (model.getProperty("entrycostcenter") != null) {
                    model.setValue("entrycostcenter", newCostCenter, i);
                }
                model.endInit();

                model.setValue("entrycostcompany", newCostCompany, i);
                if (model.getProperty("std_entrycostcenter") != null) {
                    view.updateView("std_entrycostcenter", i);
                }
                if (model.getProperty("entrycostcenter") != null) {
                    view.updateView("entrycostcenter", i);
                }
            }
        }
        // costcompany is updated whatever the show type, even to null, so header and entries can
        // end up with different companies when the type is not "1" or "3".
        model.setValue("costcompany", newCostCompany);
    }

    /**
     * The passed center is reloaded by id to read its accountorg, so the id must exist in
     * "bos_costcenter". Otherwise get returns null and the next call fails.
     */
    private static DynamicObject getCostCompanyByCenter(DynamicObject newCostCenter, IFormView view, boolean show) {

        IDataModel model = view.getModel();
        // 通过成本中心加载成本公司
        Map<Object, DynamicObject> centerBaseData = BusinessDataServiceHelper
            .loadFromCache("bos_costcenter", new QFilter[] {new QFilter("id", "=", newCostCenter.getPkValue())});
        newCostCenter = centerBaseData.get(newCostCenter.getPkValue());
        DynamicObject newCostCompany = newCostCenter.getDynamicObject("accountorg");

        // A null accountorg shows one tip when show is true. checkLeafCostCompany passes null, so
        // that tip is not repeated below.
        if (newCostCompany == null && show) {

            view.showTipNotification(ResManager
                .loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business",
                    new Object[0]));

        }
        // A non-leaf cost company is always nulled; show only decides whether the tip is shown.
        if (!checkLeafCostCompany(ErCommonUtils.getPk(model.getValue("company")),
            newCostCompany)) {


            newCostCompany = null;

            if (show) {
                view.showTipNotification(ResManager
                    .loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business",
                        new Object[0]));
            }
        }
        return newCostCompany;
    }






    /**
     * 行程主表上的成本中心，费用承担公司动态联动（适用于行程编辑界面）
     *
     * @param view      视图
     */
    public static void costCenterChangeForTripEdit(IFormView view,
                                                   Object propValue) {
        // Tips are always shown here. The company is written to the edit form's own
        // "entrycostcompany" field without a row index.
        if (propValue == null) {
            return;
        }
        if (!checkCompanyMode(view)) {
            return;
        }

        IDataModel model = view.getModel();
        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter,view,true);
        model.setValue("entrycostcompany", newCostCompany);
    }

    /**
     * 行程主表上的成本中心，费用承担公司动态联动
     *
     * @param view      视图
     */

    public static void costCenterChangeForTrip(IFormView view,
                                               Object propValue) {

        if (propValue == null) {
            return;
        }
        if (!checkCompanyMode(view)) {
            return;
        }

        IDataModel model = view.getModel();
        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter,view,true);
        // The header costcompany is set before the rows, and it is set whether or not the show
        // type then updates the entries.
        model.setValue("costcompany", newCostCompany);

        // 分录
        DynamicObjectCollection tripEntries = model.getEntryEntity("tripentry");

        int entryRowCount = model.getEntryRowCount("tripentry");

        // 获取费用承担显示方式
        String expensesAssumeShowTypes = ErCommonUtils
            .getEMParameter(ErCommonUtils.getPk(model.getValue("company")),
                "expensesassumeshowtypes").toString();

        if (StringUtils.equalsAny(expensesAssumeShowTypes, "1", "3")) {
            for (int i = 0; i < entryRowCount; i++) {
                model.beginInit();
                model.setValue("std_entrycostcenter", newCostCenter, i);

                model.endInit();
                view.updateView("std_entrycostcenter", i);

                model.setValue("entrycostcompany", newCostCompany, i);

                // 差旅报销联动到行程明细（行程单没有这个分录，需要区分一下这个分录）
                if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                    // Only trip reimbursement bills have "entryentity" under each trip row.
                    // setValue with (j, i) addresses detail row j inside trip row i.
                    DynamicObjectCollection entryEntries = tripEntries.get(i)
                        .getDynamicObjectCollection("entryentity");

                    if (entryEntries != null && entryEntries.size() > 0) {
                        for (int j = 0; j < entryEntries.size(); j++) {
                            model.setValue("travelcostcompany", newCostCompany,
                                j, i);
                            model.setValue("travelcostcenter", newCostCenter, j,
                                i);
                        }
                    }
                }
            }
        }

    }
    /**
     * 清除不归属该成本部门的成本中心
     *
     * @param model
     * @param entryName
     * @param rowIndex
     * @param pIndex
     */
    public static void clearCostCenterByCostDept(IDataModel model, String entryName, int rowIndex,
                                                 int pIndex) {
        // A getCostCenterSelect result of 1 keeps whatever center is set. Any other value may
        // clear it.
        Object company = model.getValue("company");
        int mode = ErCommonUtils.getCostCenterSelect(ErCommonUtils.getPk(company));
        // 表示不清除
        if (mode == 1) {
            return;
        }
        ThreeTuple<String, String, String> tuple = COSTDEPT_COSTCENTER_MAP.get(entryName);
        DynamicObject costDept = (DynamicObject) model.getValue(tuple.item1,
                rowIndex, pIndex);
        DynamicObject costCenter = (DynamicObject) model.getValue(tuple.item3,
                rowIndex, pIndex);

        if (costCenter == null) {
            return;
        }

        // This reads with loadSingle rather than loadFromCache, so the department list comes from
        // the stored cost center record.
        costCenter = BusinessDataServiceHelper.loadSingle("bos_costcenter",
                new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(costCenter))});
        DynamicObjectCollection entry = costCenter.getDynamicObjectCollection("entryentity");

        // Keeps the center when the department id is among its "data_id" values. Example: center C
        // lists departments 10 and 20, the row's department is 30, so C is cleared.
        Set<Long> idSet = entry.stream().map(row -> row.getLong("data_id")).collect(Collectors.toSet());
        if (idSet.contains(ErCommonUtils.getPk(costDept))) {
            return;
        }
        model.setValue(tuple.item3, null, rowIndex, pIndex);
    }

    /**
     * 分录上的成本中心，费用承担公司动态联动(PC端)
     *
     * @param view
     * @param rowIndex
     */
    public static void costEntryCenterChangeContractForPC(IFormView view,
                                                          Object propValue, int rowIndex) {

        if (propValue == null) {
            return;
        }

        // The company must be set, because its primary key is cast without a null check.
        DynamicObject company = (DynamicObject) view.getModel().getValue("company");

        String selectMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());

        if ("0".equals(selectMode)) {
            return;
        }

        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter,view,true);
        view.getModel().setValue("entrycostcompany", newCostCompany, rowIndex);
    }

    /**
     * 差旅移动端行程二级页面 成本中心与费用承担公司关联变化（适用于行程）
     *
     * @param view
     * @param propValue
     */
    public static void mobSecondcostEntryCenterChange(IFormView view, Object propValue, int rowIndex) {

        // The company comes only from the parent view, so this handler needs a parent view that
        // holds a company.
        DynamicObject company = (DynamicObject) view.getParentView().getModel().getValue("company");

        String selectMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());

        if ("0".equals(selectMode)) {
            return;
        }

        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter,view,true);
        // The cost company is written only when the form has "entrycostcompany"; otherwise the
        // derived value is dropped.
        if (view.getModel().getProperty("entrycostcompany") != null) {
            view.getModel().setValue("entrycostcompany", newCostCompany, rowIndex);
        }
    }

    /**
     * PC端 分录上的成本中心，费用承担公司动态联动
     * 显示方式为 2、3 时，第一行的成本中心同时填充到表头
     *
     * @param view
     * @param rowIndex
     */
    public static void costEntryCenterChangeForPC(IFormView view,
                                                  Object propValue, int rowIndex) {
        if (propValue == null) {
            return;
        }

        DynamicObject company = (DynamicObject) view.getModel().getValue("company");

        String selectMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());

        if ("0".equals(selectMode)) {
            return;
        }

        IDataModel model = view.getModel();

        //默认为1
        int showType = 1;
        String billtype = (String) model.getValue("formid");
        // 用车单据固定使用默认显示方式
        if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
            // ErCommonUtils.getExpenseAssumeShowTypes replaces the default 1 for every bill type
            // except the vehicle bills.
            showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
        }

        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter,view,true);

        if (!checkLeafCostCompany(ErCommonUtils.getPk(company), newCostCompany)) {
                newCostCompany = null;
                view.showTipNotification(ResManager
                        .loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business",
                                new Object[0]));
        }

        // Show type 3 leaves the entry cost company as it is; types 1 and 2 overwrite it, even
        // with null.
        if (showType != 3) {
            model.setValue("entrycostcompany", newCostCompany, rowIndex);
        }

        // 表示为第一行
        if (rowIndex == 0 && (showType == 2 || showType == 3)) {
            // Example: with show type 2 and row 0, both the header center and costcompany are set.
            // For row 1 only the entry company changes, and type 3 copies only the center.
            model.beginInit();
            model.setValue("std_costcenter", newCostCenter);
            model.endInit();
            // 3的时候不联动表头公司
            if (showType != 3) {
                model.setValue("costcompany", newCostCompany);
            }
            view.updateView("std_costcenter");
        }
    }

    /**
     * 清除表头不属于成本部门的成本中心
     *
     * @param model
     */
    public static void clearHeadCostCenter(IDataModel model) {
        // The header is addressed with the "head" map key and -1 row indexes.
        clearCostCenterByCostDept(model, "head", -1, -1);
    }

    /**
     * 清除分录不属于成本部门的成本中心
     *
     * @param model
     * @param rowIndex
     * @param propName
     * @param entryName
     */
    public static void clearEntryCostCenter(IDataModel model, int rowIndex, String propName,
                                            String entryName) {
        // parentRow is the current row of the entity two levels above the property, that is, the
        // entry containing the property's own entry. If the model has no such property it stays
        // -1.
        int parentRow = -1;
        IDataEntityProperty prop = model.getProperty(propName);
        if (prop != null) {
            IDataEntityType pet = prop.getParent();
            parentRow = model.getEntryCurrentRowIndex(pet.getParent().getName());
        }
        clearCostCenterByCostDept(model, entryName, rowIndex, parentRow);
    }

    /**
     * 判断成本中心是否是选择的叶子节点
     * 
     * @param propValue
     * @return
     */
    public static boolean isLeafCostCenter(Object propValue) {
        // An empty value, or a center not found among enabled centers, is treated as a leaf. Only
        // an enabled, non-leaf center returns false.
        if (propValue == null) {
            return true;
        }
        Long centerId = (Long) ((DynamicObject) propValue).getPkValue();

        List<DynamicObject> costCenters = getCostCenterByFilter(
                new QFilter("id", "=", centerId));
        if (costCenters.size() == 0) {
            return true;
        }
        boolean isLeaf = costCenters.get(0).getBoolean("isleaf");
        if (!isLeaf) {
            return false;
        }
        return true;
    }

    /**
     * The enable filter is always added to the caller's filter. The list order follows the map
     * returned by loadFromCache.
     */
    public static List<DynamicObject> getCostCenterByFilter(QFilter filter) {
        Map<Object, DynamicObject> centerBaseData = BusinessDataServiceHelper
                .loadFromCache("bos_costcenter", new QFilter[] {filter, new QFilter("enable", "=", "1") });
        return centerBaseData.values().stream().collect(Collectors.toList());
    }

    /**
     * 移动端行程二级页面 成本中心与费用承担公司关联变化（适用于报销）
     *
     * @param view
     * @param propValue
     */
    public static void costEntryCenterChangeForMob(IFormView view, Object propValue,
                                                   int rowIndex) {

        if (propValue == null) {
            return;
        }

        // 二级页面上没有公司时，从父视图获取
        DynamicObject company = (DynamicObject) view.getModel().getValue("company");

        IFormView parentView = view.getParentView();

        // The parent view supplies the company only when this page has none. With no company on
        // either page the handler does nothing.
        if (company == null && parentView != null) {
            IDataModel pModel = parentView.getModel();
            company = (DynamicObject) pModel.getValue("company");
        }

        if (company == null) {
            return;
        }

        Long companyPk = ErCommonUtils.getPk(company);

        String selectMode = ErCommonUtils.getCostOrgUseMode(companyPk);

        if ("0".equals(selectMode)) {
            return;
        }

        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter,view,true);

        if (!checkLeafCostCompany(companyPk,newCostCompany)) {
            newCostCompany = null;
            view.showTipNotification(ResManager
                    .loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business",
                            new Object[0]));
        }
        // rowIndex refers to an entry row on this second-level page's own model.
        view.getModel().setValue("entrycostcompany", newCostCompany,
                rowIndex);
    }

    /**
     * 成本公司是否为最下层成本公司，为空时视为通过
     *
     * @param companyId
     * @param costCompany
     * @return
     */
    public static boolean checkLeafCostCompany(Long companyId, DynamicObject costCompany) {
        if (costCompany == null) {
            return true;
        }
        int showType = 1;
        String enableCost = "0";
        if (companyId != 0L) {
            showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
            enableCost = SystemParamterUtil.enableCostCompanyEdit(companyId);
        }
        boolean isRelate = !"2".equals(ErStdConfig.get("Costcompany Unbinding")) || showType != 1;
        // The result depends only on whether the cost company has a child organization in view
        // "10", and a null company counts as passing. companyId must not be null, because it is
        // unboxed when compared with 0L.
        if (isHaveChildCostCom((Long) costCompany.getPkValue())) {
            return false;
        }
        return true;
    }

    /**
     * 成本公司在核算视图下是否有下级组织
     *
     * @param pId
     * @return
     */
    private static boolean isHaveChildCostCom(Long pId) {
        // The filter asks for organizations whose structure has viewparent pId and whose view
        // number is "10".
        QFilter f = new QFilter("structure.viewparent", "=", pId);
        f.and(new QFilter("structure.view.number", "=", "10"));
        Map<Object, DynamicObject> childNodes = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{f});
        // A null or empty result means no children, so the company counts as a leaf.
        if (childNodes == null || childNodes.size() == 0) {
            return false;
        }
        // Each loaded node is confirmed to hold a structure row whose view number is "10". The
        // first such node ends the search with true.
        for (Map.Entry<Object, DynamicObject> entry : childNodes.entrySet()) {
            DynamicObject node = entry.getValue();
            DynamicObjectCollection structure = node.getDynamicObjectCollection("structure");
            if (structure.size() == 0) {
                continue;
            }
            for (DynamicObject struct : structure) {
                DynamicObject view = struct.getDynamicObject("view");
                String viewNumber = view.getString("number");
                if ("10".equals(viewNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * PC端 行程分录成本中心改变，联动行程明细的成本中心和费用承担公司
     *
     * @param view
     * @param propValue
     * @param rowIndex
     */
    public static void costEntryCenterChangeForTripPC(IFormView view,
                                                      Object propValue, int rowIndex) {

        // The company must be set; mode "0" stops before any row is touched.
        IDataModel model = view.getModel();

        DynamicObject company = (DynamicObject) model.getValue("company");

        String selectUseMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());

        if ("0".equals(selectUseMode)) {
            return;
        }

        // The PC handler updates the trip row's entry company, and for rows 0 with show type 2 or
        // 3 also the header. With a null propValue it returns at once, but the copy below still
        // runs.
        costEntryCenterChangeForPC(view, propValue, rowIndex);

        DynamicObject trip = model.getEntryRowEntity("tripentry", rowIndex);

        if (trip == null) {
            return;
        }

        // The values are read back after the PC handler, so the detail rows get the stored
        // results, including a company nulled by the leaf check.
        DynamicObject newCostCenter = trip.getDynamicObject("std_entrycostcenter");
        DynamicObject newCostCompany = trip.getDynamicObject("entrycostcompany");

        // The detail rows are set directly on their objects rather than through model.setValue.
        trip.getDynamicObjectCollection("entryentity")
                .forEach(v -> {
                    v.set("travelcostcompany",newCostCompany);
                    v.set("travelcostcenter",newCostCenter);
                });

    }

    /**
     * PC端 行程明细成本中心改变，联动费用承担公司
     *
     * @param view
     * @param propValue
     * @param rowIndex
     * @param parentRowIndex
     */
    public static void travelEntryCostCenterChangeForPC(IFormView view, Object propValue, int rowIndex,
                                                        int parentRowIndex) {
        if (propValue == null) {
            return;
        }

        IDataModel model = view.getModel();

        DynamicObject company = (DynamicObject) model.getValue("company");

        String selectUseMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());

        if ("0".equals(selectUseMode)) {
            return;
        }

        DynamicObject newCostCenter = (DynamicObject) propValue;

        // 已提示过时不再提示
        boolean show = true;
        // Once checkCostOrg with form type "1" has stored "false", tips are suppressed for every
        // later trip-detail change on this page.
        String showCostCenterTip = view.getPageCache().get("showCostCenterTip");
        if ("false".equals(showCostCenterTip)) {
            show = false;
        }

        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, show);
        // (rowIndex, parentRowIndex) addresses a trip-detail row inside its parent trip row.
        model.setValue("travelcostcompany", newCostCompany, rowIndex, parentRowIndex);
    }

    /**
     * 移动端 行程分录成本中心改变，联动费用承担公司和行程明细
     *
     * @param view
     * @param propValue
     * @param rowIndex
     */
    public static void costEntryCenterChangeForTripMob(IFormView view, Object propValue, int rowIndex) {
        // This handler does not check the use mode, and it needs a parent view holding a company
        // plus an existing "tripentry" row at rowIndex.
        if (propValue == null) {
            return;
        }

        IDataModel model = view.getModel();

        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);

        Long companyId = (Long) ((DynamicObject) view.getParentView().getModel().getValue("company")).getPkValue();

        if (!checkLeafCostCompany(companyId, newCostCompany)) {
            newCostCompany = null;
            view.showTipNotification(ResManager
                    .loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business",
                            new Object[0]));
        }
        view.getModel().setValue("entrycostcompany", newCostCompany, rowIndex);

        DynamicObject trip = model.getEntryRowEntity("tripentry", rowIndex);

        // The lambda below needs an effectively final reference, and newCostCompany may have been
        // reassigned.
        DynamicObject finalNewCostCompany = newCostCompany;
        trip.getDynamicObjectCollection("entryentity")
                .forEach(v -> {
                    v.set("travelcostcompany", finalNewCostCompany);
                    v.set("travelcostcenter", newCostCenter);
                });
    }

    /**
     * 根据成本部门带出成本中心，无成本中心时清空分录费用承担公司
     *
     * @param view
     * @param entryName
     * @param costDept
     * @param rowIndex
     * @param parentRow
     */
    public static void setCostCenterByCostDept(IFormView view, String entryName, DynamicObject costDept,
                                               int rowIndex, int parentRow) {
        // The map lookup happens before the department null check, so entryName must be a valid
        // key even when costDept is null.
        ThreeTuple<String, String, String> tuple = COSTDEPT_COSTCENTER_MAP.get(entryName);
        String centerPropName = tuple.item3;

        IDataModel model = view.getModel();

        if (costDept == null) {
            return;
        }

        // This is the same leaf and enabled lookup as getCostCenterByCostDept, but it is keyed by
        // the department's primary key directly.
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache(
            "bos_costcenter",
            new QFilter[]{new QFilter("entryentity.data", "=", costDept.getPkValue()),
                new QFilter("isleaf", "=", true),
                new QFilter("enable", "=", "1")});

        DynamicObject costCenter = null;
        for (Map.Entry<Object, DynamicObject> entry : dys.entrySet()) {
            costCenter = entry.getValue();
            if (costCenter != null) {
                break;
            }
        }

        // The center is written, possibly as null, only when the mapped property exists on the
        // form.
        if (model.getProperty(centerPropName) != null) {
            model.setValue(centerPropName, costCenter, rowIndex, parentRow);
        }

        // The fixed "entrycostcompany" field, not the tuple's item2, is cleared at the given row
        // when no center was found.
        if (costCenter == null && view.getModel().getProperty("entrycostcompany") != null) {
            model.setValue("entrycostcompany", null, rowIndex, parentRow);
        }
    }
}
