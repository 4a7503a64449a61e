// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.aef;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The e-archive feed of an application: the base answers no tickets; applications override it. */
public class GetBizBillInfoImpl {
    public Map<String, JSONObject> getSeqNoAndJsonNew(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos) {
        return new java.util.LinkedHashMap<>();
    }
    public Map<String, JSONObject> getSeqNoAndJson(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos) {
        return new java.util.LinkedHashMap<>();
    }
    public Map<Long, List<JSONObject>> getBizBillTicketListNew(String billType, Set<Long> billIds) {
        return new java.util.LinkedHashMap<>();
    }
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        return new java.util.LinkedHashMap<>();
    }
}
