/*
 * Checks each row of a department reimbursement-limit Excel import, then hands the rows that pass
 * to the platform's batch save. save loads every accounting organization named in the batch into
 * costcompanyMap with one query, then runs validBillData on each row. When validBillData returns a
 * message, save logs it against the row's start index and drops the row. validBillData checks
 * organization, expense item, department and currency, folds month or quarter amounts into
 * totalamount and adds a company reference. When one stored record matches, it either rejects the
 * row or writes that record's id into it, so the save overwrites by the id key field.
 */
package kd.fi.er.opplugin.web.reimctl.importdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.ErExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 部门额度Excel导入
 */
public class DeptReimCtlImportDataOp extends BatchImportPlugin {
    /**
     * Class log for diagnostic messages. Inside save, the parameter of the same name (the import
     * logger) hides it, while the validation methods write here.
     */
    private static final Log logger = LogFactory.getLog(DeptReimCtlImportDataOp.class);
    /**
     * 导入方式选项值
     */
    public static final String NEW="new";
    /**
     * validBillData compares the importtype option only with NEW; every other value goes down the
     * path that overwrites an existing record.
     */
    public static final String OVERRIDE="override";
    public static final String OVERRIDE_NEW="overridenew";

    /**
     * 核算组织Map
     */
    private Map<String, DynamicObject> costcompanyMap = new ConcurrentHashMap<>(3);

    /**
     * Validates rows in place and passes only the rows that pass to super.save. The organization
     * lookup runs once before the loop, so validBillData reads costcompanyMap instead of querying
     * per row. validMap maps each accepted key to the start index of the row that claimed it, and
     * lives only for this call.
     */
    @Override
    public ApiResult save(List<ImportBillData> rowdatas, kd.bos.entity.plugin.ImportLogger logger) {

        HashMap<String,Integer> validMap=new HashMap<>();
        Iterator<ImportBillData> it = rowdatas.iterator();
        // 数据核算组织
        Set<String> costordnoSet = rowdatas.stream().map(row -> row.getData().getJSONObject("costcompany").getString("number")).collect(Collectors.toSet());
        // 查询核算组织
        QueryCostCompany(costcompanyMap, costordnoSet);

        while (it.hasNext()) {
            ImportBillData data = it.next();
            // Null means the row passed. validBillData may also have rewritten the row's data
            // (totalamount, company, id) along the way.
            String validMsg = validBillData(data, validMap);

            if (StringUtils.isNotBlank(validMsg)) {
                // 写错误日志
                logger.log(data.getStartIndex(), validMsg);
                // 跳过当前数据
                logger.fail();
                // Removal goes through the iterator so the list can shrink while it is walked.
                // logger.fail marks the row as failed in the import log, and the removed row is
                // not saved.
                it.remove();
            }
        }

        // 校验完成，保存
        return super.save(rowdatas, logger);
    }

    /**
     * Fills the map, keyed by organization number, with id, number and freeze flag from the
     * organization structure, limited to one view by view.id. Numbers absent from that view get no
     * entry, which validBillData reports as a missing organization. Entries go into the instance
     * field, so entries from earlier calls stay.
     */
    private void QueryCostCompany(Map<String, DynamicObject> costcompanyMap, Set<String> costordnoSet) {
        //  查询核算组织
        QFilter orgFilter = new QFilter("org.number", "in", costordnoSet);
        QFilter viewType = new QFilter("view.id", "=", 10);
        DynamicObjectCollection costCompanys = QueryServiceHelper.query("bos_org_structure", "org.id,org.number,isfreeze", new QFilter[]{orgFilter, viewType});
        for (DynamicObject costCompany : costCompanys) {
            costcompanyMap.put(costCompany.getString("org.number"), costCompany);
        }
    }

