/*
 * Opens withholding bill 61 with ExpenseWithholdingBillEdit and checks the fields the plugin sets
 * on load and its copy check. It then runs ErBarLimitOneLineCheckList on the list for the copy and
 * write-off toolbar items. RECORDS has two placeholders, the approvetax.formula setting and bill
 * 61's iswriteoff flag, which formatted fills in. The helper open appends any extra steps after
 * the fixed arguments.
 */
package kd.fi.er.formplugin.publicbiz.bill.withholding;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;
import kd.fi.er.formplugin.publicbiz.bill.common.ErBarLimitOneLineCheckList;

/** The withholding bill: a pushed bill recomputes its rows' prices; write-off bills keep no balance and are not copied. */
class ExpenseWithholdingBillEditTest {

    /**
     * Bill 61 has one row whose wbsrcbillid is set while isdownbill is false. Bill 62 is an
     * audited write-off bill, used only by the list checks.
     */
    private static final String RECORDS = """
        {"er_stdconfig": [{"id": 1, "key": "approvetax.formula", "value": "%s"}],
         "er_withholdingbill": [
          {"id": 61, "billno": "WH-61", "billstatus": "A", "iswriteoff": %s, "isdownbill": false, "balanceamount": 1060.0,
           "expenseentryentity": [{"wbsrcbillid": "301", "expeapproveamount": 1000.0, "expenseamount": 1060.0, "taxamount": 60.0,
             "approvetax": 60.0, "deductibletax": 50.0, "orientryamount": 0.0, "price": 0.0, "expeapprovecurramount": 1000.0,
             "expebalanceamount": 1000.0}]},
          {"id": 62, "billno": "WH-62", "billstatus": "E", "iswriteoff": true}]}
        """;

    private static String open(String formula, boolean writeOff, String... steps) {
        String[] args = {"--form", "er_withholdingbill", "--pk", "61", "--plugin", ExpenseWithholdingBillEdit.class.getName()};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return JobRun.form(RECORDS.formatted(formula, writeOff), all);
    }

    @Test
    void pushedBillPricesItsRows() {
        String out = open("0", false);
        // isdownbill is false in the records and comes out true after loading.
        assertTrue(out.contains("\"isdownbill\":true,"), out);
        // With formula 0 the price is the approved amount minus the approved tax: 1000 - 60 = 940.
        // orientryamount takes the approved amount, 1000.
        assertTrue(out.contains("\"orientryamount\":1000,\"price\":940,"), out);
        assertTrue(open("0", false, "--op", "copy").contains("operation copy success"));
        // formula 1: the deductible tax comes off instead of the approved tax
        assertTrue(open("1", false).contains("\"price\":950,"));
    }

    @Test
    void writeOffBillKeepsNoBalanceAndIsNotCopied() {
        String out = open("0", true);
        // As a write-off bill, both the header balance of 1060 and the row balance of 1000 come
        // out as 0.
        assertTrue(out.contains("\"balanceamount\":0,"), out);
        assertTrue(out.contains("\"expebalanceamount\":0,"), out);
        assertTrue(open("0", true, "--op", "copy").contains("tip 所选单据为冲销预提单，不允许复制。"));
        // On the list, selecting write-off bill 62 for copy gives the same tip as the edit page.
        String list = JobRun.form(RECORDS.formatted("0", false), "--form", "er_withholdingbill", "--type", "list",
            "--plugin", ErBarLimitOneLineCheckList.class.getName(), "--select", "62", "--item", "toolbarap:bar_copy:copy");
        assertTrue(list.contains("tip 所选单据为冲销预提单，不允许复制。"), list);
        // Selecting two rows for write-off is refused with a one-row tip before anything else
        // happens.
        String two = JobRun.form(RECORDS.formatted("0", false), "--form", "er_withholdingbill", "--type", "list",
            "--plugin", ErBarLimitOneLineCheckList.class.getName(), "--select", "61,62", "--item", "toolbarap:bar_writeoff");
        assertTrue(two.contains("tip 请选择一行数据操作。"), two);
    }
}
