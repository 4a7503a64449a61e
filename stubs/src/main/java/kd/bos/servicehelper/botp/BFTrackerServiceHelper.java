// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.OperateOption;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

public class BFTrackerServiceHelper {
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String billType, Object value, Long[] longs) {
        return null;
    }
    public static List<BFRow> loadBillLinkDown(Object value, Long[] longs, boolean flag) {
        return null;
    }
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityID, Long[] pk, boolean flag) {
        return null;
    }
    public static List<BFRow> loadTargetRowIds(String text, Object billIDs, Long[] longs) {
        return null;
    }
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String billEntityNumber, Long[] longs, Object value) {
        return null;
    }
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String formId, Long[] pk, boolean flag) {
        return null;
    }
    public static Map<String, HashSet<Long>> findTargetBills(String dataEntityType, Long[] tripLoanIds) {
        return null;
    }
    public static Map<String, HashSet<Long>> findSourceBills(String dataEntityType, Long[] recbillIds) {
        return null;
    }
    public static List<BFRow> loadTargetRowIds(String text, Long[] longs, OperateOption operateOption) {
        return null;
    }
}