    private String validBillData(ImportBillData data, HashMap<String, Integer> validMap) {
        // 错误信息封装
        String validMsg = "";
        String costonum = data.getData().getJSONObject("costcompany").getString("number");
        // Null when the number was not found in the queried view.
        DynamicObject costCompanyOrg = costcompanyMap.get(costonum);
        if (costCompanyOrg == null) {
            validMsg = ResManager.loadKDString("此条数据中的核算组织在系统中不存在。", "DeptReimCtlImportDataOp_19", "fi-er-opplugin");
            logger.info("核算组织不存在, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        // A frozen organization is rejected before any expense-item query runs.
        if (costCompanyOrg.getBoolean("isfreeze")) {
            validMsg = ResManager.loadKDString("此条数据中的核算组织已封存。", "DeptReimCtlImportDataOp_20", "fi-er-opplugin");
            logger.info("核算组织已经封存, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        String expenseItemNumber = data.getData().getJSONObject("expenseitem").getString("number");
        // The organization id scopes the expense-item lookup to base data that organization may
        // use, together with the flag, enable and number filters.
        long orgId = costCompanyOrg.getLong("org.id");
        QFilter qfilters = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", orgId)
                .and(new QFilter("isreimburseamountctl", "=", "2"))
                .and(new QFilter("enable", "=", true))
                .and(new QFilter("number", "=", expenseItemNumber));
        // queryOne gives null when no item with that number passes all the filters.
        DynamicObject expenseitemEntity = QueryServiceHelper.queryOne("er_expenseitemedit", "id,reimburseamountctlmethod,isreimburseamountctl", new QFilter[]{qfilters});

        if (expenseitemEntity == null) {
            validMsg = ResManager.loadKDString("此条数据中的费用项目在系统中不存在或不可用, 请修改费用项目编码", "DeptReimCtlImportDataOp_0", "fi-er-opplugin");
            logger.info("对应的费用项目不存在, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        if (!"2".equals(expenseitemEntity.getString("isreimburseamountctl"))) {
            validMsg = ResManager.loadKDString("此条数据中的费用项目不是部门额度控制","DeptReimCtlImportDataOp_1", "fi-er-opplugin");
            logger.info("费用项目不是部门额度控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }

        // validateNumber returns null on success, so each check stops at the first message.
        validMsg = validateNumber(data, "dept", "bos_org", ResManager.loadKDString("部门", "DeptReimCtlImportDataOp_2", "fi-er-opplugin"));
        if (validMsg != null) {
            return validMsg;
        }
        validMsg = validateNumber(data, "currency", "bd_currency", ResManager.loadKDString("币别", "DeptReimCtlImportDataOp_3", "fi-er-opplugin"));
        if (validMsg != null) {
            return validMsg;
        }
        // recorder keeps the imported month or quarter values in order, with index 0 holding
        // month1 or quarter1, and a null in it marks a period the row left blank. In the yearly
        // branch it stays empty and isUpdatePartOfData stays false, so the later merge is skipped.
        List<Object> recorder = Lists.newArrayListWithExpectedSize(0);
        // 判断是否需要从数据中取数据
        boolean isUpdatePartOfData = false;
        String ctrlMethod = expenseitemEntity.getString("reimburseamountctlmethod");
        if (StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue())) {
            // Under the yearly method, a month1 column marks the monthly template and the row is
            // rejected. Otherwise totalamount must be present and not negative, and it is kept as
            // imported.
            if (data.getData().containsKey("month1")) {
                validMsg = ResManager.loadKDString("此条费用项目为按年控制, 请使用<额度表维护(按年控制)>模板引入", "DeptReimCtlImportDataOp_4", "fi-er-opplugin");
                logger.info("按年控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
                return validMsg;
            }
            String totalamountStr = data.getData().getString("totalamount");
            if (StringUtils.isBlank(totalamountStr)) {
                validMsg = ResManager.loadKDString("总额度不能为空", "DeptReimCtlImportDataOp_21", "fi-er-opplugin");
                return validMsg;
            }
            // A non-numeric total makes the BigDecimal constructor throw NumberFormatException
            // instead of returning a message.
            BigDecimal totalamount = new BigDecimal(totalamountStr);
            if (totalamount.compareTo(BigDecimal.ZERO) < 0) {
                validMsg = ResManager.loadKDString("总额度不能为负数", "DeptReimCtlImportDataOp_5", "fi-er-opplugin");
                return validMsg;
            }
        } else if(StringUtils.equals(ctrlMethod,ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())
                ||StringUtils.equals(ctrlMethod,ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue())) {
            // Any key containing "month" counts as the monthly layout.
            if (data.getData().keySet().stream().noneMatch(key -> key.contains("month"))) {
                validMsg = ResManager.loadKDString("此条费用项目为按月/累积控制, 请使用<额度表维护>模板引入", "DeptReimCtlImportDataOp_6", "fi-er-opplugin");
                logger.info("按月/累积控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
                return validMsg;
            }
            BigDecimal totalamount = BigDecimal.ZERO;
            recorder = new ArrayList<>(12);
            for (int i = 1; i <= 12; i++) {
                Object orimonth = data.getData().get("month" + i);
                recorder.add(orimonth);
                // One blank month is enough to mark the row as a partial update.
                isUpdatePartOfData = isUpdatePartOfData || (orimonth == null);
                totalamount = totalamount.add(orimonth == null ? BigDecimal.ZERO : new BigDecimal(orimonth.toString()));
            }
            // Missing months count as zero here; an overwrite rebuilds the total later from
            // stored values. Example: twelve months of 100 give a totalamount of "1200".
            data.getData().put("totalamount", totalamount.toString());
            for (int i = 1; i <= 12; i++) {
                String name = "month" + i;
                // A missing key defaults to zero and a present null becomes zero on the next line,
                // so only negative values fail. This check runs after totalamount has already been
                // written.
                Object month = data.getData().getOrDefault(name, BigDecimal.ZERO);
                BigDecimal amount = month!=null ? new BigDecimal(month.toString()) : BigDecimal.ZERO;
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    validMsg = String.format("%1$s%2$s", name, ResManager.loadKDString("额度不能为负数", "DeptReimCtlImportDataOp_7", "fi-er-opplugin"));
                    return validMsg;
                }
            }
        }else if(StringUtils.equals(ctrlMethod,ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue())) {
            // Any key containing "quarter" counts as the quarterly layout.
            if (data.getData().keySet().stream().noneMatch(key -> key.contains("quarter"))) {
                validMsg = ResManager.loadKDString("此条费用项目为按季控制, 请使用<额度表维护(按季控制)>模板引入", "DeptReimCtlImportDataOp_8", "fi-er-opplugin");
                logger.info("按季控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
                return validMsg;
            }
            recorder = new ArrayList<>(4);
            BigDecimal totalamount = BigDecimal.ZERO;
            for (int i = 1; i <= 4; i++) {
                // getBigDecimal converts the cell to BigDecimal. A negative quarter ends the loop
                // with a message before it is added.
                BigDecimal orimonth = data.getData().getBigDecimal("quarter" + i);
                recorder.add(orimonth);
                isUpdatePartOfData= isUpdatePartOfData||(orimonth == null);
                if(orimonth !=null && orimonth.compareTo(BigDecimal.ZERO) < 0){
                    validMsg = String.format("%1$s%2$s%3$s", "quarter", i, ResManager.loadKDString("额度不能为负数", "PersonReimCtlImportDataOp_8", "fi-er-opplugin"));
                    return validMsg;
                }
                totalamount = totalamount.add(orimonth == null ? BigDecimal.ZERO : orimonth);
            }
            // Missing quarters count as zero here, as in the monthly case. Example: quarters of
            // 100, 200, 300 and 400 give a totalamount of "1000".
            data.getData().put("totalamount", totalamount.toString());
        }
        // Import option chosen for the whole batch, read from the plugin context.
        String importType = (String) ctx.getOption().get("importtype");

        String dept = getBasedataNumber(data, "dept");
        String currency = getBasedataNumber(data, "currency");
        String dateyear = data.getData().getString("dateyear");
        // The values are joined without separators; for example, dept D1, item E1, currency C1 and
        // year Y1 give "D1E1C1Y1".
        String pk_key = dept + expenseItemNumber + currency + dateyear;
        // 判断当前引入的数据中是否已经有相同的部门+费用项目+币别+年
        if (null != validMap.get(pk_key)) {
            // The message quotes the start index of the first row with this key. This rejection
            // applies in every import mode.
            validMsg = String.format(ResManager.loadKDString("第%1$s行 %2$s年, %3$s部门, 费用项目为%4$s, 币别为%5$s的报销额度数据已存在,不能新增, 请选择覆盖方式导入", "DeptReimCtlImportDataOp_9", "fi-er-opplugin"), validMap.get(pk_key), dateyear, dept, expenseItemNumber, currency);
            return validMsg;
        }
        QFilter dept_filter = new QFilter("number", "=", dept);
        QFilter dept_enable_filter = new QFilter("enable", "=", true);

        // 查询部门
        DynamicObject deptObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{dept_filter, dept_enable_filter});
        ErCommonUtils.getPk(deptObj);
        // 查询公司
        DynamicObject companyObj = OrgServiceHelper.getCompanyBy(ErCommonUtils.getPk(deptObj));
        if (companyObj == null) {
            validMsg = String.format(ResManager.loadKDString("%s部门没有找到其上级公司", "DeptReimCtlImportDataOp_10", "fi-er-opplugin"), dept);
            return validMsg;
        }
        Long companyId = ErCommonUtils.getPk(companyObj);

        // 添加公司字段导入属性
        data.getData().get("dept");
        // The company reference uses importprop number, so it is resolved by number like the other
        // base-data columns.
        JSONObject companyEle = new JSONObject();
        companyEle.put("importprop", "number");
        companyEle.put("number", companyObj.getString("number"));
        companyEle.put("name", companyObj.getLocaleString("name").toString());
        data.getData().put("company", companyEle);

        // 查询费用项目
        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(companyId, true);
        QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", accountOrgId);
        DynamicObject selectedItem = QueryServiceHelper.queryOne("er_expenseitemedit", "id", new QFilter[]{qfilter, QFilter.of("id = ?", expenseitemEntity.getLong("id"))});
        if (selectedItem == null) {
            String msg = ResManager.loadKDString("费用项目:%s不在当前组织使用范围内。", "DeptReimCtlImportDataOp_11", "fi-er-opplugin");
            return String.format(msg, expenseItemNumber);
        }
        // 查询部门+费用项目+币别+年
        QFilter qFilter = QFilter.of("dept.number=? and expenseitem.number=? and currency.number=? and dateyear=? and auditstatus != '2'", dept, expenseItemNumber, currency, dateyear);
        // Finds stored records for the same department, item, currency and year, leaving out
        // auditstatus '2'. The month and quarter columns are read for the partial-update merge.
        DynamicObjectCollection entity = QueryServiceHelper.query("er_dept_reimctl", "id,auditstatus,month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12,quarter1,quarter2,quarter3,quarter4", new QFilter[]{qFilter});
        if (entity != null) {
            // More than one match cannot be resolved to a single record, so the row is rejected
            // whatever the import mode.
            if (entity.size() > 1) {
                validMsg = ResManager.loadKDString("部门+费用项目+币别+年度 查询结果不唯一, 有脏数据, 请先清理脏数据后再导入", "DeptReimCtlImportDataOp_12", "fi-er-opplugin");
                logger.info(String.format("部门(%s)+费用项目(%s)+币别(%s)+年度(%s) 查询结果不唯一, 有脏数据, 查询结果为:%s", dept, expenseItemNumber, currency, dateyear, SerializationUtils.toJsonString(entity)));
                return validMsg;
            } else if (entity.size() == 1) {
                // 选中了新增
                if (StringUtils.equals(importType,NEW)) {
                    // In NEW mode, an existing record blocks the row.
                    String errorMsg = String.format(ResManager.loadKDString("%1$s年, %2$s部门, 费用项目为%3$s, 币别为%4$s的报销额度数据已存在,不能新增, 请选择覆盖方式导入", "DeptReimCtlImportDataOp_13", "fi-er-opplugin"), dateyear, dept, expenseItemNumber, currency);
                    validMsg = errorMsg;
                    // 导入日志
                    logger.info(errorMsg);
                    logger.info(String.format("%1$s%2$s",ResManager.loadKDString("当前引入模式为新增, 但数据库中已经对应的额度数据, 新增失败>>>", "DeptReimCtlImportDataOp_14", "fi-er-opplugin"), SerializationUtils.toJsonString(entity)));
                    return validMsg;
                } else {
                    // Unless the configuration flag allows it, a stored auditstatus of "1",
                    // reported to the user as audited, blocks the overwrite.
                    boolean iscover=ErStdConfig.getIsCoverAuditForReimburseAmount();
                    if(!iscover && "1".equals(entity.get(0).getString("auditstatus"))){
                        String errorMsg = String.format(ResManager.loadKDString("%1$s年, %2$s部门, 费用项目为%3$s, 币别为%4$s的报销额度数据状态为已审核,不允许覆盖, 请反审核后重新引入。","DeptReimCtlImportDataOp_15", "fi-er-opplugin"), dateyear, dept, expenseItemNumber, currency);
                        validMsg = errorMsg;
                        // 导入日志
                        logger.info(errorMsg);
                        return validMsg;
                    }
                    // 覆盖更新情况下 某些月份数或者季度数有值但是有值但保存其他的月数或季度值保持原状
                    if(isUpdatePartOfData){
                        // Fills each blank period from the stored record (zero if that is also
                        // null), converts the given ones to BigDecimal, then totals all of them.
                        // Example: month1 to month11 are imported as 100 and month12 is blank and
                        // stored as 50. The earlier loop gives 1100; here the total becomes 1150.
                        int size=recorder.size();
                        if(size==12){
                            for (int i = 0; i < 12; i++) {
                                if(recorder.get(i)==null){
                                    recorder.set(i,entity.get(0).getBigDecimal("month"+(i+1))==null?BigDecimal.ZERO:entity.get(0).getBigDecimal("month"+(i+1)));
                                }else {
                                    recorder.set(i,new BigDecimal(recorder.get(i).toString()));
                                }
                            }
                        }else if(size==4){
                            for (int i = 0; i < 4; i++) {
                                if(recorder.get(i)==null){
                                    recorder.set(i,entity.get(0).getBigDecimal("quarter"+(i+1))==null?BigDecimal.ZERO:entity.get(0).getBigDecimal("quarter"+(i+1)));
                                }else {
                                    recorder.set(i,new BigDecimal(recorder.get(i).toString()));
                                }
                            }
                        }
                        BigDecimal sum = (BigDecimal) recorder.stream().reduce((a, b) -> ((BigDecimal) a).add((BigDecimal) b)).orElse(BigDecimal.ZERO);
                        // Only the total is written back, here as a BigDecimal rather than a
                        // string; the row's month or quarter fields stay as imported.
                        data.getData().put("totalamount",sum);
                    }
                    // Setting id makes the save overwrite the stored record, since id is the key
                    // field.
                    data.getData().put("id", Long.valueOf(entity.get(0).getLong("id")));
                }
            }
        }
        // The key is recorded only after every check passes, so a rejected row does not block a
        // later row with the same key. With zero stored matches the row carries no id and is saved
        // as a new record.
        validMap.put(pk_key, data.getStartIndex());
        return null;
    }

    /**
     * Looks up an enabled record of entityName by the row's number for fieldName. Returns a
     * message built from showName, or null on success. For bos_org it also requires an
     * organization structure entry for that org whose isfreeze is false, so a frozen department
     * fails with the same not-found message.
     */
    private String validateNumber(ImportBillData data, String fieldName, String entityName, String showName) {
        String validMsg = "";
        String number = data.getData().getJSONObject(fieldName).getString("number");
        QFilter qfNumber = new QFilter("number", "=", number);
        QFilter qfEnable = new QFilter("enable", "=", true);

        DynamicObject DO = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{qfNumber, qfEnable});
        // 判断部门是否封存
        if ("bos_org".equals(entityName) && DO != null) {
            QFilter isFreezeFilter = new QFilter("org", "=", DO.getLong("id")).and("isfreeze", "=", false);
            DO = QueryServiceHelper.queryOne("bos_org_structure", "id", new QFilter[]{isFreezeFilter});
        }
        if (DO == null) {
            validMsg = String.format("%1$s%2$s%3$s", ResManager.loadKDString("此条数据中的", "DeptReimCtlImportDataOp_16", "fi-er-opplugin"), showName, ResManager.loadKDString("编码不存在, 请修改正确后再导入", "DeptReimCtlImportDataOp_17", "fi-er-opplugin"));
            logger.info("此条数据中的" + showName + "编码不存在, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
            return validMsg;
        }
        return null;
    }

    /**
     * Reads the number from the column's nested base-data object; used for the duplicate key and
     * in messages.
     */
    private String getBasedataNumber(ImportBillData data,String fieldName) {
        return data.getData().getJSONObject(fieldName).getString("number");
    }

    /**
     * 导入覆盖方式下拉框项
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // 默认配置为ID
        return Lists.newArrayList(new ComboItem(new LocaleString(
                        ResManager.loadKDString("内码", "DeptReimCtlImportDataOp_18", "fi-er-opplugin")),
                "id"));
    }

    /**
     * 默认覆盖字段
     */
    @Override
    public String getDefaultKeyFields() {
        // id is the key field the save matches on, and it is the value validBillData fills in for
        // overwrites.
        return "id";
    }

    /**
     * 默认锁定项
     */
    @Override
    public List<String> getDefaultLockUIs() {
        // Names the keyfields control in the list of UI items locked by default.
        return Lists.newArrayList("keyfields");
    }
}
