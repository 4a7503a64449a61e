/*
 * Runs the entry not-null plugin on reimbursement bills and trip requests, and checks which
 * submits it refuses and with what message. Each message starts with the operation name. Refused
 * submits leave the bill unchanged. The same bills are also saved or unsubmitted to show that only
 * submit is checked.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** The entry checks on submit, run as the runner's op does. */
class ErReimEntryNotNullCheckOpTest {

    /**
     * Bill 1 has something to pay but no payee row. Bill 2 is complete. Bill 3 has no expense rows
     * and, with a loan total of 30, no write-off rows. Bill 4's row comes from item source "1"
     * with no invoice rows. Of the trip requests, only 6 is a loan, and both have empty payee
     * rows.
     */
    private static final String RECORDS = """
        {"er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A", "payamount": 80.00,
           "expenseentryentity": [{"expenseamount": 80.00}], "accountentry": []},
          {"id": 2, "billno": "R2", "billstatus": "A", "payamount": 50.00,
           "expenseentryentity": [{"expenseamount": 50.00}], "accountentry": [{"orireceiveamount": 50.00}]},
          {"id": 3, "billno": "R3", "billstatus": "A", "payamount": 0, "totalaccloanamount": 30.00,
           "expenseentryentity": [], "accountentry": [], "writeoffmoney": []},
          {"id": 4, "billno": "R4", "billstatus": "A", "payamount": 0,
           "expenseentryentity": [{"expenseamount": 50.00, "itemfrom": "1"}], "accountentry": [], "invoiceentry": [], "invoiceitementry": []}],
         "er_tripreqbill": [
          {"id": 5, "billno": "T5", "billstatus": "A", "approveamount": 500.00, "isloan": false, "tripentry": [{"tripamount": 500.00}], "accountentry": []},
          {"id": 6, "billno": "T6", "billstatus": "A", "approveamount": 500.00, "isloan": true, "tripentry": [{"tripamount": 500.00}], "accountentry": []}]}
        """;

    /**
     * Runs one operation with this plugin on one record of the given entity.
     */
    private static String run(String entity, String op, String pk) {
        return OpRun.op(RECORDS, "--entity", entity, "--op", op, "--plugin", ErReimEntryNotNullCheckOp.class.getName(), "--pk", pk);
    }

    @Test
    void emptyAccountEntryStopsSubmitWithThePluginsMessage() {
        String out = run("er_dailyreimbursebill", "submit", "1");
        assertTrue(out.contains("operation submit failed"), out);
        assertTrue(out.contains("error 1: submit失败：收款信息为空。"), out);
        // Since the submit was refused, bill 1 must not be written at all.
        assertTrue(!out.contains("changed er_dailyreimbursebill"), out);
    }

    @Test
    void completeBillIsSubmitted() {
        String out = run("er_dailyreimbursebill", "submit", "2");
        assertTrue(out.contains("operation submit success"), out);
        // Bill 2 has both an expense row and a payee row, so it submits and moves to status B.
        assertTrue(out.contains("changed er_dailyreimbursebill 2 {\"billstatus\":\"B\""), out);
    }

    @Test
    void emptyRowsWriteOffsAndCloudInvoicesMissingAreRefusedOnSubmitNotOnSavingADraftOrUnsubmit() {
        // Bill 3 produces two errors in one submit, and each names the empty entry's key.
        String out = run("er_dailyreimbursebill", "submit", "3");
        assertTrue(out.contains("error 3: submit失败：expenseentryentity为空。"), out);
        assertTrue(out.contains("error 3: submit失败：writeoffmoney为空,若页面上不为空，请稍后重试"), out);
        // The only gap in bill 4 is the missing invoice rows, which its row's item source of "1"
        // requires.
        assertTrue(run("er_dailyreimbursebill", "submit", "4").contains("error 4: submit失败：invoiceentry为空,若页面上不为空，请稍后重试"));
        // Saving the same incomplete bill 3 is not checked.
        assertTrue(run("er_dailyreimbursebill", "save", "3").contains("operation save success"));
        // Unsubmitting bill 1 is not checked either, even though it has no payee row.
        assertTrue(run("er_dailyreimbursebill", "unsubmit", "1").contains("operation unsubmit success"));
    }

    @Test
    void aTripRequestNeedsPayeeRowsOnlyWhenItIsALoan() {
        assertTrue(run("er_tripreqbill", "submit", "5").contains("operation submit success"));
        // Trip request 6 is a loan, so its empty payee entry is refused. Request 5 is identical
        // apart from the loan flag and passes.
        assertTrue(run("er_tripreqbill", "submit", "6").contains("error 6: submit失败：收款信息为空。"));
    }
}
