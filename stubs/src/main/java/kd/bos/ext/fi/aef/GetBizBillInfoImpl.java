// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.aef;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetBizBillInfoImpl {
    public Map<String, JSONObject> getSeqNoAndJsonNew(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos) {
        return null;
    }
    public Map<String, JSONObject> getSeqNoAndJson(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos) {
        return null;
    }
    public Map<Long, List<JSONObject>> getBizBillTicketListNew(String billType, Set<Long> billIds) {
        return null;
    }
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        return null;
    }
}
