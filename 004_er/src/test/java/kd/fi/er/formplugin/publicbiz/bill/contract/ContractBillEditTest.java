/*
 * Runs ContractBillEdit and ContractExpenseEntryEdit together on contract bill 7 loaded from
 * contract.json, and checks amounts, row locking, tips and cancelled operations. open patches the
 * JSON text with literal replacements to make variants, such as a change bill or a frozen bill. It
 * then appends each test's steps to a fixed argument list. The expected figures depend on what
 * contract.json holds.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The contract bill on the web (ContractBillEdit with ContractExpenseEntryEdit): amounts follow the expense rows. */
class ContractBillEditTest {

    /** The contract of contract.json, with `replace` pairs applied to the records, opened and edited by `steps`. */
    static String open(String[] replace, String... steps) {
        // The records are re-read on each call, so one test's replacements never reach another
        // test.
        String records = records();
        // replace holds find and replace pairs, so it must have even length. Each pair is a plain
        // text replace over the whole JSON; a pattern that does not occur leaves the records
        // unchanged.
        for (int i = 0; i < replace.length; i += 2) {
            records = records.replace(replace[i], replace[i + 1]);
        }
        // The AdvContainer and BasedataEdit controls are registered so both plugins can find them
        // on the form.
        List<String> args = new ArrayList<>(List.of("--form", "er_contractbill", "--pk", "7",
            "--plugin", ContractBillEdit.class.getName(), "--plugin", ContractExpenseEntryEdit.class.getName(),
            "--control", "advconapproject=kd.bos.form.container.AdvContainer", "--control", "advconap32=kd.bos.form.container.AdvContainer",
            "--control", "advconap311=kd.bos.form.container.AdvContainer", "--control", "advconap3=kd.bos.form.container.AdvContainer",
            "--control", "contractparty=kd.bos.form.field.BasedataEdit", "--control", "projecttype=kd.bos.form.field.BasedataEdit",
            "--control", "payterms=kd.bos.form.field.BasedataEdit"));
        // The steps run after the fixed arguments, in the order given.
        args.addAll(Arrays.asList(steps));
        return JobRun.form(records, args.toArray(new String[0]));
    }

