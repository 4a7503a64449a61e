/*
 * Validates imported rows of the expense-sharing rule entry in two passes. The first pass walks
 * the rows in order and collects department, company and project codes. It also resolves each
 * row's share method, which carries over from the previous row when the cell is absent. Under the
 * rate method it range-checks the share rate; under the amount method it checks the share amount
 * and the pending row number. The second pass queries org and project records with the collected
 * codes, subtracts what was found, and flags every row whose code remained, with all errors going
 * into the caller's errorInfo through buildErrorInfo.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ShareEntryExcelDataHandler extends AbstractEntryExcelDataHandler {

    public ShareEntryExcelDataHandler() {
        // Hands the entry key expenseentryentity_rule to the base constructor.
        super("expenseentryentity_rule");
    }

    /**
     * No superclass doConvert is called, so the checks below are all that run for this entry.
     */
    @Override
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo) {
        // 费用承担部门
        int setSize = 32;
        Set<String> orgNums = new HashSet<>(setSize);
        // 费用承担公司
        Set<String> comNums = new HashSet<>(setSize);
        // 项目
        Set<String> projectNums = new HashSet<>(setSize);

        // 遍历费用分摊规则单据体
        String sharemethod = "rate";
        // sharemethod lives outside the loop and starts as rate, so it holds the last explicit
        // method seen; for method cells amount, (absent), avg the effective methods are amount,
        // amount, avg, and a sheet with no method cells validates every row as rate.
        for (Map<String, String> rowData : returnData) {
            // 费用承担部门
            orgNums.add(rowData.get("entrycostdept_orgrule.number"));
            // 费用承担公司
            comNums.add(rowData.get("entrycostcompany_orgrule.number"));
            // 项目
            projectNums.add(rowData.get("std_project_comrule.number"));
            // 分摊比例
            String sharerateStr = rowData.get("sharerate_comrule");
            // 分摊金额
            String shareAmountStr = rowData.get("shareamount_comrule");
            // 分摊方式
            String sharemethodStr = rowData.get("sharemethod");
            // 待摊行号
            String shareWaitRowStr = rowData.get("sharewaitseq_comrule");
            // 对分摊方式需要做特殊映射，未填写时沿用上一行的分摊方式
            if (sharemethodStr != null) {
                // The code value and the localized label are both accepted; any other non-null
                // text, including an empty string, falls through to rate.
                if (StringUtils.equals(sharemethodStr, "avg") || StringUtils.equals(sharemethodStr,
                    ResManager.loadKDString("金额平均", "ShareEntryImportDataHandler_12",
                        "fi-er-formplugin", new Object[0]))) {
                    sharemethodStr = "avg";
                } else if (StringUtils.equals(sharemethodStr, "amount") || StringUtils.equals(
                    sharemethodStr, ResManager.loadKDString("金额分摊",
                        "ShareEntryImportDataHandler_19", "fi-er-formplugin", new Object[0]))) {
                    sharemethodStr = "amount";
                } else {
                    sharemethodStr = "rate";
                }
                sharemethod = sharemethodStr;
            }
            // 根据分摊方式来判断是否需要校验分摊比例
            if (StringUtils.equals(sharemethod, "rate")) {
                // Only rows whose share-rate cell is present are range-checked; an absent rate
                // skips the check, and an empty string becomes 0, which passes the 0 to 100 range.
                if (sharerateStr != null) {
                    // 如果没有填写，则为0
                    if (sharerateStr == null || sharerateStr.isEmpty()) {
                        sharerateStr = "0";
                    }
                    // Because the value starts at zero, a rate that fails to parse yields only the
                    // format error: zero then passes the range test.
                    BigDecimal sharerateAmount = BigDecimal.ZERO;
                    try {
                        sharerateAmount = new BigDecimal(sharerateStr);
                    } catch (Exception e) {
                        // 分摊比例格式有误
                        this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                            ResManager.loadKDString("分摊比例", "ShareEntryExcelDataHandler_6",
                                "fi-er-formplugin", new Object[0]),
                            sharerateStr,
                            ResManager.loadKDString("格式有误, 请修改后重新导入。",
                                "ShareEntryExcelDataHandler_0", "fi-er-formplugin", new Object[0]));
                    }
                    // 分摊比例必须在0至100之间
                    if (sharerateAmount.compareTo(new BigDecimal(100)) > 0
                        || sharerateAmount.compareTo(BigDecimal.ZERO) < 0) {
                        // Both bounds are inclusive: 0 and 100 pass, while 100.5 or -1 fail.
                        this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                            ResManager.loadKDString("分摊比例 ", "ShareEntryExcelDataHandler_8",
                                "fi-er-formplugin", new Object[0]),
                            sharerateStr + "",
                            ResManager.loadKDString("数值范围在0至100。",
                                "ShareEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
                    }
                }
            }
            // 分摊金额校验
            if (StringUtils.equals(sharemethod, "amount")) {
                // An absent amount is reported with the range message, and its value shows as the
                // text null from the string concatenation.
                if (shareAmountStr == null) {
                    // 分摊金额必须大于0
                    this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                        ResManager.loadKDString("分摊金额 ", "ShareEntryExcelDataHandler_10",
                            "fi-er-formplugin", new Object[0]),
                        shareAmountStr + "",
                        ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9",
                            "fi-er-formplugin", new Object[0]));
                } else {
                    // A parse failure leaves zero here, and zero fails the greater-than-zero test,
                    // so a malformed amount such as 12a produces both a format error and a range
                    // error.
                    BigDecimal sharerateAmount = BigDecimal.ZERO;
                    try {
                        sharerateAmount = new BigDecimal(shareAmountStr);
                    } catch (Exception e) {
                        // 分摊金额格式有误
                        this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                            ResManager.loadKDString("分摊金额", "ShareEntryExcelDataHandler_10",
                                "fi-er-formplugin", new Object[0]),
                            shareAmountStr,
                            ResManager.loadKDString("格式有误, 请修改后重新导入。",
                                "ShareEntryExcelDataHandler_0", "fi-er-formplugin", new Object[0]));
                    }
                    // 分摊金额必须大于0
                    if (sharerateAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        // Zero and negative amounts are rejected; 0.01 passes.
                        this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                            ResManager.loadKDString("分摊金额 ", "ShareEntryExcelDataHandler_10",
                                "fi-er-formplugin", new Object[0]),
                            shareAmountStr + "",
                            ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9",
                                "fi-er-formplugin", new Object[0]));
                    }
                }
                // The pending row number is required only under amount; avg and rate rows skip
                // this check and the amount check.
                if (shareWaitRowStr == null) {
                    // 待摊行号必须大于0
                    this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                        ResManager.loadKDString("待摊行号", "ShareEntryExcelDataHandler_11",
                            "fi-er-formplugin", new Object[0]),
                        shareWaitRowStr + "",
                        ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9",
                            "fi-er-formplugin", new Object[0]));
                } else {
                    // Defaulting to 1 means a non-integer such as 2.5 yields only the format
                    // error, because 1 passes the greater-than-zero check.
                    Integer shareWaitRow = 1;
                    try {
                        shareWaitRow = Integer.parseInt(shareWaitRowStr);
                    } catch (Exception e) {
                        // 待摊行号格式有误
                        this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                            ResManager.loadKDString("待摊行号", "ShareEntryExcelDataHandler_11",
                                "fi-er-formplugin", new Object[0]),
                            shareWaitRowStr,
                            ResManager.loadKDString("格式有误, 请修改后重新导入。",
                                "ShareEntryExcelDataHandler_0", "fi-er-formplugin", new Object[0]));
                    }
                    // 待摊行号必须大于0
                    if (shareWaitRow <= 0) {
                        // Parsed values of 0 or below, such as 0 or -3, are rejected here.
                        this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                            ResManager.loadKDString("待摊行号", "ShareEntryExcelDataHandler_11",
                                "fi-er-formplugin", new Object[0]),
                            shareWaitRowStr + "",
                            ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9",
                                "fi-er-formplugin", new Object[0]));
                    }
                }
            }

        }
        // 过滤空数据
        orgNums.remove(null);
        // Blank codes are dropped so they are neither queried nor left over to match rows.
        orgNums.remove("");
        comNums.remove(null);
        comNums.remove("");
        projectNums.remove(null);
        projectNums.remove("");
        // 部门为行政组织，公司为业务组织结构
        QFilter orgFilter = new QFilter("view", "=", 1);
        // Departments are looked up in bos_adminorg_structure under view 1. Companies are looked
        // up in bos_org_structure under view 10 and must also have org.fisaccounting true. Both
        // lookups exclude frozen records.
        orgFilter.and("isfreeze", "=", false);
        orgFilter.and("org.number", "in", orgNums);
        QFilter comFilter = new QFilter("view", "=", 10);
        comFilter.and("isfreeze", "=", false);
        // 只取核算组织
        comFilter.and("org.fisaccounting", "=", true);
        // The code filter is applied to org.number, the org's own code, because these records are
        // structure entries rather than the organizations themselves.
        comFilter.and("org.number", "in", comNums);
        // 部门组织
        Map<Object, DynamicObject> orgDyms = BusinessDataServiceHelper.loadFromCache(
            "bos_adminorg_structure", "id,org.number", new QFilter[] {orgFilter});
        // 费用承担公司
        Map<Object, DynamicObject> comDyms = BusinessDataServiceHelper.loadFromCache(
            "bos_org_structure", "id,org.number", new QFilter[] {comFilter});
        // 项目
        Map<Object, DynamicObject> projectDyms = BusinessDataServiceHelper.loadFromCache(
            "bd_project", "id, number",
            new QFilter[] { new QFilter("number", "in", projectNums),
                new QFilter("enable", "=", true) });

        // Org results are matched on org.number, the property selected above, while projects are
        // matched on number; what remains is any code with no record that passes its filters.
        for (DynamicObject orgDym : orgDyms.values()) {
            orgNums.remove(orgDym.getString("org.number"));
        }
        for (DynamicObject comDym : comDyms.values()) {
            comNums.remove(comDym.getString("org.number"));
        }
        for (DynamicObject projectDym : projectDyms.values()) {
            projectNums.remove(projectDym.getString("number"));
        }
        // 如果数据还存在，说明数据在系统中不存在或不可用，则提示错误
        returnData.forEach(rowData -> {
            // Each row is tested against all three leftover sets independently, so one row can
            // collect up to three errors here on top of any from the first pass.
            if (orgNums.contains(rowData.get("entrycostdept_orgrule.number"))) {
                // 费用承担部门在系统中不存在或已封存
                this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                    ResManager.loadKDString("费用承担部门", "ShareEntryExcelDataHandler_1",
                        "fi-er-formplugin", new Object[0]),
                    rowData.get("entrycostdept_orgrule.number"),
                    ResManager.loadKDString("在系统中不存在或已封存!", "ShareEntryExcelDataHandler_2",
                        "fi-er-formplugin", new Object[0]));
            }
            if (comNums.contains(rowData.get("entrycostcompany_orgrule.number"))) {
                // 费用承担公司在系统中不存在或已封存
                this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                    ResManager.loadKDString("费用承担公司", "ShareEntryExcelDataHandler_3",
                        "fi-er-formplugin", new Object[0]),
                    rowData.get("entrycostcompany_orgrule.number"),
                    ResManager.loadKDString("在系统中不存在或已封存!", "ShareEntryExcelDataHandler_2",
                        "fi-er-formplugin", new Object[0]));
            }
            // Projects must be enabled, and their message reads not available rather than sealed,
            // unlike the two org checks.
            if (projectNums.contains(rowData.get("std_project_comrule.number"))) {
                // 项目在系统中不存在或不可用
                this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                    ResManager.loadKDString("项目", "ShareEntryExcelDataHandler_5",
                        "fi-er-formplugin", new Object[0]),
                    rowData.get("std_project_comrule.number"),
                    ResManager.loadKDString("在系统中不存在或不可用!", "ShareEntryExcelDataHandler_4",
                        "fi-er-formplugin", new Object[0]));
            }
        });
    }

}
