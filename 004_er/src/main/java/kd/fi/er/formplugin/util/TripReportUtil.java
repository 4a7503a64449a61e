/*
 * Resolves the current user's departments from the user's entry rows, loads approved trip requests
 * whose org is one of them, and keeps per applier one trip that covers the present moment. The
 * appliers are then sorted by that trip's start and each becomes a row built from a user lookup. A
 * user with no departments gets an empty list without any bill query.
 */
package kd.fi.er.formplugin.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Who of the current user's departments is travelling today, from the approved trip requests.
 */
public class TripReportUtil {

    private static final String TRIP_REQ_BILL = "er_tripreqbill";

    /**
     * One row per travelling applier, ordered by the start date of the trip under way: photo
     * (picturefield), name, position, department id, destination city and the user number used as
     * the chat id (useropenid).
     *
     * @param includeCurrentUser whether the current user's own trips count
     */
    public List<Map<String, String>> getOrderedList(boolean includeCurrentUser) {
        Long currentUserId = CommonServiceHelper.getCurrentUserID();
        Set<Object> deptIds = getUserDeptIds(currentUserId);
        List<Map<String, String>> result = new ArrayList<>();
        // Returning here also avoids a query with an empty "in" list.
        if (deptIds.isEmpty()) {
            return result;
        }
        // Start is compared with the current instant but end with today's midnight, so a trip
        // whose end date is today at 00:00 still counts all day, while a trip starting later today
        // does not yet.
        Date now = new Date();
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        // approved requests: E, or G for the loan requests
        QFilter statusFilter = QFilter.of("isloan='0' and billstatus='E'").or(QFilter.of("isloan='1' and billstatus='G'"));
        DynamicObject[] reqBills = BusinessDataServiceHelper.load(TRIP_REQ_BILL,
                "id,applier,org,tripentry.startdate,tripentry.enddate,tripentry.to",
                new QFilter[]{statusFilter, new QFilter("org", "in", deptIds)});
        // applier -> (start date, destination) of the trip under way
        Map<Long, Object[]> travelling = new LinkedHashMap<>();
        for (DynamicObject reqBill : reqBills) {
            DynamicObject applier = reqBill.getDynamicObject("applier");
            // Rows without an applier are skipped; the current user's own bills are skipped only
            // when includeCurrentUser is false.
            if (applier == null || (!includeCurrentUser && currentUserId.equals(applier.getPkValue()))) {
                continue;
            }
            for (DynamicObject trip : reqBill.getDynamicObjectCollection("tripentry")) {
                Date start = trip.getDate("startdate");
                Date end = trip.getDate("enddate");
                if (start != null && end != null && !now.before(start) && !today.after(end)) {
                    DynamicObject to = trip.getDynamicObject("to");
                    // putIfAbsent keeps the first matching trip met in load order, so for an
                    // applier with several current trips later ones are ignored even if they
                    // started earlier; the applier's primary key is cast to Long and the array
                    // holds start date, destination name or "", and org id.
                    travelling.putIfAbsent((Long) applier.getPkValue(), new Object[]{start,
                            to == null ? "" : to.getString("name"), ErCommonUtils.getPk(reqBill.get("org"))});
                }
            }
        }
        // Sorted by start ascending; the stream is ordered, so appliers with equal start dates
        // keep their first-found order.
        travelling.entrySet().stream()
                .sorted((a, b) -> ((Date) a.getValue()[0]).compareTo((Date) b.getValue()[0]))
                .forEach(entry -> result.add(buildRow(entry.getKey(), entry.getValue())));
        return result;
    }

    private Map<String, String> buildRow(Long userId, Object[] trip) {
        // One user lookup per row; a missing name or position becomes "", while a missing number
        // or org id becomes null.
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        Map<String, String> row = new HashMap<>(8);
        row.put("picturefield", ErCommonUtils.getUserImageFullPath(userId));
        row.put("textfield_name", userMap.get("name") == null ? "" : userMap.get("name").toString());
        row.put("textfield_position", userMap.get("applierpositionstr") == null ? "" : userMap.get("applierpositionstr").toString());
        row.put("dept", trip[2] == null ? null : trip[2].toString());
        row.put("textfield_city", (String) trip[1]);
        row.put("useropenid", userMap.get("number") == null ? null : userMap.get("number").toString());
        return row;
    }

    /**
     * Departments come from the user's entry rows, skipping rows with no department; an unknown
     * user gives an empty set.
     */
    private Set<Object> getUserDeptIds(Long userId) {
        Set<Object> deptIds = new HashSet<>();
        DynamicObject user = CommonServiceHelper.getUser(userId);
        if (user != null) {
            for (DynamicObject userEntry : user.getDynamicObjectCollection("entryentity")) {
                if (userEntry.getDynamicObject("dpt") != null) {
                    deptIds.add(userEntry.getDynamicObject("dpt").getPkValue());
                }
            }
        }
        return deptIds;
    }
}
