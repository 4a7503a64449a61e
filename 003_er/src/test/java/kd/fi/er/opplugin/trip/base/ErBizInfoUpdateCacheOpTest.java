/*
 * Saves supplier setting records through the cache-update plugin and reads back the
 * "trip_flag_isEnableServer" app-cache value, expecting "true" or "false" depending on which
 * suppliers are enabled.
 */
package kd.fi.er.opplugin.trip.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;
import kd.fi.er.business.utils.ErCommonUtils;

/** Saving supplier settings caches whether any booking supplier is enabled (DIDI counts off the PC). */
class ErBizInfoUpdateCacheOpTest {
    /**
     * Only the first two records' enable values vary. The third record is enabled in both runs.
     */
    private static String save(String didiEnable, String ctripEnable) {
        String records = """
            {"er_biz_info": [
              {"id": 1, "number": "DIDI", "enable": "%s"},
              {"id": 2, "number": "XIECHENG", "enable": "%s"},
              {"id": 3, "number": "MEITUAN", "enable": "1"}]}
            """.formatted(didiEnable, ctripEnable);
        return OpRun.op(records, "--entity", "er_biz_info", "--op", "save", "--plugin", ErBizInfoUpdateCacheOp.class.getName(), "--pk", "1");
    }

    private static String cached() {
        return ErCommonUtils.getKeyValueFromAppCache("trip_flag_isEnableServer", String.class);
    }

    @Test
    void theCacheSaysWhetherABookingSupplierIsEnabled() {
        // The two saves run in order and share one cache. The second save overwrites the value,
        // and the flag turns "false" even though the third record is still enabled, so that
        // record's enable alone does not set the flag.
        assertTrue(save("1", "0").contains("operation save success"));
        assertEquals("true", cached());
        save("0", "0");
        assertEquals("false", cached());
    }
}
