/*
 * Batch import plugin for department quota relation data: before saving, it validates every
 * imported expense item and every department code, then fills in organization structure references
 * on each relation entry row. Validation runs in two passes that each stop at the first problem,
 * log it against a row and mark the logger failed. The expense item pass runs first, and the
 * organization pass runs only if it succeeds. When both pass, each deptrelation row gets
 * reimdeptstruct and deptstruct objects that point by id to the structure record in the org view
 * configured on the matching field; when either fails, the base save receives an empty list.
 */
package kd.fi.er.opplugin.web.reimctl.deptrelation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.Er;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 本插件用于部门额度归口导入数据时，解析出额度归口部门和部门的组织结构，并赋值给引入数据的相关字段
 * </p>
 */
public class ReimCtlDeptRelationExcelImport extends BatchImportPlugin {

    @Override
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Starts empty, so a failed verification hands nothing to super.save.
        List<ImportBillData> afterFilterRowDatas = Lists.newArrayListWithExpectedSize(rowdatas.size());

        if (UnifiedVerification(rowdatas, logger)) {
            for (ImportBillData rowData : rowdatas) {
                afterFilterRowDatas.add(rowData);
                JSONArray deptRelationEntryRows = rowData.getData().getJSONArray("deptrelation");

                for (int rowIndex = 0; rowIndex < deptRelationEntryRows.size(); rowIndex++) {
                    JSONObject row = deptRelationEntryRows.getJSONObject(rowIndex);

                    // Each entry row's reimdept object is read into ImportBasedata, and only its
                    // number is used to look up the structure.
                    ImportBasedata reimDept = row.getObject("reimdept", ImportBasedata.class);
                    if (StringUtils.isNotBlank(reimDept.getNumber())) {
                        // When getOrgStructureDO returns null, reimdeptstruct is left unset and
                        // the row is still passed on to the base save.
                        DynamicObject reimDeptStructureDO = getOrgStructureDO("reimdept", reimDept.getNumber());
                        if (reimDeptStructureDO != null) {
                            JSONObject reimDeptStructure = new JSONObject();
                            // Built in the same importprop-plus-key shape as ImportBasedata, with
                            // id as the matching key, so the reference is given by the structure
                            // record's primary key.
                            reimDeptStructure.put("importprop", "id");
                            reimDeptStructure.put("id", reimDeptStructureDO.getPkValue());
                            row.put("reimdeptstruct", reimDeptStructure);
                        }
                    }

                    ImportBasedata dept = row.getObject("dept", ImportBasedata.class);
                    if (StringUtils.isNotBlank(dept.getNumber())) {
                        DynamicObject deptStructureDO = getOrgStructureDO("dept", dept.getNumber());
                        if (deptStructureDO != null) {
                            JSONObject reimDeptStructure = new JSONObject();
                            reimDeptStructure.put("importprop", "id");
                            reimDeptStructure.put("id", deptStructureDO.getPkValue());
                            row.put("deptstruct", reimDeptStructure);
                        }
                    }
                }
            }
        }
        return super.save(afterFilterRowDatas, logger);
    }

    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 统一校验项，布尔值为false表面不通过
     */
    private boolean UnifiedVerification(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The && short-circuit keeps the organization queries from running once an expense item
        // has already failed.
        return validateAllExpItem(rowdatas, logger) &&
                validateAllOrg(rowdatas, logger);
    }

    // 校验所有组织编码是否为空、是否存在、是否被封存
    private boolean validateAllOrg(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Keyed by each entry row's rowNum and holding the pair of reimdept number and dept number
        // for that row, so unmatchOrg can later find the row that uses a rejected number.
        Map<Integer, Tuple<String, String>> importIndexAndReimdeptNum = new HashMap<>(rowdatas.size());
        Set<String> orgNumbers = new HashSet<>(rowdatas.size());
        for (ImportBillData rowdata : rowdatas) {
            JSONArray deptrelation = ((JSONArray) rowdata.getData().get("deptrelation"));
            for (int i = 0; i < deptrelation.size(); i++) {
                JSONObject deptrelationRow = ((JSONObject) deptrelation.get(i));
                int rowIndex = deptrelationRow.getInteger("rowNum");

                String deptNum = deptrelationRow.getJSONObject("dept").getString("number");
                // The first row with an empty dept or reimdept number ends the whole pass, before
                // any database query.
                if (deptNum == null || deptNum.isEmpty()) {
                    return assertFalse(logger, rowIndex, ResManager.loadKDString("部门编码为空，不允许引入。", "ReimCtlDeptRelationExcelImport_8", "fi-er-opplugin", new Object[0]));
                }

                String reimdeptNum = deptrelationRow.getJSONObject("reimdept").getString("number");
                if (reimdeptNum == null || reimdeptNum.isEmpty()) {
                    return assertFalse(logger, rowIndex, ResManager.loadKDString("额度归口部门编码为空，不允许引入。", "ReimCtlDeptRelationExcelImport_7", "fi-er-opplugin", new Object[0]));
                }

                // 因为关联对象这里配的是编码，下面要通过编码加载相应数据，所以收集所有组织编码
                orgNumbers.add(deptNum);
                orgNumbers.add(reimdeptNum);

                importIndexAndReimdeptNum.put(rowIndex, new Tuple<>(reimdeptNum, deptNum));
            }
        }

        DynamicObjectCollection bos_orgs = QueryServiceHelper.query("bos_org", "id,number",
                new QFilter[]{new QFilter("number", "in", orgNumbers)});
        // Fewer org rows than distinct numbers means some numbers are unknown. With numbers A, B
        // and C and only A and B found, removeIf leaves just C, and unmatchOrg reports the first
        // row, in map iteration order, that uses C.
        if (bos_orgs.size() < orgNumbers.size()) {
            orgNumbers.removeIf(e -> bos_orgs.stream().anyMatch(org -> org.getString("number").equals(e)));
            return unmatchOrg(logger, orgNumbers, importIndexAndReimdeptNum,
                    ResManager.loadKDString("编码为：%1$s未找到相应的组织，请修改后重新引入。",
                            "ReimCtlDeptRelationExcelImport_5", "fi-er-opplugin", new Object[0]));
        }

        // Keyed by org id with the number as value; if one id appears twice, the first number is
        // kept.
        Map<Long, String> orgNumAndPk = bos_orgs.stream()
                .collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getString("number"), (a, b) -> a));

        // 校验组织是否被冻结
        List<Long> unfreezeOrg = BusinessDataServiceHelper.loadFromCache("bos_adminorg_structure",
                new QFilter[]{
                        new QFilter("org", "in", orgNumAndPk.keySet()),
                        new QFilter("view.number", "=", "01"),
                        new QFilter("isfreeze", "=", Boolean.FALSE)}).values().stream().map(org -> ErCommonUtils.getPk(org.getDynamicObject("org"))).collect(Collectors.toList());

        // 筛选出被冻结的组织编码
        orgNumAndPk.entrySet().removeIf(next -> unfreezeOrg.contains(next.getKey()));

        // After every org with an unfrozen structure record in view 01 is removed, the map holds
        // the orgs that are frozen there or have no such record in that view, and any row using
        // one of their numbers fails.
        return unmatchOrg(logger, orgNumAndPk.values(), importIndexAndReimdeptNum,
                ResManager.loadKDString("编码为：%1$s 的组织已被封存，请修改后重新引入。",
                        "ReimCtlDeptRelationExcelImport_6", "fi-er-opplugin", new Object[0]));

    }

    // 比较组织是否匹配，比较集合与组织编码集合是否有交集，若有则返回false
    private boolean unmatchOrg(ImportLogger logger, Collection<String> compareSet,
                               Map<Integer, Tuple<String, String>> comparedMap, String msg) {
        // Walks the relation rows and fails on the first whose reimdept or dept number is in
        // compareSet; the offending numbers go into the %1$s slot of msg through
        // intersection.toString(), and an empty compareSet always returns true.
        Set<Map.Entry<Integer, Tuple<String, String>>> entries = comparedMap.entrySet();
        for (Map.Entry<Integer, Tuple<String, String>> entry : entries) {
            Integer index = entry.getKey();
            Tuple<String, String> reimdeptAnddept = comparedMap.get(index);

            Collection<String> intersection = CollectionUtils.intersection(compareSet,
                    new HashSet<>(Arrays.asList(reimdeptAnddept.item1, reimdeptAnddept.item2)));
            if (!intersection.isEmpty()) {
                return assertFalse(logger, index, String.format(msg, intersection.toString()));
            }
        }
        return true;
    }

    // 校验所有费用项目是否启用、管控方式是否是部门额度控制、是否存在、是否已被使用
    private boolean validateAllExpItem(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Maps each expense item number to the start index of the import row that carries it; if
        // two rows carry the same number, the later row's index replaces the earlier one.
        Map<String, Integer> importExpNumAndIndex = new HashMap<>();
        for (ImportBillData rowData : rowdatas) {
            int index = rowData.getStartIndex();
            Map<String, Object> expItemMap = (Map<String, Object>) rowData.getData().get("expenseitems");
            // 此处可能导入了多个费用项目编码，格式为"费用项目编码1,费用项目编码2"
            String[] expItemNumbers = ((String) expItemMap.get("number")).split(",");
            for (String expItemNumber : expItemNumbers) {
                importExpNumAndIndex.put(expItemNumber, index);
            }
        }

        DynamicObjectCollection exsitExpItemDOs = QueryServiceHelper.query("er_expenseitemedit",
                "id,number, enable, isreimburseamountctl", new QFilter[]{new QFilter("number", "in", importExpNumAndIndex.keySet())});

        Map<Long, String> exsitExpPkAndNum = new HashMap<>();
        for (DynamicObject expItem : exsitExpItemDOs) {
            String expNumber = expItem.getString("number");
            Long expPk = expItem.getLong("id");
            // Checks run in query result order and stop at the first disabled item, or at the
            // first item whose isreimburseamountctl is not 2, logging against that item's import
            // row.
            if (!expItem.getBoolean("enable")) {
                return assertFalse(logger, importExpNumAndIndex.get(expNumber),
                        ResManager.loadKDString("该费用项目未启用", "ReimCtlDeptRelationExcelImport_2", "fi-er-opplugin", new Object[0]));
            }
            if (!StringUtils.equals(expItem.getString("isreimburseamountctl"), "2")) {
                return assertFalse(logger, importExpNumAndIndex.get(expNumber),
                        ResManager.loadKDString("该费用项目不是采用部门额度控制", "ReimCtlDeptRelationExcelImport_3", "fi-er-opplugin", new Object[0]));
            }
            exsitExpPkAndNum.put(expPk, expNumber);
        }

        // 校验费用项目是否存在
        Collection<String> disjunctionColl = CollectionUtils.disjunction(importExpNumAndIndex.keySet(), exsitExpPkAndNum.values());
        for (String disjunction : disjunctionColl) {
            return assertFalse(logger, importExpNumAndIndex.get(disjunction),
                    ResManager.loadKDString("费用项目编码在系统中查不到对应的数据", "ReimCtlDeptRelationExcelImport_1", "fi-er-opplugin", new Object[0]));
        }

        // 查询这些费用项目是否被使用
        String sql = String.format("select fbasedataid from t_er_reimctl_expenseitems where fbasedataid in (%s)", Er.join(exsitExpPkAndNum.keySet(), ","));
        Map<Integer, Set<String>> usedItemNumbers = DB.query(DBRoute.of("er"), sql, rs -> {
            // Groups the used numbers by import row index; a new set is created when a row has
            // none yet, so several used numbers on one row end up together.
            Map<Integer, Set<String>> usedItemNumber = new HashMap<>(exsitExpPkAndNum.size());
            while (rs.next()) {
                Long fbasedataid = rs.getLong("fbasedataid");
                String expNumber = exsitExpPkAndNum.get(fbasedataid);
                if (expNumber != null) {
                    Integer index = importExpNumAndIndex.get(expNumber);
                    Set<String> expItems = usedItemNumber.get(index);
                    if (expItems == null || expItems.isEmpty()) {
                        expItems = new HashSet<>();
                    }
                    expItems.add(expNumber);
                    usedItemNumber.put(index, expItems);
                }
            }
            return usedItemNumber;
        });
        if (!usedItemNumbers.isEmpty()) {
            // Sorting the row indexes reports the lowest row that contains a used item, with every
            // used number of that row in the message.
            List<Integer> rowIndexs = usedItemNumbers.keySet().stream().sorted().collect(Collectors.toList());
            return assertFalse(logger, rowIndexs.get(0), String.format(ResManager.loadKDString("该费用项目%s已被使用。请重新选择。", "ReimCtlDeptRelationExcelImport_9", "fi-er-opplugin", new Object[0]), usedItemNumbers.get(rowIndexs.get(0))));
        }

        return true;
    }

    /**
     * Logs msg against the row, marks the logger failed and returns false, so the validators can
     * return its result directly.
     */
    private boolean assertFalse(ImportLogger logger, int rowIndex, String msg) {
        logger.log(rowIndex, msg);
        logger.fail();
        return false;
    }

    /**
     * expenseitem is given as the default key field and, below, as the only override field option.
     */
    public String getDefaultKeyFields() {
        return "expenseitem";
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return Lists.newArrayList(
                new ComboItem(new LocaleString(ResManager.loadKDString("费用项目", "ReimCtlDeptRelationExcelImport_4", "fi-er-opplugin", new Object[0])), "expenseitem")
        );
    }


    private DynamicObject getOrgStructureDO(String orgFieldName, String orgNumber) {
        // Reads the org view scheme configured on the given field of the deptrelation entry in the
        // er_reimctldept_relation metadata, so reimdept and dept can each resolve in their own
        // view.
        OrgProp reimDeptProp = (OrgProp) MetadataServiceHelper.getDataEntityType("er_reimctldept_relation")
                .getAllEntities().get("deptrelation").getProperty(orgFieldName);
        String orgViewId = reimDeptProp.getOrgViewScheme().getId();
        DynamicObject orgDO = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number",
                new QFilter[]{QFilter.of("number=?", orgNumber)});
        // An unknown number yields null, which save treats as leaving the structure field unset.
        if (orgDO == null) {
            return null;
        }
        // Looks up the structure record of that org in the field's view; the result is passed
        // straight back to save.
        return OrgServiceHelper
                .getBosOrgStructureDO((Long) orgDO.getPkValue(), Long.valueOf(orgViewId));
    }

    /**
     * 基础资料数据实体类
     */
    public static class ImportBasedata {
        // 匹配的key
        private String importprop;
        // 唯一编码
        private String number;

        public ImportBasedata(String importprop, String number) {
            this.importprop = importprop;
            this.number = number;
        }

        public String getImportprop() {
            return importprop;
        }

        public void setImportprop(String importprop) {
            this.importprop = importprop;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        /**
         * Round-trips through a JSON string, so the result holds the importprop and number values
         * under keys taken from their getters.
         */
        public JSONObject toJSONObject() {
            return JSON.parseObject(JSON.toJSONString(this));
        }
    }
}
