/*
 * Attaches travel orders to the trip reimbursement bills that descend from the request bills the
 * orders name. updateOrderEntrys groups the orders by the request bill number in "oabillnum" and
 * loads the matching er_tripreqbill records. For each request bill it fetches linked reimbursement
 * bills through queryReimbursebills. It then places orders in up to three passes, each through
 * TripReimCreateOrderEntrysUtil.initOrderEntrys, shrinking the shared waitHandleOrders list as
 * orders are used. Changed bills get their head amounts recomputed and are saved once per request
 * bill.
 */
package kd.fi.er.business.trip.dailybiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class TripReimUpdateOrderEntrysUtil {
    private static final Log logger = LogFactory.getLog(TripReimUpdateOrderEntrysUtil.class);

    /**
     * Orders with a blank oabillnum are dropped at the start. If no order is left, or no request
     * bill has a matching billno, the method returns without changes.
     */
    public static void updateOrderEntrys(DynamicObject[] orderBills) {
        // Example: orders o1 and o2 with oabillnum "R1" and o3 with "R2" give {R1:[o1,o2],
        // R2:[o3]}. Each list keeps the input order, which later decides which duplicate wins in
        // waitHandleOrderMap.
        Map<String, List<DynamicObject>> tripOrderGroupbyBillnoMap = Arrays.stream(orderBills).filter(v -> StringUtils.isNotBlank(v.getString("oabillnum"))).collect(Collectors.groupingBy(v -> v.getString("oabillnum"), Collectors.mapping(v -> v, Collectors.toList())));
        if (tripOrderGroupbyBillnoMap != null && !tripOrderGroupbyBillnoMap.isEmpty()) {
            // Collects the distinct request bill numbers so that one query can fetch them all.
            Set<String> reqBillNos = new HashSet(tripOrderGroupbyBillnoMap.size());
            Iterator groupIterator = tripOrderGroupbyBillnoMap.entrySet().iterator();

            String reqbillno;
            while(groupIterator.hasNext()) {
                Entry<String, List<DynamicObject>> tripOrderMap = (Entry)groupIterator.next();
                reqbillno = tripOrderMap.getKey();
                reqBillNos.add(reqbillno);
            }

            // Only ids are queried here. Full bills are loaded below because the loop needs the
            // company and billno fields.
            DynamicObject[] reqDos = QueryServiceHelper.query("er_tripreqbill", "id", new QFilter[]{new QFilter("billno", "in", reqBillNos)}).toArray(new DynamicObject[0]);
            if (reqDos.length < 1) {
                return;
            }

            // The ids are passed to the load call so it returns the request bills as complete
            // objects.
            List<Long> reqIds = (List)Arrays.stream(reqDos).map((dyObj) -> {
                return dyObj.getLong("id");
            }).collect(Collectors.toList());
            DynamicObject[] reqBills = BusinessDataServiceHelper.load(reqIds.toArray(), EntityMetadataCache.getDataEntityType("er_tripreqbill"));
            DynamicObject[] reqBillArray = reqBills;
            int reqBillCount = reqBills.length;

            // Each request bill is handled on its own with its own updateBillColl. The save sits
            // in a finally block, so bills changed before an exception are still saved, and the
            // exception then propagates.
            for(int reqIndex = 0; reqIndex < reqBillCount; ++reqIndex) {
                DynamicObject reqBill = reqBillArray[reqIndex];
                // Collects every reimbursement bill that any pass changed for this request bill,
                // so they can be saved in one call.
                Set<DynamicObject> updateBillColl = new HashSet(4);

                try {
                    Set<Long> reqBillIds = new HashSet();
                    reqBillIds.add(reqBill.getLong("id"));
                    // Reimbursement bills are looked up one request bill at a time. A request bill
                    // with no eligible reimbursement bill is skipped, and its orders stay
                    // unplaced.
                    DynamicObject[] reimburseBills = queryReimbursebills(reqBillIds);
                    if (reimburseBills.length != 0) {
                        reqbillno = reqBill.getString("billno");
                        // The request bill's billno is the same value the orders were grouped by
                        // in oabillnum. This list is the one mutable working set that all three
                        // passes shrink.
                        List<DynamicObject> waitHandleOrders = (List)tripOrderGroupbyBillnoMap.get(reqbillno);
                        if (waitHandleOrders != null && !waitHandleOrders.isEmpty()) {
                            // On a repeated ordernum the first order is kept in the map; the
                            // others stay in waitHandleOrders for the later passes.
                            Map<String, DynamicObject> waitHandleOrderMap = (Map)waitHandleOrders.stream().collect(Collectors.toMap((v) -> {
                                return v.getString("ordernum");
                            }, (v) -> {
                                return v;
                            }, (first, second) -> first));
                            // Read once from the request bill's company and passed unchanged to
                            // every initOrderEntrys call in all passes.
                            boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(ErCommonUtils.getPk(reqBill.getDynamicObject("company")));
                            // Filled in the first pass with order number to existing expense
                            // entry. It is handed to every initOrderEntrys call, including those
                            // in later passes.
                            Map<String, Object> existMonthEntryMap = new HashMap();
                            DynamicObject[] reimburseBillArray = reimburseBills;
                            int reimburseBillCount = reimburseBills.length;

                            // first pass: orders already referenced by existing expense entries
                            for(int reimIndex = 0; reimIndex < reimburseBillCount; ++reimIndex) {
                                // Tracks whether this bill gained entries, so that only changed
                                // bills are recomputed and saved.
                                boolean isUpdate = false;
                                DynamicObject reimburseBill = reimburseBillArray[reimIndex];
                                DynamicObjectCollection tripentrys = reimburseBill.getDynamicObjectCollection("tripentry");
                                Iterator tripentryIterator = tripentrys.iterator();

                                while(tripentryIterator.hasNext()) {
                                    DynamicObject tripentry = (DynamicObject)tripentryIterator.next();
                                    // Orders matched against the expense entries of this one trip
                                    // entry. They are added to this trip entry as a group.
                                    List<DynamicObject> currentUsedTripOrders = new ArrayList();
                                    DynamicObjectCollection entrys = tripentry.getDynamicObjectCollection("entryentity");
                                    Iterator entryIterator = entrys.iterator();

                                    while(entryIterator.hasNext()) {
                                        DynamicObject entry = (DynamicObject)entryIterator.next();
                                        String ordernum = entry.getString("ordernum");
                                        DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
                                        // The empty default keeps the contains check below working
                                        // when an entry has no expense item.
                                        String operationtype = "";
                                        if (expenseitem != null) {
                                            operationtype = expenseitem.getString("operationtype");
                                        }

                                        // An entry matches when its order number is still waiting.
                                        // Entries whose expense item operation type contains the G
                                        // key are passed over, so those orders can only be placed
                                        // by a later pass.
                                        if (StringUtils.isNotEmpty(ordernum) && waitHandleOrderMap.get(ordernum) != null && !operationtype.contains(AbstractOrderModel.OperationType.G.getKey())) {
                                            logger.info("订单追加以存在的月结订单：{}", ordernum);
                                            existMonthEntryMap.put(ordernum, entry);
                                            DynamicObject order = waitHandleOrderMap.get(ordernum);
                                            currentUsedTripOrders.add(order);
                                        }
                                    }

                                    // Traveler ids come from the orders themselves, not from the
                                    // trip entry. The request bill argument is null here. The
                                    // return value is ignored, so every matched order counts as
                                    // placed.
                                    if (currentUsedTripOrders != null && !currentUsedTripOrders.isEmpty()) {
                                        isUpdate = true;
                                        Set<Long> travelerIdSet = new HashSet(4);
                                        currentUsedTripOrders.stream().forEach((tripOrder) -> {
                                            Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
                                            travelerIdSet.add(sourcetravelerId);
                                        });
                                        logger.info("订单第一次追加{}", travelerIdSet);
                                        TripReimCreateOrderEntrysUtil.initOrderEntrys(reimburseBill, tripentry, travelerIdSet, currentUsedTripOrders, isShowInvoiceEntry, existMonthEntryMap, null, null);
                                        // Removing the matched orders stops them from being placed
                                        // again by this trip entry's siblings or by later passes.
                                        // waitHandleOrderMap is not updated, so a later trip entry
                                        // can still match the same order number.
                                        waitHandleOrders.removeAll(currentUsedTripOrders);
                                    }
                                }

                                // Head amounts are recomputed only after all trip entries of the
                                // bill are processed, and before the bill is queued for saving.
                                if (isUpdate) {
                                    TripReimburseServiceHelper.updateBillHeadAmount(reimburseBill);
                                    updateBillColl.add(reimburseBill);
                                }
                            }

                            if (waitHandleOrders != null && !waitHandleOrders.isEmpty()) {
                                // Passes two and three run only when this company parameter is
                                // zero or negative. For example, a value of 1 leaves every order
                                // the first pass did not use unplaced.
                                int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(reqBill.getDynamicObject("company")), "reqbilltoreimbursecount");
                                if (reqbilltoreimbursecount <= 0) {
                                    // The tripid grouping is built after the first pass, so it
                                    // holds only orders the first pass did not consume; orders
                                    // placed in the second pass are removed from these groups
                                    // as well as from waitHandleOrders.
                                    Map<String, List<DynamicObject>> tripOrderGroupByTripIdMap = (Map)waitHandleOrders.stream().collect(Collectors.groupingBy((v) -> {
                                        return v.getString("tripid");
                                    }, Collectors.mapping((v) -> {
                                        return v;
                                    }, Collectors.toList())));
                                    DynamicObject[] sourceReimburseBillArray = reimburseBills;
                                    int sourceReimburseBillCount = reimburseBills.length;

                                    // second pass: match remaining orders to trip entries by source trip id
                                    for(int sourceIndex = 0; sourceIndex < sourceReimburseBillCount; ++sourceIndex) {
                                        boolean isUpdate = false;
                                        DynamicObject reimburseBill = sourceReimburseBillArray[sourceIndex];
                                        DynamicObjectCollection tripentrys = reimburseBill.getDynamicObjectCollection("tripentry");
                                        Iterator tripentryIterator = tripentrys.iterator();

                                        while(tripentryIterator.hasNext()) {
                                            DynamicObject tripentry = (DynamicObject)tripentryIterator.next();
                                            // Matches trip entries to orders by comparing the
                                            // entry's source id with each order's tripid. Trip
                                            // entries without a source id are skipped.
                                            String sourceTripEntryId = tripentry.getString("tripentrysourceid");
                                            if (!StringUtils.isBlank(sourceTripEntryId)) {
                                                List<DynamicObject> currentTripOrders = (List)tripOrderGroupByTripIdMap.get(sourceTripEntryId);
                                                if (currentTripOrders != null && !currentTripOrders.isEmpty()) {
                                                    // Unlike the first pass, traveler ids are taken from
                                                    // the trip entry's travelers collection.
                                                    Set<Long> travelerIdSet = new HashSet();
                                                    DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                                                    if (travelers != null && !travelers.isEmpty()) {
                                                        Iterator travelerIterator = travelers.iterator();

                                                        while(travelerIterator.hasNext()) {
                                                            DynamicObject traveler = (DynamicObject)travelerIterator.next();
                                                            Long travelerId = ErCommonUtils.getPk(traveler.get("fbasedataid_id"));
                                                            travelerIdSet.add(travelerId);
                                                        }
                                                    }

                                                    // A trip entry with no travelers adds nothing. Its
                                                    // orders stay waiting and can still be placed in the
                                                    // third pass.
                                                    if (travelerIdSet != null && !travelerIdSet.isEmpty()) {
                                                        logger.info("订单第二次追加{}", travelerIdSet);
                                                        // The request bill is passed here, and only the
                                                        // orders that initOrderEntrys returns count as
                                                        // placed. Any other orders in the group remain for
                                                        // other trip entries or for the third pass.
                                                        List<DynamicObject> successOrders = TripReimCreateOrderEntrysUtil.initOrderEntrys(reimburseBill, tripentry, travelerIdSet, currentTripOrders, isShowInvoiceEntry, existMonthEntryMap, reqBill, null);
                                                        if (successOrders != null && !successOrders.isEmpty()) {
                                                            isUpdate = true;
                                                            waitHandleOrders.removeAll(successOrders);
                                                            // Also removed from the tripid group, so that
                                                            // another trip entry with the same source id does
                                                            // not receive them again.
                                                            currentTripOrders.removeAll(successOrders);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (isUpdate) {
                                            TripReimburseServiceHelper.updateBillHeadAmount(reimburseBill);
                                            updateBillColl.add(reimburseBill);
                                        }
                                    }

                                    // third pass: put whatever is left on the first trip entry of the first bill
                                    if (waitHandleOrders != null && !waitHandleOrders.isEmpty()) {
                                        // reimburseBills is known to be non-empty here because of
                                        // the check before the first pass. If the first bill has
                                        // no trip entries, the leftover orders are not placed and
                                        // nothing extra is saved.
                                        DynamicObject reimburseBill = reimburseBills[0];
                                        DynamicObjectCollection tripentrys = reimburseBill.getDynamicObjectCollection("tripentry");
                                        if (tripentrys != null && !tripentrys.isEmpty()) {
                                            DynamicObject tripentry = tripentrys.get(0);
                                            Set<Long> travelerIdSet = new HashSet(4);
                                            // Traveler ids come from the leftover orders, as in
                                            // the first pass.
                                            waitHandleOrders.stream().forEach((tripOrder) -> {
                                                Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
                                                travelerIdSet.add(sourcetravelerId);
                                            });
                                            logger.info("订单第三次追加{}", travelerIdSet);
                                            // The return value is ignored, so the bill is always
                                            // recomputed and queued once this call returns.
                                            TripReimCreateOrderEntrysUtil.initOrderEntrys(reimburseBill, tripentry, travelerIdSet, waitHandleOrders, isShowInvoiceEntry, existMonthEntryMap, reqBill, null);
                                            TripReimburseServiceHelper.updateBillHeadAmount(reimburseBill);
                                            updateBillColl.add(reimburseBill);
                                        }
                                    }

                                }
                            }
                        }
                    }
                } finally {
                    // Saving happens only if at least one pass changed a bill. A request bill with
                    // no changes causes no save call.
                    if (updateBillColl.size() > 0) {
                        SaveServiceHelper.save(updateBillColl.toArray(new DynamicObject[updateBillColl.size()]));
                    }

                }
            }

        }
    }

    /**
     * 获取事前申请单关联的报销单，筛选报销单状态为A、B、D
     */
    private static DynamicObject[] queryReimbursebills(Set<Long> reqBillIds) {
        // Finds bills downstream of the given request bills, keyed by entity name. Only the
        // reimbursement bill ids are used.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", reqBillIds.toArray(new Long[reqBillIds.size()]));
        QFilter reimburFilter = new QFilter("id", "in", targetBills.get("er_tripreimbursebill")).and(new QFilter("billstatus", "in", new Object[]{"A", "B", "D"}));
        // A first query keeps only the ids that pass the status filter. Collecting them into a set
        // removes duplicates before the full bills are loaded with their trip entries.
        DynamicObject[] reimburseBillIds = QueryServiceHelper.query("er_tripreimbursebill", "id", new QFilter[]{reimburFilter}).toArray(new DynamicObject[0]);
        Set<Long> reimburseIdSets = (Set)Arrays.stream(reimburseBillIds).map((v) -> {
            return v.getLong("id");
        }).collect(Collectors.toSet());
        return BusinessDataServiceHelper.load(reimburseIdSets.toArray(), EntityMetadataCache.getDataEntityType("er_tripreimbursebill"));
    }
}
