/*
 * Runs ErBillColseTask through Runner.run in task mode on daily and trip reimbursement bills
 * written for the test, and checks which bills get billstatus I.
 */
package kd.fi.er.business.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The schedule task that closes old bills, run as the runner's task does. */
class ErBillColseTaskTest {

    @Test
    void closesOnlyOldBillsWithAVoucherAndNothingLeftToPay(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Bill 1 is old, in status G and has a voucher. Bill 2 is in status E with payamount 0,
        // and trip bill 6 is in status E with encashamount 0. Bill 3 still has 10.00 to pay, bill
        // 4 has no voucher and bill 5 was modified too recently, so those three stay unchanged.
        Files.writeString(records, """
            {"er_dailyreimbursebill": [
               {"id": 1, "billstatus": "G", "hasvoucher": true, "modifytime": "2020-01-15"},
               {"id": 2, "billstatus": "E", "hasvoucher": true, "payamount": 0.00, "modifytime": "2020-01-15"},
               {"id": 3, "billstatus": "E", "hasvoucher": true, "payamount": 10.00, "modifytime": "2020-01-15"},
               {"id": 4, "billstatus": "G", "hasvoucher": false, "modifytime": "2020-01-15"},
               {"id": 5, "billstatus": "G", "hasvoucher": true, "modifytime": "2999-01-01"}],
             "er_tripreimbursebill": [
               {"id": 6, "billstatus": "E", "hasvoucher": true, "encashamount": 0.00, "modifytime": "2020-01-15"}]}
            """);
        String out = Runner.run("task", "--records", records.toString(), "--plugin", ErBillColseTask.class.getName());
        assertTrue(out.contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"I\"}"), out);
        assertTrue(out.contains("changed er_dailyreimbursebill 2 {\"billstatus\":\"I\"}"), out);
        assertTrue(out.contains("changed er_tripreimbursebill 6 {\"billstatus\":\"I\"}"), out);
        // Each kept bill is checked by its id followed by a space, so id 3 cannot match a longer
        // id.
        for (String pk : new String[] {"3", "4", "5"}) {
            assertFalse(out.contains("changed er_dailyreimbursebill " + pk + " "), out);
        }
    }
}
