/*
 * Covers the loan bill's stop payment: the stop form's amount limits, the list checks before that
 * form opens, the ban on un-auditing a stopped bill, and the advance flag set on save. The run
 * helper writes four loans and a payment bill and inserts the records option into any Runner
 * command. Loan 4101 is audited with 500 approved and 500 on its payee row, 4103 is already
 * stopped, and a payment bill is sourced from 4104.
 */
package kd.fi.er.formplugin.daily.web.loan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The loan bill: its edit plug-in, the list's stop payment and the stop-payment form. */
class LoanBillStopPaymentTest {

    /**
     * args[0] is the Runner command; the remaining arguments follow the inserted records option.
     */
    private static String run(Path dir, String... args) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_dailyloanbill": [
               {"id": 4101, "billno": "LN-101", "billstatus": "E", "isstopreim": false,
                "expenseentryentity": [{"id": 41011, "expeapproveamount": 500.00}],
                "accountentry": [{"id": 41012, "payertype": "er_payeer", "orireceiveamount": 500.00}]},
               {"id": 4102, "billno": "LN-102", "billstatus": "B", "isstopreim": false},
               {"id": 4103, "billno": "LN-103", "billstatus": "G", "isstopreim": true},
               {"id": 4104, "billno": "LN-104", "billstatus": "F", "isstopreim": false}],
             "cas_paybill": [{"id": 4201, "billno": "PAY-1", "billstatus": "B", "entry": [{"e_sourcebillid": 4104}]}]}
            """);
        // Two slots are added: the command stays first, the option and path take the next two, and
        // the rest shift up by two.
        String[] all = new String[args.length + 2];
        all[0] = args[0];
        all[1] = "--records";
        all[2] = records.toString();
        System.arraycopy(args, 1, all, 3, args.length - 1);
        return Runner.run(all);
    }

    @Test
    void theStopPaymentFormKeepsApprovedAmountsAtMostTheOriginalOnes(@TempDir Path dir) throws Exception {
        // Opens 4101 in stop mode, raises the approved amount above its original 500 and lowers
        // the received amount to 300.
        String out = run(dir, "form", "--form", "er_dailyloanbill", "--type", "bill", "--pk", "4101", "--param", "isstopreim=true",
            "--plugin", ErLoanStopGridEdit.class.getName(), "--value", "expeapproveamount@0=600.00", "--value", "orireceiveamount@0=300.00");
        // Opening in stop mode sends a column property call for the approved amount column to the
        // client.
        assertTrue(out.contains("client invoke expenseentryentity.setColProp[expeapproveamount, l, 0]"), out);
        assertTrue(out.contains("tip 止付核定金额不能大于原核定金额。"), out);
        // 600 is over the original 500, so the approved amount falls back to 500 with a tip.
        assertTrue(out.contains("\"expeapproveamount\":500}"), out);
        // 300 is under the original 500 and is kept.
        assertTrue(out.contains("\"orireceiveamount\":300"), out);
    }

    @Test
    void theStopPaymentFormKeepsTheReceivedAmountAtMostTheOriginalOne(@TempDir Path dir) throws Exception {
        String out = run(dir, "form", "--form", "er_dailyloanbill", "--type", "bill", "--pk", "4101", "--param", "isstopreim=true",
            "--plugin", ErLoanStopGridEdit.class.getName(), "--value", "orireceiveamount@0=700.00");
        assertTrue(out.contains("tip 止付核定金额不能大于原核定金额。"), out);
        // 700 on the received amount is over 500 and goes back to 500 with the same tip.
        assertTrue(out.contains("\"orireceiveamount\":500"), out);
    }

    @Test
    void stopPaymentOpensTheStopFormForAnAuditedBillWithNothingOnTheWay(@TempDir Path dir) throws Exception {
        String out = stop(dir, "4101");
        // Audited 4101 with no payment under way opens the stop form in stop mode.
        assertTrue(out.contains("shown BillShowParameter{formId=er_dailyloanbill_stop") && out.contains("customParams={isstopreim=true}"), out);
        // 4102 is neither audited nor awaiting payment, 4104 has a payment bill under way, and a
        // two-bill selection is refused as a batch.
        assertTrue(stop(dir, "4102").contains("tip 只有\"审核通过\"或\"等待付款\"的单据允许止付。"));
        assertTrue(stop(dir, "4104").contains("tip 当前单据存在在途下游\"代发单\"或\"付款单\"，不允许止付。"));
        assertTrue(stop(dir, "4101,4104").contains("tip \"止付\"不支持批量操作。"));
    }

    private static String stop(Path dir, String selected) throws Exception {
        // Selects the given ids on the loan list and presses the stop payment toolbar item.
        return run(dir, "form", "--form", "er_dailyloanbill", "--type", "list", "--plugin", ErLoanBaseBillList.class.getName(),
            "--select", selected, "--item", "toolbarap:stopreim:stopreim");
    }

    @Test
    void aStoppedBillCannotBeUnaudited(@TempDir Path dir) throws Exception {
        String out = run(dir, "form", "--form", "er_dailyloanbill", "--type", "list", "--plugin", ErLoanBaseBillList.class.getName(),
            "--select", "4103", "--item", "_toolbar_:bar_unaudit:unaudit");
        // A bill already stopped is refused before any un-audit runs.
        assertTrue(out.contains("tip 止付单不允许反审核。"), out);
        assertTrue(!out.contains("operation unaudit"), out);
    }

    @Test
    void aStoppedBillAmongSeveralSelectedCannotBeUnaudited(@TempDir Path dir) throws Exception {
        String out = run(dir, "form", "--form", "er_dailyloanbill", "--type", "list", "--plugin", ErLoanBaseBillList.class.getName(),
            "--select", "4101,4103", "--item", "_toolbar_:bar_unaudit:unaudit");
        // One stopped bill in the selection blocks the un-audit for all of them.
        assertTrue(out.contains("tip 止付单不允许反审核。"), out);
        assertTrue(!out.contains("operation unaudit"), out);
    }

    @Test
    void aPayeeOtherThanStaffOrOtherMakesTheLoanAnAdvance(@TempDir Path dir) throws Exception {
        String plugin = LoanBiillAdvancePlugin.class.getName();
        // Saving 4101 as it stands, with its er_payeer payee row, leaves isadvance false.
        String out = run(dir, "form", "--form", "er_dailyloanbill", "--type", "bill", "--pk", "4101", "--plugin", plugin, "--op", "save");
        assertTrue(out.contains("changed er_dailyloanbill 4101 {\"isadvance\":false}"), out);
        out = run(dir, "form", "--form", "er_dailyloanbill", "--type", "bill", "--pk", "4101", "--plugin", plugin,
            "--newrow", "accountentry", "--value", "payertype@1=bd_supplier", "--op", "save");
        assertTrue(out.contains("\"isadvance\":true"), out);
    }
}
