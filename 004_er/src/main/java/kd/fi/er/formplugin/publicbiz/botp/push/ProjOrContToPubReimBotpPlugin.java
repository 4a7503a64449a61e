/*
 * Conversion plugin for pushing source rows into public reimbursement bills. It also writes off
 * open balances of linked prepay bills (er_prepaybill) and daily loan bills (er_dailyloanbill).
 * afterGetSourceData loads those bills into the shared fields prepayBills and loanBills, so it
 * must run before afterCreateLink reads them. After links are created, each target bill's link
 * source ids are mapped, through the business-flow tracker, to prepay or loan entries. For each
 * such entry on a bill in status "G" with a positive original balance, a writeoffmoney row is
 * appended to the reimbursement bill. Finally, non-pushed write-off rows are dropped where a
 * pushed row exists for the same source bill.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ProjOrContToPubReimBotpPlugin extends AbstractConvertPlugIn {
    /**
     * 从项目及多对公费用中下推对公报销单的同时，需要自动将原单预提单的余额冲销到报销单
     */

    protected DynamicObject[] prepayBills = null;

    /**
     * Set in buildWfEntrys before any row is built, and read by createWriteOffLoanRow as the type
     * of each new write-off row.
     */
    private EntryType offEntryType;

    protected DynamicObject[] loanBills = null;

    /**
     * Every property later read from a prepay bill must be in this list, such as billpayerid,
     * billpayertype, wbsrcentryid, entryprojectno and entrycontractno, since only these fields are
     * loaded.
     */
    protected static String getPrepayBillSelectedFields() {

        return String.join(",", "id", "billno", "applier", "description", "bizdate", "billstatus", "currency",
                "costcompany", "costdept", "expenseentryentity.entrycostdept", "expenseentryentity.entrycostcompany",
                "expenseentryentity.id", "expenseentryentity.expenseitem", "expenseentryentity.entryprojectno",
                "expenseentryentity.entrycontractno", "expenseentryentity.entrycurrency",
                "expenseentryentity.exchangerate",
                "expenseentryentity.orgiexpebalanceamount", "expenseentryentity.expebalanceamount",
                "expenseentryentity.wbsrcbillid",
                "expenseentryentity.wbsrcentryid", "expenseentryentity.expquotetype",
                "billpayertype", "billpayerid");
    }

    /**
     * Loan bills read sourceentryid and applyprojectno instead of the prepay-specific fields, so
     * those are loaded here.
     */
    protected static String getloanBillSelectedFields() {

        return String.join(",", "id", "description", "currency.id", "billno", "applier", "bizdate", "billstatus",
                "costcompany", "costdept", "expenseentryentity.id",
                "expenseentryentity.entrycostdept", "expenseentryentity.entrycostcompany",
                "expenseentryentity.expenseitem",
                "expenseentryentity.entrycurrency",
                "expenseentryentity.exchangerate", "expenseentryentity.orgiexpebalanceamount",
                "expenseentryentity.expebalanceamount",
                "expenseentryentity.sourceentryid", "expenseentryentity.sourcebillid", "expenseentryentity.expquotetype",
                "expenseentryentity.applyprojectno");
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        List<DynamicObject> selectedRows = e.getSourceRows();
        // Ids of the selected source bills; they are matched against the source bill id recorded
        // on prepay and loan entries.
        List<Object> pkLists = selectedRows.stream().map(l -> l.get("id")).collect(Collectors.toList());

        // Prepay bills are found through expenseentryentity.wbsrcbillid, while loan bills are
        // found through expenseentryentity.sourcebillid.
        prepayBills = BusinessDataServiceHelper.load("er_prepaybill", getPrepayBillSelectedFields(),
                new QFilter[] { new QFilter("expenseentryentity.wbsrcbillid", "in", pkLists) });
        loanBills = BusinessDataServiceHelper.load("er_dailyloanbill", ProjOrContToPubReimBotpPlugin.getloanBillSelectedFields(),
                new QFilter[] { new QFilter("expenseentryentity.sourcebillid", "in", pkLists) });
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        // The same target entries are passed to both passes, so write-off rows from prepay bills
        // and from loan bills accumulate on the same reimbursement bills.
        ExtendedDataEntity[] expDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("expenseentryentity");
        buildWfEntrysByPrepay(expDataEntities, prepayBills);
        buildWfEntrysByLoan(expDataEntities, loanBills);
    }

    private void buildWfEntrysByPrepay(ExtendedDataEntity[] entitiesData, DynamicObject[] prepayBills) {
        String loanBillFormId = "er_prepaybill";
        buildWfEntrys(entitiesData, prepayBills, loanBillFormId);
    }

    private void buildWfEntrysByLoan(ExtendedDataEntity[] entitiesData, DynamicObject[] loanBills) {
        String loanBillFormId = "er_dailyloanbill";
        buildWfEntrys(entitiesData, loanBills, loanBillFormId);

    }

    private void buildWfEntrys(ExtendedDataEntity[] entitiesData, DynamicObject[] loanBills, String loanBillFormId) {
        // With no target entries or no loaded bills the pass does nothing, including no
        // clearDrawOffRows.
        if (entitiesData == null || entitiesData.length < 1) {
            return;
        }

        if (loanBills == null || loanBills.length < 1) {
            return;
        }
        offEntryType = (EntryType) getTgtMainType().getAllEntities().get("writeoffmoney");

        List<Long> sourceIds = new ArrayList<>();
        Map<Long, DynamicObject> mapSourceIdToPublicBills = new HashMap<>();
        // Each link row's expenseentryentity_lk_sid is a source entry id and is mapped to the
        // reimbursement bill owning the entry. Null or zero ids are skipped, and a repeated id
        // keeps the last bill.
        for (ExtendedDataEntity entity : entitiesData) {
            DynamicObjectCollection linkRows = entity.getDataEntity()
                    .getDynamicObjectCollection("expenseentryentity_lk");
            for (DynamicObject linkRow : linkRows) {
                Long sourceId = linkRow.getLong("expenseentryentity_lk_sid");
                if (sourceId != null && sourceId.compareTo(Long.valueOf("0")) != 0) {
                    sourceIds.add(sourceId);
                    mapSourceIdToPublicBills.put(sourceId, (DynamicObject) entity.getDataEntity().getParent());
                }
            }
        }
        // Loads every downstream row of those source entries, which may belong to several target
        // bill types.
        List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds(getSrcMainType().getName(),
                "expenseentryentity", sourceIds.toArray(new Long[sourceIds.size()]));

        Long loanBillTableId = EntityMetadataCache.loadTableDefine(loanBillFormId, "expenseentryentity").getTableId();

        Map<Long, DynamicObject> publicreimBillEntryRows = new TreeMap<>();
        for (BFRow targetRow : targetRows) {
            // Keeps only tracker rows whose target table is the expense entry table of the bill
            // type handled in this pass.
            if (loanBillTableId.compareTo(targetRow.getId().getTableId()) != 0)
                continue;
            // Builds prepay/loan entry id -> reimbursement bill. Example: source entry 11 is
            // linked from reimbursement bill R, and a tracker row from entry 11 to prepay entry
            // 501 yields 501 -> R.
            Long sourceEntryId = targetRow.getSId().getEntryId();
            DynamicObject publicReimBill = mapSourceIdToPublicBills.get(sourceEntryId);
            if (publicReimBill == null)
                continue;
            Long targetEntryId = targetRow.getId().getEntryId();
            publicreimBillEntryRows.put(targetEntryId, publicReimBill);
        }

        for (DynamicObject srcBill : loanBills) {
            String billstatus = srcBill.getString("billstatus");
            // Only bills in status "G" are written off; entries of other bills are ignored.
            if (!"G".equals(billstatus))
                continue;
            DynamicObjectCollection loanBillEntrys = srcBill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject loanBillEntry : loanBillEntrys) {
                Long srcOfTgtBillExpenseId = (Long) loanBillEntry.getPkValue();
                DynamicObject publicReimburseBill = publicreimBillEntryRows.get(srcOfTgtBillExpenseId);
                if (publicReimburseBill == null)
                    continue;
                BigDecimal iexpebalanceAmount = loanBillEntry.getBigDecimal("orgiexpebalanceamount");
                // An entry with no, zero or negative original balance has nothing to write off.
                if (iexpebalanceAmount == null || iexpebalanceAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                DynamicObject billPayer = publicReimburseBill.getDynamicObject("billpayerid");
                // For prepay bills, when the reimbursement bill has a payer, the prepay bill's
                // payer must have the same primary key. If the reimbursement bill has no payer, no
                // check is made.
                if ("er_prepaybill".equals(loanBillFormId)) {
                    // 报销单付款方需与预付单付款方一致
                    if (billPayer != null) {
                        Object billPayerId = billPayer.getPkValue();
                        DynamicObject prepayBillPayer = srcBill.getDynamicObject("billpayerid");
                        if (prepayBillPayer == null || !prepayBillPayer.getPkValue().equals(billPayerId)) {
                            continue;
                        }
                    }
                }

                DynamicObjectCollection offRows = publicReimburseBill.getDynamicObjectCollection("writeoffmoney");
                DynamicObject offRow = createWriteOffLoanRow(loanBillEntry, loanBillTableId, loanBillFormId);
                // New rows are numbered after the rows already in writeoffmoney, e.g. with 2
                // existing rows the new one gets seq 3.
                offRow.set("seq", Integer.valueOf(offRows.size() + 1));
                offRows.add(offRow);

            }
        }
        // Runs over the reimbursement bills matched in this pass only.
        clearDrawOffRows(publicreimBillEntryRows);
    }

    private DynamicObject createWriteOffLoanRow(DynamicObject loanBillEntry, Long loanBillTableId, String entityName) {
        // Builds a detached write-off row and a single link row pointing back to the given prepay
        // or loan entry.
        DynamicObject entryRow = new DynamicObject(offEntryType);

        DynamicObject loanBill = (DynamicObject) loanBillEntry.getParent();
        String billno = loanBill.getString("billno");
        DynamicObject sourceentrycostdept = loanBillEntry.getDynamicObject("entrycostdept");
        DynamicObject sourceentrycostcompany = loanBillEntry.getDynamicObject("entrycostcompany");
        String applierName = loanBill.getDynamicObject("applier").getString("name");
        Date projApplyDate = loanBill.getDate("bizdate");
        String projDescription = loanBill.getString("description");
        DynamicObject projCurrency = loanBillEntry.getDynamicObject("entrycurrency");

        DynamicObject projExpenseitem = loanBillEntry.getDynamicObject("expenseitem");
        BigDecimal exchangerate = loanBillEntry.getBigDecimal("exchangerate");
        BigDecimal orgiExpeBalanceAmount = loanBillEntry.getBigDecimal("orgiexpebalanceamount");
        BigDecimal curExpeBalanceAmount = loanBillEntry.getBigDecimal("expebalanceamount");
        String expquotetype = loanBillEntry.getString("expquotetype");
        long wbsrcentryid = 0L;
        String projectNo = "";

        // Daily loan entries take the source entry id from sourceentryid and the project from
        // applyprojectno. Prepay entries use wbsrcentryid and entryprojectno, and also copy the
        // header payer type, payer unit and the contract number.
        if (entityName.equalsIgnoreCase("er_dailyloanbill")) {
            wbsrcentryid = loanBillEntry.getLong("sourceentryid");
            entryRow.set("srcbilltype", "er_dailyloanbill");
            projectNo = loanBillEntry.getString("applyprojectno");
        } else {
            wbsrcentryid = loanBillEntry.getLong("wbsrcentryid");
            entryRow.set("srcbilltype", "er_prepaybill");
            String headwltype = loanBill.getString("billpayertype");
            DynamicObject headwlunit = loanBill.getDynamicObject("billpayerid");
            entryRow.set("srcentrywltype", headwltype);
            entryRow.set("srcentrywlunit", headwlunit);

            projectNo = loanBillEntry.getString("entryprojectno");
            entryRow.set("loancontractno", loanBillEntry.getString("entrycontractno"));
        }

        entryRow.set("sourceentrycostdept", sourceentrycostdept);
        entryRow.set("sourceentrycostcompany", sourceentrycostcompany);
        entryRow.set("loanbillnov1", billno);
        entryRow.set("loanperson", applierName);
        entryRow.set("loanapplydatev1", projApplyDate);

        entryRow.set("loandescriptionv1", projDescription);
        entryRow.set("loancurrency", projCurrency);
        entryRow.set("loanexchangerate", exchangerate);
        // The full remaining balance is written off: loanamount and accloanamount both take the
        // original-currency balance, and the two current-currency fields take the local balance.
        entryRow.set("loanamount", orgiExpeBalanceAmount);
        entryRow.set("currloanamount", curExpeBalanceAmount);

        entryRow.set("accloanamount", orgiExpeBalanceAmount);
        entryRow.set("curraccloanamount", curExpeBalanceAmount);
        entryRow.set("sourcebillid", loanBill.getPkValue());

        entryRow.set("sourceentryid", loanBillEntry.getPkValue());
        // sourcesign 1 marks the row as push-generated, which clearDrawOffRows uses to tell these
        // rows from the others.
        entryRow.set("sourcesign", Integer.valueOf(1));
        entryRow.set("sourceexpenseitem", projExpenseitem);
        entryRow.set("srcofsrcentryid", Long.valueOf(wbsrcentryid));

        entryRow.set("writeoffquotetype", expquotetype);
        entryRow.set("loanprojectno", projectNo);

        // The link row records the source table id, bill id and entry id, tying this write-off row
        // to the prepay or loan entry.
        DynamicObjectCollection offLinkRows = entryRow.getDynamicObjectCollection("writeoffmoney_lk");
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", Integer.valueOf(1));
        offLinkRow.set("writeoffmoney_lk_stableid", loanBillTableId);

        offLinkRow.set("writeoffmoney_lk_sbillid", loanBill.getPkValue());
        offLinkRow.set("writeoffmoney_lk_sid", loanBillEntry.getPkValue());
        offLinkRows.add(offLinkRow);
        return entryRow;
    }

    /*
     * 同一源单同时存在非下推生成和下推生成的冲销行时，移除非下推生成的冲销行
     */
    protected void clearDrawOffRows(Map<Long, DynamicObject> reimburseBillEntryRows) {
        // A bill appears once per mapped entry, so the same bill may be visited more than once. A
        // later visit finds no non-pushed rows left to remove for the overlapping source ids.
        Collection<DynamicObject> reimburseBills = reimburseBillEntryRows.values();
        // Keyed by the sourcebillid string and cleared for each bill, so the grouping never spans
        // bills.
        ArrayListMultimap multimap = ArrayListMultimap.create();
        ArrayListMultimap pushMultimap = ArrayListMultimap.create();
        for (DynamicObject reimburseBill : reimburseBills) {
            multimap.clear();
            pushMultimap.clear();
            DynamicObjectCollection offRows = reimburseBill.getDynamicObjectCollection("writeoffmoney");
            Iterator<DynamicObject> iterator = offRows.iterator();

            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (!next.getBoolean("sourcesign")) {
                    multimap.put(next.getString("sourcebillid"), next);
                } else {
                    pushMultimap.put(next.getString("sourcebillid"), next);
                }
            }
            // keySet is a live view of the multimap, so retainAll leaves drawSet with only source
            // bill ids that have both kinds of rows. Example: non-pushed rows for A and B and a
            // pushed row for B give {B}.
            Set<String> drawSet = multimap.keySet();
            Set<String> pushSet = pushMultimap.keySet();

            drawSet.retainAll(pushSet);

            iterator = offRows.iterator();
            // Removes only non-pushed rows whose source bill is in drawSet; pushed rows and rows
            // for other source bills stay.
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (drawSet.contains(next.getString("sourcebillid"))) {
                    if (!next.getBoolean("sourcesign")) {
                        iterator.remove();
                    }
                }
            }
        }
    }

}
