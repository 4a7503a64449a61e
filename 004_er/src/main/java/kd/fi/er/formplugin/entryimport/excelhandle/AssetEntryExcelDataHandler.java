/*
 * Validates the measure unit and currency numbers of imported asset rows in three passes. It
 * collects the distinct non-blank numbers from every row, looks them up among enabled records,
 * then reports per row each number the lookup did not return. The rows themselves are not changed.
 * Findings go only to errorInfo, one line per bad cell, through buildErrorInfo.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks imported asset rows: the measure unit and the currency must exist and be enabled.
 */
public class AssetEntryExcelDataHandler extends AbstractEntryExcelDataHandler {

    /**
     * Column keys of the imported row maps; each value is the number typed into that cell.
     */
    private static final String UNIT = "asset_unit.number";
    private static final String CURRENCY = "assetcurrency.number";

    public AssetEntryExcelDataHandler() {
        super("assetentry");
    }

    @Override
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo) {
        // Collecting into sets keeps the lookups to one query per type even when rows repeat a
        // number; for example, ten rows sharing one unit number put a single entry in unitNums.
        Set<String> unitNums = new HashSet<>(16);
        Set<String> currencyNums = new HashSet<>(16);
        for (Map<String, String> rowData : returnData) {
            if (StringUtils.isNotBlank(rowData.get(UNIT))) {
                unitNums.add(rowData.get(UNIT));
            }
            if (StringUtils.isNotBlank(rowData.get(CURRENCY))) {
                currencyNums.add(rowData.get(CURRENCY));
            }
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // What is left in the sets after the lookups is not in the system or disabled.
        Map<Object, DynamicObject> unitDyms = BusinessDataServiceHelper.loadFromCache("bd_measureunits", "id, number",
                new QFilter[]{new QFilter("number", "in", unitNums), enableFilter});
        for (DynamicObject unitDym : unitDyms.values()) {
            unitNums.remove(unitDym.getString("number"));
        }
        Map<Object, DynamicObject> currencyDyms = BusinessDataServiceHelper.loadFromCache("bd_currency", "id, number",
                new QFilter[]{new QFilter("number", "in", currencyNums), enableFilter});
        for (DynamicObject currencyDym : currencyDyms.values()) {
            currencyNums.remove(currencyDym.getString("number"));
        }
        // One message text is reused for both columns.
        String notExist = ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7", "fi-er-formplugin");
        // A row with a blank or absent cell is never reported, because blank numbers never entered
        // the sets. A row with both a bad unit and a bad currency gets two error lines.
        for (Map<String, String> rowData : returnData) {
            if (unitNums.contains(rowData.get(UNIT))) {
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("计量单位", "ExpenseEntryExcelDataHandler_14",
                        "fi-er-formplugin"), rowData.get(UNIT), notExist);
            }
            if (currencyNums.contains(rowData.get(CURRENCY))) {
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("币别", "ExpenseEntryExcelDataHandler_8",
                        "fi-er-formplugin"), rowData.get(CURRENCY), notExist);
            }
        }
    }
}
