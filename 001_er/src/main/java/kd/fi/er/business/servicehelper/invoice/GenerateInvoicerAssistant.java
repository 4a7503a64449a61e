/*
 * Reads the enabled invoice setting for a service provider and flattens its entry rows into string
 * maps, one map per row. The first overload loads the setting record through the cache and hands
 * it to the second overload, which does the row conversion. If no setting is found, the result is
 * an empty list.
 */
package kd.fi.er.business.servicehelper.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GenerateInvoicerAssistant {

    public static List<Map<String, String>> getInvoiceSetting(String server, Object companyId) {
        List<Map<String, String>> ret = new ArrayList<>();
        // Matches on the provider in "isp" and requires "enable" to be "1". Only a single record
        // is loaded.
        QFilter[] filters = new QFilter[]{new QFilter("isp", "=", server).and(new QFilter("enable", "=", "1"))};
        DynamicObject invoiceSettingObject = BusinessDataServiceHelper.loadSingleFromCache("er_invoicesetting", filters);
        if (invoiceSettingObject != null) {
            ret = getInvoiceSetting(invoiceSettingObject, server);
        }
        return ret;
    }

    public static List<Map<String, String>> getInvoiceSetting(DynamicObject invoiceSettingObject, String server) {
        List<Map<String, String>> ret = new ArrayList<>();
        DynamicObjectCollection collection = invoiceSettingObject.getDynamicObjectCollection("entryentity");
        collection.stream().forEach(entry -> {
            Map<String, String> map = new HashMap<>();
            map.put("operationtype", entry.getString("operationtype"));
            map.put("serviceitem", entry.getString("serviceitem"));
            map.put("brief", entry.getString("brief"));
            map.put("invoicetype", entry.getString("invoicetype"));
            map.put("server", server);
            map.put("isdeductible", entry.getString("isdeductible"));
            if (entry.getBigDecimal("deductrate") != null) {
                // The stored rate is a percentage, so 13 becomes "0.13". When the rate is null,
                // the "deductrate" key is left out of the map entirely rather than set to null.
                map.put("deductrate", entry.getBigDecimal("deductrate").divide(new BigDecimal("100")).toString());
            }
            ret.add(map);
        });

        return ret;

    }
}
