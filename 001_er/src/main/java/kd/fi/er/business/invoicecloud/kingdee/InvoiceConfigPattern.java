/*
 * Looks up the invoice cloud configuration for an invoice organization in one of two modes:
 * per-organization records, or group-wide base data that several organizations can share. Each
 * constant's getConfig caches the result of its private _getConfig in the thread cache, under a
 * key built from the mode and the org id. Repeated lookups in one thread therefore query the store
 * once, even when nothing was found. The group mode ranks the visible records to pick one main
 * record, then merges the tax numbers and titles of every enabled record into the result.
 * existConfig reports whether the mode's table holds any record at all.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceTitleTax;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 配置模式
 *
 */
enum InvoiceConfigPattern {
    /**
     * 组织模式，配置表：er_bd_kdinvoicecloudcfg
     */
    orgPattern {
        /**
         * 基础配置：返回匹配的配置
         *
         * @param invoiceOrgId 发票组织id
         * @return 发票云配置
         */
        @Override
        InvoiceCloudCfgBO getConfig(Long invoiceOrgId) {
            // The org id is formatted with %s, so a null id gives a key ending in "null" and is
            // cached like any other id.
            String key = String.format("kd.fi.er.business.invoicecloud.kingdee.InvoiceConfigPattern.orgPattern.{...}.getConfig(Long),%s", invoiceOrgId);
            Object value = null;
            if (ThreadCache.exists(key)) {
                value = ThreadCache.get(key);
                // The sentinel is turned back into null, so a cached miss returns the same result
                // as the first, uncached lookup.
                if (value == NULL_OBJECT) {
                    value = null;
                }
            } else {
                value = _getConfig(invoiceOrgId);
                if (null == value) {
                    // The sentinel is stored instead of skipping the put, so later calls take the
                    // exists branch and do not query again.
                    ThreadCache.put(key, NULL_OBJECT);
                } else {
                    ThreadCache.put(key, value);
                }
            }
            return (InvoiceCloudCfgBO) value;
        }

        private InvoiceCloudCfgBO _getConfig(Long invoiceOrgId) {
            QFilter[] filters = {new QFilter("org.id", "=", invoiceOrgId),
                    new QFilter("enable", "=", true)};
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("er_bd_kdinvoicecloudcfg", filters);
            if (null == config) {
                return null;
            }

            // The helper copies the record's fields; the id, entity name and requested org id are
            // set afterwards.
            InvoiceCloudCfgBO invoiceCloudCfgBO = ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(config);

            long id = config.getLong("id");
            logger.info("获取组织模式发票云配置id: " + id);
            invoiceCloudCfgBO.setId(id);
            invoiceCloudCfgBO.setEntityName("er_bd_kdinvoicecloudcfg");
            invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);

            return invoiceCloudCfgBO;
        }

