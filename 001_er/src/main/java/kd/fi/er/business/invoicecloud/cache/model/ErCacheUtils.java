/*
 * Wraps the "er" application cache and a form page cache in small helpers, and copies an
 * invoice-cloud configuration data object into an InvoiceCloudCfgBO. Application cache entries are
 * keyed by region, "::" and key, and are stored with a 60 * 60 timeout. Page cache values are
 * written as fastjson JSON strings and parsed back into the class the caller asks for. The page
 * helpers ignore a null key.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IPageCache;

import org.apache.commons.lang3.StringUtils;

public class ErCacheUtils {
    /**
     * Joins region and key, so region "cfg" and key "100" become "cfg::100"; put, get and remove
     * all build the same composite, so a value stored under one pair can only be read or removed
     * with that same pair.
     */
    public static final String KEY_APLIT = "::";

    public static void put(String region, String key, Object value) {
        AppCache.get("er").put(region+KEY_APLIT+key, value, 60 * 60);
    }

    public static <T> T get(String region, String key, Class<T> tClass) {
        return AppCache.get("er").get(region+KEY_APLIT+key, tClass);
    }

    public static void remove(String region, String key) {
        AppCache.get("er").remove(region+KEY_APLIT+key);
    }

    /**
     * 获取发票云配置
     */
    public static InvoiceCloudCfgBO transferInvoiceCfgDyoToInvoiceCloudCfgBO(DynamicObject config) {
        // A null configuration gives null rather than an empty BO, so callers must check the
        // result.
        if (config == null) {
            return null;
        }
        InvoiceCloudCfgBO invoiceCloudCfgBO = new InvoiceCloudCfgBO();
        // 类型标准信息：开放平台授权配置
        invoiceCloudCfgBO.setClientId(config.getString("client_id"));
        invoiceCloudCfgBO.setClientSecret(config.getString("client_secret"));
        invoiceCloudCfgBO.setEncryptKey(config.getString("encrypt_key"));
        invoiceCloudCfgBO.setReimedCi(config.getBoolean("reimed_ci"));
        invoiceCloudCfgBO.setNameNotMatchCi(config.getBoolean("namenotmatch_ci"));
        invoiceCloudCfgBO.setTaxNumNotMatchCi(config.getBoolean("taxnumnotmatch_ci"));
        invoiceCloudCfgBO.setCheckNotPassCi(config.getBoolean("checknotpass_ci"));
        invoiceCloudCfgBO.setBuyerNameLessEqual5Ci(config.getBoolean("buyernamele5_ci"));
        // firmname抬头
        invoiceCloudCfgBO.setFirmname(config.getString("firmname"));
        invoiceCloudCfgBO.setTaxRegnum(config.getString("taxregnum"));
        // The title and tax number go both into the flat fields and into a one-element list;
        // Collections.singletonList is immutable, so adding to the returned getTitleTaxList()
        // throws UnsupportedOperationException.
        InvoiceTitleTax titleTax = new InvoiceTitleTax(config.getString("firmname"), config.getString("taxregnum"));
        invoiceCloudCfgBO.setTitleTaxList(Collections.singletonList(titleTax));
        // getString is called only when the object's type declares the property; otherwise the BO
        // field stays null.
        if (config.getDynamicObjectType().getProperty("deductibleoftaxpayer") != null) {
            invoiceCloudCfgBO.setDeductibleoftaxpayer(config.getString("deductibleoftaxpayer"));
        }
        // Only the presence of nonoffsetcomputoutaount is checked, yet all three properties are
        // read, so a type that declares the first must declare the other two as well.
        if (config.getDynamicObjectType().getProperty("nonoffsetcomputoutaount") != null) {
            invoiceCloudCfgBO.setNonOffsetComputOutAount(config.getString("nonoffsetcomputoutaount"));
            invoiceCloudCfgBO.setNonOffsetImportTaxAmout(config.getString("nonoffsetimporttaxamout"));
            invoiceCloudCfgBO.setOffsetOnlyFromInvoice(config.getString("offsetonlyfrominvoice"));
        }
        return invoiceCloudCfgBO;
    }

    /**
     * 将值put到page缓存
     */
    public static <T> void putValueToPageCache(IPageCache pageCache, String key, T value) {
        // A null key or value is ignored, so putting null does not clear an earlier entry;
        // removeInPage does that.
        if (key == null || value == null) {
            return;
        }
        pageCache.put(key, JSON.toJSONString(value));
    }

    /**
     * 从page缓存取值
     */
    public static <T> T getValueFromPageCache(IPageCache pageCache, String key, Class<T> valClass) {
        if (key == null || valClass == null) {
            return null;
        }
        String value = pageCache.get(key);
        // A missing or blank entry gives null; anything else must be JSON that fastjson can map
        // onto valClass.
        if (StringUtils.isNotBlank(value)) {
           return JSON.parseObject(value, valClass);
        }
        return null;
    }

    /**
     * 从page中移除缓存
     */
    public static void removeInPage(IPageCache pageCache, String key) {
        if (key == null) {
            return;
        }
        pageCache.remove(key);
    }
}
