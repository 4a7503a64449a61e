/*
 * Uploads image links to the invoice cloud through APIHelper. Both methods first build a user key
 * from the cost company, a bill key and a bill number, then upload each link with that key.
 * pushInvoiceCloud handles one order and returns the upload result directly. fetchInvoiceData
 * handles a set of links, collects the results and logs failures instead of passing them on.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

public class ImageUtils {

    private static Log log = LogFactory.getLog(ImageUtils.class);


    public static String pushInvoiceCloud(DynamicObject bill, Long costcompany, Long reimbursebillPK) throws InvoiceCloudException {

        // A null or zero cost company returns an empty string without calling the cloud, so
        // callers must treat "" as "not pushed".
        if (costcompany == null || costcompany == 0L) {
            log.info("订单：{}影像信息推送发票云订单关联的差旅报销单费用承担公司为空。", bill.getString("ordernum"));
            return "";
        }
        // For example, primary key 123 gives the bill key "er_tripreimbursebill_123".
        String bxdKey = "er_tripreimbursebill_" + reimbursebillPK;
        // 取报销单编号
        String billno = bill.getString("reimbursenum");
        // 报销影像
        String downloadlink = bill.getString("downloadlink");
        String userKey = APIHelper.getCommonUserKey(costcompany, bxdKey, billno);
        return APIHelper.uploadImage(downloadlink, userKey);
    }


    public static Set<String> fetchInvoiceData(Set<String> urls, Long costCompany, String bxdKey, String billNo) {
        // Any exception ends the loop early, so the set holds only the uploads finished before it,
        // and equal results collapse into one entry.
        Set<String> result = Sets.newHashSetWithExpectedSize(urls.size());
        try {
            String userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, billNo);
            for (String url : urls) {
                result.add(APIHelper.uploadImage(url, userKey));
            }
        } catch (InvoiceCloudException e) {
            log.error("【发票云】" + e);
        } catch (Exception e) {
            log.error(e);
        }
        return result;
    }
}
