/*
 * Checks three trip reimbursement plugins through JobRun.form. submit runs TripReimburseBillEdit's
 * submit on bill 61. That bill has a monthly-settled 300 row and a second row whose settlementtype
 * each call chooses, plus a payee row in currency 2. ErBotpTripCurrencyHandlerFormPlugin is run on
 * a copied bill to check exchange rates. TripReimburseBillList is run with the tripreimbursetype
 * app parameter set to grid or card to check toolbar visibility and opening a bill.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The trip reimbursement bill on the web: a bill of monthly-settled rows pays in the bill's currency. */
class TripReimburseBillEditTest {

    /**
     * secondSettlement fills the second row's settlementtype; the first row is always 2.
     */
    private static String submit(String secondSettlement) {
        return JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2, "sign": "¥"},
                             {"id": 2, "number": "USD", "name": "Dollar", "amtprecision": 2, "sign": "$"}],
             "er_tripreimbursebill": [{"id": 61, "billno": "TRB-61", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000},
               "org": {"id": 100000}, "applier": {"id": 1001}, "currency": {"id": 1}, "iscurrency": false, "isloan": false, "ispush": false,
               "isbeforeshare": false, "istravelers": false, "formid": "er_tripreimbursebill", "bizdate": "2024-03-10",
               "tripentry": [{"entryentity": [{"entryamount": 300.0, "settlementtype": "2"}, {"entryamount": 120.0, "settlementtype": "%s"}]}],
               "accountentry": [{"accountcurrency": {"id": 2}, "orireceiveamount": 0.0}],
               "writeoffapply": [], "clearloanentry": [], "invoiceentry": [], "expenseentryentity": []}]}
            """.formatted(secondSettlement), "--form", "er_tripreimbursebill", "--pk", "61", "--plugin", TripReimburseBillEdit.class.getName(),
            "--control", "entrycurrency=kd.bos.form.field.BasedataEdit", "--control", "accountcurrency=kd.bos.form.field.BasedataEdit",
            "--control", "costdept=kd.bos.form.field.BasedataEdit", "--control", "entrytravelexpenseitem=kd.bos.form.field.BasedataEdit",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--op", "submit");
    }

    @Test
    void monthlySettledBillPaysInItsCurrency() {
        String out = submit("2");
        // The check starts at the change record written by the submit, where billstatus is B. Only
        // what was saved is matched, not the bill as first loaded.
        String changed = out.substring(out.indexOf("changed er_tripreimbursebill 61 {\"billstatus\":\"B\","));
        // With both rows set to 2, the payee row's currency 2 is replaced by the bill's currency
        // 1.
        assertTrue(changed.contains("\"accountentry\":[{\"seq\":1,\"accountcurrency\":{\"id\":1},"), out);
        assertFalse(out.contains("failed"), out);
        // one row paid by the traveller: the payee keeps the currency chosen
        String mixed = submit("1");
        // With one row set to 1, the submit still succeeds, and currency id 1 appears nowhere in
        // the output, so the payee keeps currency 2.
        assertTrue(mixed.contains("\"billstatus\":\"B\""), mixed);
        assertFalse(mixed.contains("\"accountcurrency\":{\"id\":1}"), mixed);
    }

    @Test
    void copiedForeignCurrencyTripPassesItsRateToItsRows() {
        // iscopy=true marks the opened bill as a copy. The first trip is in currency 2 at 7.1, and
        // its rows start at rate 1.0.
        String out = JobRun.form("""
            {"bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2},
                             {"id": 2, "number": "USD", "name": "Dollar", "amtprecision": 2}],
             "er_tripreimbursebill": [{"id": 61, "billno": "TRB-61", "billstatus": "A", "currency": {"id": 1}, "iscurrency": true,
               "tripentry": [{"tripcurrency": {"id": 2}, "tripexchangerate": 7.1,
                              "entryentity": [{"entryamount": 30.0, "exchangerate": 1.0}, {"entryamount": 20.0, "exchangerate": 1.0}]},
                             {"tripcurrency": {"id": 1}, "tripexchangerate": 1.0, "entryentity": [{"entryamount": 50.0, "exchangerate": 1.0}]}]}]}
            """, "--form", "er_tripreimbursebill", "--pk", "61", "--param", "iscopy=true",
            "--plugin", ErBotpTripCurrencyHandlerFormPlugin.class.getName());
        // Both rows of the foreign-currency trip take the trip's rate, 7.1.
        assertTrue(out.contains("\"entryentity\":[{\"seq\":1,\"entryamount\":30,\"exchangerate\":7.1,"), out);
        assertTrue(out.contains("{\"seq\":2,\"entryamount\":20,\"exchangerate\":7.1,"), out);
        // The second trip is in currency 1 at rate 1.0, and its row keeps rate 1.
        assertTrue(out.contains("{\"seq\":1,\"entryamount\":50,\"exchangerate\":1,"), out);
    }

    @Test
    void listShowsTheCompanysModeAndOpensBillsForEditing() {
        // %s is the tripreimbursetype app parameter for company 100000, filled with "grid" or
        // "card".
        String records = """
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"tripreimbursetype": "%s"}}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}],
             "er_tripreimbursebill": [{"id": 61, "billno": "TRB-61", "billstatus": "A"}]}
            """;
        // In grid mode, bill 61 is selected and opened from the list.
        String grid = JobRun.form(records.formatted("grid"), "--form", "er_tripreimbursebill", "--type", "list",
            "--plugin", TripReimburseBillList.class.getName(), "--select", "61", "--open", "61");
        // Grid mode hides baritemap and shows bar_newtripreim.
        assertTrue(grid.contains("visible {\"baritemap\":false,\"bar_newtripreim\":true}"), grid);
        // The bill opens in edit status with the custom parameter edit-from-list set.
        assertTrue(grid.contains("shown BillShowParameter{formId=er_tripreimbursebill, status=EDIT, billStatus=EDIT, pkId=61, "
            + "customParams={edit-from-list=true}}"), grid);
        // Card mode shows the reverse: baritemap is visible and bar_newtripreim is hidden.
        assertTrue(JobRun.form(records.formatted("card"), "--form", "er_tripreimbursebill", "--type", "list",
            "--plugin", TripReimburseBillList.class.getName()).contains("visible {\"baritemap\":true,\"bar_newtripreim\":false}"));
    }
}
