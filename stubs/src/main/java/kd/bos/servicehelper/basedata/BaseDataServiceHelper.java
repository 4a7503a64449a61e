// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;
import standin.Values;

/**
 * Base data under organisation control. Base data is usable by an organisation when it created it,
 * uses it (useorg), or when it names no creating organisation. Accounting settings and exchange
 * rates are read from the store: entity bd_accountingsys (fields org, basecurrency, exratetable) and
 * bd_exrate (exratetable, orgcur, cur, excval, effdate).
 */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("createorg = ? or useorg = ? or createorg is null", orgId, orgId);
    }

    private static List<Object> usableIds(String entityName, Long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Store.load(entityName, new QFilter[] {getBaseDataFilter(entityName, orgId)})) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
        return new QFilter("id", "in", usableIds(entityName, orgId));
    }

    /** A filter on `property` (a reference to entityName) to the data the organisation may use. */
    public static QFilter getBaseDataProFilter(String entityName, Long orgId, String property) {
        return new QFilter(property, "in", usableIds(entityName, orgId));
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityName, Long orgId, QFilter filter, String selectFields) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : Store.load(entityName, new QFilter[] {getBaseDataFilter(entityName, orgId), filter})) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }

    /** The organisations (bos_org) that may use the entity's data. */
    public static DynamicObjectCollection getAllUseOrg(String entityName) {
        return Store.query("bos_org", "id", null, null, -1);
    }

    /** Base data under organisation control: its records carry a control strategy (ctrlstrategy). */
    public static boolean checkBaseDataCtrl(String entityName) {
        return standin.Metadata.type(entityName).getProperty("ctrlstrategy") != null;
    }

    /** An accounting organisation's base currency and exchange rate table. */
    public static Map<String, Long> getBaseAccountingInfo(Long accountOrgId) {
        Map<String, Long> info = new LinkedHashMap<>();
        DynamicObject[] sys = Store.load("bd_accountingsys", new QFilter[] {new QFilter("org", "=", accountOrgId)});
        if (sys.length > 0) {
            info.put("baseCurrencyID", Values.toLong(sys[0].get("basecurrency")));
            info.put("exchangeRateTableID", Values.toLong(sys[0].get("exratetable")));
        }
        return info;
    }

    /** The rate from one currency to another on a date: 1 for the same currency, else the latest rate in effect. */
    public static BigDecimal getExchangeRate(Long exrateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject best = rate(exrateTableId, sourceCurrencyId, targetCurrencyId, date);
        return best == null ? null : best.getBigDecimal("excval");
    }

    /** The latest rate record in effect on the date. */
    private static DynamicObject rate(Long exrateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        DynamicObject best = null;
        for (DynamicObject r : Store.load("bd_exrate", new QFilter[] {new QFilter("exratetable", "=", exrateTableId),
            new QFilter("orgcur", "=", sourceCurrencyId), new QFilter("cur", "=", targetCurrencyId)})) {
            Date eff = r.getDate("effdate");
            if ((eff == null || date == null || !eff.after(date)) && (best == null || eff != null && best.getDate("effdate") != null
                && eff.after(best.getDate("effdate")))) {
                best = r;
            }
        }
        return best;
    }

    /** The rate as getExchangeRate finds it, with its quote type (true: indirect, as the rate record's "quotetype" says; else direct). */
    public static Map<String, Object> getExchangeRateMap(Long sourceCurrencyId, Long targetCurrencyId, Long exrateTableId, Date date) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("exchangeRate", getExchangeRate(exrateTableId, sourceCurrencyId, targetCurrencyId, date));
        DynamicObject best = sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId) ? null
            : rate(exrateTableId, sourceCurrencyId, targetCurrencyId, date);
        m.put("quoteType", best != null && best.getBoolean("quotetype"));
        return m;
    }
}
