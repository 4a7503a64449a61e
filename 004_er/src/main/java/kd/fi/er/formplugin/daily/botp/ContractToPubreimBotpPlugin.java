/*
 * Converts contract bills into public reimbursement bills and attaches prepayment write-off rows
 * to them. Before row conditions are built, it reads the selected contracts' counterparty,
 * single-project numbers and framework flag. It then collects the expense lines with a positive
 * original balance from prepay bills that sit downstream of those contracts, have status G and are
 * payable to that counterparty. After links are created, it fills project numbers and net-of-tax
 * amounts on target expense lines and maps prepay entries to target bills through link rows and
 * tracker rows. It then appends one write-off row per prepay line not yet present. The instance
 * fields set in the first event are read in the second, so that call order is required.
 */
package kd.fi.er.formplugin.daily.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ContractToPubreimBotpPlugin extends AbstractToReimburseBotpPlugin {

    /**
     * Filled in afterCreateLink from the target "writeoffmoney" entity; createWriteOffLoanRow
     * builds its rows from this type, so it must be set first.
     */
    private EntryType preEntryType;
    /**
     * Prepay expense lines whose original balance is above zero, gathered in
     * beforeBuildRowCondition and turned into write-off rows in afterCreateLink.
     */
    private List<DynamicObject> prepayBillExpenses = new ArrayList<>();
    /**
     * Contract code to project bill number, filled only for contracts that have exactly one
     * project row.
     */
    private Map<String, String> projectNos = new HashMap<>(5);
    /**
     * Counterparty (partb) of the contract loaded last by getProjectNo; when null,
     * createPreQFilter matches no prepay bill.
     */
    private DynamicObject unitId;
    /**
     * Framework flag of the contract loaded last; it picks which target entry carries the link
     * rows and whether non-positive balances are skipped.
     */
    boolean frameworkcontract;

    private static final Log logger = LogFactory.getLog(ContractToPubreimBotpPlugin.class);

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        List<Object> pkLists = selectedRows.stream().map((v) -> {
            return v.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        // 从合同单获取单位、项目号和是否框架合同
        getProjectNo(pkLists);
        Set<Long> prepayBillIds = new HashSet<>();
        if (pkLists != null && pkLists.size() > 0) {
            // Copies the keys into a Long array for the tracker call; each key is cast to Long.
            Long[] pkArray = new Long[pkLists.size()];
            int index = 0;
            for (Object pk : pkLists) {
                pkArray[index] = (Long) pk;
                index++;
            }
            //查询合同单下游的预付单
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findTargetBills("er_contractbill", pkArray);
            for (Map.Entry<String, HashSet<Long>> entry : sourceBillMap.entrySet()) {
                if ("er_prepaybill".equals(entry.getKey())) {
                    Set<Long> ids = entry.getValue();
                    prepayBillIds.addAll(ids);
                }
            }
        }
        //查询已完结且与合同单位一致的预付单
        if (prepayBillIds != null && prepayBillIds.size() > 0) {
            String selectProperties = "id, billno, billstatus, applier, bizdate, description,billpayertype,billpayerid, "
                    + "expenseentryentity.entrycurrency, expenseentryentity.exchangerate, "
                    + "expenseentryentity.expenseamount, expenseentryentity.currexpenseamount,"
                    + "expenseentryentity.entrycostcompany,"
                    + "expenseentryentity.entrycostdept, expenseentryentity.happendate, "
                    + "expenseentryentity.expenseitem,"
                    + "expenseentryentity.expquotetype,"
                    + "expenseentryentity.expeapproveamount,"
                    + "expenseentryentity.expeapprovecurramount,"
                    + "expenseentryentity.orgiexpebalanceamount,"
                    + "expenseentryentity.expebalanceamount,"
                    + "expenseentryentity.entryprojectno,"
                    + "expenseentryentity.entrycontractno";
            QFilter preQf = createPreQFilter(prepayBillIds);
            DynamicObject[] prepayBills = BusinessDataServiceHelper
                    .load("er_prepaybill", selectProperties, new QFilter[]{preQf});
            //取出余额大于0的预付单分录
            if (prepayBills != null && prepayBills.length > 0) {
                for (DynamicObject applyBill : prepayBills) {
                    DynamicObjectCollection applyBillExpenses = applyBill.getDynamicObjectCollection("expenseentryentity");
                    for (DynamicObject applyBillExpense : applyBillExpenses) {
                        BigDecimal balanceAmount = applyBillExpense.getBigDecimal("orgiexpebalanceamount");
                        // Only strictly positive balances qualify, e.g. a line with 0 left is
                        // dropped.
                        if (balanceAmount.compareTo(BigDecimal.ZERO) > 0) {
                            prepayBillExpenses.add(applyBillExpense);
                        }
                    }
                }
            }
        }
    }

    private QFilter createPreQFilter(Set<Long> prepayBillIds) {
        //按单位筛选，无单位时不返回任何预付单
        if (unitId == null) {
            // The condition "1 <> 1" is never true, so the load returns no prepay bill.
            return new QFilter("1", "<>", 1);
        }
        // "1 = 1" is an always-true seed so the real conditions can be chained with and.
        QFilter q = new QFilter("1", "=", 1);
        q.and("billstatus", "=", "G");
        q.and("id", "in", prepayBillIds);
        // Keeps only prepay bills whose payer is the contract's counterparty.
        q.and("billpayerid", "=", unitId.getPkValue());
        return q;
    }

    private void getProjectNo(List<Object> pkLists) {
        for (Object pk : pkLists) {
            // One query per selected key; the first element is read, so the contract is expected
            // to exist.
            DynamicObject[] bills = BusinessDataServiceHelper.load("er_contractbill", "id,contractcode,partb,projectentryentity.projectbillno,frameworkcontract", new QFilter[]{new QFilter("id", "=", pk)});
            DynamicObject bill = bills[0];
            //获取合同单的单位
            unitId = (DynamicObject) bill.get("partb");
            DynamicObjectCollection pros = bill.getDynamicObjectCollection("projectentryentity");
            //只取一个项目的情况
            if (pros.size() == 1) {
                // E.g. a contract with the single project P1 stores code→P1; with two projects
                // nothing is stored and the target line later gets null.
                projectNos.put(bill.getString("contractcode"), (String) pros.get(0).get("projectbillno"));
            }
            //是否为框架合同
            frameworkcontract = bill.getBoolean("frameworkcontract");
        }
    }

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        //设置报销单费用分录中的项目号
        setExpenseProjectNos(e);
        //设置报销单费用分录中的不含税金额
        setExpenseNotaxAmount(e);
        // Captured before any write-off row is created below.
        this.preEntryType = (EntryType) this.getTgtMainType().getAllEntities().get("writeoffmoney");

        List<Long> sourceIds = new ArrayList<>();
        Map<Long, DynamicObject> mapSourceIdToReimburseBills = new HashMap<>();
        // Framework contracts link through expenseentryentity and others through contractentry; an
        // empty framework result falls back to contractentry.
        String key = frameworkcontract ? "expenseentryentity" : "contractentry";
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey(key);
        if (frameworkcontract && (expenseRows == null || expenseRows.length == 0)) {
            key = "contractentry";
            expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey(key);
        }
        for (ExtendedDataEntity expenseRow : expenseRows) {
            // Every scanned target row is marked with sourcesign 1.
            expenseRow.setValue("sourcesign", 1);
            DynamicObject bill = (DynamicObject) expenseRow.getDataEntity().getParent();
            String ispush = bill.getString("ispush");
            // ispush is compared as the text "true"; only then is the detail type set to the
            // contract type.
            if ("true".equals(ispush)) {
                bill.set("detailtype", "biztype_contract");
            }
            if ("expenseentryentity".equals(key)) {
                DynamicObjectCollection linkRows = expenseRow.getDataEntity().getDynamicObjectCollection("expenseentryentity_lk");
                for (DynamicObject linkRow : linkRows) {
                    // The link row's source id is the contract entry id; null or zero ids are
                    // skipped, and a repeated id keeps the last bill mapped to it.
                    Long sourceId = linkRow.getLong("expenseentryentity_lk_sid");
                    if (sourceId != null && sourceId.compareTo(Long.valueOf("0")) != 0) {
                        sourceIds.add(sourceId);
                        mapSourceIdToReimburseBills.put(sourceId, bill);
                    }
                }
            } else {
                DynamicObjectCollection linkRows = expenseRow.getDataEntity().getDynamicObjectCollection("contractentry_lk");
                for (DynamicObject linkRow : linkRows) {
                    Long sourceId = linkRow.getLong("contractentry_lk_sid");
                    if (sourceId != null && sourceId.compareTo(Long.valueOf("0")) != 0) {
                        sourceIds.add(sourceId);
                        mapSourceIdToReimburseBills.put(sourceId, bill);
                    }
                }
            }
        }

        // Write-off rows are only built when there is at least one prepay line and at least one
        // target row.
        if (prepayBillExpenses != null && prepayBillExpenses.size() >= 1 && expenseRows != null && expenseRows.length >= 1) {
            List<BFRow> sourceRows = null;
            // Non-framework contracts ask the tracker for rows on the expenseentryentity;
            // framework contracts use the overload without an entry key.
            if (!frameworkcontract) {
                sourceRows = BFTrackerServiceHelper.loadTargetRowIds("er_contractbill", "expenseentryentity",
                        sourceIds.toArray(new Long[sourceIds.size()]));
            } else {
                sourceRows = BFTrackerServiceHelper.loadTargetRowIds("er_contractbill",
                        sourceIds.toArray(new Long[sourceIds.size()]), OperateOption.create());
            }

            // Table id of the prepay expense entry, stored in each write-off link row so the row
            // traces back to that entry.
            Long sourceTableId = EntityMetadataCache.loadTableDefine("er_prepaybill", "expenseentryentity").getTableId();
            Map<Long, DynamicObject> reimburseBillEntryRows = new TreeMap();

            // Each tracker row is looked up by its source entry id; when a target bill is found,
            // it is stored under the row's own entry id, which is then matched against prepay line
            // ids.
            for (BFRow sourceRow : sourceRows) {
                Long entryId = sourceRow.getSId().getEntryId();
                DynamicObject reimburseBill = mapSourceIdToReimburseBills.get(entryId);
                if (reimburseBill == null) {
                    continue;
                }
                Long sourceEntryId = sourceRow.getId().getEntryId();
                reimburseBillEntryRows.put(sourceEntryId, reimburseBill);
            }
            // 查询合同单的下游关联行，用于按合同号补找报销单
            List<BFRow> sourceRowList = BFTrackerServiceHelper.loadTargetRowIds("er_contractbill",
                    sourceIds.toArray(new Long[sourceIds.size()]), OperateOption.create());
            // Tracker rows restricted to expenseentryentity, used below as the fallback for
            // non-framework contracts.
            List<BFRow> sourceEntryRowList = BFTrackerServiceHelper.loadTargetRowIds("er_contractbill",
                    "expenseentryentity", sourceIds.toArray(new Long[sourceIds.size()]));
            long starttime = System.currentTimeMillis();
            for (DynamicObject applyBillExpense : prepayBillExpenses) {
                Long applyBillExpenseId = (Long) applyBillExpense.getPkValue();
                DynamicObject reimburseBill = reimburseBillEntryRows.get(applyBillExpenseId);
                String entrycontractno = applyBillExpense.getString("entrycontractno");
                // Fallback when no tracker match exists: load the contract named by the prepay
                // line's contract number.
                if (reimburseBill == null && !StringUtils.isEmpty(entrycontractno)) {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle("er_contractbill", "id,contractcode,expenseentryentity.expenseitem,frameworkcontract", new QFilter[]{new QFilter("contractcode", "=", entrycontractno)});
                    if (bill != null) {
                        if (bill.getBoolean("frameworkcontract")) {
                            //框架合同
                            if (sourceRowList != null && sourceRowList.size() > 0) {
                                // Only the first tracker row's entry id is tried.
                                reimburseBill = reimburseBillEntryRows.get(sourceRowList.get(0).getId().getEntryId());
                            }
                        } else {
                            DynamicObjectCollection pros = bill.getDynamicObjectCollection("expenseentryentity");
                            //非框架合同
                            if (pros != null && pros.size() > 0) {
                                if (sourceEntryRowList != null && sourceEntryRowList.size() > 0) {
                                    reimburseBill = reimburseBillEntryRows.get(sourceEntryRowList.get(0).getId().getEntryId());
                                }
                            }
                        }
                    }
                }

                if (reimburseBill != null) {
                    BigDecimal balanceAmount = applyBillExpense.getBigDecimal("orgiexpebalanceamount");
                    // For framework contracts, a missing or non-positive balance skips the line.
                    if ((balanceAmount == null || balanceAmount.compareTo(BigDecimal.ZERO) <= 0) && frameworkcontract) {
                        continue;
                    }
                    DynamicObjectCollection offRows = reimburseBill.getDynamicObjectCollection("writeoffmoney");
                    boolean isExist = false;
                    // Compares sourceentryid with the prepay line id so the same prepay line is
                    // not written off twice on one bill.
                    for (DynamicObject row : offRows) {
                        Long sourceentryid = row.getLong("sourceentryid");
                        Long applyBillExpensePk = (Long) applyBillExpense.getPkValue();
                        if (sourceentryid != null && applyBillExpensePk != null && sourceentryid.compareTo(applyBillExpensePk) == 0) {
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        DynamicObject offRow = this.createWriteOffLoanRow(applyBillExpense, sourceTableId);
                        // Appends after existing rows, e.g. with two rows present the new seq is
                        // 3.
                        offRow.set("seq", offRows.size() + 1);
                        offRows.add(offRow);
                    }
                }
            }
            // Integer division by 1000 logs whole seconds, so a run under one second logs 0.
            logger.info("----对公报销带出关联合同预付遍历预付分录过程花费时间----" + (System.currentTimeMillis() - starttime) / 1000);
        }
    }

    private void setExpenseNotaxAmount(AfterCreateLinkEventArgs e) {
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey("expenseentryentity");
        for (ExtendedDataEntity row : expenseRows) {
            DynamicObject expense = row.getDataEntity();
            BigDecimal approveAmt = expense.getBigDecimal("expeapproveamount");
            BigDecimal rate = expense.getBigDecimal("taxrate");
            //报销单不含税金额= 金额 - 税额  税额= 金额 * (税率/(100+税率))
            BigDecimal tax = approveAmt.multiply(rate.divide(rate.add(BigDecimal.valueOf(100)), 8, RoundingMode.HALF_UP));
            BigDecimal noTaxAmt = approveAmt.subtract(tax);
            expense.set("orientryamount", noTaxAmt);
        }
    }

    private void setExpenseProjectNos(AfterCreateLinkEventArgs e) {
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey("expenseentryentity");
        for (ExtendedDataEntity row : expenseRows) {
            DynamicObject expense = row.getDataEntity();
            // Contracts without a single-project entry give null here.
            expense.set("entryprojectno", projectNos.get(expense.getString("entrycontractno")));
        }
    }

    private DynamicObject createWriteOffLoanRow(DynamicObject applyExpense, Long sTableId) {
        // The parent of a prepay expense line is its prepay bill header.
        DynamicObject prepayBill = (DynamicObject) applyExpense.getParent();
        DynamicObject offRow = new DynamicObject(this.preEntryType);
        String prepaybillno = prepayBill.getString("billno");
        String prepayperson = prepayBill.getDynamicObject("applier").getString("name");
        Date prepaybilldate = prepayBill.getDate("bizdate");
        String prepaydescription = prepayBill.getString("description");
        DynamicObject prepaycurrency = applyExpense.getDynamicObject("entrycurrency");
        BigDecimal prepayexchangerate = applyExpense.getBigDecimal("exchangerate");
        //原币余额
        BigDecimal orgiexpebalanceamount = applyExpense.getBigDecimal("orgiexpebalanceamount");
        //本位币余额
        BigDecimal expebalanceamount = applyExpense.getBigDecimal("expebalanceamount");
        String expquotetype = applyExpense.getString("expquotetype");
        Object expCostCompany = applyExpense.get("entrycostcompany");

        offRow.set("loanbillnov1", prepaybillno);
        offRow.set("loanperson", prepayperson);
        offRow.set("loanapplydatev1", prepaybilldate);
        offRow.set("loandescriptionv1", prepaydescription);
        offRow.set("loancurrency", prepaycurrency);
        offRow.set("loanexchangerate", prepayexchangerate);
        offRow.set("loanamount", orgiexpebalanceamount);
        offRow.set("currloanamount", expebalanceamount);
        //余额写入本次冲借款金额
        offRow.set("accloanamount", orgiexpebalanceamount);
        offRow.set("curraccloanamount", expebalanceamount);
        offRow.set("sourcebillid", prepayBill.getPkValue());
        offRow.set("srcofsrcentryid", applyExpense.getPkValue());
        offRow.set("sourceentrycostdept", applyExpense.get("entrycostdept"));
        offRow.set("sourceexpenseitem", applyExpense.get("expenseitem"));
        offRow.set("writeoffquotetype", expquotetype);
        offRow.set("srcbilltype", "er_prepaybill");
        offRow.set("sourceentrycostcompany", expCostCompany);
        // This is the value the duplicate check in afterCreateLink compares against.
        offRow.set("sourceentryid", applyExpense.getPkValue());
        //带出往来单位类型和单位
        offRow.set("srcentrywltype", prepayBill.get("billpayertype"));
        offRow.set("srcentrywlunit", prepayBill.get("billpayerid"));

        //对公报销单的预付核销要带出项目号、合同号
        offRow.set("loanprojectno", applyExpense.get("entryprojectno"));
        offRow.set("loancontractno", applyExpense.get("entrycontractno"));

        DynamicObjectCollection offLinkRows = offRow.getDynamicObjectCollection("writeoffmoney_lk");
        // One link row points the write-off row at the prepay bill and its expense line.
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", 1);
        offLinkRow.set("writeoffmoney_lk_stableid", sTableId);
        offLinkRow.set("writeoffmoney_lk_sbillid", prepayBill.getPkValue());
        offLinkRow.set("writeoffmoney_lk_sid", applyExpense.getPkValue());
        offLinkRows.add(offLinkRow);

        return offRow;
    }
}
