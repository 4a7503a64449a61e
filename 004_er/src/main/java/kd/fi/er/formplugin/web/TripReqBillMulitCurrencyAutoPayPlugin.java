/*
 * Supplies the trip request bill's per-currency accepted amounts to the multi-currency auto-pay
 * base class. It does this by grouping trip entries by their trip currency and summing their
 * amounts. It also registers a click listener on the advcontoolbarap2 toolbar and reports an empty
 * write-off loan entry number.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TripReqBillMulitCurrencyAutoPayPlugin extends AbstractMultiCurrencyAutoPayPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, the superclass's item click handling would not fire for the
        // advcontoolbarap2 toolbar.
        addItemClickListeners(new String[]{"advcontoolbarap2"});
    }

    @Override
    protected Map<Object, List<BigDecimal>> getMuiltCurrencyAccAmountInfoOApplier(DynamicObject billObj) {
        // Every trip entry is copied into a plain list so it can be streamed and grouped.
        DynamicObjectCollection tripEntryColl = billObj.getDynamicObjectCollection("tripentry");
        List<DynamicObject> detailEntryColl = new ArrayList();
        Iterator tripEntryIter = tripEntryColl.iterator();

        while(tripEntryIter.hasNext()) {
            DynamicObject tripEntry = (DynamicObject)tripEntryIter.next();
            detailEntryColl.add(tripEntry);
        }

        Map<Object, List<BigDecimal>> accAmtSumGroupByCurcy = new HashMap();
        if (!detailEntryColl.isEmpty()) {
            // Entries with no trip currency are dropped, and the rest are grouped by the
            // currency's pk value.
            Map<Object, List<DynamicObject>> detailGroupByCurrency = (Map)detailEntryColl.stream().filter((detail) -> {
                return detail.getDynamicObject("tripcurrency") != null;
            }).collect(Collectors.groupingBy((detail) -> {
                return detail.getDynamicObject("tripcurrency").getPkValue();
            }));
            Iterator iter = detailGroupByCurrency.entrySet().iterator();

            while(iter.hasNext()) {
                Map.Entry<Object, List<DynamicObject>> entry = (Map.Entry)iter.next();
                List<DynamicObject> tempDetailList = (List)entry.getValue();
                Object currencyID = entry.getKey();
                // Only entries with a positive triporiaccappamount are counted. Each currency maps
                // to [sum of triporiaccappamount, sum of tripaccappamount, exchange rate of the
                // first counted entry].
                tempDetailList.stream().filter((detail) -> {
                    return detail.getBigDecimal("triporiaccappamount").compareTo(BigDecimal.ZERO) > 0;
                }).forEach((detail) -> {
                    List<BigDecimal> amtList = (List)accAmtSumGroupByCurcy.get(currencyID);
                    if (amtList != null) {
                        amtList.set(0, amtList.get(0).add(detail.getBigDecimal("triporiaccappamount")));
                        amtList.set(1, amtList.get(1).add(detail.getBigDecimal("tripaccappamount")));
                    } else {
                        // Example: entries with amounts 100/700 and 200/1400 at rate 7 give [300,
                        // 2100, 7].
                        amtList = new ArrayList(3);
                        amtList.add(detail.getBigDecimal("triporiaccappamount"));
                        amtList.add(detail.getBigDecimal("tripaccappamount"));
                        amtList.add(detail.getBigDecimal("tripexchangerate"));
                    }

                    accAmtSumGroupByCurcy.put(currencyID, amtList);
                });
            }
        }

        return accAmtSumGroupByCurcy;
    }

    @Override
    protected String getWriteOffLoanEntryNumber() {
        // Returns an empty string, since this bill has no write-off loan entry.
        return "";
    }

}
