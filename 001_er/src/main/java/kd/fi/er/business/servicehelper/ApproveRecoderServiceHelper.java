package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 审批记录
 */
public class ApproveRecoderServiceHelper {

    private ApproveRecoderServiceHelper() {
    }

    /**
     * 分享单据前设置参数: the bill the approval record control shares, by its entity and id.
     *
     * @param entityName 单据标识
     * @param billId     单据id
     * @return the share parameters (entityNumber, businessKey)
     */
    public static Map<String, Object> setParamBeaforeShareReqBill(String entityName, String billId) {
        // Both values are passed as given, null included.
        Map<String, Object> shareParams = new HashMap<>(4);
        shareParams.put("entityNumber", entityName);
        shareParams.put("businessKey", billId);
        return shareParams;
    }
}
