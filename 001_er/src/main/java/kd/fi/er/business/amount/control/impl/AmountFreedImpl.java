/*
 * Looks up the amount-release setting ("er_amountfreed") for an org and expense item, and turns
 * its day/rate entries into a two-decimal ratio for a day of the month. getAmountFreed first looks
 * for enabled records linked to the expense item. If it finds none, it looks for enabled default
 * records, and getIWantAmountFreeDO picks one record from each query's results. Each lookup
 * result, including a null, is cached per thread in a TraceCache under the key
 * "orgId$$expenseItemId", and the cache is cleared whenever the trace changes. The
 * getHaveFreededAmount overloads then read the chosen record, with the no-day overload using
 * today's date.
 */
package kd.fi.er.business.amount.control.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.amount.control.AmountFreed;
import kd.fi.er.business.amount.control.AmountFreedService;
import kd.fi.er.business.cache.TraceCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.curator.shaded.com.google.common.base.Objects;

public class AmountFreedImpl implements AmountFreedService {
    private static final Log logger = LogFactory.getLog(AmountFreedImpl.class);
    /**
     * One cache per thread, so lookups made within the same trace on a thread reuse earlier
     * results without any locking.
     */
    private static ThreadLocal<TraceCache<String, DynamicObject>> amountFeedDOMapTL = ThreadLocal.withInitial(() -> new TraceCache<>());

    @Override
    public BigDecimal getHaveFreededAmount(int day, Long orgId, Long expenseItemId) {
        // With no record the result is ONE, and with nextmonthfree set it is ZERO, before any
        // entries are read.
        DynamicObject amountFeed = getAmountFreed(orgId, expenseItemId);
        if (amountFeed == null) {
            return BigDecimal.ONE;
        }
        if (amountFeed.getBoolean("nextmonthfree")) {
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection entryEntity = amountFeed.getDynamicObjectCollection("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            logger.warn(String.format("found amountFeed,but entryEntity is null ,param is :day->%s,orgId->%s,expenseItemId->%s", day, orgId, expenseItemId));
            return BigDecimal.ONE;
        }
        AmountFreed amountFreed = AmountFreed.buildAmountFreed();
        // Every entry row is handed to AmountFreed as a (freedday, freedrate) pair.
        entryEntity.forEach(v -> amountFreed.setAmountFreedEntry(v.getInt("freedday"), v.getInt("freedrate")));
        // The result is divided by 100F, so it is floating-point before it becomes a BigDecimal.
        // The HALF_UP scale of 2 trims that noise: a value of 80 gives 0.80.
        return new BigDecimal(amountFreed.getHaveFeededAmount(day) / 100F).setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getHaveFreededAmount(Long orgId, Long expenseItemId) {
        LocalDate localDate = LocalDate.now();
        // The last day of any month is passed as 31, so 28 February in a non-leap year is read as
        // day 31, while other days pass through unchanged.
        BigDecimal haveFreededAmount = getHaveFreededAmount(localDate.getDayOfMonth() == localDate.lengthOfMonth() ? 31 : localDate.getDayOfMonth(), orgId, expenseItemId);
        if (haveFreededAmount.compareTo(BigDecimal.ZERO) == 0) {
            logger.warn(String.format("getHaveFreededAmount is :%s,param is: orgId->%s,expenseItemId->%s", haveFreededAmount, orgId, expenseItemId));
        }
        return haveFreededAmount;
    }

    @Override
    public DynamicObject getAmountFreed(Long orgId, Long expenseItemId) {
        // The key is built by string concatenation, so a null id appears as "null" in the key.
        String key = orgId + "$$" + expenseItemId;
        TraceCache<String, DynamicObject> traceCache = amountFeedDOMapTL.get();
        // A new trace empties the cache. Within the same trace, a stored key is returned even when
        // its stored value is null, which skips the queries.
        if (!traceCache.isCurrentTrace()) {
            traceCache.clearAndSetTraceId();
        } else if (traceCache.isCurrentTrace() && traceCache.containKey(key)) {
            return traceCache.get(key);
        }
        QFilter baseDataProFilter = BaseDataServiceHelper.getBaseDataFilter("er_amountfreed", orgId);
        if (baseDataProFilter == null) {
            // Caching the null stops the base-data filter from being rebuilt for this key again in
            // the same trace.
            traceCache.put(key, null);
            return null;
        }
        // copy() leaves baseDataProFilter unchanged so that the default-record query below can
        // start from it again.
        QFilter notDefaultQFilter = baseDataProFilter.copy().and(new QFilter("expenseitem.fbasedataid_id", "=", expenseItemId)).and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> freedDOFromCache = BusinessDataServiceHelper.loadFromCache("er_amountfreed", "id,number,name,nextmonthfree,entryentity.freedday,entryentity.freedrate,isdefault,createtime,createorg", new QFilter[]{notDefaultQFilter});
        DynamicObject[] notDefaultAmoutFreeDOs = freedDOFromCache.values().toArray(new DynamicObject[freedDOFromCache.size()]);
        logger.info("getAmountFreed(" + orgId + "," + expenseItemId + "); qFilter=" + SerializationUtils.toJsonString(notDefaultQFilter) + "; amoutFreedDOs=" + SerializationUtils.toJsonString(notDefaultAmoutFreeDOs));
        DynamicObject amountFreeDO = getIWantAmountFreeDO(notDefaultAmoutFreeDOs, orgId);
        if (amountFreeDO != null) {
            traceCache.put(key, amountFreeDO);
            return amountFreeDO;
        }
        // Reached only when no enabled record is linked to the expense item. The default record's
        // result, which may be null, is cached as well.
        QFilter defaultQFilter = baseDataProFilter.copy().and(new QFilter("isdefault", "=", Boolean.TRUE)).and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> defaultAmoutFreeDOsFromCache = BusinessDataServiceHelper.loadFromCache("er_amountfreed", "id,number,name,nextmonthfree,entryentity.freedday,entryentity.freedrate,isdefault,createtime,createorg", new QFilter[]{defaultQFilter});
        DynamicObject[] defaultAmoutFreeDOs = defaultAmoutFreeDOsFromCache.values().toArray(new DynamicObject[defaultAmoutFreeDOsFromCache.size()]);
        amountFreeDO = getIWantAmountFreeDO(defaultAmoutFreeDOs, orgId);
        traceCache.put(key, amountFreeDO);
        return amountFreeDO;
    }

    /**
     * With several candidates, the first one whose createorg id equals useOrgId is chosen.
     * Otherwise the array is sorted in place by createtime, newest first, and the newest record is
     * returned.
     */
    private DynamicObject getIWantAmountFreeDO(DynamicObject[] amountFreeDOs, Long useOrgId) {
        if (amountFreeDOs == null || amountFreeDOs.length <= 0) {
            return null;
        }
        if (amountFreeDOs.length == 1) {
            return amountFreeDOs[0];
        }
        Optional<DynamicObject> findFirstOpt = Arrays.stream(amountFreeDOs).filter(d -> Objects.equal(ErCommonUtils.getPk(d.getDynamicObject("createorg")), useOrgId)).findFirst();
        if (findFirstOpt.isPresent()) {
            return findFirstOpt.get();
        }
        Arrays.sort(amountFreeDOs, (d1, d2) -> d2.getDate("createtime").compareTo(d1.getDate("createtime")));
        return amountFreeDOs[0];
    }

}
