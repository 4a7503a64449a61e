/*
 * Builds the share detail entries of a reimbursement bill that is marked for sharing before
 * submission, by splitting each expense amount over the bill's share rule rows.
 * buildAndGetDoneEntrys selects the expense or trip entries, and packageWaitEntry copies the
 * non-zero ones into waiting entries of the er_sharedetailview type. handlDoneEntry then splits
 * each waiting entry by average, rate or amount into done entries, copying columns between entry
 * types by matching property names. The last rule row absorbs rounding leftovers, and
 * dealAmountTailDifference moves a negative last share onto the largest share. The result goes
 * either into the bill's own sharedetailentry collection or into a fresh view object.
 */
package kd.fi.er.business.share;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and no state besides the logger, so callers use it without an
 * instance.
 */
public class ERHandleBeforeShareService {
    /**
     * Records the start and the elapsed time of each share run, plus the intermediate rates of
     * trip bills shared by amount.
     */
    private static final Log logger = LogFactory.getLog(ERHandleBeforeShareService.class);

    /**
     * Builds the share detail entries of a bill that is shared before submission.
     * @param bill the bill to share
     * @param isView whether the entries are built for the share detail view instead of the bill
     * @return the built share detail entries
     */
    public static DynamicObjectCollection buildAndGetDoneEntrys(DynamicObject bill, Boolean isView) {
        // Wall-clock start in milliseconds. The end log divides the difference by 1000 in long
        // arithmetic, so 1999 ms is logged as 1s.
        Long starttime = System.currentTimeMillis();
        logger.info("\u5206\u644a\u5f00\u59cb>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + starttime);
        DynamicObjectCollection doneEntrys = new DynamicObjectCollection();
        // getBoolean yields a primitive, so a bill without the flag set counts as not shared and
        // gets an empty, unattached collection back.
        Boolean isShare = bill.getBoolean("isbeforeshare");
        if (!isShare) {
            return doneEntrys;
        }
        // The bill is flagged as shared before the check for waiting entries, so a bill with no
        // expense entries is still flagged.
        bill.set("isshared", true);
        IDataEntityType entityType = bill.getDataEntityType();
        String entityId = entityType.getName();

        Boolean isTripBill = Boolean.FALSE;
        // Trip reimburse bills keep their amounts in nested detail rows under tripentry, while
        // other bills use expenseentryentity directly. The flag decides both the source collection
        // and how packageWaitEntry unpacks it.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            isTripBill = Boolean.TRUE;
        }

        // entries waiting to be shared
        DynamicObjectCollection waitEntrys = new DynamicObjectCollection();
        if (isTripBill) {
            waitEntrys = bill.getDynamicObjectCollection("tripentry");
        } else {
            waitEntrys = bill.getDynamicObjectCollection("expenseentryentity");
        }

        // No waiting entries means there is nothing to split. The bill's existing sharedetailentry
        // rows are then left untouched, because the clearing below has not run yet.
        if (waitEntrys == null || waitEntrys.size() < 1) {
            return doneEntrys;
        }

        // Precision of the bill currency. It rounds the local-currency amounts (the curr columns),
        // while each waiting entry's own currency precision rounds the original amounts inside
        // handlDoneEntry.
        int precision = bill.getDynamicObject("currency").getInt("amtprecision");
        Object shareRule = bill.get("sharerule");
        Object shareMethod = bill.get("sharemethod");
        DynamicObject company = (DynamicObject) bill.get("company");
        // Stays null when the bill has no company. It is only read when deciding which tax counts
        // as deductible for offset entries.
        Long companyId = null;
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }

