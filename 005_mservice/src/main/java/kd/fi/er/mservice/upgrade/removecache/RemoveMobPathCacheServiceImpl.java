/*
 * Clears four cached mobile H5 address entries from the er_stdconfig region during an upgrade, and
 * marks the result with the warning level and a log line.
 */
package kd.fi.er.mservice.upgrade.removecache;

import java.util.Arrays;
import java.util.List;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;

/**
 * 升级删除影像集群缓存存储的互联网地址path
 */
public class RemoveMobPathCacheServiceImpl implements IUpgradeService {

    /** 影像相关缓存区域 **/
    private final static String REGION = "er_stdconfig";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("execute RemoveMobPathCacheServiceImpl...");


        // The keys are fixed, and they are all removed before the result is returned.
        List<String> keysToRemove = Arrays.asList(
                "invoicecloud.prod.mobh5.domain",
                "invoicecloud.test.mobh5.domain",
                "invoicecloud.mobh5.invoicelisturl",
                "invoicecloud.mobh5.allinvoicelisturl"

        );
        removeErCache(keysToRemove);

        return result;
    }

    /**
     * 删除影像集群缓存
     * @param keys 待删除的缓存键
     */
    public static void removeErCache(List<String> keys) {
        // Removes the keys one at a time through ErCacheUtils, in list order; an empty list
        // removes nothing.
        keys.forEach(key -> ErCacheUtils.remove(REGION, key));
    }
}
