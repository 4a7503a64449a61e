/*
 * Opens the contract payment list under two apps and checks which filter columns the plugin keeps.
 * Under cexp the company.name filter is dropped and billno stays; under em both stay. JobRun
 * prints each kept column with its items.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The contract payment list drops its company filter in the employee expense app only. */
class ContractPaymentListTest {

    private static String open(String app) {
        return JobRun.form("{\"er_contractpaymentbill\": [{\"id\": 1, \"billno\": \"CP-1\", \"billstatus\": \"A\"}]}",
            "--form", "er_contractpaymentbill", "--type", "list", "--app", app, "--plugin", ContractPaymentList.class.getName(),
            "--filtercolumn", "company.name", "--filtercolumn", "billno");
    }

    @Test
    void employeeAppHasNoCompanyFilter() {
        String out = open("cexp");
        assertFalse(out.contains("filter company.name"), out);
        assertTrue(out.contains("filter billno items []"), out);
        assertTrue(open("em").contains("filter company.name items []"));
    }
}
