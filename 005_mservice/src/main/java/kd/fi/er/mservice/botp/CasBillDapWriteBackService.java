/*
 * Logs the parameter map as JSON and hands it unchanged to CasBillWriteBackInvoicePool.execute,
 * which does the write-back.
 */
package kd.fi.er.mservice.botp;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.dap.CasBillWriteBackInvoicePool;
import kd.fi.er.mservice.bill.ICasBillDapWriteBackService;

/**
 * 出纳DAP反写费用单据
 */
public class CasBillDapWriteBackService implements ICasBillDapWriteBackService {
    private static Log logger = LogFactory.getLog(CasBillDapWriteBackService.class);


    @Override
    public void execute(Map<Object, Object> params) {
        // Logged before the call, so the input is kept even when the write-back fails.
        logger.info("出纳DAP反写费用: " + SerializationUtils.toJsonString(params));
        CasBillWriteBackInvoicePool.execute(params);
    }
}
