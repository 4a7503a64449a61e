// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import standin.Links;
import standin.Links.Link;

/** Follows the links that conversions made between bills, up (to sources) and down (to targets). */
public class BFTrackerServiceHelper {
    private static BFRowId srcRow(Link l) {
        return new BFRowId(Links.tableId(l.srcEntity, l.srcEntry), l.srcBillId, l.srcEntryId);
    }

    private static BFRowId tgtRow(Link l) {
        return new BFRowId(Links.tableId(l.tgtEntity, l.tgtEntry), l.tgtBillId, l.tgtEntryId);
    }

    private static List<Long> ids(Long[] ids) {
        return ids == null ? new ArrayList<>() : Arrays.asList(ids);
    }

    /** The bills made from these bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityName, Long[] billIds) {
        Map<String, HashSet<Long>> out = new LinkedHashMap<>();
        for (Long id : ids(billIds)) {
            for (Link l : Links.fromSource(entityName, id)) {
                out.computeIfAbsent(l.tgtEntity, k -> new HashSet<>()).add(l.tgtBillId);
            }
        }
        return out;
    }

    /** The bills these bills were made from, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] billIds) {
        Map<String, HashSet<Long>> out = new LinkedHashMap<>();
        for (Long id : ids(billIds)) {
            for (Link l : Links.toTarget(entityName, id)) {
                out.computeIfAbsent(l.srcEntity, k -> new HashSet<>()).add(l.srcBillId);
            }
        }
        return out;
    }

    /** Per bill that has linked rows, its head node with the target rows made from it. */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityName, Long[] billIds, boolean onlyDirect) {
        Map<Long, BFRowLinkDownNode> out = new LinkedHashMap<>();
        for (Long id : ids(billIds)) {
            BFRowLinkDownNode node = new BFRowLinkDownNode(new BFRowId(Links.tableId(entityName, null), id, 0L));
            for (Link l : Links.fromSource(entityName, id)) {
                node.getTNodes().put(tgtRow(l), new BFRowLinkDownNode(tgtRow(l)));
            }
            if (!node.getTNodes().isEmpty()) {
                out.put(id, node);
            }
        }
        return out;
    }

    /** Per bill that has linked rows, its head node with the source rows it came from. */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityName, Long[] billIds, boolean onlyDirect) {
        Map<Long, BFRowLinkUpNode> out = new LinkedHashMap<>();
        for (Long id : ids(billIds)) {
            BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(Links.tableId(entityName, null), id, 0L));
            for (Link l : Links.toTarget(entityName, id)) {
                node.getSNodes().put(srcRow(l), new BFRowLinkUpNode(srcRow(l)));
            }
            if (!node.getSNodes().isEmpty()) {
                out.put(id, node);
            }
        }
        return out;
    }

    /** Nodes of the bills (or of the entry rows given) with the rows made from them. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityName, Long[] billIds, Long[] entryIds) {
        List<BFRowLinkDownNode> out = new ArrayList<>();
        for (Link l : Links.all()) {
            if (l.srcEntity.equals(entityName) && (ids(billIds).contains(l.srcBillId) || ids(entryIds).contains(l.srcEntryId))) {
                BFRowLinkDownNode node = new BFRowLinkDownNode(srcRow(l));
                node.getTNodes().put(tgtRow(l), new BFRowLinkDownNode(tgtRow(l)));
                out.add(node);
            }
        }
        return out;
    }

    /** Nodes of the bills (or of the entry rows given) with the rows they came from. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityName, Long[] billIds, Long[] entryIds) {
        List<BFRowLinkUpNode> out = new ArrayList<>();
        for (Link l : Links.all()) {
            if (l.tgtEntity.equals(entityName) && (ids(billIds).contains(l.tgtBillId) || ids(entryIds).contains(l.tgtEntryId))) {
                BFRowLinkUpNode node = new BFRowLinkUpNode(tgtRow(l));
                node.getSNodes().put(srcRow(l), new BFRowLinkUpNode(srcRow(l)));
                out.add(node);
            }
        }
        return out;
    }

    /** The target rows made from these bills. */
    public static List<BFRow> loadBillLinkDown(String entityName, Long[] billIds, boolean onlyDirect) {
        return loadTargetRowIds(entityName, billIds, OperateOption.create());
    }

    public static List<BFRow> loadTargetRowIds(String entityName, Long[] billIds, OperateOption option) {
        List<BFRow> out = new ArrayList<>();
        for (Long id : ids(billIds)) {
            for (Link l : Links.fromSource(entityName, id)) {
                out.add(new BFRow(tgtRow(l), srcRow(l)));
            }
        }
        return out;
    }

    /** The target rows made from these rows of an entry. */
    public static List<BFRow> loadTargetRowIds(String entityName, String entryKey, Long[] entryIds) {
        List<BFRow> out = new ArrayList<>();
        for (Link l : Links.all()) {
            if (l.srcEntity.equals(entityName) && entryKey.equals(l.srcEntry) && ids(entryIds).contains(l.srcEntryId)) {
                out.add(new BFRow(tgtRow(l), srcRow(l)));
            }
        }
        return out;
    }
}
