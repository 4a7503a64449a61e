/*
 * Opens a new bill in addnew status through JobRun and searches the output for an "open cancelled"
 * line that gives the reason the bill may not open. The records hold one user, one company org
 * with its accounting system and currency, and one default payee account. Only the user's
 * department rows and the payee account's currency change between calls.
 */
package kd.fi.er.formplugin.billnewcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** A new bill opens only for a user whose company, department, position and payee account are set up. */
class CheckCurrentUserInfoPluginTest {

    /**
     * The department text is spliced raw into the user's entry array, and payeeCurrency into the
     * account's currency field. Passing "" leaves the array with no rows, and the text null gives
     * an account with no currency.
     */
    private static String newBill(String form, String department, String payeeCurrency) {
        return JobRun.form("""
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isgetaccountcurrency": "1"}}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2}],
             "bd_accountingsys": [{"id": 2, "org": {"id": 100000}, "basecurrency": {"id": 1}, "exratetable": {"id": 3, "_entity": "bd_exratetable"}}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [%s]}],
             "er_payeer": [{"id": 9001, "payer": {"id": 1001}, "isdefault": "1", "enable": true, "payeraccount": "6222", "currency": %s}]}
            """.formatted(department, payeeCurrency), "--form", form, "--type", "bill", "--status", "addnew",
            "--plugin", CheckCurrentUserInfoPlugin.class.getName());
    }

    /**
     * One row that is not a part-time job, in the head-office org that is marked as a company.
     */
    private static final String DEPARTMENT = "{\"dpt\": {\"id\": 100000}, \"ispartjob\": false, \"position\": \"Engineer\"}";

    @Test
    void payeeAccountWithoutCurrencyStopsANewReimbursement() {
        String out = newBill("er_dailyreimbursebill", DEPARTMENT, "null");
        assertTrue(out.contains("open cancelled: 请先维护申请人默认收款信息的币别。"), out);
        assertFalse(newBill("er_dailyreimbursebill", DEPARTMENT, "{\"id\": 1}").contains("open cancelled"));
        // a prepay bill pays no employee: the payee account isn't checked
        assertFalse(newBill("er_prepaybill", DEPARTMENT, "null").contains("open cancelled"));
    }

    @Test
    void userWithoutDepartmentHasNoCompany() {
        // With no department row the user has no company, and this check cancels even though the
        // payee currency is set.
        String out = newBill("er_dailyreimbursebill", "", "{\"id\": 1}");
        assertTrue(out.contains("open cancelled: 申请人公司为空，请联系管理员设置。"), out);
    }
}
