/*
 * Runs ChangedAccountByPayer on a prepay bill and PubBizPushBillHandleApplierEdit on a public
 * reimbursement, each through JobRun.form with in-memory records. The payer tests change one
 * header field with --value, then check the single accountentry row the plugin rewrites and the
 * total label. The public reimbursement test only opens the bill and checks which cost
 * organisation mode it ends up with.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The payee row of a public bill follows its payer (billpayerid): a supplier brings its default bank account. */
class ChangedAccountByPayerTest {

    /**
     * Setting the payer to a supplier should fill the payee row from that supplier's default bank
     * entry.
     */
    @Test
    void supplierPayerFillsThePayeeRow() {
        // The payee row starts with placeholders: id 0 references, the name "Old payee" and
        // account "1". Setting billpayerid to supplier 501 must replace them from the supplier's
        // entry_bank row marked isdefault_bank.
        String out = JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2, "sign": "¥"}],
             "bd_supplier": [{"id": 501, "number": "S1", "name": "Example Ltd", "entry_bank": [{"bankaccount": "6222000011112222",
               "accountname": "Example Ltd", "isdefault_bank": true, "bank": {"id": 9101, "_entity": "bd_bebank"}, "currency": {"id": 1}}]}],
             "er_prepaybill": [{"id": 21, "billno": "PP-21", "billstatus": "A", "detailtype": "biztype_other", "company": {"id": 100000},
               "currency": {"id": 1}, "billpayertype": "bd_supplier", "bizdate": "2024-03-01", "costcompany": {"id": 100000},
               "billpayerid": {"id": 0, "_entity": "bd_supplier"}, "relationcontract": "0",
               "expenseentryentity": [{"expeapprovecurramount": 300.0, "entrycurrency": {"id": 1}}], "contractentry": [], "writeoffmoney": [],
               "accountentry": [{"accountcurrency": {"id": 1}, "paymode": {"id": 0, "_entity": "er_paymode"}, "payertype": "",
                 "supplier": {"id": 0, "_entity": "bd_supplier"}, "customer": {"id": 0, "_entity": "bd_customer"}, "payer": {"id": 0, "_entity": "bos_user"},
                 "payername": "Old payee", "payeraccount": "1", "payeraccountname": "", "payerbank": {"id": 0, "_entity": "bd_bebank"},
                 "receiveamount": 0.0, "orireceiveamount": 0.0}]}]}
            """, "--form", "er_prepaybill", "--pk", "21", "--plugin", ChangedAccountByPayer.class.getName(),
            "--control", "lab_totalbillpayeramount=kd.bos.form.control.Label", "--value", "billpayerid=501");
        // payertype becomes the bill's payer type bd_supplier, and the account number comes from
        // the supplier's default bank row. The row's exchange rate comes out as 1.
        assertTrue(out.contains("\"accountentry\":[{\"seq\":1,\"accountcurrency\":{\"id\":1},\"accexchangerate\":1,\"payertype\":\"bd_supplier\","
            + "\"payeraccount\":\"6222000011112222\","), out);
        // Both the account name and the payee name take the supplier's account name, and the
        // supplier reference becomes 501.
        assertTrue(out.contains("\"payeraccountname\":\"Example Ltd\",\"supplier\":{\"id\":501},\"payername\":\"Example Ltd\"}]"), out);
    }

    /**
     * The company's app parameter should override the cost organisation mode stored on the bill.
     */
    @Test
    void publicBillTakesTheCompanysCostOrganisationMode() {
        // The app parameter for org 100000 sets costorgusemode to 1, while the bill stores 0.
        // entrycostcenter is registered as a BasedataEdit so the plugin can reach it.
        String out = JobRun.form("""
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"costorgusemode": "1"}}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "er_publicreimbursebill": [{"id": 51, "billno": "PR-51", "billstatus": "A", "company": {"id": 100000}, "applier": {"id": 1001},
               "org": {"id": 100000}, "costorgusemode": "0"}]}
            """, "--form", "er_publicreimbursebill", "--pk", "51", "--plugin", PubBizPushBillHandleApplierEdit.class.getName(),
            "--control", "entrycostcenter=kd.bos.form.field.BasedataEdit");
        // Opening the bill replaces its stored mode with the company parameter's value.
        assertTrue(out.contains("\"costorgusemode\":\"1\""), out);
    }

    /**
     * Switching the payer type to employee should make the applier the payer and use his default
     * account.
     */
    @Test
    void employeePayerIsTheApplierWithHisDefaultAccount() {
        // The bill starts with supplier 501 as payer and a payee row already filled from it.
        // Applier 1001 owns er_payeer record 9001, marked default, with status C and enabled.
        String out = JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2, "sign": "¥"}],
             "bd_supplier": [{"id": 501, "number": "S1", "name": "Example Ltd"}],
             "er_payeer": [{"id": 9001, "payer": {"id": 1001}, "isdefault": "1", "payeraccount": "6222000033334444", "payeraccountname": "Li Lei",
                            "payerbank": {"id": 9101, "_entity": "bd_bebank"}, "currency": {"id": 1}, "status": "C", "enable": "1"}],
             "er_prepaybill": [{"id": 21, "billno": "PP-21", "billstatus": "A", "detailtype": "biztype_other", "company": {"id": 100000},
               "currency": {"id": 1}, "billpayertype": "bd_supplier", "iscurrency": false, "bizdate": "2024-03-01", "costcompany": {"id": 100000},
               "applier": {"id": 1001}, "billpayerid": {"id": 501}, "relationcontract": "0",
               "expenseentryentity": [{"expeapprovecurramount": 300.0, "entrycurrency": {"id": 1}}], "contractentry": [], "writeoffmoney": [],
               "accountentry": [{"accountcurrency": {"id": 1}, "paymode": {"id": 0, "_entity": "er_paymode"}, "payertype": "bd_supplier",
                 "supplier": {"id": 501}, "payer": {"id": 0, "_entity": "er_payeer"}, "payername": "Example Ltd", "payeraccount": "1",
                 "payeraccountname": "", "payerbank": {"id": 0, "_entity": "bd_bebank"}, "receiveamount": 0.0, "orireceiveamount": 0.0}]}]}
            """, "--form", "er_prepaybill", "--pk", "21", "--plugin", ChangedAccountByPayer.class.getName(),
            "--control", "lab_totalbillpayeramount=kd.bos.form.control.Label", "--value", "billpayertype=bos_user");
        // Switching billpayertype to bos_user makes applier 1001 the payer.
        assertTrue(out.contains("\"billpayerid\":{\"id\":1001}"), out);
        // The payee row becomes an er_payeer row that points at record 9001 and carries its
        // account number.
        assertTrue(out.contains("\"payertype\":\"er_payeer\",\"payer\":{\"id\":9001},\"payeraccount\":\"6222000033334444\""), out);
        // The supplier's name no longer appears anywhere in the output, so the old payee row was
        // fully replaced.
        assertTrue(!out.contains("Example Ltd\""), out);
        // The total label shows the currency sign and zero, with the two places of the currency's
        // amtprecision.
        assertTrue(out.contains("control lab_totalbillpayeramount text=¥ 0.00"), out);
    }
}