        /**
         * 发票云配置是否初始化
         *
         * @return true:已配置
         */
        @Override
        boolean existConfig() {
            // An empty filter array loads every record, enabled or not, so even a disabled config
            // counts as initialized.
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfg", new QFilter[0]);
            return null != configMap && configMap.size() > 0;
        }
    },

    /**
     * 集团模式，配置表：er_bd_kdinvoicecloudcfgct
     */
    groupPattern {
        /**
         * 基础配置：返回匹配的配置
         *
         * @param invoiceOrgId 发票组织id
         * @return 发票云配置
         */
        @Override
        InvoiceCloudCfgBO getConfig(Long invoiceOrgId) {
            // The caching works as in orgPattern, but the key contains the mode name, so the two
            // modes never share cached entries.
            String key = String.format("kd.fi.er.business.invoicecloud.kingdee.InvoiceConfigPattern.groupPattern.{...}.getConfig(Long),%s", invoiceOrgId);
            Object value = null;
            if (ThreadCache.exists(key)) {
                value = ThreadCache.get(key);
                if (value == NULL_OBJECT) {
                    value = null;
                }
            } else {
                value = _getConfig(invoiceOrgId);
                if (null == value) {
                    ThreadCache.put(key, NULL_OBJECT);
                } else {
                    ThreadCache.put(key, value);
                }
            }
            return (InvoiceCloudCfgBO) value;
        }
        private InvoiceCloudCfgBO _getConfig(Long invoiceOrgId) {
            // 当前组织的发票云配置
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_bd_kdinvoicecloudcfgct", invoiceOrgId);

            // Together with the base data filter, only enabled records usable by this org are
            // loaded.
            QFilter enableQFilter = new QFilter("enable", "=", true);

            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct", new QFilter[]{baseDataFilter, enableQFilter});
            // A null returned here is cached by getConfig as a miss.
            if (null == configMap || configMap.isEmpty()) {
                return null;
            }

            Collection<DynamicObject> configs = configMap.values();

            // 主配置：优先当前组织创建的，其次管控策略为"7"的，再次最新修改的
            DynamicObject mainConfig = configs.stream().sorted((c1, c2) -> {
                // Ranking: records whose createorg is invoiceOrgId come first, then records whose
                // ctrlstrategy is "7", then the most recently modified. Example for org 100:
                // record A is created by 100 and modified earlier, record B is created by 200 with
                // strategy "7". A still wins because the createorg rule is checked first.
                Long createOrg1 = ErCommonUtils.getPk(c1.getDynamicObject("createorg"));
                Long createOrg2 = ErCommonUtils.getPk(c2.getDynamicObject("createorg"));
                if (Objects.equals(createOrg1, invoiceOrgId) && !Objects.equals(createOrg2, invoiceOrgId)) {
                    return -1;
                }
                if (Objects.equals(createOrg2, invoiceOrgId) && !Objects.equals(createOrg1, invoiceOrgId)) {
                    return 1;
                }

                String ctlStrategy1 = c1.getString("ctrlstrategy");
                String ctlStrategy2 = c2.getString("ctrlstrategy");

                if (StringUtils.equals(ctlStrategy1, "7") && !StringUtils.equals(ctlStrategy2, "7")) {
                    return -1;
                }
                if (StringUtils.equals(ctlStrategy2, "7") && !StringUtils.equals(ctlStrategy1, "7")) {
                    return 1;
                }

                Date modifyDate1 = c1.getDate("modifytime");
                Date modifyDate2 = c2.getDate("modifytime");
                // The arguments are swapped so that later dates sort first. Because dateCompare
                // treats null as the earliest date, records without a modify time sort last.
                return dateCompare(modifyDate2, modifyDate1);
            }).findFirst().orElse(null);



            // configMap is non-empty at this point, so findFirst has returned a record. Its fields
            // are copied one by one rather than through the ErCacheUtils helper used in
            // orgPattern.
            InvoiceCloudCfgBO invoiceCloudCfgBO = new InvoiceCloudCfgBO();

            long id = mainConfig.getLong("id");
            logger.info("获取集团模式发票云配置id: " + id);
            invoiceCloudCfgBO.setId(id);
            invoiceCloudCfgBO.setEntityName("er_bd_kdinvoicecloudcfgct");
            invoiceCloudCfgBO.setClientId(mainConfig.getString("client_id"));
            invoiceCloudCfgBO.setClientSecret(mainConfig.getString("client_secret"));
            invoiceCloudCfgBO.setEncryptKey(mainConfig.getString("encrypt_key"));
            invoiceCloudCfgBO.setReimedCi(mainConfig.getBoolean("reimed_ci"));
            invoiceCloudCfgBO.setNameNotMatchCi(mainConfig.getBoolean("namenotmatch_ci"));
            invoiceCloudCfgBO.setTaxNumNotMatchCi(mainConfig.getBoolean("taxnumnotmatch_ci"));
            invoiceCloudCfgBO.setCheckNotPassCi(mainConfig.getBoolean("checknotpass_ci"));
            invoiceCloudCfgBO.setBuyerNameLessEqual5Ci(mainConfig.getBoolean("buyernamele5_ci"));

            // This field is read only when the entity type defines the property; otherwise it
            // keeps whatever value the BO was created with.
            if(mainConfig.getDynamicObjectType().getProperty("deductibleoftaxpayer") != null){
                invoiceCloudCfgBO.setDeductibleoftaxpayer(mainConfig.getString("deductibleoftaxpayer"));
            }
            // All three fields are gated on the presence of this single property, so they are
            // either copied together or all skipped.
            if(mainConfig.getDynamicObjectType().getProperty("nonoffsetcomputoutaount") != null) {
                invoiceCloudCfgBO.setNonOffsetComputOutAount(mainConfig.getString("nonoffsetcomputoutaount"));
                invoiceCloudCfgBO.setNonOffsetImportTaxAmout( mainConfig.getString("nonoffsetimporttaxamout"));
                invoiceCloudCfgBO.setOffsetOnlyFromInvoice(mainConfig.getString("offsetonlyfrominvoice"));
            }

            // The requested org id is stored here, not the createorg of the chosen main record.
            invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);

            // 所有可用配置的税号、抬头，以"="拼接
            String taxRegNums = configs.stream().map(config -> StringUtils.defaultIfBlank(config.getString("taxregnum"), "")).collect(Collectors.joining("="));
            // Blank values become empty strings so segment positions stay aligned; two records
            // with tax numbers "A" and blank give "A=". Both strings iterate the same values
            // collection, so the nth segment of each belongs to the same record.
            String firmnames = configs.stream().map(config -> StringUtils.defaultIfBlank(config.getString("firmname"), "")).collect(Collectors.joining("="));

            // The pairs hold the values as read, without the blank-to-empty conversion applied to
            // the joined strings.
            List<InvoiceTitleTax> titleTaxList = configs.stream()
                    .map(config -> new InvoiceTitleTax(config.getString("firmname"), config.getString("taxregnum")))
                    .collect(Collectors.toList());

            invoiceCloudCfgBO.setTaxRegnum(taxRegNums);
            invoiceCloudCfgBO.setFirmname(firmnames);

            invoiceCloudCfgBO.setTitleTaxList(titleTaxList);

            return invoiceCloudCfgBO;
        }

        /**
         * 发票云配置是否初始化
         *
         * @return true:已初始化
         */
        @Override
        boolean existConfig() {
            // As in orgPattern, no filter is applied, so disabled records also count.
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct", new QFilter[0]);
            return null != configMap && configMap.size() > 0;
        }
    };

    private static final Log logger = LogFactory.getLog(InvoiceConfigPattern.class);

    /**
     * Compared by identity with ==, so no value loaded from the store can ever be mistaken for a
     * cached miss.
     */
    private static final Object NULL_OBJECT = new Object();

    /**
     * 基础配置：返回匹配的配置
     *
     * @param invoiceOrgId 发票组织id
     * @return 发票云配置
     */
    abstract InvoiceCloudCfgBO getConfig(Long invoiceOrgId);

    /**
     * 发票云配置是否初始化
     *
     * @return true:已初始化
     */
    boolean existConfig() {
        // Default for any constant that does not override it; both constants shown here do
        // override it.
        return false;
    }

    /**
     * Null-tolerant ordering: two nulls are equal, null sorts before any date, and otherwise
     * Date.compareTo decides.
     */
    static int dateCompare(Date d1, Date d2) {
        if (d1 == null && d2 == null) {
           return 0;
        }
        if (d1 == null) {
            return -1;
        }
        if (d2 == null) {
            return 1;
        }
        return d1.compareTo(d2);
    }
}
