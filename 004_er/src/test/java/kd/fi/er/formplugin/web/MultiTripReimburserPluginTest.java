/*
 * Runs MultiTripReimburserPlugin on trip reimbursement bill 61 and clicks the multravelersrecipt
 * toolbar item, which fills the payee entry (accountentry). Each test supplies records with field
 * kinds, the isgetaccountcurrency app parameter for org 100000, users, payee accounts (er_payeer)
 * and the bill's trips. It then checks the payer, account, cost company, currency and amount of
 * the rows written. The cases cover travellers with and without accounts, a trip with no
 * travellers, monthly-settled rows, an account with no currency, and a traveller who is on both a
 * solo trip and a shared one.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Payees for a trip of several travellers: one row per traveller with a default account, with the amounts of his trips. */
class MultiTripReimburserPluginTest {

    /**
     * Three trips: Han Mei alone (100 and 250, both settlementtype 1); no travellers (80 with type
     * 1, 500 with type 2); Wang Wu with Zhao Liu (60). Only users 1001 and 1002 have default
     * enabled accounts, 9001 and 9002.
     */
    @Test
    void eachTravellerIsPaidHisTripsAmount() {
        // _fields gives the payee entry's field kinds, with payertype defaulting to er_payeer.
        // _appparams sets isgetaccountcurrency to 0, so the account's own currency 1 is available
        // for both accounts.
        String out = JobRun.form("""
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isgetaccountcurrency": "0"}}],
             "_fields": {"er_tripreimbursebill": {"accountentry.payertype": {"kind": "text", "default": "er_payeer"},
               "accountentry.payer": "basedata:er_payeer", "accountentry.acccostcompany": "basedata:bos_org",
               "accountentry.receiveamount": "decimal", "accountentry.orireceiveamount": "decimal",
               "accountentry.accountcurrency": "basedata:bd_currency", "accountentry.accexchangerate": "decimal",
               "accountentry.accquotetype": "text", "accountentry.paymode": "basedata:er_paymode"}},
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"},
                          {"id": 1003, "number": "u1003", "name": "Wang Wu"}, {"id": 1004, "number": "u1004", "name": "Zhao Liu"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2}],
             "er_payeer": [{"id": 9001, "payer": {"id": 1001}, "isdefault": "1", "enable": true, "status": "C", "currency": {"id": 1},
                            "payeraccount": "6222-LL", "outpayer": "Li Lei"},
                           {"id": 9002, "payer": {"id": 1002}, "isdefault": "1", "enable": true, "status": "C", "currency": {"id": 1},
                            "payeraccount": "6222-HM", "outpayer": "Han Mei"}],
             "er_tripreimbursebill": [{"id": 61, "billno": "TRB-61", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000},
               "applier": {"id": 1001}, "currency": {"id": 1}, "iscurrency": false, "bizdate": "2024-03-10", "formid": "er_tripreimbursebill",
               "tripentry": [
                 {"travelers": [{"fbasedataid": {"id": 1002}}], "entryentity": [
                   {"entryappamount": 100.0, "settlementtype": "1", "trip2travelers": []}, {"entryappamount": 250.0, "settlementtype": "1", "trip2travelers": []}]},
                 {"travelers": [], "entryentity": [
                   {"entryappamount": 80.0, "settlementtype": "1", "trip2travelers": []}, {"entryappamount": 500.0, "settlementtype": "2", "trip2travelers": []}]},
                 {"travelers": [{"fbasedataid": {"id": 1003}}, {"fbasedataid": {"id": 1004}}], "entryentity": [
                   {"entryappamount": 60.0, "settlementtype": "1", "trip2travelers": []}]}],
               "accountentry": []}]}
            """, "--form", "er_tripreimbursebill", "--pk", "61", "--plugin", MultiTripReimburserPlugin.class.getName(),
            "--item", "advcontoolbarap2:multravelersrecipt");
        // Han Mei travelled alone: 100 + 250; the applier gets the trip without travellers, less its monthly-settled row
        assertTrue(out.contains("\"payer\":{\"id\":9002},\"payername\":\"Han Mei\",\"payeraccount\":\"6222-HM\",\"acccostcompany\":{\"id\":100000},"
            + "\"receiveamount\":350,"), out);
        // The trip without travellers falls to the applier 1001, paid through account 9001. Of its
        // rows, 80 counts and the 500 row, settlementtype 2, is left out, giving 80.
        assertTrue(out.contains("\"payer\":{\"id\":9001},\"payername\":\"Li Lei\",\"payeraccount\":\"6222-LL\",\"acccostcompany\":{\"id\":100000},"
            + "\"receiveamount\":80,"), out);
        // a shared trip pays nobody by itself; travellers without an account are named
        assertTrue(out.contains("confirm [") && out.contains("没有自动产生收款信息，请手工添加。"), out);
        // Wang Wu and Zhao Liu exist as users but have no er_payeer rows, so they are named in the
        // confirm message instead of getting a row.
        assertTrue(out.contains("Wang Wu") && out.contains("Zhao Liu"), out);
        // The word "failed" must not appear anywhere in the output, so any reported failure of the
        // run also fails the test.
        assertFalse(out.contains("failed"), out);
    }