        // In view mode the entries belong to a new er_sharedetailview object and the bill keeps
        // its share detail rows. Otherwise the bill's own sharedetailentry collection is rebuilt
        // in place.
        if (isView) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("er_sharedetailview");
            DynamicObject shareObject = new DynamicObject(type);
            doneEntrys = shareObject.getDynamicObjectCollection("expenseentryentity");
        } else {
            doneEntrys = bill.getDynamicObjectCollection("sharedetailentry");
        }
        // Each run rebuilds the done entries from scratch, so rows from an earlier share never mix
        // with the new ones.
        if (doneEntrys != null && doneEntrys.size() > 0) {
            doneEntrys.clear();
        }


        // Apply-project and cost-estimate bills keep their rule rows under each expense entry and
        // are shared entry by entry without tail correction. All other bills share against the
        // bill-level expenseentryentity_rule collection.
        if (!ErEntityTypeUtils.isApplyProjectBill(entityId) && !ErEntityTypeUtils.isCostEstimateBill(entityId)) {
            DynamicObjectCollection newWaitEntrys = packageWaitEntry(isTripBill, waitEntrys);
            DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
            // Reused for every waiting entry and cleared each time, so handlDoneEntry always gets
            // exactly one waiting entry per call.
            DynamicObjectCollection packagetEntrys = new DynamicObjectCollection();
            // share each waiting entry on its own
            for (int j = 0; j < newWaitEntrys.size(); j++) {
                DynamicObject waitEntry = newWaitEntrys.get(j);
                if (packagetEntrys != null && packagetEntrys.size() > 0) {
                    packagetEntrys.clear();
                }
                packagetEntrys.add(waitEntry);
                // by amount or by expense item, only the rules belonging to this waiting entry apply
                DynamicObjectCollection newRuleEntrys = (DynamicObjectCollection) ruleEntrys.clone();
                // For non-trip bills shared by amount or by expense item, only the rules whose
                // sharewaitid_comrule equals this entry's sourceentryid apply. For example, rules
                // pointing at ids 11, 11 and 12 give two rows for waiting entry 11.
                if (!isTripBill && ("amount".equalsIgnoreCase(shareMethod.toString())
                        || "expenseitemrule".equalsIgnoreCase(shareRule.toString()))) {
                    newRuleEntrys.clear();
                    newRuleEntrys.addAll(ruleEntrys.stream()
                            .filter(ruleEntry -> Long.valueOf(waitEntry.getString("sourceentryid")).compareTo(Long.valueOf(ruleEntry.getLong("sharewaitid_comrule"))) == 0)
                            .collect(Collectors.toList()));
                    // When no rule row points at this waiting entry, a blank row is added. The
                    // entry still yields one done entry, which as the last rule takes the whole
                    // remaining balance whenever isLast holds.
                    if (newRuleEntrys == null || newRuleEntrys.size() < 1) {
                        newRuleEntrys.addNew();
                    }
                }
                // Records where this waiting entry's done entries start, since handlDoneEntry
                // appends to the shared doneEntrys collection.
                int doneStart = doneEntrys.size();
                handlDoneEntry(entityId, isView, precision, shareRule, shareMethod, packagetEntrys, newRuleEntrys, doneEntrys, companyId);
                // the tail correction runs over the done entries of this waiting entry
                DynamicObjectCollection currentDoneEntrys = new DynamicObjectCollection();
                for (int k = doneStart; k < doneEntrys.size(); k++) {
                    currentDoneEntrys.add(doneEntrys.get(k));
                }
                dealAmountTailDifference(currentDoneEntrys, waitEntry, true);
            }

            if (newWaitEntrys != null && newWaitEntrys.size() > 0) {
                // The tail correction has already run for each waiting entry above. This final
                // pass over all done entries uses the last waiting entry to decide whether to
                // skip negative amounts.
                dealAmountTailDifference(doneEntrys, newWaitEntrys.get(newWaitEntrys.size() - 1), true);
            }
        } else {
            // Each expense entry is packed on its own and shared against its own rule rows. An
            // entry with a zero amount packs into an empty collection and adds no done entries.
            for (int i = 0; i < waitEntrys.size(); i++) {
                DynamicObject expenEntry = waitEntrys.get(i);
                DynamicObjectCollection packagetEntrys = new DynamicObjectCollection();
                packagetEntrys.add(expenEntry);
                DynamicObjectCollection newWaitEntrys = packageWaitEntry(Boolean.FALSE, packagetEntrys);
                DynamicObjectCollection ruleEntrys = expenEntry.getDynamicObjectCollection("expenseentryentity_rule");
                handlDoneEntry(entityId, isView, precision, shareRule, shareMethod, newWaitEntrys,
                        ruleEntrys, doneEntrys, companyId);
            }
        }

        Long endtime = System.currentTimeMillis();
        logger.info("\u5206\u644a\u7ed3\u675f\uff0c\u6b64\u6b21\u5206\u644a\u5171\u8ba1\u82b1\u8d39\u65f6\u957f>>>>>>>>>>>>>>>>>>>>>" + (endtime - starttime) / 1000 + "s");

        return doneEntrys;
    }

    /**
     * Copies the expense entries (or the trip detail entries) with a non-zero amount into waiting entries.
     * @param isTripBill whether the entries belong to a trip reimburse bill
     * @param expEntrys the source entries
     * @return the waiting entries
     */
    private static DynamicObjectCollection packageWaitEntry(Boolean isTripBill, DynamicObjectCollection expEntrys) {
        // Waiting entries take their type from a throwaway er_sharedetailview object, which also
        // fixes the property names copied into them.
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_sharedetailview");
        DynamicObject shareObject = new DynamicObject(type);
        DynamicObjectCollection waitEntrys = shareObject.getDynamicObjectCollection("expenseentryentity_wait");
        DataEntityPropertyCollection waitEntryProps = waitEntrys.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection expEntryProps = expEntrys.getDynamicObjectType().getProperties();

        // new ids for trip detail entries that have not been saved yet
        long[] ids = getTripEntryDetailNums(expEntrys, isTripBill);
        int count = 0;

        for (int i = 0; i < expEntrys.size(); i++) {
            DynamicObject expEntry = expEntrys.get(i);
            // For trip bills, each non-zero detail row under a trip entry becomes its own waiting
            // entry. Otherwise each expense entry does.
            if (isTripBill) {
                DynamicObjectCollection tripDetailEntrys = expEntry.getDynamicObjectCollection("entryentity");
                if (tripDetailEntrys == null || tripDetailEntrys.size() == 0) {
                    continue;
                }
                DataEntityPropertyCollection tripDetailEntryProps = tripDetailEntrys.getDynamicObjectType().getProperties();
                for (int m = 0; m < tripDetailEntrys.size(); m++) {
                    DynamicObject tripDetailEntry = tripDetailEntrys.get(m);
                    BigDecimal oriEntryAmount = tripDetailEntry.getBigDecimal("orientryamount");
                    // Rows with a null or zero original amount yield no waiting entry, so nothing
                    // zero is ever split.
                    if (oriEntryAmount == null || oriEntryAmount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    DynamicObject waitEntry = waitEntrys.addNew();
                    // copy the properties whose names match
                    tripDetailEntryProps.forEach(tripDetailEntryProp -> {
                        String tripDetailEntryPropName = tripDetailEntryProp.getName();
                        waitEntryProps.forEach(waitEntryProp -> {
                            String waitEntryPropName = waitEntryProp.getName();
                            if (waitEntryPropName.contains(tripDetailEntryPropName) && !tripDetailEntryPropName.contains("id")
                                    && !waitEntryPropName.equalsIgnoreCase("seq") && !waitEntryPropName.equalsIgnoreCase("id")
                                    && !tripDetailEntryPropName.equalsIgnoreCase("expenseitem")
                                    && !tripDetailEntryPropName.equalsIgnoreCase("isallowedittaxtaxrate")) {
                                waitEntry.set(waitEntryPropName, tripDetailEntry.get(tripDetailEntryPropName));
                            }
                        });
                    });
                    waitEntry.set("tripitem_wait", tripDetailEntry.get("expenseitem"));
                    waitEntry.set("expenseamount_wait", tripDetailEntry.getBigDecimal("orientryamount"));
                    waitEntry.set("currexpenseamount_wait", tripDetailEntry.getBigDecimal("entryamount"));
                    waitEntry.set("expeapproveamount_wait", tripDetailEntry.getBigDecimal("orientryappamount"));
                    waitEntry.set("expeapprovecurramount_w", tripDetailEntry.getBigDecimal("entryappamount"));
                    waitEntry.set("expquotetype_wait", tripDetailEntry.getBigDecimal("detailquotetype"));
                    // The trip detail row stores cost company, department, expense item and cost
                    // center under travel-prefixed names, which the name match cannot pair with
                    // the _wait columns.
                    waitEntry.set("entrycostcompany_wait", tripDetailEntry.get("travelcostcompany"));
                    waitEntry.set("entrycostdept_wait", tripDetailEntry.get("travelcostdept"));
                    waitEntry.set("expenseitem_wait", tripDetailEntry.get("travelexpenseitem"));
                    waitEntry.set("std_entrycostcenter_wait", tripDetailEntry.get("travelcostcenter"));

                    // The project lives on the parent trip entry, not on the detail row. It is
                    // only set when present, so a value copied by name is not overwritten with
                    // null.
                    if(expEntry.get("std_project") != null){
                        waitEntry.set("std_project_wait",expEntry.get("std_project"));
                    }

                    // unsaved detail entries get a generated id so they can be linked
                    Long entryId = (Long) tripDetailEntry.getPkValue();
                    if (Objects.equals(entryId, 0L) && ids != null && ids.length > 0) {
                        tripDetailEntry.set("id", ids[count++]);
                    }
                    // The key is read again after the possible assignment. sourceentryid is later
                    // matched against sharewaitid_comrule and copied into lkwaitentryid.
                    waitEntry.set("sourceentryid", tripDetailEntry.getPkValue());
                }
            } else {
                BigDecimal waitAmount = expEntry.getBigDecimal("expenseamount");
                // Expense entries with a null or zero amount are left out, just as the zero trip
                // detail rows are.
                if (waitAmount == null || waitAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                DynamicObject waitEntry = waitEntrys.addNew();
                // copy the properties whose names match
                expEntryProps.forEach(expEntryProp -> {
                    String expEntryPropName = expEntryProp.getName();
                    waitEntryProps.forEach(waitEntryProp -> {
                        String waitEntryPropName = waitEntryProp.getName();
                        // Uses the same name-containment rule as the trip branch, but without the
                        // expenseitem and isallowedittaxtaxrate exclusions.
                        if (waitEntryPropName.contains(expEntryPropName) && !expEntryPropName.contains("id")
                                && !waitEntryPropName.equalsIgnoreCase("seq") && !waitEntryPropName.equalsIgnoreCase("id")) {
                            waitEntry.set(waitEntryPropName, expEntry.get(expEntryPropName));
                        }
                    });
                });
                waitEntry.set("sourceentryid", expEntry.getPkValue());
            }
        }
        return waitEntrys;
    }

    /**
     * Splits each waiting entry over the rule entries and adds the results to the share detail entries.
     */
    private static void handlDoneEntry(String entityId, Boolean isShareDetailView, int precision, Object shareRule, Object shareMethod,
                                       DynamicObjectCollection waitEntrys, DynamicObjectCollection ruleEntrys, DynamicObjectCollection doneEntrys,
                                       Long companyId) {
        // Property lists are read once per call and reused for every name match in the loops
        // below.
        DataEntityPropertyCollection waitEntryProps = waitEntrys.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection ruleEntryProps = ruleEntrys.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection doneEntryProps = doneEntrys.getDynamicObjectType().getProperties();
        // the year rule uses the month rule columns
        if (StringUtils.equals(shareRule.toString(), "yearrule")) {
            shareRule = "monthrule";
        }
        // shareRule is reassigned above, and the lambdas below need an effectively final copy of
        // it.
        Object shareRuleNew = shareRule;
        // Both totals build up over every waiting entry of the call. Callers in this class pass
        // one waiting entry per call, so in practice they cover one entry's rules and feed the
        // isLast test.
        BigDecimal totalShareRate = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        // sum of the rule amounts, used by trip bills shared by amount
        BigDecimal totalRulesAmount = BigDecimal.ZERO;
        // Only trip bills shared by amount need the total of the rule amounts, because each rule
        // amount becomes a rate against this total. For example, rules of 30 and 70 give a total
        // of 100.
        if ("amount".equalsIgnoreCase(shareMethod.toString()) && ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            List<BigDecimal> totalRulesAmountList = ruleEntrys.stream()
                    .map(v -> v.getBigDecimal("shareamount_comrule")).collect(Collectors.toList());
            if (!totalRulesAmountList.isEmpty()) {
                for (BigDecimal amount : totalRulesAmountList) {
                    totalRulesAmount = totalRulesAmount.add(amount).setScale(precision, RoundingMode.HALF_UP);
                }
            }
        }

        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
        int size = waitEntrys.size();
        for (int j = 0; j < size; j++) {
            DynamicObject waitEntry = waitEntrys.get(j);
            // The waiting entry's own currency precision rounds the original amounts, while
            // precision rounds the local-currency ones.
            int entryPrecision = waitEntry.getDynamicObject("entrycurrency_wait").getInt("amtprecision");
            BigDecimal waitAmount = waitEntry.getBigDecimal("expenseamount_wait");
            BigDecimal waitAmountCurr = waitEntry.getBigDecimal("currexpenseamount_wait");
            BigDecimal waitApproveAmount = waitEntry.getBigDecimal("expeapproveamount_wait");
            BigDecimal waitApproveAmountCurr = waitEntry.getBigDecimal("expeapprovecurramount_w");
            BigDecimal waitTaxAmount = waitEntry.getBigDecimal("taxamount_wait");
            BigDecimal waitApproveTax = waitEntry.getBigDecimal("approvetax_wait");
            BigDecimal waitDeTaxAmount = waitEntry.getBigDecimal("deductibletax_wait");
            BigDecimal waitItemInoutAmount = waitEntry.getBigDecimal("iteminoutamount_wait");
            // amounts still left to share
            BigDecimal balanceWaitAmount = waitAmount;
            BigDecimal balanceWaitAmountCurr = waitAmountCurr;
            BigDecimal balanceWaitApproveAmount = waitApproveAmount;
            BigDecimal balanceWaitApproveAmountCurr = waitApproveAmountCurr;
            BigDecimal balanceWaitTaxAmount = waitTaxAmount;
            BigDecimal balanceWaitApproveTax = waitApproveTax;
            BigDecimal balanceWaitDeTaxAmount = waitDeTaxAmount;
            BigDecimal balanceWaitItemInoutAmount = waitItemInoutAmount;

            int ruleEntrySize = ruleEntrys.size();
            // The number of rule rows is the divisor for the average method. With no rule rows the
            // loop below never runs, so no division by zero happens.
            BigDecimal shareNum = new BigDecimal(ruleEntrySize);
            for (int i = 0; i < ruleEntrySize; i++) {
                DynamicObject ruleEntry = ruleEntrys.get(i);
                // One done entry is added per rule row, so a waiting entry with three rules yields
                // three done entries.
                DynamicObject doneEntry = doneEntrys.addNew();
                // properties already filled from the rule entry
                List<String> currentRuleProps = new ArrayList<>();

                // A done column takes its value from the rule row when the name without the sd
                // prefix appears in the rule name and the rule name holds comrule, the rule type,
                // remark or std_entrycostcenter_crule. Names with id and null values are skipped.
                ruleEntryProps.forEach(ruleEntryProp -> {
                    String ruleEntryPropName = ruleEntryProp.getName();
                    doneEntryProps.forEach(doneEntryProp -> {
                        String doneEntryPropName = doneEntryProp.getName();
                        String doneEntryPropNameNew = handleColName(doneEntryPropName);
                        if ((ruleEntryPropName.contains("comrule") || ruleEntryPropName.contains(shareRuleNew.toString()) || ruleEntryPropName.contains("remark")
                                || ruleEntryPropName.contains("std_entrycostcenter_crule"))
                                && ruleEntryPropName.contains(doneEntryPropNameNew)
                                && !ruleEntryPropName.contains("id") && !doneEntryPropNameNew.equalsIgnoreCase("seq")
                                && !doneEntryPropNameNew.equalsIgnoreCase("id") && ruleEntry.get(ruleEntryPropName) != null
                                 ) {
                            doneEntry.set(doneEntryPropName, ruleEntry.get(ruleEntryPropName));
                            // Recorded so the copy from the waiting entry below cannot overwrite a
                            // value that came from the rule row.
                            currentRuleProps.add(doneEntryPropName);
                        }
                    });
                });

                // the remaining properties come from the waiting entry
                waitEntryProps.forEach(waitEntryProp -> {
                    String waitEntryPropName = waitEntryProp.getName();
                    doneEntryProps.forEach(doneEntryProp -> {
                        String doneEntryPropName = doneEntryProp.getName();
                        String doneEntryPropNameNew = handleColName(doneEntryPropName);
                        if (!currentRuleProps.contains(doneEntryPropName)
                                && waitEntryPropName.contains(doneEntryPropNameNew)
                                && !waitEntryPropName.contains("id") && !doneEntryPropNameNew.equalsIgnoreCase("seq")
                                && !doneEntryPropNameNew.equalsIgnoreCase("id")) {
                            doneEntry.set(doneEntryPropName, waitEntry.get(waitEntryPropName));
                        }
                    });
                });

                // Under the expense item rule, a rule row tied to this waiting entry supplies the
                // expense item, cost company and department. Any other row falls back to the
                // waiting entry's own values.
                if (StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
                    if (Long.valueOf(waitEntry.getString("sourceentryid")).compareTo(Long.valueOf(ruleEntry.getLong("sharewaitid_comrule"))) == 0) {
                        doneEntry.set("sdexpenseitem", ruleEntry.get("entryexpenseitem"));
                    } else {
                        doneEntry.set("sdexpenseitem", waitEntry.get("expenseitem_wait"));
                    }

                    if (Long.valueOf(waitEntry.getString("sourceentryid")).compareTo(Long.valueOf(ruleEntry.getLong("sharewaitid_comrule"))) == 0) {
                        doneEntry.set("sdentrycostcompany", ruleEntry.get("entrycostcompany_orgrule"));
                        doneEntry.set("sdentrycostdept", ruleEntry.get("entrycostdept_orgrule"));
                    } else {
                        doneEntry.set("sdentrycostcompany", waitEntry.get("entrycostcompany_wait"));
                        doneEntry.set("sdentrycostdept", waitEntry.get("entrycostdept_wait"));
                    }
                }

                // Links each done entry back to its source expense entry or trip detail row.
                doneEntry.set("lkwaitentryid", waitEntry.get("sourceentryid"));

                // Deductible tax and item in-out amount start at zero, because some branches below
                // only set them in certain cases.
                BigDecimal deTaxAmount = BigDecimal.ZERO;
                BigDecimal itemInoutAmount = BigDecimal.ZERO;
                BigDecimal amount;
                BigDecimal amountCurr;
                BigDecimal approveAmount;
                BigDecimal approveAmountCurr;
                BigDecimal taxAmount;
                BigDecimal approveTax;
                // Average: every amount is divided by the rule count. For example, 100.00 over
                // three rules gives 33.33 each, and the last rule later takes the balance of
                // 33.34.
                if ("avg".equalsIgnoreCase(shareMethod.toString())) {
                    amount = waitAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    amountCurr = waitAmountCurr.divide(shareNum, precision, RoundingMode.HALF_UP);
                    approveAmount = waitApproveAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    approveAmountCurr = waitApproveAmountCurr.divide(shareNum, precision, RoundingMode.HALF_UP);
                    taxAmount = waitTaxAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    approveTax = waitApproveTax.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    deTaxAmount = waitDeTaxAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    itemInoutAmount = waitItemInoutAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                } else if ("rate".equalsIgnoreCase(shareMethod.toString())) {
                    // the share rate is stored as a percentage
                    int scale = doneEntry.getBigDecimal("sdsharerate").scale();
                    BigDecimal shareRate = doneEntry.getBigDecimal("sdsharerate").divide(BigDecimal.valueOf(100L),
                            scale + 2, RoundingMode.HALF_EVEN);
                    amount = waitAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    amountCurr = waitAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                    approveAmount = waitApproveAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    approveAmountCurr = waitApproveAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                    taxAmount = waitTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    approveTax = waitApproveTax.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    deTaxAmount = waitDeTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    itemInoutAmount = waitItemInoutAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    // Summed so the view-mode isLast test can tell whether the rates add up to
                    // exactly one.
                    totalShareRate = totalShareRate.add(shareRate);
                } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                    // When the rule amounts total zero or less, the whole method ends here, so no
                    // later rule row or waiting entry of this call gets processed.
                    if (totalRulesAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        return;
                    }
                    // trip bills shared by amount: each rule's share of the total rule amount becomes its rate
                    int scale = 20;
                    amount = ruleEntry.getBigDecimal("shareamount_comrule").setScale(precision, RoundingMode.HALF_UP);
                    // Scale 20 keeps the rate precise. For example, three equal rules give
                    // 0.33333333333333333333 each.
                    BigDecimal shareRate = amount.divide(totalRulesAmount, scale, RoundingMode.HALF_EVEN);
                    logger.info("----amount----" + amount + "----totalRulesAmount----" + totalRulesAmount + "----shareRate----" + shareRate);
                    // the last rule takes the remaining rate
                    if (i == ruleEntrys.size() - 1) {
                        shareRate = BigDecimal.ONE.subtract(totalShareRate);
                    }
                    amount = waitAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    amountCurr = waitAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                    approveAmount = waitApproveAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    approveAmountCurr = waitApproveAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                    taxAmount = waitTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    approveTax = waitApproveTax.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    deTaxAmount = waitDeTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    itemInoutAmount = waitItemInoutAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    totalShareRate = totalShareRate.add(shareRate);
                    logger.info("----shareRate multiply 100----" + shareRate.multiply(BigDecimal.valueOf(100L)));
                    // The done entry keeps the rate as a percentage, for example 0.3 is stored as
                    // 30.
                    doneEntry.set("sdsharerate", shareRate.multiply(BigDecimal.valueOf(100L)));
                } else {
                    // shared by the amounts entered on the rule entries
                    BigDecimal waitExchangedRate = waitEntry.getBigDecimal("exchangerate_wait");
                    String waitQuoteType = waitEntry.getString("expquotetype_wait");
                    if (waitQuoteType == null || StringUtils.isBlank(waitQuoteType)) {
                        // An empty quote type is treated as "0" for the currency conversion,
                        // the same as the price conversion below.
                        waitQuoteType = "0";
                    }
                    amount = ruleEntry.getBigDecimal("shareamount_comrule").setScale(entryPrecision, RoundingMode.HALF_UP);
                    amountCurr = AmountUtils.getCurrencyAmount(amount, waitExchangedRate, precision, waitQuoteType);
                    approveAmount = ruleEntry.getBigDecimal("shareappamount_comrule").setScale(entryPrecision, RoundingMode.HALF_UP);
                    approveAmountCurr = AmountUtils.getCurrencyAmount(approveAmount, waitExchangedRate, precision, waitQuoteType);
                    BigDecimal waitTaxRate = waitEntry.getBigDecimal("taxrate_wait");
                    // With no tax rate, the taxes follow the proportion of the shared amount. For
                    // example, 40 of 100 gives a ratio of 0.400000 at precision 2, so a tax of
                    // 5.00 shares 2.00. Approved, deductible and in-out amounts use the
                    // approved-amount ratio.
                    if (waitTaxRate.compareTo(BigDecimal.ZERO) == 0) {
                        // no tax rate: split the taxes in proportion to the shared amounts
                        waitTaxRate = amount.divide(waitAmount, entryPrecision + 4, RoundingMode.HALF_UP);
                        BigDecimal waitApproveTaxRate = approveAmount.divide(waitApproveAmount, entryPrecision + 4, RoundingMode.HALF_UP);
                        taxAmount = waitTaxAmount.multiply(waitTaxRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                        approveTax = waitApproveTax.multiply(waitApproveTaxRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                        deTaxAmount = waitDeTaxAmount.multiply(waitApproveTaxRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                        itemInoutAmount = waitItemInoutAmount.multiply(waitApproveTaxRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    } else {
                        // the tax rate is stored as a percentage
                        waitTaxRate = waitTaxRate.divide(BigDecimal.valueOf(100L), entryPrecision + 4, RoundingMode.HALF_UP);

                        taxAmount = amount.multiply(waitTaxRate)
                                .divide(BigDecimal.ONE.add(waitTaxRate), entryPrecision + 4, RoundingMode.HALF_UP)
                                .setScale(entryPrecision, RoundingMode.HALF_UP);
                        approveTax = approveAmount.multiply(waitTaxRate)
                                .divide(BigDecimal.ONE.add(waitTaxRate), entryPrecision + 4, RoundingMode.HALF_UP)
                                .setScale(entryPrecision, RoundingMode.HALF_UP);

                        Boolean waitoffset = waitEntry.getBoolean("offset_wait");

                        // Deductible tax is set only for offset entries, and a company system
                        // parameter picks the approved tax or the plain tax. Non-offset entries
                        // keep zero.
                        if (waitoffset) {
                            if (SystemParamterUtil.isAmountToDeductibletax(companyId)) {
                                deTaxAmount = approveTax;
                            } else {
                                deTaxAmount = taxAmount;
                            }
                        }
                        // Configuration value 1 bases the transfer-out amount on the plain tax,
                        // and any other value bases it on the approved tax, minus the deductible
                        // tax in both cases.
                        String formulaType = ErStdConfig.get("transferouttax.formula");
                        if (StringUtils.equalsIgnoreCase(formulaType, "1")) {
                            itemInoutAmount = taxAmount.subtract(deTaxAmount);
                        } else {
                            itemInoutAmount = approveTax.subtract(deTaxAmount);
                        }
                    }
                    // Only the amount method sums the shared amounts. The view-mode isLast test
                    // compares this sum with the waiting amount.
                    totalAmount = totalAmount.add(amount);
                }

                // the last rule entry takes what is left, so the shares add up to the waiting amounts
                if (i == ruleEntrys.size() - 1) {
                    Boolean isLast = Boolean.FALSE;
                    if (isShareDetailView) {
                        if (totalShareRate.compareTo(BigDecimal.ONE) == 0
                                || "avg".equalsIgnoreCase(shareMethod.toString())
                                || totalAmount.compareTo(waitAmount) == 0
                                || totalAmount.compareTo(BigDecimal.ZERO) == 0) {
                            isLast = Boolean.TRUE;
                        }
                    } else {
                        isLast = Boolean.TRUE;
                    }
                    if (isLast) {
                        amount = balanceWaitAmount;
                        amountCurr = balanceWaitAmountCurr;
                        taxAmount = balanceWaitTaxAmount;
                        approveTax = balanceWaitApproveTax;
                        approveAmount = balanceWaitApproveAmount;
                        approveAmountCurr = balanceWaitApproveAmountCurr;
                        deTaxAmount = balanceWaitDeTaxAmount;
                        itemInoutAmount = balanceWaitItemInoutAmount;
                    }
                }
                // Balances are reduced even for the last rule, so after the loop they hold
                // whatever the done entries did not take.
                balanceWaitAmount = balanceWaitAmount.subtract(amount);
                balanceWaitAmountCurr = balanceWaitAmountCurr.subtract(amountCurr);
                balanceWaitTaxAmount = balanceWaitTaxAmount.subtract(taxAmount);
                balanceWaitApproveTax = balanceWaitApproveTax.subtract(approveTax);
                balanceWaitApproveAmount = balanceWaitApproveAmount.subtract(approveAmount);
                balanceWaitApproveAmountCurr = balanceWaitApproveAmountCurr.subtract(approveAmountCurr);
                balanceWaitDeTaxAmount = balanceWaitDeTaxAmount.subtract(deTaxAmount);
                balanceWaitItemInoutAmount = balanceWaitItemInoutAmount.subtract(itemInoutAmount);

                doneEntry.set("sdexpenseamount", amount);
                doneEntry.set("sdcurrexpenseamount", amountCurr);
                doneEntry.set("sdexpeapproveamount", approveAmount);
                doneEntry.set("sdexpeapprovecurramount", approveAmountCurr);
                doneEntry.set("sdtaxamount", taxAmount);
                // The amount without tax is stored as the shared amount minus its tax, for example
                // 106.00 − 6.00 = 100.00.
                doneEntry.set("sdorientryamount", amount.subtract(taxAmount));
                doneEntry.set("sdapprovetax", approveTax);
                // Apply-project and cost-estimate share details do not receive a deductible tax
                // value. For the price below, they instead treat the approved tax as deductible.
                if(!ErEntityTypeUtils.isApplyProjectBill(entityId) && !ErEntityTypeUtils.isCostEstimateBill(entityId)) {
                    doneEntry.set("sddeductibletax", deTaxAmount);
                }

                if (ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId)) {
                    deTaxAmount = approveTax;
                }
                BigDecimal price;
                // The approve-tax formula setting decides whether the price subtracts the
                // deductible tax or the approved tax from the approved amount. For example, 106.00
                // minus an approved tax of 6.00 gives 100.00.
                if (StringUtils.equals(approveTaxFormulaType, "1")) {
                    price = approveAmount.subtract(deTaxAmount);
                } else {
                    price = approveAmount.subtract(approveTax);
                }
                doneEntry.set("sdprice", price);
                BigDecimal changeRate = doneEntry.getBigDecimal("sdexchangerate");
                // Here an empty quote type defaults to "0", as for the waiting entries.
                String detailQuoteType = ObjectUtils.defaultIfNull(doneEntry.getString("sdquotetype"), "0");
                BigDecimal curprice = AmountUtils.getCurrencyAmount(price, changeRate, precision, detailQuoteType);
                doneEntry.set("sdcurprice", curprice);
                // The happen date follows the entry month only when the month is set. Otherwise
                // the copied date stays.
                if (doneEntry.getDate("sdentrymonth") != null) {
                    doneEntry.set("sdhappendate", doneEntry.getDate("sdentrymonth"));
                }

                // The in-out amount is written only when the done entry type has that column.
                if (doneEntry.containsProperty("sditeminoutamount")) {
                    doneEntry.set("sditeminoutamount", itemInoutAmount);
                }
            }
        }
    }


    // strips the "sd" prefix of share detail column names
    private static String handleColName(String doneEntryPropName) {
        String doneEntryPropNameNew = "";
        if (doneEntryPropName.startsWith("sd")) {
            doneEntryPropNameNew = doneEntryPropName.substring(2);
        } else {
            doneEntryPropNameNew = doneEntryPropName;
        }
        return doneEntryPropNameNew;
    }

    /**
     * Runs the negative-tail correction without a waiting entry, so it never skips negative
     * waiting amounts and never touches the in-out amount.
     */
    @Deprecated
    public static void dealAmountTailDifference(DynamicObjectCollection currentDoneEntrys, Boolean isbefore){
        List<String> propArr = Lists.newArrayListWithCapacity(10);
        if (isbefore) {
            propArr.addAll(Arrays.asList("sdexpenseamount", "sdcurrexpenseamount", "sdexpeapproveamount", "sdexpeapprovecurramount", "sdtaxamount",
                    "sdapprovetax", "sddeductibletax", "sdorientryamount", "sdprice", "sdcurprice"));
        } else {
            propArr.addAll(Arrays.asList("expenseamount", "currexpenseamount", "expeapproveamount", "expeapprovecurramount", "taxamount",
                    "approvetax", "deductibletax", "orientryamount", "price", "curprice"));
        }
        for (String prop : propArr) {
            dealAmountPropTailDifference(currentDoneEntrys, null, prop);
        }
    }

    /**
     * Corrects one amount column. When the last share is negative, it is set to zero and the
     * shortfall is added to the largest share. For example, 60, 50 and −10 become 50, 50 and 0,
     * and the first of several equal maxima is used.
     */
    private static void dealAmountPropTailDifference(DynamicObjectCollection currentDoneEntrys, DynamicObject waitEntry, String propName) {
        // An empty or null collection is left as it is.
        if (currentDoneEntrys != null && !currentDoneEntrys.isEmpty()) {

            int size = currentDoneEntrys.size();
            DynamicObject lastEntry = currentDoneEntrys.get(size - 1);
            boolean handleTailDifference = Boolean.TRUE;
            // negative waiting amounts are left as they are
            if (waitEntry != null && waitEntry.getBigDecimal("expenseamount_wait") != null
                    && waitEntry.getBigDecimal("expenseamount_wait").compareTo(BigDecimal.ZERO) < 0){
                handleTailDifference = Boolean.FALSE;
            }
            if (handleTailDifference && lastEntry.containsProperty(propName)) {
                BigDecimal lastAmountValue = lastEntry.getBigDecimal(propName);
                // a negative last amount is moved onto the entry with the largest amount
                if (lastAmountValue.compareTo(BigDecimal.ZERO) < 0) {
                    // Zeroed before the maximum is searched, so the last entry cannot be picked as
                    // the maximum while it still holds the negative value.
                    lastEntry.set(propName, BigDecimal.ZERO);
                    // Null values count as zero here, so Collections.max always has comparable
                    // values.
                    List<BigDecimal> amountCurrList = currentDoneEntrys.stream()
                            .map(v -> v.getBigDecimal(propName) != null ? v.getBigDecimal(propName) : BigDecimal.ZERO).collect(Collectors.toList());
                    BigDecimal maxAmountCurr = Collections.max(amountCurrList);
                    int maxIndex = amountCurrList.indexOf(maxAmountCurr);

                    DynamicObject maxEntry = currentDoneEntrys.get(maxIndex);
                    maxEntry.set(propName, maxAmountCurr.add(lastAmountValue));
                }
            }
        }
    }

    /**
     * Keeps this public signature, but it returns null without reading its arguments.
     */
    @Deprecated
    public static DynamicObjectCollection packageWaitEntry(Boolean isTripBill, DynamicObjectCollection expEntrys, DynamicObject parentBill, Boolean isShareDetailView) {
        return null;
    }

    /**
     * Keeps this public signature, but its body is empty.
     */
    @Deprecated
    public static void handlDoneEntry(DynamicObjectCollection waitEntrys, DynamicObjectCollection ruleEntrys, DynamicObjectCollection doneEntrys,
                                      int precision, Object shareRule, Object shareMethod, Boolean isShareDetailView, String entityId) {

    }


    /**
     * Generates ids for all trip detail entries.
     * @param expEntrys the trip entries
     * @param isTripBill whether the entries belong to a trip reimburse bill
     * @return the generated ids, or null when none are needed
     */
    private static long[] getTripEntryDetailNums(DynamicObjectCollection expEntrys, boolean isTripBill) {
        // Sums the detail rows of every trip entry, saved or not, so the generated array is at
        // least as long as the number of ids packageWaitEntry can use.
        int count = 0;
        long[] ids = null;
        if (!expEntrys.isEmpty() && isTripBill) {
            for (int i = 0; i < expEntrys.size(); i++) {
                DynamicObjectCollection tripDetailEntrys = expEntrys.get(i).getDynamicObjectCollection("entryentity");
                if (!tripDetailEntrys.isEmpty()) {
                    count = count + tripDetailEntrys.size();
                }
            }

            // Draws count fresh ids from the sequence of the reimburse entry table. For non-trip
            // bills or empty input, null is returned and no ids are drawn.
            ids = DB.genLongIds("t_er_reimburseentry", count);
        }
        return ids;
    }

    /**
     * isbefore picks the sd-prefixed share detail column names; otherwise the same columns are
     * named without the prefix. Each named column is corrected separately, including the in-out
     * amount.
     */
    public static void dealAmountTailDifference(DynamicObjectCollection currentDoneEntrys, DynamicObject waitEntry, Boolean isbefore) {
        List<String> propArr = Lists.newArrayListWithCapacity(10);
        if (isbefore) {
            propArr.addAll(Arrays.asList("sdexpenseamount", "sdcurrexpenseamount", "sdexpeapproveamount",
                    "sdexpeapprovecurramount", "sdtaxamount", "sdapprovetax", "sddeductibletax",
                    "sdorientryamount", "sdprice", "sdcurprice", "sditeminoutamount"));
        } else {
            propArr.addAll(Arrays.asList("expenseamount", "currexpenseamount", "expeapproveamount",
                    "expeapprovecurramount", "taxamount", "approvetax", "deductibletax",
                    "orientryamount", "price", "curprice", "iteminoutamount"));
        }
        for (String prop : propArr) {
            dealAmountPropTailDifference(currentDoneEntrys, waitEntry, prop);
        }
    }



}
