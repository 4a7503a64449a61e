package kd.fi.er.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 委托报销: the employees who entrusted a user with their bills (er_entrustreimburse, the same
 * rule as the employee quota report's consignor lookup).
 */
public class EntrustReimburseUtils {

    private EntrustReimburseUtils() {
    }

    /**
     * Returns the user plus every consignor whose enabled entrustment to the user covers the bill
     * type; the user is always included.
     *
     * @param applierId 受托人(当前申请人)
     * @param billtype  单据类型编码
     */
    public static Set<Long> addConsignor(Long applierId, String billtype) {
        Set<Long> applierIds = new HashSet<>();
        applierIds.add(applierId);
        // Only enabled entrustments where the user is the trustee are read.
        QFilter[] filters = {new QFilter("trustee", "=", applierId), new QFilter("enable", "=", "1")};
        DynamicObjectCollection entrusts = QueryServiceHelper.query("er_entrustreimburse", "id,consignor,rentrustedscope", filters);
        if (entrusts.isEmpty()) {
            return applierIds;
        }
        // the scope lists the Chinese names of the bill types, separated by ";"
        String billTypeName = null;
        // The scope stores bill type names, so the number is first turned into its Chinese name.
        // If no bill type has the number, no consignor is added.
        Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache("er_billtype", "number,name", null);
        for (DynamicObject billType : billTypes.values()) {
            if (StringUtils.equals(billType.getString("number"), billtype)) {
                billTypeName = billType.getLocaleString("name").getLocaleValue_zh_CN();
                break;
            }
        }
        if (billTypeName == null) {
            return applierIds;
        }
        for (DynamicObject entrust : entrusts) {
            String scope = entrust.getString("rentrustedscope");
            // A null scope becomes one empty segment, which matches no name. Each segment must
            // equal the name exactly: "A;B" matches B, but "A; B" does not.
            List<String> scopes = Arrays.asList(StringUtils.defaultString(scope).split(";"));
            // A consignor id of 0 is skipped. The set keeps a consignor who entrusts more than
            // once only once.
            if (scopes.contains(billTypeName) && entrust.getLong("consignor") != 0L) {
                applierIds.add(entrust.getLong("consignor"));
            }
        }
        return applierIds;
    }
}
