/*
 * Runs the multi-reimburser mode of an expense bill, where each expense row can carry its own
 * reimburser instead of the applier. The reimburser picker is narrowed to users in the bill's
 * department, or to users anywhere under the bill's company, depending on the scope that
 * SystemParamterUtil reports for the applier. Changes to the flag, applier, org or company reset
 * row reimbursers through the model, which in turn fires propertyChanged again for the
 * "reimburser" field to derive each row's cost department. The toolbar button clears the account
 * entry and rebuilds one receipt row per reimburser from summed approved amounts, and submit
 * either requires a reimburser on every row or stamps the applier onto all rows.
 */
package kd.fi.er.formplugin.daily.web.reimburse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 多报销人插件：报销人选择过滤、收款信息生成与提交校验
 */
public class MultiReimburserPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(MultiReimburserPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // On a mobile view nothing is registered, so the toolbar button and the reimburser picker
        // filter are wired only on PC.
        if (!isPCView()) {
            return;
        }
        this.addItemClickListeners("receiveentrytoolbar");
        this.addItemClickListeners("multireimburserreceivebtn");
        this.addClickListeners("receiveentrytoolbar", "multireimburserreceivebtn");
        //报销人字段注册BeforeF7监听
        BasedataEdit control = (BasedataEdit) this.getControl("reimburser");
        // The cast assumes "reimburser" is a basedata field. Registering this plugin makes
        // beforeF7Select run each time that picker opens.
        control.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        if (isMobView()) {
            return;
        }
        if ("reimburser".equals(args.getProperty().getName())) {
            Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
            // The scope flag decides whether the filter is anchored on the bill's "company" field
            // (true) or its "org" department field (false).
            boolean isCompanyMultiReimburser = SystemParamterUtil.getScopeOfMultiReimburserByUser(userId);
            String filterProperty = "org";
            if (isCompanyMultiReimburser) {
                filterProperty = "company";
            }
            DynamicObject reimburseOrg = (DynamicObject) this.getModel().getValue(filterProperty);
            if (reimburseOrg != null) {
                ListShowParameter cardF7Param = (ListShowParameter) args.getFormShowParameter();
                // Department scope matches a user whose department rows include exactly the bill
                // department, compared by master id so other versions of the same org still match.
                QFilter qFilter = QFilter.of("entryentity.dpt.masterid=?", new Object[]{reimburseOrg.get("masterid")});
                if (isCompanyMultiReimburser) {
                    // In company scope the single-department filter is replaced by an "in" filter
                    // over the subordinate org list returned for the company's master id, so users
                    // in any department under the company qualify.
                    List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(reimburseOrg.get("masterid").toString())), true);
                    qFilter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                }
                cardF7Param.getListFilterParameter().getQFilters().add(qFilter);
                cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Runs only while the standard config still holds "1": it copies the setting into the
        // root-org parameter, then rewrites the config row to 2 so later loads skip this branch.
        if ("1".equals(ErStdConfig.get("scope_of_multi_reimburser"))) {

            //如果业务参数是启用转为管理员参数。
            ErCommonUtils.saveEMParameter(OrgUnitServiceHelper.getRootOrgId(), "scopeofmultireimburser", 1);
            DynamicObject erStdconfig = BusinessDataServiceHelper.loadSingle("er_stdconfig",
                    "key,value",
                    new QFilter[]{new QFilter("key", "=", "scope_of_multi_reimburser")});
            erStdconfig.set("value", 2);
            SaveServiceHelper.update(erStdconfig);
            // Evicts the cached config entry so later reads see the stored 2 rather than the old
            // "1".
            ErCacheUtils.remove("er_stdconfig", "scope_of_multi_reimburser");
        }

        IDataModel model = this.getModel();
        if (isMobView()) {
            if (isAddNewBill()) {
                Boolean ismultireimburser = getIsMultiReimburser();
                // Setting the flag inside beginInit/endInit keeps the default from the personal
                // setting from being handled as a user edit, so propertyChanged does not reset
                // reimbursers on a fresh mobile bill.
                model.beginInit();
                model.setValue("ismultireimburser", ismultireimburser);
                model.endInit();
            }
            return;
        }
        if (isPCView()) {
            Boolean multiReimburserFlag = (Boolean) model.getValue("ismultireimburser");
            // On PC the reimburser column becomes mandatory whenever the loaded bill already has
            // the flag on, matching what propertyChanged does when the flag is switched on.
            if (multiReimburserFlag) {
                UserEdit editor = (UserEdit) this.getView().getControl("reimburser");
                if (null != editor) {
                    editor.setMustInput(true);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is used. In the "reimburser" case its row index also
        // selects the row whose cost department is written.
        Object propValue = valueSet[0].getNewValue();
        // The applier id is read on every change because the org and company cases need it to look
        // up the scope.
        Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));

        switch (propName) {
            case "ismultireimburser":
                // Turning the flag on makes the column mandatory and sets every row to the
                // applier. Turning it off does the same reset and also clears the account entry.
                if ((Boolean) propValue) {
                    UserEdit editor = (UserEdit) this.getView().getControl("reimburser");
                    editor.setMustInput(true);
                    initMultiReimburseData();
                }
                if (!(Boolean) propValue) {
                    deleteMoreReimburserData();
                }
                break;
            case "applier":
                Boolean ismultireimburser = (Boolean) this.getModel().getValue("ismultireimburser");
                Long deptId = ErCommonUtils.getPk(this.getModel().getValue("org"));
                Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                // With the flag on, only rows whose reimburser is outside the new applier's
                // company or department are switched to the new applier. With it off, every row is
                // reset.
                if (ismultireimburser) {
                    // 获取多报销因子启用范围（是否以公司维度启用）
                    boolean isCompanyMultiReimburser = SystemParamterUtil.getScopeOfMultiReimburserByUser(userId);
                    if (isCompanyMultiReimburser) {
                        updataRowReimburserByCompanyOrDept("company", companyId, propValue);
                    } else {
                        updataRowReimburserByCompanyOrDept("dept", deptId, propValue);
                    }
                } else {
                    deleteMoreReimburserData();
                }
                break;
            case "org":
                // A new department matters only in department scope. Resetting rows there drops
                // reimbursers picked for the old department and clears receipts built for them.
                if (null == propValue || SystemParamterUtil.getScopeOfMultiReimburserByUser(userId)) {
                    break;
                }
                Boolean flag = (Boolean) this.getModel().getValue("ismultireimburser");
                if (flag) {
                    deleteMoreReimburserData();
                }
                break;
            case "company":
                // Mirrors the org case: a new company resets rows only when the scope is by
                // company.
                if (null == propValue || !SystemParamterUtil.getScopeOfMultiReimburserByUser(userId)) {
                    break;
                }
                if ((Boolean) this.getModel().getValue("ismultireimburser")) {
                    deleteMoreReimburserData();
                }
                break;
            case "reimburser":

                String costOrgHeadShow = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                if (StringUtils.equals("1", costOrgHeadShow)) {
                    // Cost department is not derived per row when the bill shows the cost org at
                    // header level (show type "1").
                    break;
                }
                if (propValue == null) {
                    break;
                }
                Boolean ismutilreimburser = (Boolean) this.getModel().getValue("ismultireimburser");
                if (!ismutilreimburser) {
                    break;
                }

                Long billCompanyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                // This check uses the bill's company, while the other cases ask for the scope by
                // applier.
                boolean isCompany = SystemParamterUtil.getScopeOfMultiReimburser(billCompanyId);
                if (!isCompany) {
                    break;
                }

                DynamicObjectCollection reimburserEntry = ((DynamicObject) propValue).getDynamicObjectCollection("entryentity");
                // 只保留当前公司本身或其下级的部门
                List<DynamicObject> validDpts = reimburserEntry.stream().filter(row -> {
                    // Example: a department D whose superiors are {C, R} is kept when the bill
                    // company is C. C itself is kept through the id equality.
                    long dptId = row.getDynamicObject("dpt").getLong("id");
                    return dptId == billCompanyId || OrgUnitServiceHelper.getAllSuperiorOrgs("01", dptId)
                            .stream().collect(Collectors.toSet()).contains(billCompanyId);
                }).collect(Collectors.toList());

                // 先取非兼职部门，没有时取兼职部门中id最小的
                Map<Boolean, List<DynamicObject>> groupByIspartDeptMap = validDpts.stream().collect(Collectors.partitioningBy(row -> row.getBoolean("ispartjob")));
                // The first non-part-time department, in entry order, becomes the row's cost
                // department. If no department survived the filter, both groups are empty and the
                // row is left unchanged.
                if (!groupByIspartDeptMap.get(false).isEmpty()) {
                    this.getModel().setValue("entrycostdept", groupByIspartDeptMap.get(false).get(0).getDynamicObject("dpt"), valueSet[0].getRowIndex());
                    break;
                }
                if (!groupByIspartDeptMap.get(true).isEmpty()) {
                    // When only part-time departments remain, the one with the smallest department
                    // id is chosen, e.g. ids 305 and 120 give 120.
                    Optional<DynamicObject> dptOp = groupByIspartDeptMap.get(true).stream().sorted(Comparator.comparing(row -> row.getDynamicObject("dpt").getLong("id"))).findFirst();
                    this.getModel().setValue("entrycostdept", dptOp.get().getDynamicObject("dpt"), valueSet[0].getRowIndex());
                    break;
                }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!isPCView()) {
            return;
        }
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "multireimburserreceivebtn":
                // Clearing the account entry before regenerating keeps repeated clicks from
                // stacking duplicate receipt rows.
                deleteAccountEntry();
                groupBySumAmount();
                break;
        }
    }

    /**
     * 删除多余的报销人数据，并且删除收款信息
     */
    private void deleteMoreReimburserData() {
        // Despite the name, no expense rows are deleted: reimbursers are reset to the applier, and
        // the account entry is emptied on PC only.
        initMultiReimburseData();
        deleteAccountEntry();
    }

    /**
     * 初始化多报销因子数据
     * <p>
     * 如果申请人没有收款信息，则不初始化数据
     * <p>
     * 如果申请人有收款信息，则填充为申请人
     */
    private void initMultiReimburseData() {
        IDataModel model = this.getModel();
        int expEntryCount = model.getEntryRowCount("expenseentryentity");

        Long applier = ErCommonUtils.getPk(this.getModel().getValue("applier"));

        // If the applier has no payer account, the rows keep their current reimbursers, so the
        // reset does nothing.
        if (PayeeServiceHelper.getPayerAccountByPayerID(applier, false).size() > 0) {
            // 各行报销人改为申请人
            for (int i = expEntryCount - 1; i >= 0; i--) {
                model.setValue("reimburser", applier, i);
            }
        }
    }

    /**
     * 删除收款信息分录（仅PC端）
     */
    private void deleteAccountEntry() {
        if (isMobView()) {
            return;
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("accountentry");
    }

    /**
     * 报销人相同的申请信息合并成一条，报销人的收款信息取一条默认，报销人按申请金额汇总
     */
    private void groupBySumAmount() {
        IDataModel model = this.getModel();
        // 记录没有自动产生收款信息的人员
        Set<Long> buildFailedSet = new HashSet<>();
        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity("expenseentryentity");
        // Rows without a reimburser are skipped. Example: rows (A, 100), (B, 50), (A, 30) give
        // A→130 and B→50.
        Map<Long, BigDecimal> approveReimburserMap = expenseEntryDOs.stream().filter(expenseEntryDO -> expenseEntryDO.getDynamicObject("reimburser") != null).collect(Collectors.groupingBy(expenseEntryDO -> (Long) expenseEntryDO.getDynamicObject("reimburser").getPkValue(), CollectorsUtil.summingBigDecimal(expenseEntryDO -> expenseEntryDO.getBigDecimal("expeapprovecurramount"))));
        approveReimburserMap.forEach((reimburserId, approveCurrAmount) -> {
            // One receipt row is built per distinct reimburser. Anyone without a default account
            // gets no row and is collected for the warning.
            if (!buildMultiAccountEntry(reimburserId, approveCurrAmount)) {
                buildFailedSet.add(reimburserId);
            }
        });
        if (buildFailedSet.size() > 0) {
            // Names are loaded for the failed ids and joined via List.toString, so the message
            // reads like "[X, Y]" followed by the hint to add the account manually.
            Map<Object, DynamicObject> userArray = BusinessDataServiceHelper.loadFromCache(
                    "bos_user", "id,name",
                    new QFilter[]{new QFilter("id", "in", buildFailedSet)});
            List<String> userNameList = new ArrayList<>(userArray.size());
            for (DynamicObject user : userArray.values()) {
                userNameList.add(user.getLocaleString("name").getLocaleValue());
            }
            if (userNameList.size() > 0) {
                this.getView().showConfirm(
                        String.format("%1$s%2$s", userNameList, ResManager.loadKDString("没有自动产生收款信息，请手工添加。", "MultiReimburserPlugin_0", "fi-er-formplugin", new Object[0])),
                        MessageBoxOptions.OK);
            }
        }
    }

    /**
     * Returns false without touching the model when the reimburser has no default account.
     * Otherwise it appends one account row using the first default account.
     */
    private boolean buildMultiAccountEntry(Long reimburserId, BigDecimal approveCurrAmount) {
        IDataModel model = this.getModel();
        List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(reimburserId, null, false);
        if (null == defaultAccounts || defaultAccounts.size() < 1) {
            return false;
        }
        DynamicObjectCollection expenseEntry = getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        // The cost company is taken from the first expense row whose reimburser id matches, and is
        // empty if no row matches.
        Optional<DynamicObject> costCompanyOp = expenseEntry.stream().filter(row -> {
            DynamicObject rowReimburse = row.getDynamicObject("reimburser");
            return rowReimburse != null && rowReimburse.getLong("id") == reimburserId;
        }).map(row -> row.getDynamicObject("entrycostcompany")).findFirst();

        int rowIndex = model.createNewEntryRow("accountentry");
        CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccounts.get(0));
        // The currency map is computed after fillAccountEntry, so it reflects the account just
        // filled in. The original-currency amount is converted back from the local sum using that
        // row's quote type.
        Map<String, Object> currencyMap = AmountChangeUtil.getCurrencyPayerAndParam(model, rowIndex, reimburserId);
        BigDecimal approveOriAmount = AmountChangeUtil.getOriAmount(approveCurrAmount, currencyMap, (String) model.getValue("accquotetype", rowIndex));
        model.setValue("accountcurrency", currencyMap.get("currencyId"), rowIndex);
        model.setValue("accexchangerate", currencyMap.get("exchangeRate"), rowIndex);
        model.setValue("receiveamount", approveCurrAmount, rowIndex);
        model.setValue("orireceiveamount", approveOriAmount, rowIndex);
        // The unpaid amounts start equal to the receive amounts because nothing has been paid yet.
        model.setValue("accnotpayamount", approveCurrAmount, rowIndex);
        model.setValue("oriaccnotpayamount", approveOriAmount, rowIndex);
        // Cost company is copied only when this bill type actually defines the "acccostcompany"
        // field.
        if (costCompanyOp.isPresent() && model.getProperty("acccostcompany") != null) {
            model.setValue("acccostcompany", costCompanyOp.get(), rowIndex);
        }

        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "submit":
                // 多报销人：报销人字段必填
                Boolean flag = (Boolean) this.getModel().getValue("ismultireimburser");
                // The data entity's rows are read directly, so the checks below see the current
                // values without going through model events.
                DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                if (flag) {
                    DynamicObject entry;
                    DynamicObject reimburser;
                    for (int i = 0; i < entrys.size(); i++) {
                        entry = entrys.get(i);
                        reimburser = (DynamicObject) entry.get("reimburser");
                        if (reimburser == null) {
                            // Cancelling the submit and breaking out reports only the first row
                            // missing a reimburser, shown 1-based (index 0 reads as row 1).
                            args.setCancel(true);
                            int index = i + 1;
                            this.getView().showErrorNotification(String.format("%1$s%2$s%3$s", ResManager.loadKDString("请填写“费用明细”第", "MultiReimburserPlugin_1", "fi-er-formplugin", new Object[0]), index, ResManager.loadKDString("行“报销人”字段", "MultiReimburserPlugin_2", "fi-er-formplugin", new Object[0])));
                            break;
                        }
                    }
                }
                // 非多报销人：报销人id赋值为申请人id
                if (!flag) {
                    // With the flag off, writing reimburser_id on the data entity forces every row
                    // to the applier just before submit, without firing propertyChanged.
                    Long applierId = (Long) getModel().getDataEntity(true).getDynamicObject("applier").getPkValue();
                    DynamicObject entry;
                    for (int i = 0; i < entrys.size(); i++) {
                        entry = entrys.get(i);
                        entry.set("reimburser_id", applierId);
                    }
                }
                break;
        }
    }

    /**
     * Any view that is not an IMobileView counts as PC, so isPCView and isMobView are always
     * opposites.
     */
    private boolean isPCView() {
        boolean isPCView = false;
        IFormView view = this.getView();
        if (!(view instanceof IMobileView)) {
            isPCView = true;
        }
        return isPCView;
    }

    private boolean isMobView() {
        boolean isMobView = false;
        IFormView view = this.getView();
        if ((view instanceof IMobileView)) {
            isMobView = true;
        }
        return isMobView;
    }

    /**
     * True only when the bill was opened in ADDNEW status, so saved bills opened on mobile keep
     * their stored flag.
     */
    private boolean isAddNewBill() {
        boolean isAddNewBill = false;
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        if (BillOperationStatus.ADDNEW.equals(billShowParameter.getBillStatus())) {
            isAddNewBill = true;
        }
        return isAddNewBill;
    }

    /**
     * Reads the flag from the first personal setting record of the logged-in user, falling back to
     * false when none exists.
     */
    private static Boolean getIsMultiReimburser() {
        boolean ismultireimburser = false;
        DynamicObject[] personalSettingInfos = CommonServiceHelper.getTripPersonalSetting(Long.parseLong(RequestContext.get().getUserId()));
        if (personalSettingInfos != null && personalSettingInfos.length > 0) {
            ismultireimburser = personalSettingInfos[0].getBoolean("ismultireimburser");
        }
        return ismultireimburser;
    }

    /**
     * 报销人不属于当前公司或部门的费用行，报销人改为新的申请人
     */
    private void updataRowReimburserByCompanyOrDept(String updataFlag, Long newFlagId, Object applier) {
        // Keeps a row's reimburser if any of their department entries matches the new department,
        // or, in company mode, maps to the new company. Otherwise, including when the reimburser
        // is empty, the row gets the new applier.
        IDataModel model = this.getModel();
        DynamicObjectCollection expenses = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        // rowIndex tracks the position of the current row: it advances exactly once per row, on
        // either the keep path or the replace path.
        int rowIndex = 0;
        for (DynamicObject expense : expenses) {
            boolean flag = true;
            DynamicObject reimburser = expense.getDynamicObject("reimburser");
            if (reimburser != null) {
                DynamicObjectCollection reimburserEntrys = reimburser.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : reimburserEntrys) {
                    Long commonID = null;
                    DynamicObject dept = entry.getDynamicObject("dpt");
                    if (dept != null) {
                        Long deptID = (Long) dept.getPkValue();
                        if (updataFlag.equals("company")) {
                            //如果是按公司维度启用，找到报销人的公司
                            commonID = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());
                            if (commonID != null && commonID.equals(newFlagId)) {
                                rowIndex += 1;
                                flag = false;
                                break;
                            }
                        } else {
                            if (deptID.equals(newFlagId)) {
                                rowIndex += 1;
                                flag = false;
                                break;
                            }
                        }
                    }
                }
            } else {
                logger.info("reimburser is null.");
            }

            if (flag) {
                model.setValue("reimburser", applier, rowIndex++);
            }
        }
    }

}
