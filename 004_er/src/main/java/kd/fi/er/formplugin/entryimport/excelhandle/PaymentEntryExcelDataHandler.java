/*
 * Validates imported payment-entry rows by checking that five reference codes on each row resolve
 * to enabled master records, after the superclass conversion has run. The method gathers the
 * distinct codes of each kind from all rows and drops blanks. It loads the matching enabled
 * records with one cached query per kind, then subtracts every number returned, so each set ends
 * up holding only codes that matched nothing. A final pass over the rows appends an error to the
 * shared errorInfo builder through the inherited buildErrorInfo, once for each row and field whose
 * code is among the leftovers.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Only doConvert is overridden: it runs ExpenseEntryExcelDataHandler's conversion first and then
 * adds the lookup checks for the payment-specific columns.
 */
public class PaymentEntryExcelDataHandler extends ExpenseEntryExcelDataHandler {

    private static final Log logger = LogFactory.getLog(PaymentEntryExcelDataHandler.class);

    // 在ExpenseEntryExcelDataHandler的基础上, 需要过滤字段对应数据属性字段
    @Override
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo) {
        // 调用父方法公共字段返回补充字段
        super.doConvert(returnData, errorInfo);
        // 付款类型编码
        int setSize = 32;
        // Sets remove duplicates, so each distinct code is queried once however many rows repeat
        // it; 32 is only the starting capacity and the sets grow past it.
        Set<String> paymentTypeNums = new HashSet<>(setSize);
        // 成本中心编码
        Set<String> entryCostCenterNums = new HashSet<>(setSize);
        // 物料编码
        Set<String> entryProductTypeNums = new HashSet<>(setSize);
        // 计量单位编码
        Set<String> assetUnitNums = new HashSet<>(setSize);
        // 发票类型编码
        Set<String> invoiceTypeNums = new HashSet<>(setSize);
        // 遍历导入行
        for (Map<String, String> rowData : returnData) {
            // A column missing from a row's map, or a blank cell, puts null or an empty string
            // into the set; both are removed before querying.
            paymentTypeNums.add(rowData.get("paymenttypeid.number"));
            entryCostCenterNums.add(rowData.get("entrycostcenter.number"));
            entryProductTypeNums.add(rowData.get("entryproducttype.number"));
            assetUnitNums.add(rowData.get("assetunit.number"));
            invoiceTypeNums.add(rowData.get("invoicetype.number"));
        }
        // Blanks are dropped so they are neither sent in the IN filter nor left over to match
        // rows, so a row with no code in a column raises no error for that column.
        paymentTypeNums.remove(null);
        paymentTypeNums.remove("");
        entryCostCenterNums.remove(null);
        entryCostCenterNums.remove("");
        entryProductTypeNums.remove(null);
        entryProductTypeNums.remove("");
        assetUnitNums.remove(null);
        assetUnitNums.remove("");
        invoiceTypeNums.remove(null);
        invoiceTypeNums.remove("");
        // 根据现有的数据做差，将不在这边的数据抽取出来
        // 付款类型
        Map<Object, DynamicObject> paymentTypeDyms = BusinessDataServiceHelper.loadFromCache(
            "cas_paymentbilltype", "id, number", new QFilter[] {
                new QFilter("number", "in", paymentTypeNums),
                new QFilter("enable", "=", true) });
        // 成本中心
        Map<Object, DynamicObject> entryCostCenterDyms = BusinessDataServiceHelper.loadFromCache(
            "bos_costcenter", "id, number",
            new QFilter[] {
                new QFilter("number", "in", entryCostCenterNums),
                new QFilter("enable", "=", true) });
        // 物料
        Map<Object, DynamicObject> entryProductTypeDyms = BusinessDataServiceHelper.loadFromCache(
            "bd_material", "id, number",
            new QFilter[] { new QFilter("number", "in", entryProductTypeNums),
                new QFilter("enable", "=", true), new QFilter("status", "=", "C") });
        // 计量单位
        Map<Object, DynamicObject> assetUnitDyms = BusinessDataServiceHelper.loadFromCache(
            "bd_measureunits", "id, number", new QFilter[] {
                new QFilter("number", "in", assetUnitNums),
                new QFilter("enable", "=", true) });
        // 发票类型
        Map<Object, DynamicObject> invoiceTypeDyms = BusinessDataServiceHelper.loadFromCache(
            "er_invoicetype", "id, number", new QFilter[] {
                new QFilter("number", "in", invoiceTypeNums),
                new QFilter("enable", "=", true) });

        // Subtracting each returned number leaves only the unmatched codes; for example, if rows
        // cite P1, P2 and P2 and only P1 comes back, the set ends as {P2} and both rows citing P2
        // are flagged.
        for (DynamicObject paymentTypeDym : paymentTypeDyms.values()) {
            paymentTypeNums.remove(paymentTypeDym.getString("number"));
        }
        for (DynamicObject entryCostCenterDym : entryCostCenterDyms.values()) {
            entryCostCenterNums.remove(entryCostCenterDym.getString("number"));
        }
        for (DynamicObject entryProductTypeDym : entryProductTypeDyms.values()) {
            entryProductTypeNums.remove(entryProductTypeDym.getString("number"));
        }
        for (DynamicObject assetUnitDym : assetUnitDyms.values()) {
            assetUnitNums.remove(assetUnitDym.getString("number"));
        }
        for (DynamicObject invoiceTypeDym : invoiceTypeDyms.values()) {
            invoiceTypeNums.remove(invoiceTypeDym.getString("number"));
        }
        // 如果数据还存在，说明数据在系统中不存在或不可用，则提示错误
        returnData.forEach(rowData -> {
            // Membership is tested per row rather than per code, so a bad code repeated on several
            // rows produces one error for each of those rows, tagged with that row's excelrow
            // value.
            if (paymentTypeNums.contains(rowData.get("paymenttypeid.number"))) {
                // Arguments are the spreadsheet row, a localized field label, the offending code
                // and a localized message; labels and messages come from ResManager under the
                // fi-er-formplugin project.
                this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                    ResManager.loadKDString("付款类型", "ExpenseEntryExcelDataHandler_11",
                        "fi-er-formplugin", new Object[0]),
                    rowData.get("paymenttypeid.number"),
                    ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7",
                        "fi-er-formplugin", new Object[0]));
            }
            // This reads "entrycostcenter.number", the same key the set was filled from, so a row
            // is flagged when its value under this key is one of the leftover codes.
            if (entryCostCenterNums.contains(rowData.get("entrycostcenter.number"))) {
                this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                    ResManager.loadKDString("成本中心", "ExpenseEntryExcelDataHandler_12",
                        "fi-er-formplugin", new Object[0]),
                    rowData.get("entrycostcenter.number"),
                    ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7",
                        "fi-er-formplugin", new Object[0]));
            }
            // The material query also requires status "C" alongside enable, so a material that
            // exists and is enabled but has another status stays in the leftover set and is
            // reported here.
            if (entryProductTypeNums.contains(rowData.get("entryproducttype.number"))) {
                this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                    ResManager.loadKDString("物料", "ExpenseEntryExcelDataHandler_13",
                        "fi-er-formplugin", new Object[0]),
                    rowData.get("entryproducttype.number"),
                    ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7",
                        "fi-er-formplugin", new Object[0]));
            }
            if (assetUnitNums.contains(rowData.get("assetunit.number"))) {
                this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                    ResManager.loadKDString("计量单位", "ExpenseEntryExcelDataHandler_14",
                        "fi-er-formplugin", new Object[0]),
                    rowData.get("assetunit.number"),
                    ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7",
                        "fi-er-formplugin", new Object[0]));
            }
            // All five checks are independent, so one row can collect up to five errors in this
            // pass.
            if (invoiceTypeNums.contains(rowData.get("invoicetype.number"))) {
                this.buildErrorInfo(errorInfo, rowData.get("excelrow"),
                    ResManager.loadKDString("发票类型", "ExpenseEntryExcelDataHandler_15",
                        "fi-er-formplugin", new Object[0]),
                    rowData.get("invoicetype.number"),
                    ResManager.loadKDString("在系统中不存在或不可用。", "ExpenseEntryExcelDataHandler_7",
                        "fi-er-formplugin", new Object[0]));
            }
        });
    }
}