    /**
     * Here isgetaccountcurrency is 1 and account 9002 carries no currency field, while the bill's
     * currency is 1. Li Lei has no account, and the only trip is Han Mei's.
     */
    @Test
    void anAccountWithoutCurrencyIsPaidInTheBillsCurrency() {
        String out = JobRun.form("""
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isgetaccountcurrency": "1"}}],
             "_fields": {"er_tripreimbursebill": {"accountentry.payertype": {"kind": "text", "default": "er_payeer"},
               "accountentry.payer": "basedata:er_payeer", "accountentry.acccostcompany": "basedata:bos_org",
               "accountentry.receiveamount": "decimal", "accountentry.orireceiveamount": "decimal",
               "accountentry.accountcurrency": "basedata:bd_currency", "accountentry.accexchangerate": "decimal",
               "accountentry.accquotetype": "text", "accountentry.paymode": "basedata:er_paymode"}},
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2}],
             "er_payeer": [{"id": 9002, "payer": {"id": 1002}, "isdefault": "1", "enable": true, "status": "C",
                            "payeraccount": "6222-HM", "outpayer": "Han Mei"}],
             "er_tripreimbursebill": [{"id": 61, "billno": "TRB-61", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000},
               "applier": {"id": 1001}, "currency": {"id": 1}, "iscurrency": false, "bizdate": "2024-03-10", "formid": "er_tripreimbursebill",
               "tripentry": [{"travelers": [{"fbasedataid": {"id": 1002}}], "entryentity": [
                   {"entryappamount": 350.0, "settlementtype": "1", "trip2travelers": []}]}],
               "accountentry": []}]}
            """, "--form", "er_tripreimbursebill", "--pk", "61", "--plugin", MultiTripReimburserPlugin.class.getName(),
            "--item", "advcontoolbarap2:multravelersrecipt");
        // The row takes the bill's currency 1 with exchange rate 1, and the full 350 of Han Mei's
        // single row becomes the received amount.
        assertTrue(out.contains("\"payer\":{\"id\":9002},") && out.contains("\"accountcurrency\":{\"id\":1},\"accexchangerate\":1,\"receiveamount\":350,"), out);
        assertFalse(out.contains("failed"), out);
    }

    /**
     * Han Mei travels alone for 350 and again with Wang Wu for 60. Wang Wu has no account.
     */
    @Test
    void aTravellerOnASharedTripKeepsTheAmountOfHisOwnTrip() {
        String out = JobRun.form("""
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isgetaccountcurrency": "0"}}],
             "_fields": {"er_tripreimbursebill": {"accountentry.payertype": {"kind": "text", "default": "er_payeer"},
               "accountentry.payer": "basedata:er_payeer", "accountentry.acccostcompany": "basedata:bos_org",
               "accountentry.receiveamount": "decimal", "accountentry.orireceiveamount": "decimal",
               "accountentry.accountcurrency": "basedata:bd_currency", "accountentry.accexchangerate": "decimal",
               "accountentry.accquotetype": "text", "accountentry.paymode": "basedata:er_paymode"}},
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"},
                          {"id": 1003, "number": "u1003", "name": "Wang Wu"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2}],
             "er_payeer": [{"id": 9002, "payer": {"id": 1002}, "isdefault": "1", "enable": true, "status": "C", "currency": {"id": 1},
                            "payeraccount": "6222-HM", "outpayer": "Han Mei"}],
             "er_tripreimbursebill": [{"id": 61, "billno": "TRB-61", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000},
               "applier": {"id": 1001}, "currency": {"id": 1}, "iscurrency": false, "bizdate": "2024-03-10", "formid": "er_tripreimbursebill",
               "tripentry": [
                 {"travelers": [{"fbasedataid": {"id": 1002}}], "entryentity": [{"entryappamount": 350.0, "settlementtype": "1", "trip2travelers": []}]},
                 {"travelers": [{"fbasedataid": {"id": 1002}}, {"fbasedataid": {"id": 1003}}], "entryentity": [
                   {"entryappamount": 60.0, "settlementtype": "1", "trip2travelers": []}]}],
               "accountentry": []}]}
            """, "--form", "er_tripreimbursebill", "--pk", "61", "--plugin", MultiTripReimburserPlugin.class.getName(),
            "--item", "advcontoolbarap2:multravelersrecipt");
        // Her row holds 350 only: the 60 of the shared trip is not added to the amount of her own
        // trip.
        assertTrue(out.contains("\"payer\":{\"id\":9002},\"payername\":\"Han Mei\",\"payeraccount\":\"6222-HM\",\"acccostcompany\":{\"id\":100000},"
            + "\"receiveamount\":350,"), out);
    }
}
