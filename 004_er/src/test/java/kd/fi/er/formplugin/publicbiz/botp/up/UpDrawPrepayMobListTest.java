/*
 * Exercises two mobile pickers: UpDrawPrepayMobList under a public reimbursement, and
 * UpDrawConnContractMobPlugin under a change contract. It checks the list filters they set, the
 * rows checked on open and what confirm returns. Filters are read from the printed billlistap
 * control line. Selections and the confrim click are passed as runner arguments.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The mobile pickers of a public bill: prepayments of the payer not yet written off; running contracts of the applier. */
class UpDrawPrepayMobListTest {

    @Test
    void prepaymentsOfThePayersGroupStillOpen() {
        // Suppliers 501 and 502 share masterid 501, while 503 has its own. Bill 51's payer is 501,
        // and entry 8801 already appears in its writeoffmoney.
        String out = JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "bd_supplier": [{"id": 501, "number": "S1", "name": "Example Ltd", "masterid": 501},
                             {"id": 502, "number": "S1", "name": "Example Ltd (branch)", "masterid": 501},
                             {"id": 503, "number": "S3", "name": "Other Ltd", "masterid": 503}],
             "er_publicreimbursebill": [{"id": 51, "billno": "PR-51", "billstatus": "A", "detailtype": "biztype_other", "company": {"id": 100000},
               "costcompany": {"id": 100000}, "applier": {"id": 1001}, "billpayertype": "bd_supplier", "billpayerid": {"id": 501},
               "writeoffmoney": [{"sourceentryid": 8801}], "expenseentryentity": []}]}
            """, "--parent", "er_publicreimbursebill=51", "--form", "er_draw_prepay_mb", "--type", "mobileform",
            "--plugin", UpDrawPrepayMobList.class.getName(), "--control", "billlistap=kd.bos.list.BillList",
            "--control", "mobilesearchap=kd.bos.list.MobileSearch");
        // The filter excludes the already written-off entry 8801, keeps status-G bills with an
        // open row balance, and widens the payer to both suppliers of master 501, leaving 503 out.
        assertTrue(out.contains("control billlistap filter=expenseentryentity.id not in [8801] and (billstatus = G) and "
            + "(expenseentryentity.orgiexpebalanceamount > 0) and (billpayerid in [501, 502])"), out);
    }

    @Test
    void runningContractsOfTheApplierAndTheLinksStartAfresh() {
        // Contract 7 relates to CT-3 both through a contractrelation row and through the
        // contractsconn text.
        String out = JobRun.form("""
            {"bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "er_contractbill": [{"id": 7, "billno": "CT-7", "billstatus": "A", "detailtype": "biztype_changebill", "applier": {"id": 1001},
               "contractrelation": [{"basedatabillno": "CT-3"}], "contractsconn": "CT-3"}]}
            """, "--parent", "er_contractbill=7", "--form", "er_draw_concontract_mb", "--type", "mobileform",
            "--plugin", UpDrawConnContractMobPlugin.class.getName(), "--control", "billlistap=kd.bos.list.BillList",
            "--control", "mobilesearchap=kd.bos.list.MobileSearch", "--click", "confrim");
        // Contracts must be biztype_applybill, in status E or F, and have user 1001 as applier or
        // in projectower.
        assertTrue(out.contains("control billlistap filter=detailtype = biztype_applybill and (billstatus in [[E, F]]) and "
            + "(projectower.FBASEDATAID_id in 1001 or (applier = 1001))"), out);
        // Clicking confrim empties both the relation rows and the contractsconn text.
        assertTrue(out.contains("\"contractrelation\":[],\"contractsconn\":\"\"}"), out);
    }

    @Test
    void prepaymentEntriesPickedMustShareOnePayer() {
        // Prepay bill 61 has two open rows with payer 501, bill 62 has one row with payer 502, and
        // bill 63 is in status C.
        String records = """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "bd_supplier": [{"id": 501, "number": "S1", "name": "Example Ltd", "masterid": 501},
                             {"id": 502, "number": "S1", "name": "Example Ltd (branch)", "masterid": 501}],
             "er_publicreimbursebill": [{"id": 51, "billno": "PR-51", "billstatus": "A", "detailtype": "biztype_other", "company": {"id": 100000},
               "costcompany": {"id": 100000}, "applier": {"id": 1001}, "billpayertype": "bd_supplier", "billpayerid": {"id": 501},
               "writeoffmoney": [], "expenseentryentity": []}],
             "er_prepaybill": [
               {"id": 61, "billno": "PP-61", "billstatus": "G", "billpayerid": {"id": 501},
                "expenseentryentity": [{"id": 611, "orgiexpebalanceamount": 100.0}, {"id": 612, "orgiexpebalanceamount": 50.0}]},
               {"id": 62, "billno": "PP-62", "billstatus": "G", "billpayerid": {"id": 502}, "expenseentryentity": [{"id": 621, "orgiexpebalanceamount": 80.0}]},
               {"id": 63, "billno": "PP-63", "billstatus": "C", "billpayerid": {"id": 501}, "expenseentryentity": [{"id": 631, "orgiexpebalanceamount": 30.0}]}]}
            """;
        // With --listentity, billlistap lists the expenseentryentity rows of er_prepaybill, so
        // each call selects rows by entry id and then clicks confrim.
        java.util.function.Function<String, String> pick = selected -> JobRun.form(records, "--parent", "er_publicreimbursebill=51",
            "--form", "er_draw_prepay_mb", "--type", "mobileform", "--plugin", UpDrawPrepayMobList.class.getName(),
            "--control", "mobilesearchap=kd.bos.list.MobileSearch", "--listentity", "billlistap=er_prepaybill:expenseentryentity",
            "--select", selected, "--click", "confrim");
        String same = pick.apply("611,612");
        // Rows 611, 612 and 621 are listed. Row 631 is left out because bill 63 is not in status
        // G.
        assertTrue(same.contains("control billlistap rows [611, 612, 621]\n"), same);
        // Rows of one payer are returned with their bill number, entry key and payer 501.
        assertTrue(same.contains("returned [{\"billNo\":\"PP-61\"") && same.contains("\"entryPrimaryKeyValue\":612") && same.contains("\"billpayerid\":{\"id\":501}"), same);
        String mixed = pick.apply("611,621");
        // Mixing payers 501 and 502 gives a tip and returns nothing, even though both suppliers
        // passed the list filter.
        assertTrue(mixed.contains("tip 往来单位不一致，请重新选择。") && !mixed.contains("returned"), mixed);
    }

    @Test
    void theLinkedContractIsCheckedAndConfirmReturnsIt() {
        // Contracts 3 and 4 both belong to user 1001, and contract 7 is linked to CT-4.
        String out = JobRun.form("""
            {"bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "er_contractbill": [{"id": 7, "billno": "CT-7", "billstatus": "A", "detailtype": "biztype_changebill", "applier": {"id": 1001},
               "projectower": [], "contractrelation": [{"basedatabillno": "CT-4"}], "contractsconn": "CT-4"},
               {"id": 3, "billno": "CT-3", "billstatus": "E", "detailtype": "biztype_applybill", "applier": {"id": 1001}, "projectower": []},
               {"id": 4, "billno": "CT-4", "billstatus": "F", "detailtype": "biztype_applybill", "applier": {"id": 1001}, "projectower": []}]}
            """, "--parent", "er_contractbill=7", "--form", "er_draw_concontract_mb", "--type", "mobileform",
            "--plugin", UpDrawConnContractMobPlugin.class.getName(), "--control", "mobilesearchap=kd.bos.list.MobileSearch",
            "--listentity", "billlistap=er_contractbill", "--click", "confrim");
        // CT-4, at row index 1, is checked when the picker opens.
        assertTrue(out.contains("control billlistap checked [1: 4 CT-4]\n"), out);
        // Confirm returns only the checked CT-4, not CT-3.
        assertTrue(out.contains("returned [{\"billNo\":\"CT-4\"") && !out.contains("CT-3\",\"billStatus"), out);
        // The parent's relations are cleared here too, as in the other contract test.
        assertTrue(out.contains("\"contractrelation\":[],\"contractsconn\":\"\"}"), out);
    }
}
