/*
 * Opens mobile repayment bill 4301 with RepaymentBillEditPlugin through Runner's form command,
 * applies the value changes each test gives as steps, and checks the printed model, visibility and
 * enabled states. Each test writes its records to its own temporary directory.
 */
package kd.fi.er.formplugin.daily.mobile.repayment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The mobile repayment bill: its total follows the rows, the cost company follows the cost department. */
class RepaymentBillEditPluginTest {

    private static String edit(Path dir, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        // Field team 300010 has parent 300000, which is not among the organisations; the second
        // test relies on that. The bill starts with amount 0 and two rows of 120 and 30.
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true},
                         {"id": 100010, "number": "1000.10", "name": "Sales", "parent": {"id": 100000}},
                         {"id": 200000, "number": "2000", "name": "Branch", "iscompany": true},
                         {"id": 200010, "number": "2000.10", "name": "Branch sales", "parent": {"id": 200000}},
                         {"id": 300010, "number": "3000.10", "name": "Field team", "parent": {"id": 300000, "_entity": "bos_org"}}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100010}, "ispartjob": false}]}],
             "er_repaymentbill": [{"id": 4301, "billno": "RP-1", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
               "costdept": {"id": 100010}, "costcompany": {"id": 100000}, "payername": "", "amount": 0.00,
               "repaymententry": [{"id": 43011, "repayamount": 120.00}, {"id": 43012, "repayamount": 30.00}]}]}
            """);
        // These fixed options open the bill. The steps are appended after them and are applied in
        // the order given.
        String[] head = {"form", "--records", records.toString(), "--form", "er_repaymentbill", "--type", "mobile", "--pk", "4301",
            "--plugin", RepaymentBillEditPlugin.class.getName()};
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void theTotalFollowsTheRowsAndTheCostCompanyTheDepartment(@TempDir Path dir) throws Exception {
        // repayamount@1 changes the 30 row to 50, so the total is 120 + 50 = 170. Department
        // 200010's parent 200000 is a company, so it becomes the cost company.
        String out = edit(dir, "--value", "repayamount@1=50.00", "--value", "costdept=200010");
        assertTrue(out.contains("\"costdept\":{\"id\":200010},\"costcompany\":{\"id\":200000}"), out);
        assertTrue(out.contains("\"amount\":170,"), out);
        // The same 170 is copied into totalnotactrecamt and approveamount.
        assertTrue(out.contains("\"totalnotactrecamt\":170,\"approveamount\":170"), out);
        // On mobile, lb_change and tips are shown, pay_label is hidden and amount is not editable.
        assertTrue(out.contains("visible {\"lb_change\":true,\"pay_label\":false,\"tips\":true}"), out);
        assertTrue(out.contains("enabled {\"amount\":false}"), out);
    }

    @Test
    void aDepartmentWithNoCompanyFoundKeepsTheCostCompany(@TempDir Path dir) throws Exception {
        // First 200010 sets cost company 200000. Then 300010, whose parent is not found, leaves
        // 200000 as the cost company.
        String out = edit(dir, "--value", "costdept=200010", "--value", "costdept=300010");
        assertTrue(out.contains("\"costdept\":{\"id\":300010},\"costcompany\":{\"id\":200000}"), out);
    }
}
