/*
 * Opens the cashier receipt list under repayment 81 with UpDrawCasBillList, then selects and opens
 * receipt 91. It checks which receipts are listed and how the receipt page is shown.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Cashier receipts pulled into a repayment: the company's receipts not used by any repayment, within the approved amount. */
class UpDrawCasBillListTest {

    @Test
    void offersTheCompanysUnusedReceiptsWithinTheAmount() {
        // Of the five receipts, 92 belongs to the branch org, 93 and 94 are already in repayment
        // recentry rows, and 95's 800 exceeds the approved 500. That leaves only 91.
        String out = JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}, {"id": 100001, "number": "1001", "name": "Branch"}],
             "er_repaymentbill": [{"id": 81, "billno": "RP-81", "billstatus": "A", "company": {"id": 100000}, "payertype": "", "payeraccount": "",
                                   "approveamount": 500.0, "recentry": [{"recbillid": 93, "recbillno": "REC-93"}]},
                                  {"id": 82, "billno": "RP-82", "billstatus": "E", "company": {"id": 100000},
                                   "recentry": [{"recbillid": 94, "recbillno": "REC-94"}]}],
             "cas_recbill": [{"id": 91, "billno": "REC-91", "org": {"id": 100000}, "localamt": 300.0},
                             {"id": 92, "billno": "REC-92", "org": {"id": 100001}, "localamt": 300.0},
                             {"id": 93, "billno": "REC-93", "org": {"id": 100000}, "localamt": 100.0},
                             {"id": 94, "billno": "REC-94", "org": {"id": 100000}, "localamt": 100.0},
                             {"id": 95, "billno": "REC-95", "org": {"id": 100000}, "localamt": 800.0}]}
            """, "--parent", "er_repaymentbill=81", "--form", "cas_recbill", "--type", "list", "--plugin", UpDrawCasBillList.class.getName(),
            "--select", "91", "--open", "91");
        assertTrue(out.contains("  rows [91]\n"), out);
        // Opening 91 shows its bill page in edit status, with ismergerows=false passed as a custom
        // parameter.
        assertTrue(out.contains("shown BillShowParameter{formId=cas_recbill, status=EDIT, billStatus=EDIT, pkId=91, customParams={ismergerows=false}}"), out);
    }
}
