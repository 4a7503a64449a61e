/*
 * Records in the app cache whether an enabled trip service provider exists, once the operation's
 * transaction has ended. TripCommonUtil is asked with Boolean.FALSE, the answer is stored as the
 * text "true" or "false" under "trip_flag_isEnableServer", and the result is logged.
 */
package kd.fi.er.opplugin.trip.base;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErBizInfoUpdateCacheOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ErBizInfoUpdateCacheOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        Boolean isHaveEnableServer = TripCommonUtil.reqBookIsEnableServer(Boolean.FALSE);

        String key = "trip_flag_isEnableServer";
        // The flag is stored with toString, so whatever reads this cache key gets the text "true"
        // or "false", not a Boolean.
        ErCommonUtils.putKeyValueToAppCache(key, isHaveEnableServer.toString());

        logger.info("是否存在可用的服务商：" + isHaveEnableServer);
    }
}