    static String records() {
        // The resource path is relative to this class's package.
        try (InputStream in = ContractBillEditTest.class.getResourceAsStream("contract.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(ex);
        }
    }

    @Test
    void expenseAmountMakesTheContractAmount() {
        // Sets row 0's expense amount to 250.
        String out = open(new String[0], "--value", "expenseamount@0=250.00");
        // The contract amount follows the row total, 250.
        assertTrue(out.contains("\"contractamount\":250,"), out);
        // availableamount ends 20 below notpayamount; the gap comes from the records in
        // contract.json.
        assertTrue(out.contains("\"notpayamount\":250,\"availableamount\":230,"), out);
        // The row's own unpaid and approved amounts also become 250.
        assertTrue(out.contains("\"oriexpnotpayamount\":250,\"acexpeapproveamount\":250,"), out);
        // two pieces: 125 each
        assertTrue(out.contains("\"exppricewithtax\":125,"), out);
    }

    @Test
    void payByRatioSplitsTheProratedAmountRoundingHalfEven() {
        // Pay by ratio: 25% of 40.5 is 10.125. Rounding half even gives 10.12 because the kept
        // digit 2 is even.
        String out = open(new String[0], "--value", "paybyrata=true", "--value", "prorataamount=40.5", "--value", "paypercent@0=25.0");
        assertTrue(out.contains("\"contractamount\":10.12,"), out);
    }

    @Test
    void changeTypeDropsOrLocksTheManualRows() {
        // Makes the bill a change bill of type A and puts a linked row of 60 (itemfrom 1) before
        // the existing 100 row.
        String[] change = {"\"detailtype\": \"biztype_applybill\"", "\"detailtype\": \"biztype_changebill\", \"changetype\": \"A\"",
            "\"expenseentryentity\": [{\"expenseamount\": 100.0,", "\"expenseentryentity\": [{\"expenseamount\": 60.0, \"itemfrom\": \"1\"}, {\"expenseamount\": 100.0,"};
        // Switching to change type B keeps only the linked row.
        String amount = open(change, "--value", "changetype=B");
        assertTrue(amount.contains("\"expenseentryentity\":[{\"seq\":1,\"expenseamount\":60,\"itemfrom\":\"1\","), amount);
        // No manual row (itemfrom 0) is left after the switch.
        assertFalse(amount.contains("\"itemfrom\":\"0\""), amount);
        // The balance follows the 60 that remains.
        assertTrue(amount.contains("\"oribalanceamount\":60,"), amount);
        // Change type C keeps the manual row instead.
        String details = open(change, "--value", "changetype=C");
        // The manual row stays but its payment type, date and amount are locked.
        assertTrue(details.contains("enable false row 1 paymenttypeid,happendate,expenseamount,"), details);
        assertTrue(details.contains("\"itemfrom\":\"0\""), details);
    }

    @Test
    void aChangeBillKeepsItsLinkedRowsWhenManualOnesAreDeletedWithThem() {
        // Change type C. The existing row becomes linked (itemfrom 1), and a manual row of 60 is
        // put first.
        String[] change = {"\"detailtype\": \"biztype_applybill\"", "\"detailtype\": \"biztype_changebill\", \"changetype\": \"C\"",
            "\"itemfrom\": \"0\"", "\"itemfrom\": \"1\"", "\"expenseentryentity\": [{", "\"expenseentryentity\": [{\"expenseamount\": 60.0, \"itemfrom\": \"0\"}, {"};
        // Deletes the manual row and the linked row together.
        String out = open(change, "--delrow", "expenseentryentity@0,1");
        // The linked row blocks the whole delete with a tip.
        assertTrue(out.contains("tip 关联生成的分录行不允许删除。"), out);
        // Both rows survive, the manual one included.
        assertTrue(out.contains("\"expenseamount\":60,\"itemfrom\":\"0\"") && out.contains("\"itemfrom\":\"1\""), out);
    }

    @Test
    void changeBillPushedFromTheListStartsAsAnAmountChangeWithEmptyAmounts() {
        // the list's "change" push made this bill (no change button remembered on the list: amount change)
        String[] pushed = {"\"detailtype\": \"biztype_applybill\"", "\"detailtype\": \"biztype_changebill\"",
            "\"itemfrom\": \"0\"", "\"itemfrom\": \"1\""};
        // Opened as pushed from the contract bill list.
        String out = open(pushed, "--pushed", "--parent", "er_contractbill");
        // With no change button remembered, the change type defaults to A.
        assertTrue(out.contains("\"changetype\":\"A\""), out);
        // Row amounts are cleared to zero while num 2 and the linked itemfrom 1 stay.
        assertTrue(out.contains("\"expenseentryentity\":[{\"seq\":1,\"expenseamount\":0,\"num\":2,\"taxrate\":0,\"taxamount\":0,\"itemfrom\":\"1\","), out);
        // Currency amounts on the row are cleared as well.
        assertTrue(out.contains("\"orientryamount\":0,\"currexpenseamount\":0,"), out);
        // the same bill opened again later (not as pushed) keeps its amounts
        String later = open(pushed);
        // Opened normally, no change type is set.
        assertFalse(later.contains("\"changetype\":\"A\""), later);
        // The stored 100 is kept, so the clearing happens only on the pushed open.
        assertTrue(later.contains("\"expenseamount\":100,"), later);
    }

    /**
     * A frozen contract must not be pushed to a prepay bill.
     */
    @Test
    void frozenContractIsNotPushed() {
        // Status J marks the bill frozen, and pushtoprepay is run as an operation on it.
        String out = open(new String[] {"\"billstatus\": \"A\"", "\"billstatus\": \"J\""}, "--op", "pushtoprepay");
        // The tip names the operation it refuses.
        assertTrue(out.contains("tip 冻结状态的单据不允许pushtoprepay。"), out);
        // The operation is cancelled, so nothing is pushed.
        assertTrue(out.contains("operation pushtoprepay cancelled"), out);
    }
}
