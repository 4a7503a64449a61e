/*
 * Validates the rows of an imported expense entry sheet: the tax amount cells must parse as
 * decimals, and seven reference columns must name existing records. One pass over the rows
 * collects the distinct values of each reference column and reports tax format errors; blank
 * values are then dropped from the sets. Each set is queried once against its master data with its
 * own filters, and found numbers are removed. A final pass then appends an error to errorInfo for
 * every cell whose value is still in its set. Rows are only reported, never rewritten.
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

public class ExpenseEntryExcelDataHandler extends AbstractEntryExcelDataHandler {
    public ExpenseEntryExcelDataHandler() {
        super("expenseentryentity");
    }

    @Override
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo) {
        // This is only an initial capacity for the seven sets; they grow past 32 as needed.
        int setSize = 32;
        Set<String> costdeptNums = new HashSet<>(setSize);
        Set<String> costCompanyNums = new HashSet<>(setSize);
        Set<String> expItemNums = new HashSet<>(setSize);
        Set<String> currencyNums = new HashSet<>(setSize);
        Set<String> reimburserNums = new HashSet<>(setSize);
        Set<String> projectNums = new HashSet<>(setSize);
        Set<String> applyProjectNums = new HashSet<>(setSize);
        // Tax format errors are written during this first loop and lookup errors in the last pass,
        // so errorInfo lists every tax error before any unknown reference.
        for (Map<String, String> rowData : returnData) {
            costdeptNums.add(rowData.get("entrycostdept.number"));
            costCompanyNums.add(rowData.get("entrycostcompany.number"));
            expItemNums.add(rowData.get("expenseitem.number"));
            currencyNums.add(rowData.get("entrycurrency.number"));
            reimburserNums.add(rowData.get("reimburser.number"));
            projectNums.add(rowData.get("project.number"));
            applyProjectNums.add(rowData.get("std_project.number"));

            String deductibleTaxStr = rowData.get("deductibletax");
            String taxAmountStr = rowData.get("taxamount");
            // The check runs when either tax column is present in the row map. A missing or empty
            // counterpart is read as "0", so deductibletax "1.5" with no taxamount parses both
            // values and reports nothing.
            if ((deductibleTaxStr != null) || (taxAmountStr != null)) {
                if ((deductibleTaxStr == null) || (deductibleTaxStr.isEmpty())) {
                    deductibleTaxStr = "0";
                }
                if ((taxAmountStr == null) || (taxAmountStr.isEmpty())) {
                    taxAmountStr = "0";
                }
                BigDecimal deductibleTaxAmount = BigDecimal.ZERO;
                BigDecimal taxAmount = BigDecimal.ZERO;
                // A failed parse only appends an error naming the row and the raw text; the row is
                // kept and the later checks still run on it.
                try { deductibleTaxAmount = new BigDecimal(deductibleTaxStr); } catch (Exception e) {
                    buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("可抵扣税额 ", "ExpenseEntryExcelDataHandler_0", "fi-er-formplugin", new Object[0]), deductibleTaxStr, ResManager.loadKDString("格式有误, 请修改后重新导入", "ExpenseEntryExcelDataHandler_1", "fi-er-formplugin", new Object[0]));
                }
                try { taxAmount = new BigDecimal(taxAmountStr); } catch (Exception e) {
                    buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("税额 ", "ExpenseEntryExcelDataHandler_2", "fi-er-formplugin", new Object[0]), taxAmountStr, ResManager.loadKDString("格式有误, 请修改后重新导入", "ExpenseEntryExcelDataHandler_1", "fi-er-formplugin", new Object[0]));
                }
            }
        }
        // Dropping null and "" keeps blank cells out of the queries and means they can never match
        // in the final pass, so an empty reference cell raises no error.
        costdeptNums.remove(null);
        costdeptNums.remove("");
        costCompanyNums.remove(null);
        costCompanyNums.remove("");
        expItemNums.remove(null);
        expItemNums.remove("");
        currencyNums.remove(null);
        currencyNums.remove("");
        reimburserNums.remove(null);
        reimburserNums.remove("");
        projectNums.remove(null);
        projectNums.remove("");
        applyProjectNums.remove(null);
        applyProjectNums.remove("");

        // Departments are looked up through the org structure with view value 1 and not frozen,
        // and matched by org.number, which is what gets removed from costdeptNums below.
        QFilter orgFilter = new QFilter("view", "=", Integer.valueOf(1));
        orgFilter.and("isfreeze", "=", Boolean.valueOf(false));
        orgFilter.and("org.number", "in", costdeptNums);
        Map<Object, DynamicObject> costdeptDyms = BusinessDataServiceHelper.loadFromCache("bos_adminorg_structure", "id,org.number", new QFilter[] { orgFilter });
        // A company must sit in a structure with view value 10, that structure must not be frozen
        // and must mark it as a leaf, and the company must be enabled; missing any of these makes
        // it count as unknown.
        QFilter companyFilter = new QFilter("structure.view", "=", Integer.valueOf(10));
        companyFilter.and("structure.isfreeze", "=", Boolean.valueOf(false));
        companyFilter.and("structure.isleaf", "=", Boolean.valueOf(true));
        companyFilter.and("enable", "=", Boolean.valueOf(true));
        companyFilter.and("number", "in", costCompanyNums);
        Map<Object, DynamicObject> costcompanyDyms = BusinessDataServiceHelper.loadFromCache("bos_org", "id,number", new QFilter[] { companyFilter });
        // Expense items must be enabled leaf items, so an existing non-leaf item is reported as
        // not found.
        Map<Object, DynamicObject> expDyms = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "id, number, isleaf", new QFilter[] {
                new QFilter("number", "in", expItemNums), new QFilter("enable", "=", Boolean.valueOf(true)), new QFilter("isleaf", "=", Boolean.valueOf(true)) });
        Map<Object, DynamicObject> cuDyms = BusinessDataServiceHelper.loadFromCache("bd_currency", "id, number", new QFilter[] {
                new QFilter("number", "in", currencyNums), new QFilter("enable", "=", Boolean.valueOf(true)) });
        // Users and the project column are matched on number alone, with no enable filter.
        // std_project also requires the project to be enabled, so a disabled project passes in one
        // column and fails in the other.
        Map<Object, DynamicObject> reimDyms = BusinessDataServiceHelper.loadFromCache("bos_user", "id, number", new QFilter[] {
                new QFilter("number", "in", reimburserNums) });
        Map<Object, DynamicObject> projectDyms = BusinessDataServiceHelper.loadFromCache("bd_project", "id, number", new QFilter[] {
                new QFilter("number", "in", projectNums) });
        Map<Object, DynamicObject> applyProjectDyms = BusinessDataServiceHelper.loadFromCache("bd_project", "id, number", new QFilter[] {
                new QFilter("number", "in", applyProjectNums), new QFilter("enable", "=", Boolean.valueOf(true)) });
        // Each loop strips the numbers that were found, leaving only unknown values: expense items
        // {"A","B"} with only A returned becomes {"B"}.
        for (DynamicObject deptDym : costdeptDyms.values())
            costdeptNums.remove(deptDym.getString("org.number"));
        for (DynamicObject companyDym : costcompanyDyms.values())
            costCompanyNums.remove(companyDym.getString("number"));
        for (DynamicObject expDym : expDyms.values())
            expItemNums.remove(expDym.getString("number"));
        for (DynamicObject cuDym : cuDyms.values())
            currencyNums.remove(cuDym.getString("number"));
        for (DynamicObject reimDym : reimDyms.values())
            reimburserNums.remove(reimDym.getString("number"));
        for (DynamicObject projectDym : projectDyms.values())
            projectNums.remove(projectDym.getString("number"));
        for (DynamicObject applyProjectDym : applyProjectDyms.values())
            applyProjectNums.remove(applyProjectDym.getString("number"));
        // Each row is checked against every set on its own, so one row can collect several errors.
        returnData.forEach(rowData -> {
            if (costdeptNums.contains(rowData.get("entrycostdept.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("费用承担部门", "ExpenseEntryExcelDataHandler_4", "fi-er-formplugin", new Object[0]), rowData.get("entrycostdept.number"), ResManager.loadKDString("在系统中不存在或已封存。", "ExpenseEntryExcelDataHandler_5", "fi-er-formplugin", new Object[0]));
            if (costCompanyNums.contains(rowData.get("entrycostcompany.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("费用承担公司", "ExpenseEntryExcelDataHandler_16", "fi-er-formplugin", new Object[0]), rowData.get("entrycostcompany.number"), ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            if (expItemNums.contains(rowData.get("expenseitem.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("费用项目", "ExpenseEntryExcelDataHandler_6", "fi-er-formplugin", new Object[0]), rowData.get("expenseitem.number"), ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            if (currencyNums.contains(rowData.get("entrycurrency.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("币别", "ExpenseEntryExcelDataHandler_8", "fi-er-formplugin", new Object[0]), rowData.get("entrycurrency.number"), ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            if (reimburserNums.contains(rowData.get("reimburser.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("报销人", "ExpenseEntryExcelDataHandler_9", "fi-er-formplugin", new Object[0]), rowData.get("reimburser.number"), ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            if (projectNums.contains(rowData.get("project.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("项目", "ExpenseEntryExcelDataHandler_10", "fi-er-formplugin", new Object[0]), rowData.get("project.number"), ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
            // Uses the same label as the project column, so the two errors differ only in the
            // value shown.
            if (applyProjectNums.contains(rowData.get("std_project.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("项目", "ExpenseEntryExcelDataHandler_10", "fi-er-formplugin", new Object[0]), rowData.get("std_project.number"), ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin", new Object[0]));
        });
    }
}
