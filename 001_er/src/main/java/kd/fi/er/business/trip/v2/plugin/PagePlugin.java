/*
 * Hands out increasing page numbers for each sync trace, keeping the last index in the application
 * cache under the trace id plus "_pageIndex".
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class PagePlugin {
    private static final Log logger = LogFactory.getLog(PagePlugin.class);

    private static class loadClass{
        private static PagePlugin service = new PagePlugin();
    }

    public static PagePlugin getInstance() {
        return loadClass.service;
    }

    public Integer getNextPage(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Integer pageIndex = 1;

        // Example: the first call for a trace finds nothing and stores 1; the next call reads it
        // and returns 2, then 3, and so on.
        String pageIndexKey = tripSyncLogParam.getTraceid() + "_pageIndex";
        String pageIndexcache = ErCommonUtils.getKeyValueFromAppCache(pageIndexKey, String.class);
        if (StringUtils.isNotBlank(pageIndexcache)) {
            pageIndex = Integer.parseInt(pageIndexcache) + 1;
        }
        ErCommonUtils.putKeyValueToAppCache(pageIndexKey, pageIndex);
        return pageIndex;
    }
}
