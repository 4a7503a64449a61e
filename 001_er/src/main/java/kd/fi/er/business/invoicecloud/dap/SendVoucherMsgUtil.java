/*
 * Turns bill id → voucher list into a payload of voucher ids per bill plus voucher id → voucher
 * number, and publishes it as one message. A new publisher is created for each call and closed in
 * finally, including when publishing fails.
 */
package kd.fi.er.business.invoicecloud.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 发送凭证反写消息工具类
 */
public class SendVoucherMsgUtil {
    private static Log logger = LogFactory.getLog(SendVoucherMsgUtil.class);

    public static void sendVoucherMsg(String voucherOpValue, String billEntityNumber,
        Map<Long, List<Voucher>> billToVch) {
        // Each call opens its own publisher on the fixed "fi" region and topic, so callers hold no
        // publisher between calls.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "hihn.fi.er.ext.dapwritebackinvoice");
        try {
            Map<Long, List<Long>> billPkMap = new HashMap<>(billToVch.size());
            // Keyed by voucher id across all bills, a voucher that two bills share is stored once
            // here, and a later number for the same id replaces the earlier one.
            Map<Long, String> vchMap = new HashMap<>();
            for (Map.Entry<Long, List<Voucher>> entry : billToVch.entrySet()) {
                Long billId = entry.getKey();
                List<Voucher> voucherLst = entry.getValue();
                List<Long> voucherIds = new ArrayList<>(voucherLst.size());
                for (Voucher voucher : voucherLst) {
                    // A voucher without a number still adds its id to billPkMap. Example: bill 7
                    // with vouchers 1 ("N1") and 2 (no number) gives billPkMap {7→[1,2]} and
                    // vchMap {1→"N1"}.
                    if (voucher.getVoucherNo() != null) {
                        // 保存凭证号
                        vchMap.put(voucher.getId(), voucher.getVoucherNo());
                    }
                    voucherIds.add(voucher.getId());
                }
                billPkMap.put(billId, voucherIds);
            }

            Map<String, Object> params = new HashMap<>();
            params.put("billEntityNumber",billEntityNumber);
            params.put("voucherOpValue", voucherOpValue);
            // billPks is the key-set view of the caller's map, not a separate set.
            params.put("billPks", billToVch.keySet());
            params.put("billPkMap",billPkMap);
            params.put("vchMap", vchMap);
            pub.publish(params);
        } catch (Exception e) {
            logger.error("示例公司费控扩展,凭证反写发票云mq推送失败:", e);
            throw e;
        } finally {
            pub.close();
        }
    }

}
