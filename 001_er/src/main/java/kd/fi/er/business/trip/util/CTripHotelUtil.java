/*
 * Puts the travelers of each hotel settlement entry in one shared order. The EmployeeID order of
 * the first entry's OrderDetail.ClientDetailList is the reference. Each later entry whose ID
 * sequence differs gets its ClientDetailList rebuilt in that order, changing the caller's JSON in
 * place. A separate helper maps the IsHasSpecialInvoice flag to an integer invoice type.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CTripHotelUtil {

    /**
     * An empty array leaves everything unchanged. The first entry is only read, never reordered.
     */
    public static void handleHotelJson(JSONArray detailCheckingBill) {
        List<String> dataList = Lists.newArrayListWithCapacity(detailCheckingBill.size());
        // Maps each EmployeeID to its position in the first entry. If an ID repeats there, its
        // last position wins.
        Map<String, Integer> sortMap = Maps.newHashMapWithExpectedSize(16);
        for (int hotelIndex = 0; hotelIndex < detailCheckingBill.size(); hotelIndex++) {
            boolean equals;
            JSONObject settlementInfoDetailObject = (JSONObject) detailCheckingBill.get(hotelIndex);
            JSONObject orderDetailObject = settlementInfoDetailObject.getJSONObject("OrderDetail");
            JSONArray travelers = orderDetailObject.getJSONArray("ClientDetailList");
            if (hotelIndex == 0) {
                for (int i = 0; i < travelers.size(); i++) {
                    String tmpEmployeeID = getEmployeeID(travelers, i);
                    dataList.add(tmpEmployeeID);
                    sortMap.put(tmpEmployeeID, i);
                }
            } else {

                List<String> tmpList = Lists.newArrayListWithCapacity(travelers.size());
                for (int i = 0; i < travelers.size(); i++) {
                    tmpList.add(getEmployeeID(travelers, i));
                }
                // The joined ID strings are compared, so any change of sequence triggers a
                // reorder. For example, a first entry of [A,B] and a later one of [B,A] give "BA"
                // ≠ "AB".
                equals = String.join("", tmpList).equals(String.join("", dataList));
                if (!equals) {
                    dealDiffOrder(sortMap, orderDetailObject, travelers);
                }
            }
        }
    }


    private static void dealDiffOrder(Map<String, Integer> sortMap, JSONObject orderDetailObject, JSONArray travelers) {

        // A TreeMap iterates keys in ascending order, so the groups come out in first-entry order.
        Map<Integer, List<JSONObject>> innerSortMap = Maps.newTreeMap();
        List<JSONObject> unmatchedTravelers = Lists.newArrayList();
        JSONArray finalTravelers = new JSONArray();
        for (int i = 0; i < travelers.size(); i++) {
            JSONObject traveler = travelers.getJSONObject(i);
            // Example: with a first entry of [A,B,C], a later [C,X,A] yields groups {0:[A], 2:[C]}
            // and unmatched [X], so the final list is [A,C,X].
            Integer index = sortMap.get(getEmployeeID(travelers, i));
            if (index != null) {
                innerSortMap.computeIfAbsent(index, k -> Lists.newArrayList()).add(traveler);
            } else {
                unmatchedTravelers.add(traveler);
            }
        }
        // If no traveler matches the first entry, the list is left as it was. Otherwise travelers
        // whose EmployeeID is not in the first entry are placed after the others, and travelers
        // sharing an ID keep their relative order.
        if (!innerSortMap.isEmpty()) {
            Set<Map.Entry<Integer, List<JSONObject>>> entries = innerSortMap.entrySet();
            for (Map.Entry<Integer, List<JSONObject>> entry : entries) {
                finalTravelers.addAll(entry.getValue());
            }
            finalTravelers.addAll(unmatchedTravelers);
            // The new array replaces the old one inside the caller's OrderDetail object.
            orderDetailObject.remove("ClientDetailList");
            orderDetailObject.put("ClientDetailList", finalTravelers);
        }
    }

    private static String getEmployeeID(JSONArray travelers, int i) {
        JSONObject traveler = travelers.getJSONObject(i);
        return traveler.getString("EmployeeID");
    }

    /**
     * 处理发票类型
     */
    public static Integer dealInvoiceType(JSONObject hotelObject) {
        // "T" gives 2 and "F" gives 1. A missing, empty or any other value gives 9999.
        String isHasSpecialInvoice = hotelObject.getString("IsHasSpecialInvoice");
        if (StringUtils.isEmpty(isHasSpecialInvoice)) {
            return 9999;
        }
        switch (isHasSpecialInvoice) {
            case "T":
                return 2;
            case "F":
                return 1;
            default:
                return 9999;
        }
    }

}
