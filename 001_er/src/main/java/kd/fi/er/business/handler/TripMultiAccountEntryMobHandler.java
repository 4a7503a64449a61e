/*
 * Rebuilds the payee entry of the mobile travel reimbursement. Amounts per traveller are gathered
 * from "tripentry", skipping month-settlement rows, in one of two layouts chosen by
 * DailyBillServiceHelper.isNewTripReim. The base class then creates the payee rows and reports
 * people without accounts. Finally resolveCostDept copies each traveller's travel cost company
 * onto their payee row. resolveCostDept must run after createAccountEntry, because it reads the
 * rows created there.
 */
package kd.fi.er.business.handler;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.common.SettlementTypeEnum;

/**
 * @Description 差旅费报销单收款信息处理(移动)
 */
public class TripMultiAccountEntryMobHandler extends MultiAccountEntryHandler {

    /**
     * 生成多人账户收款信息
     */
    @Override
    public void generateAccountEntry(IFormView view) {
        ACC_ENTRY_NAME = "accountentry";
        applier = (DynamicObject) view.getModel().getValue("applier");
        clearAccountEntry(view.getModel());
        createAccountEntry(view);
        resolveCostDept(view);
    }

    /**
     * Each traveller is mapped to the travel cost company of the first detail row, in entry order,
     * that lists them and has a company. Later rows never override that choice, and rows without a
     * company are skipped.
     */
    protected void resolveCostDept(IFormView view) {
        DynamicObjectCollection tripEntry = view.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        Map<Long, DynamicObject> payerIdMapAccCostCompany = new HashMap<>();
        tripEntry.stream().forEach(card -> {
            DynamicObjectCollection detailEntry = card.getDynamicObjectCollection("entryentity");
            detailEntry.stream().forEach(row -> {
                DynamicObject accCostCompany = row.getDynamicObject("travelcostcompany");
                if (accCostCompany == null) {
                    return;
                }
                // The merge function keeps a single entry when a row lists the same traveller
                // twice; both values are the same company anyway.
                Map<Long, DynamicObject> map = row.getDynamicObjectCollection("trip2travelers").stream().filter(Objects::nonNull)
                        .collect(Collectors.toMap(traver -> traver.getLong("fbasedataid_id"), traver -> accCostCompany, (v1, v2) -> accCostCompany));
                map.entrySet().stream().filter(entry -> payerIdMapAccCostCompany.get(entry.getKey()) == null).forEach(entry -> {
                    DynamicObject object = payerIdMapAccCostCompany.put(entry.getKey(), entry.getValue());
                });
            });
        });
        DynamicObjectCollection accEntry = view.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry");
        IntStream.range(0, accEntry.size()).forEach(idx -> {
            // The person id is read from the row's "payer" object through its own "payer"
            // reference. Payees not found in the map keep their current cost company.
            Long payerId = accEntry.get(idx).getDynamicObject("payer").getDynamicObject("payer").getLong("id");
            if (payerIdMapAccCostCompany.get(payerId) != null) {
                accEntry.get(idx).set("acccostcompany",payerIdMapAccCostCompany.get(payerId));
                // The value was set on the entity directly rather than through model.setValue, so
                // the field is refreshed on screen by hand.
                view.updateView("acccostcompany", idx);
            }
        });

    }

    protected void createAccountEntry(IFormView view) {
        Map<Long, BigDecimal> applierAmountMap = groupExpAmountByApplier(view);
        Set<Long> reimburseIds = buildAccountEntryView(applierAmountMap, view);
        showConfirm(reimburseIds, view);
    }

    /**
     * 费用按照报销人进行分组
     *
     * @param view 表单视图
     *
     * @return 分组完成后，以ID作为key的map
     */
    private Map<Long, BigDecimal> groupExpAmountByApplier(IFormView view) {
        // Travellers on shared rows go into multipleTravers with zero. Solo travellers add up
        // their amounts in singleTraver. The final putAll lets the solo sums overwrite the zeros,
        // so a person is paid only for what they travelled alone. Example: trip1 {A, B} 300 and
        // trip2 {A} 100 give {A: 100, B: 0}.
        Map<Long, BigDecimal> singleTraver = new HashMap<>();
        Map<Long, BigDecimal> multipleTravers = new HashMap<>();

        if (DailyBillServiceHelper.isNewTripReim(view.getModel())) {
            DynamicObjectCollection tripEntryDOs = view.getModel().getEntryEntity("tripentry");
            for (DynamicObject tripEntry : tripEntryDOs) {
                DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    // In the new layout each detail row has its own traveller list, so the
                    // shared-or-solo decision is made row by row.
                    if (SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(entry.getString("settlementtype"))) {
                        continue;
                    }
                    DynamicObjectCollection travelers = entry.getDynamicObjectCollection("trip2travelers");
                    BigDecimal tripApproveAmount = entry.getBigDecimal("entryappamount");
                    addValueToMap(travelers, tripApproveAmount, multipleTravers, singleTraver);
                }
            }
        } else {
            DynamicObjectCollection tripEntryDOs = view.getModel().getEntryEntity("tripentry");
            for (DynamicObject tripEntry : tripEntryDOs) {
                DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
                DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
                // In the old layout, the trip's non-month-settlement detail amounts are summed
                // first and then assigned using the trip-level travellers. The one-element array
                // lets the lambda accumulate the total.
                final BigDecimal[] tripApproveAmount = {BigDecimal.ZERO};
                entries.stream()
                        .filter(e -> !SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(e.getString("settlementtype")))
                        .forEach(e -> tripApproveAmount[0] = tripApproveAmount[0].add(e.getBigDecimal("entryappamount")));
                addValueToMap(travelers, tripApproveAmount[0], multipleTravers, singleTraver);
            }
        }

        multipleTravers.putAll(singleTraver);
        return multipleTravers;
    }

    private void addValueToMap(DynamicObjectCollection travelers, BigDecimal tripApproveAmount,
                               Map<Long, BigDecimal> multipleTravers, Map<Long, BigDecimal> singleTraver) {
        // With more than one traveller, each person is entered with zero and duplicate ids
        // collapse to one key; the trip's amount is not split among them.
        if (travelers.size() > 1) {
            Map<Long, BigDecimal> tripNoAmountMap =
                    travelers.stream()
                            .filter(Objects::nonNull)
                            .map(e -> e.getLong("fbasedataid_id"))
                            .collect(Collectors.toMap(e -> e, e -> BigDecimal.ZERO, (e1, e2) -> e1));
            multipleTravers.putAll(tripNoAmountMap);
        } else {
            Long traverId;
            if (travelers.isEmpty()) {
                // A row or trip with no travellers is charged to the applier.
                traverId = (Long) applier.getPkValue();
            } else {
                traverId = travelers.get(0).getLong("fbasedataid_id");
            }
            if (singleTraver.get(traverId) != null) {
                singleTraver.put(traverId, singleTraver.get(traverId).add(tripApproveAmount));
            } else {
                singleTraver.put(traverId, tripApproveAmount);
            }
        }

    }


}
