/*
 * Checks the rows of an imported account entry sheet against settlement type, bank and currency
 * master data, and rewrites some cells in place. doConvert first fills blank payment modes with
 * the enabled default settlement type, collects the distinct values of three columns and turns the
 * payer type label into an entity key. It then loads the enabled records matching those values and
 * strips each found value from its set, so only unmatched values remain. A last pass appends one
 * error per unmatched cell to the shared errorInfo builder and copies the bank number into each
 * row.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AccountEntryExcelDataHandler extends AbstractEntryExcelDataHandler {
    public AccountEntryExcelDataHandler() {
        super("accountentry");
    }

    @Override
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo) {
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Stays empty when no enabled default settlement type exists, so blank payment modes
        // remain blank and the isEmpty check later skips them instead of reporting them.
        String defaultPaymodeNum = "";
        DynamicObject defaultPayMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id, name, number", new QFilter[] {enableFilter,
                new QFilter("isdefault", "=", Boolean.valueOf(true))});
        if (defaultPayMode != null)
            defaultPaymodeNum = defaultPayMode.getString("number");
        // After the lookups below these sets hold only values with no matching enabled record; the
        // bank and currency sets may also hold null or empty values from missing cells.
        Set<String> paymodeNumbers = new HashSet<>(4);
        Set<String> payerbankNames = new HashSet<>(4);
        Set<String> accountcurrencyNumbers = new HashSet<>(4);
        for (Map<String, String> rowData : returnData) {
            String paymode = rowData.get("paymode.number");
            if (StringUtils.isEmpty(paymode)) {
                paymode = defaultPaymodeNum;
                rowData.put("paymode.number", paymode);
            }
            paymodeNumbers.add(paymode);
            payerbankNames.add(rowData.get("payerbank.name"));
            accountcurrencyNumbers.add(rowData.get("accountcurrency.number"));
            String payertype = rowData.get("payertype");
            // Overwrites the displayed payer type text with the key from headlineToValue, so from
            // here on the row carries that key.
            rowData.put("payertype", headlineToValue(payertype));
        }
        Map<String, String> bankNameMap = new HashMap<>(payerbankNames.size());
        Map<Object, DynamicObject> paymodeDyms = BusinessDataServiceHelper.loadFromCache("bd_settlementtype", "id, name, number", new QFilter[] {
                new QFilter("number", "in", paymodeNumbers), enableFilter });
        // Removing every found number leaves only the unknown ones: {"A","B"} with only A found
        // becomes {"B"}, so rows using B get an error.
        for (DynamicObject paymodeDym : paymodeDyms.values())
            paymodeNumbers.remove(paymodeDym.getString("number"));
        Map<Object, DynamicObject> payerbankDyms = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id, name, number", new QFilter[] { new QFilter("name", "in", payerbankNames), enableFilter });
        for (DynamicObject payerbankDym : payerbankDyms.values()) {
            // Banks are matched by the locale value of their name, and this name-to-number map
            // fills payerbank.number in the last pass.
            payerbankNames.remove(payerbankDym.getLocaleString("name").getLocaleValue());
            bankNameMap.put(payerbankDym.getLocaleString("name").getLocaleValue(), payerbankDym.getString("number"));
        }
        Map<Object, DynamicObject> accountcurrencyDyms = BusinessDataServiceHelper.loadFromCache("bd_currency", "id, name, number", new QFilter[] {
                new QFilter("number", "in", accountcurrencyNumbers), enableFilter });
        for (DynamicObject accCurrencyDym : accountcurrencyDyms.values())
            accountcurrencyNumbers.remove(accCurrencyDym.getString("number"));
        returnData.forEach(rowData -> {
            // The isEmpty guard keeps null or blank cells, which the sets may hold, from being
            // reported as unknown.
            if (!StringUtils.isEmpty(rowData.get("paymode.number")) && paymodeNumbers.contains(rowData.get("paymode.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("支付方式", "AccountEntryExcelDataHandler_0", "fi-er-formplugin", new Object[0]),
                        rowData.get("paymode.number"), ResManager.loadKDString("在系统中不存在或已封存!", "AccountEntryExcelDataHandler_1", "fi-er-formplugin", new Object[0]));
            if (!StringUtils.isEmpty(rowData.get("payerbank.name")) && payerbankNames.contains(rowData.get("payerbank.name"))) {
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("收款银行", "AccountEntryExcelDataHandler_2", "fi-er-formplugin", new Object[0]),
                        rowData.get("payerbank.name"), ResManager.loadKDString("在系统中不存在或不可用!", "AccountEntryExcelDataHandler_3", "fi-er-formplugin", new Object[0]));
            } else {
                // Runs for valid and blank bank names alike; a blank or absent name gets null from
                // the map, so payerbank.number becomes null.
                rowData.put("payerbank.number", bankNameMap.get(rowData.get("payerbank.name")));
            }
            if (!StringUtils.isEmpty(rowData.get("accountcurrency.number")) && accountcurrencyNumbers.contains(rowData.get("accountcurrency.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("收款币别", "AccountEntryExcelDataHandler_4", "fi-er-formplugin", new Object[0]),
                        rowData.get("accountcurrency.number"), ResManager.loadKDString("在系统中不存在或不可用!", "AccountEntryExcelDataHandler_3", "fi-er-formplugin", new Object[0]));
        });
    }

    /**
     * Compares against the localized labels, so matching follows the current language; null or any
     * other text yields "other".
     */
    private String headlineToValue(String headline) {
        if (ResManager.loadKDString("供应商", "PayerTypeEnum_0", "fi-er-common", new Object[0]).equals(headline))
            return "bd_supplier";
        if (ResManager.loadKDString("客户", "PayerTypeEnum_1", "fi-er-common", new Object[0]).equals(headline))
            return "bd_customer";
        if (ResManager.loadKDString("内部公司", "PayerTypeEnum_2", "fi-er-common", new Object[0]).equals(headline))
            return "bos_org";
        if (ResManager.loadKDString("个人", "PayerTypeEnum_3", "fi-er-common", new Object[0]).equals(headline))
            return "er_payeer";
        return "other";
    }
}
