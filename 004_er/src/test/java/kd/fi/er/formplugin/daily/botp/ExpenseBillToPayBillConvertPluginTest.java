/*
 * Checks two conversions from daily reimbursement bills, one into cashier payment bills and one
 * into agent payment bills, both run through the push helper over the same BILLS records. Expense
 * item 80 maps to fund flow item 82 through er_rel_expense_fundflow. RB-1's payer account 90
 * carries bank 91. Org 100000 has fisbankroll true and org 200 false, and the agent push is
 * refused as soon as RB-2, whose cost company is 200, is included.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Expense bills pushed to payment bills and to agent payment bills: fund flow item, payer bank, fund org. */
class ExpenseBillToPayBillConvertPluginTest {

    /**
     * RB-1 has cost company 100000 and a payer account; RB-2 has cost company 200 and no payer
     * account.
     */
    private static final String BILLS = """
        {"bos_org": [{"id": 100000, "name": "Head Co", "number": "HQ", "fisbankroll": true}, {"id": 200, "name": "Branch", "number": "BR", "fisbankroll": false}],
         "er_expenseitemedit": [{"id": 80, "name": "Travel"}],
         "er_rel_expense_fundflow": [{"id": 81, "expenseitem": {"id": 80}, "fundflowitem": {"id": 82, "_entity": "cas_fundflowitem"}}],
         "er_dailyreimbursebill": [
           {"id": 1, "billno": "RB-1", "costcompany": {"id": 100000}, "expenseitem": {"id": 80},
            "payeracctbank": {"id": 90, "_entity": "bd_accountbanks", "bank": {"id": 91, "_entity": "bd_finorginfo"}}, "entry": [{"id": 11, "amount": 50.00}]},
           {"id": 2, "billno": "RB-2", "costcompany": {"id": 200}, "expenseitem": {"id": 80}, "entry": [{"id": 21, "amount": 20.00}]}]}
        """;

    /**
     * Rewrites records.json on each call, so several pushes in one test all start from the same
     * data.
     */
    private static String push(Path dir, String target, String plugin, String... pks) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, BILLS);
        String[] head = {"convert", "--records", records.toString(), "--from", "er_dailyreimbursebill", "--to", target, "--plugin", plugin};
        // Each key in pks becomes a "--pk" pair after the fixed head arguments; for example, pks
        // {"1", "2"} gives an array of head.length + 4.
        String[] args = new String[head.length + pks.length * 2];
        System.arraycopy(head, 0, args, 0, head.length);
        for (int i = 0; i < pks.length; i++) {
            args[head.length + 2 * i] = "--pk";
            args[head.length + 2 * i + 1] = pks[i];
        }
        return Runner.run(args);
    }

    @Test
    void paymentBillTakesTheFundFlowItemAndThePayersBank(@TempDir Path dir) throws Exception {
        // The payer bank id is 91, the bank on RB-1's payer account, not the account id 90.
        String out = push(dir, "cas_paybill", ExpenseBillToPayBillConvertPlugin.class.getName(), "1");
        assertTrue(out.contains("\"payerbank_id\":91"), out);
        assertTrue(out.contains("\"fundflowitem_id\":82"), out);
    }

    @Test
    void agentPaymentNeedsAFundOrgForEveryCostCompany(@TempDir Path dir) throws Exception {
        // Pushed alone, RB-1 takes its cost company 100000 as org and puts fund flow item 82 on
        // its entry.
        String ok = push(dir, "cas_agentpaybill", ExpenseBillToAgentBillConvertPlugin.class.getName(), "1");
        assertTrue(ok.contains("\"org_id\":100000"), ok);
        assertTrue(ok.contains("\"e_fundflowitem_id\":82"), ok);
        // With RB-2 added, the whole push fails. The report, filed under 1, names Branch, the cost
        // company of RB-2.
        String refused = push(dir, "cas_agentpaybill", ExpenseBillToAgentBillConvertPlugin.class.getName(), "1", "2");
        assertTrue(refused.contains("report 1: 费用承担公司[Branch]未设置资金组织委托，无法下推"), refused);
        // No agent bill is added at all, not even for RB-1.
        assertFalse(refused.contains("added cas_agentpaybill"), refused);
    }
}
