// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static Object getAllUseOrg(String entityId) {
        return null;
    }
    public static boolean checkBaseDataCtrl(String entityId) {
        return false;
    }
    public static Map<Object, DynamicObject> queryBaseDataFromCache(String text, Long companyId, QFilter queryFilter, String selectPropties) {
        return null;
    }
    public static Map<String, Long> getBaseAccountingInfo(Long accountOrgId) {
        return null;
    }
    public static Map<String, Object> getExchangeRateMap(Long sourceCurrencyId, Long targetCurrencyId, Long exrateTableId, Date date) {
        return null;
    }
    public static BigDecimal getExchangeRate(Long exrateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        return null;
    }
    public static QFilter getBaseDataIdInFilter(String text, Long orgId) {
        return null;
    }
    public static QFilter getBaseDataProFilter(String text, Long orgId, String text2) {
        return null;
    }
    public static QFilter getBaseDataFilter(String payerType, Long orgId) {
        return null;
    }
}
