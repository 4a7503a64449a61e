/*
 * Opens prepayment bills from the prepay.json resource with PrePayBillEdit through JobRun. It
 * checks fields, visibility and enablement after opening, after value changes and operations, and
 * when the bill has just been pushed from a contract. open() declares the payer and total-payee
 * label controls, then the caller's steps, and reads the resource again on each call.
 */
package kd.fi.er.formplugin.publicbiz.bill.prepay;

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

/**
 * The prepayment bill (er_prepaybill). prepay.json: PP-21 pays supplier Example Ltd 300 under
 * contract CT-7; PP-22 is new and empty; PP-23 is a contract prepayment as the contract's push
 * made it (payee row without account). Company parameters: contract write-off by bill currency
 * (er010 = 1), cost department from the header (relationcontract = 0).
 */
class PrePayBillEditTest {

    private static String open(String pk, String... steps) {
        List<String> args = new ArrayList<>(List.of("--form", "er_prepaybill", "--pk", pk, "--plugin", PrePayBillEdit.class.getName(),
            "--control", "payer=kd.bos.form.field.BasedataEdit", "--control", "lab_totalbillpayeramount=kd.bos.form.control.Label"));
        args.addAll(Arrays.asList(steps));
        // try-with-resources closes the stream. The IOException is rethrown unchecked so the test
        // methods need no throws clause.
        try (InputStream in = PrePayBillEditTest.class.getResourceAsStream("prepay.json")) {
            return JobRun.form(new String(in.readAllBytes(), StandardCharsets.UTF_8), args.toArray(new String[0]));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Test
    void openedBillShowsItsContractsAndWriteOffFields() {
        String out = open("21");
        assertTrue(out.contains("\"contractsconn\":\"CT-7\""), out);
        // The total-payee label starts at ¥0.00.
        assertTrue(out.contains("control lab_totalbillpayeramount text=¥0.00"), out);
        assertTrue(out.contains("visible {\"contractwriteoff\":true,\"contractcanloanamount\":true,\"detailtype\":true,"), out);
        // in the expense app (exp) the contract part is hidden
        String exp = open("21", "--app", "exp");
        assertTrue(exp.contains("\"detailtype\":false,\"frameworkcontract\":false,\"advconap_contract\":false}"), exp);
    }

    @Test
    void newBusinessTypeDropsTheRowsAndContracts() {
        // Switching to biztype_contract clears the expense and contract rows, sets iscurrency to
        // true and locks it, and empties contractsconn.
        String out = open("21", "--value", "detailtype=biztype_contract");
        assertTrue(out.contains("\"expenseentryentity\":[],\"contractentry\":[]"), out);
        assertTrue(out.contains("enable false iscurrency"), out);
        assertTrue(out.contains("\"iscurrency\":true,"), out);
        assertTrue(out.contains("\"contractsconn\":\"\""), out);
    }

    @Test
    void loanAmountOpensAPayeeRowAndContractsNeedTheCounterparty() {
        // Setting loanamount to 500 on the empty PP-22 creates one payee row. drawframcontract is
        // then cancelled because no counterparty is chosen.
        String out = open("22", "--value", "loanamount=500", "--op", "drawframcontract");
        assertTrue(out.contains("\"accountentry\":[{\"seq\":1}]"), out);
        assertTrue(out.contains("tip 请先选择往来单位。"), out);
        assertTrue(out.contains("operation drawframcontract cancelled"), out);
    }

    @Test
    void contractPrepaymentJustPushedGetsTheHeaderCostCentreAndThePayeeAccount() {
        // --pushed with parent er_contractbill opens the bill as if just pushed. The business type
        // is locked, the contract row takes the header's cost department 100010 and company 100000
        // because relationcontract is 0, and the payee row gets the supplier's account and name.
        String out = open("23", "--pushed", "--parent", "er_contractbill");
        assertTrue(out.contains("enable false detailtype"), out);
        assertTrue(out.contains("\"entrycontractname\":\"Fair stand\",\"id\":1000005,\"entrycostdept\":{\"id\":100010},"
            + "\"entrycostcompany\":{\"id\":100000}}"), out);
        assertTrue(out.contains("\"payeraccount\":\"6222000011112222\",\"supplier\":{\"id\":501},\"payername\":\"Example Ltd\"}"), out);
        // opened later (not pushed) nothing is redone
        String later = open("23");
        assertFalse(later.contains("enable false detailtype"), later);
        assertFalse(later.contains("6222000011112222"), later);
    }
}
